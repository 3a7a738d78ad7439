/*
 * Turns the warnings held by a supervisor process into an RSS 2.0 feed. doShow runs showNews,
 * which connects to the supervisor at p_superAddr and p_superPort and writes the channel header.
 * It then parses each warning's semicolon-separated message into one feed item, with a title, a
 * link back into this web server and an HTML description. startChannel, then any number of
 * printItem calls, then endChannel must run in that order to give well-formed XML, and endChannel
 * flushes the output. An IOException anywhere in that sequence is only logged.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import mvx.os.wm.Warning;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

/**
 * Builds on the ASupervisor class to retrieve runtime warnings
 * and show them as an RSS feed.
 */
public class RSSNews extends GenericSView
{

	/**
	 * Formats each warning's last-seen time into the date-time string that is compared against
	 * showDate.
	 */
	MvxCalendar calendar = new MvxCalendar();
	
	/** {@inheritDoc} */
	@Override
	void doShow() {
		
        showNews();
	}

	void showNews() {
		
		// Lower numbers are more severe: 0 and 1 give CRITICAL titles and 2 gives IMPORTANT. With
		// 4 here, a warning of severity 5 is counted in hiddenLevel and left out of the feed.
		int curLevel = 4; // highest severity level that is shown
		
		// Cut-off compared lexicographically with "date-time" strings built from last-seen, so any
		// warning whose string sorts below this one is skipped.
		String showDate = "000000-000000";

		// RSS pubDate needs English day and month names, so the locale is fixed to US instead of
		// the server default.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		
		try {
			
			ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
			aSuper.check();

			String pubDate = sdf.format(new Date(System.currentTimeMillis()));
			String link = req.getScheme() + "://" + requestHost + ":" + requestPort + "/rssnews";
			// Counted before any filter, so skipped warnings count too; the placeholder item
			// appears only when no warning was listed at all or the supervisor was down.
			int items = 0;
			startChannel("Movex Current Events", link, requestHost + " Current Events and Warnings", pubDate);
			
			if (aSuper.isUp()) {
				
				Enumeration en = aSuper.listWarnings();
				int hiddenLevel = 0;
				// The finally block releases the supervisor even when parsing a warning throws out
				// of the loop.
				try {
				while (en .hasMoreElements()) {

				    items++;
					Warning w = (Warning)en.nextElement(); // severity;ids;message;type;subtype;addr:port;name;id
					String timestamp = calendar.movexDateSixString(w.getLastSeen()) + "-" + calendar.movexTimeString(w.getLastSeen());
					if (showDate != null && timestamp.compareTo(showDate) < 0) {
						continue;
					}
				    String warning = w.getMessage();
					// A message with no semicolon has no severity field and is dropped without an
					// item.
					int ix = warning.indexOf(';');
					int  ox = 0;
					if (ix < 0) {
						continue;
					}
					 StringBuffer itemTitle = new StringBuffer();
					 StringBuffer itemDesc = new StringBuffer();
					 StringBuffer itemLink = new StringBuffer();

					 StringBuffer itemPubDate = new StringBuffer();
					 String severity = warning.substring(ox,ix);
					 ox = ix+1;
					 if (severity.length() > 0) {
						// An empty severity field skips both the level filter and the title
						// prefix; "0;..." gives "CRITICAL - " plus the limited-mode note.
						int sev = Integer.parseInt(severity);	
						if (sev > curLevel) {
							hiddenLevel++;
							continue;
						}
						
						switch(Integer.parseInt(severity)) {
							case 0:
								itemTitle.append("CRITICAL - ");
								itemDesc.append("<b>The system is running in limited mode.</b><br>");
								 break;
							case 1:
								itemTitle.append("CRITICAL - ");
								itemDesc.append("<b>The system stability may be affected.</b><br>");

								break;
							case 2:
								itemTitle.append("IMPORTANT - ");
								break;
							default:
								break;
						}
					 }
				 
					 // The ids, message, type and subtype fields must each end with ';'; ox always
					 // moves to just past the separator that was found.
					 ix = warning.indexOf(';',ox);
					 String ids = warning.substring(ox,ix);
					 ox = ix+1;
					 if (ids.length() > 0) {					
						itemTitle.append(ids);
					 }
					 ix = warning.indexOf(';',ox);
					 String message = warning.substring(ox, ix);
					 if (message.length() > 0) {
						itemTitle.append(": " + message);

					 }
					 ox = ix+1;
					 ix = warning.indexOf(';',ox);
					 String kind = warning.substring(ox,ix);
					 ox = ix + 1;
					 String cmdAddr = "";
					 String cmd = "";
					 ix = warning.indexOf(';',ox);
					 String subType = warning.substring(ox, ix);
					 ox = ix + 1;
					 if (kind.length() > 0) {
						itemDesc.append("Type: ");
						if (subType.length() > 0)  {
							itemDesc.append(kind + ": " + subType);
						}
						else {
							itemDesc.append(kind);
						}
						itemDesc.append("<br>");
						// The type prefix picks the servlet path for the item link, and a Job type
						// also picks the "job" command unless the message is a dump.
						if (kind.startsWith("Supervisor")) {
							cmdAddr = "super";
						}
						else if (kind.startsWith("Server")) {
							cmdAddr = "server";
						}
						else if (kind.startsWith("Subs")) {
							cmdAddr = "subs";
						}	
						else if (kind.startsWith("Job") && !message.startsWith("Dump")) {
							cmdAddr = "subs";
							cmd = "job";
						}
						
                        // Message prefixes override the choice made from the type, but only when a
                        // type was given.
                        if (message.startsWith("Property")) {
                            cmdAddr = "jvminfo";
                        }
                        else if (message.startsWith("Dump")) {
                            cmdAddr = "showlog";
                            cmd = "dumplogs";
                        }
						
					 }
					 
					 String addr = "";
					 int port = 0;
					 ix = warning.indexOf(';', ox);
					 // The addr:port field may be the last one, so a missing ';' means it runs to
					 // the end. "host:6600" gives addr "host" and port 6600; with no colon the
					 // port stays 0.
					 ix = ix >= ox ? ix : warning.length();
					 addr = warning.substring(ox, ix);
					 ox = ix + 1;
					 int ax = addr.indexOf(':');
					 port = 0;
					 if (ax > 0) {
					    String addrt = addr.substring(0, ax);
					    port = Integer.parseInt(addr.substring(ax + 1));
					    addr = addrt;
					 }
					 ix = warning.indexOf(';', ox);
					 
					 String name = "";
					 // The name is taken only when another ';' follows. For a tail "host:1;foo"
					 // the name stays empty and "foo" becomes the id, because ox was not advanced.
					 if (ix >= ox) {
    					name = warning.substring(ox, ix);
    					ox = ix + 1;
					 }
					 ix = warning.indexOf(';', ox);
					 ix = ix >= 0 ? ix : warning.length();
					 String id = "";
					 if (ix > ox) {	
						id = warning.substring(ox,ix);
						ox = ix + 1;
					 }
					 
					 // Items whose warning has no address get an empty link.
					 if (addr.length() > 0) {
					     if (cmdAddr.length() != 0) {
    						itemLink.append(req.getScheme() + "://" + requestHost + ":" + requestPort  +
                                                        "/" + cmdAddr + "?" + "addr=" + addr + "&" + "port=" + port);
					     }
					     else {
					         itemLink.append(req.getScheme() + "://" + requestHost + ":" + requestPort  +
					                         "/news");
					     }
					 }
					 
					 
					 // Dump links point at the supervisor's own address and port, not the
					 // warning's, and pass the id as p2.
					 if (message.startsWith("Dump")) {
                            itemDesc.append("Dumplog: <a href=\"" + req.getScheme() + "://" + requestHost + ":" + requestPort  + "/" + 
                                    cmd + "?" + 
                                    "addr=" + aSuper.getAddr() + "&port=" + aSuper.getPort() + 
                                    "&p1=" + "" + "&p2=" + id + "\">" + name + "</a>");   
					 }
					 else if (name.length() > 0) {
						 // A command link needs both a command and an id; otherwise the name and
						 // id are shown as plain text, with 'blank' in place of an empty id.
						 if (cmd.length() > 0 && id.length() > 0) {
							itemDesc.append("Command: <a href=\"" + req.getScheme() + "://" + requestHost + ":" + requestPort  + "/" + 
											cmd + "?" + 
											"addr=" + addr + "&port=" + port + 
											"&p1=" + id + "\">" + name + (':')+ id  + "</a>");
						 }
						 else {
							if (id.length() == 0) {
								id = "'blank'";
							}
							itemDesc.append("Info: " + name + ": " + id);
						 }
					 }
					 // The item date is the first-seen time, while the showDate filter used
					 // last-seen.
					 itemPubDate.append(sdf.format(new Date(w.getFirstSeen())));
					 // The guid combines the first-seen time with a hash of the warning text, so
					 // the same warning keeps its guid across fetches whatever its list position.
					 printItem(itemTitle.toString(), itemLink.toString(), itemDesc.toString(), 
								itemPubDate.toString(), w.getFirstSeen() * 31 + warning.hashCode());
				}
				} finally {
					aSuper.release();
				}
			}
			else {
				// Written as bare text inside the channel, outside any item.
				println("Could not connect to Supervisor");
			}
			if (items == 0) {
				printItem("No news since startup", req.getScheme() + "://" + requestHost + ":" + requestPort +
						"/news", "", pubDate, System.currentTimeMillis());

			}
			endChannel();
		}
		catch (IOException ex) {
			KQLOG.WX(ex);
		}
	}
	
