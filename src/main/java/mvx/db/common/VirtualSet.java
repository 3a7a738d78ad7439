package mvx.db.common;

import java.util.Arrays;

import mvx.util.MvxRecord;

/**
 * The rows of the last multi-row forward read of one lf of a PhysicalMDB. Row 0 was handed out
 * by that read; the following unlocked reads in the same direction, with the same match key and
 * continuing from the row handed out last, take the next rows from here instead of the database.
 */
public class VirtualSet
{
	private PhysicalMDB owner;

	private int lfn;

	private byte[][] rows = null;

	/** Index of the next row to hand out. */
	private int next = 0;

	private int max = 0;

	private boolean forward = true;

	private byte[] matchKey = null;

	public VirtualSet(PhysicalMDB owner, int lfn)
	{
		this.owner = owner;
		this.lfn = lfn;
	}

	/**
	 * Keeps the rows of a read (null terminated or full); row 0 counts as handed out. max is the
	 * number of rows the read asked for.
	 */
	public void setVS(byte[][] rows, int max)
	{
		this.rows = rows;
		this.max = max;
		next = 1;
	}

	public void setForward(boolean forward)
	{
		this.forward = forward;
	}

	/**
	 * The match key of the read that filled the set (copied), null for none.
	 */
	public void setMatchKey(MvxRecord matchKey)
	{
		this.matchKey = matchKey == null ? null : matchKey.trimNew();
	}

	public void clear()
	{
		rows = null;
		next = 0;
		max = 0;
		matchKey = null;
	}

	/**
	 * The next buffered row, or null when the set is empty or does not continue the read asked
	 * for: another direction, another match key, or a position other than the key of the row
	 * handed out last.
	 */
	public byte[] getBCollection(boolean forward, MvxRecord positionKey, MvxRecord matchKey,
			GenericMDB genMDB)
	{
		if (rows == null || next <= 0 || next >= rows.length || rows[next] == null)
			return null;
		if (forward != this.forward)
			return null;
		byte[] key = matchKey == null ? null : matchKey.trim();
		if (!Arrays.equals(key, this.matchKey))
			return null;
		if (positionKey == null)
			return null;
		GenericDef def = genMDB.getDefinition();
		byte[] last = new byte[def.getFullKeyLength(lfn)];
		def.getUniqueKeyFromRec(rows[next - 1], lfn, last);
		byte[] pos = positionKey.trim();
		if (def.getNrOfKeyFields(pos.length, lfn) != def.getNrOfKeysInLF(lfn)
				|| GenericDef.compTwoKeys(pos, last, lfn, def) != 0)
			return null;
		return rows[next++];
	}
}
