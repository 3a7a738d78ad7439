package mvx.dsp.common;

import mvx.os.movexExplorer.MEConstants;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Base of the generated display classes (tools.generator.dsp.DSPGen writes
 * "extends GenericDSP"). It holds the fields of the ME control records (MEAFMT, MEACON, MEAFOT)
 * shared with the display adapters, and gives access to the formats and fields of the display.
 */
public abstract class GenericDSP {

	/** Char mode of the display records: 1 = one EBCDIC byte a character, 0 = two bytes. */
	public static int charMode = MEConstants.MECHARMODE;

	// MEAFMT fields
	public int Z9POS;
	public int Z9LEN;
	public MvxString Z9SFLD = new MvxString(10);
	public MvxString Z9PFLD = new MvxString(10);
	public char Z9ADJU = ' ';
	public MvxString Z9HFLD = new MvxString(10);
	public MvxString Z9MSGF = new MvxString(10);
	public char Z9HTYP = ' ';

	// MEACON fields
	public int Z9CCOL;
	public MvxString Z9CVIS = new MvxString(20);
	public MvxString Z9CRW = new MvxString(20);
	public MvxString Z9CINV = new MvxString(20);
	public MvxString Z9CRI = new MvxString(20);
	public MvxString Z9CHI = new MvxString(20);

	// MEAFOT fields
	public int Z9FCOL;
	public MvxString Z9FOT1 = new MvxString(10);
	public MvxString Z9FOT2 = new MvxString(10);
	public MvxString Z9FOT3 = new MvxString(10);
	public MvxString Z9FOTF = new MvxString(10);

	/** Field that had the focus on the client, as received with the last reply; null if none. */
	public String focusField = null;

	/**
	 * Connects this display to the client channel: builds the adapter that fits it (BCIDSPAdapter
	 * for a BCIBuffer, MEDSPAdapter otherwise), then init and initComm on it.
	 */
	public void initDSP(BLComm blcomm) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Preparations before the first display of a session (done by the adapter). */
	public void prep() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Tells the client that the program calls another program. */
	public void prepareCall(String pgmname) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Clears the control record fields; generated subclasses clear their own and call this. */
	public void clear() {
		Z9POS = 0;
		Z9LEN = 0;
		Z9SFLD.clear();
		Z9PFLD.clear();
		Z9ADJU = ' ';
		Z9HFLD.clear();
		Z9MSGF.clear();
		Z9HTYP = ' ';
		Z9CCOL = 0;
		Z9CVIS.clear();
		Z9CRW.clear();
		Z9CINV.clear();
		Z9CRI.clear();
		Z9CHI.clear();
		Z9FCOL = 0;
		Z9FOT1.clear();
		Z9FOT2.clear();
		Z9FOT3.clear();
		Z9FOTF.clear();
		focusField = null;
	}

	/** Logs the fields of a record sent or received; formatName null = taken from the record. */
	public void dumpFormat(byte[] buffer, String formatName, String label) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	// ---------------------------------------------------------------------------------------
	// Formats and fields

	/** Number of fields of the display. */
	public int getNumberOfFields() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public String getFieldName(int fieldIndex) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Message id of the field, or null. */
	public String getMessageId(int fieldIndex) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Length of the field. */
	public int getLength(int fieldIndex) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Index of the record format named by its 2-character suffix. */
	public int getRecFormatIndex(String formatName) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public String getFormatName(int formatIndex) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Subfile extension of the record format. */
	public String getSubFileExt(String formatName) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getNrOfFieldsInRecFormat(int formatIndex) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Field index (as for getFieldName) of the i-th field of the format. */
	public int getFieldIndex(int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Position in the format of the named field. */
	public int getIndexForFieldInFormat(int formatIndex, String fieldName) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Java type of the i-th field of the format: 0 char, 1 MvxString, 2 int, 3 long, 4 double. */
	public int getJavaDataType(int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Display usage of the i-th field of the format (both, hidden, input, output, ...). */
	public int getDisplayFieldType(int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	// ---------------------------------------------------------------------------------------
	// Values of the i-th field of a format in a record

	public char getChar(MvxRecord rec, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void getString(MvxRecord rec, MvxString dest, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getInt(MvxRecord rec, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public long getLong(MvxRecord rec, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public double getDouble(MvxRecord rec, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void set(MvxRecord rec, char value, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void set(MvxRecord rec, MvxString value, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void set(MvxRecord rec, int value, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void set(MvxRecord rec, long value, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void set(MvxRecord rec, double value, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** The function key stored in the i-th field of the format. */
	public char getPXFKEY(MvxRecord rec, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void setPXFKEY(MvxRecord rec, char pxfkey, int formatIndex, int i) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
