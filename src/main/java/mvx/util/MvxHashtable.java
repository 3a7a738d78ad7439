package mvx.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A synchronized hashtable whose key hashing and equality may be set by an IHashCalculator (so
 * that, say, a CString and a String with the same text find the same entry). Its enumerations
 * work on a copy taken when they are made, so entries may be removed while one runs.
 */
public class MvxHashtable implements Cloneable {

	public static interface IHashCalculator {
		int hashCode(Object o);

		boolean equals(Object o1, Object o2);
	}

	/** A key under the calculator that was set when it was made. */
	static final class Key {
		final Object key;
		final IHashCalculator calc;
		final int hash;

		Key(Object key, IHashCalculator calc) {
			this.key = key;
			this.calc = calc;
			hash = calc == null ? key.hashCode() : calc.hashCode(key);
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object o) {
			Object other = ((Key) o).key;
			return calc == null ? key.equals(other) : calc.equals(key, other);
		}
	}

	LinkedHashMap map;
	private IHashCalculator calc;

	public MvxHashtable() {
		this(11);
	}

	public MvxHashtable(int capacity) {
		this(capacity, 0.75f, false);
	}

	MvxHashtable(int capacity, float loadFactor, boolean accessOrder) {
		map = new LinkedHashMap(capacity, loadFactor, accessOrder);
	}

	Key key(Object key) {
		return new Key(key, calc);
	}

	public synchronized void setHashCalculator(IHashCalculator calc) {
		this.calc = calc;
		LinkedHashMap old = (LinkedHashMap) map.clone();
		map.clear();
		for (Iterator i = old.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			map.put(key(((Key) e.getKey()).key), e.getValue());
		}
	}

	/** Returns the value the key had before, or null. */
	public synchronized Object put(Object key, Object value) {
		return map.put(key(key), value);
	}

	public synchronized Object get(Object key) {
		return map.get(key(key));
	}

	public synchronized Object remove(Object key) {
		return map.remove(key(key));
	}

	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key(key));
	}

	/** True when some key maps to this value. */
	public synchronized boolean contains(Object value) {
		return map.containsValue(value);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized Enumeration keys() {
		return new Enumerator(map, true);
	}

	/** The values; the enumeration is an Enumerator, which also tells the key of each. */
	public synchronized Enumeration elements() {
		return new Enumerator(map, false);
	}

	/** A shallow copy: the keys and values themselves are shared. */
	public synchronized Object clone() {
		try {
			MvxHashtable h = (MvxHashtable) super.clone();
			h.map = (LinkedHashMap) map.clone();
			return h;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Enumerates keys or values; getKey and getValue tell the entry last returned. */
	public static class Enumerator implements Enumeration {
		private final Object[] keys;
		private final Object[] values;
		private final boolean giveKeys;
		private int next;

		Enumerator(Map map, boolean giveKeys) {
			this.giveKeys = giveKeys;
			keys = new Object[map.size()];
			values = new Object[map.size()];
			int n = 0;
			for (Iterator i = map.entrySet().iterator(); i.hasNext(); n++) {
				Map.Entry e = (Map.Entry) i.next();
				keys[n] = ((Key) e.getKey()).key;
				values[n] = e.getValue();
			}
		}

		public boolean hasMoreElements() {
			return next < keys.length;
		}

		public Object nextElement() {
			if (next >= keys.length)
				throw new NoSuchElementException();
			next++;
			return giveKeys ? getKey() : getValue();
		}

		public Object getKey() {
			return keys[next - 1];
		}

		public Object getValue() {
			return values[next - 1];
		}
	}
}
