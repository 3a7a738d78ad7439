package mvx.app.util;

import mvx.app.common.MvxCoreFunc;

/**
 * Date subroutine COMDAT: converts and checks dates through the program's PX date fields.
 */
public class cSRCOMDAT extends GenericCPY
{
	public cSRCOMDAT(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMDAT()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
