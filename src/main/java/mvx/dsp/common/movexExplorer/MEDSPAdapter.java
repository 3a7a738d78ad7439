/*
 * Translates display requests into fixed-layout control records and parses the client's replies
 * back into shared fields, over a BLComm connection. The five record layouts are ICFCMD, ICFCTL,
 * MEACON, MEAFMT and MEAFOT. Most public methods fill the shared MvxString fields X0RCID, X0CMDX
 * and X0DATA and then call a private write method. That method packs the fields into a pooled
 * buffer through a load method and sends the trimmed bytes with sendControl. Incoming buffers go
 * through the matching unload method, which copies fields out in layout order and returns the
 * buffer to the pool. init must run before initComm, which uses the pool, and initComm must run
 * before any record is loaded, sent or read, because it supplies the connection and the client
 * group that picks record lengths and layouts.
 */
package mvx.dsp.common.movexExplorer;

import java.util.StringTokenizer;

import mvx.app.common.Interactive;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.dsp.common.IDSP;
import mvx.os.MvxJob;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Panel records also read and write values held in GDSP and WW, such as PXFKEY and the Z9 fields,
 * so those objects must be set by init before any MEAFMT, MEACON or MEAFOT traffic.
 */
public class MEDSPAdapter implements IDSP {

   private MvxRecord icfcmd;
   private MvxRecord icfctl;
   private MvxRecord meafmt;
   private MvxRecord meacon;
   private MvxRecord meafot;
   private GenericDSP GDSP = null;
   public  MvxPool pool = null;
   public  Interactive WW = null;
   private String formatName = null;
   public  BLComm blcomm = null;
    
   /**
    * Two layout groups indexed by clientIndex, with rows in ICFCMD, ICFCTL, MEACON, MEAFMT, MEAFOT
    * order. Each comma-separated entry is type plus length, field name and 1-based position. For
    * example, ICFCMD is A8 at 1, A10 at 9 and A10 at 19, for 28 characters. Group 1 differs only
    * in ICFCTL, which adds X0MSID at 282 and X0LEVL at 289.
    */
   private static final String[][] sysRecordFormats =
   {{ // GRP 0 
       // ICFCMD
       "A8 X0RCID 1, A10 X0CMDX 9, A10 X0DATA 19", 
       // ICFCTL
       "A8 X0RCID 1, A2 X0PICC 9, A132 MSG 11, A99 X0INDI 143, A8 X0FMT1 242, A8 X0FMT2 250, A8 X0FMT3 258, A8 X0FMT4 266, A8 X0FMT5 274",
       // MEACON
       "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92",
       // MEAFMT
       "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57",
       // MEAFOT
       "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"
   },
   { // GRP 1
       // ICFCMD
       "A8 X0RCID 1, A10 X0CMDX 9, A10 X0DATA 19", 
       // ICFCTL
       "A8 X0RCID 1, A2 X0PICC 9, A132 MSG 11, A99 X0INDI 143, A8 X0FMT1 242, A8 X0FMT2 250, A8 X0FMT3 258, A8 X0FMT4 266, A8 X0FMT5 274, A7 X0MSID 282, A2 X0LEVL 289",
       // MEACON
       "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9CCOL 10,A20 Z9CVIS 12,A20 Z9CRW 32,A20 Z9CINV 52,A20 Z9CRI 72,A20 Z9CHI 92",
       // MEAFMT
       "A8 X0RCID 1,A1 PXFKEY 9,S3.0 Z9POS 10,S3.0 Z9LEN 13,A10 Z9SFLD 16,A10 Z9PFLD 26,A1 Z9ADJU 36,A10 Z9HFLD 37,A10 Z9MSGF 47,A1 Z9HTYP 57",
       // MEAFOT
       "A8 X0RCID 1,A1 PXFKEY 9,S2.0 Z9FCOL 10,A10 Z9FOT1 12,A10 Z9FOT2 22,A10 Z9FOT3 32,A10 Z9FOTF 42"
   }};
    
   // Control record format indexes
   public static final int ICFCMD = 0;
   /**
    * These indexes select rows in sysRecordFormats and sysRecFmtLengths and are the cases accepted
    * by loadControlformat, loadControlRecord and unloadControlformat.
    */
   public static final int ICFCTL = 1;
   public static final int MEACON = 2;
   public static final int MEAFMT = 3;
   public static final int MEAFOT = 4;
    
    // Group indexes - yeolde/modern
   public static final int MODERN =1;
   /**
    * Values for clientIndex, which is the first index of both format tables; initComm picks MODERN
    * for client version 2000 or higher.
    */
   public static final int YEOLDE=0;
    
