/*
 * Packs and unpacks five fixed-layout control records (ICFCMD, ICFCTL, MEACON, MEAFMT, MEAFOT)
 * that carry display commands and state between a running program and a BCIBuffer connection. The
 * public fields X0RCID through X0FMT5, together with fields on GDSP and WW, are shared staging
 * areas. A load method copies them in layout order into a pooled buffer, and sendControl hands a
 * copy to the BCIBuffer; receive plus an unload method reverse this, refill the same fields and
 * return the buffer to the pool. Display operations such as subfile handling, dialogs, prompts and
 * focus are sent as ICFCMD records with a command in X0CMDX and an argument in X0DATA, while write
 * sends an ICFCTL record with message, indicators and up to five format names. Callers must run
 * init, then initComm, then prep, because the records, the pool and the buffer are set up in that
 * order.
 */
package mvx.dsp.common.bci;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

import mvx.app.common.Interactive;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.dsp.common.IDSP;
import mvx.os.MvxJob;
import mvx.os.bci.BCIBuffer;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Implements IDSP for the BCI connection. Every outgoing record is built from this object's fields
 * at the moment it is sent, so a field set for one command stays in place for the next one unless
 * it is overwritten or cleared.
 */
public class BCIDSPAdapter implements IDSP {
    /**
     * The five records are created once in init and reused for every load and unload of their
     * format. A record returned by a load method is overwritten by the next load of the same
     * format.
     */
    private MvxRecord                  icfcmd;
    private MvxRecord                  icfctl;
    private MvxRecord                  meafmt;
    private MvxRecord                  meacon;
    private MvxRecord                  meafot;
    /**
     * Holds the Z9 and focus fields that the MEA* formats read and write. It is set only in init.
     */
    private GenericDSP                 GDSP        = null;

    public  MvxPool                    pool        = null;
    public  Interactive                WW          = null;
    /**
     * Prefix put in front of every short format name sent in X0DATA or X0FMT1..5, so "O0" goes out
     * as formatName + "O0".
     */
    private String                     formatName  = null;

    /**
     * Gives the byte length of a system format in the current character mode. lengthIndex picks
     * the row and fmt_index uses the ICFCMD..MEAFOT constants, so getSysFmtLen(ICFCTL) is 281 in
     * single byte mode and 562 in double byte mode.
     */
    private static final int getSysFmtLen(int fmt_index ) {return sysRecFmtLengths[lengthIndex][fmt_index];}
    
    /**
     * Set by initComm and used by every send, receive and dialog call, so it must be set before
     * any of them run.
     */
    public BCIBuffer bciBuffer = null;
    /**
     * Field layouts as "type+length name start" entries. The array order ICFCMD, ICFCTL, MEACON,
     * MEAFMT, MEAFOT matches the index constants below, which dumpControlformat relies on. The
     * single byte lengths are the sums of the entry lengths, e.g. ICFCTL 8+2+132+99+5*8 = 281.
     */
    private String[] sysRecordFormats  = {
            "A8 X0RCID 1, A10 X0CMDX 9, A10 X0DATA 19",//ICFCMD
            "A8 X0RCID 1, A2 X0PICC 9, A132 MSG 11, A99 X0INDI 143, A8 X0FMT1 242, A8 X0FMT2 250, A8 X0FMT3 258, A8 X0FMT4 266, A8 X0FMT5 274",//ICFCTL
            "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92", //MEACON
            "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57", //MEAFMT
            "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"//MEAFOT
    };

    /**
     * Indices shared by sysRecordFormats, sysRecFmtLengths and the loadControl/unloadControlformat
     * switches, so all four must stay in the same order.
     */
    public static final int    ICFCMD      = 0;
    public static final int    ICFCTL      = 1;
    public static final int    MEACON      = 2; 
    public static final int    MEAFMT      = 3; 
    public static final int    MEAFOT      = 4; 
    
    // record lengths per format: first row single byte mode, second row double byte mode
    private static int[][]     sysRecFmtLengths = {{28 ,281,111,57,51},{56 ,562,220,108,100}};
    /**
     * Computed once when the class is loaded: charMode 1 selects the single byte row, any other
     * value the double byte row. The double byte row doubles the alpha widths but keeps one byte
     * per zoned digit, e.g. MEACON 2*(8+1+100)+2 = 220. A later change to charMode does not change
     * the lengths in use.
     */
    private static int         lengthIndex = GenericDSP.charMode == 1? 0 : 1;

    /**
     * Record identifier placed first in every format. The unload methods overwrite it with the
     * identifier of the record received.
     */
    public MvxString           X0RCID      = new MvxString(8); 

    // ICFCMD fields
    public MvxString           X0CMDX      = new MvxString(10);
    /**
     * Argument of the ICFCMD command. It holds a format name, a number, a message or a field name
     * depending on X0CMDX.
     */
    public MvxString           X0DATA      = new MvxString(10);
    
    // ICFCTL fields
    public MvxString           X0PICC      = new MvxString(2);
    public MvxString           MSG         = new MvxString(132);
    /**
     * Indicator area sent with ICFCTL, filled in write from the program's indicators.
     */
    public MvxString           X0INDI      = new MvxString(99);
    public MvxString           X0FMT1      = new MvxString(8);
    public MvxString           X0FMT2      = new MvxString(8);
    public MvxString           X0FMT3      = new MvxString(8);
    public MvxString           X0FMT4      = new MvxString(8);
    public MvxString           X0FMT5      = new MvxString(8);
 
    //----------------------------------------------------------------------
    /** Do preparations needed before the dsp can be used                   */
    //----------------------------------------------------------------------
    public void prep()
    {
        // Blocks until the display delivers one ICFCTL record and loads it into the ICFCTL fields,
        // so bciBuffer must already be set through initComm.
        readICFCTL();
    }
    
