package mvx.db.oss;

import java.util.Arrays;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * This class contains what is specific for a genericMDB.
 * In this class the Java-types are kept till they are needed by a getMvx...
 */
public class OSSGenMDB extends GenericMDB
{

	OSSGenDef def;
	/**
	 * Java-side values indexed by field. A field's value lives in the array for its java data
	 * type.
	 */
	long[] longs;
	int[] ints;
	double[] doubles;
	char[] chars;
	MvxString[] rpgStrings;
	int nrOfFields;
	private MvxRecord key;
	
	// true means java-value must be taken from the 
	// RPG-bytes (after fetch) and from the Java-types
	// after a change of data 
	private boolean[] getFromBytes;
	
	// The record-object shared by all the fields in different
	// rpg-types.
	private MvxRecord[] record;

	public OSSGenMDB(OSSGenDef def, String[] PFTableNames)
	{
		this.def = def;
		// GenericMDB reads its own def field (getKey, set, aggregate ...), not getDefinition().
		setDef(def);
		nrOfFields = def.getNrOfFields(0);
		ints = new int[nrOfFields];
		longs = new long[nrOfFields];
		doubles = new double[nrOfFields];
		chars = new char[nrOfFields];
		rpgStrings = new MvxString[nrOfFields];
		
		getFromBytes = new boolean[nrOfFields];
		// We must have a buffer of the same size as the
		// recordsize for logicalfile 0
		record = new MvxRecord[1];
		// The buffer is sized for logical file 0, so getContents can write fields before any
		// setContents.
		record[0] = new MvxRecord(def.getRecordSize(0));
		Arrays.fill(getFromBytes, false);
		init(PFTableNames, OSSGenDef.LFs, OSSGenDef.pos, record, def.getPool(), false);
	}

	public GenericDef getDefinition()
	{
		return def;
	}

	/**
	 * Sets a field according to its fieldindex and logicalIndex
	 * @param fieldValue
	 * @param fieldIndex
	 * @param LFno
	 */
	public void setField(int fieldValue, int fieldIndex, int LFno)
	{
		ints[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex] = false;
	}

	public void setField(long fieldValue, int fieldIndex, int LFno)
	{
		longs[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex] = false;
	}

	public void setField(double fieldValue, int fieldIndex, int LFno)
	{
		doubles[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex] = false;
	}


	public void setField(char fieldValue, int fieldIndex, int LFno)
	{
		chars[fieldIndex] = fieldValue;
		getFromBytes[fieldIndex] = false;
	}

	/**
	 * Returns an MvxString instance corresponding
	 * to the field described by fieldIndex. The instance is created
	 * if it does not exist yet
	 */
	public MvxString setField(int fieldIndex, int LFNo)
	{
		// The flag is cleared before the caller fills the returned string, so getContents writes
		// whatever is put into it. The same instance is returned on later calls.
		getFromBytes[fieldIndex] = false;
		if (rpgStrings[fieldIndex] == null)
		{
			rpgStrings[fieldIndex] =
				new MvxString(def.getFieldLength(fieldIndex, LFNo));
		}
		return rpgStrings[fieldIndex];
	}

	public int getInt(int fieldIndex, int LFNo)
	{
		// Decodes from the buffer only on the first read after setContents. After that the cached
		// value is returned even if the buffer bytes change.
		if (getFromBytes[fieldIndex])
		{
			record[0].bufferPointer = def.getFieldOffset(fieldIndex, LFNo);
			ints[fieldIndex] = record[0].getInt(def.getFieldLength(fieldIndex, LFNo));
		}
		getFromBytes[fieldIndex] = false;
		return ints[fieldIndex];
	}

	public long getLong(int fieldIndex, int LFNo)
	{
		if (getFromBytes[fieldIndex])
		{
			record[0].bufferPointer = def.getFieldOffset(fieldIndex, LFNo);
			longs[fieldIndex] = record[0].getLong(def.getFieldLength(fieldIndex, LFNo));
		}
		getFromBytes[fieldIndex] = false;
		return longs[fieldIndex];
	}

	public double getDouble(int fieldIndex, int LFNo)
	{
		if (getFromBytes[fieldIndex])
		{
			record[0].bufferPointer = def.getFieldOffset(fieldIndex, LFNo);
			doubles[fieldIndex] = record[0].getDouble(def.getFieldLength(fieldIndex, 0),def.getFieldNrOfDecimals(fieldIndex, 0));
		}
		getFromBytes[fieldIndex] = false;
		return doubles[fieldIndex];
	}

