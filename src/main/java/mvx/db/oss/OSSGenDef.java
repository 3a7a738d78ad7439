package mvx.db.oss;

import java.util.ArrayList;

import mvx.db.common.GenericDef;

/**
 * These clasess establish the structure of the MDB. The
 * values for these are taken from the MDBs PF-table.
 */
public class OSSGenDef extends GenericDef
{

	/**
	 * Field indexes in logical file 0: the seven standard keys occupy 0 to 6, chosen keys start at
	 * KEY_OFFSET, and accumulation fields follow them.
	 */
	public static final int CONO_INDEX = 0;
	public static final int DIVI_INDEX = 1;
	public static final int SSTT_INDEX = 2;
	public static final int BVER_INDEX = 3;
	public static final int LEVL_INDEX = 4;
	public static final int YEA4_INDEX = 5;
	public static final int PERI_INDEX = 6;
	public static final int NR_OF_STANDARD_KEYS = 7;
	public static final int KEY_OFFSET = 7;

	public static final int MAX_KEYS = 6;

	/**
	 * LDA positions skip LEVL, so from YEA4 on they are one lower than the field index (YEA4 is
	 * field 5 but LDA 4).
	 */
	public static final int CONO_LDA_INDEX = 0;
	public static final int DIVI_LDA_INDEX = 1;
	public static final int SSTT_LDA_INDEX = 2;
	public static final int BVER_LDA_INDEX = 3;
	public static final int YEA4_LDA_INDEX = 4;
	public static final int PERI_LDA_INDEX = 5;

	/**
	 * One logical file name per entry. pos holds one entry per name here, and both are passed
	 * together to init.
	 */
	public static final String[] LFs =
	{ "1", "2", "3", "4", "5", "6", "Y", "Z" };

	/**
	 * Public, static and not final: one array is shared by every definition and by OSSGenMDB, so a
	 * change to it affects all instances.
	 */
	public static int[] pos =
	   { 0, 0, 0, 0, 0, 0, 0, 0};

	public static final int NR_OF_LFs = LFs.length;

	private int[] javaDataTypes;
	private int nrOfChoosenKeys;
	private int nrOfChoosenAccs;
	private int[] sekvensNr;
	private int[] OSSAPIDSOffset;
	public int[] accLevl;
	private int nrOfPeriods = 0;
	private KeySelections[] keySelections;
	private ArrayList ldaKeySelections;

	/** Index of the logical file used for field lookups */
	private final int LF = 0;

	/**
	 * Java data type constants of the fields.
	 */
	public static final int LONG = 0;
	public static final int INTEGER = 1;
	public static final int DOUBLE = 2;
	public static final int STRING = 3;
	public static final int CHAR = 4;
	public static final int NO_TYPE = -1;

	public OSSGenDef(
						long[][] fields,
						String[][] names,
						String[][] fieldHeadings,
						int[][] keys,
						int[] recordSize,
						int[] javaDataTypes,
						int nrOfChoosenKeys,
						int nrOfChoosenAccs,
						int[] sekvensNr,
						int[] OSSAPIDSOffset,
						int[] accLevl,
						int nrOfPeriods,
						KeySelections[] keySelections,
						ArrayList ldaKeySelections)
	{
		// The arrays and the selection list are stored by reference. init receives the shared
		// static LFs and pos.
		super();
		this.javaDataTypes = javaDataTypes;
		this.nrOfChoosenKeys = nrOfChoosenKeys;
		this.nrOfChoosenAccs = nrOfChoosenAccs;
		this.sekvensNr = sekvensNr;
		this.OSSAPIDSOffset = OSSAPIDSOffset;
		this.accLevl = accLevl;
		this.nrOfPeriods = nrOfPeriods;

		this.keySelections = keySelections;
		this.ldaKeySelections = ldaKeySelections;

		init(fields, names, fieldHeadings, keys, recordSize, pos, LFs, null,
				null, false
		, false
		);
	}

	public String getNonKeyField()
	{
		return getFieldName(getNonKeyFieldIndex(), LF);
	}

	public int getNonKeyFieldIndex()
	{
		// Last field of logical file 0; -1 when that file has no fields.
		return getNrOfFields(LF) - 1;
	}

	/**
	 * Get the constant java data types
	 * @param fieldIndex the index of the field (starting with 0)
	 * @return the int-constant associated with the field
	 */
	public int getJavaDataType(int fieldIndex)
	{
		return javaDataTypes[fieldIndex];
	}

	public int getSeqNr(int fieldIndex)
	{
		return sekvensNr[fieldIndex];
	}

	public int getNrOfChoosenKeys()
	{
		return nrOfChoosenKeys;
	}

	public int getNrOfKeys()
	{
		// Standard keys plus chosen keys; for example, 3 chosen keys give 10 key fields.
		return nrOfChoosenKeys + NR_OF_STANDARD_KEYS;
	}

	public int getNrOfChoosenAccs()
	{
		return nrOfChoosenAccs;
	}

	/**
	 * Gives the index in the definition for a field
	 * If the value is not found, -1 is returned
	 * @param keyName a field name (example "ACDT")
	 * @return the index for this field, -1 if not found
	 */
	public int getKeyIndex(String keyName)
	{
		// Returns the first match in logical file 0, so a duplicate name resolves to the lowest
		// index.
		for (int i = 0; i < getNrOfFields(LF); i++)
		{
			if (getFieldName(i, LF).equals(keyName))
			{
				return i;
			}
		}
		return -1;
	}

	public int getKeyLevel(String keyName)
	{
		// The level is 0-based among the chosen keys: a name at field index 9 returns 2. Standard
		// keys and accumulation fields return -1.
		for (int i = NR_OF_STANDARD_KEYS; i < NR_OF_STANDARD_KEYS +
				nrOfChoosenKeys; i++)
		{
			if (getFieldName(i, LF).equals(keyName))
			{
				return i - NR_OF_STANDARD_KEYS;
			}
		}
		return -1;
	}

	public int getLDAOffset(int fieldIndex)
	{
		return OSSAPIDSOffset[fieldIndex];
	}

	public KeySelections[] getKeySelections()
	{
		return keySelections;
	}

	public ArrayList getLdaKeySelections()
	{
		return ldaKeySelections;
	}

	public int[] getAccLevlArray()
	{
		return accLevl;
	}

	public int getNrOfPeriods()
	{
		return nrOfPeriods;
	}

	public boolean isAccField(String field)
	{
		// Accumulation fields are all fields after the standard and chosen keys.
		for (int i = NR_OF_STANDARD_KEYS + nrOfChoosenKeys; i <
				getNrOfFields(LF); i++)
		{
			if (getFieldName(i, LF).equals(field))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isOSSDef()
	{
		return true;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