   /**
    * Stays YEOLDE until initComm runs, so lengths looked up before then come from group 0.
    */
   private int clientIndex = YEOLDE;     
   /**
    * Buffer lengths indexed as [clientIndex][lengthIndex][format index]. In char mode 1 each
    * length is the sum of the field lengths, e.g. ICFCTL 8+2+132+99+5*8 = 281, plus 7+2 = 290 in
    * the modern group. Every other char mode uses the second row of each group.
    */
   private static final int[][][] sysRecFmtLengths = {
     { // charMode 1
       { 
           28, // ICFCMD
          281, // ICFCTL
          111, // MEACON
           57, // MEAFMT
           51  // MEAFOT
       },            
       // other char modes
       {
           56, // ICFCMD
          562, // ICFCTL
          220, // MEACON
          108, // MEAFMT
          100  // MEAFOT
       }
     },
     {// charMode 1
       { 
           28, // ICFCMD
          290, // ICFCTL - includes X0MSID and X0LEVL
          111, // MEACON
           57, // MEAFMT
           51  // MEAFOT
       },            
       // other char modes
       {
           56, // ICFCMD
          580, // ICFCTL
          220, // MEACON
          108, // MEAFMT
          100  // MEAFOT
       }
     }
   };

   /**
    * Evaluated once when the class is initialised, so a later change to GenericDSP.charMode does
    * not change which length row is used. init, by contrast, reads charMode each time it runs.
    */
   private static final int lengthIndex = (GenericDSP.charMode == 1) ? 0 : 1;  
   private final int getSysFmtLen(int fmt_index) 
   {
         // For a modern client in char mode 1, getSysFmtLen(ICFCTL) gives
         // sysRecFmtLengths[1][0][1] = 290.
         return sysRecFmtLengths[clientIndex][lengthIndex][fmt_index];
   }
    
    // String fields for control records.
    public MvxString X0RCID = new MvxString(8); // Record id
    public MvxString X0CMDX = new MvxString(10); // Command parameter
    public MvxString X0DATA = new MvxString(10); // Data parameter
    public MvxString X0PICC = new MvxString(2);
    public MvxString MSG = new MvxString(132); // Passed message, used by ICFCTL
    public MvxString X0INDI = new MvxString(99); // Indicators, used by ICFCTL record
    public MvxString X0FMT1 = new MvxString(8); // First MI format name, used by ICFCTL record, not used by ICFCMD record
    public MvxString X0FMT2 = new MvxString(8); // Second MI format name used by ICFCTL record, not used by ICFCMD record
    public MvxString X0FMT3 = new MvxString(8); // Third MI format name used by ICFCTL record, not used by ICFCMD record
    public MvxString X0FMT4 = new MvxString(8); // Fourth MI format name used by ICFCTL record, not used by ICFCMD record
    public MvxString X0FMT5 = new MvxString(8); // Fifth MI format name used by ICFCTL record, not used by ICFCMD record
    public MvxString X0MSID = new MvxString(7); // Message id
    public MvxString X0LEVL = new MvxString(2); // Message level

    // The keys must be in the same order in "sysRecordFormats".
    private static final String sysFormats = 
     "ICFCMD"
    +" ICFCTL"
    +" MEACON"
    +" MEAFMT"
    +" MEAFOT";  
    
    /**
     * Reads one ICFCTL record from the client, blocking in receive, and unpacks it into the shared
     * fields.
     */
    public void prep() 
    {
       readICFCTL();
    }
    
    /**
     * The records start with no contents; each load or unload gives them a buffer through
     * setContents, so init must precede any of those calls.
     */
    public void init(
        MvxPool pool, 
        String formatName,
        Interactive WW,
        GenericDSP GDSP) 
    {
        this.pool = pool;
        this.formatName = formatName;
        this.WW = WW;
        this.GDSP = GDSP;
        icfcmd = new MvxRecord(0); // ICFCMD control record
        icfctl = new MvxRecord(0); // ICFCTL control record
        meafmt = new MvxRecord(0); // MEAFMT control record, panel header
        meacon = new MvxRecord(0); // MEACON control record
        meafot = new MvxRecord(0); // MEAFOT control record, panel footers
        icfcmd.setCharMode(GenericDSP.charMode);
        icfctl.setCharMode(GenericDSP.charMode);
        meafmt.setCharMode(GenericDSP.charMode);
        meacon.setCharMode(GenericDSP.charMode);
        meafot.setCharMode(GenericDSP.charMode);
    }
    
