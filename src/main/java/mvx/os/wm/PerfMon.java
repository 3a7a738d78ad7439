package mvx.os.wm;

import java.io.PrintStream;
import java.util.Enumeration;

import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxLongHashtable;

/**
 * Implements support for rudimentary variable counting and sampling.
 */

public class PerfMon {



	private static MvxLongHashtable perfTable = new MvxLongHashtable();
	private static MvxHashtable regTable = new MvxHashtable();

	public static final String version =
	 "$Revision: /main/DEV_12/SP_12.4.6/8 $";

	/**
	 * Loads the configured modules when the class is initialized.
	 */
	static {
		// Runs on first use of PerfMon, so configured modules register their counters before any
		// counter call.
		loadModules();
	}

	/**
	 * Sets a counter
	 * @param name Name to associate with counter
	 * @param value Value of counter
	 */

	public static long setCounter(String name, long value) {
		return perfTable.put(name, value);
	}

	/**
	 * Retrieves a counter
	 * @param name Name of counter
	 * @return The counter value
	 */
	public static long getCounter(String name) {
		return perfTable.getLong(name);
	}

	/**
	 * Increments a counter.  If the counter does not exist,
	 * it is assumed it shall be set to the value supplied.
	 * @param name Name of counter
	 * @param value Value to increment counter with
	 * @return The new value of the counter.
	 */

	public static long addToCounter(String name, int value) {
		long val = perfTable.getLong(name);
	    // Integer.MIN_VALUE is the marker for an absent counter. For example, absent plus 5 gives
	    // 5, while 10 plus 5 gives 15.
	    if(val == Integer.MIN_VALUE){ //no value
			val = value;
		} else {
           val += value;
	    }

		return setCounter(name, val);
	}

	/**
	 * Register a counter instance
	 * @param name Name of counter
	 * @param counter Counter instance
	 */
	public static void registerCounter(String name, ICounter counter) {
		regTable.put(name, counter);
	}

	/**
	 * Dumps the performance table to output
	 * @param out Output stream
	 */
	public static void dumpInfo(PrintStream out) {
		// The concrete enumerator is used so each entry yields its key along with its value.
		MvxLongHashtable.Enumerator en = (MvxLongHashtable.Enumerator)perfTable.elements();

		while(en.hasMoreElements()) {
			MvxLongHashtable.Entry e = en.nextEntryElement();
			out.println(e.getKey() + " : " + e.getValue());
		}
	}

	/**
	 * Update all counters that has
	 * a registered ICounter instance.
	 */
	public static void updateCounters() {
		MvxHashtable.Enumerator en = (MvxHashtable.Enumerator)regTable.elements();
		while(en.hasMoreElements()) {
			ICounter c = (ICounter)en.nextElement();
			String key = (String)en.getKey();
			long value = c.getValue();
			// A disabled counter leaves its last stored value in the table rather than removing
			// it.
			if(value < 0){	//if negative nothing to save
				continue;
			}
			// Every counter registered under a null or empty name shares this key, so the last one
			// updated wins.
			if(key == null || key.length() == 0){
				key = "[blank]";
				perfTable.put(key, value);
			} else {
				perfTable.put(key, value);
			}

		}
	}

	/**
	 * Loads specified modules for performance
	 * monitoring.
	 */
	private static void loadModules() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		String[] mlist = mdir.getPerfmonModules();

		// A null list means no modules are configured.
		if(mlist == null){
			return;
		}

		for(int i = 0; i < mlist.length; i++) {
			KQLOG.D("Loading module " + mlist[i]);
			try {
				// Each module is created through its no-argument constructor. A failing module is
				// logged and the rest still load.
				Class modclazz = Class.forName(mlist[i]);
				IModule m = (IModule)modclazz.newInstance();
				m.loadCounters();
			} catch (Exception e) {
				KQLOG.E("PerfMon.loadModules: can not load " + mlist[i]);
			}
		}

	}

	/**
	 * Returns an enumeration of the counters
	 * @return Enumeration of the counter table
	 */
	public static Enumeration getCounters() {
		return perfTable.elements();
	}

	/**
	 * Interface for performance monitor modules
	 */

	public static interface IModule {
		/**
		 * Should load counters and register them
		 * to PerfMon
		 */
		public void loadCounters();
	}

	/**
	 * Interface for performance monitor counters.
	 */
	public static interface ICounter {
		/**
		 * Should return the current value of the counter.
		 * Returning a negative value indicates that
		 * counter is disabled and should be excluded
		 * from output.
		 * 
		 * @return The current value of counter
		 */
		public long getValue();
	}

}
