package mvx.app.plist;

import mvx.app.common.MvxCoreFunc;

/**
 * Parameter list of the authority check; no caller reads its fields yet.
 */
public class cPXAUTCHK extends GenericParm
{
	public cPXAUTCHK(MvxCoreFunc mcf)
	{
		super(mcf);
	}
}
