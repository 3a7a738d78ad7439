package mvx.db.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;

import mvx.db.sql.DescriptionProvider;
import mvx.runtime.MvxPool;
import mvx.util.MvxString;

/**
 * The description of a record file: its record formats (RF), fields, logical files (lf) with
 * their keys and select/omit criteria. Generated subclasses mvx.db.def.d&lt;TABLE&gt; (and
 * OSSGenDef) call init from their constructor; a generated subclass may then fill the optional
 * protected fields (file description, unique lfs, joins, inner tables ...).
 * <p>
 * Record layout: the fields of a record format lie one after the other from offset 0. A char
 * field (type 0) takes 2 bytes a char (UTF-16 big endian, blank = 00 20), a decimal field
 * (type 1) is packed decimal of length/2+1 bytes (last nibble the sign: D or B negative, other
 * values positive), a blob field (type 3) takes length bytes (4-byte big-endian length, itself
 * included, then the data).
 * <p>
 * A key is the key fields of an lf one after the other, each in its record layout. Field
 * getters take (field, lf), key getters take (lf, key field); getFieldByteLength takes
 * (lf, field). An lf outside 0..getNrOfLFs()-1 (sort option lfs) uses the fields and keys of
 * lf 0.
 * <p>
 * init arguments:
 * <ul>
 * <li>fields[rf][f] = ((long) type &lt;&lt; 40) | ((long) decimals &lt;&lt; 32) | length
 * (length in chars, digits or blob bytes)</li>
 * <li>names[rf][f] field names (with the 2-char prefix), fieldHeadings[rf][f] (may be null)</li>
 * <li>keys[lf][i] the field index of key field i, plus KEY_DESCENDING when it sorts
 * descending</li>
 * <li>recordSize[rf] (may be null: computed), pos[lf] the record format of lf, lfNames[lf]</li>
 * <li>selectOmits[lf][i] = field &lt;&lt; 16 | operator &lt;&lt; 2 | group, with the
 * operator one of SO_EQ .. SO_LIKE and group SO_AND (continues the group before),
 * SO_OMIT or SO_SELECT (starts a group); selectOmitValues[lf][i] the value as text. Both may be
 * null. Groups are evaluated as on the AS/400: the first group that matches decides; when none
 * does, the record is taken if the last group is an omit group.</li>
 * <li>RR: the last field of the record is the TSTM field (52 bytes of session id);
 * dynamicJoin: a join built at run time (read as a whole into RAM).</li>
 * </ul>
 */
public class GenericDef
{
	public static final int TYPE_CHAR = 0;
	public static final int TYPE_DECIMAL = 1;
	public static final int TYPE_BLOB = 3;

	/** Flag in keys[lf][i]: the key field sorts descending. */
	public static final int KEY_DESCENDING = 0x10000;

	/** Select/omit operators (bits of the RAM selection metadata). */
	public static final int SO_EQ = 0;
	public static final int SO_NE = 1;
	public static final int SO_LT = 2;
	public static final int SO_LE = 4;
	public static final int SO_GT = 8;
	public static final int SO_GE = 16;
	public static final int SO_LIKE = 32;

	/** Select/omit group codes. */
	public static final int SO_AND = 0;
	public static final int SO_OMIT = 1;
	public static final int SO_SELECT = 2;

	/** Logical file names by lf. */
	public String[] lfNames;

	/** Key fields by lf (see KEY_DESCENDING). */
	public int[][] keys;

	protected long[][] fields;
	protected String[][] names;
	protected String[][] fieldHeadings;
	protected int[] recordSize;
	protected int[] pos;
	protected int[][] selectOmits;
	protected String[][] selectOmitValues;
	protected boolean RR;
	protected boolean dynamicJoin;

	// Optional parts a generated subclass may set after init.

	/** Text describing the file. */
	protected String fileDescription = "";

	/** Unique lfs; null means lf 0 only. */
	protected boolean[] unique = null;

	/** Number of key fields getKey(lf) uses, by lf; null means all. */
	protected int[] standardKeys = null;

	/** Tables of a join lf, by lf; null (or a null entry) for no join. */
	protected String[][] joinTables = null;

	/** Table of each field of a join lf, [lf][field]; null entries mean the first join table. */
	protected String[][] fieldTables = null;

	/** SQL condition joining the tables of a join lf ("T1.F1 = T2.F2 AND ..."), by lf. */
	protected String[] joinConditions = null;

	/** Table of each record format of a multi-format file, by rf; null means the part name. */
	protected String[] innerTables = null;

	/** SQL condition of an lf replacing the one built from selectOmits, by lf (null: built). */
	protected String[] selectOmitConds = null;

	/** Key field names in each record format, [lf][rf][key field]; null means getKeyName. */
	protected String[][][] rfKeyNames = null;

	// Derived in init.
	private int[][] offsets;
	private int[][] byteLengths;
	private int[][] keyOffsets;
	private int lmtsIndex = -1;
	private int tstmIndex = -1;
	private MvxPool pool = null;
	private ArrayList[] soTerms = null;

	private static final int[] NO_KEYS = new int[0];

	public GenericDef()
	{
	}

	/**
	 * Sets the description; see the class comment for the arguments.
	 */
	protected void init(long[][] fields, String[][] names, String[][] fieldHeadings, int[][] keys,
			int[] recordSize, int[] pos, String[] lfNames, int[][] selectOmits,
			String[][] selectOmitValues, boolean RR, boolean dynamicJoin)
	{
		this.fields = fields;
		this.names = names;
		this.fieldHeadings = fieldHeadings;
		this.keys = keys;
		this.recordSize = recordSize;
		this.pos = pos;
		this.lfNames = lfNames;
		this.selectOmits = selectOmits;
		this.selectOmitValues = selectOmitValues;
		this.RR = RR;
		this.dynamicJoin = dynamicJoin;

		offsets = new int[fields.length][];
		byteLengths = new int[fields.length][];
		for (int rf = 0; rf < fields.length; rf++) {
			int n = fields[rf].length;
			offsets[rf] = new int[n];
			byteLengths[rf] = new int[n];
			int offset = 0;
			for (int f = 0; f < n; f++) {
				offsets[rf][f] = offset;
				byteLengths[rf][f] = byteLength(type(fields[rf][f]), length(fields[rf][f]));
				offset += byteLengths[rf][f];
			}
		}
		int nrOfLFs = lfNames.length;
		keyOffsets = new int[nrOfLFs][];
		for (int lf = 0; lf < nrOfLFs; lf++) {
			int[] k = keysOf(lf);
			keyOffsets[lf] = new int[k.length + 1];
			for (int i = 0; i < k.length; i++)
				keyOffsets[lf][i + 1] = keyOffsets[lf][i] + getFieldByteLength(lf, k[i] & 0xFFFF);
		}
		lmtsIndex = -1;
		tstmIndex = -1;
		if (fields.length > 0) {
			int n = fields[0].length;
			for (int f = 0; f < n; f++) {
				String name = nameOf(0, f);
				if (name.endsWith("LMTS") && type(fields[0][f]) == TYPE_DECIMAL)
					lmtsIndex = f;
				if (name.endsWith("TSTM"))
					tstmIndex = f;
			}
			if (RR && tstmIndex < 0 && n > 0)
				tstmIndex = n - 1;
		}
		if (!RR)
			tstmIndex = -1;
		soTerms = new ArrayList[nrOfLFs];
	}

