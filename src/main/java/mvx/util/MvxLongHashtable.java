package mvx.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A synchronized table from keys to long values (counters). An absent key reads as
 * Integer.MIN_VALUE, the marker PerfMon tests for.
 */
public class MvxLongHashtable {

	private final Hashtable table;

	public MvxLongHashtable() {
		table = new Hashtable();
	}

	public MvxLongHashtable(int capacity, float loadFactor) {
		table = new Hashtable(capacity, loadFactor);
	}

	/** Stores the value and returns it. */
	public long put(Object key, long value) {
		table.put(key, new Long(value));
		return value;
	}

	public long getLong(Object key) {
		Long l = (Long) table.get(key);
		return l == null ? Integer.MIN_VALUE : l.longValue();
	}

	/** The values as Long; the enumeration is an Enumerator, which also gives whole entries. */
	public Enumeration elements() {
		return new Enumerator(table);
	}

	public static class Entry {
		private final Object key;
		private final long value;

		Entry(Object key, long value) {
			this.key = key;
			this.value = value;
		}

		public Object getKey() {
			return key;
		}

		public long getValue() {
			return value;
		}
	}

	/** Works on a copy of the table taken when it is made. */
	public static class Enumerator implements Enumeration {
		private final Entry[] entries;
		private int next;

		Enumerator(Hashtable table) {
			synchronized (table) {
				entries = new Entry[table.size()];
				int n = 0;
				for (Iterator i = table.entrySet().iterator(); i.hasNext();) {
					Map.Entry e = (Map.Entry) i.next();
					entries[n++] = new Entry(e.getKey(), ((Long) e.getValue()).longValue());
				}
			}
		}

		public boolean hasMoreElements() {
			return next < entries.length;
		}

		public Entry nextEntryElement() {
			if (next >= entries.length)
				throw new NoSuchElementException();
			return entries[next++];
		}

		public Object nextElement() {
			return new Long(nextEntryElement().getValue());
		}

		/** The key of the entry last returned. */
		public Object getKey() {
			return entries[next - 1].getKey();
		}
	}
}
