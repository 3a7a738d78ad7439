package mvx.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A dictionary keyed by patterns with '*' and '?' (see MvxUtil.match): get(name) gives the value
 * put under name itself, or else under a pattern that matches name.
 */
public class WildcardDictionary {

	private final Hashtable entries = new Hashtable();

	public Object put(String pattern, Object value) {
		return entries.put(pattern, value);
	}

	public Object get(String name) {
		Object value = entries.get(name);
		if (value != null)
			return value;
		synchronized (entries) {
			for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (MvxUtil.match((String) e.getKey(), name))
					return e.getValue();
			}
		}
		return null;
	}

	public Object remove(String pattern) {
		return entries.remove(pattern);
	}

	public void clear() {
		entries.clear();
	}

	public Enumeration elements() {
		return entries.elements();
	}
}