	// ---------------------------------------------------------------- layout helpers

	private static int type(long field)
	{
		return (int) ((field >> 40) & 0xFF);
	}

	private static int decimals(long field)
	{
		return (int) ((field >> 32) & 0xFF);
	}

	private static int length(long field)
	{
		return (int) (field & 0xFFFFFFFFL);
	}

	private static int byteLength(int type, int length)
	{
		switch (type) {
		case TYPE_CHAR:
			return 2 * length;
		case TYPE_DECIMAL:
			return length / 2 + 1;
		default:
			return length;
		}
	}

	/** The record format of lf. */
	private int rfOf(int lf)
	{
		if (lf < 0 || lf >= lfNames.length || pos == null || lf >= pos.length)
			return 0;
		return pos[lf];
	}

	/** lf itself, or 0 when it is not one of the described lfs. */
	private int lfOf(int lf)
	{
		return lf < 0 || lf >= lfNames.length ? 0 : lf;
	}

	private int[] keysOf(int lf)
	{
		lf = lfOf(lf);
		if (keys == null || lf >= keys.length || keys[lf] == null)
			return NO_KEYS;
		return keys[lf];
	}

	private String nameOf(int rf, int f)
	{
		if (names == null || rf >= names.length || names[rf] == null || f >= names[rf].length
				|| names[rf][f] == null)
			return "";
		return names[rf][f];
	}

	// ---------------------------------------------------------------- fields

	public int getNrOfFields(int lf)
	{
		return fields[rfOf(lf)].length;
	}

	public String getFieldName(int f, int lf)
	{
		return nameOf(rfOf(lf), f);
	}

	/**
	 * The index of the field called name in the record format of lf, -1 when there is none.
	 */
	public int getFieldIndex(String name, int lf)
	{
		if (name == null)
			return -1;
		int rf = rfOf(lf);
		String[] n = names == null || rf >= names.length ? null : names[rf];
		if (n == null)
			return -1;
		for (int i = 0; i < n.length; i++)
			if (name.equals(n[i]))
				return i;
		String trimmed = name.trim();
		if (!trimmed.equals(name))
			return getFieldIndex(trimmed, lf);
		return -1;
	}

	public int getFieldType(int f, int lf)
	{
		return type(fields[rfOf(lf)][f]);
	}

	public int getFieldLength(int f, int lf)
	{
		return length(fields[rfOf(lf)][f]);
	}

	public int getFieldNrOfDecimals(int f, int lf)
	{
		return decimals(fields[rfOf(lf)][f]);
	}

	public int getFieldOffset(int f, int lf)
	{
		return offsets[rfOf(lf)][f];
	}

	/**
	 * The number of bytes field f takes in the record. Note the argument order (lf first).
	 */
	public int getFieldByteLength(int lf, int f)
	{
		return byteLengths[rfOf(lf)][f];
	}

	public String getFieldHeading(int f, int lf)
	{
		int rf = rfOf(lf);
		if (fieldHeadings == null || rf >= fieldHeadings.length || fieldHeadings[rf] == null
				|| f >= fieldHeadings[rf].length)
			return null;
		return fieldHeadings[rf][f];
	}

	public int getRecordSize(int lf)
	{
		int rf = rfOf(lf);
		if (recordSize != null && rf < recordSize.length && recordSize[rf] > 0)
			return recordSize[rf];
		int n = fields[rf].length;
		return n == 0 ? 0 : offsets[rf][n - 1] + byteLengths[rf][n - 1];
	}

	/**
	 * The 2-char column prefix of the table (taken from the first field name).
	 */
	public String getPrefix()
	{
		String name = nameOf(0, 0);
		return name.length() < 2 ? name : name.substring(0, 2);
	}

	/** The field names of the record format of lf. */
	public String[] getNames(int lf)
	{
		int rf = rfOf(lf);
		if (names == null || rf >= names.length || names[rf] == null)
			return new String[0];
		return names[rf];
	}

	public int getNumberOfBlobs(int lf)
	{
		long[] f = fields[rfOf(lf)];
		int n = 0;
		for (int i = 0; i < f.length; i++)
			if (type(f[i]) == TYPE_BLOB)
				n++;
		return n;
	}

	/**
	 * The index of the last-modified timestamp field (LMTS, 18 digits of milliseconds) in lf 0,
	 * -1 when there is none.
	 */
	public int getLMTSIndex()
	{
		return lmtsIndex;
	}

	/**
	 * The index of the TSTM field (session id of the writer) of an RR file, -1 for other files.
	 */
	public int getTSTMIndex()
	{
		return tstmIndex;
	}

	/**
	 * The table field f of lf comes from: for a join lf its table, otherwise the part name.
	 */
	public String getTableNameForField(int f, int lf)
	{
		if (isJoinFile(lf)) {
			if (fieldTables != null && lf < fieldTables.length && fieldTables[lf] != null
					&& f < fieldTables[lf].length && fieldTables[lf][f] != null)
				return fieldTables[lf][f];
			return joinTables[lf][0];
		}
		return getPartName();
	}

	// ---------------------------------------------------------------- keys

	public int getNrOfKeysInLF(int lf)
	{
		return keysOf(lf).length;
	}

	/** The number of key fields getKey(lf) uses. */
	public int getNrOfStandardKeys(int lf)
	{
		if (standardKeys != null && lf >= 0 && lf < standardKeys.length)
			return standardKeys[lf];
		return getNrOfKeysInLF(lf);
	}

	/**
	 * The number of key fields of lf that a key of keyByteLen bytes holds in full.
	 */
	public int getNrOfKeyFields(int keyByteLen, int lf)
	{
		int[] ko = keyOffsets[lfOf(lf)];
		int n = 0;
		while (n + 1 < ko.length && ko[n + 1] <= keyByteLen)
			n++;
		return n;
	}

	/** The bytes of the first n key fields of lf. */
	public int getKeyNrOfBytes(int lf, int n)
	{
		int[] ko = keyOffsets[lfOf(lf)];
		if (n < 0)
			n = 0;
		if (n >= ko.length)
			n = ko.length - 1;
		return ko[n];
	}

	public int getFullKeyLength(int lf)
	{
		int[] ko = keyOffsets[lfOf(lf)];
		return ko[ko.length - 1];
	}

	public boolean isFullKey(byte[] key, int lf)
	{
		return key != null && key.length >= getFullKeyLength(lf);
	}

	/** The field index of key field i of lf. */
	public int getKeyPtr(int lf, int i)
	{
		return keysOf(lf)[i] & 0xFFFF;
	}

	public String getKeyName(int lf, int i)
	{
		return getFieldName(getKeyPtr(lf, i), lf);
	}

	/**
	 * The name of key field i of lf in record format rf of a multi-format file.
	 */
	public String getnRFKeyName(int lf, int i, int rf)
	{
		if (rfKeyNames != null && lf >= 0 && lf < rfKeyNames.length && rfKeyNames[lf] != null
				&& rf >= 0 && rf < rfKeyNames[lf].length && rfKeyNames[lf][rf] != null
				&& i < rfKeyNames[lf][rf].length)
			return rfKeyNames[lf][rf][i];
		return getKeyName(lf, i);
	}

