package mvx.db.dal;

/**
 * Describes the columns of a result set that are read back into a fixed-layout record: per
 * column its type (0 character, 1 numeric, 3 BLOB), length and number of decimals.
 */
public interface IResultSetDef {

	/**
	 * @return the number of columns
	 */
	public int getNrOfFields();

	/**
	 * @param col the column, counted from 0
	 * @return 0 character, 1 numeric, 3 BLOB
	 */
	public int getFieldType(int col);

	/**
	 * @param col the column, counted from 0
	 * @return the length in characters, digits or bytes
	 */
	public int getFieldLength(int col);

	/**
	 * @param col the column, counted from 0
	 * @return the number of decimals of a numeric column
	 */
	public int getFieldNrOfDecimals(int col);

	/**
	 * @return the field selection of the logical file the columns come from (a byte above 1 marks
	 *         a selected field), or null when the columns are not a field selection
	 */
	public byte[] getSelection();
}
