package mvx.app.util;

import mvx.app.common.MvxCoreFunc;
import mvx.util.MvxString;

/**
 * Message subroutines: COMPMQ puts a message (id and data) on the program message queue, COMRTM
 * retrieves the text of a message into MSG, COMRCM receives it.
 */
public class cSRCOMRCM extends GenericCPY
{
	/** Text of the last retrieved message. */
	public MvxString MSG = new MvxString(132);

	public cSRCOMRCM(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMPMQ(String msgid)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMPMQ(String msgid, String data1)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMPMQ(String msgid, String data1, String data2)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMPMQ(String msgid, String data1, String data2, String data3)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMPMQ(String msgid, String data1, String data2, String data3, String data4)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMRCM()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMRTM()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMRTM(String msgid, String msgf)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMRTM(String msgid, String msgf, String msgdta)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void COMRTM(String msgid, String msgf, String data1, String data2, String data3)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void clear()
	{
		super.clear();
		MSG.clear();
	}
}
