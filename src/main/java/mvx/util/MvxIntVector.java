package mvx.util;

/**
 * A growable array of ints with a count of valid elements: set writes anywhere (growing the
 * array), incValidElements counts one more as valid, reset counts none.
 */
public class MvxIntVector {

	private int[] values;
	private final int increment;
	private int nrOfValidElements;

	public MvxIntVector(int capacity, int increment) {
		values = new int[capacity];
		this.increment = increment;
	}

	public void set(int index, int value) {
		if (index >= values.length) {
			int[] v = new int[Math.max(index + 1, values.length + increment)];
			System.arraycopy(values, 0, v, 0, values.length);
			values = v;
		}
		values[index] = value;
	}

	public int get(int index) {
		return values[index];
	}

	public void incValidElements() {
		nrOfValidElements++;
	}

	public int getNrOfValidElements() {
		return nrOfValidElements;
	}

	public void reset() {
		nrOfValidElements = 0;
	}
}
