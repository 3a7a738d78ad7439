package mvx.app.util;

import mvx.app.common.MvxCoreFunc;

/**
 * Number subroutine COMNUM: between the program's PXNUM and its text PXALPH, after PXDCCD
 * (decimals), PXFLDD (digits), PXEDTC (edit code) and PXDCFM (decimal format). PXNMER is not 0
 * when the text is no valid number.
 */
public class cSRCOMNUM extends GenericCPY
{
	public int PXNMER;

	public cSRCOMNUM(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMNUM()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void clear()
	{
		super.clear();
		PXNMER = 0;
	}
}
