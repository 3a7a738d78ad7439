package mvx.util.mail;

/**
 * Sends a plain text mail (MailerDaemon's status reports) to a list of recipients over SMTP.
 * Fill from, subject, text and recipients, then call send().
 */
public class Sender {

	/** Name of the mailer put in the X-Mailer header. */
	public static String mailer = "MvxMailer";

	/** SMTP host the mail is sent through. */
	public static String smtphost = null;

	/** Transport protocol, "smtp". */
	public static String protocol = "smtp";

	/** Mail host (the domain of the sender). */
	public static String mailhost = null;

	public String from;
	public String subject;
	public String text;
	public String[] recipients;

	public Sender() {
	}

	/**
	 * Sends the mail to every recipient.
	 */
	public void send() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
