package mvx.app.common;

import mvx.util.MvxString;

/**
 * Base of the print programs, the callers of the printer-file output classes (GenericOUT).
 */
public class Print extends MvxCoreFunc
{

    /** Batch job number of the print job. */
    public MvxString PXBJNO = new MvxString( 18 );

    public void clearInstance()
    {
        super.clearInstance();
        PXBJNO.clear();
    }

}
