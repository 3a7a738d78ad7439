package mvx.db.oss;

import java.util.ArrayList;

import mvx.util.MvxString;

/**
 * These classes hold the selectionvalues used when reading
 * to the MDBs PF-table. One instance of this class exist for each key field.
 */
public class KeySelections
{
    private static final String LF =
			System.getProperty("line.separator");

	int ldaIndex;
	int keyIndex;
	String name;
	ArrayList selections;
	public static final String version =
		"$Revision: /main/DEV_12/SP_12.4.6/4 $";


	/**
	 * The list is kept by reference, not copied, so later changes by the caller alter what is
	 * accepted. Elements must be Selection, or the casts in accToSelection throw
	 * ClassCastException.
	 */
	public KeySelections(
			String name,
			int keyIndex,
			int ldaIndex,
			ArrayList selections)
	{
		this.name = name;
		this.keyIndex = keyIndex;
		this.ldaIndex = ldaIndex;
		this.selections = selections;
	}

	public void setKeyIndex(int keyIndex){
		this.keyIndex = keyIndex;
	}

	public String getName()
	{
		return name;
	}

	public int getKeyIndex()
	{
		return keyIndex;
	}

	public int getLdaIndex()
	{
		return ldaIndex;
	}

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public boolean accToSelection(MvxString value)
	{
		// Returns at the first accepting interval. An empty list rejects every value, and a null
		// list throws NullPointerException. The overloads below follow the same rule.
		for (int i=0; i<selections.size(); i++)
		{
			Selection s = (Selection) selections.get(i);
			if (s.accToSelection(value))
				return true;
		}
		return false;
	}

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public boolean accToSelection(String value)
	{
		for (int i=0; i<selections.size(); i++)
		{
			Selection s = (Selection) selections.get(i);
			if (s.accToSelection(value))
				return true;
		}
		return false;
	}

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public boolean accToSelection(char value)
	{
		// The char is passed on unchanged; how it compares depends on the Selection subtype (Alfa
		// turns it into a one-character string).
		for (int i=0; i<selections.size(); i++)
		{
			Selection s = (Selection) selections.get(i);
			if (s.accToSelection(value))
				return true;
		}
		return false;
	}

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public boolean accToSelection(long value)
	{
		for (int i=0; i<selections.size(); i++)
		{
			Selection s = (Selection) selections.get(i);
			if (s.accToSelection(value))
				return true;
		}
		return false;
	}

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public boolean accToSelection(int value)
	{
		for (int i=0; i<selections.size(); i++)
		{
			Selection s = (Selection) selections.get(i);
			if (s.accToSelection(value))
				return true;
		}
		return false;
	}

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public boolean accToSelection(double value)
	{
		for (int i=0; i<selections.size(); i++)
		{
			Selection s = (Selection) selections.get(i);
			if (s.accToSelection(value))
				return true;
		}
		return false;
	}

	/**
	 * Returns the live list, so changes made through it affect this instance.
	 */
	public ArrayList getSelections()
	{
		return selections;
	}

	public String toString()
	{
		// One line for the field, then one per selection numbered from 0, each ended with the
		// platform line separator.
		String s = "";
		s += "Field = "+name + LF;
		s += "Key index = "+keyIndex + LF;
		s += "LDA index = "+ldaIndex + LF;
		for (int i = 0; i < selections.size(); i++)
		{
			Selection selection = (Selection) selections.get(i);
			s += "Selection "+i+" = "+selection.toString() + LF;
		}

		return s;
	}

	public static void main(String[] args)
	{
		String key = "UCITCL";
		int keyIndex = -1;
		int ldaIndex = 20;
		// Demo: one alphanumeric interval from "A" to "D" on 5-character values, key index -1 and
		// LDA index 20, then a test of the char 'B'.
		ArrayList selections = new ArrayList();
		MvxString fromValue = new MvxString(5);
		MvxString toValue = new MvxString(5);
		fromValue.moveLeftPad("A");
		toValue.moveLeftPad("D");
		selections.add(new Selection.Alfa(fromValue, toValue));
		KeySelections ks = new KeySelections(key, keyIndex, ldaIndex, selections);
		System.out.println(ks);
		System.out.println(ks.accToSelection('B'));
	}

}