	/**
	 * The name of field f of lf in record format rf of a multi-format file: the field of rf named
	 * alike after the 2-char prefix; null when rf has none.
	 */
	public String getnRFFieldName(int f, int lf, int rf)
	{
		String name = getFieldName(f, lf);
		if (rf < 0 || rf >= fields.length || rf == rfOf(lf))
			return name;
		for (int i = 0; i < fields[rf].length; i++) {
			String n = nameOf(rf, i);
			if (n.length() > 2 && name.length() > 2 && n.substring(2).equals(name.substring(2)))
				return n;
		}
		return null;
	}

	public int getKeyType(int lf, int i)
	{
		return getFieldType(getKeyPtr(lf, i), lf);
	}

	public int getKeyLength(int lf, int i)
	{
		return getFieldLength(getKeyPtr(lf, i), lf);
	}

	public int getKeyNrOfDecimals(int lf, int i)
	{
		return getFieldNrOfDecimals(getKeyPtr(lf, i), lf);
	}

	/** The offset of key field i in a key of lf. */
	public int getKeyOffset(int lf, int i)
	{
		return keyOffsets[lfOf(lf)][i];
	}

	/** 0 ascending, 1 descending. */
	public int getKeySortorder(int lf, int i)
	{
		return (keysOf(lf)[i] & KEY_DESCENDING) != 0 ? 1 : 0;
	}

	public String getKeyHeading(int lf, int i)
	{
		return getFieldHeading(getKeyPtr(lf, i), lf);
	}

	public boolean isKeyField(int lf, int f)
	{
		int[] k = keysOf(lf);
		for (int i = 0; i < k.length; i++)
			if ((k[i] & 0xFFFF) == f)
				return true;
		return false;
	}

	public boolean isUnique(int lf)
	{
		if (lf < 0 || lf >= lfNames.length)
			return false;
		if (unique == null)
			return lf == 0;
		return lf < unique.length && unique[lf];
	}

	/** The name of the first unique lf, null when there is none. */
	public String getUniqueLf()
	{
		for (int lf = 0; lf < lfNames.length; lf++)
			if (isUnique(lf))
				return lfNames[lf];
		return null;
	}

	/**
	 * Copies the key fields of lf from record rec into key (as far as key holds them). Positive
	 * packed signs become F.
	 */
	public void getUniqueKeyFromRec(byte[] rec, int lf, byte[] key)
	{
		int[] k = keysOf(lf);
		for (int i = 0; i < k.length; i++) {
			int f = k[i] & 0xFFFF;
			int from = getFieldOffset(f, lf);
			int to = getKeyOffset(lf, i);
			int len = getFieldByteLength(lf, f);
			len = Math.min(len, Math.min(key.length - to, rec.length - from));
			if (len <= 0)
				break;
			System.arraycopy(rec, from, key, to, len);
			if (getFieldType(f, lf) == TYPE_DECIMAL && len == getFieldByteLength(lf, f)) {
				int last = to + len - 1;
				int sign = key[last] & 0x0F;
				if (sign != 0x0D && sign != 0x0B)
					key[last] |= 0x0F;
			}
		}
	}

