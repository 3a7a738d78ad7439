/*
 * Abstract servlet base class that renders HTML status pages for a set of monitored VMs. Each
 * request to `service` first authenticates through HTTP Basic and works out an access-level
 * bitmask. It then takes host and port from the Host header for absolute links, applies cookie
 * preferences, writes the page head and navigation menu, calls the subclass's `doShow`, and closes
 * the page. A static initializer reads directory parameters once: servlet aliases, supervisor
 * address, colours and user levels. Menu entries come from directory lists; `menu2Link` turns each
 * `[level,]text,link` entry into an anchor and drops entries whose level bits miss the request
 * level. All output goes through one writer on the response stream, so helpers emit HTML strictly
 * in call order.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;
import mvx.os.wm.SysPool;
import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.html.SViewUtils;
import mvx.util.KQLOG;
import mvx.util.MvxIntHashtable;
import mvx.util.MvxUtil;

/*
Features:
- Minimenu
- Auto menu
- Auto passwords
- Auto menu levels
- Background & fontcolor
*/
public abstract class GenericSView extends HttpServlet {

	/**
	 * Raw response stream for the current request. `service` replaces it at the start of every
	 * request, and `println` on it is used directly for the 401 reply.
	 */
	ServletOutputStream out;
	/**
	 * Writer that every print helper uses. `service` opens it in UTF-8 over `out`, and
	 * `setEncoding` can swap it. Text may sit in its buffer until `flush` is called.
	 */
	OutputStreamWriter sw;
	/**
	 * Current request and response, stored by `service`. Link builders read the request scheme
	 * from `req`. Cookie code reads the Cookie header from `req` and sets headers on `res`.
	 */
	HttpServletRequest req;
	HttpServletResponse res;
	/**
	 * Platform line separator, appended by `println`, `printbr`, `printp` and `printb`.
	 */
	static String LineFeed = System.getProperty("line.separator");
	SimpleDateFormat ymd8 = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
	static SysPool sysPool = new SysPool();
	boolean mne = true; // new look
	
	/**
	 * Supervisor endpoint, overwritten in `initParameters` from the directory. It is used for the
	 * `%s` menu code, the `ASupervisor` built in `autoMenu`, and the Basic-auth realm text.
	 */
	static String p_superAddr = "127.0.0.1";
	static int p_superPort = 6500;
	/**
	 * Local address, name and port, filled by `initParameters` when the host lookup succeeds.
	 * `service` starts each request with `localHost`/`localPort` as the link host and port until
	 * the Host header replaces them.
	 */
	static String localHost = "127.0.0.1";
	static String localName;
	static int localPort = 6666;
	/**
	 * Fractions of the way from background to text colour for the two alternating row shades. With
	 * back `000000` and text `FFFFFF`, 0.14 gives (int)(255*0.14)=35=0x23 per channel, so
	 * `232323`; 0.2 gives 51, so `333333`.
	 */
	static final double dark1Proc = 0.14;
	static final double dark2Proc = 0.2;
	/**
	 * Name used in page titles and as the root menu title. `initParameters` replaces it with the
	 * directory value.
	 */
	static String movexName = "Movex Java"; // Can be overriden from property file

	/**
	 * Class-wide logon switch, set from the directory in `initParameters`. Instances copy it into
	 * the next field when they are constructed, which is after class initialization, so they see
	 * the directory value.
	 */
	private static boolean bRequireLogon = false;
	/**
	 * Per-instance copy of the logon switch; `requreLogonForThisServlet` can change it for this
	 * instance alone.
	 */
	private boolean bRequireLogonForThisServlet = bRequireLogon;

// Request
	String requestHost = localHost;
	/**
	 * Per-request connection and credential values. `service` resets them on every request,
	 * because servlet instance fields outlive a single request.
	 */
	int requestPort = localPort;
	String requestUser = null;
	String requestPasswd = "";
	
	/**
	 * Access bitmask for the current request. A menu entry is shown when its level bits AND this
	 * value is nonzero. `getStatusCmd` offers commands only when the value is exactly 1.
	 */
	int requestLevel = defaultLevel;
	/**
	 * Caller address. `service` replaces loopback with this host's own address before logging.
	 */
	String clientAddr = "127.0.0.1";
	static final String NBSP = "&nbsp;";
	static final String AMP = "&amp;";
	/**
	 * Class-wide look defaults. The colours can be replaced from the directory, and both dark
	 * shades are recomputed from back and text in `initParameters`.
	 */
	static boolean defaultUseColorLines = true;
	static int defaultBorderWidth = 0;
	static String backDefault = "000000";
	static String textDefault = "FFFFFF";
	static String linkDefault = "00FF00";
	static String dark1Default = backDefault; // Tabell ramar, border
	static String dark2Default = backDefault;

	/**
	 * Directory switch for colour output. The directory stores it as an int, and only 1 means
	 * true.
	 */
	static boolean p_useColor = true;  // Set to false for black/white
	/**
	 * When true, an authenticated user without an entry in `userLevels` is refused with 401.
	 */
	static boolean p_limitUsers = false;  // Set to false if not limited to just users in the table
	/**
	 * Per-instance layout switches. `setPreferences` sets them from cookie entries `color=`,
	 * `minimenu=` and `mainsort=`. When `useMiniMenu` is true the menu is drawn as a breadcrumb
	 * line; when false it is drawn as traditional table rows.
	 */
	boolean useColor = p_useColor;
	boolean useMiniMenu = true;
	int mainsort = 1;

// Set by setHeaders if they are overriden. Otherwise set by set Preferences
	String prefUser = null;
	/**
	 * When a `custom=0` entry has been read, later cookie entries other than `minimenu`,
	 * `mainsort`, `color` and `custom` are skipped. Entry order inside the cookie therefore
	 * matters.
	 */
	boolean useCustom = true; // Change preferences
	/**
	 * Per-request look preferences. They start from the class defaults and are changed by
	 * `setPreferences` or by a subclass in `setHeaders`. `printStyle`, `newRow`, `textSmall` and
	 * `startTable` read them.
	 */
	boolean prefUseColorLines = defaultUseColorLines;
	int prefBorderWidth = defaultBorderWidth;
	int prefColorScheme = 0;
	String prefBack = backDefault;
	String prefText = textDefault; // Textfärg
	String prefLink = linkDefault; // Länkfärg
	String prefDark1 = dark1Default; // Tabell ramar, border
	String prefDark2 = dark2Default;

	/**
	 * `L_ADMIN` is bit 0. `userLevels` maps a user name to a single bit `1<<i` taken from the i-th
	 * directory `userLevel` entry. `defaultLevel` is the bit given to users without an entry and
	 * to anonymous requests.
	 */
	static final int L_ADMIN = 1;
	static int defaultLevel = L_ADMIN;
	static MvxIntHashtable userLevels = new MvxIntHashtable();

	/**
	 * Version of the parameter file, read in `initParameters`. `service` shows only an error page
	 * when it compares below "2".
	 */
	static String propertyVersion = "0";

	/**
	 * Writes the CSS block. With `mne` set, the palette is fixed. Otherwise only link, background
	 * and text colours are emitted from the current preferences, which `setPreferences` must
	 * already have set.
	 */
	public void printStyle() {
		println("<style type=\"text/css\">");
		if (mne) {
			println("body {background-color: #FFFCF9; color: #101010; font-family: Verdana, Arial, Helvetica, sans-serif; font-size: small; }");
			println("a {color: #101010; }");
			println("input {background-color=#FFFFFF; border: 1px #787878 solid; padding-left: 2px; padding-right: 2px;}");
			println(".border {background-color=#FFFFFF; border: 1px #787878 solid; }");
			println("select {background-color=#FFFFFF; border: 1px #787878 solid; font-size: small;}");
			println("input:focus {background-color=#FFFFFF; border: 1px #000000 solid; }");
			println("table { border-collapse: collapse; background:#FFFFFF; }");
			println(".table { border-collapse: collapse; background:#FFFFFF; }");
			println("td { background-image: none; color: #101010; border: 1px #BEBEBE solid; }");
			println(".tdNoBorder { background:#FFFCF9; color: #101010; border: 0px #BEBEBE solid; }");
			println(".head { background-color: #DCDCDC; color: #101010; border: 1px #BEBEBE solid; }");
			println(".menuHead { background-color: #C0CCD8; color: #101010; border: 0px #BEBEBE solid; }");
			
			println("span.menuLine:hover { background-color: #C0CCD8; color: #101010; border: 0px #BEBEBE solid;}");
			println("span.menuLine { background-color: #DCE1E8; color: #101010; border: 0px #BEBEBE solid; }");
			println("td.menuLine { background-color: #DCE1E8; color: #101010; border: 0px #BEBEBE solid; }");
			println(".title { background:#FFFCF9; color: #101010; border: 0px #000000 solid;}");
			println("th { background-color: #DCDCDC; color: #101010; border: 1px #BEBEBE solid; }");
			println("tr { background-color: #FFFFFF; color: #101010; font-size: small;}");
			println(".button { font-size: 10px; background: url(bg_button.gif) repeat-x; color: #101010;}");
			println("tr.tableRow2 {background-color: #F0F0F0; border: 1px #DCDCDC solid;}");
			println(".div {font-size: small; background-color: #FFFCF9;}");
		} else {
			println("a {color: #"+prefLink+"; }");
			println("body {background-color: #"+prefBack+";color: #"+prefText+"; font-family: arial;  }");
		}
		println("</style>");
	}

