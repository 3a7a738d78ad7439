package mvx.os.wm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The persistent counters of a system, kept by the supervisor (ASupervisor request 102): rows
 * keyed by type, subtype, parameter and user, with a last date-time and sum columns.
 */
public class PersistentCounters
{
	/**
	 * Walks the rows of a counters listing; each row is a String[7].
	 */
	public static class CounterIterator implements Iterator
	{
		/** Column flags, for the order of a listing and (the sums) for the summed columns. */
		public static final int COL_TYPE = 0x01;
		public static final int COL_SUBTYPE = 0x02;
		public static final int COL_PARAMETER = 0x04;
		public static final int COL_LDA = 0x08;
		public static final int COL_LDATETIME = 0x10;
		public static final int COL_SUM1 = 0x20;
		public static final int COL_SUM2 = 0x40;
		public static final int COL_SUM3 = 0x80;

		/** The row last returned. */
		protected String[] currentObject;

		private Iterator rows;
		private int left;

		/**
		 * @param rows the rows (String[]), or null for none
		 * @param order the order of the rows, or null to keep theirs
		 * @param maxRows at most this many rows; 0 or less for all
		 */
		public CounterIterator(List rows, Comparator order, int maxRows)
		{
			List list = rows == null ? new ArrayList() : new ArrayList(rows);
			if (order != null) Collections.sort(list, order);
			this.rows = list.iterator();
			left = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
		}

		public boolean hasNext()
		{
			return left > 0 && rows.hasNext();
		}

		/**
		 * @return the next row, or null at the end
		 */
		public String[] nextRow()
		{
			if (!hasNext()) return null;
			left--;
			currentObject = (String[]) rows.next();
			return currentObject;
		}

		public Object next()
		{
			String[] row = nextRow();
			if (row == null) throw new NoSuchElementException();
			return row;
		}

		/**
		 * Ends the walk; later calls find no more rows.
		 */
		public void close()
		{
			left = 0;
		}
	}
}
