/*
 * Holds the runtime state of one job session: the stack of called programs and the call level,
 * per-level session objects, usage counters, batch numbers and UUIDs, and the resolution of table
 * names to schema-qualified names. Most file and database commands are handed on to an
 * MvxDBProvider or OpenDBAccess owned by the session. call() gets a program instance from a
 * per-session pool or from the class loader and, for configured programs, runs it under a nested
 * Transactor. It then either pools the instance again or frees it. newCallLevel and
 * restoreCallLevel must be used in pairs, and after destruct() the session cannot be used again. A
 * static initializer reads the directory settings once, and every session shares them.
 */
package mvx.runtime;

import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.db.common.GenericMDB;
import mvx.db.common.OpenDBAccess;
import mvx.db.common.RamDbTable;
import mvx.db.common.Transactor;
import mvx.db.dal.DALException;
import mvx.db.dal.DALTask;
import mvx.db.dal.ITaskManager;
import mvx.db.dal.TaskManager;
import mvx.db.dta.CSYNBR;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.os.AsyncCounter;
import mvx.os.MvxCachedClassLoader;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxFineTrace;
import mvx.os.wm.MvxSupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

/**
 * The session state object.
 */
public class MvxSession implements ICallLevelProvider {

	/**
	 * Set only by destruct(). Once it is true, addCount ignores every further count.
	 */
	private boolean destructed = false;

	// Comma separated list of database libraries
	private static String LIBS = null;

	/**
	 * Session-owned buffer of 18 characters, which matches the getBJNO layout of 6 job digits
	 * followed by 12 time digits.
	 */
	private MvxString batchBJNO = new MvxString(18);

	/**
	 * Receives most file-level commands and the call-level notifications. destruct() sets it to
	 * null.
	 */
	private MvxDBProvider dbProvider = null;

	/**
	 * The constructor takes this from the job id. initUUID reads bytes 0–9, and call() reads byte
	 * 10 as the nesting counter for private connections, replacing the array with an 11-byte copy
	 * while a private program runs.
	 */
	public byte[] sessionID;

	public String sessionName;

	public cLDAZZ ZZ;

	public cLDAZD ZD;

	public PGMQ pgmq;

	public BLComm blcomm;

	// User id
	private String usid;
	
	/**
	 * The current transactor. call() swaps in a nested one for private programs and restores the
	 * outer one from transList afterwards.
	 */
	public Transactor transactor;
	
	/**
	 * Shared by all sessions. It runs the schema-check tasks and is passed to each top-level
	 * Transactor.
	 */
	private static ITaskManager taskManager = new TaskManager();
	
	// A reusable task used by tableExistsInSchema:
	private DALTask dalTask = new DALTask();
	
	// Names of programs that should run in a separate transaction (private connection)
	// from their calling programs:
	private static Vector privates = new Vector();

	// Stack of Transactors kept here to handle nested private connections:
	private Stack transList = new Stack(); 
		
	// Cache that makes sure we only call tableExistsInSchema once for each table.
	// The value indicates the schema qualified name of the table.
	private static HashMap schemas = new HashMap();
		
	// Cache that makes sure we only call tableExistsInSchema once for each table
	// NOTE: The value "" indicates that the table with the FIRST library does not exist.
	// The value (non-empty) string indicates the name of the schema under which the table is found.
	private HashMap simSchemas = new HashMap();

	// Used by getUUID:
  private byte[] uuid = new byte[52];

  /**
   * Starting value for the getUUID counter: milliseconds since a fixed base, times 1000. The low
   * three decimal digits then act as a sequence within each millisecond, and decodeTSTM splits
   * them off again as seqno.
   */
  private long uuid_counter = (System.currentTimeMillis() - 946080000000L) * 1000L;

	/**
	 * A value of -1 turns call-depth warnings off. Any other value is the call level at which
	 * newCallLevel gives its next warning.
	 */
	private int callStackLogDepth = -1;

	public OpenDBAccess openDBAccess;
	
	// Stack of called programs
	private Stack callStack = new Stack();

	public boolean preparedDSP = false;
	
	public MvxEnv ongoingTransaction = null;

	public int transNestingLevel = 0;

	// Current program object
	Object curPgm;
	
	// Current program name
	String curPgmName = null;
	
	// First program of the current call stack
	Object startPgm;
	
	/**
	 * Packages that CHKOBJ searches, in order, for a program class. The static initializer appends
	 * mvx.app.pgm if it is not already listed.
	 */
	private static String[] loadOrder;
	
	
	/**
	 * Keyed by type, subtype and param joined together. Each value is Object[]{type, subtype,
	 * param, int[1]}, and the one-element array lets addCount increment in place without storing
	 * the entry again.
	 */
	private Map sessionCounters = new HashMap();
	
	private static AsyncCounter asyncCounter;
	
	/**
	 * Both flags are read once in the static initializer. While a flag is false, the matching
	 * add/sub count methods do nothing.
	 */
	private static boolean enableDBAccessCount = false;
	private static boolean enableProgramCount = false;

	// Session objects per call level
	private HashMap[] sessionObjectMaps = new HashMap[256];
	
	/**
	 * Stores the object in the map for the current call level, creating the map on first use. At a
	 * level below 0 or at 256 or above, the object is silently dropped.
	 */
	public void setSessionObject(String key, Object o) {
		int cl = getCallLevel();
		if (cl < 0 || cl >=  sessionObjectMaps.length) {
			return;
		}
		if (sessionObjectMaps[cl] == null) {
			sessionObjectMaps[cl] = new HashMap();
		}
		sessionObjectMaps[cl].put(key,o);
	}
	
	/**
	 * Looks in the current level first and then each lower level, removing the first match it
	 * finds.
	 */
	public Object removeSessionObject(String key) {
		return removeSessionObject(key, 0, true);
	}

	public Object removeSessionObject(String key, int relCallLevel, boolean searchBackwards) {
		return getSessionObject(key, relCallLevel, searchBackwards, true);
	}
	
	public Object getSessionObject(String key) {
		return getSessionObject(key, 0, true);
	}

	/**
	 * relCallLevel is added to the current level. With searchBackwards the lookup walks down to
	 * level 0; without it, only that one level is checked.
	 */
	public Object getSessionObject(String key, int relCallLevel, boolean searchBackwards) {
		return getSessionObject(key, relCallLevel, searchBackwards, false);
	}
	
	/**
	 * A start level above 255 is clamped to 255, and a negative start level returns null at once.
	 * Example: at level 3 with relCallLevel -1, maps 2, 1 and 0 are checked in that order and the
	 * first non-null value wins; with remove set, only that entry is removed. A key stored with a
	 * null value looks the same as a missing key.
	 */
	private Object getSessionObject(String key, int relCallLevel, boolean searchBackwards, boolean remove) {
		int cl = getCallLevel()+relCallLevel;
		if (cl >= sessionObjectMaps.length) {
			cl = sessionObjectMaps.length-1;
		}
		while (cl >= 0) {
			if (sessionObjectMaps[cl] != null) {
				Object o;
				if (remove) {
					o = sessionObjectMaps[cl].remove(key);
				} else {
					o = sessionObjectMaps[cl].get(key);
				}
				if (o != null) {
					return o;
				}
			}
			if (!searchBackwards) {
				break;
			}
			cl--;
		}	
		return null;
	}
	
	
	/**
	 * Counts under the name of the program that is current now, which is "SYSTEM" if there is
	 * none.
	 */
	public void addProgramCallCount() {
		String pgm = getCurrentProgramName();
		
		addProgramCallCount(pgm);
	}
	
