package mvx.dsp.common;

import mvx.app.common.Interactive;
import mvx.runtime.MvxPool;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * A display adapter: turns the display operations of a program into control and format records
 * sent through a BLComm (MEDSPAdapter for ME clients, BCIDSPAdapter for BCI).
 */
public interface IDSP {

	// lifecycle and channel
	void prep();

	void init(MvxPool pool, String formatName, Interactive WW, GenericDSP GDSP);

	MvxPool getPool();

	void setPool(MvxPool pool);

	void clear();

	void initComm(BLComm blComm);

	// display I/O
	String getSysRecordFormat(String name);

	void write(String formatList, String formats);

	void send(byte[] buffer);

	void sendControl(byte[] buffer);

	byte[] receive();

	// control records
	void unloadICFCMD(byte[] buffer);

	MvxRecord loadICFCMD();

	void unloadICFCTL(byte[] buffer);

	MvxRecord loadICFCTL();

	void unloadMEAFMT(byte[] buffer);

	MvxRecord loadMEAFMT();

	byte[] loadControlformat(int format);

	MvxRecord loadControlRecord(int format);

	void unloadControlformat(int format, byte[] byteBuff);

	void dumpControlformat(String name, byte[] byteBuff);

	// subfiles
	boolean addSFL(String format);

	boolean promptSFL(String format);

	void promptDataSFL(String format);

	void updateSFL(String format);

	void clearSFL(String format);

	void clearSFL(String format, int sflsze);

	boolean readSFL(String format);

	void readAllSFL(String format);

	// program and panel
	void prepareCall(String pgmname);

	void endProgram();

	void preparePanelHeading(String subfileRecordFormatName, String headerCommand, int nrOfHeaders,
			String subfileHeaderFormatName, String headerSplitterAttribute);

	void putHeading();

	void putMEACON();

	void putMEAFOT();

	// dialogs
	void startDialog();

	void advancedDialog();

	void endDialog();

	void startPrompt();

	void endPrompt();

	void showProgress(String progressID);

	void startText(MvxString PXOPT2);

	void endText();

	// focus and formats
	void writeFocus(String field);

	void writeSubfileFocus(String subfileName, String columnName, int rowNumber);

	void receiveFocus(byte[] focusInfo);

	/** Sends the panel sequence to the client; clients without panel sequences ignore it. */
	default void writePanelSequence(MvxString panelSequence) {
	}

	void writeDateFormat(MvxString dateFormat);
}
