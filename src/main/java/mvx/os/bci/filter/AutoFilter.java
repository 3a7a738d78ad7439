/*
 * Runs a program from a script without user input. addReadFormats checks each panel the program
 * shows against the active script program's panel sequence and queues the format names the program
 * waits to read. write captures the matching output formats, and read returns the first queued
 * format after loadFormat has filled it with script values. init must run first, because
 * addReadFormats passes the session stored there to newProgram. addReadFormats returns 3 to stay
 * in batch and 1 to go interactive; once interactive-to-end is set, write and writeControl also
 * append each format to serverBuffer.
 */
package mvx.os.bci.filter;

import java.util.Enumeration;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.os.bci.BCIProgram;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

public class AutoFilter extends BatchFilter {

	public AutoFilter(MvxVector readFormats, BCIEnv bciEnv, MvxVector serverBuffer) {
		super(readFormats, bciEnv);
		this.serverBuffer = serverBuffer;
	}

	/**
	 * Session stored by init; addReadFormats hands it to newProgram when it enters a program that
	 * has not yet been added.
	 */
	MvxSession nextPgmSession = null;

	/**
	 * Counts how often the previous panel was shown again. Once it exceeds 3, addReadFormats
	 * throws FND0080, so the fifth repeat fails; init resets it for each program.
	 */
	int multiplePanelCounter = 0;

	/**
	 * Message of the last accepted panel. A non-empty value makes loadFormat set PXFKEY to char
	 * 241 instead of the active program's own key.
	 */
	String currentMessage = "";

	/**
	 * Set by startDialog and advancedDialog and cleared by endDialog. While it is true, loadFormat
	 * only answers the confirmation and fills no fields.
	 */
	private boolean dialog = false;
	/**
	 * Message id whose script value decides the dialog answer in loadFormat.
	 */
	private String dialogMessageId = null;

