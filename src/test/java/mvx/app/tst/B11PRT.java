package mvx.app.tst;

import mvx.app.common.Print;
import mvx.out.common.GenericOUT;

/**
 * Print program of the print job tests, in the package the tests put first in the load order. It
 * prints one record of format B11PRT01 on printer file B11PRTPF (output class B11PRTOUT) under the
 * job number it gets, or under its user when it gets none; the control record of that job number
 * and printer file says where the stream file goes.
 */
public class B11PRT extends Print
{
    public B11PRTOUT OUT;

    public GenericOUT getOUT()
    {
        return OUT;
    }

    public void initOUT()
    {
        if ( PXBJNO.isBlank() )
            PXBJNO.moveLeftPad( DSUSS );
        if ( OUT == null )
            OUT = new B11PRTOUT( this );
    }

    public void movexMain()
    {
        IN01 = true;
        OUT.ITNO.moveLeftPad( "B11-ITEM" );
        OUT.STAT = '2';
        OUT.QTY = 1234.5;
        OUT.ORNO = 1234567L;
        OUT.AMNT = -98765.43;
        OUT.WRITE( "B11PRT01" );
    }
}
