package mvx.app.plist;

import mvx.app.common.MvxCoreFunc;
import mvx.util.MvxString;

/**
 * Parameter list of program MNS920, which shows a message: PXMID1 the message id, PXMDA1 its data,
 * PXCNFM '1' to have the user confirm it.
 */
public class cPXMNS920 extends GenericParm
{
	public MvxString PXMID1 = new MvxString(7);
	public MvxString PXMDA1 = new MvxString(256);
	public char PXCNFM = ' ';

	public cPXMNS920(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	/** Calls MNS920 with this list. */
	public boolean MNS920()
	{
		return mcf.apCall("MNS920", this);
	}

	public void clear()
	{
		super.clear();
		PXMID1.clear();
		PXMDA1.clear();
		PXCNFM = ' ';
	}
}
