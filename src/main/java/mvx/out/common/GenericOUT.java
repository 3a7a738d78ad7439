/*
 * Writes report output into numbered stream-file slots and keeps each file's control record in
 * step with it. A file is opened through crtFile, which moves its CTLSF record from PND or SAV to
 * OPN. Writes go either to the slot that setStream selected last or through an OUTFormatter, which
 * is picked from the record's MVIF value and cached per media type. close() then sends, saves or
 * deletes the file according to the record. init must run before anything else, because PB, CTLSF
 * and the formatter stay null until init and the first open set them.
 */
package mvx.out.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;

import mvx.app.common.MvxLang;
import mvx.app.common.Print;
import mvx.db.common.GenericDef;
import mvx.db.dta.CCTLSF;
import mvx.db.dta.CSFOUT;
import mvx.db.dta.CSYDOH;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/**
 * Subclasses supply WRITE, WRITE() and clear(). They may also override preWrite, postWrite and
 * supportedOutputMediaType to take part in the write cycle and to allow more formatter types.
 */
public abstract class GenericOUT
{
    /**
     * Default media type, used when MVIF is blank or unsupported; it is also the key looked up in
     * the formatter table.
     */
    public static final String STREAMFILE = "STREAM";
    public static final String XMLOUTMVX = "XMLOUTMVX";
    /**
     * Set by createFormatter on the first crtFile and reset to null by closeAll, so the delegating
     * methods below need an open file first.
     */
    private OUTFormatter formatter;
    /**
     * Holds the last format given to newEvent(String); getEvent returns it, and it stays null
     * until that call.
     */
    private String event;
    private String listName = null;
    private String lineName = null;
    private char lineType= ' ';
    
    // Formatters already created, keyed by output media type
    private HashMap formatterCash = new HashMap();

    /**
     * Leaves every field unset, so init must be called before any other method.
     */
    public GenericOUT()
    {
    }

    public GenericOUT(Print caller, String stmfName, boolean explicitOpen)
    {
        init(caller, stmfName, explicitOpen);
    }

    /**
     * The fields must be set before initOUT, because initOUT reads PB, explicitOpen and stmfName.
     */
    public void init(Print caller, String stmfName, boolean explicitOpen)
    {
        this.explicitOpen = explicitOpen;
        this.stmfName = stmfName;
        PB = caller;
        initOUT();
    }

    public void initOUT()
    {
        // CTLSF must exist before crtFile runs, since crtFile reads and locks the control record.
        // The name opened is PB.PXBJNO followed by stmfName, which matches the 18-character job
        // prefix that crtFile cuts off.
        initMDB();
        // Without explicit open the file is opened on stream 0 right away
        if (!explicitOpen)
            crtFile(PB.PXBJNO.toString() + stmfName, 0);
    }

    /**
     * Performs the operation specified in the FormatString. This prints a record.
     */
    public abstract void WRITE(String FormatText);

    /**
     * Performs the operation specified in the FormatString. This skips a line.
     */
    public abstract void WRITE();

    /**
     * The default hook does nothing and returns false.
     */
    public boolean preWrite(String format)
    {
        return false;
    }

    public void postWrite(String format)
    {
        return;
    }

    /**
     * Opens or reselects slot no. Slot 10 is for printer files: the new file is opened there and
     * then exchanged with the slot in 0 to 7 that already holds the same printer file name. For
     * example, if slot 2 holds printer file XYZ, slot 2 ends up with the new writer, the earlier
     * writer waits in slot 10, and slot 2 becomes current.
     */
    public void OPEN(String stmfName, int no)
    {
        crtFile(stmfName, no);
        if (no == 10)
        {
            // Check if the printerfile has already been used, and change streams if it has!
            final int newNo = getIndexPRTF(stmfName);
            // No slot in 0 to 7 holds this printer file, so a printer-file open has nothing to
            // pair with and fails.
            if (newNo < 0)
                throw new RuntimeException(FNDMessage.FND0115(stmfName.substring(18)));

            // Swap the streams!
            swapStreams(10, newNo);
            setStream(newNo);
        }
    }

    /**
     * Exchanges the writer, the name and the formatter's stream state together, so that all three
     * still refer to the same slot afterward.
     */
    private void swapStreams(int from, int to)
    {
        PrintWriter tmpWriter = streamFile[to];
        streamFile[to] = streamFile[from];
        streamFile[from] = tmpWriter;

        String tmpName = streamFileName[to];
        streamFileName[to] = streamFileName[from];
        streamFileName[from] = tmpName;
        
        formatter.swapStreams(from, to);
    }

