package mvx.util;

import java.util.Map;

/**
 * An MvxHashtable that keeps its entries in insertion or access order and may drop the eldest
 * entry after each put (see removeEldestEntry), as a cache does. Callbacks tell of each new key
 * put and of each entry that leaves, dropped or removed.
 */
public class MvxLinkedHashtable extends MvxHashtable {

	public static interface IActionCallback {
		void handle(Object key, Object value);
	}

	/** An entry as given to removeEldestEntry. */
	public static class HashtableEntry {
		public final Object key;
		public final Object value;

		HashtableEntry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	private IActionCallback addedCallback;
	private IActionCallback removedCallback;

	/** With accessOrder, a get or put moves the entry to the young end. */
	public MvxLinkedHashtable(int capacity, float loadFactor, boolean accessOrder) {
		super(capacity, loadFactor, accessOrder);
	}

	public void setAddedCallback(IActionCallback callback) {
		addedCallback = callback;
	}

	public void setRemovedCallback(IActionCallback callback) {
		removedCallback = callback;
	}

	/** Tells whether the eldest entry must go after a put; by default never. */
	protected boolean removeEldestEntry(HashtableEntry eldest) {
		return false;
	}

	public synchronized Object put(Object key, Object value) {
		boolean isNew = !containsKey(key);
		Object old = super.put(key, value);
		if (isNew && addedCallback != null)
			addedCallback.handle(key, value);
		Map.Entry e = (Map.Entry) map.entrySet().iterator().next();
		Object eldestKey = ((Key) e.getKey()).key;
		if (removeEldestEntry(new HashtableEntry(eldestKey, e.getValue())))
			remove(eldestKey);
		return old;
	}

	public synchronized Object remove(Object key) {
		boolean present = containsKey(key);
		Object value = super.remove(key);
		if (present && removedCallback != null)
			removedCallback.handle(key, value);
		return value;
	}
}