    public MvxPool getPool() {
        return pool;
    }

    public void setPool(MvxPool pool) {
        this.pool = pool;
    }

    /**
     * Empties every control field, including the message fields that only modern clients exchange.
     */
    public void clear() 
    {
        X0RCID.clear();
        X0CMDX.clear();
        X0DATA.clear();
        X0PICC.clear();
        MSG.clear();
        X0INDI.clear();
        X0FMT1.clear();
        X0FMT2.clear();
        X0FMT3.clear();
        X0FMT4.clear();
        X0FMT5.clear();
        X0MSID.clear();
        X0LEVL.clear();
    }

    /**
     * Each name in sysFormats takes six characters plus a separating space, so a full name is
     * found at offset 0, 7, 14, 21 or 28. A partial name such as "CMD" lands at another offset and
     * is logged as invalid, while a name not found at all returns null without logging.
     */
    public String getSysRecordFormat(String recordName) 
    {
        int j = sysFormats.indexOf(recordName);
        if (j >= 0) 
        {
            switch (j) 
            {
                case  0: return (sysRecordFormats[clientIndex][0]); // ICFCMD
                case  7: return (sysRecordFormats[clientIndex][1]); // ICFCTL
                case 14: return (sysRecordFormats[clientIndex][2]); // MEACON
                case 21: return (sysRecordFormats[clientIndex][3]); // MEAFMT
                case 28: return (sysRecordFormats[clientIndex][4]); // MEAFOT
                default:
                    KQLOG.E("Invalid record format: " + recordName);
            }
        }
        return (null);
    }

    public void write(String writeformats, String formats) 
    {
       // DSPSyncTo is called on WW before any control field is filled.
       WW.DSPSyncTo();
    	// Up to five format names are taken, split on commas and spaces, and each is prefixed with
    	// formatName. With formatName "XX" and formats "A1, B2", X0FMT1 becomes "XXA1", X0FMT2
    	// becomes "XXB2" and X0FMT3 to X0FMT5 are cleared. Tokens after the fifth are ignored.
    	StringTokenizer fm = new StringTokenizer(formats, ", ");
      MvxString[] mvxstrings = {X0FMT1, X0FMT2, X0FMT3, X0FMT4, X0FMT5};
      
      // Fill in the format name fields with the read format names. Clear the remaining fields.
      for (int i = 0; i < 5; i++) 
      {
         if (fm.hasMoreTokens())
         { 
            mvxstrings[i].moveLeftPad(formatName + fm.nextToken());
         }
         else
         {
            mvxstrings[i].clear();
         }
         
      }
      
       X0RCID.moveLeftPad("ICFCTL");
       // The message, message id and error level come from the program message queue for the
       // current program name.
       MSG.moveLeftPad(WW.session.pgmq.getMSG(WW.getProgramName()));
       X0MSID.moveLeftPad(WW.session.pgmq.getMSGID(WW.getProgramName()));
       X0LEVL.moveLeftPad(WW.session.pgmq.getErrorLevl(WW.getProgramName()), X0LEVL.length());
       // The indicators are copied from WW into X0INDI starting at 1, and then the whole ICFCTL
       // record is sent.
       WW.moveFromIN(X0INDI, 1);
       writeICFCTL();
    }
    
    public void send(byte[] buffer)
    {
       // When bit 0x100 of KQLOG.comF is set, the outgoing buffer is dumped before it is written.
       if ((KQLOG.comF & 0x100) != 0) GDSP.dumpFormat(buffer,null, "Send");
       blcomm.write(buffer);
    }
    
    public void sendControl(byte[] buffer)
    {
       if ((KQLOG.comF & 0x100) != 0) GDSP.dumpFormat(buffer,null, "Send");
       // Goes through writeControl rather than write; every record sent by this class uses this
       // path.
       blcomm.writeControl(buffer);
    }
    
    public byte[] receive()
    {
       byte[] buffer = blcomm.read();
       // The dump happens after the read, so it shows exactly the bytes handed to the unload
       // methods.
       if ((KQLOG.comF & 0x100) != 0) GDSP.dumpFormat(buffer,null, "Receive");
    	return buffer;
    }
    
    public void unloadICFCMD(byte[] buffer) 
    {
        // The fields must be read in layout order because each get advances the record's position
        // from the start set by reset.
        icfcmd.setContents(buffer);
        icfcmd.reset();
        icfcmd.getStringAlfa(X0RCID);
        icfcmd.getStringAlfa(X0CMDX);
        icfcmd.getStringAlfa(X0DATA);
        // The buffer goes back to the pool here, so the caller must not use it after this call.
        pool.releaseBuff(buffer); 
    }
    
