package mvx.app.util;

import mvx.app.common.MvxCoreFunc;

/**
 * Date format subroutine COMDFM: works on the program's PX date format fields.
 */
public class cSRCOMDFM extends GenericCPY
{
	public cSRCOMDFM(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMDFM()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
