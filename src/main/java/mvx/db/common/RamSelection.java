package mvx.db.common;

import java.util.ArrayList;

/**
 * The selection of one lf of a RAM table. A record passes when it passes every row of
 * metaData. A row is a list of comparisons, each entry field &lt;&lt; 16 | slot &lt;&lt; 8 |
 * operator &lt;&lt; 2 | group: the value compared with is buffer[row][slot], the operator one
 * of GenericDef.SO_EQ .. SO_LIKE, and group SO_SELECT or SO_OMIT starts a group of comparisons
 * that are AND-ed (SO_AND continues it); the groups of a row are OR-ed (see
 * RamView.checkSelectionValues). The rows given to the constructor (the lf's select/omit
 * criteria) stay; the rows added by setSelection are dropped by clearSelection.
 */
public class RamSelection
{
	public int[][] metaData;

	public byte[][][] buffer;

	/** The number of rows that came with the constructor. */
	private int fixedRows;

	public RamSelection()
	{
		this(null, (byte[][]) null);
	}

	/**
	 * A selection holding one row (meta with its values), or none when meta is null or empty.
	 */
	public RamSelection(int[] meta, byte[][] values)
	{
		if (meta != null && meta.length > 0) {
			metaData = new int[][] { meta };
			buffer = new byte[][][] { values };
			fixedRows = 1;
		} else {
			metaData = new int[0][];
			buffer = new byte[0][][];
			fixedRows = 0;
		}
	}

	/**
	 * Drops the rows added by setSelection.
	 */
	public void clearSelection()
	{
		if (metaData.length == fixedRows)
			return;
		int[][] m = new int[fixedRows][];
		byte[][][] b = new byte[fixedRows][][];
		System.arraycopy(metaData, 0, m, 0, fixedRows);
		System.arraycopy(buffer, 0, b, 0, fixedRows);
		metaData = m;
		buffer = b;
	}

	/**
	 * Adds selection, "fieldIndex\tOP\tvalue\t..." (AND-ed) or the compressed form starting with
	 * '*' (see GenericDef.parseSelection), on the fields of lf lfn. With or, it is OR-ed with the
	 * selection added before; otherwise it is AND-ed with the others. Case-insensitive operators
	 * compare with case here.
	 */
	public void setSelection(GenericDef def, String selection, int lfn, boolean or)
	{
		ArrayList terms = GenericDef.parseSelection(selection, def, lfn);
		ArrayList values = new ArrayList();
		int[] meta = GenericDef.toMetadata(terms, values, def, lfn);
		if (meta.length == 0)
			return;
		int row;
		int[] oldMeta;
		byte[][] oldValues;
		if (or && metaData.length > fixedRows) {
			row = metaData.length - 1;
			oldMeta = metaData[row];
			oldValues = buffer[row];
		} else {
			row = metaData.length;
			int[][] m = new int[row + 1][];
			byte[][][] b = new byte[row + 1][][];
			System.arraycopy(metaData, 0, m, 0, row);
			System.arraycopy(buffer, 0, b, 0, row);
			metaData = m;
			buffer = b;
			oldMeta = new int[0];
			oldValues = new byte[0][];
		}
		int n = oldMeta.length;
		if (n + meta.length > 256)
			throw new IllegalArgumentException("Selection too large for a RAM table: " + selection);
		int[] m = new int[n + meta.length];
		byte[][] b = new byte[n + meta.length][];
		System.arraycopy(oldMeta, 0, m, 0, n);
		System.arraycopy(oldValues, 0, b, 0, n);
		for (int i = 0; i < meta.length; i++) {
			m[n + i] = (meta[i] & ~0xFF00) | ((n + i) << 8);
			b[n + i] = (byte[]) values.get(i);
		}
		metaData[row] = m;
		buffer[row] = b;
	}
}
