/*
 * Base for filters between a program and a script. It keeps the formats captured from the program
 * and the shared queue of format names to read. It also classifies messages as ERROR_MSG,
 * WARNING_MSG or NO_MSG and checks shown panels against bciEnv's panel sequence and counter.
 * Subclasses supply init, read, write and addReadFormats. newProgram steps the script to the
 * current program, getFormat turns a format back into field values, and clear empties the shared
 * state.
 */
package mvx.os.bci.filter;

import java.util.Hashtable;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * 
 * superclass for all filter classes
 * 
 */

public abstract class BCIFilter {

	public final static int ERROR_MSG = 0;

	public final static int WARNING_MSG = 1;

	public final static int NO_MSG = 2;

	public static final String LF = new String(System.getProperty("line.separator"));

	/**
	 * Format bytes written by the program, keyed by format name; subclasses load read formats from
	 * here.
	 */
	protected MvxHashtable formatRecs = new MvxHashtable();

	protected Hashtable printedFormats = new Hashtable();

	protected StringBuffer returnData = new StringBuffer();

	/**
	 * Queue of format names the program waits to read, supplied by the caller and emptied by
	 * clear.
	 */
	protected MvxVector readFormats;

	protected BCIEnv bciEnv;
	
	protected MvxVector serverBuffer;

	/**
	 * Message id of the last accepted panel, used to spot the same message twice in a row.
	 */
	String previousMsgId = ""; 

	/**
	 * Names of fields already filled from the script for the current program.
	 */
	protected MvxHashtable initValues = new MvxHashtable();

	public BCIFilter(MvxVector readFormats, BCIEnv bciEnv) {
		this.readFormats = readFormats;
		this.bciEnv = bciEnv;
	}

	public abstract void init(MvxSession session) throws BCIException;

	public abstract byte[] read() throws BCIException;

	public abstract void write(String writeFormatName, byte[] writeFormatToHashtable) throws BCIException;

	public abstract void writeControl(String writeControlFormatName, byte[] writeControlFormatToHashtable);

	public abstract int addReadFormats(MvxString[] readFormatsFromClient, char panel,String message, String messageId, int errorLevl) throws BCIException;

	public abstract void setPromptMode(boolean promptMode);

	public abstract void setSFLFormatName(String formatName);

	public abstract void endProgram();

	/*
	 * Default values for dialog handling
	 */
	public boolean startDialog(String msgId) {
		return true;
	}

	public boolean advancedDialog() {
		return true;
	}

	public boolean endDialog() {
		return true;
	}

	protected void newProgram(MvxSession session) throws BCIException {
		// With no message, a failed step reports the program as not specified in the script.
		newProgram(session, "", null);
	}

	/**
	 * moves to the current program in the script and sets its session
	 */
	protected void newProgram(MvxSession session, String message, String messageId) throws BCIException {

		// A program missing from the script is accepted only if stepping into interactive-to-end
		// succeeds. Otherwise it fails with the message (code 512), or with "not specified in
		// script" (code 104) when the message is empty.
		if (!bciEnv.moveToProgram(MvxSession.getCurrentPgmName())) { 
			if (!(bciEnv.stepIntoInteractiveToEnd()))
				if (!message.equals("")) 
					throw new BCIException(FNDMessage.FND0078(message), 8, 512, messageId);
				else {
					String errorPGM = MvxSession.getCurrentPgmName() + " not specified in script";
					throw new BCIException(FNDMessage.FND0078(errorPGM), 8, 104, messageId);
				}
		}

		KQLOG.C(128, "step into " + MvxSession.getCurrentPgmName()); 
		// Entering a program lets every field be filled from the script again.
		initValues.clear();
		bciEnv.setMvxSession(session);

	}

	protected String error = new String();

	public String getError() {
		return error;
	}

	/**
	 * Builds a map from field name to trimmed text for the active program's return fields. Display
	 * types 5, 0 and 3 are skipped, as are names whose first "OPT" is at index 2 or whose first
	 * "SEQ" is at index 3. Numbers go through String.valueOf, so a double 1.5 gives "1.5".
	 */
	public MvxHashtable getFormat(byte[] readFormat) {
		GenericDSP dsp = bciEnv.getDSP();

		String readFormatName = getFormatName(readFormat);
		// The name comes from the first 8 characters of the record, and the part from index 6 on
		// selects the DSP format.
		String readFormatSubname = readFormatName.substring(6);		 
		MvxRecord rec = new MvxRecord(readFormat);
		rec.setCharMode(GenericDSP.charMode);

		int formatIndex = dsp.getRecFormatIndex(readFormatSubname);
		int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);
		String fvalue = "";
		String fieldName = ""; 
		MvxHashtable home = new MvxHashtable();
		for (int i = 0; i < nrOfFields; i++) {
			int dataType = dsp.getJavaDataType(formatIndex, i);
			int fieldIndex = dsp.getFieldIndex(formatIndex, i);
			int length = dsp.getLength(fieldIndex);
			fieldName = dsp.getFieldName(fieldIndex);
			if (bciEnv.getDataHolder().getActiveProgram().isReturnField(fieldName)) { 

				if (dsp.getDisplayFieldType(formatIndex, i) != 5
					&& dsp.getDisplayFieldType(formatIndex, i) != 0
					&& dsp.getDisplayFieldType(formatIndex, i) != 3
					&& fieldName.indexOf("OPT") != 2 
					&& fieldName.indexOf("SEQ") != 3) {

					switch (dataType) {
						case 0 :
							char val = dsp.getChar(rec, formatIndex, i);
							fvalue = String.valueOf(val).trim();
							break;
						case 1 :
							MvxString str = new MvxString(length);
							dsp.getString(rec, str, formatIndex, i);
							fvalue = str.toStringRTrim();
							break;
						case 2 :
							fvalue = String.valueOf(dsp.getInt(rec, formatIndex, i));
							break;
						case 3 :
							fvalue = String.valueOf((bciEnv.getDSP().getLong(rec, formatIndex, i))); 
							break;
						case 4 :
							fvalue = String.valueOf((bciEnv.getDSP().getDouble(rec, formatIndex, i))); 
							break;  
					}
					home.put(fieldName, fvalue.trim());
				}
			}
		}
		 			   
