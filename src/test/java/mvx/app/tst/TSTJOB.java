package mvx.app.tst;

import mvx.app.common.Batch;
import mvx.db.dta.CJBCMD;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Batch program of the job tests, in the package the tests put first in the load order. Its
 * command record (CJBCMD, by the job number it gets, or by its user when it gets none) says what
 * to do: HOLD waits until the record says something else, which it then does; FAIL throws, WAIT
 * waits five seconds in steps, anything else gets " DONE" and the company, division, language
 * and user of the job's LDAs appended.
 */
public class TSTJOB extends Batch
{
    public CJBCMD    JBCMD;
    public MvxString PXBJNO = new MvxString( 18 );

    public void initMDB()
    {
        JBCMD = (CJBCMD)getMDB( "CJBCMD", JBCMD );
    }

    public void unpackEntryParams(Object o)
    {
        MvxRecord mr = (MvxRecord)o;
        mr.reset();
        mr.getString( PXBJNO );
    }

    public void movexMain()
    {
        JBCMD.setBJNO().moveLeftPad( PXBJNO.isBlank() ? DSUSS : PXBJNO );
        while ( JBCMD.CHAIN( "00", JBCMD.getKey( "00" ) ) && JBCMD.getQCMD().toStringRTrim().equals( "HOLD" ) )
            DLYJOB( 250 );
        if ( !JBCMD.CHAIN_LOCK( "00", JBCMD.getKey( "00" ) ) )
            throw new IllegalStateException( "No command for " + JBCMD.getBJNO().toStringRTrim() );
        String cmd = JBCMD.getQCMD().toStringRTrim();
        if ( cmd.equals( "FAIL" ) )
            throw new IllegalStateException( "The command says FAIL" );
        for ( int i = 0; cmd.equals( "WAIT" ) && i < 20; i++ )
            DLYJOB( 250 );
        JBCMD.setQCMD().moveLeftPad( cmd + " DONE " + LDAZD.CONO + " " + LDAZD.DIVI.toStringRTrim() + " "
                                     + LDAZD.LANC.toStringRTrim() + " " + LDAZZ.USID.toStringRTrim() );
        JBCMD.UPDAT( "00" );
        SETLR();
    }

    public void clearInstance()
    {
        super.clearInstance();
        PXBJNO.clear();
    }
}