	/**
	 * Overrides the class-wide logon requirement for this instance only; it is checked on each
	 * later request.
	 */
	public void requreLogonForThisServlet(boolean b) {
		bRequireLogonForThisServlet = b;
	}
	/**
		Escape text for HTML. Trims trailing spaces and replaces &,<,>, " and spaces.
	*/
	public static String escape(String charData) {
		// Trims first, so trailing spaces disappear instead of becoming `&nbsp;`, while every
		// inner space becomes `&nbsp;`. For example, "a <b " becomes "a&nbsp;&lt;b". A null
		// argument fails in `rTrim` with a NullPointerException.
		charData = rTrim(charData);
		if (charData.length()==0) return "";
		StringBuffer out = new StringBuffer(charData.length());
		for (int i=0;i<charData.length();i++) {
			char c = charData.charAt(i);
			switch (c) {
			case '&':
				out.append(AMP); break;
			case '<':
				out.append("&lt;"); break;
			case '>':
				out.append("&gt;"); break;
			case '"':
				out.append("&quot;"); break;
			case ' ':
				out.append(NBSP); break;
			default:
				// Should probably also compare for all chars above 127
				out.append(c);
			}
		}
		return out.toString();
	}

	public static final String rTrim(String s) {
		// Scans from the end for the first non-space and keeps everything up to it. Only ' ' is
		// removed, not tabs. An empty or all-space string gives "".
		for (int i=s.length()-1;i>=0;i--) {
			if (s.charAt(i) != ' ' ) return s.substring(0,i+1);
		}
		return "";
	}


	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The writer must exist before any print helper runs, including the error page just below.
		out = res.getOutputStream();
		sw = new OutputStreamWriter(out,"UTF8");
		this.req = req;
		this.res = res;
	
		// Checked before authentication, so an outdated parameter file produces only this error
		// page for every caller.
		if (MvxUtil.stringCompare(propertyVersion,"2")<0) { // Must be at least version 2
			res.setContentType("text/html");
			servletHead("Too old ServerView.properties file - must be at least version 2");
			ruler();
			foot();
			return;
		}

		clientAddr = req.getRemoteAddr();
		// Loopback callers are logged with this host's real address instead.
		if (clientAddr.equals("127.0.0.1")) {
			clientAddr=java.net.InetAddress.getLocalHost().getHostAddress();
		}

		// Resets all per-request state, because the instance fields still hold the previous
		// request's values.
		requestHost = localHost;
		requestPort = localPort;
		requestUser = null;
		requestPasswd = "";
		requestLevel = 0;
		prefUser = null;

		String auth = req.getHeader("Authorization");
		// `substring(6)` skips `Basic ` before decoding. The decoded text is split at the first
		// ':', so a password may itself contain colons: "admin:a:b" gives user "admin" and
		// password "a:b". With no colon, or a colon first, `requestUser` stays null.
		if (auth != null && auth.startsWith("Basic")) {
			auth = auth.substring(6);
			auth=SViewUtils.decode64(auth);
			int i = auth.indexOf(':');
			if( i > 0) {
				requestUser = auth.substring(0,i);
				requestPasswd = auth.substring(i+1);
			}
		}

		// When logon is required, missing or rejected credentials get 401 and a realm naming the
		// supervisor, so the browser asks again. Nothing else is rendered.
		if (bRequireLogonForThisServlet && (requestUser==null
			|| !MvxDirectoryProvider.validatePassword(requestUser, requestPasswd, "ServerView") ) ) {
			res.setStatus(401);
			res.setHeader("WWW-Authenticate", "Basic realm=\"ServerView " 
				+ p_superAddr + ":" + p_superPort + "\"\n");
			out.println("404 Not authorized");
			return;
		}

		// When logon is not required, wrong credentials quietly make the request anonymous instead
		// of failing.
		if (requestUser != null && !bRequireLogonForThisServlet
			&& !MvxDirectoryProvider.validatePassword(requestUser, requestPasswd, "ServerView")) {
			requestUser = null;
		}
		// Anonymous requests keep `defaultLevel`. A known user gets the bit from their `userLevel`
		// entry. The code treats a lookup result of `Integer.MIN_VALUE` as "no entry" and falls
		// back to the default.
		requestLevel = defaultLevel;
		if (requestUser != null) {
			if (p_limitUsers && !userLevels.containsKey(requestUser)) {
				res.setStatus(401);
				res.setHeader("WWW-Authenticate", "Basic realm=\"ServerView " 
					+ p_superAddr + ":" + p_superPort + "\"\n");
				out.println("404 Not authorized");
				return;
			}
			requestLevel = userLevels.getInt(requestUser);
			if (requestLevel == Integer.MIN_VALUE) {
				// Users default level
				requestLevel = defaultLevel;
			}
		}

		// No-cache headers, so status pages are fetched fresh on each view.
		res.setContentType("text/html; charset=UTF-8");
		res.setHeader("Cache-Control","no-cache");
		res.setHeader("Pragma","no-cache");
		res.setHeader("Expires","0");

		KQLOG.C(2, "Servlet request from "+clientAddr+" "+req.getServletPath()+" " +req.getQueryString());

		// Host header is host[:port]
		String hostHeader = req.getHeader("Host");
		// The port is split off at the last ':' only when it lies after the last ']', so an IPv6
		// literal works. "[::1]:8080" gives host "[::1]" and port 8080, while "[::1]" alone keeps
		// `localPort`. A non-numeric port throws NumberFormatException out of `service`.
		if (hostHeader != null) {
			requestHost = hostHeader;
			int ix=requestHost.lastIndexOf(':');
			if (ix>=0 && ix>requestHost.lastIndexOf(']')) {
				requestPort = Integer.parseInt(requestHost.substring(ix+1)); 
				requestHost = requestHost.substring(0,ix);
			}
		}

		// `prefUser` was reset at the top, so this picks the authenticated user, or else the value
		// from `SysParms.getSYUSR()`. A `user=` cookie entry can still replace it later in
		// `setPreferences`.
		if (prefUser == null) {
			if (requestUser != null) {
				prefUser = requestUser;
			} else {
				prefUser = SysParms.getSYUSR();
			}
		}

		// Subclass hook. Returning true marks a download: preferences, page head, menu and footer
		// are all skipped, and `doShow` writes the whole response.
		boolean download = setHeaders();

		if (!download) {
			setPreferences();
			// Menu failures are printed and swallowed so the page body still renders. Part of the
			// head or menu may already have been written.
			try {
			  autoMenu();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		}
		doShow();
		if (!download) {
			foot();
		}
	}

	/**
	 * Holds a `prefs=` cookie written during this request, so reads later in the same request see
	 * it before the browser returns it. `getCookie` clears it after use; `setPreferences` reads it
	 * without clearing.
	 */
	private String tmpCookie = null; // used to save state if we need to set cookies before head() is called
	static final boolean useImg = false;

	protected void setTempCookie(String tmp) {
		this.tmpCookie = tmp;
	}

	protected String getTempCookie() {
		return tmpCookie;
	}

	/**
	 * Writes the page body. It runs after the head and menu, or alone when `setHeaders` reported a
	 * download.
	 */
	abstract void doShow();
	/**
	 * Subclass hook. Returning false limits `autoMenu` to the page head.
	 */
	protected boolean showMenu() {
		return true;
	}