		return home;
	}

	
	/**
	 * Reads the first 8 characters of the record as text and right-trims them.
	 */
	protected static String getFormatName(byte[] readFormat) {
		MvxString formatName = new MvxString(8);

		MvxRecord temp = new MvxRecord(readFormat);
		temp.setCharMode(GenericDSP.charMode);
		temp.reset();
		temp.getStringAlfa(formatName);
		return formatName.toStringRTrim();
	}

	// returns the index of a control format, or -1
	public int isControlFormat(String readFormatName) {

		// The five control format names map to 0 through 4, in this order.
		if (readFormatName.equals("ICFCTL"))
			return 0;
		else
			if (readFormatName.equals("ICFCMD"))
				return 1;
			else if (readFormatName.equals("MEACON"))
				return 2;
			else if (readFormatName.equals("MEAFMT"))
				return 3;
			else if (readFormatName.equals("MEAFOT"))
				return 4;
			else
				return -1;
	}

	/**
	 * Empty text gives NO_MSG whatever the level; otherwise level 10 gives WARNING_MSG and any
	 * other level, for example 20, gives ERROR_MSG.
	 */
	protected int evaluateMessage(String message, String messageId, int errorLevl) {
		if (message.equals(""))
			return NO_MSG;
		if (errorLevl == 10)
			return WARNING_MSG;
		return ERROR_MSG;
	}


	boolean correctPanel(char panel) throws BCIException {
		// Without a panel sequence the panel never counts as correct.
		if (bciEnv.getPanelSequence() == null) {
		}
		else
			if (bciEnv.getPanel(bciEnv.getPanelCounter()) == panel) { 

				KQLOG.C(128, "correctPanel:yes - panelCounter=" + bciEnv.getPanelCounter() + "panel in seq=" + bciEnv.getPanel(bciEnv.getPanelCounter()) + "  movex panel=" + panel);
				return true;
			}

		KQLOG.C(128, "correctPanel:no - panelCounter=" + bciEnv.getPanelCounter() + "panel in seq=" + bciEnv.getPanel(bciEnv.getPanelCounter()) + "  movex panel=" + panel);
		return false;

	}

	/**
	 * True only when the shown panel misses the current position but matches the one before. For
	 * example, with sequence "EF", counter 1 and panel 'E', the result is true; at counter 0 the
	 * result is always false.
	 */
	boolean previuosPanel(char panel) throws BCIException {
		if (bciEnv.getPanelCounter() == 0)
			return false;
		if (bciEnv.getPanelSequence() == null)
			return false;
		if (bciEnv.getPanelCounter() <= bciEnv.getPanelSequence().length
			&& bciEnv.getPanel(bciEnv.getPanelCounter()) == panel)
			return false;
		if (bciEnv.getPanel(bciEnv.getPanelCounter() - 1) == panel
			&& bciEnv.getPanelCounter() <= bciEnv.getPanelSequence().length) {

			KQLOG.C(128, "previuosPanel: panelCounter=" + bciEnv.getPanelCounter() + "panel in seq=" + bciEnv.getPanel(bciEnv.getPanelCounter()) + "  movex panel=" + panel);
			return true;
		}

		KQLOG.C(128, "previuosPanel: panelCounter=" + bciEnv.getPanelCounter() + "panel in seq=" + bciEnv.getPanel(bciEnv.getPanelCounter()) + "  movex panel=" + panel);
		return false;
	}

	/**
	 * True once the counter reaches or passes the sequence length; with "EF" that happens at
	 * counter 2.
	 */
	boolean scriptEnd() throws BCIException {
		if (bciEnv.getPanelSequence() == null)
			return false;
		if (bciEnv.getPanelCounter() >= bciEnv.getPanelSequence().length)
			return true;

		return false;
	}

	/**
	 * Unlike scriptEnd, only an exact match with the length counts.
	 */
	boolean programEnd() throws BCIException {
		if (bciEnv.getPanelSequence() == null)
			return false;
		if (bciEnv.getPanelCounter() == bciEnv.getPanelSequence().length) {

			KQLOG.C(128, "scriptEnd: panelCounter=" + bciEnv.getPanelCounter() + "panel in seq=" + bciEnv.getPanel(bciEnv.getPanelCounter()));
			return true;
		}

		return false;
	}

	public void clear() {

		initValues.clear();
		formatRecs.clear();
		printedFormats.clear();
		// The caller's vector is emptied as well, since it is shared. previousMsgId is left as it
		// is here.
		readFormats.removeAllElements();		
		bciEnv.bFinished = false;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";

}