	public char getChar(int fieldIndex, int LFNo)
	{
		if (getFromBytes[fieldIndex])
		{
			record[0].bufferPointer = def.getFieldOffset(fieldIndex, LFNo);
			chars[fieldIndex] = record[0].getChar();
		}
		getFromBytes[fieldIndex] = false;
		return chars[fieldIndex];
	}

	public MvxString getMvxString(int fieldIndex, int LFNo)
	{
		
		if (rpgStrings[fieldIndex] == null)
		{
			rpgStrings[fieldIndex] =
				new MvxString(def.getFieldLength(fieldIndex, LFNo));
		}
		if (getFromBytes[fieldIndex])
		{
			record[0].bufferPointer = def.getFieldOffset(fieldIndex, LFNo);
			record[0].getString(rpgStrings[fieldIndex]);
		}
		getFromBytes[fieldIndex] = false;
		return rpgStrings[fieldIndex];
	}

	/**
	 * This will reinitialize variables used to keep the contents
	 * of the database. After calling this method its state will be like
	 * after creation minus some intributes we do not want to change
	 */
	public void clear()
	{
		super.clear();
		for (int i = 0; i < nrOfFields; i++)
		{
			longs[i] = (long) 0;
			ints[i] = 0;
			doubles[i] = 0.0;
			chars[i] = ' ';
			if (rpgStrings[i] != null)
			{
				rpgStrings[i].clear();
			}
			getFromBytes[i] = false;
		}
	}
	
	/**
	 * Sets the current database record to MvxRecord mr
	 * @param mr the MvxRecord containing the new record
	 */
	public void setContents(MvxRecord mr, int pos)
	{
		// The caller's record becomes the buffer itself, not a copy. getContents later writes into
		// that same object and returns it.
		record[0] = mr;
		
		// Every field now reads from the new bytes; any cached Java values are stale.
		Arrays.fill(getFromBytes, true);
	}
	
	/**
	 * Returns an MvxRecord describing the contens of this database record
	 * @return an MvxRecord describing the contens of this database record
	 */	
	public MvxRecord getContents(int LFNo)
	{
		// Writes back only fields set or read since setContents, and untouched fields keep their
		// original bytes. Fields with any other type code, such as NO_TYPE, are left as they are.
		for (int i = 0; i < nrOfFields; i++){
			if (getFromBytes[i])
				continue; // Value is already put in buffer
			switch(def.getJavaDataType(i)){
				case OSSGenDef.LONG:
					record[0].bufferPointer = def.getFieldOffset(i, LFNo);
					record[0].set( longs[i], def.getFieldLength(i, LFNo) );
				break;
				case OSSGenDef.INTEGER:
					record[0].bufferPointer = def.getFieldOffset(i, LFNo);
					record[0].set( ints[i], def.getFieldLength(i, LFNo) );
				break;
				case OSSGenDef.DOUBLE:
					record[0].bufferPointer = def.getFieldOffset(i, LFNo);
					record[0].set( doubles[i], def.getFieldLength(i, LFNo), def.getFieldNrOfDecimals(i, LFNo));
				break;
				case OSSGenDef.STRING:
					if (rpgStrings[i] == null)
						getMvxString(i, LFNo); // rpgStrings[i] is now properly initialized
					record[0].bufferPointer = def.getFieldOffset(i, LFNo);
					record[0].set( rpgStrings[i] );
				break;
				case OSSGenDef.CHAR:
					record[0].bufferPointer = def.getFieldOffset(i, LFNo);
					record[0].set( chars[i] );
				break;
			}
		}
		return record[0];		
	}
	/**
	 * Returns an MvxRecord only containing the key of the database,
	 * taken from the values inserted in the mdb. The ragular knd of
	 * rpg-members will be used in the construction of the key
	 * no. of fields can be chosen in order to get only part of the
	 * key
	 * @param LFNo	the logical file no
	 * @param noOfFields	number of fields fetched (if 0 all fields
	 * fetched)
	 */

	public MvxRecord getKeyRec(String lf, int noOfFields)
	{
		return getKeyRec(getLFNumber(lf), noOfFields);
	}