    /**
     * Makes slot no the target of the print helpers and of the formatter. If the slot is empty,
     * stream becomes null.
     */
    public void setStream(int no)
    {
        stream = streamFile[no];
        formatter.setStream(no);
    }

    public Writer getStream(int no)
    {
        return streamFile[no];
    }

    /**
     * These helpers write to whatever writer setStream selected last, so a slot must have been
     * selected before they are called.
     */
    void print(char c)
    {
        stream.print(c);
    }

    void print(String s)
    {
        stream.print(s);
    }

    void print(MvxString s)
    {
        stream.print(s);
    }

    void println(String s)
    {
        stream.println(s);
    }

    void println(MvxString s)
    {
        stream.println(s);
    }

    void println()
    {
        stream.println();
    }

    /**
     * PrintWriter keeps IOExceptions to itself and only sets an error flag, so this call is the
     * way a write failure shows up; it also flushes the writer.
     */
    boolean checkError()
    {
        return stream.checkError();
    }

    /**
     * Compares only the printer-file part, from index 18 on, so every stored name must be at least
     * 18 characters long. Only slots 0 to 7 are searched, and the first match wins.
     */
    private int getIndexPRTF(String stmfName)
    {
        final String prtf = stmfName.substring(18);
        for (int i = 0; i < 8; i++)
        {
            if (streamFileName[i] != null && prtf.equals(streamFileName[i].substring(18)))
                return i;
        }
        return -1;
    }

    /**
     * For slot 10, the earlier exchange is undone first. The writer being closed goes back to slot
     * 10, and the earlier file returns to its own slot, which is made current again once the close
     * is done. This needs a matching printer file in slots 0 to 7.
     */
    public void CLOSE(String stmfName, int no)
    {
        int newNo = -1;
        if (no == 10 && isOpen[no])
        {
            newNo = getIndexPRTF(stmfName);
            /* swap streams */
            swapStreams(10, newNo);
        }
        // Closing a slot that is not open only logs a warning, so repeated closes are harmless.
        if (isOpen[no] && streamFile[no] != null)
        {
            setStream(no);
            stream.flush();
            // close() acts on the current stream, which is why setStream(no) and the flush come
            // before it. The control record is found through the stmfName passed in.
            close(stmfName);
            streamFile[no] = null;
            isOpen[no] = false;

            // If printer file then change streams to the correct ones
            if (no == 10)
                setStream(newNo);
        }
        else
            KQLOG.W("GenericOUT: Close performed on not open streamfile: " + stmfName + ":" + no);
    }

    /**
     * Every open slot is closed under its stored name. The writer references stay in the array,
     * but isOpen is cleared, so a later crtFile builds a new writer. Dropping the formatter makes
     * the next open fetch one again from the cache.
     */
    public void closeAll()
    {
        for (int i = 0; i < isOpen.length; i++)
        {
            if (isOpen[i] && streamFile[i] != null)
            {
                streamFile[i].flush();
                // The slot is selected before close(), because close() checks, closes and reports
                // through the current stream.
                setStream(i);
                close(streamFileName[i]);
                isOpen[i] = false;
            }
        }
        if (formatter != null)
        	formatter.clear();

        formatter = null;
    }

