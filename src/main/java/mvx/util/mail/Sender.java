package mvx.util.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * Sends a plain text mail (MailerDaemon's status reports) to a list of recipients over SMTP.
 * Fill from, subject, text and recipients, then call send(). The server comes from the settings
 * mailer.smtphost, mailer.smtpport and mailer.mailhost of the Stabilizer bundle.
 */
public class Sender {

	/** Name of the mailer put in the X-Mailer header. */
	public static String mailer = "MvxMailer";

	/** SMTP host the mail is sent through. */
	public static String smtphost = null;

	/** Port of the SMTP host. */
	public static int smtpport = 25;

	/** Transport protocol, "smtp". */
	public static String protocol = "smtp";

	/** Mail host: the host of the mail server when smtphost is not set. */
	public static String mailhost = null;

	public String from;
	public String subject;
	public String text;
	public String[] recipients;

	public Sender() {
	}

	/**
	 * Sends the mail to every recipient. A failure is logged; the mail is then lost.
	 */
	public void send() {
		Properties props = new Properties();
		if (smtphost != null)
			props.put("mail." + protocol + ".host", smtphost);
		if (mailhost != null)
			props.put("mail.host", mailhost);
		props.put("mail." + protocol + ".port", Integer.toString(smtpport));
		Session session = Session.getInstance(props, null);
		try {
			MimeMessage msg = new MimeMessage(session);
			if (from != null)
				msg.setFrom(new InternetAddress(from));
			else
				msg.setFrom();
			InternetAddress[] to = new InternetAddress[recipients.length];
			for (int i = 0; i < recipients.length; i++)
				to[i] = new InternetAddress(recipients[i]);
			msg.setRecipients(Message.RecipientType.TO, to);
			msg.setSubject(subject);
			msg.setText(text);
			msg.setHeader("X-Mailer", mailer);
			msg.setSentDate(new Date());
			Transport transport = session.getTransport(protocol);
			try {
				transport.connect();
				transport.sendMessage(msg, to);
			} finally {
				transport.close();
			}
		} catch (MessagingException e) {
			KQLOG.EX("Sender: mail \"" + subject + "\" not sent", e);
		}
	}

	static {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		smtphost = mdir.getParameterString("Stabilizer", new String[] { "mailer", "smtphost" }, smtphost);
		smtpport = mdir.getParameterInt("Stabilizer", new String[] { "mailer", "smtpport" }, smtpport);
		mailhost = mdir.getParameterString("Stabilizer", new String[] { "mailer", "mailhost" }, mailhost);
	}
}
