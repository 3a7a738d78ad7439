package mvx.util;

import java.util.Hashtable;

/** A synchronized table from keys to int values. */
public class MvxIntHashtable {

	final Hashtable table;

	public MvxIntHashtable() {
		this(11);
	}

	MvxIntHashtable(int capacity) {
		table = new Hashtable(capacity);
	}

	public void put(Object key, int value) {
		table.put(key, new Integer(value));
	}

	/** The value, or Integer.MIN_VALUE when the key is absent. */
	public int getInt(Object key) {
		Integer i = (Integer) table.get(key);
		return i == null ? Integer.MIN_VALUE : i.intValue();
	}

	public boolean containsKey(Object key) {
		return table.containsKey(key);
	}
}