    /**
     * A slot that is already open is only reselected. Otherwise the control record is locked, and
     * it must exist with status PND or SAV. It is then set to OPN and stamped, and only after that
     * is the writer created. The formatter is created after the record is read because its type
     * comes from the record's MVIF field.
     */
    private void crtFile(String stmfName, int no)
    {
        if (!isOpen[no])
        {
            if (!chkdir())
                throw new RuntimeException(FNDMessage.FND0119(MvxLang.getParentDir().toString()));

            KQLOG.D("GenericOUT.crtFile(OPEN) " + stmfName + " (" + no + ")");
            // The first 18 characters of the name are the BJNO key, and the rest is the PRTF key.
            CTLSF.setBJNO().move(stmfName.substring(0, 18));
            CTLSF.setPRTF().moveLeftPad(stmfName.substring(18));
            // IN91 is true when no control record matches the key.
            IN91 = !CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00"));
            CTLSF.getErr("00");
            if (IN91)
                throw new RuntimeException(FNDMessage.FND0117(stmfName));
            if (CTLSF.getSSTA().NE("PND") && CTLSF.getSSTA().NE("SAV"))
            {
                CTLSF.UNLOCK("00");
                throw new RuntimeException(FNDMessage.FND0116(CTLSF.getSSTA().toStringRTrim(), stmfName));
            }
            CTLSF.setSSTA().moveLeftPad("OPN");
            updateTrackingFields(CTLSF);
            CTLSF.UPDAT("00");
            
            if (formatter == null)
            	createFormatter();
            
            // The full name, job prefix included, becomes the file name in the parent directory
            // that chkdir prepared.
            File stmfPath = new File(MvxLang.getParentDir(), stmfName);
            streamFileName[no] = stmfName;
            try {
                // "Default" (no setting, or one the runtime doesn't know) is the platform's encoding
                streamFile[no] = new PrintWriter(new BufferedWriter(codePage.equals("Default")
                        ? new OutputStreamWriter(new FileOutputStream(stmfPath))
                        : new OutputStreamWriter(new FileOutputStream(stmfPath), codePage)));
                setStream(no);
                formatter.open(stmfName);
                // The slot is marked open only after the writer and the formatter are both ready,
                // so an IOException leaves it closed.
                isOpen[no] = true;
        	} catch (IOException e) {
        		throw new RuntimeException(FNDMessage.FND0118(stmfPath.toString()), e);
        	}
            // The check flushes the writer, so a failure on the first write shows up here rather
            // than later.
            if (stream.checkError())
            	throw new RuntimeException(FNDMessage.FND0120(stmfName));
        }
        else
        {
            setStream(no);
        }
    }

    /**
     * Fills the job number, job name, program name and user fields on the record from the current
     * MvxJob thread. On any other thread the initial values are used instead. A field missing from
     * the record definition (index below zero) or returning null is skipped. The caller still has
     * to write the record.
     */
    public static void updateTrackingFields(CCTLSF CTLSF)
    {
        GenericDef def = CTLSF.getDefinition();
        int lfn = def.getLFNumber("00");

        String jobNo = "";
        String jobName = "";
        String pgmName = "";
        String usid = "";

        if (Thread.currentThread() instanceof MvxJob)
        {
            MvxJob job = MvxJob.currentMvxJob();
            jobNo = job.getSession().getBatchBJNO().toString();
            jobName = job.getName();
            pgmName = job.getSession().getCurrentProgramName();
            usid = job.getUid();
        }
        String fieldNames[] = new String[] { "C4CJNO", "C4JNA", "C4PGNM", "C4USID" };
        String[] values = new String[] { jobNo, jobName, pgmName, usid };

        for (int i = 0; i < fieldNames.length; i++)
        {
            int fieldIndex = def.getFieldIndex(fieldNames[i], lfn);
            if (fieldIndex >= 0)
            {
                MvxString field = CTLSF.getFieldAsMvxString(fieldIndex, lfn);
                if (field != null)
                {
                    field.moveLeftPad(values[i]);
                    CTLSF.set(fieldIndex, field, lfn);
                }
            }
        }
    }

    /**
     * Writes a raw line to the slot whose stored name equals fileName, without going through the
     * formatter. The search stops at the first empty name, and an unknown name is only logged.
     */
    public void writeLine(MvxString fileName, MvxString rs)
    {
        for (int i = 0; i < streamFileName.length && streamFileName[i] != null; i++)
        {
            if (fileName.EQ(streamFileName[i]))
            {
                streamFile[i].println(rs.toString());
                return;
            }
        }
        KQLOG.E("GenericOUT.writeLine: streamFileName " + fileName + " not found!");
    }

    public void newEvent()
    {
        formatter.newEvent();
    }

    /**
     * The format is also kept in event for later reads through getEvent.
     */
    public void newEvent(String format)
    {
        event = format;
        formatter.newEvent(format);
    }

    public void newLine()
    {
        formatter.newLine();
    }
    
    public String getEvent()
	{
		return event;
	}

	/**
	 * ind is refreshed from the caller's indicators on each call, so the formatter always gets
	 * their current values.
	 */
	public void writeInd(String formart)
    {
        PB.moveFromIN(ind, 1);
        formatter.writeInd(formart, ind.toString());
    }

    public void newLine(String format)
    {
        formatter.newLine(format);
    }