	private void autoMenu() {
		// The head is written even when the menu is suppressed, so every non-download page starts
		// here.
		servletHead(movexName + " - ServerView: "+getFullName(localName)+":"+localPort);

		if (!showMenu()) {
			return;
		}

		int lowestMenu = 0;
		String addr = req.getParameter("addr");
		String sport = req.getParameter("port");
		// A missing port gives 0. A non-numeric one throws, and the exception is caught in
		// `service` after the head has been written.
		int port = sport!=null ? Integer.parseInt(sport) : 0;
		// Created even when `addr` is null, so the finally block can always release it.
		AGenericVM aVM = new AGenericVM(addr,port);
		try {
		int type = 0;
		String name = null;
		// Probes the VM named by the query. If it is down or the probe fails, `addr` is cleared
		// and the menus fall back to the main menu, as if no VM had been chosen.
		if (addr != null) {
			try {
				aVM.check();
				if (aVM.isUp()) {
					type = aVM.getVMType();
					name = aVM.getVMName();
					lowestMenu = 1;
				} else {
					addr = null;
				}
			}
			catch (Exception e) {
				addr = null;
			}
		}

		// If a servlet has a menu => use it. As first menu entry we add the
		// menu of the current vm
		String servletMenuTitle = getServletMenuTitle(addr,port);
		String servletMenu[] = getServletMenu(addr,port);
		if (servletMenuTitle != null && servletMenu != null) {
			lowestMenu=2;
		}

		StringBuffer navBuffer=null;
		// A null `navBuffer` selects traditional rows, where each menu prints its own title row. A
		// non-null one collects titles into a breadcrumb joined by " -> ".
		if (!useMiniMenu) {
			// Always show menu when we use old menu
			// This means that no menu entry can have a level>=2
			// So the only stuff we will show is super and servers and the
			// servlet menu
			lowestMenu=0;
		} else {
			navBuffer = new StringBuffer();
		}

		ASupervisor aSuper = new ASupervisor(p_superAddr,p_superPort);

		startTableWide();

		// The main menu is always processed first. Its items are shown only in the traditional
		// layout while no VM or subclass menu applies. The return value is this servlet's own
		// entry, if the main menu contains one.
		String servletMenuLink = _buildMenu(movexName, "mMain", aSuper, null, !useMiniMenu && lowestMenu <= 1, navBuffer);
		String newSML=null;

		// Note that _buildMenu also creates links. We shall only show them if we have a
		// browsable ASubs so we do not generate too many ASubs
		String defMenu = "mMain";
		if (addr != null) {
			// VM type: 0=supervisor, 1=server, 2=subsystem, 3=transaction
			switch (type) {
			case 0:
				defMenu = "mSuper";
				newSML = _buildMenu(name, "mSuper", aVM, null, !useMiniMenu && lowestMenu <= 1, navBuffer);
				break;
			case 1:
				defMenu = "mServer";
				newSML = _buildMenu(name, "mServer", aVM, null, !useMiniMenu && lowestMenu <= 1, navBuffer);
				break;
			case 2:
				defMenu = "mSubs";
				newSML = _buildMenu(name, "mSubs", aVM, null, !useMiniMenu && lowestMenu <= 1, navBuffer);
				break;
			case 3:
				defMenu = "mTrans";
				newSML = _buildMenu(name, "mTrans", aVM, null, !useMiniMenu && lowestMenu <= 1, navBuffer);
				break;
			}
		}
		// An own entry found in the VM's menu replaces one found in the main menu.
		if (newSML != null) {
			servletMenuLink = newSML;
		}

		// Priority order: subclass menu, then the servlet's own entry, then the main menu when no
		// VM was resolved, then the VM's menu with no title. In mini mode the own entry becomes
		// the title while `defMenu` is rebuilt with its items shown. In the traditional layout it
		// becomes a title row without items.
		if (servletMenuTitle != null && servletMenu != null) {
			_showMenu(servletMenuTitle,servletMenu, navBuffer, true);
		} else if (servletMenuLink != null) {
			if (!useMiniMenu) {
				_showMenu(servletMenuLink, new String[0], navBuffer, true);
			} else {
				_buildMenu(servletMenuLink, defMenu, aVM,null, true, navBuffer);
			}
		} else if (useMiniMenu && addr==null) {
			// A fresh buffer drops any breadcrumb already collected, so the main menu title stands
			// alone.
			_buildMenu(movexName, "mMain", aSuper, null, true, new StringBuffer());
		} else if (useMiniMenu) {
			_buildMenu(servletMenuLink, defMenu, aVM,null, true, navBuffer);
		}

		} finally {
			aVM.release();
		}
		endTable();

		// The new look separates the menu from the body with a paragraph break, the old one with a
		// horizontal rule.
		if (mne) {
			printp("");
		} else {
			ruler();
		}
		flush();
	}

	protected String getServletMenuTitle(String addr, int port) {
		return null;
	}

	protected String[] getServletMenu(String addr, int port) {
		return null;
	}

	protected boolean setHeaders() {
		return false;
	}

	/**
	 * Converts the list to an array. A null list stays null, which means the title alone is
	 * processed.
	 */
	private void _showMenu(String titleLink, ArrayList itemLinks, StringBuffer navBuffer, boolean show) {
		if (itemLinks == null) {
			_showMenu(titleLink, (String[])null, navBuffer, show);
		} else {
			_showMenu(titleLink, (String[])itemLinks.toArray(new String[itemLinks.size()]), navBuffer, show);
		}
	}

	private void _showMenu(String titleLink, String[] itemLinks, StringBuffer navBuffer, boolean show) {
		// In the traditional layout the title becomes a header cell in a newly opened row, and the
		// items go into the same row. In the breadcrumb layout the title is only appended to
		// `navBuffer`.
		if (navBuffer == null) {
			if (show) {
				newRow();
				printColHeadAttr(titleLink,"class=\"menuHead\"");
			}
		} else if (titleLink != null) {
			if (navBuffer.length() > 0) navBuffer.append(" -> ");
			navBuffer.append(titleLink);
		}
		// In breadcrumb mode the accumulated trail is printed as its own header row, and a new row
		// is opened for the item cell.
		if (navBuffer != null && show && itemLinks != null) {
			newRow();
			printColHeadAttr(navBuffer.toString(),"class=\"menuHead\"");
			endRow();
			newRow();
		}
		if (itemLinks != null) {
			// Items are separated by two `&nbsp;` on each side. For two items A and B this gives
			// `&nbsp;&nbsp;<span>A</span>&nbsp;&nbsp;<span>B</span>&nbsp;&nbsp;` (span attributes
			// omitted).
			StringBuffer itemBuffer = new StringBuffer();
			for (int i=0;i<itemLinks.length;i++) {
				if (i==0) itemBuffer.append(NBSP+NBSP);
				itemBuffer.append(getSpan(itemLinks[i],"class=\"menuLine\""));
				itemBuffer.append(NBSP+NBSP);
			}
			if (show) {
				printColAttr(itemBuffer.toString(),"class=\"menuLine\"");
				endRow();
			}
		}
	}


	// Process a menu and show its items if wanted.
	// Returns the link of the menu entry that belongs to this servlet, or null
	String _buildMenu(String title, String menuName, AGenericVM vm, String[] aparm, boolean showItems, StringBuffer navBuffer) {
		// Menu definitions are looked up in the directory's parameter lists, one list per menu
		// name.
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		String servletAutoLink=null;
		boolean servletAutoOFF = false;

		String[] menu = mdir.getParameterList("ServerView", new String[]{menuName}, null);
		// With no list for this menu, an error is logged and null is returned, so the caller finds
		// no own entry here.
		if (menu == null) {
			KQLOG.E("mvx.os.wm.html.servlet.GenericSView: ServerView aliases not found for menu "+menuName);
			return null;
		}
		// Now figure out default menus name. Made a little complex because menu titles
		// can be overridden.
		
		String titleLink = mdir.getParameterString("ServerView",new String[]{menuName, "default"}, null);
		if (titleLink != null && title!=null) {
			String s[] = menu2Link(title, titleLink, vm, null);
			titleLink = s[0];
			if (s[1] != null) {
				servletAutoOFF = true;
			}
		} else {
			titleLink = null;
		}

		ArrayList items = null;

		// In mini mode items are built even when they are not shown. Entries the user's level
		// excludes come back null and are skipped. When several items point at this servlet, the
		// last one wins.
		if (useMiniMenu || showItems) {
			// If we traditional menu, we only have to build the menu items. The first one
			// of them is the title (i.e. supervisor xxx:6500 etc. )
			// The default menu item is not included
			items = new ArrayList();
			for (int i=0;i<menu.length;i++) {
				if (menu[i]!=null) {
					String[] links = menu2Link(null, menu[i], vm, aparm);
					if (links != null) {
						if (!servletAutoOFF && links[1] != null) {
							servletAutoLink = links[1];
						}
						String link = links[0];
						if (link != null) items.add(link);
					}
				}
			}
		}

		_showMenu(titleLink, items, navBuffer, showItems);
		return servletAutoLink;
	}

	/**
	 * Swaps in a writer with another charset over the same stream. Anything still buffered in the
	 * old writer must be flushed first to keep output order. An unsupported name is logged and the
	 * current writer stays.
	 */
	public void setEncoding(String enc) {
		try {
			sw = new OutputStreamWriter(out,enc);
		} catch (UnsupportedEncodingException e) {
			KQLOG.E("Encoding "+enc+" not supported. "+e);
		}
	}
	
	private static String prefsCookieValue(String cook) {
		// Splits the Cookie header on ';' and returns the value after the first `prefs=`. For
		// example, `a=1; prefs=color=1,mne=0` gives `color=1,mne=0`. A null header or no `prefs`
		// cookie gives null.
		if (cook == null) return null;
		StringTokenizer st = new StringTokenizer(cook, ";");
		while (st.hasMoreTokens()) {
			String c = st.nextToken().trim();
			if (c.startsWith("prefs=")) return c.substring(6);
		}
		return null;
	}

