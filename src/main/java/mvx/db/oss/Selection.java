package mvx.db.oss;

import mvx.util.MvxString;

/**
 * These classes holds the selectionvalues used when reading
 * to the MDBs PF-table. One instance of this class exist for each key field.
 */

public abstract class Selection
{
	public static final String version =
		"$Revision: /main/DEV_12/SP_12.4.6/4 $";

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public abstract boolean accToSelection(MvxString value);

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public abstract boolean accToSelection(String value);

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public abstract boolean accToSelection(char value);

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public abstract boolean accToSelection(long value);

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public abstract boolean accToSelection(int value);

	/**
	 * Checks to see if this key is within any of the selection-intervals.
	 * @param value Contains the keyvalue we are testing.
	 * @return		True if the key is accepted,
	 *				False if the key was rejected.
	 */
	public abstract boolean accToSelection(double value);

	public abstract String toString();

	/**
	 * Alphanumeric interval, inclusive at both ends: accepts fromValue <= value <= toValue as
	 * ordered by MvxString GE and LE.
	 */
	public static class Alfa extends Selection
	{
		MvxString fromValue = null;
		MvxString toValue = null;

		public Alfa(String fromValue, String toValue)
		{
			// Each MvxString is exactly as long as its string.
			this(
				new MvxString(fromValue.length(), fromValue),
				new MvxString(toValue.length(), toValue));
		}
		
		public Alfa(MvxString fromValue, MvxString toValue)
		{
			super();
			this.fromValue = fromValue;
			this.toValue = toValue;
		}

		public boolean accToSelection(char value)
		{
			MvxString ms = new MvxString(1);
			ms.setCharAt(0, value);
			return accToSelection(ms);
		}

		public boolean accToSelection(String value)
		{
			return accToSelection(new MvxString(value.length(), value));
		}

		public boolean accToSelection(MvxString value)
		{
			if (value.GE(fromValue) && value.LE(toValue))
			{
				return true;
			}
			return false;
		}
		
		public boolean accToSelection(long value)
		{
    		// Numbers are compared as text, not by value: the decimal string of the long goes
    		// through the MvxString comparison.
    		return accToSelection(value+"");
		}
    	
		public boolean accToSelection(int value)
		{
			return accToSelection(value+"");
		}

		public boolean accToSelection(double value)
		{
    		// Java renders doubles with a decimal point, so 5 becomes "5.0", and that text is what
    		// gets compared.
    		return accToSelection(value+"");
		}

		public String toString()
		{
			return fromValue +"<=value>="+ toValue;
		}
	}
	
	/**
	 * Numeric interval, inclusive at both ends. Both bounds default to -1.
	 */
	public static class Numeric extends Selection
	{
		long fromValue = -1L;
		long toValue = -1L;
		
		public Numeric(long fromValue, long toValue)
		{
			super();
			this.fromValue = fromValue;
			this.toValue = toValue;
		}
		
		public boolean accToSelection(long value)
		{
			if (value >= fromValue && value <= toValue)
			{
				return true;
			}
			return false;
		}
		public boolean accToSelection(int value)
		{
			if (value >= fromValue && value <= toValue)
			{
				return true;
			}
			return false;
		}
		public boolean accToSelection(double value)
		{
			// The long bounds are widened to double for this comparison.
			if (value >= fromValue && value <= toValue)
			{
				return true;
			}
			return false;
		}
		public boolean accToSelection(MvxString value)
		{
			return accToSelection(value.toString());
		}
		public boolean accToSelection(String value)
		{
			// A '.' selects double parsing: "12.50" is tested as 12.5, and "7" as 7L.
			if (value.indexOf('.') != -1)
			{
				return accToSelection(Double.parseDouble(value));
			}
			// Long.parseLong does not trim, so text with blanks and no '.' throws
			// NumberFormatException.
			return accToSelection(Long.parseLong(value));
		}
		public boolean accToSelection(char value)
		{
			// '7' becomes "7" and is tested as 7; a non-digit throws NumberFormatException.
			return accToSelection(value + "");
		}
		public String toString()
		{
			return fromValue +"<=value>="+ toValue;
		}
		
	}
}
