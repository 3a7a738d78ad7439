package mvx.dsp.common;

import mvx.app.common.Interactive;
import mvx.dsp.common.bci.BCIDSPAdapter;
import mvx.dsp.common.movexExplorer.MEDSPAdapter;
import mvx.os.bci.BCIBuffer;
import mvx.os.movexExplorer.MEConstants;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Base of the generated display classes (tools.generator.dsp.DSPGen writes
 * "extends GenericDSP"). It holds the fields of the ME control records (MEAFMT, MEACON, MEAFOT)
 * shared with the display adapters, and gives access to the formats and fields of the display
 * through the metadata arrays the generated constructor hands in.
 */
public abstract class GenericDSP {

	/** Char mode of the display records: 1 = one EBCDIC byte a character, 0 = two bytes. */
	public static int charMode = MEConstants.MECHARMODE;

	/**
	 * fieldMetadata of a field: the decimals in bits 0-7, the length from bit 8, the index in
	 * mdbNames or arrayNames from bit 32, the element of the array from bit 44, then these flags.
	 */
	public static final long DATA_TYPE_CHAR = 0L;
	public static final long DATA_TYPE_NUMERIC = 1L << 59;
	public static final long FIELD_TYPE_ARRAY = 1L << 60;
	public static final long FIELD_TYPE_MDB = 1L << 61;
	public static final long FIELD_TYPE_LDA = 1L << 62;

	/**
	 * recFormats entry of a field: field index from bit 48, two-byte offset from bit 32, EBCDIC
	 * offset from bit 16, and in the low 16 bits its usage, numbered as the MI meta data does.
	 */
	public static final long INPUT = 0;
	public static final long OUTPUT = 1;
	public static final long BOTH = 2;
	public static final long HIDDEN = 3;
	public static final long PROTECTED = 4;
	public static final long CONTROL = 5;

	public Interactive WW;
	/** The record a format is loaded into and unloaded from. */
	protected MvxRecord formatBuffer = new MvxRecord(0);
	/** Row of lengthOfFormats for the char mode: 0 for char mode 1 (EBCDIC), 1 for two bytes. */
	protected int charModeIndex = charMode == 1 ? 0 : 1;

	private String[] formats;
	private String[] subfiles;
	private String[] controlFormats;
	private MvxPool pool;
	private String[] fieldNames;
	private long[] fieldMetadata;
	private long[][] recFormats;
	private String[] fieldMessageIds;
	/** The adapter to the client, set by initDSP. */
	private IDSP dsp;

	// Control record fields; generated formats that hold them use these.
	public MvxString X0RCID = new MvxString(8);
	public MvxString X0CMDX = new MvxString(10);
	public MvxString X0DATA = new MvxString(10);
	public MvxString MSG = new MvxString(132);
	public MvxString X0INDI = new MvxString(99);
	public MvxString X0FMT1 = new MvxString(8);
	public MvxString X0FMT2 = new MvxString(8);
	public MvxString X0FMT3 = new MvxString(8);
	public MvxString X0FMT4 = new MvxString(8);
	public MvxString X0FMT5 = new MvxString(8);
	// Panel sequence, option and cursor fields of the formats
	public MvxString WWPSEQ = new MvxString(10);
	public MvxString WWDSEQ = new MvxString(10);
	public MvxString WSOPT2 = new MvxString(2);
	public int WWQTTP;
	public int WWCLIN;
	public int WWCPOS;
	public int XBRRNA;
	public int X0CLIN;
	public int X0CPOS;
	public MvxString X0CDSP = new MvxString(10);
	public boolean PXIN93;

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
	 * formats: the 2-character suffixes of the record formats; subfiles and controlFormats: the
	 * suffix of each subfile and of its control format (null when none); fieldNames,
	 * fieldMessageIds, fieldMetadata: one entry a field; recFormats: one row a format, one entry a
	 * field of it in record order. mdbNames, arrayNames (named by index in fieldMetadata) and
	 * lengthOfFormats (the record lengths by charModeIndex) are read by the generated class itself.
	 */
	public GenericDSP(Interactive WW, String[] formats, String[] subfiles, String[] controlFormats, MvxPool pool,
			String[] fieldNames, String[] mdbNames, long[] fieldMetadata, long[][] recFormats, int[][] lengthOfFormats,
			String[] fieldMessageIds, String[] arrayNames) {
		this.WW = WW;
		this.formats = formats;
		this.subfiles = subfiles;
		this.controlFormats = controlFormats;
		this.pool = pool;
		this.fieldNames = fieldNames;
		this.fieldMetadata = fieldMetadata;
		this.recFormats = recFormats;
		this.fieldMessageIds = fieldMessageIds;
	}

	/** Without a program: the display's metadata only (as the generator reads it). */
	public GenericDSP(String[] formats, String[] subfiles, String[] controlFormats, MvxPool pool, String[] fieldNames,
			String[] mdbNames, long[] fieldMetadata, long[][] recFormats, int[][] lengthOfFormats,
			String[] fieldMessageIds, String[] arrayNames) {
		this(null, formats, subfiles, controlFormats, pool, fieldNames, mdbNames, fieldMetadata, recFormats,
				lengthOfFormats, fieldMessageIds, arrayNames);
	}