	public void addProgramCallCount(String pgm) {
		if (enableProgramCount) {
			addCount("PGM", pgm, "OK");
		}
	}

	
	/**
	 * Decrements the same counter that addProgramCallCount increments, so a call can be taken
	 * back.
	 */
	public void subProgramCallCount(String pgm) {
		if (enableProgramCount) {
			addCount("PGM", pgm, "OK", -1);
		}
	}
	
	public void addDBTableAccessCount(String dbTable, String dbLF) {
		if (enableDBAccessCount) {
			addCount("DB", dbTable, dbLF);
		}
	}
	
	
	private void addCount(String type, String subtype, String param) {
		addCount(type, subtype, param, 1);
	}
	
	/**
	 * A null subtype or a destructed session makes this a no-op. Example: type "DB", subtype "TAB"
	 * and param "L1" give the key "DBTABL1". The first call creates a counter at 0, and each call
	 * then adds count to it.
	 */
	private void addCount(String type, String subtype, String param, int count) {
		if (subtype == null || destructed) {
			return;
		}
		String key = new StringBuffer().append(type).append(subtype).append(param).toString();
		
		// Value holds type, subtype, param and the counter
		Object[] val = (Object[])sessionCounters.get(key); 
		int[] counter = null;
		if (val != null) {
			counter = (int[])val[3]; 
		} else if (counter == null) {
			counter = new int[1];
			sessionCounters.put(key, new Object[] {type, subtype, param, counter});
		}
		counter[0] += count; 
	}

