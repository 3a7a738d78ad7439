package mvx.app.tst;

import mvx.app.common.Batch;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Function of the ME test: its parameter comes back with the company and division of the job
 * appended.
 */
public class TSTFNC extends Batch
{
    public MvxString PXTEXT = new MvxString( 20 );

    public void unpackEntryParams(Object o)
    {
        MvxRecord mr = (MvxRecord)o;
        mr.reset();
        mr.getStringAlfa( PXTEXT );
    }

    public void returnEntryParams(Object o)
    {
        MvxRecord mr = (MvxRecord)o;
        mr.reset();
        mr.setAlfa( PXTEXT );
    }

    public void movexMain()
    {
        PXTEXT.moveLeftPad( PXTEXT.toStringRTrim() + " " + LDAZD.CONO + " " + LDAZD.DIVI.toStringRTrim() );
        SETLR();
    }
}