    /**
     * Slots run from 0 to 10, and slot 10 is the staging slot that OPEN and CLOSE use for printer
     * files.
     */
    public static final int maxNbrOfFiles = 11;
    protected PrintWriter streamFile[] = new PrintWriter[maxNbrOfFiles];
    protected boolean isOpen[] = new boolean[maxNbrOfFiles];
    public Print PB;
    public CCTLSF CTLSF;
    public CSYDOH SYDOH;
    public CSFOUT SFOUT;

    /**
     * SYDOH is opened read-only. CTLSF and SFOUT need update access because crtFile and close()
     * update and delete their records.
     */
    public void initMDB()
    {
        SYDOH = (CSYDOH) PB.getMDB("CSYDOH", SYDOH); // Datebase Def.
        CTLSF = (CCTLSF) PB.getMDB("CCTLSF", CTLSF); // Outfile Parameters
        SFOUT = (CSFOUT) PB.getMDB("CSFOUT", SFOUT); // Output Queue Spool File
        SYDOH.setAccessProfile("00", 'R');
        CTLSF.setAccessProfile("00", 'U');
        SFOUT.setAccessProfile("00", 'U');
    }

    protected PrintWriter stream;

    /**
     * Scratch buffer shared by the writeField overloads, so its contents hold only until the next
     * writeField call.
     */
    protected MvxString data = new MvxString(2000);

    /**
     * Kept parallel to streamFile, index for index, and holds full names: the 18-character job
     * prefix plus the printer file name.
     */
    private String[] streamFileName = new String[maxNbrOfFiles];

    private boolean explicitOpen;

    private String stmfName;

    private boolean IN91;

    private MvxString ind = new MvxString(99);

    public MvxString LNRE = new MvxString(2);

    /**
     * Once the directory is confirmed, chkdir answers from this flag without touching the file
     * system again.
     */
    private boolean directoryChecked = false;


    /**
     * If the parent directory is missing, it is created with a single mkdir, so a missing
     * grandparent makes this return false. Both failure and a SecurityException leave the flag
     * false, so the next call tries again.
     */
    private boolean chkdir()
    {
        if (!directoryChecked)
        {
            try
        	{
	            if (MvxLang.getParentDir().isDirectory())
	                return directoryChecked = true;
	            else
	                return directoryChecked = MvxLang.getParentDir().mkdir();
        	}
        	catch (SecurityException e) {
        		return false;
			}
        }
        else
        {
            return true;
        }
    }

