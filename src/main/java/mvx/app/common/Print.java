package mvx.app.common;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Base of the print programs, the callers of the printer-file output classes (GenericOUT).
 */
public class Print extends MvxCoreFunc
{

    /** Batch job number of the print job. */
    public MvxString PXBJNO = new MvxString( 18 );

    /** A print job gets its job number first in its entry record (PGC), as MvxCL does. */
    public void unpackEntryParams(Object o)
    {
        MvxRecord mr = (MvxRecord)o;
        mr.reset();
        mr.getString( PXBJNO );
    }

    public void clearInstance()
    {
        super.clearInstance();
        PXBJNO.clear();
    }

}
