package mvx.db.common;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import mvx.app.common.MvxLang;
import mvx.db.dal.DALException;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.ITaskManager;
import mvx.db.sql.DescriptionProvider;
import mvx.os.MvxJob;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxDBProvider;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class Transactor {
  // Debug database access.
  private static boolean DEBUG_ADAPT = false;

  private final CString strBuf = new CString(80);
  // Database Access Layer interface and global connection pool object
  public ITaskManager taskManager;
  private DALTask dalTask = new DALTask();
  // Session cache is the transaction cache.
  private TransactionCache cache = new TransactionCache();
  private TransactionClient ts;
  // Static smart cache object
  static SmartCache smartCache = new SmartCache();
  // List with cache entries to move to smart cache
  private ArrayList smartCacheEntries = null;
  // Reusable smart cache key
  private SmartCache.Key smartCacheKey = new SmartCache.Key();
  // Global session id
  long tid;
  // Current session id
  protected byte[] sessionID;
  // Current session object
  protected MvxSession session;
  // Name of current session
  protected String sessionName;
  // Name of current user
  protected String currentUser;
  // Name of current transaction. Just for monitoring.
  protected String currentTrans;
  // Dump-file which is written on timeout or deadlock. Used to see most recent time-out.
  private String lastDump;
  // empty record storage
  private byte[][] emptyRS = new byte[1][];
  // used by adapted cache read to avoid overlapping record keys
  private boolean[] wstate = null;
  // We have to track db write access of current transaction
  protected boolean dbModified = false;
  // Lock counter. Defines with multiple xyzLK operations how many implicitly
  // requested mdb locks are open. This is needed for the autounlock/autocommit
  // mechanisem.
  protected int lockCount = 0;
  // Status used for implicit transactions (0 = no trans, 1 = single operation,
  // 2 = explicit transaction).
  protected int status = 0;
  // Current locked mdb files in this transaction.
  protected HashSet tlfs = new HashSet();
  // Autocommit control
  protected static boolean autoCommits = false;
  // buffer for trace key strings
  private MvxString traceStr = new MvxString(512);
  // message from resource, not from transaction server
  private String DALMessage = null;

  // transaction status
  final static int T_NONE = 0;
  final static int T_IMPLICIT = 1;
  final static int T_EXPLICIT = 2;

  // System parameter to set autocommit to yes or no
  private static final String[] dumpPathParam = {"runtime", "log", "path"};
  private static final String[] autocommitParam = {"transaction", "connection", "autocommits"};

  // get autocommit parameter
  static {
    IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
    // Read once at class load; a missing parameter gives 0, which means off.
    autoCommits = mdir.getParameterInt("Transaction", autocommitParam, 0) != 0;
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/48 $";

  // Constructor
  public Transactor(MvxSession session, ITaskManager taskManager, byte[] sessionID,
      String sessionName, String currentUser) {
    this.session = session;
    this.sessionID = sessionID;
    this.sessionName = sessionName;
    this.taskManager = taskManager;
    this.currentUser = currentUser.trim();
    this.tid = sessionIdToLong(sessionID);
    // Without DB_STRATEGY 4 the list stays null, and flush, commit and rollback skip all smart
    // cache work.
    ts = TransactionClient.getServerProxy();
    // Keep track of mdb files that can be stored in smart cache
    if (MvxDBProvider.DB_STRATEGY == 4)
      smartCacheEntries = new ArrayList();
  }

  // Constructor for sub sessions
  public Transactor(MvxSession session, Transactor parent, byte[] sessionID, String sessionName,
      String currentUser) {
    this.session = session;
    this.sessionID = sessionID;
    this.sessionName = sessionName;
    this.taskManager = parent.taskManager;
    this.currentUser = currentUser.trim();
    this.tid = sessionIdToLong(sessionID);
    // A sub session shares the parent's task manager and server proxy.
    this.ts = parent.ts;
    // Keep track of mdb files that can be stored in smart cache
    if (MvxDBProvider.DB_STRATEGY == 4)
      smartCacheEntries = new ArrayList();
  }

  public long getTid() {
    return tid;
  }

  // ***********************************************************************
  // Smart cache
  // ***********************************************************************
  /**
   * Returns true if the smart cache is enabled
   */
  public static boolean isSmartCacheEnabled() {
    return smartCache.isEnabled();
  }

  /**
   * Reset smart cache contents and settings
   * 
   */
  public static void resetSmartCache() {
    smartCache.reset();
  }

  /**
   * Disables caching for all def name/logical file combinations
   * 
   */
  public static void disableSmartCache() {
    smartCache.disable();
  }

  /**
   * Enables caching for all def name/logical file combinations
   * 
   */
  public static void enableSmartCache() {
    smartCache.enable();
  }

  /**
   * Returns current maximum number of records per smart cache part
   * 
   */
  public static int getSmartCacheMaxSize() {
    return smartCache.getMaxSize();
  }

  /**
   * Returns the smart cache settings as a comma separated list.
   * 
   */
  public static String getSmartCacheSetting(boolean flag) {
    ArrayList list = smartCache.getSetting(flag);
    int sz = list.size();
    // An empty setting list gives an empty string.
    if (sz > 0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < sz; i++) {
        if (i > 0)
          sb.append(", ");
        sb.append(list.get(i));
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * Returns smart cached record of the given table-type with given match key and position key.
   * 
   */
  final byte[] getSmartCacheRecord(GenericDef def, String file, String lf, int lfn,
      byte[] matchKey, byte[] posKey, boolean forward, int pos) {
    return smartCache.getRecord(def, file, lf, lfn, matchKey, posKey, forward, pos, smartCacheKey);
  }

  /**
   * Sets smart cache record
   * 
   */
  final void setSmartCacheRecord(GenericDef def, String file, String lf, int lfn, byte[] record,
      byte[] matchKey, byte[] posKey, boolean forward, int pos) {
    smartCache.setRecord(def, file, lf, lfn, record, matchKey, posKey, forward, pos, smartCacheKey);
  }

  // ***********************************************************************
  // Static procedures
  // ***********************************************************************

  /**
   * Lets generate an unique session id for each session.
   * 
   */
  public static long sessionIdToLong(byte[] sid) {
    long level = 0;
    // Level is stored in byte 10 of the sessionID.
    if (sid.length > 10) {
      level = sid[10] & 0xFF;
      // The level has only two bits in the packed long, so values above 3 are rejected rather than
      // cut off.
      if (level > 3)
        throw new RuntimeException(FNDMessage.FND0007());
    }
    // In order to let the log be readable we have convert to unsigned byte before
    // converting to long.
    long lsid = (((long) (sid[0] & 0xFF)) << 40) | (((long) (sid[1] & 0xFF)) << 32)
        | (((long) (sid[2] & 0xFF)) << 24) | (((long) (sid[3] & 0xFF)) << 16)
        | (((long) (sid[4] & 0xFF)) << 8) | ((long) (sid[5] & 0xFF));
    // The session sequence number is stored in bytes 6 to 9.
    long seqno = (((long) (sid[6] & 0xFF)) << 24) | (((long) (sid[7] & 0xFF)) << 16)
        | (((long) (sid[8] & 0xFF)) << 8) | ((long) (sid[9] & 0xFF));
    // Packs the id into one long: bytes 0-5 shifted up 16 bits, bytes 6-9 shifted up 2 bits, the
    // level in the low 2 bits. Example: bytes 0-5 = 00 00 00 00 00 01, bytes 6-9 = 00 00 00 05,
    // level 2 gives (1 << 16) | (5 << 2) | 2 = 0x10016.
    return (lsid << 16) | (seqno << 2) | level;
  }

  public static byte[] sessionIdFromLong(long sid) {
    // Reverses sessionIdToLong only for bits 16-63 and the low 16 bits: bytes 6 and 7 are always
    // 0, byte 8 gets bits 10-15, byte 9 bits 2-9 and byte 10 the level. Example: 0x10016 gives
    // byte 5 = 0x01, byte 9 = 0x05, byte 10 = 2. Sequence numbers of 2^14 or more do not come back
    // unchanged.
    byte[] id = new byte[11];
    id[0] = (byte) ((sid >>> 56) & 0xFF);
    id[1] = (byte) ((sid >>> 48) & 0xFF);
    id[2] = (byte) ((sid >>> 40) & 0xFF);
    id[3] = (byte) ((sid >>> 32) & 0xFF);
    id[4] = (byte) ((sid >>> 24) & 0xFF);
    id[5] = (byte) ((sid >>> 16) & 0xFF);
    id[6] = 0;
    id[7] = 0;
    id[8] = (byte) ((sid & 0xFC00) >>> 10);
    id[9] = (byte) ((sid & 0x3FC) >>> 2);
    id[10] = (byte) (sid & 0x3);
    return id;
  }

  // Get current program executed in MVX. Returns SYSTEM when the current session has no
  // current program (non MVX context).
  protected final String currentPgm() {
    // get current MVX pgm on current session
    Object curPgm = MvxSession.getCurrentSession().getCurPgm();
    if (curPgm == null) {
      // no MVX context
      return "SYSTEM";
    } else {
      return MvxSession.getCurrentPgmName();
    }
  }

  // Composes understandable info string for transaction.
  protected final CString currentPgmUser() {
    // The result is strBuf itself and stays valid only until the next use of strBuf. Example:
    // program ABC, no transaction name, user U1 gives "ABC::U1".
    strBuf.clear();
    return strBuf.strcat(currentPgm()).strcat(':')
        .strcat(currentTrans == null ? "" : currentTrans).strcat(':').strcat(currentUser);
  }

  // Convert transaction server log to readable string.
  public static String formatLog(TransactionServer.LogEntry[] log) {
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS ");
    String r = "";
    // The 13 spaces match the width of the "HH:mm:ss.SSS " prefix, so lines with time 0 line up
    // under timed ones.
    for (int i = 0; i < log.length; i++) {
      // Positive times are printed, time 0 is indented, negative times get no prefix.
      if (log[i].time + 1 > 1)
        r = r + df.format(new Date(log[i].time));
      else if (log[i].time == 0)
        r = r + "             ";
      r = r + log[i].info;
      r = r + "\n";
    }
    return r;
  }

  // ***********************************************************************
  // Helper procedures
  // ***********************************************************************

  /**
   * Analyse status returned by TS call.
   */
  private final void ts_check(int stat) {
    if (stat != 0)
      if (stat == 1) {
        // Transaction disregard, nothing to dump.
        throw new RuntimeException(FNDMessage.FND0008());
      } else {
        // dumpInfo calls toString, which marks a still pending earlier dump as never restarted and
        // clears lastDump before the new file name is stored here. A null result, when the file
        // could not be created, leaves no dump for restartTransaction to append to.
        lastDump = dumpInfo(stat == 2 ? "TIMEOUT" : "DEADLOCK");
        // Rollback runs before the throw, so cache, locks and status are already gone when the
        // caller sees the TransactionException. Only status 1 leaves the transaction as it is.
        rollback();
        throw new TransactionException(FNDMessage.FND0009(), stat);
      }
  }

  /**
   * Appends additional information to previously written logfile.
   */
  private void appendDumpInfo(String message) {
    // write info into the dump file
    PrintWriter pw = null;
    try {
      // Opened in append mode so the note lands after the existing dump.
      FileWriter fw = new FileWriter(lastDump, true);
      pw = new PrintWriter(fw);
    } catch (IOException e) {
      KQLOG.E("Dump log could not be re-opened: " + e);
      return;
    }

    try {
      pw.println("\n\n" + message);

    } catch (Throwable e) {
      pw.println("Error while writing to log.");
      e.printStackTrace(pw);
    } finally {
      pw.close();
    }
  }

  /**
   * Write transaction info to log directory.
   * 
   * @param reason
   *          the reason for creating a dump log
   * @return the name of the created logfile
   */
  private String dumpInfo(String reason) {
    // get parameters for dest path and file name
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory(); // use default system directory for
                                                                 // dump path
    String dstPath = mdir.getLogPath();

    String spgm = MvxSession.getProgramName(session.getStartPgm());
    // 46 is '.', so a qualified name keeps only its last part, e.g. "a.b.PGM" becomes "PGM".
    if (spgm.indexOf(46) > 0) // remove the package
      spgm = spgm.substring(spgm.lastIndexOf(46) + 1);
    String pgm = MvxSession.getProgramName(session.getCurPgm());
    if (pgm.indexOf(46) > 0) // remove the package
      pgm = pgm.substring(pgm.lastIndexOf(46) + 1);
    String fileName = reason + "-" + spgm + "-" + pgm + "-" + MvxLang.movexDate() + "-"
        + MvxLang.movexTimeString() + ".txt";

    // write stack trace into the dump file
    PrintWriter pw = null;
    try {
      FileWriter fw = new FileWriter(dstPath + fileName);
      pw = new PrintWriter(fw);
    } catch (IOException e) {
      KQLOG.E("Dump log could not be created: " + e);
      return null;
    }

    try {
      pw.println(">>> See end of this file for transaction retry status <<<");
      pw.println(toString());

    } catch (Throwable e) {
      KQLOG.E(toString());
      pw.println("Error while writing to " + reason + " log.");
      e.printStackTrace(pw);
    } finally {
      pw.close();
    }
    KQLOG.E("A " + reason + " dump log has been created: " + dstPath + fileName);
    return dstPath + fileName;
  }

  /**
   * Convert one transaction key to printable form.
   */
  private final MvxString trace_key(GenericDef def, byte[] key, byte[] mask) {
    // Returns the shared traceStr, overwritten by the next call.
    GenericDef.getKeyString(traceStr, def, 0, key, mask); // default local key
    return traceStr;
  }

  /**
   * Removes one record from a record set.
   * 
   */
  private void removeRecord(byte[][] rs, int ix) {
    int i;
    // Shifts left and nulls the last slot, keeping the records packed from index 0 as recordCount
    // expects.
    for (i = ix; i < rs.length - 1; i++)
      rs[i] = rs[i + 1];
    rs[rs.length - 1] = null;
  }

  /**
   * Removes a record from a record set and reinserts at proper location
   * 
   */
  private void reinsertRecord(GenericDef def, byte[][] rs, int ix, byte[] rec, int lfn, int task,
      int pos) {

    removeRecord(rs, ix);
    insertRecord(def, rs, rec, lfn, task, pos);
  }

  /**
   * Tasks 1003, 1004, 1007 and 1008 read backward (traced as READP, REDPE, READP_SCAN and
   * REDPE_SCAN). Every other task code counts as forward, writes included.
   */
  public boolean isForward(int task) {
    // Table driven access task. Add task codes for reverse directions as they emerge.
    return !(task == 1003 || task == 1004 || task == 1007 || task == 1008);
  }

  /**
   * Inserts a copy of the record at its sorted position into the record array.
   * 
   */
  private void insertRecord(GenericDef def, byte[][] rs, byte[] rec, int lfn, int task, int pos) {
    // axis direction in reverse mode. (compRecord is mdb abstraction, only ascending)
    boolean forward = isForward(task);

    // check for special reverse modes to correct insert position, only pos position
    // modes considered, posp read now mapped to pos read to avoid straight comparison in
    // MDB layer
    boolean reverse = (pos == 3 || pos == 1) && !forward;

    // do we still search for a slot ?
    boolean inserted = false;

    // Only an exact -1 from compRecord counts as sorting before, so equal records go behind. In a
    // full array the shift drops the last record, and a record sorting after every record of a
    // full array is not inserted at all.
    for (int i = 0; i < rs.length; i++) {
      if (rs[i] != null) {
        int comp = GenericDef.compRecord(rec, rs[i], lfn, null, def);
        if (reverse)
          // reverse mode reverses axis
          comp = -comp;

        if (comp == -1) {
          // Index array position found, shift the rest up by one
          for (int j = rs.length - 1; j > i; j--)
            rs[j] = rs[j - 1];

          rs[i] = new byte[rec.length];
          System.arraycopy(rec, 0, rs[i], 0, rec.length);
          inserted = true;
          return;
        }
      }
      // got first free slot, insert right away
      else if (!inserted) {
        // A null slot is reached only when the record sorts after every record present.
        rs[i] = new byte[rec.length];
        System.arraycopy(rec, 0, rs[i], 0, rec.length);
        return;
      }
    }
  }

  /**
   * Returns true if key exists in record set.
   * 
   */
  private boolean isDupKey(GenericDef def, byte[][] rs, byte[] rec) {
    boolean dup = false;
    for (int i = 0; i < rs.length && !dup; i++)
      // Only need to compare local key, 2 records with eql local key always have different key n
      if (rs[i] != null && GenericDef.compRecord(rec, rs[i], 0, null, def) == 0)
        dup = true;
    return dup;
  }

  /**
   * Returns true if a write will be part of a new range (between existing values)
   * 
   */
  private boolean writeInRange(GenericDef def, byte[][] rs, byte[] rec, int lfn, int task, int pos,
      boolean fullSet) {
    // axis direction in reverse mode. (compRecord is mdb abstraction, only ascending)
    boolean forward = isForward(task);

    // check for special reverse modes to correct insert position, only pos position
    // modes considered, posp read now mapped to pos read to avoid straight comparison in
    // MDB layer
    boolean reverse = (pos == 3 || pos == 1) && !forward;

    // do we still search for a slot ?
    boolean inserted = false;

    // True when the record sorts before or equal to a loaded record, or when a null slot exists
    // and the set was not full on entry. A record sorting after every record of a full set lies
    // beyond this page.
    for (int i = 0; i < rs.length; i++) {
      if (rs[i] != null) {
        // new range will contain the write
        int comp = GenericDef.compRecord(rec, rs[i], lfn, null, def);
        // reverse mode reverses axis
        if (reverse)
          comp = -comp;

        // records will fall IN the range.
        if (comp == -1 || comp == 0)
          return true;
      }
      // got first free slot, if we haven't isnerted before the write will fall in range
      else if (!inserted && !fullSet)
        return true;
    }

    return false;
  }

  /**
   * Returns nr of records in array
   * 
   */
  private int recordCount(byte[][] rs) {
    int count;
    for (count = 0; count < rs.length; count++)
      if (rs[count] == null)
        break;
    return count;
  }

  /**
   * Returns true if rec matches the match key, position key, select/omit and scan criteria of the
   * read.
   * 
   */
  private boolean recordInRange(GenericDef def, byte[] rec, int task, int lfn, int pos,
      MvxRecord matchKey, MvxRecord posKey, String scan, String fscan) {
    // if specified, this filter is always checked first
    if (matchKey != null && GenericDef.compKey(rec, matchKey.trim(), lfn, def) != 0)
      return false;

    if (posKey != null) {
      // axis direction in reverse mode. (compRecord is mdb abstraction, only ascending)
      boolean forward = isForward(task);

      // check for special reverse modes to correct insert position, only pos position & posp
      // modes are considered
      boolean reverse = (pos == 3 || pos == 1) && !forward;

      // set inclusive property right
      boolean inclusive = (pos == 3 && !forward) || (pos == 1 && forward);

      // After any reversal, a record is in range only when compKey gives exactly 1 (after the
      // position key), or 0 when inclusive, which is pos 1 forward or pos 3 backward.
      int comp = GenericDef.compKey(rec, posKey.trim(), lfn, def);
      if (reverse)
        comp = -comp; // our physical mdb layer always assumes positive posks

      // virtual writes cannot be on position key, writes (current only updates, not as insert)
      // need to grow from there, rec = 0 (same posk) only valid when propper task (GT/GE) dictates
      // to be included
      if ((inclusive && comp == 0))
        comp = 1;

      if (comp != 1)
        return false; // out of range when pos expression not positive GT
    }

    // select omit/view
    if (def.isSelectOmit(lfn) && !GenericDef.checkSelectOmitValues(lfn, rec, def))
      return false;

    // select expression too, we must ignore trailing padded spaces and convert binary 0 to spaces
    if (scan != null && !GenericDef.checkScanVals(lfn, new MvxString(scan.length(), scan), rec,
        def))
      return false;

    // field selection scan evaluation
    if (fscan != null
        && !GenericDef.checkFieldSelectionScanVals(lfn, new MvxString(fscan.length(), fscan), rec,
            def))
      return false;

    return true;
  }

  /**
   * Returns true if the cached record rec is in range of the current read of the TDP.
   * 
   */
  private boolean cachedRecordInRange(GenericDef def, ITransactionDataProvider tdp, byte[] rec,
      int lfn) {
    return recordInRange(def, rec, tdp.getTask(), lfn, tdp.getPos(), null, tdp.getPosKey(),
        tdp.getScan(), tdp.getFieldSelectionScan());
  }

  /**
   * Applies the transaction cache contents to given table rs when it contains cached ops for the
   * current mdb or its inner tables when multiple related files.
   * 
   */
  public byte[][] applyCacheContents(GenericMDB mdb, GenericDef def, byte[][] rs, int task,
      String file, int lfn, int pos, MvxRecord matchKey, MvxRecord posKey, String scan,
      String fscan) {
    // From this point on the rs is "ready" for multiple inner table contents adaption.
    if (rs == null) {
      // The one-slot emptyRS field is handed back to the caller, so such a result is overwritten
      // by the next call that uses emptyRS.
      rs = emptyRS;
      rs[0] = null;
    }

    // This caller has no space to hold changes at all
    if (status == Transactor.T_NONE)
      return rs;

    // A join read cannot be merged with pending changes, so any cached op on one of its tables is
    // an error rather than being ignored.
    if (def.isJoinFile(lfn)) {
      // For join files, don't allow the transaction cache to contain records
      String[] list = def.getJoinTables(lfn);
      for (int i = 0; i < list.length; i++) {
        String inner = session.getTableWithSchema(list[i], false);
        if (cache.getContents(inner).size() > 0)
          throw new RuntimeException(FNDMessage.FND0010(file, inner));
      }
    }

    ArrayList actions;
    if (def.isMultipleRF()) {
      // Multiple related files, walk the inner tables.
      actions = new ArrayList();
      String[] list = def.getInnerTables();
      for (int i = 0; i < list.length; i++) {
        String inner = session.getTableWithSchema(list[i], false);

        // get all cached ops of the inner table
        ArrayList innerActions = cache.getContents(inner);

        int iaSize = innerActions.size();
        for (int j = 0; j < iaSize; j++) {
          TransactionCache.Entry entry = (TransactionCache.Entry) innerActions.get(j);

          // all cached entries must contain a record
          if (entry.record == null)
            throw new RuntimeException(FNDMessage.FND0011(file, inner));

          // set buffered table indicator in MOPREC
          byte[] mopRec = mdb.convertToMOPFormat(entry.record);
          String nakedTable = list[i].substring(list[i].lastIndexOf('.') + 1); // without schema
          // Inner-table records are converted to the MOP layout and get the table name without
          // schema in their first 6 bytes, so the merged set still tells which table each record
          // belongs to.
          MvxLang.setStringToBytes(mopRec, 0, nakedTable, 6);

          // adapt the trace list to a transformed one
          byte[] key0 = getLockKeyFromRec(mopRec, def);
          // These entries carry key0 as both key0 and keyn, on logical file 0.
          actions.add(new TransactionCache.Entry(entry.action, file, mdb.mdbName, key0, key0, 0,
              mopRec, null, def, true));
        }
      }
    } else {
      // Normal (flat) list of actions.
      actions = cache.getContents(file);
    }

    // just forget it. Nothing cached for current table
    if (actions.size() == 0)
      return rs;

    // adjust rec count
    int newRecs = 0;
    int origSize = rs.length; // size of given array
    // recordCount stops at the first null, so the set must be packed from index 0. A set with no
    // null slot counts as full: more records may follow its last one, so writes sorting after it
    // are left to a later read.
    int origRecs = recordCount(rs);

    // sign that this was a full set, used as long no empty slot is found
    boolean fullSet = origRecs == origSize;

    // now lets combine our records
    int aSize = actions.size();

    // create state parking array
    if (wstate == null || aSize > wstate.length)
      wstate = new boolean[aSize];

    // PROFILE: START CACHEADAPT
    if (MvxJob.STAT)
      MvxJob.currentMvxJob().setStatus("MDB", "CACHE ADAPT RS");

    // debug db access
    if (DEBUG_ADAPT) {
      KQLOG.D("before cache adapt (" + origRecs + ")");
      for (int x = 0; x < origRecs; x++)
        KQLOG.D(PhysicalMDB.getRecordString(lfn, rs[x], def));
    }

    // mark writes and updates that fall into the result range
    for (int j = 0; j < aSize; j++) {
      TransactionCache.Entry entry = (TransactionCache.Entry) actions.get(j);
      // wstate is a reused field that only grows, so every slot up to aSize is reset here before
      // use.
      wstate[j] = false;
      // Only writes (0) and updates (1) can add records; they must pass the read's own filters and
      // also sort before or among the loaded records.
      if ((entry.action == 0 || entry.action == 1)
          && recordInRange(def, entry.record, task, lfn, pos, matchKey, posKey, scan, fscan)
          && writeInRange(def, rs, entry.record, lfn, task, pos, fullSet)) {
        wstate[j] = true; // 'remember this record gets inserted'
        newRecs++;
      }
    }

    // apply updates and deletes to the records already in the set
    for (int j = 0; j < aSize; j++) {
      // reference dbtl
      TransactionCache.Entry entry = (TransactionCache.Entry) actions.get(j);

      // re-loop rs for each write op to track removals
      // current write op was discounted for possible dup
      if (!wstate[j] || entry.action == 1) {
        // Writes marked for insertion are skipped here. Updates are always checked, because the
        // old version may already be in the set. The loop stops at the first null slot.
        for (int i = 0; i < origSize && rs[i] != null; i++)
          if (GenericDef.compKey(rs[i], entry.keyn, entry.lfn, def) == 0) {
            // recored is in range update, apply this fact to logic view
            if (entry.action == 1
                && recordInRange(def, entry.record, task, lfn, pos, matchKey, posKey, scan, fscan)) {
              // A one-slot array has no other position to move to. Note that the cache's own
              // record array is stored here, while insertRecord stores a copy.
              if (origSize == 1) {
                // replace actual record with new
                rs[i] = entry.record;
              } else if (!Arrays.equals(entry.record, rs[i])) {
                // update may have affected key change, reinsert at proper location
                reinsertRecord(def, rs, i, entry.record, lfn, task, pos);
              }
            }
            // record is out of range, remove
            else if (entry.action != 0) {
              // update or delete op, let's remove the record
              removeRecord(rs, i);
              // removeRecord moved the next record into slot i; the i-- below makes the loop look
              // at that slot again.
              origRecs--;

              // When a full set loses its last record and nothing is waiting to be inserted, the
              // method returns null, not an empty array. With inserts pending, only the inner loop
              // is left.
              if (origRecs == 0 && fullSet)
                // just check for an insert, yes it was a forgone conclusion
                if (newRecs > 0)
                  break;
                else {
                  // nothing to insert anymore, we are done
                  // PROFILE: END CACHEADAPT
                  if (MvxJob.STAT)
                    MvxJob.currentMvxJob().resetStatus();

                  return null;
                }

              // removal caused position change, reloop first rec not FULL
              i--;
            }
          }
      }
    }

    // can insert into unfull rs
    if (newRecs > 0) {
      // allocate new array when appended record count to fill does not fit
      if (origRecs + newRecs > origSize) {
        // The grown array holds exactly origRecs + newRecs slots. Example: 3 slots, one record
        // removed, two inserts pending gives 2 + 2 = 4 slots, of which the first 3 are copied
        // over.
        byte[][] tmp = new byte[origRecs + newRecs][];
        // load full original set in new array
        for (int i = 0; i < origSize; i++)
          tmp[i] = rs[i];
        // return the new array
        rs = tmp;
      }

      // secondary contains writes to be placed in set
      for (int i = 0; i < aSize && newRecs > 0; i++)
        if (wstate[i]) {
          // insert recorded as the note predicted
          TransactionCache.Entry entry = (TransactionCache.Entry) actions.get(i);

          // add expected update record when read was non-unique
          if (entry.action == 1 && isDupKey(def, rs, entry.record)) {
            // updated record is already in the set, nothing to insert
          } else
            insertRecord(def, rs, entry.record, lfn, task, pos);

          // decrement
          newRecs--;
        }
    }

    // debug db access
    if (DEBUG_ADAPT) {
      int countRecs = recordCount(rs);
      KQLOG.D("after cache adapt (" + countRecs + ")");
      for (int x = 0; x < countRecs; x++)
        KQLOG.D(PhysicalMDB.getRecordString(lfn, rs[x], def));
    }
    // PROFILE: END CACHEADAPT
    if (MvxJob.STAT)
      MvxJob.currentMvxJob().resetStatus();

    return rs;
  }

  /**
   * Status of the last try_read_lock operation. 0 = tdp unlocked and record empty, 1 = tdp locked
   * and record present, -1 = tdp attempted to get lock and failed.
   */
  protected int tryLockStatus;

  public int getTryLockStatus() {
    return tryLockStatus;
  }

  /**
   * Like read_lock, but does not wait for a lock held by someone else; the try lock status tells
   * whether the lock was obtained.
   */
  public byte[][] try_read_lock(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn) {
    // Reset first, so every early return reports 0 unless a later step sets it.
    tryLockStatus = 0;
    GenericDef def = tdp.getDef();
    file = session.getTableWithSchema(file, def.isMultipleRF());

    // commit when required
    strBuf.clear();
    strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn));
    if (commitRequired(strBuf))
      // cursor switch from this lock will cascade over all reader's locks
      commit(tdp, true);

    // start new transaction
    boolean newTrans = status == Transactor.T_NONE;

    // let server compute the lock key
    byte[] key0 = null;

    // full key given for tdp ?
    byte rs[][] = null;
    boolean readAgain = false;

    // check the transaction cache only when full key given
    if (!isUniqueKey(keyn, lfn, def)) {
      // For a partial key the record is read first and the lock key is taken from what was found;
      // after locking, the read is repeated to check it.
      readAgain = true;
      rs = tdp.performRead();
      if (rs[0] == null) {
        if (tdp.lastReadCached())
          dbs_trace(false, tdp.getTask(), true, file, lfn, Transactor.T_NONE, def, null);

        return null;
      } // trace read

      // convert next rs[0] to key
      key0 = getLockKeyFromRec(rs[0], def);

    } else
      key0 = getLockKeyFromKey(keyn, lfn, def);

    byte[] rec = tdp.positionImpossible() ? null : cache.getRecord(file, key0, def);

    if (rec != null) {
      // An empty cached record ends the read with null, without locking or reading the database.
      if (rec.length == 0) {

        // future use
        dbs_trace(true, tdp.getTask(), true, file, lfn, Transactor.T_NONE, def, null);
        return null;
      }

      // This read is returning an intermediate updated record? - accept or ignore
      // when the return of a smart updated reinsert can move the initial record
      // searched on outside the seachspace and given mech works around return table
      if (rs != null || cachedRecordInRange(def, tdp, rec, lfn)) {
        if (rs == null)
          dbs_trace(true, tdp.getTask(), true, file, lfn, Transactor.T_IMPLICIT, def, rec);

        rs = emptyRS;
        rs[0] = rec;
        tryLockStatus = 1;
      }
    } else {
      fixPackedDecimalSignNibble(key0, def);
      if (newTrans)
        status = Transactor.T_IMPLICIT;

      // When the lock is held elsewhere, commit ends the transaction and flushes pending changes;
      // rs is then the pre-read set or null.
      if (!ts.try_lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null))) {
        tryLockStatus = -1;
        commit(tdp, false);
        return rs;
      } // if can't lock return

      // indicate new trans only
      if (readAgain)
        rs = null;
    }

    if (rs == null) { // nothing in cache, perform a real read.
      // Now, we got the lock. Do the read.
      // WARNING!!! In this loop it can occur that you will modify the tdp indirectly by modifying
      // the keyvalue!!!!
      do {
        rs = tdp.performRead();

        // trace read
        if (tdp.lastReadCached())
          dbs_trace(false, tdp.getTask(), true, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);

        if (rs[0] == null) {
          // For single trans we always commit. No lockcount for single
          // operations.
          if (status == Transactor.T_IMPLICIT && lockCount == 0)
            commit(tdp, false);
          else
            ts_check(ts.unlock(tid, currentPgmUser()));
          return null;
        } else if (readAgain) {
          byte[] tmpKey = getLockKeyFromRec(rs[0], def);
          fixPackedDecimalSignNibble(tmpKey, def);

          // The record found after locking has a different key than the one locked, so the lock
          // moves to the new key and the read repeats until both agree.
          if (!Arrays.equals(tmpKey, key0)) {
            key0 = tmpKey;
            ts_check(ts.unlock(tid, currentPgmUser()));
            if (!ts.try_lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null))) {
              // A failed relock returns without commit: the transaction stays open and rs holds a
              // record whose key is not locked by this session.
              tryLockStatus = -1;
              return rs;
            }
          } else
            readAgain = false;
        }
      } while (readAgain);
    }

    // add lock to list is trans was implicit, no one cares for explicits
    strBuf.clear();
    strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/').strcat(def.getLFName(lfn));
    // Registers pgm:file/lf so that a later update, delete or unlock built from the same string
    // lowers the lock count again.
    incGLock(strBuf);

    tryLockStatus = 1;
    return rs;
  }

  /**
   * lock MDB's key0 w/o doing any operation on it
   * 
   */
  public void external_lock(GenericDef def, String file, byte[] key0) {
    fixPackedDecimalSignNibble(key0, def);
    file = session.getTableWithSchema(file, def.isMultipleRF());
    ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 1));
  }

  /**
   * unlock locked MDB
   * 
   */
  public void external_unlock() {
    ts_check(ts.unlock(tid, currentPgmUser()));
  }

  /**
   * Read_lock algorithm: - when non-unique key given, use posted read operation to get partner -
   * check the transaction server with the key as given in the call (which may be partial). If this
   * succeeds, the record was not cached. If the and database read_lock was different, we re-lock
   * with the correct key. This can happen when a partial key read is done.
   */
  protected byte[][] read_lock(GenericDef def, ITransactionDataProvider tdp, String file, int lfn,
      byte[] keyn) {
    // start new transaction
    boolean newTrans = status == Transactor.T_NONE;

    // let server compute the lock key
    byte[] key0 = null;

    // full key given for tdp ?
    byte rs[][] = null;
    boolean readAgain = false;

    // check the transaction cache only when full key given
    if (!isUniqueKey(keyn, lfn, def)) {
      readAgain = true;
      rs = tdp.performRead();
      if (rs[0] == null) {
        if (tdp.lastReadCached())
          dbs_trace(false, tdp.getTask(), true, file, lfn, Transactor.T_NONE, def, null);

        // single implicit operation without open locks: end it
        if (status == Transactor.T_IMPLICIT && lockCount == 0)
          commit(tdp, false);

        return null;
      } // trace read

      // convert next rs[0] to key
      key0 = getLockKeyFromRec(rs[0], def);
    } else
      key0 = getLockKeyFromKey(keyn, lfn, def);

    // determine lock type
    int type = 10; // XXLK
    switch (tdp.getTask()) {
      case 1000: // CHAIN
        type = 5;
        break;
      case 1001: // READ
        type = 6;
        break;
      case 1002: // READE
        type = 7;
        break;
      case 1003: // READP
        type = 8;
        break;
      case 1004: // REDPE
        type = 9;
        break;
    }

    byte[] rec = tdp.positionImpossible() ? null : cache.getRecord(file, key0, def);

    if (rec != null) {
      if (rec.length == 0) {

        // future statmgmt use
        dbs_trace(true, tdp.getTask(), true, file, lfn, Transactor.T_NONE, def, null);
        return null;
      }

      // This read is returning an intermediate updated record? - accept or ignore
      // when the return of a smart updated reinsert can move the initial record
      // searched on outside the seachspace and given mech works around return table
      if (rs != null || cachedRecordInRange(def, tdp, rec, lfn)) {
        if (rs == null)
          dbs_trace(true, tdp.getTask(), true, file, lfn, Transactor.T_IMPLICIT, def, rec);

        rs = emptyRS;
        rs[0] = rec;
      }
    } else {
      fixPackedDecimalSignNibble(key0, def);
      if (newTrans)
        status = Transactor.T_IMPLICIT;

      // ts_check throws after rollback on timeout or deadlock, so no read follows a failed lock.
      ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), type));

      // indicate new trans only
      if (readAgain)
        rs = null;
    }

    if (rs == null) { // nothing in cache, perform a real read.
      // Now, we got the lock. Do the read.
      // WARNING!!! In this loop it can occur that you will modify the tdp indirectly by modifying
      // the keyvalue!!!!
      do {
        rs = tdp.performRead();

        // trace read
        if (tdp.lastReadCached())
          dbs_trace(false, tdp.getTask(), true, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);

        if (rs[0] == null) {
          // For single trans we always commit. No lockcount for single
          // operations.
          if (status == Transactor.T_IMPLICIT && lockCount == 0)
            commit(tdp, false);
          else
            ts_check(ts.unlock(tid, currentPgmUser()));
          return null;
        } else if (readAgain) {
          byte[] tmpKey = getLockKeyFromRec(rs[0], def);
          fixPackedDecimalSignNibble(tmpKey, def);

          if (!Arrays.equals(tmpKey, key0)) {
            key0 = tmpKey;
            ts_check(ts.unlock(tid, currentPgmUser()));
            ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), type));
          } else
            readAgain = false;
        }
      } while (readAgain);
    }

    // add lock to list is trans was implicit, no one cares for explicits
    strBuf.clear();
    incGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
        .strcat(def.getLFName(lfn)));

    return rs;
  }

  /**
   * Performs file.readXX operation.
   */
  public byte[][] read(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn,
      boolean lock) {
    GenericDef def = tdp.getDef();
    file = session.getTableWithSchema(file, def.isMultipleRF());

    // commit when required
    strBuf.clear();
    if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
        .strcat(def.getLFName(lfn)))) // cursor
      // switch from
      // this lock will
      // cascade over
      // all reader's
      // locks
      commit(tdp, true);

    if (lock)
      return read_lock(def, tdp, file, lfn, keyn);
    else {
      // Unlocked reads consult the cache only for a full unique key; partial keys go straight to
      // tdp.performRead.
      if (!tdp.positionImpossible() && isUniqueKey(keyn, lfn, def)) {
        byte[] key0 = getLockKeyFromKey(keyn, lfn, def);
        byte[] rec = cache.getRecord(file, key0, def);

        if (rec != null) {
          if (rec.length == 0) {

            // future use
            dbs_trace(true, tdp.getTask(), false, file, lfn, Transactor.T_NONE, def, null);
            return null;
          }

          // This read is returning an intermediate updated record? - accept or ignore
          // when the return of a smart updated reinsert can move the initial record
          // searched on outside the seachspace and given mech works around return table
          if (cachedRecordInRange(def, tdp, rec, lfn)) {
            byte[][] rs = emptyRS;
            rs[0] = rec;

            // DEBUG + FUTURE dbtrace
            dbs_trace(true, tdp.getTask(), false, file, lfn, Transactor.T_IMPLICIT, def, rec);
            return rs;
          }
        }
      }

      // redo read with accurate logical rs[0]
      byte[][] rs = tdp.performRead();

      // DEBUG + FUTURE dbtrace
      if (tdp.lastReadCached())
        dbs_trace(false, tdp.getTask(), false, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);

      return rs;
    }
  }

  /**
   * Performs file.exists operation.
   */
  public boolean exists(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn) {
    GenericDef def = tdp.getDef();
    file = session.getTableWithSchema(file, def.isMultipleRF());

    // commit when required
    strBuf.clear();
    if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
        .strcat(def.getLFName(lfn)))) // cursor
      // switch from
      // this lock will
      // cascade over
      // all reader's
      // locks
      commit(tdp, true);

    if (isUniqueKey(keyn, lfn, def)) {

      byte[] key0 = getLockKeyFromKey(keyn, lfn, def);
      byte[] rec = cache.getRecord(file, key0, def);

      if (rec != null) {
        if (rec.length == 0) {

          // future use
          dbs_trace(true, tdp.getTask(), false, file, lfn, Transactor.T_NONE, def, null);

          return false;
        }

        // This read is returning an intermediate updated record? - accept or ignore
        // when the return of a smart updated reinsert can move the initial record
        // searched on outside the seachspace and given mech works around return table
        if (lfn == 0 || cachedRecordInRange(def, tdp, rec, lfn)) {

          // DEBUG + Futur dbtrace +devmode, subset status to exists bool
          dbs_trace(true, tdp.getTask(), false, file, lfn, Transactor.T_IMPLICIT, def, rec);

          // On logical file 0 a cached record with this key counts as existing without the range
          // check.
          return true;
        }
      }
    }

    // redo read with accurate logical rs[0]

    byte[][] rs = tdp.performRead();

    // DEBUG + FUTURE dbtrace
    if (tdp.lastReadCached())
      dbs_trace(false, tdp.getTask(), false, file, lfn, rs[0] == null ? 0 : 1, def, rs[0]);

    return rs[0] != null;
  }

  /**
   * Performs a file unlock operation.
   */
  public void unlock(ITransactionDataProvider tdp, String file, int lfn) {
    // commit when required
    strBuf.clear();
    // Only the lock count changes here. A commit follows only when this was the last registered
    // lock of an implicit transaction; otherwise locks stay until the transaction ends.
    if (commitRequired(strBuf.strcat(currentPgm()).strcat(':')
        .strcat(session.getTableWithSchema(file, tdp.getDef().isMultipleRF())).strcat('/')
        .strcat(tdp.getDef().getLFName(lfn)))) // cursor
      // switch from
      // this lock will
      // cascade over
      // all reader's
      // locks
      commit(tdp, false);

    // No ts call here, locks are released by the commit.
  }

  // ***********************************************************************
  // Transaction procedures
  // ***********************************************************************

  /**
   * Performs a file write operation.
   */
  public boolean write(ITransactionDataProvider tdp, String file, int lfn, byte[] rec) {
    GenericDef def = tdp.getDef();
    file = session.getTableWithSchema(file, def.isMultipleRF());

    // commit when required
    strBuf.clear();
    if (commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
        .strcat(lfn < 0 ? "**" : def.getLFName(lfn)))) // cursor
      // switch from
      // this lock will
      // cascade over
      // all writer's
      // locks
      commit(tdp, false);

    // -1 is treated as logical file 0.
    if (lfn == -1)
      lfn = 0;

    // start new transaction
    boolean newTrans = status == Transactor.T_NONE;

    byte[] key0 = getLockKeyFromRec(rec, def);
    byte[] keyn = new byte[def.getFullKeyLength(lfn)];
    def.getUniqueKeyFromRec(rec, lfn, keyn);

    fixPackedDecimalSignNibble(key0, def);
    // key0 is sign-fixed before locking, while keyn is built from the record on the requested
    // logical file for the cache entry.
    ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 2));

    // trace buffered write
    if (!newTrans)
      dbs_trace(true, 2001, false, file, lfn, -1, def, rec);

    boolean ok = cache.insert(0, file, tdp.getMDBName(), key0, keyn, lfn,
        rec, null, def);

    // Without an open transaction the write is flushed and committed at once, and the result
    // returned is the flush result, not the cache insert result.
    if (newTrans) {
      ok = flush(tdp);

      // empty cache after flush
      cache.clear();

      // We got buffer flush now, so commit
      commit(tdp, false);
    }

    return ok;
  }

  /**
   * Performs a file delete operation.
   */
  public boolean delete(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn,
      boolean partial) {
    GenericDef def = tdp.getDef();
    file = session.getTableWithSchema(file, def.isMultipleRF());

    boolean ok = false;
    // Partial deletes lock key0 together with a mask of the bytes keyn covers; full deletes lock
    // key0 as given.
    if (partial) {
      // see unique key
      boolean unique = isUniqueKey(keyn, lfn, def);
      boolean restarted = false;

      // commit when required
      strBuf.clear();
      if (!unique && commitRequired(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
          .strcat(def.getLFName(lfn)))) // cursor switch
      // from this lock
      // will cascade
      // over all
      // reader's locks
      {
        commit(tdp, true);
        restarted = true;
      }

      // start when restarted or not unique key
      boolean newTrans = status == Transactor.T_NONE || restarted;

      // get partial lock key to key in local lockfile
      byte[] mask = new byte[def.getFullKeyLength(0)];
      byte[] key0 = getLockKeyFromPartialKey(keyn, lfn, mask, def);
      fixPackedDecimalSignNibble(key0, def);

      ts_check(ts.lock(tid, file, key0, mask, currentPgmUser(), trace_key(def, key0, mask), 3));

      // trace buffered partial delete
      if (!newTrans)
        dbs_trace(true, 2003, false, file, lfn, -1, def, keyn);

      ok = cache.insert(3, file, tdp.getMDBName(), null, keyn, lfn,
          null, null, def);

      // commit when required or key not unique (partial operations will give back locks on commit)
      strBuf.clear();

      // After a cursor-switch commit the operation counts as new and is committed at once. A
      // non-unique partial delete inside an open transaction keeps its locks until the transaction
      // ends.
      if (newTrans || (unique && decGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file)
          .strcat('/').strcat(def.getLFName(lfn)))))
        commit(tdp, false);

    } else {
      // the lock on the local key is kept to the end of the transaction
      // if keyn != key0 we will have to lock the local key explicitly
      int origlfn = lfn;
      byte[] key0 = null;
      if (!partial) {
        // In this branch partial is false, so keyn is taken as key0 and lfn becomes 0; origlfn
        // keeps the caller's logical file for the lock string.
        key0 = keyn;
        lfn = 0;
      } else
        key0 = getLockKeyFromKey(keyn, lfn, def);

      boolean newTrans = status == Transactor.T_NONE;

      // Inside an open transaction no lock is requested here.
      if (newTrans || partial) {
        fixPackedDecimalSignNibble(key0, def);
        ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 3));
      }

      if (!newTrans)
        dbs_trace(true, 2003, false, file, lfn, -1, def, keyn);

      ok = cache.insert(2, file, tdp.getMDBName(), key0, keyn, lfn, null,
          null, def);

      strBuf.clear();
      // Order sensitive, evaluates commit when required OR when single record op.
      if (newTrans || decGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
          .strcat(def.getLFName(origlfn))))
        commit(tdp, false);

    }
    return ok;
  }

  /**
   * Performs a file update operation. When the partial flag is true, the key must still be unique
   * on the given logical file.
   * 
   */
  public boolean update(ITransactionDataProvider tdp, String file, int lfn, byte[] keyn,
      byte[] rec, byte[] selection, boolean partial) {
    GenericDef def = tdp.getDef();
    file = session.getTableWithSchema(file, def.isMultipleRF());

    // A partial update must still address exactly one record, since key0 is taken from the new
    // record.
    if (partial && !isUniqueKey(keyn, lfn, def))
      throw new RuntimeException(FNDMessage.FND0012());

    int origlfn = lfn;
    byte[] key0 = null;
    if (!partial) {
      key0 = keyn;
      lfn = 0;
    } else
      key0 = getLockKeyFromRec(rec, def);

    boolean newTrans = status == Transactor.T_NONE;

    // lock before caching the update
    if (newTrans || partial) {
      // Non-partial updates inside an open transaction request no lock here.
      fixPackedDecimalSignNibble(key0, def);
      ts_check(ts.lock(tid, file, key0, currentPgmUser(), trace_key(def, key0, null), 4));
    }

    // trace buffered update
    if (!newTrans)
      dbs_trace(true, 2000, false, file, origlfn, -1, def, rec);

    boolean ok = cache.insert(1, file, tdp.getMDBName(), key0, keyn, lfn,
        rec, selection, def);

    // The lock string uses origlfn so it equals the one read_lock registered for the read on that
    // logical file; a different string leaves the lock count unchanged.
    strBuf.clear();

    // order sensitive, specific lfn unlock & unlock logic for single trans ops
    if (newTrans || decGLock(strBuf.strcat(currentPgm()).strcat(':').strcat(file).strcat('/')
        .strcat(def.getLFName(origlfn))))
      // enforced commit (no buffers, controlled flush)
      commit(tdp, false);

    return ok;
  }

  // ***********************************************************************
  // Generic helper procedures
  // ***********************************************************************

  protected final boolean assureTransaction() {
    if (status == T_NONE) {
      startTransaction(false, 0);
      return true;
    }
    return false;
  }

  /**
   * Gets the lookup key0 from the complete record.
   */
  protected final byte[] getLockKeyFromRec(byte[] rec, GenericDef def) {
    // key0 is always in the first local key
    byte[] key0 = new byte[def.getFullKeyLength(0)];
    def.getUniqueKeyFromRec(rec, 0, key0);
    return key0;
  }

  /**
   * Gets the lookup partial key0 from the partial key.
   */
  private byte[] getLockKeyFromPartialKey(byte[] keyn, int lfn, byte[] mask, GenericDef def) {
    byte[] key0 = new byte[def.getFullKeyLength(0)];
    int fields0 = def.getNrOfKeysInLF(0);
    int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
    // mask must be as long as key0. After the loop 0xFF marks the bytes filled from keyn. Example:
    // key0 is a 4-byte field then a 6-byte field and keyn holds only the first: key0 bytes 0-3 are
    // copied and mask is FF FF FF FF 00 00 00 00 00 00.
    Arrays.fill(mask, 0, mask.length, (byte) 0);
    for (int i = 0; i < fields0; i++) {
      int pos0 = def.getKeyPtr(0, i);
      for (int j = 0; j < fieldsn; j++) {
        if (def.getKeyPtr(lfn, j) == pos0) {
          int offset0 = def.getKeyOffset(0, i);
          int len = def.getFieldByteLength(0, pos0);
          System.arraycopy(keyn, def.getKeyOffset(lfn, j), key0, offset0, len);
          Arrays.fill(mask, offset0, offset0 + len, (byte) 0xFF);
          break;
        }
      }
    }
    return key0;
  }

  /**
   * Gets the lockfile key0 from the complete key.
   */
  protected byte[] getLockKeyFromKey(byte[] keyn, int lfn, GenericDef def) {
    // Key0 fields that keyn does not hold stay zero bytes.
    byte[] key0 = new byte[def.getFullKeyLength(0)];
    int fields0 = def.getNrOfKeysInLF(0);
    int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
    for (int i = 0; i < fields0; i++) {
      int pos0 = def.getKeyPtr(0, i);
      for (int j = 0; j < fieldsn; j++) {
        if (def.getKeyPtr(lfn, j) == pos0) {
          System.arraycopy(keyn, def.getKeyOffset(lfn, j), key0, def.getKeyOffset(0, i),
              def.getFieldByteLength(0, pos0));
          break;
        }
      }
    }
    return key0;
  }

  /**
   * Fixes sign in PD for transaction lookups.
   */
  private void fixPackedDecimalSignNibble(byte[] key0, GenericDef def) {
    // fix sign in PD, needed for key0 lookup op
    int fields0 = def.getNrOfKeysInLF(0);
    for (int i = 0; i < fields0; i++) {
      if (def.getKeyType(0, i) == 1) {
        int offset = def.getKeyOffset(0, i) + def.getFieldByteLength(0, def.getKeyPtr(0, i)) - 1;
        // Changes key0 in place. Any sign nibble other than 0x0D becomes 0x0F, so the same value
        // gives one lock key whichever positive sign it was stored with. Example: last byte 0x3C
        // becomes 0x3F, 0x3D stays.
        if ((key0[offset] & 0x0F) != 0x0D)
          key0[offset] |= 0x0F;
      }
    }
  }

  /**
   * Returns true if keyn is a unique key.
   */
  protected boolean isUniqueKey(byte[] keyn, int lfn, GenericDef def) {
    if (keyn == null)
      return false;

    int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
    int fields0 = def.getNrOfKeysInLF(0);
    // Unique only when every key0 field is among the fields keyn holds on lfn; a null keyn or
    // fewer fields than key0 is never unique.
    if (fieldsn < fields0)
      return false;

    for (int i = 0; i < fields0; i++) {
      int pos = def.getKeyPtr(0, i);
      int j;
      for (j = 0; j < fieldsn; j++)
        if (def.getKeyPtr(lfn, j) == pos)
          break;
      if (j == fieldsn)
        return false;
      if (def.getKeyOffset(lfn, j) > keyn.length)
        return false;
    }
    return true;
  }

  // ***********************************************************************
  // package procedures
  // ***********************************************************************

  public void reset() {
    rollback();
  }

  public final int getLockCount() {
    return lockCount;
  }

  public final int currentTransactionType() {
    return status;
  }

  public boolean transactionInProgress() {
    return (status != T_NONE) ? true : false;
  }

  public boolean fileInTransaction(String file) {
    return (cache.getContents(file).size() > 0);
  }

  /**
   * Restarts explicit transaction on request of a PAS program.
   */
  public void restartTransaction() {
    // A restart is allowed only when no transaction is open.
    if (status != T_NONE)
      throw new RuntimeException(FNDMessage.FND0013(currentTrans));

    ts_check(ts.restartTransaction(tid, currentPgmUser()));
    status = T_EXPLICIT;

    // Note the successful restart in the dump log.
    if (lastDump != null)
      appendDumpInfo(">>> This transaction was successfully restarted <<<");
    lastDump = null;
  }

  /**
   * Starts a new transaction.
   */
  public void beginTransaction(int prio) {
    startTransaction(true, prio, "");
  }

  /**
   * Starts a new transaction with a name.
   */
  public void beginTransaction(int prio, String name) {
    startTransaction(true, prio, name);
  }

  /**
   * Ends a transaction.
   */
  public void endTransaction() {
    if (status != T_EXPLICIT)
      throw new RuntimeException(FNDMessage.FND0014());
    commit(null, false);
  }

  /**
   * End active session. (invoked by current session only)
   */
  public void endSession() {
    endSession(false);
  } // endSession

  /**
   * End active session
   */
  public void endSession(boolean subSession) {
    // An open transaction is rolled back before the database session is ended.
    if (status != T_NONE)
      rollback();

    // Notify taskmanager that we are logging out
    dalTask.clear();
    dalTask.setGlobalData(sessionID, session.sessionName, null, 4);
    dalTask.addNoQuerySubTask(4002, null, null, null, 0, 0);
    try {
      // A failure is only logged, so the transaction server session below is still ended.
      taskManager.exec(dalTask);
    } catch (DALException e) {
      // Log only because session is to be ended.
      KQLOG
          .E("Transactor.endSession: Failed to end database session. " + e);
    } finally {
      // sub sessions keep the transaction server session alive
      if (!subSession) {
        // Cleanup session from the transaction server.
        ts.endSession(tid & 0xFFFFFFFFFFFFFFFCL, currentPgmUser());
      }
    }
  } // endSession

  // ***********************************************************************
  // Code to manage the global read locks on lf's.
  // ***********************************************************************

  /**
   * Removes selected lock. Returns true when no locks remaining. Does NOT end the transaction. This
   * implies that commit should be called by the caller if this returns true.
   * 
   */
  protected boolean decGLock(CString pgm_file_lf) {
    // Only implicit transactions count locks; explicit ones keep their locks until endTransaction.
    // True only when the string was registered and the count falls to 0.
    if (status == T_IMPLICIT && tlfs.remove(pgm_file_lf)) {
      if (--lockCount < 0) {
        KQLOG.E("Lockcounter reached below zero.");
        // A count below zero is logged and reset to 0.
        lockCount = 0;
      }

      // Test if all resources are commited (not only the selected one)
      return lockCount == 0;

    } else
      return false;
  }

  /**
   * Adds a lock.
   * 
   */
  protected void incGLock(CString pgm_file_lf) {
    if (status == T_IMPLICIT) {
      // strBuf is reused by every caller, so the set must hold a copy. The count rises on every
      // call, even when the same string is already in the set.
      CString copy = new CString(pgm_file_lf.strlen() + 1); // add 1 for 0 byte
      copy.strcpy(pgm_file_lf);
      tlfs.add(copy);
      lockCount++;
    }
  }

  private String getUnlockedMDBs() {
    int sz = tlfs.size();
    if (status == T_IMPLICIT && sz > 0) {
      StringBuffer sb = new StringBuffer();
      for (Iterator i = tlfs.iterator(); i.hasNext();) {
        sb.append(((CString) i.next()).toString());
        if (i.hasNext())
          sb.append(", ");
      }
      return sb.toString();
    } else
      return "none";
  }

  /**
   * Last message from DAL tasks
   * 
   */
  public String getLatestAccessMessage() {
    return DALMessage;
  }

  /**
   * Returns true if a commit or restart of transaction is required.
   * 
   */
  protected final boolean commitRequired(CString pgm_file_lf) {
    return decGLock(pgm_file_lf);
  }

  /**
   * Starts new transaction.
   */
  protected final void startTransaction(boolean explicit, int prio) {
    startTransaction(explicit, prio, "");
  }

  /**
   * Starts new transaction.
   */
  protected void startTransaction(boolean explicit, int prio, String name) {
    if (status != T_NONE)
      throw new RuntimeException(FNDMessage.FND0015(name));

    currentTrans = name;
    // status changes only after the server accepted the begin; a failed begin leaves it at T_NONE.
    ts_check(ts.beginTransaction(tid, currentPgmUser(), prio));
    status = explicit ? T_EXPLICIT : T_IMPLICIT;
  }

  /**
   * Entry passed to the smart cache after a flush.
   * 
   */
  static class SmartCacheEntry {
    /** Table definition */
    GenericDef def;

    /** Definition part name */
    String defName;
    /** Physical mdb name */
    String mdb;
    /** Fully qualified table name (schema+physical table name) */
    String qualifiedTable;
    /** Record or key data */
    byte[] data;
    byte[] key;
    /** Logical file number */
    int lfn = -1;

    SmartCacheEntry(String defName, String qualifiedTable, byte[] data, int lfn) {
      this.defName = defName;
      this.qualifiedTable = qualifiedTable;
      this.data = data;
      this.lfn = lfn;
      // Entries with a table name resolve the definition by name; an unknown name sets lfn to -2.
      if (this.qualifiedTable != null) {
        this.def = DescriptionProvider.getMDB(defName);
        if (def == null)
          this.lfn = -2;
      }
    }

    SmartCacheEntry(GenericDef def, String mdb, String qualifiedTable, byte[] record, byte[] key) {
      this.mdb = mdb;
      this.def = def;
      this.defName = def.getPartName();
      this.qualifiedTable = qualifiedTable;
      this.data = record;
      this.key = key;
    }

    SmartCacheEntry(GenericDef def, String mdb, String qualifiedTable, byte[] key, int lfn) {
      this.mdb = mdb;
      this.def = def;
      this.defName = def.getPartName();
      this.qualifiedTable = qualifiedTable;
      // data and key are the same array here.
      this.data = key;
      this.key = key;
      this.lfn = lfn;
    }
  }

  // Smart cache entry for resetting all
  static SmartCacheEntry fullResetEntry = new SmartCacheEntry("", "<ALL>", null, -2);

  // status texts for transactions of up to 5 items
  private static final String[] executeTransactionNames = new String[] {"EXECUTE TRANSACTION (1 ITEM)",
      "EXECUTE TRANSACTION (2 ITEMS)", "EXECUTE TRANSACTION (3 ITEMS)",
      "EXECUTE TRANSACTION (4 ITEMS)", "EXECUTE TRANSACTION (5 ITEMS)"};

  /**
   * Walks the transaction cache and writes its operations to the database.
   * 
   */
  private boolean flush(ITransactionDataProvider tdp) {
    ArrayList actions = cache.getContents();
    int sz = actions.size();

    if (sz > 0) {
      // Entries from an earlier flush must not be pushed together with this one.
      if (smartCacheEntries != null)
        smartCacheEntries.clear();

      // job status text
      String status = sz < 6 ? executeTransactionNames[sz - 1] : null;
      // Index sz - 1 covers 1 to 5 items; larger counts build the text. This local status hides
      // the transaction status field.
      if (status == null) {
        CString tmp = new CString(40); // 40 is enough
        tmp.strcat("EXECUTE TRANSACTION (");
        tmp.strcat(sz);
        tmp.strcat(" ITEMS)");
        status = tmp.toString();
      }

      // PROFILE: START PROCESS TLX
      if (MvxJob.STAT)
        MvxJob.currentMvxJob().setStatus("MDB", status, currentTrans);

      // Autocommit applies only to a transaction with exactly one cached operation, and only when
      // the autocommits parameter was non-zero at class load.
      boolean autoCommit = autoCommits ? sz == 1 : false;
      // Flush transaction buffer now
      dalTask.clear();

      // In certain situations, use a special autocommit call
      dalTask.setGlobalData(session.sessionID, session.sessionName, null,
          autoCommit ? 0 : 3);

      // iterate server buffer and create increments for the dal
      for (int i = 0; i < sz; i++) {
        TransactionCache.Entry entry = (TransactionCache.Entry) actions.get(i);

        // let the data provider perform a single autocommitted operation directly
        if (autoCommit && tdp != null && tdp.atomicDatabaseOperation(entry)) {
          // processed
          if (MvxJob.STAT)
            MvxJob.currentMvxJob().resetStatus();

          // The data provider handled the single operation itself: no DAL task runs and dbModified
          // stays false.
          return true;
        }

        // access task parameters, default is delete
        int eTask = 2003;
        // Unknown actions are sent with task 0. Deletes by full key run on logical file 0 with
        // key0; only partial deletes keep their own logical file and keyn.
        int eLfn = 0;
        MvxRecord eKey = null;
        MvxRecord eRec = null;
        byte[] eSel = null;
        switch (entry.action) {
          case 0: // write
            eTask = 2002;
            eRec = new MvxRecord(entry.record);
            // build smart cachable list if enabled
            if (smartCacheEntries != null && SmartCache.isCached(entry.mdb))
              smartCacheEntries
                  .add(new SmartCacheEntry(entry.def, entry.mdb, entry.file, entry.record, entry.key0));

            break;
          case 1: // update
            eTask = 2000;
            eKey = new MvxRecord(entry.key0);
            eRec = new MvxRecord(entry.record);
            eSel = entry.selection;
            // build smart cachable list if enabled
            if (smartCacheEntries != null && SmartCache.isCached(entry.mdb))
              smartCacheEntries
                  .add(new SmartCacheEntry(entry.def, entry.mdb, entry.file, entry.record, entry.key0));

            break;
          case 2: // delete
            eKey = new MvxRecord(entry.key0);
            // build smart cachable list if enabled (keys can be smartcached too)
            if (smartCacheEntries != null && SmartCache.isCached(entry.mdb))
              smartCacheEntries.add(new SmartCacheEntry(entry.def, entry.mdb, entry.file, entry.key0, 0));

            break;
          case 3: // partial delete
            eLfn = entry.lfn;
            eKey = new MvxRecord(entry.keyn);
            // build smart cachable list if enabled (keys can be smartcached too)
            if (smartCacheEntries != null && SmartCache.isCached(entry.mdb))
              smartCacheEntries
                  .add(new SmartCacheEntry(entry.def, entry.mdb, entry.file, entry.keyn, entry.lfn));

            break;
          default:
            eTask = 0;
            break;
        }
        // increment db layer with update operatoin
        dalTask.addUpdateSubTask(eTask, entry.mdb, entry.def, entry.file, eLfn, eKey, null, eRec,
            eSel, 0, currentUser);
      }

      // non-autocommit add commit
      if (!autoCommit) {
        dalTask.addNoQuerySubTask(4000, null, null, null, 0, 0);
        // Set before the exec, so a failing exec still makes rollback send the database rollback.
        dbModified = true;
      }

      try {
        taskManager.exec(dalTask); // exception for failure autocommit

        // check resultset
        dalTask.reset();
        // Only the first subtask's result and message are reported back.
        DALSubTask subTask = dalTask.getNextTask();

        // put message in transfer message
        DALMessage = subTask.getMessage();

        // return producer state
        return subTask.isOk();
      } catch (DALException e) {
        // Subtasks were added one per cache entry in the same order, so the subtask index of the
        // exception also indexes actions; the commit subtask after them has no entry. failure
        // always throws, so the final return true is reached only when the cache was empty.
        int ix = e.getSubTaskIndex();
        failure(e, ix < sz ? (TransactionCache.Entry) actions.get(ix) : null);
      } finally {
        // PROFILE: END PROCESS TLX
        if (MvxJob.STAT)
          MvxJob.currentMvxJob().resetStatus();
      }
    }
    return true; // EMPTY OP
  }

  /**
   * Process DAL exception when producing flush info
   * 
   */
  private void failure(DALException e, TransactionCache.Entry entry) {
    String msg = null;
    if (entry != null)
      msg = " during cache flush (" + TransactionCache.op[entry.action] + " " + entry.file
          + entry.def.getLFName(entry.lfn) + " " + entry.def.getKeyString(entry.lfn, entry.keyn) + ")";
    else
      msg = " (during commit)";

    StringWriter swDump = new StringWriter();
    PrintWriter pwDump = new PrintWriter(swDump);
    e.printStackTrace(pwDump);
    msg += ": " + swDump.toString() + ":" + e.getDumpInfo();

    throw new RuntimeException(FNDMessage.FND0016(msg));
  }

  /**
   * Flushes the transaction cache and commits. The transaction is renewed or ended. TDP can be
   * null.
   * 
   */
  protected void commit(ITransactionDataProvider tdp, boolean renew) {
    // The flush result is not checked. A DAL exception throws out of flush and leaves cache, locks
    // and status for the caller's rollback; a false result still commits.
    flush(tdp);

    // join cache with smartcache if enabled
    if (smartCacheEntries != null && smartCacheEntries.size() > 0) {
      // Smart cache entries are pushed while the server locks are still held, before they are
      // renewed or ended below.
      smartCache.PUSH(smartCacheEntries, smartCacheKey, ts);
      smartCacheEntries.clear();
    }

    // Done with this data and all the locks. Notify server
    if (renew)
      ts_check(ts.renewTransaction(tid, currentPgmUser()));
    else {
      // Only ending resets status; after renew the transaction keeps its type while locks and
      // cache are dropped below.
      ts_check(ts.endTransaction(tid, currentPgmUser()));
      status = T_NONE;
    }

    // Forget about changes, data is written...
    tlfs.clear();
    cache.clear();
    lockCount = 0;
    dbModified = false;
  }

  /**
   * Cancel all changes to the database, clear the transaction cache and release all locks.
   */
  protected void rollback() {
    if (status != T_NONE) {
      KQLOG.D("Transactor rollback initiated on " + MvxJob.sidToString(sessionID) + ".");

      // Notify DatabaseConnector when we are in a database transaction.
      if (dbModified) {
        // PROFILE: START PROCESS RB
        if (MvxJob.STAT)
          MvxJob.currentMvxJob().setStatus("MDB", "ROLLBACK TRANSACTION", currentTrans);

        dalTask.clear();
        dalTask.setGlobalData(session.sessionID, session.sessionName, null, 3);
        dalTask.addNoQuerySubTask(4001, null, null, null, 0, 0);
        try {
          taskManager.exec(dalTask);
        } catch (DALException e) {
          KQLOG.E("Transactor.rollback: Failed to rollback database transaction. :"
              + e);
        } finally {
          // PROFILE: END PROCESS RB
          if (MvxJob.STAT)
            MvxJob.currentMvxJob().resetStatus();
        }
      }

      // remove smart cache buffer
      if (smartCacheEntries != null)
        smartCacheEntries.clear();
      // Notify TS that we are ready with this transaction.
      ts.endTransaction(tid, currentPgmUser());

      // No need to log the reset.
      tlfs.clear();
      // The endTransaction status above is not passed to ts_check: a non-zero status there would
      // call rollback again while status is still set.
      cache.clear();
      lockCount = 0;
      status = T_NONE;

      // nothings dirty anymore
      dbModified = false;
    }
  }

  /**
   * Adds a save point to the current transaction.
   * 
   */
  public void addCheckpoint() {
    // The server checkpoint is set first; if ts_check throws, the cache gets no checkpoint.
    ts_check(ts.addCheckpoint(tid, currentPgmUser()));
    cache.addCheckpoint();
  }

  /**
   * Restores a save point from the current transaction.
   * 
   */
  public void restoreCheckpoint() {
    // The server restore runs first; if ts_check throws, the cache is left unchanged.
    ts_check(ts.restoreCheckpoint(tid, currentPgmUser()));
    cache.restoreCheckpoint();
  }

  /**
   * Method to trace DB request adaption only. recordCount < 0 suppresses the record count line.
   * Generic for all table access
   * 
   */
  private void dbs_trace(boolean buffered, // table request buffered ?
      int op, // x/y current Task (chain/read/write etc)
      boolean lock, // xLCK (lock) or x (non-lock)
      String file, int lfn, // get based data
      int recordCount, GenericDef def, byte[] record) {

    // additial trace for buffered op
    if (KQLOG.isLoggingC(56)) {
      MvxString str = new MvxString(100);
      str.append("*** " + (buffered ? "BUFFER " : "SMARTCACHE "));

      switch (op) {
        case 1000:
          str.append("CHAIN");
          break;
        case 1001:
          str.append("READ");
          break;
        case 1002:
          str.append("READE");
          break;
        case 1003:
          str.append("READP");
          break;
        case 1004:
          str.append("REDPE");
          break;
        case 1005:
          str.append("READ_SCAN");
          break;
        case 1006:
          str.append("READE_SCAN");
          break;
        case 1007:
          str.append("READP_SCAN");
          break;
        case 1008:
          str.append("REDPE_SCAN");
          break;
        case 1009:
          str.append("EXISTS");
          break;
        case 2000:
          str.append("UPDAT");
          break;
        case 2001:
          str.append("WRITE");
          break;
        case 2003:
          str.append("DELET");
          break;
        default:
          str.append("???");
          break;
      }

      if (lock)
        str.append("_LOCK");

      str.append(' ');
      str.append(file);
      str.append(def.getLFName(lfn));
      str.append(" (");
      str.append(lfn);
      str.append(')');
      str.append(" ********** ");
      str.append(MvxJob.sidToString(sessionID));
      KQLOG.C(56, str.toStringToApnPos());

      // show some additional details of the record
      if (record != null && record.length > 0 && KQLOG.isLoggingC(16)) {
        if (!buffered) {
          byte[] keyn = new byte[def.getFullKeyLength(lfn)];
          def.getUniqueKeyFromRec(record, lfn, keyn);
          KQLOG.C(16, "*** CACHE KEY: " + GenericDef.getKeyString(def, lfn, keyn));
        } else if (op == 2003)
          KQLOG.C(16, "*** DELET KEY " + GenericDef.getKeyString(def, lfn, record)
              + " ********** " + MvxJob.sidToString(sessionID));
        else {
          if (op == 2001)
            KQLOG.C(16, "*** WRITE REC "
                + PhysicalMDB.getRecordString(lfn, record, def) + " ********** "
                + MvxJob.sidToString(sessionID));
          else
            KQLOG.C(16, "*** UPDAT REC "
                + PhysicalMDB.getRecordString(lfn, record, def) + " ********** "
                + MvxJob.sidToString(sessionID));
        }
      }

      if (recordCount >= 0)
        KQLOG.C(56, "Nr of records in buffer: " + recordCount + " (No db access)  "
            + MvxJob.sidToString(sessionID));
    }
  }

  public String getCurrentUser() {
    return currentUser;
  }

  public void dumpTransactionCache() {
    KQLOG.I("*** TRANSACTION CACHE CONTENTS:\n" + cache.contentString());
  }

  public String toString() {
    // assign all our data
    String nfo = "\nTRANSACTOR STATUS (" + MvxJob.sidToString(sessionID) + ")";

    // Reading the state has a side effect: when a dump is pending, this appends a never-restarted
    // note to that file, clears lastDump and returns only the file name instead of the full state.
    // A second call then produces the full report.
    if (lastDump != null) {
      appendDumpInfo(">>> This transaction was never restarted <<<");
      nfo += "\nPreviously written to file: " + lastDump;
      lastDump = null;
    } else {
      nfo += "\ncurrent program: " + currentPgm();
      nfo += "\ncurrent user: " + currentUser;
      nfo += "\ntransaction in progress: ";
      if (status == T_NONE)
        nfo += "no\n";
      else {
        nfo += "yes, " + (status == T_IMPLICIT ? "implicit" : "explicit");
        if (status == T_IMPLICIT) {
          nfo += "\nimplicit lock count: " + lockCount;
          nfo += "\nunlocked mdbs: " + getUnlockedMDBs();
        }
        nfo += "\ntransaction name: " + currentTrans;
        nfo += "\nuncommitted database changes: " + (dbModified ? "yes" : "no");
        nfo += "\n\n\n*** CURRENT TRANSACTION BACKLOG:\n" + formatLog(ts.getBacklog(tid));
        nfo += "\n\n*** TRANSACTION CACHE CONTENTS:\n" + cache.contentString();
      }
      nfo += "\n\n*** TRANSACTION SERVER GLOBAL STATE:\n"
          + formatLog(ts.dumpState(tid, false));
    }
    return nfo;
  }
}