    private void readICFCMD() 
    {
        // When MvxJob.STAT is set, the job status shows the pending read while receive blocks, and
        // it is reset once the record is unpacked.
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP ICFCMD");
        unloadICFCMD(receive()); 
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }  
    
    public MvxRecord  loadICFCMD() 
    {
        // The buffer is sized for the current client group and char mode. The returned record is
        // the shared icfcmd, so the next load overwrites it.
        icfcmd.setContents(pool.getBuff(getSysFmtLen(ICFCMD)));
        icfcmd.reset();
        icfcmd.setAlfa(X0RCID);
        icfcmd.setAlfa(X0CMDX);
        icfcmd.setAlfa(X0DATA);
        return (icfcmd); 
    }  
    
    private void writeICFCMD() 
    {
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP ICFCMD"); 
        // The record is trimmed before sending, so the client receives the trimmed bytes rather
        // than the full buffer.
        sendControl(loadICFCMD().trim()); 
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }
       
    public void unloadICFCTL(byte[] buffer) 
    {
        icfctl.setContents(buffer);
        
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
        // Message fields are read only from a client of version 2000 or higher that sent a
        // full-length record. For example, in char mode 1 a 281-byte buffer fails the 290 check,
        // and X0MSID and X0LEVL keep their previous values.
        if(blcomm.getClientVersion()>= 2000 
           && buffer.length >=getSysFmtLen(ICFCTL)) // Read the message fields only if the buffer holds them
        {
           icfctl.getStringAlfa(X0MSID);
           icfctl.getStringAlfa(X0LEVL);
        }
        pool.releaseBuff(buffer);
    }