	/**
	 * The form of the classes generated in test mode. recordFormats gives the same layouts as
	 * text ("A10 CUNO 1,S3.0 CONO 11"); the metadata arrays carry what is read from them.
	 */
	public GenericDSP(String[] formats, String[] recordFormats, String[] subfiles, String[] controlFormats,
			MvxPool pool, String[] fieldNames, String[] mdbNames, long[] fieldMetadata, long[][] recFormats) {
		this(null, formats, subfiles, controlFormats, pool, fieldNames, mdbNames, fieldMetadata, recFormats, null,
				null, null);
	}

	/** The format library name: the format names without their 2-character suffix. */
	public abstract String formatName();

	/**
	 * Connects this display to the client channel: builds the adapter that fits it (BCIDSPAdapter
	 * for a BCIBuffer, MEDSPAdapter otherwise), then init and initComm on it, and tells the
	 * channel that the program starts (a BCI channel finds the program in its script).
	 */
	public void initDSP(BLComm blcomm) {
		dsp = blcomm instanceof BCIBuffer ? new BCIDSPAdapter() : new MEDSPAdapter();
		dsp.init(pool, formatName(), WW, this);
		dsp.initComm(blcomm);
		blcomm.init(WW.session);
	}

	/**
	 * The adapter to the client, for the display operations of the program: write (the control
	 * record naming the formats to read), send and receive (the formats, as load and unload of
	 * the display class give and take them), the subfile, dialog and focus commands.
	 */
	public IDSP getAdapter() {
		return dsp;
	}

	/** Preparations before the first display of a session (done by the adapter). */
	public void prep() {
		dsp.prep();
	}

	/** Tells the client that the program calls another program. */
	public void prepareCall(String pgmname) {
		dsp.prepareCall(pgmname);
	}

