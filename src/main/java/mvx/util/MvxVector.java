/*
 * Wraps a java.util.Vector, whose own locking makes each call synchronized; several methods are
 * aliases for one another (get and elementAt, size and getNrOfObjects, clear and
 * removeAllElements).
 */
package mvx.util;

import java.util.Enumeration;
import java.util.Vector;

/** A synchronized growable list of objects. */
public class MvxVector implements Cloneable {

	private Vector v;

	public MvxVector(int capacity, int increment) {
		// Vector grows by increment when full, or doubles when increment is 0 or less.
		v = new Vector(capacity, increment);
	}

	public void addElement(Object o) {
		v.addElement(o);
	}

	public Object elementAt(int i) {
		return v.elementAt(i);
	}

	public Object get(int i) {
		return v.elementAt(i);
	}

	public Object firstElement() {
		return v.firstElement();
	}

	public int getNrOfObjects() {
		return v.size();
	}

	public int size() {
		return v.size();
	}

	public boolean isEmpty() {
		return v.isEmpty();
	}

	public boolean contains(Object o) {
		return v.contains(o);
	}

	public Enumeration elements() {
		return v.elements();
	}

	public void removeElementAt(int i) {
		v.removeElementAt(i);
	}

	public void removeAllElements() {
		v.removeAllElements();
	}

	public void clear() {
		v.removeAllElements();
	}

	/** A copy holding the same objects. */
	public Object clone() {
		try {
			MvxVector c = (MvxVector) super.clone();
			// super.clone copies only the field, so without this both copies would share one
			// Vector and see each other's adds and removes.
			c.v = (Vector) v.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			// Not reached, as the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}
}
