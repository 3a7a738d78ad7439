package mvx.app.util;

import mvx.app.common.MvxCoreFunc;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.util.MvxString;

/**
 * Message subroutines: COMPMQ puts a message (id and data) on the program message queue, COMRTM
 * retrieves the text of a message into MSG, COMRCM receives it.
 * <p>
 * A message file is the settings file mvx/res/&lt;file&gt;.properties on the class path (as the
 * directory reads it): one line "id=text" a message, where &amp;1 to &amp;9 take the message
 * data. A blank file name is MVXMSG.
 */
public class cSRCOMRCM extends GenericCPY
{
	/** The message file of a blank file name. */
	public static final String MSGF = "MVXMSG";

	/** Text of the last retrieved message. */
	public MvxString MSG = new MvxString(132);

	public cSRCOMRCM(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMPMQ(String msgid)
	{
		put(msgid, new String[0]);
	}

	public void COMPMQ(String msgid, String data1)
	{
		put(msgid, new String[] { data1 });
	}

	public void COMPMQ(String msgid, String data1, String data2)
	{
		put(msgid, new String[] { data1, data2 });
	}

	public void COMPMQ(String msgid, String data1, String data2, String data3)
	{
		put(msgid, new String[] { data1, data2, data3 });
	}

	public void COMPMQ(String msgid, String data1, String data2, String data3, String data4)
	{
		put(msgid, new String[] { data1, data2, data3, data4 });
	}

	/** The message text goes on the queue under this program, where the display shows it. */
	private void put(String msgid, String[] data)
	{
		retrieve(msgid, MSGF, data);
		mcf.session.pgmq.putMSG(mcf.getProgramName(), msgid.trim(), MSG.toStringRTrim());
	}

	/** Takes the message of this program off the queue: its id into MSGID, its text into MSG. */
	public void COMRCM()
	{
		String pgm = mcf.getProgramName();
		mcf.MSGID.moveLeftPad(mcf.session.pgmq.getMSGID(pgm));
		MSG.moveLeftPad(mcf.session.pgmq.getMSG(pgm));
	}

	/** The text of the program's MSGID from its message file PXMSGF, with its MSGDTA. */
	public void COMRTM()
	{
		retrieve(mcf.MSGID.toString(), mcf.PXMSGF.toString(), new String[] { mcf.MSGDTA.toString() });
	}

	public void COMRTM(String msgid, String msgf)
	{
		retrieve(msgid, msgf, new String[0]);
	}

	public void COMRTM(String msgid, String msgf, String msgdta)
	{
		retrieve(msgid, msgf, new String[] { msgdta });
	}

	public void COMRTM(String msgid, String msgf, String data1, String data2, String data3)
	{
		retrieve(msgid, msgf, new String[] { data1, data2, data3 });
	}

	private void retrieve(String msgid, String msgf, String[] data)
	{
		String id = msgid.trim();
		String file = msgf == null || msgf.trim().length() == 0 ? MSGF : msgf.trim();
		String text = MvxDirectoryProvider.getDirectory(0).getParameterStringSilent(file, id, null);
		if (text == null)
			text = "Message " + id + " not found in message file " + file + ".";
		for (int i = 1; i <= 9; i++)
			text = text.replace("&" + i, i <= data.length && data[i - 1] != null ? data[i - 1].trim() : "");
		MSG.moveLeftPad(text.trim());
	}

	public void clear()
	{
		super.clear();
		MSG.clear();
	}
}
