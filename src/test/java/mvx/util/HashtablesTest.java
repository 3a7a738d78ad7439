/*
 * Checks the mvx.util hash tables: the value each gives for an absent key, a custom hash
 * calculator with removal during enumeration, a partitioned table under four threads, and a linked
 * table that evicts its eldest entry and reports removals.
 */
package mvx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class HashtablesTest {

	@Test
	public void absentKeys() {
		assertNull(new MvxHashtable().get("x"));
		assertEquals(Integer.MIN_VALUE, new MvxIntHashtable().getInt("x"));
		assertEquals(-1, new MvxIndexHashtable().get("x"));
		assertEquals(-1, new MvxIndexHashtable().remove("x"));
		// PerfMon.addToCounter tests for Integer.MIN_VALUE, CounterAgent for a change.
		assertEquals(Integer.MIN_VALUE, new MvxLongHashtable().getLong("x"));
		MvxIndexHashtable ix = new MvxIndexHashtable(4);
		ix.put("a", 0);
		// The stored index 0 comes back, unlike the -1 of an absent key, so 0 is a valid index.
		assertEquals(0, ix.remove("a"));
		assertEquals(-1, ix.get("a"));
	}

	@Test
	public void calculatorAndRemoveWhileEnumerating() {
		MvxHashtable h = new MvxHashtable();
		// The CString calculator lets the CString key below find the entry put under the String
		// "abc".
		h.setHashCalculator(new CString.HashCalculator());
		h.put("abc", "1");
		h.put("def", "2");
		assertEquals("1", h.get(new CString("abc")));
		MvxHashtable.Enumerator e = (MvxHashtable.Enumerator) h.elements();
		while (e.hasMoreElements()) {
			e.nextElement();
			h.remove(e.getKey());
		}
		assertEquals(0, h.size());
	}

	/** Four threads put and remove keys of their own at once; the size counts them all. */
	@Test(timeout = 60000)
	public void partitionedTableCountsThreadsAtOnce() throws Exception {
		final PHashTable t = new PHashTable(4);
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			// Bases a million apart keep each thread's keys, 0 to 199999 above its base, apart
			// from the other threads' keys.
			final int base = i * 1000000;
			threads[i] = new Thread() {
				public void run() {
					for (int k = 0; k < 200000; k++) {
						t.replace(Integer.valueOf(base + k), "v");
						if (k % 2 == 1)
							t.remove(Integer.valueOf(base + k));
					}
				}
			};
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++)
			threads[i].join();
		// Each thread keeps its 100000 even-offset keys and removes the odd ones: 4 threads leave
		// 400000.
		assertEquals(4 * 100000, t.size());
	}

	@Test
	public void linkedTableEvictsEldestAndTellsOfRemovals() {
		final List removed = new ArrayList();
		MvxLinkedHashtable h = new MvxLinkedHashtable(4, 0.75f, true) {
			protected boolean removeEldestEntry(HashtableEntry eldest) {
				return size() > 2;
			}
		};
		h.setRemovedCallback(new MvxLinkedHashtable.IActionCallback() {
			public void handle(Object key, Object value) {
				removed.add(key);
			}
		});
		h.put(new DBString("a"), "A");
		h.put(new DBString("b"), "B");
		// Reading a makes b the eldest, so putting c evicts b, not a, once the size passes 2;
		// removing c then reports c as well.
		h.get(new DBString("a"));
		h.put(new DBString("c"), "C");
		h.remove(new DBString("c"));
		assertEquals("[b, c]", removed.toString());
		Enumeration k = h.keys();
		assertEquals("a", k.nextElement().toString());
		assertTrue(!k.hasMoreElements());
	}
}