	/*
	 * Calls newProgram to set base information for event handling
	 */
	public void init(MvxSession session) throws BCIException {

		multiplePanelCounter = 0;
		nextPgmSession = session;
		// If the session's program differs from the data holder's program, it is entered only when
		// no program is added yet and the script lists it. Otherwise it is the scripted program
		// itself, and the program list is rebuilt so that it is the only entry.
		if (!MvxSession.getCurrentPgmName().equals(bciEnv.getDataHolder().getProgramName())) {
			if (!bciEnv.isProgramAdded() && bciEnv.isProgramInScript(MvxSession.getCurrentPgmName())) {
				newProgram(session);
				// set panel sequence
				bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());
				KQLOG.C(128, "mvx.os.bci.AutoFilter.init()-Setting panelSequence='" + new String(bciEnv.getPanelSequence()) + "'");
				// PICC gets the first panel plus "I" only for panels A or B here, but for any
				// first panel in the else branch. For example, a sequence starting with 'E' writes
				// "EI" there and nothing here.
				if (bciEnv.getPanel(0) == 'A' || bciEnv.getPanel(0) == 'B') {
					bciEnv.getProgramInstance().LDAZZ.PICC.moveLeftPad(bciEnv.getPanel(0) + "I");
					bciEnv.getProgramInstance().LDAZZ.FPNM.moveLeftPad("BCI");
				}
				bciEnv.addProgram();
			}
		}
		else {
			newProgram(session);
			// set panel sequence
			bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());
			bciEnv.getProgramInstance().LDAZZ.PICC.moveLeftPad(bciEnv.getPanel(0) + "I");
			bciEnv.getProgramInstance().LDAZZ.FPNM.moveLeftPad("BCI");
			KQLOG.C(128, "mvx.os.bci.AutoFilter.init()-Setting panelSequence='" + new String(bciEnv.getPanelSequence()) + "'");
			bciEnv.removeAllPrograms();
			bciEnv.addProgram();
		}
		if (bciEnv.getProgramInstance() != null) {
			if (bciEnv.getProgramInstance().LDAZZ != null)
				KQLOG.C(128, "LDAZZ.PICC=" + bciEnv.getProgramInstance().LDAZZ.PICC);
		}
	}

	/**
	 * Panel of the last accepted call; a change of panel lets the end of the sequence be handled
	 * even when a message is present.
	 */
	private char oldPanel = ' ';

	public int addReadFormats(MvxString[] readFormatsFromClient,char panel, String message, String messageId, int errorLevl) throws BCIException {
		KQLOG.C(128, "mvx.os.bci.AutoFilter.addReadFormats " + bciEnv.getProgramName());
		int startBatch = 3;
		
		// On the first call for a program the panel counter is advanced before any panel check.
		// For MNS920 without a message, each collected format steps the counter back once, and the
		// method returns 3 without checking panels.
		if (!bciEnv.isProgramAdded()) {

			bciEnv.incrementPanelCounter();
			// MNS920 without a message: only collect the read formats, don't change program
			if (MvxSession.getCurrentPgmName().equals("MNS920") && message.equals("")) {
				int i = 0;
				for (i = 0;i < readFormatsFromClient.length && !readFormatsFromClient[i].isBlank();i++) {
					String readFormatName = readFormatsFromClient[i].toStringRTrim();
					KQLOG.C(128, "mvx.os.bc.AutoFilter.addReadFormats - " + readFormatName);
					readFormats.addElement(readFormatName);
					bciEnv.decrementPanelCounter();
				}
				// An empty list or a blank first entry means no format to read.
				if (i < 1)
					throw new BCIException(FNDMessage.FND0079(), 1024, 1024, null);
				bciEnv.addProgram();
				return 3;
			}
			// The program may switch to interactive-to-end here, in which case 1 is returned
			// before the panel sequence is set.
			newProgram(nextPgmSession, message, messageId);
			if (bciEnv.interactiveToEnd())
				return 1;
			bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());
			bciEnv.addProgram();
		}

		// Stops at the first blank entry. The BCI mode of the current panel decides the target:
		// 998 makes only this call interactive, 1 makes it interactive to the end, and 999 or any
		// other value keeps batch.
		for (int i = 0;i < readFormatsFromClient.length && !readFormatsFromClient[i].isBlank();i++) {
			String readFormatName = readFormatsFromClient[i].toStringRTrim();
			if (bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter()) == 998)
				startBatch = 1;
			else if (bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter()) == 1) {
				startBatch = 1;
				bciEnv.setInteractiveToEnd();
			}
			else if (bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter()) == 999) {
				 
			}
			KQLOG.C(128, "mvx.os.bc.AutoFilter.addReadFormats - " + readFormatName + " go to " + (startBatch == 3 ? "BATCH" : "INTERACTIVE"));
			readFormats.addElement(readFormatName);
		}

		// clear the format counter
		bciEnv.resetFormatCounter();
		
		// When the sequence is used up and there is either no message or a new panel, the active
		// program climbs to its parents. At the top it sets mode 3 and restores CSYSTR, so the
		// next loadFormat sends '3'.
		if (scriptEnd() && (evaluateMessage(message, messageId, errorLevl) == BCIFilter.NO_MSG || oldPanel != panel)) {
			while (scriptEnd()) {
				KQLOG.C(128, "mvx.os.bc.AutoFilter.addReadFormats - panelSequence finished, panelCounter=" + bciEnv.getPanelCounter());
				BCIProgram parentProgram = bciEnv.getDataHolder().getActiveProgram().getParent();
				if (parentProgram == null) {
					bciEnv.setMode(3);
					bciEnv.restoreCSYSTR();
					return startBatch;
				}
				else
					bciEnv.getDataHolder().setActiveProgram(parentProgram);
			}
		}
		if (multiplePanelCounter > 3)
			throw new BCIException(FNDMessage.FND0080(panel), 8, 24, null);
		// A repeat of the previous panel steps the counter back, so that correctPanel matches the
		// same position again.
		if (previuosPanel(panel)) {
			multiplePanelCounter++;
			bciEnv.decrementPanelCounter();
		}
		if (correctPanel(panel)) {
			switch (evaluateMessage(message, messageId, errorLevl)) {
				case (ERROR_MSG) :
					KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - WARNING:" + message + "(" + messageId + ")");
					// The same message id twice in a row means the script did not resolve it. With
					// MEIP present the call goes interactive; otherwise it fails.
					if (messageId.equals(previousMsgId)) {

						if (bciEnv.getDataHolder().getMEIP() != null) {
							startBatch = 1;
							bciEnv.incrementPanelCounter();
							break;
						}
						throw new BCIException(FNDMessage.FND0078(message), 8, 40, messageId);
					}
					bciEnv.incrementPanelCounter();
					break;
				case (WARNING_MSG) :
					KQLOG.C(128, "mvx.os.bc.InteractivFilter.addReadFormats - WARNING:" + message + "(" + messageId + ")");
					if (messageId.equals(previousMsgId))
						throw new BCIException(FNDMessage.FND0078(message), 8, 40, messageId);
					bciEnv.incrementPanelCounter();
					break;
				case (NO_MSG) :
					bciEnv.incrementPanelCounter();
					break;
			}
			// Kept for the repeat checks of the next call.
			previousMsgId = messageId;
			currentMessage = message;
			oldPanel = panel;
			return startBatch;
		}
		else
			throw new BCIException(FNDMessage.FND0081(panel, bciEnv.getPanel(bciEnv.getPanelCounter())), 8, 24, null);
	}

	/*
	 * Loads the next read format and fills it with the values from the script.
	 */
	public byte[] read() throws BCIException {

		KQLOG.C(128, "mvx.os.bc.AutoFilter.read - panelCounter=" + bciEnv.getPanelCounter());
		byte[] readFormatFromHashtable = null;
		String readFormatName = null;
		// Returns null when nothing is queued; stepIntoInteractiveToEnd runs in either case.
		if (!readFormats.isEmpty()) {

			bciEnv.incrementFormatCounter();
			readFormatName = (String) readFormats.elementAt(0);
			// The name from index 6 on looks up the record format in the DSP.
			String readFormatSubname = readFormatName.substring(6);
			readFormatFromHashtable = loadFormat(readFormatName, readFormatSubname);
			Enumeration e = formatRecs.keys();
			while (e.hasMoreElements()) {
				KQLOG.C(128, "mvx.os.bci.AutoFilter.read - read format from client: " + e.nextElement());
			}

			// remove the loaded format, thereby loadFormat works also if a
			// format repeat more times in the format list.
			formatRecs.remove(readFormatName);
			readFormats.removeElementAt(0);
		}
		bciEnv.stepIntoInteractiveToEnd();
		return readFormatFromHashtable;
	}

	public void write(String writeFormatName, byte[] writeFormatToHashtable) {

		// Only formats that are awaited are captured, so loadFormat throws FND0077 for a queued
		// format that was never written.
		if (readFormats.contains(writeFormatName)) {
			KQLOG.C(128, "mvx.os.bci.AutoFilter.write()- format to send:" + writeFormatName);
			formatRecs.put(writeFormatName, writeFormatToHashtable);
		}
		if (bciEnv.interactiveToEnd()) {
			serverBuffer.addElement(writeFormatToHashtable);
			}
	}

	/**
	 * Control formats are never stored in formatRecs; they only reach serverBuffer while
	 * interactive-to-end is set.
	 */
	public void writeControl(String writeControlFormatName, byte[] writeControlFormatToHashtable) {
		if (bciEnv.interactiveToEnd()) {
			serverBuffer.addElement(writeControlFormatToHashtable);
			}
	}

	public byte[] loadFormat(String readFormatName, String readFormatSubname) throws BCIException {

		KQLOG.C(128, "mvx.os.bci.AutoFilter.LoadFormat - " + readFormatName);
		GenericDSP dsp = bciEnv.getDSP();
		// Checks run in order: dialog, mode 2, mode 3, then normal filling. Each of the first
		// three returns early.
		if (dsp == null) {
			return null;
		}
		MvxRecord rec = null;
		int formatIndex = dsp.getRecFormatIndex(readFormatSubname);

		String fullProgramName = bciEnv.getProgramName();
		byte[] readFormat = (byte[]) formatRecs.get(readFormatName);
		if (readFormat == null)
			throw new BCIException(FNDMessage.FND0077(readFormatName), 8, 56, null);

		rec = new MvxRecord(readFormat);
		rec.setCharMode(GenericDSP.charMode);
		KQLOG.C(128, "mvx.os.bci.AutoFilter.loadFormat - Found '" + readFormatName + "' with length=" + readFormat.length);

		if (dialog) {
			// set WWCNF2=1 for activated confirm-message and data for dialog
			int fieldIndexInFormat_WWCNF2 = dsp.getIndexForFieldInFormat(formatIndex, "WWCNF2");
			// Char 241 is set first. If the script holds an answer for dialogMessageId, it is
			// replaced by '<'; otherwise WWCNF2 is set to '1'. A format without WWCNF2 keeps 241.
			setPXFKEY(readFormat, ((char) 241), formatIndex);
			if (fieldIndexInFormat_WWCNF2 >= 0) {
				String messageId_answer = bciEnv.getDataHolder().getValue(fullProgramName, dialogMessageId);
				if (messageId_answer != null)
					setPXFKEY(readFormat, ('<'), formatIndex);
				else
					dsp.set(rec, '1', formatIndex, fieldIndexInFormat_WWCNF2);
				KQLOG.C(128, "set WWCNF2=" + dsp.getChar(rec, formatIndex, fieldIndexInFormat_WWCNF2));
			}
			return readFormat;
		}

		// Modes 2 and 3 both send '3' and move the active program up to its parent, if it has one.
		if (bciEnv.getMode() == 2) {
			setPXFKEY(readFormat, ((char) '3'), formatIndex); 
			KQLOG.C(128, "mvx.os.bci.filter.AutoFilter.LoadFormat - Error, F03 send to movex.");
			BCIProgram parentProgram = bciEnv.getDataHolder().getActiveProgram().getParent();
			if (parentProgram != null)
				bciEnv.getDataHolder().setActiveProgram(parentProgram);
			return readFormat;
		}

		if (bciEnv.getMode() == 3) {
			setPXFKEY(readFormat, ((char) '3'), formatIndex); 
			KQLOG.C(128, "mvx.os.bci.filter.AutoFilter.LoadFormat - Finish, F03 send to movex.");
			BCIProgram parentProgram = bciEnv.getDataHolder().getActiveProgram().getParent();
			if (parentProgram != null)
				bciEnv.getDataHolder().setActiveProgram(parentProgram);
			return readFormat;
		}
		
		char pxfkeyFromApp = bciEnv.getDataHolder().getActiveProgram().getPXFKEY();

		if ((currentMessage != null) && (!(currentMessage.equals("")))) 
			pxfkeyFromApp = (char) 241;

		// Key '3' from a top-level program marks the script as finished.
		if (pxfkeyFromApp == '3') {
			BCIProgram parentProgram = bciEnv.getDataHolder().getActiveProgram().getParent();
			if (parentProgram == null)
				bciEnv.setMode(3);
		}

		setPXFKEY(readFormat, pxfkeyFromApp, formatIndex);

		int nrOfFields = dsp.getNrOfFieldsInRecFormat(formatIndex);
		for (int i = 0; i < nrOfFields; i++) {
			// Fields of display type 2 or 0 are filled, or every field when the format name starts
			// with A or B.
			if (dsp.getDisplayFieldType(formatIndex, i) == 2 ||
				dsp.getDisplayFieldType(formatIndex, i) == 0 ||
				dsp.getFormatName(formatIndex).charAt(0) == 'A' ||dsp.getFormatName(formatIndex).charAt(0) == 'B' ) {   
				int dataType = dsp.getJavaDataType(formatIndex, i);
				int fieldIndex = dsp.getFieldIndex(formatIndex, i);
				String fieldName = dsp.getFieldName(fieldIndex);
				int length = dsp.getLength(fieldIndex);
				String in = bciEnv.getDataHolder().getValue(fullProgramName, fieldName);
				
				KQLOG.C(128, "mvx.os.bci.AutoFilter.loadFormat - " + fieldName + "=" + in);
				
				if (in != null) {
					// Each field is filled at most once per program, because newProgram clears
					// initValues. A format shown again keeps what the program wrote.
					if (!initValues.contains(fieldName)) {
						initValues.put(fieldName, fieldName);
						// An empty numeric value becomes 0. A non-numeric value makes parseInt,
						// parseLong or valueOf throw NumberFormatException out of the method.
						switch (dataType) {
							case 0 :
								if (in.length() != 0)
									dsp.set(rec, in.charAt(0), formatIndex, i);
								else
									dsp.set(rec, ' ', formatIndex, i);
								break;
							case 1 :
								MvxString mvxValue = new MvxString(length);
								mvxValue.moveLeftPad(in);
								dsp.set(rec, mvxValue, formatIndex, i);
								break;
							case 2 :
								in = in.trim();
								if (in.length() != 0)
									dsp.set(rec, Integer.parseInt(in), formatIndex, i);
								else
									dsp.set(rec, 0, formatIndex, i);
								break;
							case 3 :
								in = in.trim();
								if (in.length() != 0)
									dsp.set(rec, Long.parseLong(in), formatIndex, i);
								else
									dsp.set(rec, 0.0d, formatIndex, i);
								break;
							case 4 :
								in = in.trim();
								if (in.length() != 0) {
									dsp.set(rec, Double.valueOf(in).doubleValue(), formatIndex, i);
								}
								else
									dsp.set(rec, 0.0d, formatIndex, i);
								;
						}
					}
				}
			}
		}

		// A program that returns its format gets the filled values as field-name pairs via
		// getFormat.
		if (bciEnv.getDataHolder().getActiveProgram().isReturnFormat())
			bciEnv.getDataHolder().getActiveProgram().setData(getFormat(readFormat)); 

		return readFormat;
	}

	
	/**
	 * These overrides return false, while the base defaults return true.
	 */
	public boolean startDialog(String msgId) {

		dialogMessageId = msgId;
		dialog = true;
		return false;
	}

	public boolean advancedDialog() {
		dialog = true; 
		return false;
	}

	public boolean endDialog() {
		dialogMessageId = null;
		dialog = false; 
		return false;
	}

	
	public void clear() {
		// The message id is forgotten as well, so the repeat check in addReadFormats starts fresh.
		previousMsgId = "";
		super.clear();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/26 $";

}
