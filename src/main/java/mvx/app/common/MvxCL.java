/*
 * Runs a batch job as a fixed chain of overridable steps. movexMain calls startJOB, preBODY,
 * startLIST, BODY, endLIST, postBODY and endJOB in that order, stopping at the first that returns
 * false, and on failure dumps diagnostics and fills the XJB0001 message. The job number in PXBJNO
 * keys the JBCMD records, which startJOB positions to and CJOBEND deletes. Paired preCall and
 * postCall methods copy fields into and out of parameter records around external calls, and
 * unpackEntryParams and returnEntryParams do the same for the program's own entry record.
 */
package mvx.app.common;

import java.util.Vector;

import mvx.db.dta.CJBCMD;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class MvxCL extends MvxEnv
{

    /**
     * True only when this run found the session batch number blank and set it, so the run clears
     * only a number it set itself.
     */
    boolean              changedBatchBJNO;

    public CJBCMD        JBCMD;

    public void initMDB()
    {
        JBCMD = (CJBCMD)getMDB( "CJBCMD", JBCMD );
    }

    public void CLError()
    {
        CLError( "See stacktrace" );
    }

    public void CLError(String msg)
    {
        generateDumpInfo( msg );
    }

    public void movexMain()
    {
        INLR      = true;

        // pPXBJNO becomes the default parameter list that jobCall passes to called programs.
        pPXBJNO.reset();
        pPXBJNO.set( PXBJNO );

        changedBatchBJNO = session.getBatchBJNO().isBlank();
        if ( changedBatchBJNO )
        {
            session.setBatchBJNO( PXBJNO );
        }

        // The || chain short-circuits: if startLIST fails, BODY, endLIST, postBODY and endJOB are
        // skipped, so CJOBEND does not delete the command records.
        if ( !startJOB() || !preBODY() || !startLIST() || !BODY() || !endLIST()
             || !postBODY() || !endJOB() )
        {
            // job fail
            if ( DMPCLPGM() )
            {
                // DMPCLPGM returns true in this class; only an override returning false takes the
                // return path, which also skips clearing the session batch number.
                stdERROR();
                INLR = true;
            }
            else
            {
                return;
            }
        }

        if ( changedBatchBJNO )
        {
            session.getBatchBJNO().clear();
        }
    }

    // --------------------------------------
    // startJOB
    // --------------------------------------
    public boolean startJOB()
    {
        if ( !RTVJOBA() )
        {
            return false;
        }

        // RTVJOBA runs first so JOB, USER and NBR are filled; JBCMD is then positioned at PXBJNO
        // through key "00".
        JBCMD.SETLL( "00", EJBCMD() );

        if ( !CJOBSTR() )
        {
            return false;
        }

        return true;
    }

    // --------------------------------------
    // startLIST 
    // --------------------------------------
    public boolean startLIST()
    {
        if ( !CLSTSTR() )
        {
            return false;
        }
        return true;
    }

    // --------------------------------------
    // endLIST
    // --------------------------------------
    public boolean endLIST()
    {
        if ( !CLSTEND() )
        {
            return false;
        }

        return true;
    }

    // --------------------------------------
    // endJOB 
    // --------------------------------------
    public boolean endJOB()
    {

        if ( !CJOBEND() )
        {
            return false;
        }
        return true;
    }

    public boolean DMPCLPGM()
    {
        KQLOG.E( "Program " + this.toString() + " (DSJNU=" + DSJNU + ") dumped!" );

        generateDumpInfo( "Program " + this.toString() + " (DSJNU=" + DSJNU
                          + ") dumped!" );

        return true;
    }

    public boolean stdERROR()
    {
        // MSGID : XJB0001
        // MSGDTA details - job number, job name, user name
        MSGID.moveLeft( "XJB0001" );
        // Message data is job number, job name and user, appended in that order.
        MSGDTA.clear();
        MSGDTA.append( NBR );
        MSGDTA.append( JOB );
        MSGDTA.append( USER );

        return true;
    }

    public boolean preBODY()
    {
        return true;
    }

    public boolean BODY()
    {
        return true;
    }

    public boolean postBODY()
    {
        return true;
    }

    public boolean RTVJOBA()
    {
        // Copies the session job name, user and number into JOB, USER and NBR; TYPE is set to '0'
        // on every call.
        JOB.move( DSJNA );
        USER.move( DSUSS );
        NBR.move( DSJNU );
        TYPE = '0'; // always 

        return true;
    }

    public boolean CJOBSTR()
    {
        return true;
    }

    public boolean CLSTSTR()
    {
        return true;
    }

    public boolean CLSTEND()
    {
        return true;
    }

    public boolean CJOBEND()
    {

        // delete the command records of this batch job
        if ( LDAZZ.DBGM != 49 )
        {

            // The BJNO key field is set here before getKey builds the key that DELET uses.
            JBCMD.setBJNO().moveLeftPad( PXBJNO );

            boolean IN00 = false;

            do
            {
                IN00 = JBCMD.DELET( "00", JBCMD.getKey( "00", 1 ) );
            }
            while ( !IN00 );
        }
        return true;
    }

    public boolean mvxJobCall(MvxString pgm)
    {
        return jobCall( pgm.toStringRTrim() );
    }

    public boolean jobCall(String pgm)
    {
        // Passes pPXBJNO, filled with PXBJNO in movexMain, so called programs receive the batch
        // job number.
        return jobCall( pgm, pPXBJNO );
    }

    public boolean jobCall(String pgm, MvxRecord plist)
    {
        return apCall( pgm, plist );
    }

    public String getVarList(Vector v)
    {

        // Entries are field objects or name strings such as "CJBCMD=JBCMD" and "char=TYPE".
        v.addElement( "CJBCMD=JBCMD" );
        v.addElement( MSGID );
        v.addElement( MSGDTA );
        v.addElement( JOB );
        v.addElement( USER );
        v.addElement( NBR );
        v.addElement( "char=TYPE" );

        v.addElement( pCSNDUSR );
        v.addElement( pCSNDSYS );
        v.addElement( pQCMDEXC );
        v.addElement( PXBJNO );

        return "";

    }

    public void clearInstance()
    {
        super.clearInstance();

        MSGID.clear();
        MSGDTA.clear();

        JOB.clear();
        USER.clear();
        NBR.clear();
        TYPE = ' ';

        // PXLEN restarts at 2000, the length of CMD, not at its initial 0.
        PXLEN = 2000;

        pCSNDUSR.reset();
        pCSNDSYS.reset();
        pQCMDEXC.reset();
        PXBJNO.clear();
    }

    public MvxString JOB  = new MvxString( 10 ); // job name
    public MvxString NBR  = new MvxString( 6 ); // job number
    public char      TYPE = ' '; // type => always 0

    // parameters for sending a message to a user
    public MvxRecord pCSNDUSR = new MvxRecord();

    public MvxRecord pPXBJNO = new MvxRecord();
    public MvxString PXBJNO  = new MvxString( 18 );

    public MvxRecord pCSNDSYS = new MvxRecord();
    public MvxString MSGID    = new MvxString( 7 );
    public MvxString MSGDTA   = new MvxString( 256 );
    public MvxString USER     = new MvxString( 10 );

    public MvxRecord pQCMDEXC = new MvxRecord();

    public MvxString  CMD    = new MvxString( 2000 );

    /**
     * Packed into pQCMDEXC with the arguments 15 and 5 and read back with the same ones.
     */
    public double     PXLEN  = 0;
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    /**
     * Each preCall/postCall pair resets the record and writes, then reads, the fields in the same
     * order, so the two sides must change together.
     */
    public void pQCMDEXCpreCall()
    {
        pQCMDEXC.reset();
        pQCMDEXC.set( JBCMD.getQCMD() );
        KQLOG.D( "pQCMDEXCpreCall QCMD: " + JBCMD.getQCMD().toStringRTrim() );
        pQCMDEXC.set( PXLEN, 15, 5 );
    }

    public void pQCMDEXCpostCall()
    {
        pQCMDEXC.reset();
        pQCMDEXC.getString( JBCMD.setQCMD() );
        PXLEN = pQCMDEXC.getDouble( 15, 5 );
    }

    public void pCSNDUSRpreCall()
    {
        pCSNDUSR.reset();
        pCSNDUSR.set( MSGID );
        pCSNDUSR.set( MSGDTA );
        pCSNDUSR.set( USER );

    }

    public void pCSNDUSRpostCall()
    {
        pCSNDUSR.reset();
        pCSNDUSR.getString( MSGID );
        pCSNDUSR.getString( MSGDTA );
        pCSNDUSR.getString( USER );
    }

    public void pCSNDSYSpreCall()
    {
        pCSNDSYS.reset();
        pCSNDSYS.set( MSGID );
        pCSNDSYS.set( MSGDTA );
    }

    public void pCSNDSYSpostCall()
    {
        pCSNDSYS.reset();
        pCSNDSYS.getString( MSGID );
        pCSNDSYS.getString( MSGDTA );
    }

    public void unpackEntryParams(Object o)
    {
        // The caller's record carries only PXBJNO; returnEntryParams writes it back in the same
        // position.
        MvxRecord mr = (MvxRecord)o;
        mr.reset();
        mr.getString( PXBJNO );

    }

    public void returnEntryParams(Object o)
    {
        MvxRecord mr = (MvxRecord)o;
        mr.reset();
        mr.set( PXBJNO );
    }

    /**
     * Reuses one key record: each call resets and refills it, so a returned key is overwritten by
     * the next call.
     */
    public MvxRecord EJBCMD()
    {
        keyEJBCMD.reset();
        keyEJBCMD.set( PXBJNO );
        return keyEJBCMD;
    }

    private MvxRecord keyEJBCMD = new MvxRecord();

}