    @Override
	public void init(MvxPool pool, String formatlibname, Interactive WW, GenericDSP GDSP) {
		// Stores the collaborators that the load and unload methods dereference. The records are
		// created empty here and receive their contents on each load or unload.
		this.pool       = pool;
		this.formatName = formatlibname;
		this.WW         = WW;
		this.GDSP       = GDSP;
		icfcmd          = new MvxRecord(0);
        icfctl          = new MvxRecord(0);
        meafmt          = new MvxRecord(0);
        meacon          = new MvxRecord(0);
        meafot          = new MvxRecord(0);

        // Each record decodes alpha fields according to the character mode, so the mode is applied
        // before any setContents or get/set call.
        icfcmd.setCharMode(GenericDSP.charMode);
        icfctl.setCharMode(GenericDSP.charMode);
        meafmt.setCharMode(GenericDSP.charMode);
        meacon.setCharMode(GenericDSP.charMode);
        meafot.setCharMode(GenericDSP.charMode);
	}
    
    public MvxPool getPool() {return this.pool;}
    public void setPool(MvxPool pool) {this.pool = pool;}

    //----------------------------------------------------------------------
    /** Clear all fields                                                    */
    //----------------------------------------------------------------------
    public void clear()
    {
        // Resets only the ICFCMD and ICFCTL fields. The GDSP fields and WW.PXFKEY used by the MEA
        // formats keep their values.
        X0RCID.clear();
        X0CMDX.clear();
        X0DATA.clear();
        X0PICC.clear();
        MSG.   clear();
        X0INDI.clear();
        X0FMT1.clear();
        X0FMT2.clear();
        X0FMT3.clear();
        X0FMT4.clear();
        X0FMT5.clear();
    }
    
    public String getSysRecordFormat(String name) {
        // Maps a name to its layout by the name's position in this string, where each name starts
        // 7 characters after the previous one. For example, "MEAFMT" is found at 14, which returns
        // sysRecordFormats[3]. A name found at any other position is logged and gives null, as
        // does a name not found at all.
        String sysFormats = "ICFCMD ICFCTL MEAFMT MEACON MEAFOT"; //TODO replace by constants
        int i = sysFormats.indexOf(name);
        if ( i >= 0 ) switch( i ) {
        case  0:  return sysRecordFormats[0];
        case  7:  return sysRecordFormats[1];
        case 14:  return sysRecordFormats[3];
        case 21:  return sysRecordFormats[2];
        case 28:  return sysRecordFormats[4];
        default: KQLOG.E("Invalid record format: " + name); break;
        }
        return null;      
    }

    //----------------------------------------------------------------------
    /** Write to display                                                    */
    //----------------------------------------------------------------------
    public void write(String formatlist, String varlist)
    {
        // Synchronises the program's display state before the fields for ICFCTL are collected.
        WW.DSPSyncTo();
        // The comma and the space are both separators, so "A1, B2" yields the tokens A1 and B2.
        StringTokenizer reads = new StringTokenizer(varlist,", ");
        
        // The five ICFCTL format-name slots, filled in order from the tokens.
        MvxString[] s = { X0FMT1, X0FMT2, X0FMT3, X0FMT4, X0FMT5 };
        
        // Fills the slots with the first five tokens and clears the rest, so a sixth token is
        // never sent. For example, with formatName "XY" and varlist "A1,B2", X0FMT1 = "XYA1",
        // X0FMT2 = "XYB2" and X0FMT3..5 are blank.
        for( int i=0; i<5; i++ ) {            
            if( reads.hasMoreTokens() ) {
			s[i].moveLeftPad(formatName + reads.nextToken());
            } else {
                s[i].clear();
            }
        }
        
        // Marks the record as ICFCTL before loadICFCTL packs it.
        X0RCID.moveLeftPad("ICFCTL");
        String jobName = WW.getProgramName();
        // The pending message, message id and error level are looked up by program name from the
        // session's program message queue.
        MSG.moveLeftPad(WW.session.pgmq.getMSG(jobName));
        String msgID = WW.session.pgmq.getMSGID(jobName);
        int errorLevel = WW.session.pgmq.getErrorLevl(jobName);
        // Registers the read formats and the message with the buffer before the control record is
        // sent. The first character of varlist is passed on, so varlist must not be empty.
        bciBuffer.addReadFormat(s, varlist.charAt(0), MSG.toStringRTrim(),msgID,errorLevel);
        if(KQLOG.debF&&!MSG.equals("")) KQLOG.C(128,"mvx.dsp.BCIAdapter.write() - Error:"+MSG.toStringRTrim()
                                                          +":"+msgID+" errorLevel:"+errorLevel);
        
		// Lets WW copy its indicators into X0INDI so that they go out inside the ICFCTL record.
		WW.moveFromIN(X0INDI,1);
        
        // Sends the record assembled above; it must come last because it packs every ICFCTL field
        // as it stands at this point.
        writeICFCTL();
    }

    //----------------------------------------------------------------------
    /** Performs physical write to display                                  
     *  @param outData: byte array in the format the display expects        */
    //----------------------------------------------------------------------
    public void send(byte[] outData) {
        try {
            // Passes a copy, so the caller may reuse or return outData to the pool after the call.
            bciBuffer.write((byte[])outData.clone());
        } catch (Throwable t) {
            // sneakyThrow itself throws t unchanged, including checked exceptions, so this throw
            // is never reached; it only ends the method for the language.
            throw sneakyThrow(t);
        }
    }
    