	public MvxRecord getKeyRec(int LFNo, int noOfFields)
	{
		// 0 means the full key of the logical file.
		if (noOfFields == 0)
		{
			noOfFields = def.getNrOfKeysInLF(LFNo);
		}
		int keyLength = def.getKeyNrOfBytes(LFNo, noOfFields);
		// A new record on each call, so keys returned earlier are not overwritten.
		key = new MvxRecord(keyLength);
		for (int i = 0; i < noOfFields; i++)
		{
			key.bufferPointer = def.getKeyOffset(LFNo, i);
			int fieldIndex = def.getKeyPtr(LFNo, i);

			// Reading each key through the getters caches it and clears its flag, so a later
			// getContents rewrites these fields from the Java values.
			switch(def.getJavaDataType(fieldIndex))
			{
				case OSSGenDef.LONG:
					long longValue = getLong(fieldIndex, LFNo);
					int length = def.getFieldLength(fieldIndex, LFNo);
					key.set( longValue, length );
					break;
				case OSSGenDef.INTEGER:
					int intValue = getInt(fieldIndex, LFNo);
					length = def.getFieldLength(fieldIndex, LFNo);
					key.set( intValue, length );
					break;
				case OSSGenDef.DOUBLE:
					double doubleValue = getDouble(fieldIndex, LFNo);
					length = def.getFieldLength(fieldIndex, LFNo);
					int dec = def.getFieldNrOfDecimals(fieldIndex, LFNo);
					key.set( doubleValue, length, dec );
					break;
				case OSSGenDef.STRING:
					MvxString rpgStringValue = getMvxString(fieldIndex, LFNo);
					key.set( rpgStringValue );
					break;
				case OSSGenDef.CHAR:
					char charValue = getChar(fieldIndex, LFNo);
					key.set( charValue );
					break;
			}
		}
		return key;
	}

	// Zeroes the numeric accumulation fields for logical file "6"
	public void clearNOKEY(String lf)
	{
		// Only logical file "6" is handled: any other name does nothing, and a null name throws
		// NullPointerException. String and char accumulation fields are not reset.
		if (lf.equals("6"))
		{
			int accOffset = OSSGenDef.NR_OF_STANDARD_KEYS + def.getNrOfChoosenKeys();
			for (int i = accOffset; i < accOffset + def.getNrOfChoosenAccs(); i++)
			{
				switch(def.getJavaDataType(i)){
				case OSSGenDef.LONG:
					setField(0L, i, 0);
					break;
				case OSSGenDef.INTEGER:
					setField(0, i, 0);
					break;
				case OSSGenDef.DOUBLE:
					setField(0D, i, 0);
					break;
				}
			}
		}
	}

	public boolean accToSelection()
	{
		KeySelections[] selections = def.getKeySelections();
		// A null array accepts every record, and a null entry leaves that key unconstrained. Keys
		// are AND-ed, so the first key that fails rejects the record. The array needs at least
		// getNrOfKeys() entries.
		if (selections == null)
		{ // No selection criteria set, all accepted
			return true;
		}
		for (int i = 0; i < def.getNrOfKeys(); i++)
		{

			KeySelections s = selections[i];
			if (s != null)
			{
				// Values are read through logical file 0, which also caches them.
				switch(def.getJavaDataType(i))
				{
					case OSSGenDef.LONG:
					if (!s.accToSelection(getLong(i, 0))){
						return false;
					}
					break;
					case OSSGenDef.INTEGER:
					if (!s.accToSelection(getInt(i, 0))){
						return false;
					}
					break;
					case OSSGenDef.DOUBLE:
					if (!s.accToSelection(getDouble(i, 0))){
						return false;
					}
					break;
					case OSSGenDef.STRING:
					if (!s.accToSelection(getMvxString(i, 0))){
						return false;
					}
					break;
					case OSSGenDef.CHAR:
					if (!s.accToSelection(getChar(i, 0))){
						return false;
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the current date stored in the recordgenerationdate field.
	 * The return value is YYYYMMDD
	 *
	 * At this moment certain scalar-mdb does not have RGDT ar RGTM and then
	 * 0 is returned
	 */
	public int getRGDT(){
  		// Always 0.
  		return 0;
	}

	/**
	 * Returns the current time stored in the recordgenerationtime field.
	 * The return value is HHMMSS
	 *
	 * At this moment certain scalar-mdb does not have RGDT ar RGTM and then
	 * 0 is returned
	 */
	public int getRGTM(){
	  return 0;
	}



	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