	/**
	 * Sends each accumulated counter to the AsyncCounter instance: DB entries through countDb with
	 * the table and its param, PGM entries through countPgm, both tagged with the user id. The map
	 * is not cleared here, so a second call sends the same totals again.
	 */
	public void persistCounts() {
	
		Iterator it = sessionCounters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			String key = (String)me.getKey();
			Object[] val = (Object[])sessionCounters.get(key); 
		
			String type = (String)val[0];
			String subtype = (String)val[1];
			String param = (String)val[2];
			int[] valueArr = (int[])val[3];
			int value = valueArr[0];

			if (asyncCounter == null) {
				asyncCounter = AsyncCounter.getInstance();
			}
			if (type.equals("DB")) {
				AsyncCounter.getInstance().countDb(subtype, param, usid, value);
			} else if (type.equals("PGM")) {
				AsyncCounter.getInstance().countPgm(subtype, usid, value);
			}
		}
	}
	
	/** @param level 0 means currently executing program (beeing deepest on stack)*/ 
	public Object getCallStackBacktrace(int level) {
		// Example: with 3 entries, level 0 gives elementAt(2), the newest, and level 2 gives
		// elementAt(0). Any level of 3 or more gives null.
		int size = callStack.size();
		if (level >= size) {
			return null;
		}
		return callStack.elementAt(size - level - 1);
	}
	
	/**
	 * Runs parallel to callStack but starts one entry deeper, because the constructor pushes
	 * "SYS". Each new entry is the previous one plus "->" and the program name, for example
	 * "SYS->A->B".
	 */
	private Stack callStackStrings = new Stack();
	
	private boolean callError;
	
	public String getCallStackString() {
		return getCallStackString(0);
	}

	public String getCallStackString(int relativeCallLevel) {
		// Example: with the entries SYS, SYS->A and SYS->A->B, a relative level of 0 gives
		// "SYS->A->B" and -1 gives "SYS->A". Any result below index 0 gives "".
		int lvl = callStackStrings.size() + relativeCallLevel - 1;
		if (lvl < 0) {
			return "";
		}
		return (String)callStackStrings.get(lvl);
	}
	

	public boolean getCallError() {
		return callError;
	}

	public void setCallError(boolean error) {
		this.callError = error;
	}

	static JobNr jobnr;
	static Object jobnrLock = new Object();
	/**
	 * Serialized across all sessions through jobnrLock. It creates the shared JobNr once, then
	 * asks it for a number using a CSYNBR object taken from this session and released straight
	 * afterwards. This depends on dbProvider already existing.
	 */
	private int getJobNr() {
		synchronized (jobnrLock) {
			if (jobnr == null) {
				jobnr = new JobNr(); // Initialize
			}
			CSYNBR SYNBR = (CSYNBR) (Object) getMDB("CSYNBR");
			int nr = JobNr.getJobNr(SYNBR);
			SYNBR.freeResources();
			SYNBR = null;
			return nr;
		}
	}
	
    /**
     * Class loader that creates program instances for getCalledClass and takes them back in the
     * free methods.
     */
    MvxCachedClassLoader cl;

	/**
	 * Stored in simSchemas to record a known miss. It is compared with != in getTableWithSchema,
	 * so only this exact reference counts as a miss.
	 */
	private static final String CACHE_MISS = "";

	/**
	 * Must run on an MvxJob thread: it casts the current thread, registers itself as that job's
	 * session, and takes the session id and name from the job. The order matters. The transactor
	 * and dbProvider must exist before getJobNr opens a database object, and sessionID must be set
	 * before initUUID reads it.
	 */
	public MvxSession(cLDAZZ lZZ, cLDAZD lZD, BLComm comm, String dsjna, String usid, MvxCachedClassLoader cl) {
		this.cl = cl;
		// Base entry, so every call-stack string starts with "SYS".
		callStackStrings.push("SYS");
		((MvxJob)Thread.currentThread()).setSession(this);
		this.usid = usid;
		this.DSJNA = dsjna;
		this.blcomm = comm;
		this.ZZ = lZZ;
		this.ZD = lZD;
		this.callError = false;
		pgmq = new PGMQ();
		sessionID = MvxJob.currentMvxJob().getJobId();
		sessionName = MvxJob.currentMvxJob().getName();
		transactor = new Transactor(this, taskManager, sessionID, sessionName, usid);
	
    dbProvider = new MvxDBProvider(this);

    this.DSJNU = getJobNr();
    
    if (KQLOG.debF) {
    	KQLOG.D("Job number for new session: " + DSJNU);
    }
  
		// Initialize OpenDBAccess with the same session identifier.
		openDBAccess = new OpenDBAccess(this, sessionID, sessionName);
    
    initUUID();
    
    this.callStackLogDepth = CALLSTACK_LOGDEPTH;
	}

	
	/**
	 * Fills bytes 20–51 of uuid. Bytes 0–4 and bytes 5–9 of sessionID are each read as one 40-bit
	 * number and written as 8 base-36 digits spread over 16 bytes. A 40-bit value always fits,
	 * because 36^8 is greater than 2^40.
	 */
	private final void initUUID() {
		for (int j=0; j<2; j++) {
			long l = 0;
			for (int i=0; i<5; i++) {
		    l = l * 256 + (sessionID[j*5+i] & 0xFF);
		  }
  		toBase36(l, uuid, 20+j*16, 16);
		}
	}

	
  /**
   * Fills positions from the end backwards. Each digit goes in every second byte, with a zero byte
   * before it, so dstLength bytes hold dstLength/2 digits; high-order digits that do not fit are
   * dropped. Example: l=37 and dstLength 4 give the bytes 0,'1',0,'1'.
   */
  private final static void toBase36(long l, byte[] dst, int dstOffs, int dstLength) {
    // Writes base 36 digits into every second byte, the preceding byte is zero
    for (int i = dstOffs+dstLength-1; i >= dstOffs; i -= 2) {
      int v = (int) (l % 36);
      if (v <= 9) {
        dst[i] = (byte) ('0' + v);
      } else {
        dst[i] = (byte) ('A' + (v - 10));
      }
      dst[i-1] = 0;
      l /= 36;
    }
  }


	/**
	 * Writes the counter as 10 base-36 digits into bytes 0–19, then increments it. The same array
	 * is returned every time, so the next call overwrites the content; a caller that keeps a value
	 * must copy it.
	 */
	public byte[] getUUID() {
	  toBase36(uuid_counter++, uuid, 0, 20);
  	return uuid; 
	}


  /**
   * Decodes the given TSTM value into a readable string with date, milliseconds,
   * sequence number and session id.
   * @param tstm - base 36 encoded TSTM string
	 */
  public String decodeTSTM(MvxString tstm) {
  	// Expects characters '0'–'9' and 'A'–'Z'. Subtracting 48, and then 7 more for letters, maps
  	// 'A' to 10. Example: "1A" decodes to 1*36+10=46. Characters 0–9 hold the time counter from
  	// getUUID.
  	String ts = tstm.toString();

  	long millis = 0;
  	int i;
  	int v;
    for (i = 0; i < 10; i++) {
      v = (((int) ts.charAt(i)) - 48);
      if (v > 9) {
      	v -= 7;
      }
      millis = millis * 36 + v;
    }
    
    // Undoes the getUUID counter. The value modulo 1000 is the sequence number, dividing by 1000
    // gives milliseconds since the base, that value modulo 1000 gives the millisecond part, and
    // adding the base back gives epoch milliseconds for the Date.
    int seqno = (int) (millis % 1000);
    millis /= 1000;
    
    int ms = (int) (millis % 1000);
    
    millis += 946080000000L;
    
    Date d = new Date(millis);
    
    // Rebuilds the two 40-bit session-id halves from characters 10–17 and 18–25, then splits each
    // half into 5 bytes. This is the inverse of initUUID.
    long l1 = 0, l2 = 0;
    for (i = 10; i < 18; i++) {
      v = (((int) ts.charAt(i)) - 48);
      if (v > 9) {
      	v -= 7;
      }
      l1 = l1 * 36 + v;
      v = (((int) ts.charAt(i+8)) - 48);
      if (v > 9) {
      	v -= 7;
      }
      l2 = l2 * 36 + v;
    }
    byte[] sid = new byte[10];
    for (i = 4; i >= 0; i--) {
      int v1 = (int) (l1 % 256);
      int v2 = (int) (l2 % 256);
      sid[i] = (byte) v1;
      sid[i+5] = (byte) v2;
      l1 /= 256;
      l2 /= 256;
    }
    return d.toString() + " [" + ms + " ms, seqno " + seqno + "] " + MvxJob.sidToString(sid);
  }
	

  /** 
   * Checks whether the given schema qualified table exists in the database.
   */
	public final boolean tableExistsInSchema(String schemaAndTable) {
		// Reuses the single DALTask of this session, so the task is cleared first and calls must
		// not overlap within one session. A DALException is logged and reported as "does not
		// exist".
		dalTask.clear();
		dalTask.setGlobalData(sessionID, sessionName, null, 0);
		dalTask.addDBInfoSubTask(5002, schemaAndTable);
		try {
			return taskManager.exec(dalTask);
		} catch (DALException e) {
			KQLOG.EX("MvxSession.tableExistsInSchema: Failed to verify schema.table " + schemaAndTable, e);
			return false;
		}
	}

	/** 
	 * Returns a schema qualified name for the view 'table'+'lf'. If none is found,
	 * the schema qualified name of 'table' is returned.
	 * @param table - Physical table name
	 * @param lf - Logical file suffix
	 */
	public String getViewWithSchema(String table, String lf, boolean isMultipleRF) {
		// Example: table "TAB" with lf "L1" first resolves "TABL1". If that comes back unqualified
		// and isMultipleRF is false, "TAB" is resolved instead. When isMultipleRF is true, "TABL1"
		// is returned as given.
		String view = getTableWithSchema(table+lf, isMultipleRF);
		// a view found in no schema comes back unqualified
		if (view == null || (!isMultipleRF && view.indexOf('.') < 0)) {
			view = getTableWithSchema(table, isMultipleRF);
		}
		return view;
	}

	
  /**
   * Returns a complete 'schema.table' name to be used for querying data.
   * It simulates a library list: the first schema set by ADDLIBLE is searched first,
   * then all schemas in the configured database library list.
   * Returns the value of 'table' if no schema containing the table was found.
   * @param table - Physical table name
   * @param isMultipleRF - If true, the table name is returned unchanged
   */
  public String getTableWithSchema(String table, boolean isMultipleRF) {
  	// The simulated first schema is checked first, using the per-session simSchemas cache. The
  	// static schemas cache is shared by all sessions, which is why each access to it is
  	// synchronized.
  	if (isMultipleRF) {
  		return table;
  	}
  	if (firstSchema != null) {
    	// Check if the table can be found in the first schema (on the simul. library list)
    	String simTable;
  		synchronized (simSchemas) {
  			simTable = (String) simSchemas.get(table);
  		}
    	if (simTable != null) {
	   	  if (simTable != CACHE_MISS) {
      		return simTable;
    	  }
    	} else {
    		simTable = firstSchema + "." + table;
		    if (tableExistsInSchema(simTable)) {
		    	synchronized (simSchemas) {
		    		simSchemas.put(table, simTable);
		    	}
	    	  return simTable;
	      }
		  	synchronized (simSchemas) {
		  		simSchemas.put(table, CACHE_MISS);
		  	}
    	}
    }
    // No hit on first schema, but maybe on others...
    String stable;
    synchronized (schemas) {
    	stable = (String) schemas.get(table);
    }
    if (stable == null) {
    	// A name that already has a schema prefix, with its dot after position 0, is checked as
    	// given. If it exists, it is cached as mapping to itself.
    	if (table.indexOf('.') > 0 && this.tableExistsInSchema(table)) {
    	  // Put the table in the cache since it really exists:
    		synchronized (schemas) {
    			schemas.put(table, table);
    		}
      	return table;
    	}
    	// Cache miss!
    	for (int i=0; i < schemaList.length; i++) {
    		stable = schemaList[i]+"."+table; 
		  	if (tableExistsInSchema(stable)) {
		  		synchronized (schemas) {
		  			schemas.put(table, stable);
		  		}
		  		return stable;
		  	}
      }
  		stable = table;
      KQLOG.D("Failed to find database schema for table " + table + "!");
    }
    return stable;
  }

  /**
   * Adds or replaces an entry in the hash table containing entries with table names and
   * the corresponding database schema names. Be very careful using this method.
   * @param short table name
   * @param new table name including the schema name
   */
  public void replaceTableWithSchema(String table, String newTableSchema) {
	  // Strips any schema prefix from the key so that it matches the unqualified keys used by
	  // getTableWithSchema. The cache is static, so the change affects every session.
	  int ind = table.indexOf('.');
	  
	  if (ind >= 0) {		  
		  table = table.substring(ind+1);
	  }
	  
	  synchronized (schemas) {
		  schemas.put(table, newTableSchema);
	  }
  }
  
  
  /**
   * Returns a new batch number.
   */
	public MvxString getBJNO() {
			return getBJNO(null);
	}

  // Creates a batch number from the job number and the current time
	public final MvxString getBJNO(MvxString dest) {
		// The value is built as mixed-radix digits:
		// ((((((year+6)*12+month)*31+day)*24+h)*60+m)*60+s)*1000+ms, with each field cut from
		// movexTimeDateMS by division and %100. Only the low 12 decimal digits are written, after
		// the job number.
		if (dest == null) {
			dest = new MvxString(18);
		}
		long now = MvxLang.movexTimeDateMS();
		long tot = 0;
		tot += now/10000000%100+6; //Year
		tot *= 12;
		tot += now/100000%100; //Month
		tot *= 31;
		tot += now/1000%100;  // Day
		tot *= 24;
		tot += now/1000000000000000L%100;  // Hours
		tot *= 60;
		tot += now/10000000000000L%100;  // Minutes
		tot *= 60;
		tot += now/100000000000L%100;  // Seconds
		tot *= 1000;
		tot += now%1000; // Millis 
	
		// Keeps the results of one session strictly increasing. Example: two calls that both
		// compute 5000 produce 5000 and then 5001, with a 1 ms sleep before the second returns.
		if (tot <= lastTime) {
			tot = lastTime+1;
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				
			}
		}
		lastTime = tot;
		
		// Writes the low six digits of DSJNU, padded with zeros. Example: 1234 becomes "001234" in
		// positions 0–5.
		int jnu = DSJNU;
		for (int i=5; i>=0; i--) {
			dest.setCharAt(i, (char) ('0'+jnu%10));
			jnu = jnu/10;
		}
		
		for (int i=17; i >= 6; i--) {
			dest.setCharAt(i, (char) ('0' + tot % 10L));
			tot = tot / 10L;
		}
		
		return dest;
	}

	/**
	 * The last time value issued by getBJNO in this session.
	 */
	private long lastTime = 0;
	
	
	/**
	 * Moves the value into the buffer that this session owns. getBatchBJNO returns that buffer
	 * itself, so callers share one instance.
	 */
	public void setBatchBJNO(MvxString bjno) {
		batchBJNO.move(bjno);
	}
	
	public MvxString getBatchBJNO() {
		return batchBJNO;
	}

	
	/**
	 * Returns the program name of the given program, or SYSTEM if none.
	 * */
	public static String getProgramName(MvxEnv cls) {
		if (cls == null) {
			return "SYSTEM";
		}
		return cls.getProgramName();
	}
	

	/**
	 * Returns the program name of the given program object, or SYSTEM if none.
	 * */
	public static String getProgramName(Object cls) {
		// For an object that is not an MvxEnv, the simple class name is used. Example: "a.b.Foo"
		// gives "Foo".
		if (cls == null) {
			return "SYSTEM";
		}
		if (cls instanceof MvxEnv) {
			return getProgramName((MvxEnv) cls);
		}
		String s = cls.getClass().getName();
		int i = s.lastIndexOf('.');
		if (i > 0) {
			return s.substring(i+1);
		}
		return s;
	}

	
	/**
	 * Get the first pgm called in current call stack, null if empty
	 * */
	public Object getStartPgm() {
		return startPgm;
	}

	
	/**
	 * This and the file commands below forward to dbProvider. Overloads without relativeCallLevel
	 * pass 0, which means the current call level.
	 */
	public void OPNQUERY(String mdb, MvxString query, int relativeCallLevel) {
		dbProvider.opnQuery(mdb, query, relativeCallLevel);
	}

	public void OPNQUERY(String mdb, MvxString query) {
		dbProvider.opnQuery(mdb, query, 0);
	}
	
	public void CLOF(String file) {
		dbProvider.clof(file, 0);
	}

	public void CLOF(String file, int relativeCallLevel) {
		dbProvider.clof(file, relativeCallLevel);
	}
	
	public void CDUPOBJ(MvxRecord rec) {
		dbProvider.cdupobj(rec,  0);
	}
	
	public void CDUPOBJ(MvxRecord rec, int relativeCallLevel) {
		dbProvider.cdupobj(rec,  relativeCallLevel);
	}

	public void CDUPOBJ(String src, String dst) {
		dbProvider.cdupobj(src, dst, 0);
	}
	
	public boolean CPYFRMQRYF(String fromfile, String tofile) {
		return dbProvider.cpyfrmqryf(fromfile, tofile, null, null);
	}
	
	public boolean CPYFRMQRYF(String fromfile, String tofile,
			String param1) {
		return dbProvider.cpyfrmqryf(fromfile, tofile, param1, null);
	}

	public boolean CPYFRMQRYF(String fromfile, String tofile,
			String param1, String param2) {
		return dbProvider.cpyfrmqryf(fromfile, tofile, param1, param2);
	}
	
	public boolean OVRDBF(String from, String to, boolean shared, String toFile, int relativeCallLevel) {
		return dbProvider.ovrdbf(from, to, shared, relativeCallLevel, toFile);
	}

	public boolean OVRDBF(String from, String to, boolean shared, String toFile) {
		return dbProvider.ovrdbf(from, to, shared, 0, toFile);
	}

	public boolean OVRDBF(String from, String to, boolean shared) {
		return dbProvider.ovrdbf(from, to, shared, 0, null);
	}

	public boolean OVRDBF(String from, String to, boolean shared, int relativeCallLevel) {
		return dbProvider.ovrdbf(from, to, shared, relativeCallLevel, null);
	}

	/**
	 * No target file is given here, so null is passed as "to".
	 */
	public boolean OVRDBF(String from, boolean shared, int relativeCallLevel) {
		return dbProvider.ovrdbf(from, null, shared, relativeCallLevel, null);
	}
	
	public boolean OVRDBF(MvxString from, boolean shared) {
		return OVRDBF(from.toStringRTrim(), shared, 0);
	}
	
	public boolean OVRDBF(String from, boolean shared) {
		return OVRDBF(from, shared, 0);
	}

	public boolean OVRDBF(MvxString from, boolean shared, int relativeCallLevel) {
		return OVRDBF(from.toStringRTrim(), shared, relativeCallLevel);
	}

	public boolean OVRDBF(String from, String to) {
		return dbProvider.ovrdbf(from, to, false, 0, null);
	}

	/**
	 * A separate dbProvider overload that takes a delay in seconds.
	 */
	public boolean OVRDBF(String file, int secondsDelay) {
		return dbProvider.ovrdbf(file, secondsDelay, 0);
	}
	
	public void setOVRTable(String mdb, String table) {
		dbProvider.setOVRTable(mdb, table);
	}
	
	public boolean DLTOVR(String file, int relativeCallLevel) {
		return dbProvider.dltovr(file, relativeCallLevel);
	}

	public boolean DLTOVR(String file) {
		return dbProvider.dltovr(file, 0);
	}
	

	public boolean DLTOVR(MvxString file) {
		return DLTOVR(file.toString());
	}
	
	public boolean DLTOVR() {
		return dbProvider.dltovr();
	}
	
	
	public GenericMDB OPEN(String mdb) {
		return dbProvider.open(mdb);
	}
	
	public void cacheMDB(String mdb) {
		dbProvider.cacheMDB(mdb);
	}
	
	public GenericMDB getMDB(String name) {
		return getMDB(name, null);
	}

	MvxHashtable sharedMdbTable = new MvxHashtable();
	static MvxHashtable forceShared = new MvxHashtable();

	
	/**
	 * Keeps one instance per name in this session. db is used only when the entry is first
	 * created; later calls return the cached instance whatever db is.
	 */
	public GenericMDB getMDBShared(String name, GenericMDB db) {
		GenericMDB mdb = (GenericMDB) sharedMdbTable.get(name);
		if (mdb == null) {
			mdb = dbProvider.getMDB(name, db);
			mdb.session = this;
			sharedMdbTable.put(name, mdb);
		}
		return mdb;
	}
	

	/**
	 * Names found in the static forceShared table go through the per-session shared cache. Any
	 * other name is fetched from dbProvider on each call. Both paths set the session
	 * back-reference.
	 */
	public GenericMDB getMDB(String name, GenericMDB db) {
		if (forceShared.get(name) != null) {
			return getMDBShared(name, db);
		}
		
		GenericMDB mdb = dbProvider.getMDB(name, db);
		mdb.session = this;
		return mdb;
	}
	
	public boolean existsMDB(String mdb) {
		return dbProvider.existsMDB(mdb);
	}

	/**
	 * Only works on MvxJob threads, because the cast on the current thread requires one.
	 */
	public static MvxSession getCurrentSession() {
		return ((MvxJob) Thread.currentThread()).getSession();
	}
	
	public static String getCurrentPgmName() {
		MvxSession s = getCurrentSession();
		return s.getCurrentProgramName();
	}
	
	// Returns name of current pgm executing this thread
	public String getCurrentProgramName() {
		// The name is cached until setCurPgm or restoreCallLevel resets it. A null current program
		// gives "SYSTEM" without caching anything.
		if (curPgmName == null) {
			Object o = getCurPgm();
			if (o == null) {
				return "SYSTEM";
			}
			curPgmName = getProgramName(o);
			if (curPgmName == null) {
				return "SYSTEM";
			}
		} 
		return curPgmName;
	}
	
	/**
	 * 0 when no program is on the call stack. newCallLevel raises it and restoreCallLevel lowers
	 * it.
	 */
	private int callLevel = 0;
	
	/**
	 * The caller sets curPgm with setCurPgm first, and this method then pushes it. At level 0 the
	 * entering program becomes startPgm, and depth warnings are turned on only when it is not
	 * CSETLDA and not in the exclude list. When the threshold is reached it is raised by one,
	 * whether or not a GenericVM receives the warning. Example: with a threshold of 10, a warning
	 * is given at level 10 and the next one at 11.
	 */
	public void newCallLevel() {
		if (callLevel == 0) {
				startPgm = curPgm;
				if (startPgm != null) {
					String startPgmName = getProgramName(startPgm);
					if (startPgmName != null && !startPgmName.equals("CSETLDA") && !callStackPgmExclude.contains(startPgmName)) {
						callStackLogDepth = CALLSTACK_LOGDEPTH;
					} else {
						callStackLogDepth = -1;
					}
				}
		}
		callLevel++;
		String curPgmName = MvxSession.getProgramName(curPgm);
		addProgramCallCount(curPgmName);
    dbProvider.newCallLevel();
    	// Both stacks are pushed together, so restoreCallLevel can pop one entry from each.
    	callStack.push(curPgm);
    	callStackStrings.push(callStackStrings.peek() + "->" + curPgmName);
    if (callStackLogDepth >= 0 && callLevel >= callStackLogDepth) {
			callStackLogDepth++;
			MvxThread curMvxThread = MvxThread.currentMvxThread();
			if (curMvxThread instanceof MvxJob) {
				MvxJob curMvxJob = (MvxJob)curMvxThread;
				ThreadGroup tg = curMvxJob.getThreadGroup();
				if (tg instanceof MvxThreadGroup) {
					MvxThreadGroup mtg = (MvxThreadGroup)tg;
					Object o = mtg.getOwner();
					if (o != null && o instanceof GenericVM) {
						GenericVM vm = (GenericVM)o;
						vm.addWarning("4", "309", "CallStack Depth is greater than or equal to threshhold: " + 
								getProgramName(startPgm) + "..." +
								curPgmName, "Job", 
								MvxSupervisor.getTypeString(curMvxJob.getType()), 
								vm.getAddr() + ":" + vm.getPort(),
								getProgramName(startPgm),
								String.valueOf(curMvxJob.getThreadId())
							);
					}
				}
			}
		}
		if (MvxJob.STAT) {
			MvxJob.currentMvxJob().setStatus("PGM", "RUN");
			// Check if FineTrace is enabled.
			MvxFineTrace mvxFineTrace = MvxJob.currentMvxJob().getMvxFineTrace();
			if (mvxFineTrace != null) {
				mvxFineTrace.setEntry();
			}
		}
	}

	public void setCurPgm(Object cls) {
		this.curPgm = cls;
		curPgmName = null;
	}

	public Object getCurPgm() {
		return curPgm;
	}
	
	
	public int getCallLevel() {
		return callLevel;
	}

	
	public void restoreCallLevel() {
		restoreCallLevel(false);
	}
	
	
	/**
	 * Undoes newCallLevel: pops both stacks, optionally frees the popped program, and makes the
	 * new top of callStack current. Returning to level 0 without freeResources releases every
	 * pooled program through freeAllCalls; with freeResources, the pool is left alone.
	 */
	public void restoreCallLevel(boolean freeResources) {
		callLevel--;
    dbProvider.endCall();
    	if (!callStackStrings.isEmpty()) {
				callStackStrings.pop();
    	}
			Object o = callStack.pop();
			if (freeResources && o != null && o instanceof MvxEnv) {
				((MvxEnv) o).freeResources();
			}
			if (!callStack.isEmpty()) {
				this.curPgm = callStack.peek();
				this.curPgmName = null;
			} else {
				this.curPgm = null;
				this.curPgmName = null;
			}
	if (MvxJob.STAT) {
		MvxJob.currentMvxJob().resetStatus();
		// Check if FineTrace is enabled.
		MvxFineTrace mvxFineTrace = MvxJob.currentMvxJob().getMvxFineTrace();
		if (mvxFineTrace != null) {
			mvxFineTrace.resetEntry();
		}
	}
    if (callLevel == 0 && !freeResources) {
      freeAllCalls();
    }
	}
	
	public Enumeration getCallStack() {
		return callStack.elements();
	}
	
	
	public boolean RMVM(MvxString filename) {
		return RMVM(filename.toString());
	}
	
	// Checks whether a library, program or file exists
	public boolean CHKOBJ(String s1, String s2) {
		// s2 selects the kind of object. "*LIB" strips any qualifier and checks that the schema
		// exists. Any other type that is not "*FILE" is treated as a program: qualified names
		// throw, and each loadOrder package is tried with Class.forName, ignoring failures.
		// "*FILE" checks RAM tables first for unqualified or QTEMP names, and QTEMP names never
		// reach the database.
		s1 = s1.trim();
		s2 = s2.trim();
		if (s2.startsWith("*LIB")) {
			if (s1 != null && s1.indexOf(".") >= 0) {
				s1 = s1.substring(s1.indexOf(".") + 1);
			}
			return openDBAccess.schemaExists(s1);
		}
		if (!s2.startsWith("*FILE")) {
			// s2 == *PGM (normally)
			
			// program names can not be qualified
			if (s1.indexOf('.') >= 0) { 
				throw new RuntimeException(FNDMessage.FND0093());
			}

			for (int p = 0; p < loadOrder.length; p++) {
				try {
					if (Class.forName(loadOrder[p] + '.' + s1) != null) {
						return true;
					}
				} catch (Throwable e) {
				}
			}
			return false;
		}

		// s2 == *FILE
		// Check memory tables first
		boolean b = false;
		if (s1.startsWith("QTEMP") || s1.indexOf('.') < 0) {
            b = dbProvider.chkobjRam(s1);
            if (b || s1.startsWith("QTEMP")) {
            	return b;
            }
		}
		String str;
		
        // A qualified name is checked directly. An unqualified name counts as found only if
        // resolution returns a schema-qualified name.
        if (s1.indexOf('.') > 0) {
        	return tableExistsInSchema(s1);
        } else if ((str = getTableWithSchema(s1, false)) != null && str.indexOf('.') > 0){
     	   return true;
        }
        return false;
	}

	/**
	 * Same rule as the *FILE branch of CHKOBJ, but without the RAM-table check.
	 */
	public boolean tableExists(String table) {
		String str;
		if (table.indexOf('.') > 0) {
			return tableExistsInSchema(table);
		} else if ((str = getTableWithSchema(table, false)) != null && str.indexOf('.') > 0) {
			return true;
		}
		return false;
	}
	
	
	public String getFirstLib() {
		return firstSchema;
	}

	/**
	 * Replaces the single simulated first schema rather than adding to a list. The per-session
	 * cache is cleared because its hits and misses refer to the old schema; the static schemas
	 * cache is left unchanged.
	 */
	public boolean ADDLIBLE(String libl) {
    	synchronized (simSchemas) {
    		simSchemas.clear();
    	}
	  firstSchema = libl;
	  return true;
	}


	/**
	 * Removes the simulated first schema, so lookups use only schemaList and the shared cache.
	 */
	public boolean RMVLIBLE(String libl) {
  	synchronized (simSchemas) {
  		simSchemas.clear();
  	}
	  firstSchema = null;
	  return false;
	}

	
	public String getSimLIB() {
		return firstSchema;
	}


	public byte[][] OPEN_SQL(String query, String def, int nrOfRecords) {
		return openDBAccess.open_SQL(query, def, nrOfRecords);
	}

	public MvxString[] SQL(String query, int nrOfRecords) {
		return openDBAccess.SQL(query, nrOfRecords);
	}
	
	public boolean RMVM(String filename) {

		return dbProvider.rmvm(filename);
	}

	
	public boolean ADDPFM(String file) {
		return dbProvider.addpfm(file);
	}
	
	
	public boolean DLTF(String file) {
		return dbProvider.dltf(file);
	}
	
  public boolean CLRPFM(MvxString filename) {
  	return CLRPFM(filename.toStringRTrim());
  }

	
	public boolean CLRPFM(String filename) {

		return dbProvider.clrpfm(filename);
	}
	
	
	public boolean CRTDUPOBJ(String fromfile, String tolib, boolean data) {
		return CRTDUPOBJ(fromfile, null, tolib, data);
	}
	
	
	public boolean CRTDUPOBJ(String fromfile, String fromlib, String tolib, boolean data) {
		return dbProvider.crtdupobj(fromfile, fromlib, tolib, data, null);
	}
	
	public boolean CRTDUPOBJ(String fromfile, String fromlib, String tolib, boolean data, String newName) {
		return dbProvider.crtdupobj(fromfile, fromlib, tolib, data, newName);
	}
	
	
	/**
	 * Accepts only "*FILE" and copies it without data. Any other type is logged and returns false.
	 */
	public boolean CRTDUPOBJ(String fromfile, String type, String fromlib, String tolib) {

		if (!type.equals("*FILE")) {
			KQLOG.D("MvxSession.CRTDUPOBJ: Can not create duplicate of pgm");
			return false;
		}
		return dbProvider.crtdupobj(fromfile, fromlib, tolib, false, null);

	}
	
	
	// Returns the library where the file exists
	public MvxString RTVOBJD(String file, String type) {
		
		// Only tables are supported. The library name from openDBAccess is placed into a
		// 10-character MvxString with moveLeftPad, and null means not found.
		if (type.equals("*FILE")) {
			
			MvxString str = new MvxString(10);
			String lib = openDBAccess.getLib(file);
			
			if (lib != null) {
				str.moveLeftPad(lib);
				return str;
			} else {
				return null;
			}
		} else {
			KQLOG.D("MvxSession.RTVOBJD: only for tables");
			return null;
		}
	}
	

	public boolean DLTLIB(String lib) {
		return openDBAccess.dropLib(lib);
	}

	
	public boolean CRTLIB(String lib) {
		return openDBAccess.createLib(lib);
	}


	public boolean CPYF(String fromfile, String tofile, String mbropt, String increl) {
		return dbProvider.cpyf(fromfile, tofile, mbropt, increl);
	}

	public boolean CPYF(String fromfile, String tofile, String mbropt) {
		return dbProvider.cpyf(fromfile, tofile, mbropt, null);
	}


	public boolean POSDBF(String mdb, String pos, int relativeCallLevel) {
		return dbProvider.posdbf(mdb, pos, relativeCallLevel);
	}


  public boolean POSDBF(String mdb, String pos) {
  	return dbProvider.posdbf(mdb, pos, 0);
  }
  
  /**
   * Returns true when the program could not be instantiated, and false after it has run.
   */
  public boolean call(String programName, Object params, GenericDSP SDSP, String callerName) {
  	return call(programName, params, SDSP, callerName, false, false, null);
  }

  public boolean callEx(String programName, Object params, GenericDSP SDSP, String callerName, boolean bPool, boolean bLookLR, String alias) {
  	return call(programName, params, SDSP, callerName, bPool, bLookLR, alias);
  }

	// Returns true if the program could not be instantiated
	private boolean call(String programName, Object params, GenericDSP SDSP, String callerName, boolean bPool, boolean bLookLR, String alias) {
		// The two branches differ only in that the alias, when given, is the name used to get the
		// instance and in the log. SDSP.prepareCall and the private-connection check still use
		// programName.
		if(alias == null){
			if (KQLOG.debF) {
				KQLOG.D("Trying to CALL "+programName+" (from "+callerName+")... ");
			}

			MvxEnv program = getCalledClass(programName, bPool, params);
			if (null == program) {
				return true;
			}else{
				if (SDSP != null) SDSP.prepareCall(programName);
			}

			// For a private program, the outer transactor is saved and an 11-byte id is made from
			// the first 10 bytes of sessionID, with byte 10 one higher than before. Example: if
			// the outer id holds 0 at index 10, nested private calls get 1, 2 and 3. A fourth
			// would get 4, so the old id is restored and FND0007 is thrown.
			boolean privateConnection = privates.contains(programName);
			byte[] oldSID = null;
			if (privateConnection) {
				if (KQLOG.debF) {
					KQLOG.D("Private connection used for call to " + programName);
				}
				transList.push(transactor);
				oldSID = sessionID;
				byte[] newID = new byte[11];
				System.arraycopy(sessionID, 0, newID, 0, 10);
				sessionID = newID;
				sessionID[10] = (byte) ((oldSID[10]&0xFF)+1);
				if ((sessionID[10]&0xFF) > 3) { // Limit nesting of private connections
					sessionID = oldSID;
					transList.pop();
					throw new RuntimeException(FNDMessage.FND0007());
				}
				// The nested Transactor receives the outer one, which is restored in the finally
				// block.
				transactor = new Transactor(this, transactor, sessionID, sessionName, usid);
			}
			try {
				program.runProgram(this, params);
			} finally {
				// Runs even when the program throws, so the private transactor is always ended and
				// the outer transactor and id come back.
				if (privateConnection) {
					transactor.endSession(true);
					transactor = (Transactor) transList.pop();
					sessionID = oldSID;
				}
				if (alias != null) {
					programName = alias;
				}
				// Example: with bPool and bLookLR both set, a program that set INLR is freed, and
				// one that did not is pooled with flgEXIT reset. Without bPool, the program is
				// always freed.
				if (bPool && (!bLookLR || (bLookLR && !program.INLR))) { // pgm is to be reused
					poolCalledClass(programName, program);
					program.flgEXIT = false;
					if (KQLOG.debF) {
						KQLOG.D("RESIDENT:"+programName);
					}
				} else {
					if (KQLOG.debF) {
						KQLOG.D("FREE:"+programName);
					}
					freeCall(programName, program);
				}
			}
			
			if (KQLOG.debF) {
				KQLOG.D("BACK FROM: "+programName+" (to "+callerName+")  params="+params);
			}
			return false;
		}else{
			if (KQLOG.debF) {
				KQLOG.D("Trying to CALL "+programName+":" + alias + " (from "+callerName+")... ");
			}

			// The instance is obtained by alias; the rest mirrors the branch above.
			MvxEnv program = getCalledClass(alias, bPool, params);
			if (null == program) {
				return true;
			}else{
				if (SDSP != null) SDSP.prepareCall(programName);
			}
			
			boolean privateConnection = privates.contains(programName);
			byte[] oldSID = null;
			if (privateConnection) {
				if (KQLOG.debF) {
					KQLOG.D("Private connection used for call to " + programName);
				}
				transList.push(transactor);
				oldSID = sessionID;
				byte[] newID = new byte[11];
				System.arraycopy(sessionID, 0, newID, 0, 10);
				sessionID = newID;
				sessionID[10] = (byte) ((oldSID[10]&0xFF)+1);
				if ((sessionID[10]&0xFF) > 3) { // Limit nesting of private connections
					sessionID = oldSID;
					transList.pop();
					throw new RuntimeException(FNDMessage.FND0007());
				}
				transactor = new Transactor(this, transactor, sessionID, sessionName, usid);
			}
			try {
				program.runProgram(this, params);
			} finally {
				if (privateConnection) {
					transactor.endSession(true);
					transactor = (Transactor) transList.pop();
					sessionID = oldSID;
				}
				if (alias != null) {
					programName = alias;
				}
				if (bPool && (!bLookLR || (bLookLR && !program.INLR))) { // pgm is to be reused
					poolCalledClass(programName, program);
					program.flgEXIT = false;
					if (KQLOG.debF) {
						KQLOG.D("RESIDENT:"+programName);
					}
				} else {
					if (KQLOG.debF) {
						KQLOG.D("FREE:"+programName);
					}
					freeCall(programName, program);
				}
			}
			
			if (KQLOG.debF) {
				KQLOG.D("BACK FROM: "+programName+" (to "+callerName+")  params="+params);
			}
			return false;
		}
	}
	


	/**
	 * Idle pooled instances keyed by simple program name. getCalledClass removes an instance when
	 * it reuses it, so a running instance is not held here.
	 */
	private MvxHashtable CalledClasses = new MvxHashtable();

	/**
	 * Returns every pooled instance to the class loader and empties the pool.
	 */
	public void freeAllCalls() {
		Enumeration en = CalledClasses.keys();
		while (en.hasMoreElements()) {
			String pgmName = (String) en.nextElement();
			MvxEnv pgmInst = (MvxEnv) CalledClasses.get(pgmName);
	    cl.freeInstance(pgmInst.getProgramClassName(), pgmInst);
		}
		CalledClasses.clear();
	}

	/**
	 * The pool key comes from program.getProgramName(), and the instance goes back to the loader
	 * under its class name.
	 */
	public void freeCall(String programName, MvxEnv program) {
		String pgmName = program.getProgramName();
		String pgmClsName = program.getProgramClassName();
		CalledClasses.remove(pgmName);
    cl.freeInstance(pgmClsName, program);
	}

	/**
	 * If an instance was already pooled under the same name, that older instance is freed so only
	 * one stays.
	 */
	private void poolCalledClass(String programName, MvxEnv program) {
		String pgmName = program.getProgramName();
		Object o = CalledClasses.put(pgmName, program);
		if (o != null) {
			MvxEnv pgm = (MvxEnv) o;
      cl.freeInstance(pgm.getProgramClassName(), pgm);
		}
	}

	/**
	 * Example: "PGM1" gives the pool key "PGM1" and the class mvx.app.pgm.PGM1, while "a.b.PGM1"
	 * gives the key "PGM1" and the class a.b.PGM1. A pooled instance is reused only when bPool is
	 * set. An InstantiationException is logged, with the call stack if the cause is a missing
	 * class, and null is returned.
	 */
	private MvxEnv getCalledClass(String programName, boolean bPool, Object params) {
		int lastDot = programName.lastIndexOf('.');
		String pgmName;
		if (lastDot < 0)
			pgmName = programName;
		else
			pgmName = programName.substring(programName.lastIndexOf('.') + 1);
	
		MvxEnv program = null;
		if (bPool && null != (program = (MvxEnv) CalledClasses.remove(pgmName))) {
			if (KQLOG.debF) {
				KQLOG.D("MvxSession.getCalledClass: Reusing local instance");
			}
		} else {
      String pgmClsName;
			if (lastDot < 0) {
        pgmClsName = "mvx.app.pgm." + programName;
			} else {
				pgmClsName = programName;
			}
			try {
				if (KQLOG.debF) {
					KQLOG.D("MvxSession.getCalledClass: Try to get instance...");
				}
				program = (MvxEnv) cl.getInstance(pgmClsName, params);
				return program;
			} catch (InstantiationException e) {
				if (e.getCause() instanceof ClassNotFoundException) {
					KQLOG.E("Unable to call "+programName+" from "+callStack+": "+e);
				} else {
					KQLOG.EX("Unable to call "+programName, e.getCause());
				}
				return null;
			}
		}
		return program;
	}
	

	private MvxHashtable dataArea = null;
	
	/**
	 * Stores the contents of the given record in the session data area under the given name.
	 */
	public void outRecord(MvxStruct rData, String name) {
		if (dataArea == null) {
			dataArea = new MvxHashtable();
		}
		dataArea.put(name, rData.getContents());
	}
	

	/**
	 * Reads the session data area with the given name into the given record.
	 * Logs an error if no such data area exists.
	 */
	public void inRecord(MvxStruct rData, String name) {
		// A missing name is only logged, and the record is left unchanged.
		char[] data = null;
		if (dataArea != null) {
			data = (char[]) dataArea.get(name);
		}
		if (data != null) {
			rData.setContents(data);
		} else {
			KQLOG.E("MvxSession.inRecord -- Trying to retrieve system data area record '" + name + "' from " + curPgm + " -- It does not exist there!");
		}
	}

		
	/**
	 * Counts are persisted first, then this job's and thread's RAM tables are cleared and the
	 * transactor session is ended. Afterwards callStack, dbProvider and transactor are null, so
	 * the call and database methods cannot be used again.
	 */
	public void destruct() {
		persistCounts();
		RamDbTable.clearData(DSJNU, MvxThread.currentMvxThread().getThreadId());
		transactor.endSession();
		transactor = null;
		dbProvider = null;
		openDBAccess = null;
		callStack.removeAllElements();
		callStack = null;
		curPgm = null;
		startPgm = null;
		blcomm = null;
		destructed = true;

		Arrays.fill(sessionObjectMaps, 0, sessionObjectMaps.length, null);
	}
	
  /**
   * The job name passed to the constructor.
   */
  public String DSJNA = null;

  /**
   * Set from getJobNr. It is used in getBJNO and to clear RAM tables in destruct.
   */
  public int DSJNU = 0;

	// Used to resolve non-schema-prefixed tables,
	// assigned via ADDLIBLE
	private String firstSchema = null;
	
	// Schemas used to resolve non-schema-prefixed tables
	private static String[] schemaList = null;

	/**
	 * Key paths of the directory parameters read in the static initializer.
	 */
	private static final String[] p_privates = {"transaction","connection","private"};
	private static final String[] p_callStackLogDepth = {"log", "callstack", "depth"};
	private static final String[] p_callStackLogExclude = {"log", "callstack", "program", "exclude"};

	/**
	 * Stays -1 unless it is configured. The constructor copies it into each session, and
	 * newCallLevel may copy it again at level 0.
	 */
	private static int CALLSTACK_LOGDEPTH = -1;
	private static HashSet callStackPgmExclude = new HashSet();

	static {
		// Runs once when the class loads, and every session shares the results. The exclude list
		// is read only when a call-stack depth is configured.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();	
		
		CALLSTACK_LOGDEPTH = mdir.getParameterInt("Stabilizer", p_callStackLogDepth, CALLSTACK_LOGDEPTH);
		if (CALLSTACK_LOGDEPTH >= 0) {
			String[] excludeList = mdir.getParameterList("Stabilizer", p_callStackLogExclude, null); 
			for (int i=0;excludeList != null && i<excludeList.length; i++) {
				callStackPgmExclude.add(excludeList[i]);
			}
		}
		
		
		String[] plist = mdir.getParameterList("Transaction", p_privates, null);
		if (plist == null)
			KQLOG.D("Private connection list is empty.");
		else for (int i=0; i<plist.length; i++) {
			KQLOG.D("Private connection enabled for "+plist[i]);
			privates.addElement(plist[i]);
		}

		LIBS = mdir.getDbLibraryList();
		// Example: "S1, S2" gives {"S1","S2"} after trimming. The order of the entries is the
		// search order in getTableWithSchema.
		StringTokenizer tok = new StringTokenizer(LIBS, ",");
		schemaList = new String[tok.countTokens()];
		for (int i=0; i < schemaList.length; i++) {
			schemaList[i] = tok.nextToken().trim();
		}
		
		String lorder = mdir.getServersLoadOrder();
		StringTokenizer strTok = new StringTokenizer(lorder, ",");
		int nrOfPack = strTok.countTokens();
		loadOrder = new String[nrOfPack];
		for (int i=0; i<nrOfPack; i++) {
			loadOrder[i] = strTok.nextToken().trim();
		}
		
		// Add mvx.app.pgm package last in loadOrder if it is missing
		boolean stdPackage = false;
		// Makes sure the default program package is always searched, and searched last.
		for(int i=0;i<loadOrder.length && !stdPackage;++i) if(loadOrder[i].equals("mvx.app.pgm")) stdPackage = true;
		if(!stdPackage){
			String[] tmpLoadOrder = new String[loadOrder.length + 1];
			System.arraycopy(loadOrder,0,tmpLoadOrder,0,loadOrder.length);
			tmpLoadOrder[tmpLoadOrder.length - 1] = "mvx.app.pgm";
			loadOrder = tmpLoadOrder;
		}
		
	  // Turns on the DB and program counters for every session.
	  enableDBAccessCount = mdir.getPersistentCountersCountDb();
	  enableProgramCount = mdir.getPersistentCountersCountProgram();

	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/2 $"; 

}
