package mvx.app.pgm;

import mvx.app.common.MvxEnv;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.MvxString;

/**
 * Sets up the two LDAs of a job (PGC runs it before the job's program): user, company,
 * division, language and ERP version from the PX fields the job fills in. The LDAs set up are
 * handed back in ldaZZ and ldaZD.
 */
public class CSETLDA extends MvxEnv
{
    public MvxString PXUSID = new MvxString( 10 );
    public int       PXCONO;
    public MvxString PXDIVI = new MvxString( 3 );
    public MvxString PXLANC = new MvxString( 2 );
    public MvxString PXERPV = new MvxString( 1 );

    public cLDAZZ    ldaZZ;
    public cLDAZD    ldaZD;

    /**
     * Copies the PX fields into the session's LDAs; a blank division, language or ERP version
     * leaves the LDA value as it is.
     */
    public void movexMain()
    {
        ldaZZ = LDAZZ;
        ldaZD = LDAZD;
        if ( ldaZZ != null )
        {
            ldaZZ.USID.moveLeftPad( PXUSID );
            ldaZZ.CONO = PXCONO;
            if ( !PXDIVI.isBlank() )
                ldaZZ.DIVI.moveLeftPad( PXDIVI );
            if ( !PXERPV.isBlank() )
                ldaZZ.ERPV = PXERPV.charAt( 0 );
        }
        if ( ldaZD != null )
        {
            ldaZD.CONO = PXCONO;
            if ( !PXDIVI.isBlank() )
                ldaZD.DIVI.moveLeftPad( PXDIVI );
            if ( !PXLANC.isBlank() )
                ldaZD.LANC.moveLeftPad( PXLANC );
        }
        INLR = true;
    }

    public void clearInstance()
    {
        super.clearInstance();
        PXUSID.clear();
        PXCONO = 0;
        PXDIVI.clear();
        PXLANC.clear();
        PXERPV.clear();
        ldaZZ = null;
        ldaZD = null;
    }
}
