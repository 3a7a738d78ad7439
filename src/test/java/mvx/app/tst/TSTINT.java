package mvx.app.tst;

import mvx.app.common.Interactive;
import mvx.dsp.common.GenericDSP;
import mvx.dsp.common.IDSP;

/**
 * Interactive program of the BCI and ME tests: shows panel E until F03; after each other key the
 * name field tells what was entered and the company of the job.
 */
public class TSTINT extends Interactive
{
    public TSTINTDSP DSP;

    public void initDSP()
    {
        if ( DSP == null )
            DSP = new TSTINTDSP( this );
    }

    public GenericDSP getDSP()
    {
        return DSP;
    }

    public void movexMain()
    {
        IDSP dsp = DSP.getAdapter();
        while ( true )
        {
            dsp.write( "E0", "E0" );
            dsp.send( DSP.load( 0 ).trim() );
            DSP.unload( 0, dsp.receive() );
            if ( PXFKEY == '3' )
                break;
            DSP.WENAME.moveLeftPad( DSP.WECUNO.toStringRTrim() + " " + DSP.WEQTY + " " + LDAZD.CONO );
        }
        INLR = true;
    }

    public void clearInstance()
    {
        super.clearInstance();
        if ( DSP != null )
            DSP.clear();
    }
}
