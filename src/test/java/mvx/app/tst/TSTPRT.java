package mvx.app.tst;

import mvx.app.common.Print;
import mvx.out.common.GenericOUT;

/**
 * Print program of the print job tests, in the package the tests put first in the load order. It
 * prints one record of format TSTPRT01 on printer file TSTPRTPF (output class TSTPRTOUT) under the
 * job number it gets, or under its user when it gets none; the control record of that job number
 * and printer file says where the stream file goes.
 */
public class TSTPRT extends Print
{
    public TSTPRTOUT OUT;

    public GenericOUT getOUT()
    {
        return OUT;
    }

    public void initOUT()
    {
        if ( PXBJNO.isBlank() )
            PXBJNO.moveLeftPad( DSUSS );
        if ( OUT == null )
            OUT = new TSTPRTOUT( this );
    }

    public void movexMain()
    {
        IN01 = true;
        OUT.ITNO.moveLeftPad( "TEST-ITEM" );
        OUT.STAT = '2';
        OUT.QTY = 1234.5;
        OUT.ORNO = 1234567L;
        OUT.AMNT = -98765.43;
        OUT.WRITE( "TSTPRT01" );
    }
}