	/**
	 * Values go inside CDATA sections, so the HTML tags built into descriptions are not read as
	 * XML elements.
	 */
	public void startChannel(String title, String link, String description, String pubDate) {
		print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		print("<rss version=\"2.0\">\n");
		print("  <channel>\n");
		print("    <title><![CDATA[" + title + "]]></title>\n");
		print("    <link><![CDATA[" + link + "]]></link>\n");
		print("    <description><![CDATA[" + description + "]]></description>\n");
		print("    <language>en-us</language>\n");
		print("    <pubDate>" + pubDate + "</pubDate>\n");
		print("    <generator>Movex Java Foundation</generator>\n");
	}
	
	public void printItem(String title, String link, String description, String pubDate, long guid) {
		print("    <item>\n");
		print("      <title><![CDATA[" + title + "]]></title>\n");
		print("      <link><![CDATA[" + link + "]]></link>\n");
		print("      <description><![CDATA[" + description + "]]></description>\n");
		print("      <pubDate>" + pubDate + "</pubDate>\n");
		print("      <guid isPermaLink=\"false\">" + guid + "</guid>\n");
		print("    </item>\n");
	}
	
	public void endChannel() {
		print("  </channel>\n");
		print("</rss>\n");
		flush();
	}
	

	/** {@inheritDoc} */
	@Override
	protected boolean setHeaders() {
		// Feed readers need an XML content type rather than HTML.
		res.setContentType("text/xml");
		return true;
	}
	
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
	
}