    /**
     * If the writer reported an error, it is closed and false is returned with the control record
     * untouched. Otherwise the record is read again to decide the outcome: a file with HOLD *NO is
     * sent first. A failed send returns false. A NOSERVERDEF server sets status MSG and returns.
     */
    public boolean close(String stmfName)
    {
    	if (stream.checkError())
    	{
    		KQLOG.E("GenericOUT.close: checkError = TRUE");
    		stream.close();
    		return(false);
    	}
    	
        formatter.closeActive();
        stream.close();
        CTLSF.setBJNO().move(stmfName.substring(0, 18));
        CTLSF.setPRTF().moveLeftPad(stmfName.substring(18));
        boolean exist = CTLSF.CHAIN("00", CTLSF.getKey("00"));
        if (exist && CTLSF.getHOLD().EQ("*NO"))
        {
            	CSNDSTMF sndstmf = new CSNDSTMF(CTLSF, new File(MvxLang.getParentDir(), stmfName));
            	if (sndstmf.send() == false)
            		return(false);
            	else if(CTLSF.getSVRA().EQ("NOSERVERDEF"))
                if (CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00")))
                {
                    CTLSF.setSSTA().moveLeftPad("MSG");
                    CTLSF.UPDAT("00");
                    return(true);
	            }
    }
		 
		// With SAVE *NO, the spool entries for this BJNO and PRTF are deleted, and so are the file
		// and its control record. With any other SAVE value the status becomes SAV. A record
		// already in status MSG is left as it is.
		if (CTLSF.getSAVE().EQ("*NO"))
        {
			if (CTLSF.getSSTA().NE("MSG"))
		    {
				SFOUT.setBJNO().moveLeftPad(CTLSF.getBJNO());
				SFOUT.setPRTF().moveLeftPad(CTLSF.getPRTF());
				// The key is built from the first two key fields, BJNO and PRTF, which were just
				// copied from the control record.
				SFOUT.DELET("00", SFOUT.getKey("00", 2));
				if (CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00")))            	
				{
					MvxLang.deleteSF(stmfName);
				    CTLSF.DELET("00");
            			}
            	}
        }
        else if (CTLSF.getSSTA().NE("MSG"))
        {
            if (CTLSF.CHAIN_LOCK("00", CTLSF.getKey("00")))
            {
                CTLSF.setSSTA().moveLeftPad("SAV");
                CTLSF.UPDAT("00");
            }
        }
		return(true);
    }

    /**
     * Every writeField overload ends here. metaSend is passed through unchanged, and the overloads
     * without it use true.
     */
    public void writeField(String fieldname, String dat, boolean metaSend)
    {
        formatter.writeField(fieldname, dat, metaSend);
    }

    public void writeField(String fieldname, MvxString dat)
    {
        writeField(fieldname, dat, true);
    }

    public void writeField(String fieldname, MvxString dat, boolean metaSend)
    {
        // Trailing blanks are cut before the value reaches the formatter.
        writeField(fieldname, dat.toStringRTrim(), metaSend);
    }

    public void writeField(String fieldname, String dat)
    {
        writeField(fieldname, dat, true);
    }
    
    public void writeField(String fieldname, char c) {
    	writeField(fieldname, c, true);
    }

    public void writeField(String fieldname, char c, boolean metaSend) {
    	data.moveLeftPad(c);
    	writeField(fieldname, data, metaSend);
    }

    public void writeField(String fieldname, int value, int length, char edtc)
    {
        writeField(fieldname, value, length, edtc, true);
    }

    /**
     * A blank edit code writes the raw digits. Any other code goes through the double overload
     * with 0 decimals and takes the last _size characters of the 29-character edit result. Codes
     * other than 3, 4 and Z widen the field by one sign position plus one position per three
     * digits after the first. For example, length 7 gives 7 + 1 + 2 = 10, starting at 19.
     */
    public void writeField(String fieldname, int value, int length, char edtc, boolean metaSend)
    {
        if (edtc == ' ')
        {
            data.moveLeftPad(value, length);
            writeField(fieldname, data, metaSend);
        }
        else
        {
            // Edit codes other than 3, 4 and Z add a sign and thousand separators
            int _size = length;
            if (edtc != '3' && edtc != '4' && edtc != 'Z')
                _size += 1 + (length - 1) / 3;
            writeField(fieldname, value, 0, length, edtc, 29 - _size, _size, metaSend);
        }
    }

    public void writeField(String fieldname, long value, int length, char edtc)
    {
        writeField(fieldname, value, length, edtc, true);
    }

    /**
     * Same as the int version. The value is widened to double, so longs beyond 2^53 lose
     * precision.
     */
    public void writeField(String fieldname, long value, int length, char edtc, boolean metaSend)
    {
        if (edtc == ' ')
        {
            data.moveLeftPad(value, length);
            writeField(fieldname, data, metaSend);
        }
        else
        {
            // Edit codes other than 3, 4 and Z add a sign and thousand separators
            int _size = length;
            if (edtc != '3' && edtc != '4' && edtc != 'Z')
                _size += 1 + (length - 1) / 3;
            writeField(fieldname, value, 0, length, edtc, 29 - _size, _size, metaSend);
        }
    }
    
    /**
     * Holds PB.PXALPH while the shared edit fields are borrowed.
     */
    private MvxString tmp_alph = new MvxString(29); 
    
    /**
     * Skriver ut ett decimaltal på datafilen runt hela tiden! 
     * 
     * @param fieldname namn på fältet i dokumentet XML eller mensa.
     * @param num talet som ska skrivas ut.
     * @param dccd antal decimaler, beskriver talet dccd=6 ger t.ex. 0.000000.
     * @param fldd	totalt antal siffror fast länge
     * @param edtc 	editkod
     * @param startindex index där utdatan ska starta
     * @param length antal tecken som ska skrivas ut.
     * 
     */
    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc, int startindex, int length) {
    	writeField(fieldname, num, dccd, fldd, edtc, startindex, length, true);
    }
    
    /**
     * Borrows the caller's PX edit fields, runs PB.SRCOMNUM.COMNUM(), which leaves the edited
     * number in PXALPH, and copies length characters from startindex. Every borrowed field is
     * restored before writing, so the caller's own edit state is unchanged afterward.
     */
    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc, int startindex, int length, boolean metaSend) {
    	int tmp_dccd = PB.PXDCCD;
    	int tmp_fldd = PB.PXFLDD;
    	char tmp_edtc = PB.PXEDTC;
    	char tmp_dcfm = PB.PXDCFM;
    	double tmp_num = PB.PXNUM;
    	tmp_alph.move(PB.PXALPH);
    	
    	PB.PXDCCD = dccd;
    	PB.PXFLDD = fldd;
    	PB.PXEDTC = edtc;
    	// The decimal format always comes from PB.LDAZD.DCFM, not from a parameter.
    	PB.PXDCFM = PB.LDAZD.DCFM;
    	PB.PXNUM = num;
    	PB.PXALPH.clear();
        PB.SRCOMNUM.COMNUM();
        
        data.clear();
        data.setSubstring(PB.PXALPH, startindex, length);
        
        PB.PXDCCD = tmp_dccd;
        PB.PXFLDD = tmp_fldd;
        PB.PXEDTC = tmp_edtc;
        PB.PXDCFM = tmp_dcfm;
        PB.PXNUM = tmp_num;
        PB.PXALPH.move(tmp_alph);
        
        writeField(fieldname,data,metaSend);
    }

