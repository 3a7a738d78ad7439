package mvx.util;

/** A table from keys to indexes; an absent key gives -1. */
public class MvxIndexHashtable extends MvxIntHashtable {

	public MvxIndexHashtable() {
		super();
	}

	public MvxIndexHashtable(int capacity) {
		super(capacity);
	}

	/** The index, or -1 when the key is absent. */
	public int get(Object key) {
		Integer i = (Integer) table.get(key);
		return i == null ? -1 : i.intValue();
	}

	/** Removes the key and returns its index, or -1 when it was absent. */
	public int remove(Object key) {
		Integer i = (Integer) table.remove(key);
		return i == null ? -1 : i.intValue();
	}
}