    private void readICFCTL() 
    {
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "READ_DSP ICFCTL");
        unloadICFCTL(receive());
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }
    
    public MvxRecord  loadICFCTL() 
    {
        // The buffer length comes from clientIndex, which initComm sets by the same 2000 version
        // test used below, so the buffer has room for the message fields only when they are
        // written.
        icfctl.setContents(pool.getBuff(getSysFmtLen(1))); // (1) is index of ICFCTL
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
        if(blcomm.getClientVersion() >= 2000){
           icfctl.setAlfa(X0MSID);
           icfctl.setAlfa(X0LEVL);
        }
        return (icfctl); 
    }

    private void writeICFCTL() 
    {
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP ICFCTL");
        sendControl(loadICFCTL().trim());
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }

    public void unloadMEAFMT(byte[] buffer) 
    {
        meafmt.setContents(buffer);
        meafmt.reset();
        meafmt.getStringAlfa(X0RCID);
        // PXFKEY sits at position 9, between the record id and Z9POS, and is read through
        // getPXFKEY because its byte width depends on char mode.
        WW.PXFKEY = getPXFKEY(meafmt);
        // Z9POS and Z9LEN are three-digit zoned numbers, and Z9ADJU and Z9HTYP are single
        // characters, matching the S3.0 and A1 entries of the MEAFMT layout.
        GDSP.Z9POS = meafmt.getIntZoned(3);
        GDSP.Z9LEN = meafmt.getIntZoned(3);
        meafmt.getStringAlfa(GDSP.Z9SFLD);
        meafmt.getStringAlfa(GDSP.Z9PFLD);
        GDSP.Z9ADJU = meafmt.getCharAlfa();
        meafmt.getStringAlfa(GDSP.Z9HFLD);
        meafmt.getStringAlfa(GDSP.Z9MSGF);
        GDSP.Z9HTYP = meafmt.getCharAlfa();
        pool.releaseBuff(buffer);
    }

    public MvxRecord loadMEAFMT()
    {
        meafmt.setContents(pool.getBuff(getSysFmtLen(MEAFMT)));
        meafmt.reset();
        meafmt.setAlfa(X0RCID);
        // The write order mirrors unloadMEAFMT, so a record loaded here and unloaded again gives
        // back the same GDSP values.
        setPXFKEY(WW.PXFKEY, meafmt);
        meafmt.setZoned(GDSP.Z9POS, 3);
        meafmt.setZoned(GDSP.Z9LEN, 3);
        meafmt.setAlfa(GDSP.Z9SFLD);
        meafmt.setAlfa(GDSP.Z9PFLD);
        meafmt.setAlfa(GDSP.Z9ADJU);
        meafmt.setAlfa(GDSP.Z9HFLD);
        meafmt.setAlfa(GDSP.Z9MSGF);
        meafmt.setAlfa(GDSP.Z9HTYP);
        return (meafmt); 
    }

    private void writeMEAFMT()
    {
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEAFMT");
        sendControl(loadMEAFMT().trim()); 
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }

    private void unloadMEACON(byte[] buffer) 
    {
        meacon.setContents(buffer);
        meacon.reset();
        meacon.getStringAlfa(X0RCID);
        WW.PXFKEY = getPXFKEY(meacon);
        // Z9CCOL is a two-digit zoned column count, followed by five 20-character strings.
        GDSP.Z9CCOL = meacon.getIntZoned(2);
        meacon.getStringAlfa(GDSP.Z9CVIS);
        meacon.getStringAlfa(GDSP.Z9CRW);
        meacon.getStringAlfa(GDSP.Z9CINV);
        meacon.getStringAlfa(GDSP.Z9CRI);
        meacon.getStringAlfa(GDSP.Z9CHI);
        pool.releaseBuff(buffer);
    }

    private MvxRecord  loadMEACON() 
    {
        meacon.setContents(pool.getBuff(getSysFmtLen(MEACON)));
        meacon.reset();
        meacon.setAlfa(X0RCID);
        // MEACON is packed from WW.PXFKEY and the GDSP colour fields, so those must be set before
        // putMEACON is called.
        setPXFKEY(WW.PXFKEY, meacon);
        meacon.setZoned(GDSP.Z9CCOL, 2);
        meacon.setAlfa(GDSP.Z9CVIS);
        meacon.setAlfa(GDSP.Z9CRW);
        meacon.setAlfa(GDSP.Z9CINV);
        meacon.setAlfa(GDSP.Z9CRI);
        meacon.setAlfa(GDSP.Z9CHI);
        return (meacon); 
    }

    private void writeMEACON()
    {
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEACON");
        sendControl(loadMEACON().trim());
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }

    private void unloadMEAFOT(byte[] buffer) 
    {
        meafot.setContents(buffer);
        meafot.reset();
        meafot.getStringAlfa(X0RCID);
        WW.PXFKEY = getPXFKEY(meafot);
        // Z9FCOL is two zoned digits, followed by three 10-character footer strings and Z9FOTF.
        GDSP.Z9FCOL = meafot.getIntZoned(2);
        meafot.getStringAlfa(GDSP.Z9FOT1);
        meafot.getStringAlfa(GDSP.Z9FOT2);
        meafot.getStringAlfa(GDSP.Z9FOT3);
        meafot.getStringAlfa(GDSP.Z9FOTF);
        pool.releaseBuff(buffer);
    }

    private MvxRecord loadMEAFOT()
    {
        meafot.setContents(pool.getBuff(getSysFmtLen(MEAFOT)));
        meafot.reset();
        meafot.setAlfa(X0RCID);
        setPXFKEY(WW.PXFKEY, meafot);
        // The field order matches the MEAFOT layout: record id, key, column count, the three
        // footers and then Z9FOTF.
        meafot.setZoned(GDSP.Z9FCOL, 2);
        meafot.setAlfa(GDSP.Z9FOT1);
        meafot.setAlfa(GDSP.Z9FOT2);
        meafot.setAlfa(GDSP.Z9FOT3);
        meafot.setAlfa(GDSP.Z9FOTF);
        return (meafot); 
    }

    private void writeMEAFOT()
    {
        if(MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "WRITE_DSP MEAFOT");
        sendControl(loadMEAFOT().trim());
        if(MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }

    // Subfile administration command: Add a record to subfile.
    public boolean addSFL(String format) 
    {
        // X0DATA carries the full format name, prefixed with formatName. The method always returns
        // false.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ADD");
        X0DATA.moveLeftPad(formatName + format);
        writeICFCMD();
        return (false); 
    }

    public boolean promptSFL(String format) 
    {
        // X0DATA is not set here, so the record carries the value left in it by the previous
        // command. The method always returns false.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("PMT");
        writeICFCMD();
        return (false);
    }
        
    public void promptDataSFL(String format) 
    {
        X0RCID.moveLeftPad("ICFCMD");
        // Same data as addSFL, but sent under the PMTDTA command.
        X0CMDX.moveLeftPad("PMTDTA");
        X0DATA.moveLeftPad(formatName + format);
        writeICFCMD();
    }

    // Subfile administration command: Update a subfile record
    public void updateSFL(String format)
    {
        // The client receives the UPD command with the prefixed format name; no record data goes
        // with it.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("UPD");
        X0DATA.moveLeftPad(formatName + format);
        writeICFCMD();
    }
 
    public void prepareCall(String pgmname){

    }
    
    // Subfile administration command: Clear subfile
    public void clearSFL(String format) 
    {
    	// Two commands go out in order: CLR for the subfile, then SFLSIZ with the maximum size
    	// from WW.LDAZD.MXSL. For format "O0", WW.LDAZZ.FKEY is also reset to a blank first.
    	if (format.equals("O0")) WW.LDAZZ.FKEY = ' ';
      X0RCID.moveLeftPad("ICFCMD");
      X0CMDX.moveLeftPad("CLR");
      X0DATA.moveLeftPad(formatName + format);
      writeICFCMD();
    	
       // Set subfile size
       X0RCID.moveLeftPad("ICFCMD");
       X0CMDX.moveLeftPad("SFLSIZ");
       X0DATA.clear();
       X0DATA.move(WW.LDAZD.MXSL);
       writeICFCMD();
    }

    public void clearSFL(String format, int sflsze) 
    {
      // Same CLR then SFLSIZ sequence, but the size comes from sflsze and no function key is
      // reset.
      X0RCID.moveLeftPad("ICFCMD");
      X0CMDX.moveLeftPad("CLR");
      X0DATA.moveLeftPad(formatName + format);
      writeICFCMD();
    	
       // Set subfile size
       X0RCID.moveLeftPad("ICFCMD");
       X0CMDX.moveLeftPad("SFLSIZ");
       X0DATA.clear();
       X0DATA.move(sflsze);
       writeICFCMD();
    }

    public boolean readSFL(String format)
    {
        // The method always returns true.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFL");
        X0DATA.moveLeftPad(formatName + format);
        writeICFCMD();
        return (true);
    }

    public void readAllSFL(String format) 
    {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("SFLALL");
        X0DATA.moveLeftPad(formatName + format);
        writeICFCMD();
    }

    public void endProgram() 
    {
       // ENDPGM tells the client the program has ended; X0DATA carries a fixed text.
       X0RCID.moveLeftPad("ICFCMD");
       X0CMDX.moveLeftPad("ENDPGM");
       X0DATA.moveLeftPad("GoodNight!");
       writeICFCMD();
    }

    public void preparePanelHeading(
        String subfileRecordFormatName,
        String headerCommand, 
        int nrOfHeaders, 
        String subfileHeaderFormatName,
        String headerSplitterAttribute) 
    {
      // Command to specify record format name of record presented in subfile.
      X0RCID.moveLeftPad("ICFCMD");
      // Three ICFCMD records are sent in this order: SFLFMT with the subfile record format, the
      // caller's header command with the header count, and then the prefixed header format name in
      // X0CMDX with the splitter attribute in X0DATA.
      X0CMDX.moveLeftPad("SFLFMT");
      X0DATA.moveLeftPad(formatName + subfileRecordFormatName);
      writeICFCMD();

      // Send the given header command with the number of headers
      X0RCID.moveLeftPad("ICFCMD");
      X0CMDX.moveLeftPad(headerCommand);
      X0DATA.clear();
      X0DATA.move(nrOfHeaders);
      writeICFCMD();

      // Command to specify the name of the subfile header format and the header splitter attribute.
      X0RCID.moveLeftPad("ICFCMD");
      X0CMDX.moveLeftPad(formatName + subfileHeaderFormatName);
      X0DATA.moveLeftPad(headerSplitterAttribute);
      writeICFCMD();
    }
    
    public void putHeading() 
    {
        // putHeading, putMEACON and putMEAFOT only set the record id and send the values already
        // held in GDSP and WW.
        X0RCID.moveLeftPad("MEAFMT");
        writeMEAFMT();
    }
    
    public void putMEACON() 
    {
        X0RCID.moveLeftPad("MEACON");
        writeMEACON();
    }

    public void putMEAFOT() 
    {
        X0RCID.moveLeftPad("MEAFOT");
        writeMEAFOT();
    }

    public void writeFocus(String field) 
    {
        X0RCID.moveLeftPad("ICFCMD");
        // X0DATA names the field that should receive focus.
        X0CMDX.moveLeftPad("*FOCUS");
        X0DATA.moveLeftPad(field);
        writeICFCMD();
    }

    public void writeSubfileFocus(
    		String subfileName, 
    		String columnName, 
    		int rowNumber) 
    {
       X0RCID.moveLeftPad("ICFCMD");
       // The eight-character prefix is written first and the subfile name is appended after it.
       // X0CMDX holds ten characters, leaving two positions. X0DATA holds the row number in its
       // first four positions, followed by the column name, which is the layout receiveFocus reads
       // back.
       X0CMDX.moveLeftPad("*SFLFOC_");
       X0CMDX.setAppendPos(8); // append directly to X0CMDX starting after 8 chars (*SFLFOC_)
       X0CMDX.append(subfileName);
       X0DATA.clear();
       X0DATA.setAppendPos(0);
       X0DATA.append(rowNumber, 4);
       X0DATA.append(columnName); 
       writeICFCMD();
   }

    public void receiveFocus(byte[] focusInfo) 
    {
        // unloadICFCMD releases focusInfo to the pool. A plain *FOCUS reply carries only the field
        // name, while any other reply is read as a four-position row number followed by the name.
        unloadICFCMD(focusInfo);
        if (X0CMDX.equals("*FOCUS"))
        {
            GDSP.focusField = X0DATA.toStringRTrim();
        }
        else
        {
            // Skip the number of the focused row
            GDSP.focusField = X0DATA.substring(4, X0DATA.length()).toString(); 
        }
    }

    public void startDialog() 
    {
        // STRDLG, ICFDLG, STRPMT and STRTXT are sent without waiting for a reply, while the
        // matching end commands read one ICFCMD back.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("STRDLG");
        X0DATA.clear();
        writeICFCMD();    

    }
    
    public void advancedDialog() 
    {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ICFDLG");
        X0DATA.clear();
        writeICFCMD();
    }

    public void endDialog() 
    {
        // After ENDDLG the method blocks in readICFCMD, and the reply overwrites X0RCID, X0CMDX
        // and X0DATA.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDDLG");
        X0DATA.clear();
        writeICFCMD();
        // Read the client's response
        readICFCMD();
    }
    
    public void startPrompt() 
    {
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("STRPMT");
        X0DATA.clear();
        writeICFCMD();
    }

    public void endPrompt() 
    {
        // Like endDialog, this waits for the client's ICFCMD reply before returning.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDPMT");
        X0DATA.clear();
        writeICFCMD();
        readICFCMD();
    }
    
    public void showProgress(String progressID)
    {
    	// STRPRO is sent and a reply is read before ENDPRO goes out. X0DATA is not cleared for
    	// ENDPRO, so it carries whatever the reply left there.
    	X0RCID.moveLeftPad("ICFCMD");
    	X0CMDX.moveLeftPad("STRPRO");
    	X0DATA.moveLeftPad(progressID);
        writeICFCMD();
        readICFCMD();
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDPRO");
        writeICFCMD();
    
    }

    public void startText(MvxString PXOPT2) 
    {
        // Two commands are sent: STRTXT with empty data, then PXOPT2 carrying the caller's option
        // value.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("STRTXT");
        X0DATA.clear();
        writeICFCMD();
        
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("PXOPT2");
        X0DATA.moveLeftPad(PXOPT2);
        writeICFCMD();
    }
    
    public void endText() 
    {
        // Waits for the client's reply after ENDTXT, like the other end commands.
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDTXT");
        X0DATA.clear();
        writeICFCMD();
        readICFCMD();
    }

    private char getPXFKEY(MvxRecord mr) 
    {
        // In char mode 0 the pointer skips one byte first, so the key is taken from the second
        // byte of its position. The & 0xff keeps the result between 0 and 255.
        if (GenericDSP.charMode == 0) {
            mr.bufferPointer++;
        }
        char c = (char)(mr.buffer[mr.bufferPointer++] & 0xff); 
        return (c);
    }

    private void setPXFKEY(char c, MvxRecord mr) 
    {
        // Mirrors getPXFKEY. Only the low eight bits of c are stored, and in char mode 0 the
        // skipped byte is left as the buffer already held it.
        if (GenericDSP.charMode == 0) {
                mr.bufferPointer++;
        }
        mr.buffer[mr.bufferPointer++] = (byte)c;
    }
    
    public void initComm(BLComm blComm)
    {
        blcomm = blComm;
        // The connection is given this adapter's pool, so init should have set the pool first. The
        // client version then fixes clientIndex for all later lengths and layouts.
        blcomm.setPool(pool);
        if(blcomm.getClientVersion() >= 2000) this.clientIndex = MODERN;
        else   this.clientIndex = YEOLDE;
    }
    
    public byte[] loadControlformat(int format) 
    {
       switch (format) {
          case ICFCMD:
            // Each case returns a new trimmed array, unlike the private write methods, which send
            // the record through trim. An unknown index returns null.
            return loadICFCMD().trimNew();
          case ICFCTL:
           return loadICFCTL().trimNew();
           case MEACON:
           return loadMEACON().trimNew();
           case MEAFMT:
           return loadMEAFMT().trimNew();
           case MEAFOT:
           return loadMEAFOT().trimNew();

        }
        return (null);
    }  
    
   public MvxRecord loadControlRecord(int format) 
   {
      // Returns the shared record objects, which the next load or unload of the same format
      // overwrites.
      switch (format) {
         case ICFCMD:
         return loadICFCMD();
         case ICFCTL:
         return loadICFCTL();
         case MEACON:
         return loadMEACON();
         case MEAFMT:
         return loadMEAFMT();
         case MEAFOT:
         return loadMEAFOT();
      }
      return (null);
   }  

   public void unloadControlformat(int format, byte[] byteBuff)
   {
      // An unknown format index matches no case, so the buffer is neither parsed nor returned to
      // the pool.
      switch (format) {
         case ICFCMD:
         unloadICFCMD(byteBuff);
         break;

         case ICFCTL:
         unloadICFCTL(byteBuff);
         break;

         case MEACON:
         unloadMEACON(byteBuff);
         break;

         case MEAFMT:
         unloadMEAFMT(byteBuff);
         break;

         case MEAFOT:
         unloadMEAFOT(byteBuff);
         break;
      }
   }
    
    public void dumpControlformat(String name, byte[] byteBuff)
    {
       String f;
       // A name that is not one of the five gives -1, and indexing the layout table with it throws
       // an ArrayIndexOutOfBoundsException.
       int j = getControlformatIndex(name.trim());
       MvxRecord mr = new MvxRecord(byteBuff);
       mr.setCharMode(GenericDSP.charMode);
       mr.reset();
       // The dump walks the layout entries in order, reading each field from a fresh record over
       // byteBuff, and logs one line per field.
       StringTokenizer fieldsMeta = new StringTokenizer(sysRecordFormats[clientIndex][j], ",");
       while (fieldsMeta.hasMoreTokens()) 
       {
           StringTokenizer fieldMeta = new StringTokenizer(fieldsMeta.nextToken(), " ");
           String fieldSize = fieldMeta.nextToken();
           // The length is the digits after the type letter, stopping at any dot. For example,
           // "A132" gives 132 and "S3.0" gives 3.
           int dotIndex = fieldSize.indexOf('.');
           int length;
           if (dotIndex == -1)
           {
              length = Integer.parseInt(fieldSize.substring(1, fieldSize.length()));
           }
           else
           {
              length = Integer.parseInt(fieldSize.substring(1, dotIndex));
           }
           String fieldName = fieldMeta.nextToken();
           // Positions are not used because the fields are read one after another from the start
           // of the buffer.
           fieldMeta.nextToken(); // skip the field position
           f = fieldName;
           switch (fieldSize.charAt(0)) {
           case 'A':
           {
              if (length == 1) 
              {
            	 char val=mr.getCharAlfa();
                 f += "(CHAR)="+ new Character(val).toString() +"'";  
              } 
              else 
              {
                 MvxString str = new MvxString(length);
                 mr.getStringAlfa(str);
                 f += "(STRING " + length + ")='" + str.toString() + "'";  
              }
              break;
           }
           case 'S':
           {
              f += "(INT)=" + mr.getIntZoned(length);  
              break;
           }
           }
           // Each field line is logged at level 256; a type other than A or S would log only its
           // name.
           KQLOG.C(256, f);
       } 
    }

   private int getControlformatIndex(String name) {
      // Returns the same index values as the record constants, or -1 for any other name.
      if (name.equals("ICFCTL"))
      {
         return ICFCTL;    
      }
      else if (name.equals("ICFCMD"))
      {
         return ICFCMD;
      }
      else if (name.equals("MEAFMT"))
      {
         return MEAFMT;
      }
      else if (name.equals("MEACON"))
      {
         return MEACON;
      }
      else if (name.equals("MEAFOT"))
      {
         return MEAFOT;
      }
      return -1;
   }
 
   public void writeDateFormat(MvxString dateFormat)
   {
      X0RCID.moveLeftPad("ICFCMD");
      // X0DATA carries the caller's date format under the *DTFM command.
      X0CMDX.moveLeftPad("*DTFM");
      X0DATA.moveLeftPad(dateFormat);
      writeICFCMD();
   }
    
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