    /**
     * Skriver ut ett decimaltal på datafilen runt hela tiden! 
     * 
     * @param fieldname namn på fältet i dokumentet XML eller mensa.
     * @param num talet som ska skrivas ut.
     * @param dccd antal decimaler, beskriver talet dccd=6 ger t.ex. 0.000000.
     * @param fldd	totalt antal siffror fast länge
     * @param edtc 	editkod
     * 
     */
    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc) {
    	writeField(fieldname, num, dccd, fldd, edtc, true);
    }

    /**
     * Derives the printed width from the edit code and takes that many characters from the right
     * end of the 29-character result. For example, code 1 with fldd 9 and dccd 2 gives 9 + 1 + 7/3
     * = 12, starting at 17. Codes not listed keep the width at fldd.
     */
    public void writeField(String fieldname, double num, int dccd, int fldd, char edtc, boolean metaSend) {
    	int length = fldd;
    	switch (edtc) {
		case '1': //Z print zero suppressed
			if (dccd > 0) length++;
			if (fldd - dccd > 3) length += (fldd - dccd) / 3;
			break;
		case '2': //* print asterisk/
			if (dccd > 0) length++;
			if (fldd - dccd > 3) length += (fldd - dccd) / 3;
			break;
		case '3':
		case '4': //"." decimal comma
			if (dccd > 0) length++;
			break;
		case 'J': //R - afer => ">>CR" <<DB 
			// CR must match length returned from RPG trough CMPC
			length++; 
			if(dccd > 0) length++;
			if (fldd - dccd > 3) length += (fldd - dccd) / 3;
			break;
		case 'K': //R - afer => the same as mask J 
			// DB must match length returned from RPG trough CMPC
			length++; 
			if(dccd > 0) length++;
			if (fldd - dccd > 3) length += (fldd - dccd) / 3;
			break;
		case 'L': //R - afer => the same as mask 1 
			// DB must match length returned from RPG trough CMPC
			length++; 
			if(dccd > 0) length++;
			break;
		case 'M': // same as dcfm=6 def in def 
			//minus sign not allways given! <= 666,Mdes instead of 666,-des
			length++; 
			if(dccd > 0) length++;
		    break;
		default:
			break;
		}
    	int startindex = 29 - length;
    	writeField(fieldname, num, dccd, fldd, edtc, startindex, length, metaSend);
    }

    public void writeField(String fieldname, int dat, int size)
    {
        writeField(fieldname, dat, size, true);    
    }
    /**
     * Always uses edit code M with no decimals. Size 5 gives width 1 + 5 + 4/3 = 7, taken from
     * index 22.
     */
    public void writeField(String fieldname, int dat, int size, boolean metaSend)
    {
        int _size = 1 + size + (size - 1) / 3;
    	writeField(fieldname, dat, 0, size, 'M', 29 - _size, _size, metaSend);    
    }
    
    public void writeField(String fieldname, long dat, int size)
    {
        writeField(fieldname, dat, size, true);    
    }
    public void writeField(String fieldname, long dat, int size, boolean metaSend)
    {
        int _size = 1 + size + (size - 1) / 3;
    	writeField(fieldname, dat, 0, size, 'M', 29 - _size, _size, metaSend);    
    }
        
    public abstract void clear();
    
    /**
     * The cache is looked up under the requested type. An unsupported type falls back to STREAM,
     * and the class name comes from the formatter table. Any loading failure falls back to
     * StreamFileFormatter. The result is cached under the type actually used, and only a newly
     * made formatter is told its writer through setOutWriter.
     */
    private void createFormatter() {
    	// Check OutmediaType used for the list
    	String formatterType = STREAMFILE;
    	if (CTLSF.getMVIF().isBlank() == false)
    		formatterType = CTLSF.getMVIF().toStringRTrim(); // Isn't trimmed when getting from the MVIF field
    	
    	formatter = (OUTFormatter)formatterCash.get(formatterType);
    	if (formatter == null) {
        	if (supportedOutputMediaType(formatterType) == false) {
        		KQLOG.W("OutputMediaType " + formatterType + " not supported for " + stmfName + " using default: " + STREAMFILE);
        		formatterType = STREAMFILE;
        	}

			String formatterClassName = foramtterTable.getProperty(formatterType,"mvx.out.common.StreamFileFormatter");
			KQLOG.D("formatterType: " + formatterType + " formatterClassName: " + formatterClassName);
			try {
				// The class is loaded through the system class loader and created with its
				// no-argument constructor.
				Class cls = ClassLoader.getSystemClassLoader().loadClass(formatterClassName);
				formatter = (OUTFormatter)cls.newInstance();
			} catch (Exception e) {
				KQLOG.W("Formatter (" + formatterType +") not found using default formatter: StreamFileFormatter");
				formatter = new StreamFileFormatter();
			}
			formatterCash.put(formatterType, formatter);
			
			// Inform the formatter about who is using him
			formatter.setOutWriter(this);
    	}
    }
    
    /**
     * Tells whether the given output media type is supported.
     * Only STREAM is supported in this class.
     *
     * @param mediaType OutputMediaType ie the MVIF field
     * @return true if the media type is supported
     * 
     */
	public boolean supportedOutputMediaType(String mediaType) {
		return STREAMFILE.equals(mediaType);
	}
	
    /**
     * Filled once in the static block, mapping media types to formatter class names. It stays
     * empty if the resource is missing.
     */
    private static Properties foramtterTable;

    public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public char getLineType() {
		return lineType;
	}

	public void setLineType(char lineType) {
		this.lineType = lineType;
	}

	/* CODEPAGE used to create the OUTPUT files. The default codepage can be overridden by a property in property file*/
    public static String codePage;
    
    public static String version;

	// Preload supported formatters and set the default encoding
    static
    {
    	// Check if an otherwise codepage is given in the properties file
    	MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    	// "Default" is returned when no codepage is configured.
    	codePage = mdir.getMvxOutStreamServeCodepage("Default");
    	
    	KQLOG.D("mvx.out.common.GenericOUT: Using codepage " + codePage);
    	// If a codepage is given but is unknown by the runtime an unsupportedEncodingException will be thrown when trying to getBytes using the given codepage
    	try {
    		// getBytes is used as a probe: an encoding the runtime lacks throws here, which
    		// switches codePage to Default before crtFile ever builds a writer with it.
    		codePage.getBytes(codePage);
    	} catch (UnsupportedEncodingException uee) {
        	KQLOG.E("mvx.out.common.GenericOUT: An unsupported codepage is given in the properties file 'runtime.mvxout.streamservecodepage=" + codePage + " '. Using 'Default' instead");
    		codePage = "Default";
    	}    	

    	final String fileName = "mvx/out/common/formatterTable";
    	// If the resource is missing, the table stays empty, and every media type maps to
    	// StreamFileFormatter.
    	final InputStream is = ClassLoader.getSystemResourceAsStream(fileName);
    	foramtterTable = new Properties();
    	if (is != null) try {
    		foramtterTable.load(is);
    	} catch (IOException ioe) {
    		KQLOG.E("mvx.out.common.GenericOUT: Could not read " + fileName + ": " + ioe);
    	} finally {
    		// Reached only when the resource was found; an error while closing it is ignored.
    		try {
    			is.close();
    		} catch (IOException ioe) {
    		}
    	}
    
        version = "$Revision: /main/DEV_12/SP_12.4.6/24 $";
    }
}
