package mvx.db.dal;

import mvx.db.common.GenericDef;

/**
 * The column layout of a result set: either given explicitly (for example the aggregate columns
 * of a COLUMN_AGGREGATE access) or taken from the selected fields of a logical file.
 */
public class ResultSetDef implements IResultSetDef {

	private int[]	type;
	private int[]	length;
	private int[]	nrDec;
	private byte[]	selection	= null;

	/**
	 * Explicit columns; the three arrays have one entry per column.
	 */
	public ResultSetDef(int[] type, int[] length, int[] nrDec) {
		this.type = type;
		this.length = length;
		this.nrDec = nrDec;
	}

	/**
	 * The fields of logical file lf whose selection byte is above 1, in field order. A null
	 * selection means all fields.
	 */
	public ResultSetDef(GenericDef def, int lf, byte[] selection) {
		this.selection = selection;
		int nrOfFields = def.getNrOfFields(lf);
		int nrOfCols = 0;
		for (int i = 0; i < nrOfFields; i++) {
			if (isSelected(i))
				nrOfCols++;
		}
		type = new int[nrOfCols];
		length = new int[nrOfCols];
		nrDec = new int[nrOfCols];
		int col = 0;
		for (int i = 0; i < nrOfFields; i++) {
			if (isSelected(i)) {
				type[col] = def.getFieldType(i, lf);
				length[col] = def.getFieldLength(i, lf);
				nrDec[col] = def.getFieldNrOfDecimals(i, lf);
				col++;
			}
		}
	}

	private boolean isSelected(int field) {
		if (selection == null)
			return true;
		return field < selection.length && selection[field] > 1;
	}

	public int getNrOfFields() {
		return type.length;
	}

	public int getFieldType(int col) {
		return type[col];
	}

	public int getFieldLength(int col) {
		return length[col];
	}

	public int getFieldNrOfDecimals(int col) {
		return nrDec[col];
	}

	public byte[] getSelection() {
		return selection;
	}
}