    //----------------------------------------------------------------------
    /** Performs physical write to display                                  
     *  @param outData: byte array in the format the display expects        */
    //----------------------------------------------------------------------
    public void sendControl(byte[] outData) {
        try {
            bciBuffer.writeControl((byte[])outData.clone());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Logs the contents of a control record when debug logging is on. It decodes the record into
     * the live fields (X0RCID, the ICFCMD/ICFCTL fields, WW.PXFKEY and the GDSP fields), so
     * calling it replaces the values staged for the next send.
     */
    private void dumpControlFormat(byte[] buff){
        if(KQLOG.debF){
            KQLOG.C(128,"current ControlFormat:"+X0RCID);
            // Decodes a separate record over buff, so the shared format records are not disturbed.
            MvxRecord buffer=new MvxRecord(buff);
            buffer.setCharMode(GenericDSP.charMode);
            buffer.reset();
            KQLOG.C(128,"length in record = "+buff.length);
            MvxString testar=new MvxString(8);
            // The first 8 characters are the record id, which selects the layout used to decode
            // the rest.
            buffer.getStringAlfa(testar);
            X0RCID.moveLeftPad(testar);
            KQLOG.C(128,"X0RCID='"+X0RCID+"'");
            if (X0RCID.EQ("ICFCMD")){
                KQLOG.C(128,"-------------ICFCMD--------------");    
                buffer.getStringAlfa(X0CMDX);
                buffer.getStringAlfa(X0DATA);
                KQLOG.C(128,"X0CMDX="+X0CMDX);
                KQLOG.C(128,"X0DATA="+X0DATA);            
            } else if (X0RCID.EQ("ICFCTL")){
                KQLOG.C(128,"-------------ICFCTL--------------");    
                KQLOG.C(128,""+buffer.bufferPointer);
                buffer.getStringAlfa(X0PICC);
                KQLOG.C(128,""+buffer.bufferPointer);
                buffer.getStringAlfa(MSG);
                KQLOG.C(128,""+buffer.bufferPointer);
                buffer.getStringAlfa(X0INDI);
                KQLOG.C(128,""+buffer.bufferPointer);
                buffer.getStringAlfa(X0FMT1);
                buffer.getStringAlfa(X0FMT2);
                buffer.getStringAlfa(X0FMT3);
                buffer.getStringAlfa(X0FMT4);
                buffer.getStringAlfa(X0FMT5);
                KQLOG.C(128,"X0PICC="+X0PICC);
                KQLOG.C(128,"MSG="+MSG);
                KQLOG.C(128,"X0INDI="+X0INDI);
                KQLOG.C(128,"X0FMT1="+X0FMT1);
                KQLOG.C(128,"X0FMT2="+X0FMT2);
                KQLOG.C(128,"X0FMT3="+X0FMT3);
                KQLOG.C(128,"X0FMT4="+X0FMT4);
                KQLOG.C(128,"X0FMT5="+X0FMT5);            
            } else if (X0RCID.EQ("MEACON")){
                KQLOG.C(128,"-------------MEACON--------------");    
                // getPXFKEY skips the extra byte in double byte mode so the following fields stay
                // aligned.
                WW.PXFKEY = getPXFKEY(buffer);
                GDSP.Z9CCOL = buffer.getIntZoned(2);
                buffer.getStringAlfa(GDSP.Z9CVIS);
                buffer.getStringAlfa(GDSP.Z9CRW);
                buffer.getStringAlfa(GDSP.Z9CINV);
                buffer.getStringAlfa(GDSP.Z9CRI);
                buffer.getStringAlfa(GDSP.Z9CHI);
                KQLOG.C(128,"WW.PXFKEY="+WW.PXFKEY);
                KQLOG.C(128,"GDSP.Z9CCOL="+GDSP.Z9CCOL);
                KQLOG.C(128,"GDSP.Z9CVIS="+GDSP.Z9CVIS);
                KQLOG.C(128,"GDSP.Z9CRW="+GDSP.Z9CRW);
                KQLOG.C(128,"GDSP.Z9CINV="+GDSP.Z9CINV);
                KQLOG.C(128,"GDSP.Z9CRI="+GDSP.Z9CRI);
                KQLOG.C(128,"GDSP.Z9CHI="+GDSP.Z9CHI);
            } else if (X0RCID.EQ("MEAFMT")){
                KQLOG.C(128,"-------------MEAFMT--------------");    
                WW.PXFKEY   = getPXFKEY(buffer);
                GDSP.Z9POS=buffer.getIntZoned(3);
                GDSP.Z9LEN=buffer.getIntZoned(3);
                buffer.getStringAlfa(GDSP.Z9SFLD);
                buffer.getStringAlfa(GDSP.Z9PFLD);
                GDSP.Z9ADJU=buffer.getCharAlfa();
                buffer.getStringAlfa(GDSP.Z9HFLD);
                buffer.getStringAlfa(GDSP.Z9MSGF);
                GDSP.Z9HTYP=buffer.getCharAlfa();
                KQLOG.C(128,"WW.PXFKEY="+WW.PXFKEY);
                KQLOG.C(128,"GDSP.Z9POS="+GDSP.Z9POS);
                KQLOG.C(128,"GDSP.Z9LEN="+GDSP.Z9LEN);
                KQLOG.C(128,"GDSP.Z9SFLD="+GDSP.Z9SFLD);
                KQLOG.C(128,"GDSP.Z9PFLD="+GDSP.Z9PFLD);
                KQLOG.C(128,"GDSP.Z9ADJU="+GDSP.Z9ADJU);
                KQLOG.C(128,"GDSP.Z9HFLD="+GDSP.Z9HFLD);
                KQLOG.C(128,"GDSP.Z9MSGF="+GDSP.Z9MSGF);
                KQLOG.C(128,"GDSP.Z9HTYP="+GDSP.Z9HTYP);
            } else if (X0RCID.EQ("MEAFOT")){
                KQLOG.C(128,"-------------MEAFOT--------------");    
                WW.PXFKEY = getPXFKEY(buffer);
                GDSP.Z9FCOL=buffer.getIntZoned(2);
                buffer.getStringAlfa(GDSP.Z9FOT1);
                buffer.getStringAlfa(GDSP.Z9FOT2);
                buffer.getStringAlfa(GDSP.Z9FOT3);
                buffer.getStringAlfa(GDSP.Z9FOTF);
                KQLOG.C(128,"WW.PXFKEY="+WW.PXFKEY);
                KQLOG.C(128,"GDSP.Z9FCOL="+GDSP.Z9FCOL);
                KQLOG.C(128,"GDSP.Z9FOT1="+GDSP.Z9FOT1);
                KQLOG.C(128,"GDSP.Z9FOT2="+GDSP.Z9FOT2);
                KQLOG.C(128,"GDSP.Z9FOT3="+GDSP.Z9FOT3);
                KQLOG.C(128,"GDSP.Z9FOTF="+GDSP.Z9FOTF);
            }
        }
    }
    
    //----------------------------------------------------------------------
    /** Performs physical read from display                                 
     *  @return inData: byte array in the format the display gives us       */    
    //----------------------------------------------------------------------
    public byte[] receive() {
        // Blocks until the buffer delivers the next record from the display.
        byte[] inData = bciBuffer.read();
        return inData;
    }

    //----------------------------------------------------------------------
    /** Unload ICFCMD                                                       
     *  @param buff: byte array from a ICFCMD format                        */
    //----------------------------------------------------------------------
    public void unloadICFCMD(byte[] buff)
    {
        // Points the shared ICFCMD record at buff and rewinds it so that the fields are read from
        // the start.
        icfcmd.setContents(buff);
        icfcmd.reset();
        
        // Fields are read in layout order (id, command, data), because each get advances the
        // record's position.
        icfcmd.getStringAlfa(X0RCID);
        icfcmd.getStringAlfa(X0CMDX);
        icfcmd.getStringAlfa(X0DATA);
        // buff goes back to the pool here, so the caller must not use it after this call.
        pool.releaseBuff(buff);
    }

    //----------------------------------------------------------------------
    /** Read control field in ICFCMD format                                 */
    //----------------------------------------------------------------------
    private void readICFCMD()
    {
        // Marks the job as waiting on the display for the duration of the read when status
        // tracking is on.
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","READ_DSP ICFCMD");
        unloadICFCMD(receive());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Load ICFCMD format                                                  
     */
    //----------------------------------------------------------------------
    public MvxRecord loadICFCMD()
    {
        // Takes a pool buffer of exactly the ICFCMD length for the current mode (28 or 56 bytes).
        icfcmd.setContents(pool.getBuff(getSysFmtLen(ICFCMD)));
        icfcmd.reset();

        // Writes the fields in layout order; changing the order would shift every following field.
        icfcmd.setAlfa(X0RCID);
        icfcmd.setAlfa(X0CMDX);
        icfcmd.setAlfa(X0DATA);
        // Returns the shared record, which stays valid until the next ICFCMD load or unload.
        return icfcmd;
    }

    //----------------------------------------------------------------------
    /** Write ICFCMD to display                                             */
    //----------------------------------------------------------------------
    private void writeICFCMD()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","WRITE_DSP ICFCMD");
        // The record is trimmed before it is sent; that trimmed form is what goes to the display.
        sendControl(loadICFCMD().trim());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Unload ICFCTL                                                       
     *  @param buff: byte array from a ICFCTL format                        */
    //----------------------------------------------------------------------
    public void unloadICFCTL(byte[] buff)
    {
        // A missing record leaves every ICFCTL field unchanged, and there is no buffer to release.
        if(buff == null)
            return;
        
        icfctl.setContents(buff);
        icfctl.reset();
        
        icfctl.getStringAlfa(X0RCID);
        icfctl.getStringAlfa(X0PICC);
        icfctl.getStringAlfa(MSG);
        icfctl.getStringAlfa(X0INDI);
        icfctl.getStringAlfa(X0FMT1);
        icfctl.getStringAlfa(X0FMT2);
        icfctl.getStringAlfa(X0FMT3);
        icfctl.getStringAlfa(X0FMT4);
        icfctl.getStringAlfa(X0FMT5);
        // Releases the received buffer after all nine fields have been copied out.
        pool.releaseBuff(buff);
    }

    //----------------------------------------------------------------------
    /** Read control field in ICFCTL format                                 */
    //----------------------------------------------------------------------
    private void readICFCTL()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","READ_DSP ICFCTL");
        unloadICFCTL(receive());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Load ICFCTL format                                                  
     */
    //----------------------------------------------------------------------
    public MvxRecord loadICFCTL()
    {
        // Takes a pool buffer of 281 bytes in single byte mode or 562 in double byte mode.
        icfctl.setContents(pool.getBuff(getSysFmtLen(ICFCTL)));
        icfctl.reset();

        icfctl.setAlfa(X0RCID);
        icfctl.setAlfa(X0PICC);
        icfctl.setAlfa(MSG);
        icfctl.setAlfa(X0INDI);
        icfctl.setAlfa(X0FMT1);
        icfctl.setAlfa(X0FMT2);
        icfctl.setAlfa(X0FMT3);
        icfctl.setAlfa(X0FMT4);
        icfctl.setAlfa(X0FMT5);
        return icfctl;
    }

    //----------------------------------------------------------------------
    /** Write ICFCTL to display                                             */
    //----------------------------------------------------------------------
    private void writeICFCTL()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","WRITE_DSP ICFCTL");
        // Sends the ICFCTL record built from the current fields; write calls this as its last
        // step.
        sendControl(loadICFCTL().trim());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Unload MEAFMT                                                       
     *  @param buff: byte array from a MEAFMT format                        */
    //----------------------------------------------------------------------
    public void unloadMEAFMT(byte[] buff)
    {
        // Decodes into GDSP and WW as well as X0RCID, so a received MEAFMT replaces the heading
        // state held there.
        meafmt.setContents(buff);
        meafmt.reset();
        
        meafmt.getStringAlfa(X0RCID);
        // The function key comes right after the id; getPXFKEY advances past one or two bytes
        // depending on the mode.
        WW.PXFKEY = getPXFKEY(meafmt);
        // The zoned widths of 3, 3 and later 2 follow the S3.0 and S2.0 entries of the layout
        // strings.
        GDSP.Z9POS=meafmt.getIntZoned(3);
        GDSP.Z9LEN=meafmt.getIntZoned(3);
        meafmt.getStringAlfa(GDSP.Z9SFLD);
        meafmt.getStringAlfa(GDSP.Z9PFLD);
        // One-character alpha fields are read as single characters rather than into MvxStrings.
        GDSP.Z9ADJU=meafmt.getCharAlfa();
        meafmt.getStringAlfa(GDSP.Z9HFLD);
        meafmt.getStringAlfa(GDSP.Z9MSGF);
        GDSP.Z9HTYP=meafmt.getCharAlfa();
        // Returns the buffer to the pool once every field has been read.
        pool.releaseBuff(buff);
    }

    //----------------------------------------------------------------------
    /** Read control field in MEAFMT format                                 */
    //----------------------------------------------------------------------
    private void readMEAFMT()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","READ_DSP MEAFMT");
        unloadMEAFMT(receive());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Load MEAFMT format                                                  
     */
    //----------------------------------------------------------------------
    public MvxRecord loadMEAFMT()
    {
        // Takes a pool buffer of 57 or 108 bytes, depending on the mode.
        meafmt.setContents(pool.getBuff(getSysFmtLen(MEAFMT)));
        meafmt.reset();

        meafmt.setAlfa(X0RCID);
        // Writes the function key through setPXFKEY so that double byte mode keeps its two-byte
        // slot.
        setPXFKEY(WW.PXFKEY,meafmt);
        // Numbers are written as zoned digits with the same widths that unloadMEAFMT reads.
        meafmt.setZoned(GDSP.Z9POS,3);
        meafmt.setZoned(GDSP.Z9LEN,3);
        meafmt.setAlfa(GDSP.Z9SFLD);
        meafmt.setAlfa(GDSP.Z9PFLD);
        meafmt.setAlfa(GDSP.Z9ADJU);
        meafmt.setAlfa(GDSP.Z9HFLD);
        meafmt.setAlfa(GDSP.Z9MSGF);
        meafmt.setAlfa(GDSP.Z9HTYP);
        return meafmt;
    }

    //----------------------------------------------------------------------
    /** Write MEAFMT to display                                             */
    //----------------------------------------------------------------------
    private void writeMEAFMT()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","WRITE_DSP MEAFMT");
        sendControl(loadMEAFMT().trim());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Unload MEACON
     *  @param buff: byte array from a MEACON format                       
     */
    //----------------------------------------------------------------------
    private void unloadMEACON(byte[] buff)
    {
        meacon.setContents(buff);
        meacon.reset();
        
        meacon.getStringAlfa(X0RCID);
        // Function key and column count come before the five 20-character strings, matching the
        // MEACON layout.
        WW.PXFKEY = getPXFKEY(meacon);
        // Two zoned digits, so the value read lies in 0..99.
        GDSP.Z9CCOL=meacon.getIntZoned(2);
        meacon.getStringAlfa(GDSP.Z9CVIS);
        meacon.getStringAlfa(GDSP.Z9CRW);
        meacon.getStringAlfa(GDSP.Z9CINV);
        meacon.getStringAlfa(GDSP.Z9CRI);
        meacon.getStringAlfa(GDSP.Z9CHI);
     
        pool.releaseBuff(buff);
    }

    //----------------------------------------------------------------------
    /** Read control field in MEACON format                                 */
    //----------------------------------------------------------------------
    private void readMEACON()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","READ_DSP MEACON");
        unloadMEACON(receive());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Load MEACON format                                                  
     */
    //----------------------------------------------------------------------
    private MvxRecord loadMEACON()
    {
        // Takes a pool buffer of 111 or 220 bytes, depending on the mode.
        meacon.setContents(pool.getBuff(getSysFmtLen(MEACON))); 
        meacon.reset();

        meacon.setAlfa(X0RCID);
        // Packs the same sequence that unloadMEACON reads, so a loaded record can be unloaded
        // again field for field.
        setPXFKEY(WW.PXFKEY,meacon);
        meacon.setZoned(GDSP.Z9CCOL,2);
        meacon.setAlfa(GDSP.Z9CVIS);
        meacon.setAlfa(GDSP.Z9CRW);
        meacon.setAlfa(GDSP.Z9CINV);
        meacon.setAlfa(GDSP.Z9CRI);
        meacon.setAlfa(GDSP.Z9CHI);
        return meacon;
    }

    //----------------------------------------------------------------------
    /** Write MEACON to display                                             */
    //----------------------------------------------------------------------
    private void writeMEACON()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","WRITE_DSP MEACON");
        sendControl(loadMEACON().trim());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Unload MEAFOT
     *  @param buff: byte array from a MEAFOT format                       
     */
    //----------------------------------------------------------------------
    private void unloadMEAFOT(byte[] buff)
    {
        meafot.setContents(buff);
        meafot.reset();
        
        meafot.getStringAlfa(X0RCID);
        // Function key, a two-digit column, then four 10-character fields, as in the MEAFOT
        // layout.
        WW.PXFKEY = getPXFKEY(meafot);
        GDSP.Z9FCOL=meafot.getIntZoned(2);
        meafot.getStringAlfa(GDSP.Z9FOT1);
        meafot.getStringAlfa(GDSP.Z9FOT2);
        meafot.getStringAlfa(GDSP.Z9FOT3);
        meafot.getStringAlfa(GDSP.Z9FOTF);
         
        pool.releaseBuff(buff);
    }

    //----------------------------------------------------------------------
    /** Read control field in MEAFOT format                                 */
    //----------------------------------------------------------------------
    private void readMEAFOT()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","READ_DSP MEAFOT");
        unloadMEAFOT(receive());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Load MEAFOT format                                                  
     */
    //----------------------------------------------------------------------
    private MvxRecord loadMEAFOT()
    {
        // Takes a pool buffer of 51 or 100 bytes, depending on the mode.
        meafot.setContents(pool.getBuff(getSysFmtLen(MEAFOT))); 
        meafot.reset();

        meafot.setAlfa(X0RCID);
        setPXFKEY(WW.PXFKEY,meafot);
        meafot.setZoned(GDSP.Z9FCOL,2);
        meafot.setAlfa(GDSP.Z9FOT1);
        meafot.setAlfa(GDSP.Z9FOT2);
        meafot.setAlfa(GDSP.Z9FOT3);
        meafot.setAlfa(GDSP.Z9FOTF);

        
        return meafot;
    }

    //----------------------------------------------------------------------
    /** Write MEAFOT to display                                             */
    //----------------------------------------------------------------------
    private void writeMEAFOT()
    {
        if( MvxJob.STAT ) MvxJob.currentMvxJob().setStatus("DSP","WRITE_DSP MEAFOT");
        sendControl(loadMEAFOT().trim());
        if( MvxJob.STAT ) MvxJob.currentMvxJob().resetStatus();
    }

    //----------------------------------------------------------------------
    /** Add a subfile record to the subfile. All the fields not
     *  explicitly set for this format should be cleared before the
     *  method is called.                                                   
     *  @param sflfmt the short name of the format to add                   */
    //----------------------------------------------------------------------
    public boolean addSFL(String sflfmt)
    {
        // Subfile commands share one pattern: set the id and the command, put the prefixed format
        // name in X0DATA, then send.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ADD");
        // Prefixing turns a short name such as "O0" into formatName + "O0".
        X0DATA.moveLeftPad(formatName+sflfmt);
        writeICFCMD();
        
        return false; //TODO check this
    }
    
    //----------------------------------------------------------------------
    /** Show prompt for subfile
     *  @param sflfmt the short name of the format to prompt for            */
    //----------------------------------------------------------------------
    public boolean promptSFL(String sflfmt)
    {
        // Sends PMT with whatever X0DATA holds from the previous command, since X0DATA is not set
        // here.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("PMT");
        writeICFCMD();

        return false; //TODO like above
    }

    /**
     * Asks for prompt data for the given subfile format by sending PMTDTA.
     */
    public void promptDataSFL(String sflfmt) {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("PMTDTA");
        X0DATA.moveLeftPad(formatName+sflfmt);
        writeICFCMD();
    }

    //----------------------------------------------------------------------
    /** Update subfile record to the subfile. All the fields not
     *  explicitly set for this format should be cleared before the
     *  method is called.                                                   
     *  @param sflfmt the short name of the format to add                   */
    //----------------------------------------------------------------------
    public void updateSFL(String sflfmt)
    {
        // Sends UPD for the format with the subfile fields already staged by the caller.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("UPD");
        X0DATA.moveLeftPad(formatName+sflfmt);
        writeICFCMD();
    }
    
    //----------------------------------------------------------------------
    /** Prepare screen for a program call; nothing to do here              */
    //----------------------------------------------------------------------
    public void prepareCall(String pgmname)
    {
    }

    //----------------------------------------------------------------------
    /** Prepare screen to clear sfl 
     *  @param frm format of the subfile to clear                           */
    //----------------------------------------------------------------------
    public void clearSFL(String frm)
    {
        // For format "O0" the function key in WW.LDAZZ is reset to blank before the subfile is
        // cleared.
        if( frm.equals("O0") ) WW.LDAZZ.FKEY = ' ';
        
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("CLR");
        X0DATA.moveLeftPad(formatName+frm);
        writeICFCMD();
        
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFLSIZ");
        // X0DATA is cleared first so that no part of the format name sent with CLR remains around
        // the size moved in.
        X0DATA.clear();
        X0DATA.move(WW.LDAZD.MXSL);
        writeICFCMD();
    }

    /**
     * Does the same as clearSFL(String) but takes the subfile size from the argument instead of
     * WW.LDAZD.MXSL, and does not reset the function key.
     */
    public void clearSFL(String frm,int maxSflSize)
    {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("CLR");
        X0DATA.moveLeftPad(formatName+frm);
        writeICFCMD();
        
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFLSIZ");
        X0DATA.clear();
        X0DATA.move(maxSflSize);
        writeICFCMD();
    }
    
    
    //----------------------------------------------------------------------
    /** Read subfile
     *  @param frm name of subfile to read from                    
     *  -- TODO: Not sure this is correct yet                             */
    //----------------------------------------------------------------------
    public boolean readSFL(String frm)
    {
        // Sends the SFL command for the named format; the method returns true in every case.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFL");
        X0DATA.moveLeftPad(formatName+frm);
        writeICFCMD();
        return true;   //TODO
    }    

    //----------------------------------------------------------------------
    /** Read all modified subfile records
     *  @param frm name of subfile to read from                    */
    //----------------------------------------------------------------------
    public void readAllSFL(String frm)
    {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFLALL");
        X0DATA.moveLeftPad(formatName+frm);
        // The buffer is told the unprefixed subfile format name before SFLALL is sent.
        bciBuffer.setSFLFormatName(frm);
        writeICFCMD();
    }

    //----------------------------------------------------------------------
    /** End Program TODO What to do ??                                      */
    //----------------------------------------------------------------------
    public void endProgram()
    {    
        // Tells the display that the program has ended, with a fixed text in X0DATA.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDPGM");
        X0DATA.moveLeftPad("GoodNight!"); //TODO do we need this
        writeICFCMD();
    }
    
    public void preparePanelHeading(String subfileRecordFormatName, String splitterCodeName, int recordSplitterCount, String subfileHeaderFormatName, String degreeOfDetail) {
        // Sends three ICFCMD records: SFLFMT with the record format, then the splitter code as the
        // command with the splitter count as data, then the prefixed header format name as the
        // command with the degree of detail as data.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFLFMT");
        X0DATA.moveLeftPad(formatName+subfileRecordFormatName);
        writeICFCMD();
        
        X0RCID.moveLeftPad("ICFCMD");
        // The splitter code name itself is used as the command text.
        X0CMDX.moveLeftPad(splitterCodeName);
        X0DATA.clear();
        X0DATA.move(recordSplitterCount);
        writeICFCMD();
        
        X0RCID.moveLeftPad("ICFCMD");
        // The header format name travels in X0CMDX, which holds only 10 characters.
        X0CMDX.moveLeftPad(formatName+subfileHeaderFormatName);
        X0DATA.moveLeftPad(degreeOfDetail);
        writeICFCMD();
    }

    public void putHeading() {
        // Sends the heading state held in GDSP as a MEAFMT record.
        X0RCID.moveLeftPad("MEAFMT");
        writeMEAFMT();
    }

    /**
     * Sends the GDSP column settings as a MEACON record.
     */
    public void putMEACON() {
        X0RCID.moveLeftPad("MEACON");
        writeMEACON();
    }

    /**
     * Sends the GDSP MEAFOT fields as a MEAFOT record.
     */
    public void putMEAFOT() {
        X0RCID.moveLeftPad("MEAFOT");
        writeMEAFOT();
    }

    
    public void startDialog() {
        String msgId = null;
        // The message id is fetched only for program MNS920 whose WW class name contains "MNS920"
        // after its first character, e.g. in a package-qualified name.
        if (WW.getProgramName().equals("MNS920") && WW.getClass().getName().indexOf("MNS920") > 0) {
            Field field;
            Object fieldObj;
            try {
                // Reads the public field PXMNS920 of WW by reflection, then its PXMID1 field,
                // which must be an MvxString.
                field = WW.getClass().getField("PXMNS920");
                fieldObj = field.get(WW);
                field = fieldObj.getClass().getField("PXMID1");
                fieldObj = field.get(fieldObj);
                MvxString ms = (MvxString)fieldObj;
                msgId = ms.toStringRTrim();
                KQLOG.C(128, "MNS920 message ID=" + msgId);
            } catch (Exception e) {
                // Any failure (missing field, null value or wrong type) is logged and msgId keeps
                // its last value, which is null unless it was already set.
                KQLOG.C(128, "MNS920 message is missing error:" + msgId);
            }
        }
        // The buffer decides whether STRDLG is sent; if it returns false, nothing goes to the
        // display.
        if (bciBuffer.startDialog(msgId)) {
            X0RCID.moveLeftPad("ICFCMD");
            X0CMDX.moveLeftPad("STRDLG");
            X0DATA.clear();
            writeICFCMD();
        }
    }

    public void advancedDialog() {
        // Sends ICFDLG only when the buffer accepts the advanced dialog.
        if (bciBuffer.advancedDialog()) {
            X0RCID.moveLeftPad("ICFCMD");
            X0CMDX.moveLeftPad("ICFDLG");
            X0DATA.clear();
            writeICFCMD();
        }
    }

    public void endDialog() {
        if (bciBuffer.endDialog()) {
            X0RCID.moveLeftPad("ICFCMD");
            X0CMDX.moveLeftPad("ENDDLG");
            X0DATA.clear();
            writeICFCMD();
            // After ENDDLG the method blocks until the display answers with an ICFCMD record,
            // which is loaded into the ICFCMD fields.
            readICFCMD();
        }
    }

    public void startPrompt() {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("STRPMT");
        X0DATA.clear();
        // Prompt mode is switched on before STRPMT is sent, so the buffer already handles the
        // command in that mode.
        bciBuffer.setPromptMode(true);
        writeICFCMD();
    }

    public void endPrompt() {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDPMT");
        X0DATA.clear();
        writeICFCMD();
        // The reply to ENDPMT is read while prompt mode is still on; prompt mode is switched off
        // only afterwards.
        readICFCMD();
        bciBuffer.setPromptMode(false);
    }

    public void showProgress(String message)
    // show progress modeless dialog
    // message=progress message
    {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("STRPRO");
        // The progress text travels in X0DATA, at most 10 characters.
        X0DATA.moveLeftPad(message);
        writeICFCMD();
        // Waits for the display to answer STRPRO before ending the progress dialog.
        readICFCMD();
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDPRO");
        // ENDPRO is sent with the message still in X0DATA, because X0DATA is not cleared in
        // between.
        writeICFCMD();
    }
    
    public void startText(MvxString msg) {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("STRTXT");
        X0DATA.clear();
        writeICFCMD();
        
        X0RCID.moveLeftPad("ICFCMD");
        // The text follows STRTXT as a second command, PXOPT2, with msg in X0DATA.
        X0CMDX.moveLeftPad("PXOPT2");
        X0DATA.moveLeftPad(msg);
        writeICFCMD();
    }

    public void endText() {

        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDTXT");
        X0DATA.clear();
        writeICFCMD();
        // Waits for the display's ICFCMD reply to ENDTXT.
        readICFCMD();
    }
    
    public void writeFocus(String fieldName) {
        X0RCID.moveLeftPad("ICFCMD");
        // Sends the name of the field to focus in X0DATA with the *FOCUS command.
        X0CMDX.moveLeftPad("*FOCUS");
        X0DATA.moveLeftPad(fieldName);
        writeICFCMD();
    }

    public void writeSubfileFocus(String subfileFormatName, String fieldName, int recordNo) {
        X0RCID.moveLeftPad("ICFCMD");
        // The command is the 8-character prefix "*SFLFOC_" followed, from position 8, by the
        // subfile format name, which leaves 2 of X0CMDX's 10 characters for that name.
        X0CMDX.moveLeftPad("*SFLFOC_");
        X0CMDX.setAppendPos(8);
        X0CMDX.append(subfileFormatName);
        X0DATA.clear();
        // X0DATA holds the record number in its first four positions and the field name after
        // them, the layout that receiveFocus takes apart.
        X0DATA.setAppendPos(0);
        X0DATA.append(recordNo,4);
        X0DATA.append(fieldName);
        writeICFCMD();
    }
    
    public void receiveFocus(byte[] B){
        unloadICFCMD(B);
        // A *FOCUS reply carries only the field name. Any other reply is treated as subfile focus
        // and has its first four characters (the record number) dropped.
        if (X0CMDX.equals("*FOCUS")){
            GDSP.focusField=X0DATA.toStringRTrim();
        } else {
            // The remainder after position 4 is kept as it is, without trimming.
            GDSP.focusField=X0DATA.substring(4,X0DATA.length()).toString();
        }
    }
   
    // in double byte mode the function key occupies two bytes; the first one is skipped
    private char getPXFKEY(MvxRecord mr) {
        // charMode 0 is double byte mode, where the key occupies two bytes and only the second one
        // is read.
        if (GenericDSP.charMode == 0) mr.bufferPointer++;
        // Masking with 0xff reads the byte as unsigned, so the byte value -15 becomes char 241.
        char c = (char)((int)mr.buffer[mr.bufferPointer++] & 0xff);
        return c;
    }

    private void setPXFKEY(char c, MvxRecord mr) {
        // Skips the first byte of the two-byte slot in double byte mode, matching getPXFKEY.
        if (GenericDSP.charMode == 0) mr.bufferPointer++;
        // Only the low 8 bits of the key are stored.
        mr.buffer[mr.bufferPointer++] = (byte)c;
    }

    public void initComm(BLComm blComm) {
        // The connection must be a BCIBuffer; any other BLComm raises ClassCastException here.
        bciBuffer=(BCIBuffer)blComm;
        // Hands the pool over to the buffer, so init must run before this call.
        bciBuffer.setPool(this.pool);
    }

    public byte[] loadControlformat(int format) {
        byte[] result;
        // Returns the trimmed bytes of the requested format built from the current fields, or null
        // for an index outside ICFCMD..MEAFOT.
        switch(format) {
            case ICFCMD: result=loadICFCMD().trimNew(); break;
            case ICFCTL: result=loadICFCTL().trimNew(); break;
            case MEACON: result=loadMEACON().trimNew(); break;
            case MEAFMT: result=loadMEAFMT().trimNew(); break;
            case MEAFOT: result=loadMEAFOT().trimNew(); break;
            default: result=null;
        }
        return result;
    }
    
    public MvxRecord loadControlRecord(int format) {
        MvxRecord result;
        // Does the same as loadControlformat but returns the shared untrimmed record.
        switch(format) {
            case ICFCMD: result=loadICFCMD(); break;
            case ICFCTL: result=loadICFCTL(); break;
            case MEACON: result=loadMEACON(); break;
            case MEAFMT: result=loadMEAFMT(); break;
            case MEAFOT: result=loadMEAFOT(); break;
            default: result=null;
        }
        return result;
        
    }

    public void unloadControlformat(int format, byte[] byteBuff) {
        // Decodes byteBuff into the fields of the given format; an unknown index does nothing and
        // leaves byteBuff with the caller.
        switch(format){
            case ICFCMD: unloadICFCMD(byteBuff); break;
            case ICFCTL: unloadICFCTL(byteBuff); break;
            case MEACON: unloadMEACON(byteBuff); break;
            case MEAFMT: unloadMEAFMT(byteBuff); break;
            case MEAFOT: unloadMEAFOT(byteBuff); break;
            default: break;
        }
    }
    
    public void dumpControlformat(String controlFormatName, byte[] byteBuff)  {
        // An unknown name gives -1, which makes the array lookup below throw.
        int index=getControlformatIndex(controlFormatName.trim());
        MvxRecord buffer=new MvxRecord(byteBuff);
        buffer.setCharMode(GenericDSP.charMode);
        buffer.reset();
        // Walks the layout entries in order and reads each field from the record in turn, so the
        // dump follows the real byte order.
        StringTokenizer fieldsMeta = new StringTokenizer(sysRecordFormats[index],",");
        while(fieldsMeta.hasMoreTokens()){
            // Splitting on spaces also skips the leading space that some entries have after their
            // comma.
            StringTokenizer fieldMeta = new StringTokenizer(fieldsMeta.nextToken()," ");
            String fieldSize= fieldMeta.nextToken();
            int length;
            // The length is the digits after the type letter, up to any '.', so "S3.0" gives 3 and
            // "A132" gives 132.
            int dotIndex=fieldSize.indexOf('.');
            if (dotIndex==-1){
               length=(int)Integer.parseInt(fieldSize.substring(1,fieldSize.length()));
            } else {
                length=(int)Integer.parseInt(fieldSize.substring(1,dotIndex));
            }
            String fieldName=fieldMeta.nextToken();
            // The start position is skipped, since fields are read one after another.
            fieldMeta.nextToken();//position
            System.out.print(fieldName);
            System.out.print(":"+length+":");
            // 'A' fields are read as text and 'S' fields as zoned integers; only these two letters
            // occur in the layouts.
            switch(fieldSize.charAt(0)){
                case 'A':{
                    // A 1-character alpha field is read as a single char, like PXFKEY, Z9ADJU and
                    // Z9HTYP.
                    if (length==1){
                        char val=buffer.getCharAlfa();
                        KQLOG.C(128,"(CHAR)="+new Character(val).toString()+"'");
                    } else {
                        MvxString str=new MvxString(length);
                        buffer.getStringAlfa(str);
                        KQLOG.C(128,"(STRING "+length+")='"+str.toString()+"'");
                    }
                    break;
                }
                case 'S':{
                    KQLOG.C(128,"(INT)="+buffer.getIntZoned(length));
                    break;
                }
            }
        }
    }

    private int getControlformatIndex(String controlFormatName) {
        // Returns the index used by sysRecordFormats and the constants, e.g. "MEAFMT" gives 3.
        if (controlFormatName.equals("ICFCTL")) return 1;
        if (controlFormatName.equals("ICFCMD")) return 0;
        if (controlFormatName.equals("MEAFMT")) return 3;
        if (controlFormatName.equals("MEACON")) return 2;
        if (controlFormatName.equals("MEAFOT")) return 4;
        return -1;
    }

	@Override
	public void writePanelSequence(MvxString panelSequence) {
		
	}

	@Override
	public void writeDateFormat(MvxString DateFormat) {
		
	}

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the declared
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/devuser_12.4.6_UIStuff/1 $";

}