	/** "NAME = 'value' ..." for the key fields key holds in full. */
	public String getKeyString(int lf, byte[] key)
	{
		StringBuffer sb = new StringBuffer();
		if (key == null)
			return "";
		int n = getNrOfKeyFields(key.length, lf);
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(getKeyName(lf, i)).append(" = '")
				.append(valueString(key, getKeyOffset(lf, i), getKeyPtr(lf, i), lf)).append('\'');
		}
		return sb.toString();
	}

	public static String getKeyString(GenericDef def, int lf, byte[] key)
	{
		return def.getKeyString(lf, key);
	}

	/**
	 * Writes "NAME='value' ..." for the key fields of lf into out (cleared first). A field whose
	 * mask bytes are all 0 (not part of the key) shows as NAME=*; a null mask masks nothing.
	 */
	public static void getKeyString(MvxString out, GenericDef def, int lf, byte[] key, byte[] mask)
	{
		out.clear();
		if (key == null)
			return;
		int n = def.getNrOfKeyFields(key.length, lf);
		for (int i = 0; i < n; i++) {
			int f = def.getKeyPtr(lf, i);
			int offset = def.getKeyOffset(lf, i);
			if (i > 0)
				out.append(' ');
			out.append(def.getKeyName(lf, i));
			out.append('=');
			boolean masked = mask != null;
			for (int j = offset; masked && j < offset + def.getFieldByteLength(lf, f); j++)
				if (j >= mask.length || mask[j] != 0)
					masked = false;
			if (masked)
				out.append('*');
			else
				out.append('\'' + def.valueString(key, offset, f, lf) + '\'');
		}
	}

	/** The value of field f of lf stored at offset of b, as text. */
	private String valueString(byte[] b, int offset, int f, int lf)
	{
		switch (getFieldType(f, lf)) {
		case TYPE_CHAR:
			return rtrim(chars(b, offset, getFieldLength(f, lf), false));
		case TYPE_DECIMAL:
			return unpack(b, offset, getFieldByteLength(lf, f), getFieldNrOfDecimals(f, lf))
				.toPlainString();
		default:
			return "BLOB";
		}
	}

	// ---------------------------------------------------------------- logical files

	public int getNrOfLFs()
	{
		return lfNames.length;
	}

	public String getLFName(int lf)
	{
		return lf >= 0 && lf < lfNames.length ? lfNames[lf] : null;
	}

	/** The index of lf name lf, -1 when there is none. */
	public int getLFNumber(String lf)
	{
		if (lf == null)
			return -1;
		for (int i = 0; i < lfNames.length; i++)
			if (lf.equals(lfNames[i]))
				return i;
		return -1;
	}

	public boolean isJoinFile(int lf)
	{
		return joinTables != null && lf >= 0 && lf < joinTables.length && joinTables[lf] != null
			&& joinTables[lf].length > 0;
	}

	/** The tables of join lf (a copy); empty when lf is no join. */
	public String[] getJoinTables(int lf)
	{
		if (!isJoinFile(lf))
			return new String[0];
		return (String[]) joinTables[lf].clone();
	}

	/** The condition joining the tables of join lf, null when there is none. */
	public String getJoinCondition(int lf)
	{
		if (joinConditions == null || !isJoinFile(lf) || lf >= joinConditions.length)
			return null;
		return joinConditions[lf];
	}

	public boolean isSelectOmit(int lf)
	{
		if (lf < 0 || lf >= lfNames.length)
			return false;
		return (selectOmitConds != null && lf < selectOmitConds.length
				&& selectOmitConds[lf] != null)
			|| getNrOfSelectOmits(lf) > 0;
	}

	public int getNrOfSelectOmits(int lf)
	{
		if (selectOmits == null || lf < 0 || lf >= selectOmits.length || selectOmits[lf] == null)
			return 0;
		return selectOmits[lf].length;
	}

	/** How criterion i joins the one before: 0 AND (same group), 2 OR (a new group). */
	public int getSelectOmitAndOrOr(int lf, int i)
	{
		return (selectOmits[lf][i] & 0x3) == SO_AND ? 0 : 2;
	}

	public int getSelectOmitFieldIndex(int lf, int i)
	{
		return (selectOmits[lf][i] >> 16) & 0xFFFF;
	}

	/** SO_EQ .. SO_LIKE. */
	public int getSelectOmitOperator(int lf, int i)
	{
		return (selectOmits[lf][i] >> 2) & 0x3F;
	}

	/**
	 * The value of criterion i of lf for field f, as SQL text without quotes (quotes in a char
	 * value doubled).
	 */
	public String getSelectOmitValue(int lf, int i, int f)
	{
		String v = soValue(lf, i);
		if (getFieldType(f, lf) == TYPE_CHAR)
			return v.replaceAll("'", "''");
		return v.trim();
	}

	private String soValue(int lf, int i)
	{
		if (selectOmitValues == null || lf >= selectOmitValues.length
				|| selectOmitValues[lf] == null || i >= selectOmitValues[lf].length
				|| selectOmitValues[lf][i] == null)
			return "";
		return selectOmitValues[lf][i];
	}

	/**
	 * The select/omit condition of lf as SQL, null when lf has none.
	 */
	public String getSelectOmitCond(int lf)
	{
		if (lf < 0 || lf >= lfNames.length)
			return null;
		if (selectOmitConds != null && lf < selectOmitConds.length && selectOmitConds[lf] != null)
			return selectOmitConds[lf];
		if (getNrOfSelectOmits(lf) == 0)
			return null;
		return termsToSql(soTerms(lf), lf);
	}

	/**
	 * The select/omit criteria of lf as RAM selection metadata (a new array): one entry per
	 * comparison, field &lt;&lt; 16 | operator &lt;&lt; 2 | group, where each OR group starts
	 * with SO_SELECT and goes on with SO_AND. Empty when the criteria take every record.
	 */
	public int[] getSelectOmitMetadataS(int lf)
	{
		return toMetadata(soTerms(lf), null, this, lf);
	}

	/** The value of entry i of getSelectOmitMetadataS(lf), in the field's record layout. */
	public byte[] getSelectOmitBufferS(int lf, int i)
	{
		ArrayList values = new ArrayList();
		toMetadata(soTerms(lf), values, this, lf);
		return (byte[]) values.get(i);
	}

	/**
	 * The select/omit criteria of lf as OR-ed AND terms of Cond, built once.
	 */
	private synchronized ArrayList soTerms(int lf)
	{
		lf = lfOf(lf);
		if (soTerms[lf] != null)
			return soTerms[lf];
		int n = getNrOfSelectOmits(lf);
		ArrayList groups = new ArrayList();
		ArrayList kinds = new ArrayList();
		ArrayList group = null;
		for (int i = 0; i < n; i++) {
			int e = selectOmits[lf][i];
			int code = e & 0x3;
			if (group == null || code != SO_AND) {
				group = new ArrayList();
				groups.add(group);
				kinds.add(Boolean.valueOf(code == SO_OMIT));
			}
			group.add(new Cond((e >> 16) & 0xFFFF, opChar((e >> 2) & 0x3F),
				new String[] { soValue(lf, i) }, false));
		}
		soTerms[lf] = asTerms(groups, kinds);
		return soTerms[lf];
	}

	/**
	 * Turns AS/400 select/omit groups (AND-ed Cond lists; omit[i] true for an omit group) into
	 * OR-ed AND terms: the first group that matches decides, and when none matches the record is
	 * taken only if the last group omits.
	 */
	private static ArrayList asTerms(ArrayList groups, ArrayList omit)
	{
		ArrayList acc = new ArrayList();
		int n = groups.size();
		if (n == 0)
			return acc;
		if (((Boolean) omit.get(n - 1)).booleanValue())
			acc.add(new ArrayList());
		for (int g = n - 1; g >= 0; g--) {
			ArrayList group = (ArrayList) groups.get(g);
			if (((Boolean) omit.get(g)).booleanValue()) {
				ArrayList negated = new ArrayList();
				for (int i = 0; i < group.size(); i++) {
					ArrayList t = new ArrayList();
					t.add(((Cond) group.get(i)).negate());
					negated.add(t);
				}
				acc = and(negated, acc);
			} else {
				ArrayList next = new ArrayList();
				next.add(group);
				next.addAll(acc);
				acc = next;
			}
		}
		return acc;
	}

	/**
	 * Builds the SQL condition of OR-ed AND terms on the fields of lf.
	 */
	private String termsToSql(ArrayList terms, int lf)
	{
		int n = getNrOfFields(lf);
		boolean[] numeric = new boolean[n];
		for (int f = 0; f < n; f++)
			numeric[f] = getFieldType(f, lf) == TYPE_DECIMAL;
		return termsToSql(terms, getNames(lf), numeric);
	}

	/**
	 * Builds the SQL condition of OR-ed AND terms whose Cond.field indexes names and numeric.
	 */
	private static String termsToSql(ArrayList terms, String[] names, boolean[] numeric)
	{
		if (terms.isEmpty())
			return "1 = 0";
		StringBuffer sb = new StringBuffer();
		for (int t = 0; t < terms.size(); t++) {
			ArrayList term = (ArrayList) terms.get(t);
			if (term.isEmpty())
				return null;
			if (t > 0)
				sb.append(" OR ");
			sb.append('(');
			for (int i = 0; i < term.size(); i++) {
				if (i > 0)
					sb.append(" AND ");
				Cond c = (Cond) term.get(i);
				sb.append(sqlComparison(names[c.field], sqlOperator(c.op), c.values[0], numeric[c.field],
					c.not));
			}
			sb.append(')');
		}
		return sb.toString();
	}

	private static String sqlComparison(String name, String op, String value, boolean numeric,
			boolean not)
	{
		String literal;
		if (numeric && isNumber(value))
			literal = value.trim();
		else
			literal = "'" + value.replaceAll("'", "''") + "'";
		String s = name + " " + op + " " + literal;
		return not ? "NOT (" + s + ")" : s;
	}

	private static boolean isNumber(String value)
	{
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The SQL comparison of a scan operator code (DALSubTask.resolveScan). */
	public static String sqlOperator(char op)
	{
		switch (op) {
		case '1':
		case 'B':
			return "<>";
		case '2':
		case 'C':
			return "LIKE";
		case '3':
		case 'D':
			return ">";
		case '4':
		case 'E':
			return ">=";
		case '5':
		case 'F':
			return "<";
		case '6':
		case 'G':
			return "<=";
		default:
			return "=";
		}
	}

	/**
	 * Builds the SQL condition of sort-option criteria (CSYSOR): per criterion its type ('S'
	 * select and 'O' omit start a group, anything else ANDs with the criterion before), field
	 * name, operator (EQ, NE, GT, GE, LT, LE, NG, NL, LK or an SQL operator) and value. Null
	 * when there are no criteria.
	 */
	public String getSelectOmitSql(char[] types, String[] fields, String[] operators,
			String[] values)
	{
		if (fields == null || fields.length == 0)
			return null;
		ArrayList groups = new ArrayList();
		ArrayList kinds = new ArrayList();
		ArrayList group = null;
		String[] names = new String[fields.length];
		boolean[] numeric = new boolean[fields.length];
		for (int i = 0; i < fields.length; i++) {
			char type = types != null && i < types.length ? Character.toUpperCase(types[i]) : ' ';
			if (group == null || type == 'S' || type == 'O') {
				group = new ArrayList();
				groups.add(group);
				kinds.add(Boolean.valueOf(type == 'O'));
			}
			names[i] = fields[i].trim();
			int f = getFieldIndex(names[i], 0);
			numeric[i] = f >= 0 && getFieldType(f, 0) == TYPE_DECIMAL;
			String value = values != null && i < values.length && values[i] != null ? values[i] : "";
			String op = operators != null && i < operators.length && operators[i] != null
				? operators[i].trim().toUpperCase() : "EQ";
			group.add(new Cond(i, opChar(op), new String[] { value }, false));
		}
		return termsToSql(asTerms(groups, kinds), names, numeric);
	}

	// ---------------------------------------------------------------- file

	public String getFileDescription()
	{
		return fileDescription;
	}

	/**
	 * The name of this description that DescriptionProvider resolves (the class name without
	 * the leading "d").
	 */
	public String getPartName()
	{
		String s = getClass().getName();
		boolean generated = s.startsWith("mvx.db.def.d") || s.startsWith("mvx.dbo.def.d");
		s = s.substring(s.lastIndexOf('.') + 1);
		return generated ? s.substring(1) : s;
	}

	/**
	 * The number of record formats: the tables of a multi-format file, 1 for other files (the
	 * fields of a join lf have a layout of their own, but no record format).
	 */
	public int getNrOfRFs()
	{
		return innerTables == null ? 1 : innerTables.length;
	}

	public boolean isMultipleRF()
	{
		return getNrOfRFs() > 1;
	}

	/** The table of each record format (a copy the caller may change). */
	public String[] getInnerTables()
	{
		String[] tables = new String[getNrOfRFs()];
		for (int i = 0; i < tables.length; i++)
			tables[i] = innerTables != null && i < innerTables.length && innerTables[i] != null
				? innerTables[i] : getPartName();
		return tables;
	}

	public boolean isDynamicJoin()
	{
		return dynamicJoin;
	}

	public boolean isRR()
	{
		return RR;
	}

	public boolean isOSSDef()
	{
		return false;
	}

	/** The pool of open files of this description, made on first use. */
	public synchronized MvxPool getPool()
	{
		if (pool == null)
			pool = new MvxPool(getPartName(), lfNames);
		return pool;
	}

	// ---------------------------------------------------------------- names of record files

	/**
	 * The lf part of a record file name: "MITMAS10" gives "10", "MITMASRR" gives "RR"; null when
	 * the name (without schema) is 6 chars or less or does not end in an lf.
	 */
	public static String getLFFromMDB(String mdb)
	{
		if (mdb == null)
			return null;
		String s = mdb.trim();
		String name = s.substring(Math.max(s.lastIndexOf('.'), s.lastIndexOf('/')) + 1);
		int n = name.length();
		if (n <= 6)
			return null;
		char last = name.charAt(n - 1);
		char before = name.charAt(n - 2);
		if ((last >= '0' && last <= '9' && before != 'J') || name.endsWith("RR"))
			return name.substring(n - 2);
		return null;
	}

	/** The record file name without its lf part ("MITMAS10" gives "MITMAS"). */
	public static String getTableFromMDB(String mdb)
	{
		if (mdb == null)
			return null;
		String s = mdb.trim();
		return getLFFromMDB(s) == null ? s : s.substring(0, s.length() - 2);
	}

	/** True when mdbName has a description and it is a dynamic join. */
	public static boolean isDynamicJoin(String mdbName)
	{
		GenericDef def = DescriptionProvider.getMDB(mdbName);
		return def != null && def.isDynamicJoin();
	}

	// ---------------------------------------------------------------- comparisons

	private static int unsigned(byte[] b, int i)
	{
		return b != null && i >= 0 && i < b.length ? b[i] & 0xFF : 0;
	}

	/**
	 * Compares len bytes of b1 at off1 with b2 at off2 as unsigned bytes (for char fields code
	 * point order); -1, 0 or 1, reversed when sortOrder is 1. Bytes past an array end count 0.
	 */
	public static int compareTypeChar(byte[] b1, byte[] b2, int off1, int off2, int len,
			int sortOrder)
	{
		for (int i = 0; i < len; i++) {
			int a = unsigned(b1, off1 + i);
			int b = unsigned(b2, off2 + i);
			if (a != b) {
				int c = a < b ? -1 : 1;
				return sortOrder == 1 ? -c : c;
			}
		}
		return 0;
	}

	/**
	 * Compares two packed decimals of len bytes by value; -1, 0 or 1, reversed when sortOrder
	 * is 1.
	 */
	public static int compareTypeDecimal(byte[] b1, byte[] b2, int off1, int off2, int len,
			int sortOrder)
	{
		boolean neg1 = negative(b1, off1, len);
		boolean neg2 = negative(b2, off2, len);
		int c;
		if (neg1 != neg2) {
			c = neg1 ? -1 : 1;
		} else {
			c = 0;
			for (int i = 0; i < 2 * len - 1 && c == 0; i++) {
				int d1 = digit(b1, off1, i);
				int d2 = digit(b2, off2, i);
				if (d1 != d2)
					c = d1 < d2 ? -1 : 1;
			}
			if (neg1)
				c = -c;
		}
		return sortOrder == 1 ? -c : c;
	}

	private static int digit(byte[] b, int offset, int i)
	{
		int v = unsigned(b, offset + i / 2);
		return i % 2 == 0 ? v >> 4 : v & 0x0F;
	}

	/** True for a negative sign nibble with a non-zero value (so -0 equals 0). */
	private static boolean negative(byte[] b, int offset, int len)
	{
		if (len <= 0)
			return false;
		int sign = unsigned(b, offset + len - 1) & 0x0F;
		if (sign != 0x0D && sign != 0x0B)
			return false;
		for (int i = 0; i < 2 * len - 1; i++)
			if (digit(b, offset, i) != 0)
				return true;
		return false;
	}

	/** Compares field f of lf stored at off1 in b1 and at off2 in b2. */
	private static int compareField(byte[] b1, int off1, byte[] b2, int off2, int f, int lf,
			int sortOrder, GenericDef def)
	{
		int len = def.getFieldByteLength(lf, f);
		if (def.getFieldType(f, lf) == TYPE_DECIMAL)
			return compareTypeDecimal(b1, b2, off1, off2, len, sortOrder);
		return compareTypeChar(b1, b2, off1, off2, len, sortOrder);
	}

	/**
	 * Compares the key fields of record rec with the key fields key holds in full, in the order
	 * of lf; -1, 0 or 1. A null key compares equal.
	 */
	public static int compKey(byte[] rec, byte[] key, int lf, GenericDef def)
	{
		if (key == null)
			return 0;
		int n = def.getNrOfKeyFields(key.length, lf);
		for (int i = 0; i < n; i++) {
			int f = def.getKeyPtr(lf, i);
			int c = compareField(rec, def.getFieldOffset(f, lf), key, def.getKeyOffset(lf, i), f, lf,
				def.getKeySortorder(lf, i), def);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Compares two keys of lf over the key fields both hold in full; -1, 0 or 1. A null key holds
	 * no fields.
	 */
	public static int compTwoKeys(byte[] key1, byte[] key2, int lf, GenericDef def)
	{
		if (key1 == null || key2 == null)
			return 0;
		int n = Math.min(def.getNrOfKeyFields(key1.length, lf), def.getNrOfKeyFields(key2.length, lf));
		for (int i = 0; i < n; i++) {
			int offset = def.getKeyOffset(lf, i);
			int c = compareField(key1, offset, key2, offset, def.getKeyPtr(lf, i), lf,
				def.getKeySortorder(lf, i), def);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Compares two records of lf by the key fields of lf, or, when sortOrder is given, by the
	 * fields listed there (ascending; negative entries skipped); -1, 0 or 1.
	 */
	public static int compRecord(byte[] rec1, byte[] rec2, int lf, int[] sortOrder, GenericDef def)
	{
		if (sortOrder == null) {
			int n = def.getNrOfKeysInLF(lf);
			for (int i = 0; i < n; i++) {
				int f = def.getKeyPtr(lf, i);
				int offset = def.getFieldOffset(f, lf);
				int c = compareField(rec1, offset, rec2, offset, f, lf, def.getKeySortorder(lf, i), def);
				if (c != 0)
					return c;
			}
			return 0;
		}
		for (int i = 0; i < sortOrder.length; i++) {
			int f = sortOrder[i];
			if (f < 0 || f >= def.getNrOfFields(lf))
				continue;
			int offset = def.getFieldOffset(f, lf);
			int c = compareField(rec1, offset, rec2, offset, f, lf, 0, def);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Compares field f of record rec with value (in the field's record layout); -1, 0 or 1.
	 * Char fields count U+0000 as blank and a shorter value as blank padded. When exact is false
	 * value is a LIKE pattern (% and _): 0 when it matches, 1 otherwise.
	 */
	public static int compFieldAndRecord(byte[] rec, int f, int lf, byte[] value, boolean exact,
			GenericDef def)
	{
		int offset = def.getFieldOffset(f, lf);
		int type = def.getFieldType(f, lf);
		if (!exact) {
			String s;
			String pattern;
			if (type == TYPE_DECIMAL) {
				s = unpack(rec, offset, def.getFieldByteLength(lf, f), def.getFieldNrOfDecimals(f, lf))
					.toPlainString();
				pattern = rtrim(chars(value, 0, value.length / 2, true));
			} else {
				s = rtrim(chars(rec, offset, def.getFieldLength(f, lf), true));
				pattern = rtrim(chars(value, 0, value.length / 2, true));
			}
			return like(s, pattern, false) ? 0 : 1;
		}
		if (type == TYPE_DECIMAL)
			return compareTypeDecimal(rec, value, offset, 0, def.getFieldByteLength(lf, f), 0);
		if (type != TYPE_CHAR)
			return compareTypeChar(rec, value, offset, 0, def.getFieldByteLength(lf, f), 0);
		int len = def.getFieldLength(f, lf);
		for (int i = 0; i < len; i++) {
			char a = charAt(rec, offset + 2 * i, true);
			char b = 2 * i + 1 < value.length ? charAt(value, 2 * i, true) : ' ';
			if (a != b)
				return a < b ? -1 : 1;
		}
		return 0;
	}

	// ---------------------------------------------------------------- value conversions

	private static char charAt(byte[] b, int offset, boolean nulAsBlank)
	{
		char c = (char) ((unsigned(b, offset) << 8) | unsigned(b, offset + 1));
		return nulAsBlank && c == 0 ? ' ' : c;
	}

	/** n chars stored at offset of b. */
	private static String chars(byte[] b, int offset, int n, boolean nulAsBlank)
	{
		char[] c = new char[Math.max(n, 0)];
		for (int i = 0; i < c.length; i++)
			c[i] = charAt(b, offset + 2 * i, nulAsBlank);
		return new String(c);
	}

	private static String rtrim(String s)
	{
		int n = s.length();
		while (n > 0 && s.charAt(n - 1) == ' ')
			n--;
		return s.substring(0, n);
	}

	/** The packed decimal of len bytes at offset, with dec decimals. */
	private static BigDecimal unpack(byte[] b, int offset, int len, int dec)
	{
		long v = 0;
		BigInteger big = null;
		for (int i = 0; i < 2 * len - 1; i++) {
			int d = digit(b, offset, i);
			if (d > 9)
				d = 0;
			if (big == null && v > (Long.MAX_VALUE - 9) / 10)
				big = BigInteger.valueOf(v);
			if (big != null)
				big = big.multiply(BigInteger.TEN).add(BigInteger.valueOf(d));
			else
				v = v * 10 + d;
		}
		if (big == null)
			big = BigInteger.valueOf(v);
		if (negative(b, offset, len))
			big = big.negate();
		return new BigDecimal(big, dec);
	}

	/**
	 * value in the record layout of field f of lf: a char field blank padded to its length (a
	 * pattern is not padded), a decimal field packed (0 when value is no number).
	 */
	static byte[] toFieldBytes(GenericDef def, int f, int lf, String value, boolean pattern)
	{
		if (pattern)
			return toFieldBytes(value);
		int type = def.getFieldType(f, lf);
		if (type == TYPE_DECIMAL) {
			int len = def.getFieldByteLength(lf, f);
			byte[] b = new byte[len];
			BigDecimal v;
			try {
				v = new BigDecimal(value.trim());
			} catch (NumberFormatException e) {
				v = BigDecimal.ZERO;
			}
			BigInteger u = v.setScale(def.getFieldNrOfDecimals(f, lf), RoundingMode.HALF_UP)
				.unscaledValue();
			b[len - 1] = (byte) (u.signum() < 0 ? 0x0D : 0x0F);
			u = u.abs();
			for (int i = 2 * len - 2; i >= 0; i--) {
				BigInteger[] qr = u.divideAndRemainder(BigInteger.TEN);
				int d = qr[1].intValue();
				u = qr[0];
				if (i % 2 == 0)
					b[i / 2] |= (byte) (d << 4);
				else
					b[i / 2] |= (byte) d;
			}
			return b;
		}
		if (type == TYPE_CHAR) {
			int len = def.getFieldLength(f, lf);
			StringBuffer sb = new StringBuffer(value);
			while (sb.length() < len)
				sb.append(' ');
			sb.setLength(len);
			return toFieldBytes(sb.toString());
		}
		return new byte[0];
	}

	private static byte[] toFieldBytes(String s)
	{
		byte[] b = new byte[2 * s.length()];
		for (int i = 0; i < s.length(); i++) {
			b[2 * i] = (byte) (s.charAt(i) >> 8);
			b[2 * i + 1] = (byte) s.charAt(i);
		}
		return b;
	}

	/** SQL LIKE: % any text, _ any char. */
	private static boolean like(String s, String pattern, boolean ignoreCase)
	{
		if (ignoreCase) {
			s = s.toUpperCase();
			pattern = pattern.toUpperCase();
		}
		int n = s.length();
		int m = pattern.length();
		boolean[] prev = new boolean[n + 1];
		boolean[] cur = new boolean[n + 1];
		prev[0] = true;
		for (int j = 1; j <= m; j++) {
			char p = pattern.charAt(j - 1);
			cur[0] = prev[0] && p == '%';
			for (int i = 1; i <= n; i++) {
				if (p == '%')
					cur[i] = cur[i - 1] || prev[i];
				else
					cur[i] = prev[i - 1] && (p == '_' || p == s.charAt(i - 1));
			}
			boolean[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[n];
	}

	// ---------------------------------------------------------------- selection criteria

	/**
	 * One comparison of a selection: field op values, op a scan operator code ('0' =, '1' &lt;&gt;,
	 * '2' LIKE, '3' &gt;, '4' &gt;=, '5' &lt;, '6' &lt;=, 'A'..'G' the same ignoring case, 'H'
	 * between two values, 'I' in the values). not negates it.
	 */
	static final class Cond
	{
		final int field;
		final char op;
		final String[] values;
		final boolean not;

		Cond(int field, char op, String[] values, boolean not)
		{
			this.field = field;
			this.op = op;
			this.values = values;
			this.not = not;
		}

		Cond negate()
		{
			switch (op) {
			case '0':
				return new Cond(field, '1', values, not);
			case '1':
				return new Cond(field, '0', values, not);
			case '3':
				return new Cond(field, '6', values, not);
			case '4':
				return new Cond(field, '5', values, not);
			case '5':
				return new Cond(field, '4', values, not);
			case '6':
				return new Cond(field, '3', values, not);
			case 'A':
				return new Cond(field, 'B', values, not);
			case 'B':
				return new Cond(field, 'A', values, not);
			case 'D':
				return new Cond(field, 'G', values, not);
			case 'E':
				return new Cond(field, 'F', values, not);
			case 'F':
				return new Cond(field, 'E', values, not);
			case 'G':
				return new Cond(field, 'D', values, not);
			default:
				return new Cond(field, op, values, !not);
			}
		}

		/** True when field of record rec (lf of def) satisfies this comparison. */
		boolean test(byte[] rec, int lf, GenericDef def)
		{
			return test0(rec, lf, def) != not;
		}

		private boolean test0(byte[] rec, int lf, GenericDef def)
		{
			if (field < 0 || field >= def.getNrOfFields(lf))
				return false;
			int type = def.getFieldType(field, lf);
			int offset = def.getFieldOffset(field, lf);
			boolean ignoreCase = op >= 'A' && op <= 'G';
			if (type == TYPE_DECIMAL) {
				BigDecimal v = unpack(rec, offset, def.getFieldByteLength(lf, field),
					def.getFieldNrOfDecimals(field, lf));
				if (op == '2' || op == 'C')
					return like(v.toPlainString(), rtrim(values[0]), false);
				if (op == 'H')
					return values.length >= 2 && compare(v, values[0]) >= 0
						&& compare(v, values[1]) <= 0;
				if (op == 'I') {
					for (int i = 0; i < values.length; i++)
						if (compare(v, values[i]) == 0)
							return true;
					return false;
				}
				Integer c = compareOrNull(v, values[0]);
				return c != null && holds(op, c.intValue());
			}
			if (type != TYPE_CHAR)
				return false;
			String s = rtrim(chars(rec, offset, def.getFieldLength(field, lf), true));
			if (ignoreCase)
				s = s.toUpperCase();
			if (op == '2' || op == 'C')
				return like(s, rtrim(values[0]), ignoreCase);
			if (op == 'H')
				return values.length >= 2 && s.compareTo(text(values[0], ignoreCase)) >= 0
					&& s.compareTo(text(values[1], ignoreCase)) <= 0;
			if (op == 'I') {
				for (int i = 0; i < values.length; i++)
					if (s.equals(text(values[i], ignoreCase)))
						return true;
				return false;
			}
			return holds(op, s.compareTo(text(values[0], ignoreCase)));
		}

		private static String text(String value, boolean ignoreCase)
		{
			String s = rtrim(value.replace('\u0000', ' '));
			return ignoreCase ? s.toUpperCase() : s;
		}

		private static int compare(BigDecimal v, String value)
		{
			Integer c = compareOrNull(v, value);
			return c == null ? -2 : c.intValue();
		}

		private static Integer compareOrNull(BigDecimal v, String value)
		{
			try {
				return Integer.valueOf(v.compareTo(new BigDecimal(value.trim())));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private static boolean holds(char op, int c)
		{
			switch (op) {
			case '0':
			case 'A':
				return c == 0;
			case '1':
			case 'B':
				return c != 0;
			case '3':
			case 'D':
				return c > 0;
			case '4':
			case 'E':
				return c >= 0;
			case '5':
			case 'F':
				return c < 0;
			case '6':
			case 'G':
				return c <= 0;
			default:
				return false;
			}
		}
	}

	/** The scan operator code of a select/omit operator (SO_EQ .. SO_LIKE). */
	private static char opChar(int soOperator)
	{
		switch (soOperator) {
		case SO_NE:
			return '1';
		case SO_LT:
			return '5';
		case SO_LE:
			return '6';
		case SO_GT:
			return '3';
		case SO_GE:
			return '4';
		case SO_LIKE:
			return '2';
		default:
			return '0';
		}
	}

	/** The select/omit operator (SO_EQ .. SO_LIKE) of a scan operator code. */
	private static int soOperator(char op)
	{
		switch (op) {
		case '1':
		case 'B':
			return SO_NE;
		case '2':
		case 'C':
			return SO_LIKE;
		case '3':
		case 'D':
			return SO_GT;
		case '4':
		case 'E':
			return SO_GE;
		case '5':
		case 'F':
			return SO_LT;
		case '6':
		case 'G':
			return SO_LE;
		default:
			return SO_EQ;
		}
	}

	/**
	 * The scan operator code of an operator name (EQ, NE, LK, GT, GE, LT, LE, EQU .. LEU, BT,
	 * IN, also NG and NL) or of a one-char code; ' ' when unknown.
	 */
	static char opChar(String op)
	{
		String[] names = { "EQ", "NE", "LK", "GT", "GE", "LT", "LE", "EQU", "NEU", "LKU", "GTU",
			"GEU", "LTU", "LEU", "BT", "IN", "NG", "NL", "=", "<>", "LIKE", ">", ">=", "<", "<=" };
		String codes = "0123456ABCDEFGHI640123456";
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(op))
				return codes.charAt(i);
		if (op.length() == 1)
			return op.charAt(0);
		return ' ';
	}

	/** AND of two OR-ed term lists. */
	private static ArrayList and(ArrayList a, ArrayList b)
	{
		ArrayList r = new ArrayList();
		for (int i = 0; i < a.size(); i++)
			for (int j = 0; j < b.size(); j++) {
				ArrayList t = new ArrayList((ArrayList) a.get(i));
				t.addAll((ArrayList) b.get(j));
				r.add(t);
			}
		return r;
	}

	/**
	 * Parses a selection on the fields of lf into OR-ed AND terms of Cond. Two forms: plain,
	 * "field\tOP\tvalue\t..." (AND-ed), and compressed, '*' and then tab separated tokens:
	 * joiners ('&amp;', '|', '(', ')') and comparisons "field\tcode\tvalue" (BT and IN values
	 * split by U+00FE); a comparison without joiner before it is AND-ed. field is a field index
	 * or name. Between (H) becomes &gt;= and &lt;=, in (I) an OR of =.
	 */
	static ArrayList parseSelection(String sel, GenericDef def, int lf)
	{
		String s = rtrim(sel);
		String[] tok = s.split("\t", -1);
		int[] at = new int[] { 0 };
		if (s.startsWith("*")) {
			if (tok[0].length() > 1)
				tok[0] = tok[0].substring(1);
			else
				at[0] = 1;
			return parseOr(tok, at, def, lf);
		}
		ArrayList terms = new ArrayList();
		terms.add(new ArrayList());
		for (int i = 0; i < tok.length; i += 3) {
			if (tok[i].trim().length() == 0)
				break;
			String op = i + 1 < tok.length ? tok[i + 1] : "";
			String value = i + 2 < tok.length ? tok[i + 2] : "";
			terms = and(terms, cond(tok[i], op, value, def, lf));
		}
		return terms;
	}

	private static String next(String[] tok, int[] at)
	{
		while (at[0] < tok.length && tok[at[0]].length() == 0)
			at[0]++;
		return at[0] < tok.length ? tok[at[0]] : null;
	}

	private static ArrayList parseOr(String[] tok, int[] at, GenericDef def, int lf)
	{
		ArrayList r = parseAnd(tok, at, def, lf);
		String t;
		while ((t = next(tok, at)) != null && t.equals("|")) {
			at[0]++;
			r.addAll(parseAnd(tok, at, def, lf));
		}
		return r;
	}

	private static ArrayList parseAnd(String[] tok, int[] at, GenericDef def, int lf)
	{
		ArrayList r = parseFactor(tok, at, def, lf);
		String t;
		while ((t = next(tok, at)) != null && !t.equals("|") && !t.equals(")")) {
			if (t.equals("&"))
				at[0]++;
			r = and(r, parseFactor(tok, at, def, lf));
		}
		return r;
	}

	private static ArrayList parseFactor(String[] tok, int[] at, GenericDef def, int lf)
	{
		String t = next(tok, at);
		if (t == null) {
			ArrayList r = new ArrayList();
			r.add(new ArrayList());
			return r;
		}
		if (t.equals("(")) {
			at[0]++;
			ArrayList r = parseOr(tok, at, def, lf);
			if (")".equals(next(tok, at)))
				at[0]++;
			return r;
		}
		at[0]++;
		String op = next(tok, at);
		at[0]++;
		String value = at[0] < tok.length ? tok[at[0]] : "";
		at[0]++;
		return cond(t, op == null ? "" : op, value, def, lf);
	}

	/** One comparison as OR-ed AND terms. */
	private static ArrayList cond(String field, String op, String value, GenericDef def, int lf)
	{
		int f;
		try {
			f = Integer.parseInt(field.trim());
		} catch (NumberFormatException e) {
			f = def.getFieldIndex(field.trim(), lf);
			if (f < 0)
				f = def.getFieldIndex(def.getPrefix() + field.trim(), lf);
		}
		if (f < 0)
			throw new IllegalArgumentException("Unknown field " + field + " in selection");
		char code = opChar(op.trim());
		ArrayList r = new ArrayList();
		if (code == 'H' || code == 'I') {
			String[] values = value.split("\u00FE", -1);
			if (code == 'H') {
				ArrayList t = new ArrayList();
				t.add(new Cond(f, '4', new String[] { values[0] }, false));
				t.add(new Cond(f, '6', new String[] { values.length > 1 ? values[1] : values[0] },
					false));
				r.add(t);
			} else {
				for (int i = 0; i < values.length; i++) {
					ArrayList t = new ArrayList();
					t.add(new Cond(f, '0', new String[] { values[i] }, false));
					r.add(t);
				}
			}
			return r;
		}
		ArrayList t = new ArrayList();
		t.add(new Cond(f, code, new String[] { value }, false));
		r.add(t);
		return r;
	}

	/** True when record rec of lf satisfies some term. */
	static boolean test(ArrayList terms, byte[] rec, int lf, GenericDef def)
	{
		for (int t = 0; t < terms.size(); t++) {
			ArrayList term = (ArrayList) terms.get(t);
			boolean ok = true;
			for (int i = 0; i < term.size() && ok; i++)
				ok = ((Cond) term.get(i)).test(rec, lf, def);
			if (ok)
				return true;
		}
		return false;
	}

	/**
	 * RAM selection metadata of OR-ed AND terms (see getSelectOmitMetadataS); the value of each
	 * entry goes to values when given. A term that is always true (empty) gives an empty array;
	 * a negated LIKE, which the metadata cannot hold, is left out of its term.
	 */
	static int[] toMetadata(ArrayList terms, ArrayList values, GenericDef def, int lf)
	{
		ArrayList meta = new ArrayList();
		ArrayList vals = new ArrayList();
		for (int t = 0; t < terms.size(); t++) {
			ArrayList term = (ArrayList) terms.get(t);
			boolean first = true;
			int start = meta.size();
			for (int i = 0; i < term.size(); i++) {
				Cond c = (Cond) term.get(i);
				if (c.not)
					continue;
				int so = soOperator(c.op);
				meta.add(Integer.valueOf((c.field << 16) | (so << 2) | (first ? SO_SELECT : SO_AND)));
				vals.add(toFieldBytes(def, c.field, lf, c.values[0], so == SO_LIKE));
				first = false;
			}
			if (meta.size() == start) {
				meta.clear();
				vals.clear();
				break;
			}
		}
		int[] r = new int[meta.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ((Integer) meta.get(i)).intValue();
		if (values != null)
			values.addAll(vals);
		return r;
	}

	/**
	 * True when record rec passes the select/omit criteria of lf.
	 */
	public static boolean checkSelectOmitValues(int lf, byte[] rec, GenericDef def)
	{
		if (lf < 0 || lf >= def.getNrOfLFs() || def.getNrOfSelectOmits(lf) == 0)
			return true;
		return test(def.soTerms(lf), rec, lf, def);
	}

	/**
	 * True when record rec satisfies scan, a selection in the plain or the compressed form
	 * (see parseSelection). Char fields are compared without trailing blanks, U+0000 as blank.
	 */
	public static boolean checkScanVals(int lf, MvxString scan, byte[] rec, GenericDef def)
	{
		if (scan == null)
			return true;
		String s = scan.toStringRTrim();
		if (s.length() == 0)
			return true;
		return test(parseSelection(s, def, lf), rec, lf, def);
	}

	/**
	 * True when record rec satisfies the field selection scan (the compressed form of a
	 * FieldSelection expression).
	 */
	public static boolean checkFieldSelectionScanVals(int lf, MvxString scan, byte[] rec,
			GenericDef def)
	{
		return checkScanVals(lf, scan, rec, def);
	}
}