	/** Clears the fields held here; generated subclasses clear their own and call this. */
	public void clear() {
		X0RCID.clear();
		X0CMDX.clear();
		X0DATA.clear();
		MSG.clear();
		X0INDI.clear();
		X0FMT1.clear();
		X0FMT2.clear();
		X0FMT3.clear();
		X0FMT4.clear();
		X0FMT5.clear();
		WWPSEQ.clear();
		WWDSEQ.clear();
		WSOPT2.clear();
		WWQTTP = 0;
		WWCLIN = 0;
		WWCPOS = 0;
		XBRRNA = 0;
		X0CLIN = 0;
		X0CPOS = 0;
		X0CDSP.clear();
		PXIN93 = false;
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
		MvxRecord rec = new MvxRecord(buffer);
		rec.setCharMode(charMode);
		if (formatName == null) {
			MvxString id = new MvxString(8);
			rec.getStringAlfa(id);
			formatName = id.toStringRTrim();
		}
		KQLOG.C(KQLOG.C_DSPTRACE, label + " " + formatName + " length=" + buffer.length);
		int f = formatName.length() == 8 ? getRecFormatIndex(formatName.substring(6)) : -1;
		for (int i = 0; f >= 0 && i < getNrOfFieldsInRecFormat(f); i++) {
			String value;
			switch (getJavaDataType(f, i)) {
			case 0:
				value = "'" + getChar(rec, f, i) + "'";
				break;
			case 1:
				MvxString s = new MvxString(getLength(getFieldIndex(f, i)));
				getString(rec, s, f, i);
				value = "'" + s + "'";
				break;
			case 2:
				value = "" + getInt(rec, f, i);
				break;
			case 3:
				value = "" + getLong(rec, f, i);
				break;
			default:
				value = "" + getDouble(rec, f, i);
			}
			KQLOG.C(KQLOG.C_DSPTRACE, getFieldName(getFieldIndex(f, i)) + "=" + value);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Formats and fields

	/** Number of fields of the display. */
	public int getNumberOfFields() {
		return fieldNames.length;
	}

	public String getFieldName(int fieldIndex) {
		return fieldNames[fieldIndex];
	}

	/** Message id of the field, or null. */
	public String getMessageId(int fieldIndex) {
		return fieldMessageIds[fieldIndex];
	}

	/** Length of the field. */
	public int getLength(int fieldIndex) {
		return (int) (fieldMetadata[fieldIndex] >> 8 & 0xFFFFFF);
	}

	private int getDecimals(int fieldIndex) {
		return (int) (fieldMetadata[fieldIndex] & 0xFF);
	}

	/** Index of the record format named by its 2-character suffix, -1 if none. */
	public int getRecFormatIndex(String formatName) {
		for (int f = 0; f < formats.length; f++)
			if (formats[f].equals(formatName))
				return f;
		return -1;
	}

	/** The 2-character suffix of the format. */
	public String getFormatName(int formatIndex) {
		return formats[formatIndex];
	}

	/** Suffix of the subfile of the control format named by its suffix, null if none. */
	public String getSubFileExt(String formatName) {
		for (int i = 0; controlFormats != null && i < controlFormats.length; i++)
			if (controlFormats[i].equals(formatName))
				return subfiles[i];
		return null;
	}

	public int getNrOfFieldsInRecFormat(int formatIndex) {
		return recFormats[formatIndex].length;
	}

	/** Field index (as for getFieldName) of the i-th field of the format. */
	public int getFieldIndex(int formatIndex, int i) {
		return (int) (recFormats[formatIndex][i] >>> 48);
	}

	/** Position in the format of the named field, -1 if the format has none. */
	public int getIndexForFieldInFormat(int formatIndex, String fieldName) {
		for (int i = 0; i < recFormats[formatIndex].length; i++)
			if (fieldNames[getFieldIndex(formatIndex, i)].equals(fieldName))
				return i;
		return -1;
	}

	/**
	 * Java type of the i-th field of the format: 0 char, 1 MvxString, 2 int, 3 long, 4 double;
	 * the generator's rule: text of length 1 is a char, numbers with decimals are doubles, those
	 * of 10 digits or more longs.
	 */
	public int getJavaDataType(int formatIndex, int i) {
		int f = getFieldIndex(formatIndex, i);
		if ((fieldMetadata[f] & DATA_TYPE_NUMERIC) == 0)
			return getLength(f) == 1 ? 0 : 1;
		if (getDecimals(f) != 0)
			return 4;
		return getLength(f) < 10 ? 2 : 3;
	}

	/** Display usage of the i-th field of the format (INPUT, OUTPUT, BOTH, HIDDEN, ...). */
	public int getDisplayFieldType(int formatIndex, int i) {
		return (int) (recFormats[formatIndex][i] & 0xFFFF);
	}

	/** Puts the pointer of rec on the i-th field of the format, at its offset in the char mode. */
	private int position(MvxRecord rec, int formatIndex, int i) {
		rec.bufferPointer = (int) (recFormats[formatIndex][i] >>> (charModeIndex == 0 ? 16 : 32) & 0xFFFF);
		return getFieldIndex(formatIndex, i);
	}

	// ---------------------------------------------------------------------------------------
	// Values of the i-th field of a format in a record

	public char getChar(MvxRecord rec, int formatIndex, int i) {
		position(rec, formatIndex, i);
		return rec.getCharAlfa();
	}

	public void getString(MvxRecord rec, MvxString dest, int formatIndex, int i) {
		position(rec, formatIndex, i);
		rec.getStringAlfa(dest);
	}

	public int getInt(MvxRecord rec, int formatIndex, int i) {
		return rec.getIntZoned(getLength(position(rec, formatIndex, i)));
	}

	public long getLong(MvxRecord rec, int formatIndex, int i) {
		return rec.getLongZoned(getLength(position(rec, formatIndex, i)));
	}

	public double getDouble(MvxRecord rec, int formatIndex, int i) {
		int f = position(rec, formatIndex, i);
		return rec.getDoubleZoned(getLength(f), getDecimals(f));
	}

	public void set(MvxRecord rec, char value, int formatIndex, int i) {
		position(rec, formatIndex, i);
		rec.setAlfa(value);
	}

	public void set(MvxRecord rec, MvxString value, int formatIndex, int i) {
		position(rec, formatIndex, i);
		rec.setAlfa(value);
	}

	public void set(MvxRecord rec, int value, int formatIndex, int i) {
		rec.setZoned(value, getLength(position(rec, formatIndex, i)));
	}

	public void set(MvxRecord rec, long value, int formatIndex, int i) {
		rec.setZoned(value, getLength(position(rec, formatIndex, i)));
	}

	public void set(MvxRecord rec, double value, int formatIndex, int i) {
		int f = position(rec, formatIndex, i);
		rec.setZoned(value, getLength(f), getDecimals(f));
	}

	/** The function key stored in the i-th field of the format. */
	public char getPXFKEY(MvxRecord rec, int formatIndex, int i) {
		position(rec, formatIndex, i);
		return getPXFKEY(rec);
	}

	public void setPXFKEY(MvxRecord rec, char pxfkey, int formatIndex, int i) {
		position(rec, formatIndex, i);
		setPXFKEY(pxfkey, rec);
	}

	/**
	 * The function key at the pointer, as the display adapters read it: one raw byte, in the
	 * two-byte char mode the second of the two.
	 */
	protected char getPXFKEY(MvxRecord rec) {
		if (charModeIndex == 1)
			rec.bufferPointer++;
		return (char) (rec.buffer[rec.bufferPointer++] & 0xff);
	}

	protected void setPXFKEY(char pxfkey, MvxRecord rec) {
		if (charModeIndex == 1)
			rec.bufferPointer++;
		rec.buffer[rec.bufferPointer++] = (byte) pxfkey;
	}
}