	Map getCookie() {
		String cook;
		// A cookie set earlier in this request takes precedence and is consumed, so the next call
		// reads the request header again.
		if (tmpCookie != null) {
			cook = tmpCookie;
			tmpCookie = null;
		} else {
			cook = req.getHeader("Cookie");
		}

		HashMap cookie = new HashMap();
		cook = prefsCookieValue(cook);
		if (cook == null) {
			return cookie;
		}
		// Entries are separated by ','. Each is split at its first '=', so a value may contain
		// '='. Entries without '=' or starting with it are dropped, and a repeated name keeps its
		// last value. An empty map comes back when no `prefs` cookie exists.
		StringTokenizer st = new StringTokenizer (cook,",");
		while (st.hasMoreElements()) {
			String s = (String)st.nextElement();
			int idx = s.indexOf('=');
			if (idx>0) {
				String name = s.substring(0,idx);
				String value = s.substring(idx+1);
				cookie.put(name, value);
			}
		}
		return cookie;
	}
	
	void setCookie(Map cookie) {
		// Serialises the map as `,k=v,k=v`. The leading comma is harmless because the tokenizer
		// skips empty tokens. Names and values must not contain ',' or ';', which are the
		// separators on reading.
		Iterator it = cookie.entrySet().iterator();
		StringBuffer prefs = new StringBuffer();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			String value = (String)entry.getValue();
			prefs.append(",");
			prefs.append(name);
			prefs.append("=");
			prefs.append(value);
		}

		String tmpCook = "prefs="+prefs;
		// Storing the new value here lets `getCookie` or `setPreferences` later in this same
		// request see the new preferences.
		setTempCookie(tmpCook); // In case we later on need to read.
		res.setHeader("Set-Cookie","prefs="+prefs+"; path=/;" + " " + "expires=Thu, 26-Dec-2019 13:46:00 GMT;");

	}
	
	void setPreferences() {
		String cook;
		// Prefers a cookie set during this request but leaves it in place for `getCookie`.
		if (tmpCookie != null) {
			cook = tmpCookie;
		} else {
			cook = req.getHeader("Cookie");
		}
		cook = prefsCookieValue(cook);
		// Without a `prefs` cookie the method returns here, and the forced values at its end are
		// not applied.
		if (cook == null) {
			return;
		}


		StringTokenizer st = new StringTokenizer (cook,",");
		while (st.hasMoreElements()) {
			String s = (String)st.nextElement();
			// Flags are read from the character right after '='. Only '1' means true, so
			// `minimenu=0` or `minimenu=x` both turn the mini menu off.
			if (s.startsWith("minimenu=")) {
				useMiniMenu = s.charAt(9)=='1';
				continue;
			}
			if (s.startsWith("mainsort=")) {
				try {
					// A non-numeric `mainsort` keeps the previous value.
					mainsort = Integer.parseInt(s.substring(9));
				} catch (Exception e) {}
				continue;
			}
			if (s.startsWith("color=")) {
				useColor = s.charAt(6)=='1';
				continue;
			}
			if (s.startsWith("custom=")) {
				useCustom = s.charAt(7)=='1';
				continue;
			}
			if (useCustom) {
				// Not chained with the colour tests, so a `user=` entry replaces the preference
				// user and then falls through harmlessly.
				if (s.startsWith("user=")) {
					prefUser = s.substring(5);
				}
				if (s.startsWith("text=")) {
					prefText = s.substring(5);
				} else if (s.startsWith("back=")) {
					prefBack = s.substring(5);
				} else	if (s.startsWith("link=")) {
					prefLink = s.substring(5);
				} else	if (s.startsWith("colorlines=")) {
					prefUseColorLines = s.charAt(11)=='1';
				} else if (s.startsWith("mne=")) {
					mne = s.charAt(4)=='1';
				} else	if (s.startsWith("borderwidth=")) {
					try {
						prefBorderWidth = Integer.parseInt(s.substring(12));
					} catch (Exception e) {}
				}
				// Both dark shades are recomputed after every custom entry, so they always follow
				// the latest background and text pair.
				prefDark1 = getInterpolatedColor(prefBack,prefText,dark1Proc);
				prefDark2 = getInterpolatedColor(prefBack,prefText,dark2Proc);
			}
		}

		// Applied last, these override anything the cookie said about colour lines, border width
		// and colour. The border is 1 only in the new look with the traditional menu; otherwise it
		// is 0.
		prefUseColorLines = true;
		prefBorderWidth = mne && !useMiniMenu ? 1 : 0;
		useColor = true;
	}

	void printBig(String s) {
		println("<font size=\"+1\"><b>"+s+"</b></font>");
	}

	void print(String s) {
		// Write failures are logged and rethrown unchecked, so the rest of the request is aborted.
		// The same pattern is used in every print helper below.
		try {
			sw.write(s);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: "+ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	void println(String s) {
		try {
			sw.write(s+LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: "+ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	void printbr(String s) {
		try {
			sw.write(s+"<br>"+LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: "+ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	void printp(String s) {
		try {
			sw.write(s+"<p>"+LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: "+ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	void printb(String s) {
		try {
			sw.write("<b>"+s+"</b>"+LineFeed);
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: "+ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	void flush() {
		try {
			sw.flush();
		} catch (Exception ex) {
			KQLOG.E("Failed to write answer to client: "+ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Page-level heading followed by two line breaks. It flushes so the heading reaches the client
	 * before slower output.
	 */
	void head(String s) {
		println("<font size=\"+1\"><b>"+s+"</b></font>");
		printbr("");
		printbr("");
		flush();
	}

	/**
	 * Opens the HTML document, head and body, and the `div` that `foot` closes. CSS is emitted
	 * only for the new look or when colour is on.
	 */
	private void servletHead(String s) {
		println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		println("<html>");
		println("<head>");
		println("<title>"+movexName+" ServerView</title>");
		println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">");
		println("<link rel=\"icon\" href=\"favicon.ico\" type=\"image/x-icon\">");
		println("<link rel=\"shortcut icon\" href=\"favicon.ico\" type=\"image/x-icon\">");
		// The feed link is built from the request's scheme, host and port, so it matches the
		// address the client used.
		println("<link rel=\"alternate\" title=\"Movex Current Events\" href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/rssnews"+"\" type=\"application/rss+xml\">");
		if (mne || useColor) {
			printStyle();
		}
		println("</head>");
		println("<body>");
		println("<div class=\"div\">");

		// Title table: the new look uses a fixed logo image, colour mode picks an image named
		// after the background and text colours, and plain mode prints two cells.
		startTableClass("title");
		if (mne) {
			newRow();
			println("<td class=\"title\" valign=MIDDLE rowspan=2><IMG SRC=\"/img_FFFCF9_0066A5.png\" BORDER=0></td>");
			printColAttr("<font size=\"+1\"><b>"+s+"</b></font>","class=\"title\" background=\"#FFFCF9\"");
			endRow();
			newRow();
			printColAttr(textSmall("Local Server Time "+(new Date()),true),"class=\"title\"");
			endRow();
		} else if (useColor) {
			newRow();
			println("<td valign=MIDDLE rowspan=2><IMG SRC=\"/img_"+prefBack+"_"+prefText+".png\" BORDER=0></td>");
			printColAttr("<font size=\"+1\"><b><u>"+s+"</u></b></font>","class=\"title\"");
			endRow();
			newRow();
			printColAttr(textSmall("Local Server Time "+(new Date()),true),"class=\"title\"");
			endRow();
		} else {
			printCol("<font size=\"+1\"><b>"+s+"</b></font>");
			printCol(textSmall("Local Server Time "+(new Date()),false));
		}
		endTable();
		println("<br>");
		// Flushed so the head goes out before `autoMenu` probes the VMs.
		flush();
	}

	String textSmall(String s, boolean weakColor) {
		// The weak colour in the old look lies halfway between background and text. With `000000`
		// and `FFFFFF`, (int)(255*0.5)=127=0x7F per channel gives `7F7F7F`.
		if (weakColor) {
			if (mne) {
				return "<font color=#708C98 size=\"-1\">"+s+"</font>";
			} else {
				return "<font color=#"+getInterpolatedColor(prefBack,prefText,0.5)+" size=\"-1\">"+s+"</font>";
			}
		} else {
			return "<font size=\"-1\">"+s+"</font>";
		}
	}

	/**
	 * Closes the `div`, `body` and `html` opened by `servletHead`, then flushes.
	 */
	private void foot() {
		println("</div>");
		println("</body>");
		println("</html>");
		flush();
	}

	/**
	 * Reverse lookup of the host name. If resolution fails, the input is returned unchanged.
	 */
	String getName(String addr) {
		try {
			return java.net.InetAddress.getByName(addr).getHostName();
		} catch (java.net.UnknownHostException ex) {
			return addr;
		}
	}

	/**
	 * Returns `InetAddress.toString()`, which is the host name and address joined by '/'. If
	 * resolution fails, the input is returned unchanged.
	 */
	String getFullName(String addr) {
		try {
			return java.net.InetAddress.getByName(addr).toString();
		} catch (java.net.UnknownHostException ex) {
			return addr;
		}
	}

	/**
	 * The value 255 gives ":All" and 0 gives "". Otherwise the result is ':' followed by one
	 * letter per set bit, in the fixed order D,B,I,M,A,S,R,X,Y,Z,T rather than bit order. For
	 * example, 0x43 sets 0x40, 2 and 1, giving ":DBI".
	 */
	public static String getFlagsBuf(int subsFlags) {
		StringBuffer flagsBuf = new StringBuffer(10);
		if (subsFlags == 255) return ":All";
		if (subsFlags != 0) {
			flagsBuf.append(':');
			if ((subsFlags & 0x40 ) != 0) flagsBuf.append('D');
			if ((subsFlags & 2    ) != 0) flagsBuf.append('B');
			if ((subsFlags & 1    ) != 0) flagsBuf.append('I');
			if ((subsFlags & 4    ) != 0) flagsBuf.append('M');
			if ((subsFlags & 8    ) != 0) flagsBuf.append('A');
			if ((subsFlags & 0x10 ) != 0) flagsBuf.append('S');
			if ((subsFlags & 0x20 ) != 0) flagsBuf.append('R');
			if ((subsFlags & 0x80 ) != 0) flagsBuf.append('X');
			if ((subsFlags & 0x100) != 0) flagsBuf.append('Y');
			if ((subsFlags & 0x200) != 0) flagsBuf.append('Z');
			if ((subsFlags & 0x400) != 0) flagsBuf.append('T');
		}
		return flagsBuf.toString();
	}

	//========================================================================
	//
	// getStatusCmd
	//
	//========================================================================
	String getStatusCmd(AGenericVM vm, String name) throws IOException {
		// Default down command is `&nbsp;`, so a level-1 user sees an empty command cell for a
		// down VM.
		return getStatusCmd(vm, name, NBSP);
	}

	String getStatusCmd(AGenericVM vm, String name, String downCmd) throws IOException {
		return getStatusCmd( vm, name, downCmd, null );
	}

	/**
	 * Returns a status cell, plus a command cell only when `requestLevel` is exactly 1; a combined
	 * mask such as 3 gets no commands. Status codes 0 to 10 select the label and its commands, and
	 * any other code shows "Unknown". A down VM skips the status query entirely.
	 */
	String getStatusCmd(AGenericVM vm, String name, String downCmd, String debugCmd) throws IOException {
		String cmdStr;
		if (vm.isUp()) {
			int status=vm.getStatus();
			switch(status) {
				case 0: // running
					cmdStr="<td>Up</td>";
					if (requestLevel == 1) {
						// For an `ASubs` whose flags include bit 0x40, the caller's debug command
						// is appended when one was given. Non-admin users get it in a cell of its
						// own.
						if( vm instanceof ASubs ) {
							ASubs aSubs = (ASubs)vm;
							cmdStr += "<td>"+cmdLink("lock","Lock", vm, name)+" "+cmdLink("shutdown","Shutdown", vm, name)
							+ (((aSubs.getFlags() & 0x40)!=0 && debugCmd!=null) ? debugCmd : "")
							+ "</td>";
						} else {
							cmdStr += "<td>"+cmdLink("lock","Lock", vm, name)+" "+cmdLink("shutdown","Shutdown", vm, name)+"</td>";
						}
					} else if( vm instanceof ASubs ) {
						ASubs aSubs = (ASubs)vm;
						if( (aSubs.getFlags() & 0x40) != 0 && debugCmd !=null )
							cmdStr += "<td>"+debugCmd+"</td>";
					}
					break;
				case 1:
					cmdStr="<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Suspended</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("resume","Resume",vm,name)+"</td>";
					}
					break;
				case 2:
					cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Shutdown</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("cancelshutdown","Cancel shutdown",vm)+"</td>";
					}
					break;
				case 3:
					cmdStr="<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Condemned</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("shutdown","Shutdown", vm, name)+" "+"</td>";
					}
					break;
				case 4:
					cmdStr="<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Idle</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("shutdown","Shutdown", vm, name)+" "+"</td>";
					}
					break;
				case 5:
					cmdStr="<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Lost</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("shutdown","Shutdown", vm, name)+" "+"</td>";
					}
					break;

				case 6:
					cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Critical</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("override","Override", vm, name)+" "+cmdLink("shutdown","Shutdown", vm, name)+"</td>";
					}
					break;


				case 7:
					cmdStr="<td BGCOLOR=\"#FFFF00\"><FONT COLOR=\"#000000\">Locked</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("unlock","Unlock", vm, name)+" "+cmdLink("shutdown","Shutdown", vm, name)+"</td>";
					}
					break;

				case 8:
					cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Override</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("lock","Lock", vm, name)+" "+cmdLink("shutdown","Shutdown", vm, name)+" "+"</td>";
					}
					break;

				case 9:
					cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Stale</td>";
					if (requestLevel == 1) {
						cmdStr += "<td>"+cmdLink("shutdown","Shutdown", vm, name)+" "+"</td>";
					}
					break;

				// For a supervisor, the typelock label lists set lock bits in the order
				// T,D,B,I,M,A. For example, 0x401 gives "Typelock:TI". Other VM types show the
				// plain label and only a shutdown link.
				case 10: // typelock
				 	if( vm instanceof ASupervisor ) {
						ASupervisor aSuper = (ASupervisor)vm;
						int lockFlags = aSuper.getLockFlags();
						StringBuffer flagsBuf = new StringBuffer(10);
						if( lockFlags != 0 ) {
							flagsBuf.append(':');
							if ((lockFlags & 0x400) != 0) flagsBuf.append('T');
							if ((lockFlags & 0x40 ) != 0) flagsBuf.append('D');
							if ((lockFlags & 2    ) != 0) flagsBuf.append('B');
							if ((lockFlags & 1    ) != 0) flagsBuf.append('I');
							if ((lockFlags & 4    ) != 0) flagsBuf.append('M');
							if ((lockFlags & 8    ) != 0) flagsBuf.append('A');
					// As far as the debugger is concerned, Supervisor can have all
					// the flags that a subsystem can have. The notrace flag is used
					// by the debugger to tell whether the debug trace must be switched off.
						}
						cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Typelock"+flagsBuf+"</td>";
						if (requestLevel == 1) {
							cmdStr += "<td>"+cmdLink("override","Override", vm, name)+" "+cmdLink("shutdown","Shutdown", vm, name)+"</td>";
						}
				    } else {
						cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Typelock</td>";
						if (requestLevel == 1) {
							cmdStr += "<td>"+cmdLink("shutdown","Shutdown", vm, name)+"</td>";
						}
				    }
					break;

				default:
					cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Unknown</td>";
			}
		} else {
			cmdStr="<td BGCOLOR=\"#FF0000\"><FONT COLOR=\"#000000\">Down</td>";
			// The down-state command is offered only to level 1 and only when the caller passed
			// one; null suppresses the cell.
			if (requestLevel == 1 && downCmd != null) {
				cmdStr += "<td>"+downCmd+"</td>";
			}
		}
		return cmdStr;
	}

	//========================================================================
	//
	// _buildMenu
	//
	//========================================================================
	void _buildMenu(String menuName, AGenericVM vm, String[] aparm) {
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		String[] menu=mdir.getParameterList("ServerView", new String[]{menuName}, null);
		if (menu==null) {
			KQLOG.E("ServerView aliases not found");
			return;
		}
		if (menu!=null) return;

		startTable();
		newRow();
		for (int i=0;i<menu.length;i++) {
			int a=menu[i].indexOf(',');
			if (a<0) continue;
			int level = Integer.parseInt(menu[i].substring(0,a));
			if ( (level&requestLevel)==0) continue;
			String rest = menu[i].substring(a+1);
			a=rest.indexOf(',');
			if (a<0) continue;
			String text = rest.substring(0,a);
			String link = rest.substring(a+1);
			StringBuffer buf = new StringBuffer(255);
			buf.append("<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/");
			a = link.indexOf('%');
			if (a<0) {
				buf.append(link+"\">"+textImg(text)+"</a>");
				printCol(buf.toString());
			} else {
				buf.append(link.substring(0,a));
				buf.append('?');
				link = link.substring(a+1);
				int parmCount=0;
				int pCount=1;
				for(;;) {
					a = link.indexOf('%');
					String par;
					if (a >= 0) {
						par = link.substring(0,a);
						link = link.substring(a+1);
					} else {
						par = link;
						link = null;
					}
					switch (par.charAt(0)) {
					case 'a':
					case 'A':
						buf.append("addr="+vm.getAddr()+"&port="+vm.getPort());
						break;
					case 'p':
					case 'P':
					// Insert parameter that follows the actual command. Note that
					// we place them in the p1...pn fashion. This way it is possible
					// to have the next level call another get as well as a cmd.
						buf.append("p"+pCount++ +"="+aparm[parmCount++]);
						break;
					case 'u':
					case 'U':
					// Insert user
						buf.append("p"+pCount++ +"="+prefUser);
						break;
					case 'n':
					case 'N':
					// Insert fixed text (FIXME: only text may be %n
						buf.append("p"+pCount++ +"="+par.substring(1));
						break;
					case 'x':
					case 'X':
					// Insert text without p, and without a following '&'
						buf.append(par.substring(1));
						if (link != null) continue;
						break;
					case 's':
					case 'S':
						buf.append("addr="+p_superAddr+"&port="+p_superPort);
						break;
					case 'w': // raw username
					case 'W':
						buf.append(prefUser);
						break;
					default:
						break;
					}
					if (link == null) break;
					buf.append('&');
				}
				buf.append("\">"+textImg(text)+"</a>");
				printCol(buf.toString());
			}
		}
		endRowEndTable();
	}

	// A menu entry is [level,]text,link.
	// In the link, each part after a % is a parameter whose first letter tells its kind:
	// a=vm address, s=supervisor address, p=next parameter from aparm,
	// u=user, n=fixed text, x=raw text, w=raw user name
	String[] menu2Link(String overrideTitle, String menuString, AGenericVM vm, String[] aparm) {

		// The first comma field is always taken as the level bitmask. If it is not numeric, an
		// error is logged, the level becomes 7 (bits 0 to 2), and that field is still removed.
		// Without any comma the level stays 7.
		int level=7,levelIdx=menuString.indexOf(',');
		if (levelIdx>=0) {
			try {
				level = Integer.parseInt(menuString.substring(0,levelIdx));
			} catch (NumberFormatException nfe) {
				KQLOG.E("mvx.os.wm.html.servlet.GenericSView.menu2Link():ServerView.properties has a bad menu entry: "+menuString);
				level=7;
			}
			menuString=menuString.substring(levelIdx+1);
		}
		// For example, level 6 against request level 1 gives 0, so the entry is hidden and the
		// method returns null.
		if ((level&requestLevel)==0) return null; // User isn't permitted to see this

		// A caller's title replaces the entry text, but the text field is still cut off. With no
		// further comma the whole remainder is the link, and the text stays as given, possibly
		// null.
		String text=overrideTitle;
		int textIdx = menuString.indexOf(',');
		if (textIdx>=0) {
			if (text==null) text=menuString.substring(0,textIdx);
			menuString=menuString.substring(textIdx+1);
		}

		String link=menuString;

		StringBuffer buf = new StringBuffer(255);
		// Absolute URL built from the request scheme and the host and port taken from the Host
		// header.
		buf.append("<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/");
		int a=link.indexOf('%');
		String servlet;
		if (a<0) {
			servlet=link;
			buf.append(link+"\">"+textImg(text)+"</a>");
		} else {
			servlet=link.substring(0,a);
			buf.append(servlet);
			buf.append('?');
			link = link.substring(a+1);
			int parmCount=0,pCount=1;
			// Each '%'-separated part adds one query item and is followed by '&' unless it is the
			// last. For example, `status%a%p` with aparm {"S1"} gives
			// `status?addr=A&port=P&p1=S1`. An `x` part skips the '&' and runs straight into the
			// next part. Letters without a case add nothing but still get the '&'.
			while (true) {
				a = link.indexOf('%');
				String par;
				if (a >= 0) {
					par = link.substring(0,a);
					link = link.substring(a+1);
				} else {
					par = link;
					link = null;
				}
				switch (par.charAt(0)) {
				case 'a':
				case 'A':
					buf.append("addr="+vm.getAddr()+"&port="+vm.getPort());
					break;
				case 'p':
				case 'P':
				// Insert parameter that follows the actual command. Note that
				// we place them in the p1...pn fashion. This way it is possible
				// to have the next level call another get as well as a cmd.
					buf.append("p"+pCount++ +"="+aparm[parmCount++]);
					break;
				case 'u':
				case 'U':
				// Insert user
					buf.append("p"+pCount++ +"="+prefUser);
					break;
				case 'n':
				case 'N':
				// Insert fixed text (FIXME: only text may be %n
					buf.append("p"+pCount++ +"="+par.substring(1));
					break;
				case 'x':
				case 'X':
				// Insert text without p, and without a following '&'
					buf.append(par.substring(1));
					if (link != null) continue;
					break;
				case 's':
				case 'S':
					buf.append("addr="+p_superAddr+"&port="+p_superPort);
					break;
				case 'w': // raw username
				case 'W':
					buf.append(prefUser);
					break;
				default:
					break;
				}
				if (link == null) break;
				buf.append('&');
			}
			buf.append("\">"+textImg(text)+"</a>");
		}

		// The following only works if the servlet is called directly without parameters
		if (servlet.length()==0) servlet="/";
		String servletMenu=null;
		String className = (String)alias2ServletClass.get(servlet);
		// The anchor counts as this servlet's own menu entry when its alias maps to the runtime
		// class name. Subclasses are therefore matched by their own alias entries.
		if (className!=null && className.equals(this.getClass().getName())) {
			servletMenu = buf.toString();
		}

		// Element 0 is the anchor; element 1 is the same anchor only for this servlet's own entry,
		// and null otherwise.
		return new String[]{buf.toString(),servletMenu};
	}

	void ruler() {
		println("<hr WIDTH=\"100%\">");
	}

	/**
	 * These link builders all produce absolute URLs against the client-visible host and port, and
	 * pass their label through `textImg`.
	 */
	String link(String text) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+"\">"+textImg(text)+"</a>");
	}

	String link(String typeCmd, String text) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+typeCmd+"\">"
		  +textImg(text)+"</a>");
	}

	/**
	 * The label is the reverse-resolved host name plus port, for example `host:6500`, while the
	 * query keeps the raw address.
	 */
	String link(String typeCmd, AGenericVM vm) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+typeCmd+"?"
		  +"addr="+vm.getAddr()
		  +"&"+"port="+vm.getPort() + "\">"
		  + textImg(getName(vm.getAddr())+":"+vm.getPort()) + "</a>");
	}

	String link(String typeCmd, String addr, int port) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+typeCmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port + "\">"
		  + textImg(getName(addr)+":"+port) + "</a>");
	}

	/**
	 * `cmd` is used as the complete href, with no scheme or host added.
	 */
	String cmdFullLink(String cmd, String text) {
		return (
			  "<a href=\""+cmd + "\">"+textImg(text)+"</a>");
	}

	/**
	 * The `cmdLink` overloads number plain parameters p1 to p4 in argument order. Variants with a
	 * VM or an address put `addr` and `port` first. For example, `cmdLink("lock","Lock",vm,"S1")`
	 * gives `.../lock?addr=A&port=P&p1=S1`.
	 */
	String cmdLink(String cmd, String text) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd + "\">"+textImg(text)+"</a>");
	}

	String cmdLink(String cmd, String text, String parm) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd
		  +"?"+"p1="+parm+"\">"+textImg(text)+"</a>");
	}

	String cmdLink(String cmd, String text, String parm1, String parm2) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd
		  +"?"+"p1="+parm1
		  +"&p2="+parm2+"\">"+textImg(text)+"</a>");
	}

	String cmdLink(String cmd, String text, String parm1, String parm2, String parm3) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd
		  +"?"+"p1="+parm1
		  +"&p2="+parm2
		  +"&p3="+parm3+"\">"+textImg(text)+"</a>");
	}

	String cmdLink(String cmd, String text, String parm1, String parm2, String parm3, String parm4) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd
		  +"?"+"p1="+parm1
		  +"&p2="+parm2
		  +"&p3="+parm3
		  +"&p4="+parm4+"\">"+textImg(text)+"</a>");
	}

	String cmdLink(String cmd, String text, AGenericVM vm) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+vm.getAddr()
		  +"&"+"port="+vm.getPort() + "\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, AGenericVM vm, String parm) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+vm.getAddr()
		  +"&"+"port="+vm.getPort()
		  +"&"+"p1="+parm+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, String addr, int port, String parm) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port
		  +"&"+"p1="+parm+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, String addr, int port, String parm1, String parm2) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port
		  +"&"+"p1="+parm1
		  +"&"+"p2="+parm2+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, String addr, int port, String parm1, String parm2, String parm3) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port
		  +"&"+"p1="+parm1
		  +"&"+"p2="+parm2
		  +"&"+"p3="+parm3+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, String addr, int port) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, String addr, int port, String parm1, String parm2, String parm3, String parm4) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port
		  +"&"+"p1="+parm1
		  +"&"+"p2="+parm2
		  +"&"+"p3="+parm3
		  +"&"+"p4="+parm4+"\">"
		  + textImg(text) + "</a>");
	}

	/**
	 * `parms` is appended after addr and port exactly as given, so it must already be in
	 * `name=value&name=value` form.
	 */
	String cmdLinkParm(String cmd, String text, AGenericVM vm, String parms) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+vm.getAddr()
		  +"&"+"port="+vm.getPort()
		  +"&"+parms+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLinkParm(String cmd, String text, String parms) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +parms+"\">"
		  + textImg(text) + "</a>");
	}

	String cmdLink(String cmd, String text, AGenericVM vm, String parm1, String parm2) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+vm.getAddr()
		  +"&"+"port="+vm.getPort()
		  +"&"+"p1="+parm1
		  +"&"+"p2="+parm2+"\">"
		  +textImg(text)+"</a>");
	}

	String cmdLink(String cmd, String text, AGenericVM vm, String parm1, String parm2, String parm3) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+vm.getAddr()
		  +"&"+"port="+vm.getPort()
		  +"&"+"p1="+parm1
		  +"&"+"p2="+parm2
		  +"&"+"p3="+parm3+"\">"
		  +textImg(text)+"</a>");
	}

	/**
	 * Like `cmdLink`, but the extra parameter carries the caller's own name instead of p1.
	 */
	String cmdLinkParam(String cmd, String text, AGenericVM vm, String pName1, String pValue1) {
		return cmdLinkParam(cmd, text, vm.getAddr(), vm.getPort(), pName1, pValue1);
	}

	String cmdLinkParam(String cmd, String text, String addr, int port, String pName1, String pValue1) {
		return (
		  "<a href=\""+req.getScheme()+"://"+requestHost+":"+requestPort+"/"+cmd+"?"
		  +"addr="+addr
		  +"&"+"port="+port
		  +"&"+pName1+"="+pValue1+"\">"
		  +textImg(text)+"</a>");
	}

	/**
	 * Every link label passes through here; overriding it changes all of them at once.
	 */
	String textImg(String text) {
		return text;
	}

	void startForm(String action) {
		println("<form method=\"GET\" action=\""+action+"\">");
	}

	void endForm() {
		println("</form>");
	}

	public String inputCheck(String name, boolean bChecked) {
		return "<INPUT TYPE=CHECKBOX NAME="+name+(bChecked?" CHECKED":"")+">";
	}

	public String inputCheckReadOnly(boolean bChecked, boolean disabled) {
		return "<INPUT READONLY TYPE=CHECKBOX"+(bChecked?" CHECKED":"")+(disabled?" DISABLED":"")+">";
	}

	public String inputRadio(String name, boolean bChecked, String value) {
		return "<INPUT TYPE=RADIO NAME="+name +" VALUE=\""+value+"\""+(bChecked?" CHECKED":"")+">";
	}

	public String inputHidden(String name, int value) {
		return inputHidden(name, Integer.toString(value));
	}

	public String inputHidden(String name, String value) {
		return "<INPUT TYPE=hidden NAME="+name+" VALUE=\""+value+"\">";
	}

	public String inputText(String name, int value, int size, int maxlen) {
		return inputText(name, Integer.toString(value), size, maxlen);
	}

	public String inputText(String name, String value, int size, int maxlen) {
		return "<input type=text name="+name+" size="+size+" maxlength="+maxlen+" value=\""+value+"\">";
	}

	public String inputSubmit(String name, int value) {
		return inputSubmit(name, Integer.toString(value));
	}

	/**
	 * Labels shorter than 20 characters get (20-len)/2 spaces on each side. "OK" gets 9 per side,
	 * making 20 characters, while "Run" gets 8 per side, making 19.
	 */
	public String inputSubmit(String name, String value) {
// String holding the padding spaces
		String pad = "                    ";
		if (value.length()<20) {
			String padd = pad.substring(0,(20-value.length())/2);
			value=padd+value+padd;
		}
		return "<INPUT class=\"button\" TYPE=submit name="+name+" VALUE=\""+value+"\">";
	}

	/**
	 * An out-of-range `selectedIndex`, such as -1, marks no option. The options carry no VALUE, so
	 * the form submits the displayed text.
	 */
	public String inputCombo(String name, String[] values, int selectedIndex) {
		String s="<SELECT NAME=\""+name+"\">";
		for (int i=0;i<values.length;i++) {
			if (i != selectedIndex)
				s += "<OPTION>"+values[i]+"</OPTION>";
			else
				s += "<OPTION SELECTED>"+values[i]+"</OPTION>";
		}
		s += "</SELECT>";
		return s;
	}

	/**
	 * Arguments are width percent (0 for none), border, column count (0 for none), and whether to
	 * open the first row immediately.
	 */
	void startTable() {
		startTable(0,false,0,false);
	}

	void startTable(int width) {
		startTable(width,false,0,false);
	}

	void startTableNewRow() {
		startTable(0,false,0,true);
	}

	void startTableBorder() {
		startTable(0,true,0,false);
	}

	void startTableBorderCols(int cols) {
		startTable(0,true,cols,false);
	}

	void startColoredTableWide() {
		startTable(0,true,0,false);
	}

	void startTableWide() {
		startTable(100,true,0,false);
	}

	void startTableWideNoBorder() {
		startTable(100,false,0,false);
	}

	/**
	 * True only inside a bordered table with colour lines preferred; `newRow` uses it to decide
	 * whether to stripe rows.
	 */
	boolean borderMode=false;

	void startTableClass(String style) {
		print("<table class=\""+style+"\">");
	}

	/**
	 * Resets `rowCounter`, so striping restarts in every table. A table opened inside another also
	 * resets the outer table's count. The border width comes from `prefBorderWidth`.
	 */
	void startTable(int width, boolean border, int cols, boolean newRow) {
		print("<table cellpadding=\"1\" cellspacing=\"1\"");
		if (width>0) {
			print(" WIDTH=\""+width+"%\"");
		}
		if (border) {
		// Linjer mellan kolumnerna
			borderMode=prefUseColorLines;
			print(" BORDER=\""+prefBorderWidth+"\"");
		} else {
			borderMode=false;
			print(" BORDER=\"0\"");
		}
		if (cols>0) {
			print(" COLS="+cols);
		}
		print(">");
		rowCounter=0;
		if (newRow) newRow();
	}

	void endRowNewRow() {
		endRow();
		newRow();
	}

	/**
	 * In the new look the row gets a CSS class and `rowCounter` is left unchanged. Otherwise it
	 * falls back to a plain, possibly striped, row.
	 */
	void newRowClass(String style) {
		if (!mne)
			newRow();
		else
			print("<tr class=\""+style+"\">");
	}

	int rowCounter;

	/**
	 * The counter is incremented first, so the first row is odd and gets `prefDark2`, the second
	 * `prefDark1`, and so on. Striping happens only in the old look with border mode and colour
	 * on.
	 */
	void newRow() {
		rowCounter++;
		print("<tr");
		if (!mne && borderMode && useColor) {
			if (rowCounter%2==0)
				print(" bgcolor=\"#"+prefDark1+"\"");
			else
				print(" bgcolor=\"#"+prefDark2+"\"");
		}
		print(">");
	}

	void endRow() {
		print("</tr>\n");
	}

	void endRowEndTable() {
		endRow();
		endTable();
	}

	void endTable() {
		println("</table>\n");
	}

	String altText(String text, String alt) {
		return "<acronym title=\""+alt+"\">"+text+"</acronym>";
	}

	void printCol(String col) {
		printCol(false,-1,-1,col,0,null);
	}

	void printColNB(String col) {
		printCol(false,-1,-1,col,0,"class=\"tdNoBorder\"");
	}

	void printColNBSpan(String col, int span) {
		printCol(false,-1,-1,col,span,"class=\"tdNoBorder\"");
	}

	void printColWrap(String col, int wrap) {
		printCol(false,-1,-1,col,0,"WIDTH="+wrap);
	}

	void printColAlt(String col, String alt) {
		printCol(false,-1,-1,"<acronym title=\""+alt+"\">"+col+"</acronym>",0,null);
	}

	void printColAttr(String col, String attr) {
		printCol(false,-1,-1,col,0,attr);
	}

	void printColSpan(String col, int span) {
		printCol(false,-1,-1,col,span,null);
	}

	void printColHead(String col) {
		printCol(true,-1,-1,col,0,null);
	}

	void printColHeadAttr(String col, String attr) {
		printCol(true,-1,-1,col,0,attr);
	}

	void printColHeadSpan(String col, int span) {
		printCol(true,-1,-1,col,span,null);
	}

	void printCol(int col) {
		printCol(false,-1,-1,Integer.toString(col),0,null);
	}

	void printColHeads(String[] acol) {
		for (int i=0;i<acol.length;i++) {
			printCol(true,-1,-1,acol[i],0,null);
		}
	}

	void printCol(String[] acol) {
		for (int i=0;i<acol.length;i++) {
			printCol(false,-1,-1,acol[i],0,null);
		}
	}

	String getSpan(String text, String divAttr) {
		// Empty text becomes `&nbsp;` so the span still renders. Null text throws.
		String s="";
		if (text.length()==0) text=NBSP;
		s+="<span";
		if (divAttr!=null) s+=(" "+divAttr);
		s+= ">"+text+"</span>";
		return s;
	}
	
	/**
	 * A font or background colour of -1 means no attribute; other values are written as six hex
	 * digits through `toHex`. Empty text becomes `&nbsp;` so the cell keeps its borders.
	 */
	void printCol(boolean heading, int fontColor, int bgColor, String text, int span, String attr) {
		print(heading ? "<th align=\"left\"" : "<td");
		if (bgColor>=0) {
			print(" BGCOLOR=\"#");
			print(toHex(bgColor));
			print("\"");
		}
		if (span>0) {
			print(" colspan=");
			print(Integer.toString(span));
		}
		if (attr!=null) {
			print(" ");
			print(attr);
		}
		print(">");
		if (fontColor>=0) {
			print("<FONT COLOR=\"#");
			print(toHex(fontColor));
			print("\">");
		}
		if (text.length()==0) text=NBSP;
		print(text);
		print(heading ? "</th>" : "</td>");
	}

	void printCol(int fontColor, int bgColor, String text) {
		printCol(false, fontColor, bgColor, text,0,null);
	}

	/**
	 * Left-pads with zeros to six digits, so `val` must lie between 0 and 0xFFFFFF.
	 * `Integer.toHexString` uses lowercase, so 0xAB gives `0000ab`.
	 */
	String toHex(int val) {
		char[] c = {'0','0','0','0','0','0'};
		String s = Integer.toHexString(val);
		int len = s.length();
		for (int i=len-1;i>=0;i--) {
			c[6-len+i]=s.charAt(i);
		}

		return new String(c);
	}

	/**
	 * Left-pads to `length` digits, which must be at least the digit count of `val`. For example,
	 * (10,4) gives `000a`.
	 */
	static String toHex(int val, int length) {
		char[] c = new char[length];
		String s = Integer.toHexString(val);
		int len = s.length();
		int dif = length - len;
		for (int i=0;i<dif;i++) {
			c[i]='0';
		}
		for (int i=0;i<len;i++) {
			c[i+dif]=s.charAt(i);
		}

		return new String(c);
	}

	/**
	 * Writes one coloured cell directly, with both colours as six-digit hex values.
	 */
	void printCol(int fontColor, int bgColor, int text) {
		print("<td BGCOLOR=\"#"+toHex(bgColor)+"\"><FONT COLOR=\"#"+toHex(fontColor)+"\">"+text+"</td>");
	}

	/**
	 * Writes plain cells and closes the row; the caller must have opened it.
	 */
	void printColEndRow(String[] acol) {
		for (int i=0;i<acol.length;i++) {
			print("<td>"+acol[i]+"</td>");
		}
		print("</tr>\n");

	}

	/**
	 * Key paths inside the directory section. `initParameters` reads colours, version, user
	 * levels, colour use, user limiting and default level through these, and takes other settings
	 * from dedicated directory getters.
	 */
	static final String[] pn_superAddr = {"boot", "supervisor", "addr"};
	static final String[] pn_superPort = {"boot", "supervisor", "port"};
	static final String[] pn_port = {"boot", "wm", "html", "port"};
	static final String[] pn_dumpLogPath = {"runtime","log","path"};
	static final String[] pn_requireLogon = {"boot","wm","html","requireLogon"};
	static final String[] pn_movexName = {"boot","movex","name"};
	static final String[] pn_version = {"version"};
	static final String[] pn_userLevel = {"userLevel"};
	static final String[] pn_defaultLevel = {"userLevel", "default"};
	static final String[] pn_backColor = {"color","back"};
	static final String[] pn_textColor = {"color","text"};
	static final String[] pn_linkColor = {"color","link"};
	static final String[] pn_useColor = {"use","color"};
	static final String[] pn_limitUsers = {"limitUsers"};

	static String dumpLogPath = null;
	
	// Define which class answers to which alias. Class names without a package
	// get mvx.os.wm.html.servlet. added in front
	static HashMap alias2ServletClass = new HashMap();

	static {
		// Static initializers run in textual order, so every static field above, including the
		// alias map, exists before this call replaces the defaults.
		initParameters();
	}

	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

		// Each entry reads `ClassName,alias1,alias2,...`. A class name without a dot gets this
		// package prefixed, so `Foo,foo,bar` maps both aliases to `mvx.os.wm.html.servlet.Foo`. A
		// repeated alias keeps the last class.
		String[] aliases=mdir.getParameterList("ServerView", new String[]{"aliases"}, null);

		for (int i=0;aliases!=null && i<aliases.length;i++) {
			StringTokenizer st=new StringTokenizer(aliases[i],",");
			String className = (String)st.nextElement();
			if (className.indexOf('.')<0) className = "mvx.os.wm.html.servlet."+className;
			while (st.hasMoreElements()) {
				String alias = (String)st.nextElement();
				alias2ServletClass.put(alias, className);
			}
		}


		p_superAddr = mdir.getSupervisorAddress();
		p_superPort = mdir.getSupervisorPort();
		localPort = mdir.getServerviewPort();
		dumpLogPath = mdir.getLogPath();
		movexName = mdir.getMovexName();
		bRequireLogon = mdir.getServerviewRequireLogon();
		// If the host lookup fails, the error is logged and the built-in local and supervisor
		// addresses stay. A loopback supervisor address is replaced by this host's address, so
		// links work from other machines.
		try {
			localHost = java.net.InetAddress.getLocalHost().getHostAddress();
			localName = java.net.InetAddress.getLocalHost().toString();
			if (p_superAddr.equals("127.0.0.1")) {
				p_superAddr=java.net.InetAddress.getLocalHost().getHostAddress();
			}
		} catch (Exception ex) {
			KQLOG.WX(ex);
		}

		textDefault= mdir.getParameterString("ServerView", pn_textColor, textDefault);
		linkDefault= mdir.getParameterString("ServerView", pn_linkColor, linkDefault);
		backDefault= mdir.getParameterString("ServerView", pn_backColor, backDefault);
		propertyVersion= mdir.getParameterString("ServerView", pn_version, propertyVersion);
		String[] levels=mdir.getParameterList("ServerView", pn_userLevel, null);
		// Integer flags: only 1 means true.
		p_useColor = mdir.getParameterInt("ServerView",pn_useColor, p_useColor?1:0)==1;
		p_limitUsers = mdir.getParameterInt("ServerView",pn_limitUsers, p_limitUsers?1:0)==1;

		// Dark shades are derived only after all three colours are read, because they depend on
		// back and text.
		dark1Default= getInterpolatedColor(backDefault,textDefault,dark1Proc);
		dark2Default= getInterpolatedColor(backDefault,textDefault,dark2Proc);

		if (levels!=null) {
			// The i-th `userLevel` entry lists users who get bit `1<<i`. For example, entries
			// {"a,b","c"} give a and b level 1, which is `L_ADMIN`, and c level 2.
			for (int i=0;i<levels.length;i++) {
				StringTokenizer st=new StringTokenizer(levels[i],",");
				while (st.hasMoreElements()) {
					String name = (String)st.nextElement();
					userLevels.put(name,1<<i);
				}
			}
		}

		// The setting holds a bit position, not a mask. With the setting absent, the position is 0
		// and the default level is 1.
		defaultLevel= 1<<mdir.getParameterInt("ServerView", pn_defaultLevel, 0);

		}



	/**
	 * Reads `length` hex digits starting at `offs`, case-insensitive. Any non-hex character counts
	 * as 0, so "7F" gives 7*16+15=127 and "7G" gives 112.
	 */
	static int toIntFromHex(String hex, int offs, int length) {
		int v=0;
		for (int i=0;i<length;i++) {
			char c=Character.toLowerCase(hex.charAt(offs+i));
			int val=0;
			if (c>='0' && c<='9') val=c-'0';
			else if (c>='a' && c<='f') val=c-'a'+10;
			v=v*16+val;
		}
		return v;
	}

	public static String getInterpolatedColor(String fromCol, String toCol, double perc) {
		// Fractions outside 0 to 1 return the matching endpoint exactly as passed, without
		// normalising it.
		if (perc<0) return fromCol;
		if (perc>1) return toCol;
		fromCol = to6Hex(fromCol);
		toCol = to6Hex(toCol);

		char[] c = new char[6];
		// Each channel moves linearly and truncates toward zero. From `000000` to `FFFFFF` at 0.2,
		// 255*0.2=51=0x33, giving `333333`. Results stay between 0 and 255, so both digits are
		// valid.
		for (int i=0;i<6;i+=2) {
			int f=toIntFromHex(fromCol,i,2);
			int t=toIntFromHex(toCol,i,2);
			int d1=(int)(f+(t-f)*perc);
			c[i]=toHexChar(d1/16);
			c[i+1]=toHexChar(d1%16);
		}
		return new String(c);
	}

	public static final String to6Hex(String hex) {
		int len=hex.length();
		// Six uppercase hex characters are returned unchanged. Otherwise the input is uppercased,
		// invalid characters become '0', it is cut to six characters and padded with '0' on the
		// right. "abc" gives `ABC000` and "#FFF" gives `0FFF00`.
		if (len==6) { //test
			boolean ok=true;
			for (int i=0;i<6;i++) {
				char c=hex.charAt(i);
				if (!((c>='0' && c<='9') || (c>='A' && c<='F'))) {
					ok=false;
					break;
				}
			}
			if (ok) return hex;
		}
		char[] chars = new char[6];
		if (len>6) len = 6;
		for (int i=0;i<len;i++) {
			char c=Character.toUpperCase(hex.charAt(i));
			if ((c>='0' && c<='9') || (c>='A' && c<='F')) {
				chars[i]=c;
			} else {
				chars[i]='0';
			}
		}
		for (int i=len;i<6;i++) {
			chars[i]='0';
		}
		return new String(chars);
	}

	static char toHexChar(int v) {
		// Values 0 to 15 become an uppercase hex digit; anything else becomes 'X'.
		if (v>=0 && v<=15) {
			if (v<10) return (char)('0'+v);
			else return (char)('A'+v-10);
		} else {
			return 'X';
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
}
