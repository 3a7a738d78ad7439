/*
 * Provides a process-wide static logger: the level methods (E, W, I, L, D, T, the db and C
 * variants) check an on/off flag, pass a prefix and text to the private log method, and most of
 * them then increment a per-level counter. log drops the message when its stream is null or the
 * thread filters reject it, records it in the in-memory ring backlog when that is on, prints the
 * header before the first counted message, swaps the log file in time-rotation mode, and writes
 * one prefixed line. initOutStream, run through load or checkParameters, points all streams at
 * stderr or a file, and until then they are System.err. Beside this are per-job log files kept in
 * localLogger, named concept switches, and hex dump helpers.
 */
package mvx.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;

/**
 * This is utility class for defining different logs, with different degree of importance.
 * It defines log types : debug, error, interesting, communication
 * Each log type can be independently enabled or disabled, and can have its own PrintStream
 * Default log types are E (error) and W (warning)
 */
public class KQLOG {

  /**
   * Shared by every date and time formatting call; log holds this object's monitor while it builds
   * each line prefix.
   */
  static MvxCalendar cal = new MvxCalendar();

  /**
   * Bit masks tested against comF by C(int, String), both CX methods and isLoggingC.
   */
  public static final int C_DEBUG = 0x0001;
  public static final int C_WM = 0x0002;
  public static final int C_JOBSTATUS = 0x0004;
  /**
   * Union of the three DBSTRACE bits, 0x08 | 0x10 | 0x20 = 0x38, so testing with it matches if any
   * one of them is enabled in comF.
   */
  public static final int C_DBSTRACE = 0x0038;
  public static final int C_DBSTRACE1 = 0x0008;
  public static final int C_DBSTRACE2 = 0x0010;
  public static final int C_DBSTRACE3 = 0x0020;
  public static final int C_LICTRACE = 0x0040;
  public static final int C_DSPTRACE = 0x0100;
  public static final int C_BCITRACE2 = 0x0080;
  public static final int C_CLIENTLOGON = 0x0200;

  /**
   * Bit values used by setLogLevel and getLogLevel, one bit per level flag: debug 1, log 2, error
   * 4, warning 8, info 0x10.
   */
  public static final int F_DEB = 0x0001;
  public static final int F_LOG = 0x0002;
  public static final int F_ERR = 0x0004;
  public static final int F_WAR = 0x0008;
  public static final int F_INF = 0x0010;

  
  /**
   * Maps concept name to one of the two sentinel objects below, compared by identity; every access
   * synchronizes on the map itself.
   */
  private static HashMap concepts = new HashMap();
  private static final Object enabled = new Object();
  private static final Object disabled = new Object();

  /**
   * Keys are job objects. The two-argument logLocal and isLocalLogEnabled look up
   * Thread.currentThread(), so they only find an entry when the running thread itself was used as
   * the job key.
   */
  private static Map localLogger = Collections.synchronizedMap(new HashMap());

  /**
   * Same as the three-argument form with suffix "txt".
   */
  public static String startLocalLog(String logType, MvxJob job) {
    return startLocalLog(logType, "txt", job);
  }
  
  /**
   * Creates the job's LocalLog on first use, then opens or reuses the file; returns the file name,
   * or null when the file could not be created.
   */
  public static String startLocalLog(String logType, String suffix, MvxJob job) {
    String res = null;


    KQLOG.LocalLog l = (KQLOG.LocalLog) localLogger.get(job);
    if (l == null) {
      l = new KQLOG.LocalLog();
      localLogger.put(job, l);
    }
    res = l.startLog(logType, suffix, false, job);
     return res;

  }
  /**
   * With uid true the file name carries the job's UUID in place of the date and time.
   */
  public static String startLocalLog(String logType, String suffix, boolean uid, MvxJob job) {
    String res = null;

    KQLOG.LocalLog l = (KQLOG.LocalLog) localLogger.get(job);
    if (l == null) {
      l = new KQLOG.LocalLog();
      localLogger.put(job, l);
    }
    res = l.startLog(logType, suffix, uid, job);

    return res;

  }

  /**
   * Drops the job's map entry once its last log type is stopped; returns the stopped file's name,
   * or null if that type was not running.
   */
  public static String stopLocalLog(String logType, MvxJob job) {
    KQLOG.LocalLog l = (KQLOG.LocalLog) localLogger.get(job);
    if (l != null) {
      String res = l.stopLog(logType);
      if (l.logs.isEmpty())
        localLogger.remove(job);
      return res;
    }
    return null;
  }
  
  /**
   * Silently does nothing when the job has no local logs or this log type was never started.
   */
  public static void logLocal(String logType, String s,MvxJob job) {
     KQLOG.LocalLog l = (KQLOG.LocalLog) localLogger.get(job);
    if (l != null)
      l.log(logType,s);
    
  }
  public static void logLocal(String logType, String s) {
     KQLOG.LocalLog l = (KQLOG.LocalLog) localLogger.get(Thread.currentThread());
    if (l != null)
      l.log(logType,s);
    
  }

  /**
   * Used by isConceptEnabled and dynaTrace to send output to a per-thread file when one of the
   * given type is open.
   */
  public static boolean isLocalLogEnabled(String logType) {
    KQLOG.LocalLog l = (KQLOG.LocalLog) localLogger.get(Thread.currentThread());
    if (l != null) {
      return l.isLocalLogEnabled(logType);
    }
    return false;
  }


  /**
   * Holds one job's open local log files.
   */
  private static class LocalLog {

    /**
     * Log type mapped to a two-element array: index 0 the PrintStream, index 1 the file name
     * returned to callers.
     */
    Map logs = new HashMap();

    boolean isLocalLogEnabled(String logType) {
     
      Object o[] = (Object[]) logs.get(logType);
      return (o != null);
    }

    String startLog(String logType, String suffix, boolean uid, MvxJob job) {
 
      // Starting a type that is already open returns the existing name and opens nothing new.
      Object o[] = (Object[]) logs.get(logType);
      if (o != null) {
        return (String) o[1];
      }
      String programName =  job.getName();
      String fileName = null;
      // Example: type "TRACE", job name "ABC", suffix "txt" and uid true give "TRACE-ABC-" + UUID
      // + ".txt"; with uid false the calendar date and time string take the UUID's place.
      if (!uid) {
        fileName = logType + "-" + programName + "-" + cal.movexDate() + "-" + cal.movexTimeString() +"." + suffix;
      } else {
        fileName = logType + "-" + programName + "-"+ job.getUUID()+"." + suffix;
      }  
      MvxDirectoryShim mdirs = MvxDirectoryProvider.getDirectory();
      String logPath = mdirs.getLogPath();
      try {
        // The path is formed by plain concatenation, so getLogPath must already end with a
        // separator.
        PrintStream out = new PrintStream(new FileOutputStream(logPath+fileName));
        logs.put(logType, new Object[] {out,fileName});
      } catch (FileNotFoundException fnf) {
        // No entry is stored on failure, so later log calls for this type are dropped and
        // isLocalLogEnabled stays false.
        fileName = null;
      }
      return fileName;
    }
    
    String stopLog(String logType) {
      // Removing before closing means a concurrent log call either finds the open stream or no
      // entry at all.
      Object o[] = (Object[]) logs.remove(logType);
      if (o != null) {
        PrintStream out = (PrintStream) o[0];
        out.close();
        return (String) o[1];
      }
      return null;
    }
    
    void log(String logType, String s) {
      Object o[] = (Object[]) logs.get(logType);
      // Flushed after every line so the file is current even if stopLog is never called.
      if (o != null) {
        ((PrintStream) o[0]).println(s);
        ((PrintStream) o[0]).flush();
      }
    }
    
  }

  /**
   * Returns the concept names whose state equals enable, sorted by natural order; the entries are
   * copied under the lock and sorted after it is released.
   */
  public static ArrayList getConcepts(boolean enable) {
    ArrayList result = new ArrayList();
    synchronized (concepts) {
      Iterator it = concepts.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry ne = (Map.Entry) it.next();
        if (enable == (ne.getValue() == enabled)) {
          result.add(ne.getKey());
        }
      }
    }
    Collections.sort(result);
    return result;
  }

  /**
   * The first query of an unknown concept stores it as disabled, so getConcepts(false) lists every
   * concept ever asked about. Returns true only when the stored state is enabled.
   */
  private final static boolean registerConcept(String concept) {
    Object i = null;
    synchronized (concepts) {
      i = concepts.get(concept);
      if (i == null) {
        concepts.put(concept, i = disabled);
      }
    }
    return i == enabled;
  }

  /**
   * An open per-thread "CONCEPTLOG-" + concept local log forces true. Otherwise both the concept's
   * own switch and the global conceptF must be set.
   */
  public final static boolean isConceptEnabled(String concept) {
    
    if (isLocalLogEnabled("CONCEPTLOG-" + concept)) {
      return true;
    }
    return (registerConcept(concept) && conceptF);
  }

  /**
   * Enabling any concept also sets conceptF, and disabling one never clears it, so once set it
   * stays true.
   */
  public final static void enableConcept(String concept, boolean enable) {
    synchronized (concepts) {
      concepts.put(concept, enable ? enabled : disabled);
    }
    if (enable) {
      conceptF = true;
    }
  }

  /**
   * When the concept is on, the message goes to infStream with an " A:" + name prefix. It is
   * offered to the thread's concept local log either way, where logLocal drops it if no such log
   * is open.
   */
  public static void concept(String concept, String message) {
    if (KQLOG.isConceptEnabled(concept)) {
      KQLOG.log(infStream, " A:" + concept + " ", message);
    }
    logLocal("CONCEPTLOG-"+concept,message);
  }

  /**
   * Skips output while all five counters are zero. L itself increments logC, so the printed totals
   * do not include this line.
   */
  public final static void printTotalLog() {
    if ((errC + warC + infC + debC + logC) == 0) {
      return;
    }
    L("total in " + header + " E:" + errC + " W:" + warC + " I:" + infC + " D:" + debC + " L:" + logC);
  }

  /**
   * Example: with comF 0x0A, code C_WM (0x2) returns true and code C_DEBUG (0x1) returns false.
   */
  public final static boolean isLoggingC(int code) {
    return (code & comF) != 0;
  }

  public final static void resetCounters(String s) {
    // printSum zeroes every counter, so the next counted message makes log print the new header
    // again.
    resetCounters();
    // Resets the base for both figures that time() prints.
    startTime = last = System.currentTimeMillis();
    header = s;
  }

  public final static void resetCounters() {
    printSum();
  }

  /**
   * Dumps stack to a String. Useful for logging and creating Exception messages.
   */
  public static String stackToString() {
    String s = null;
    // swDump and pwDump are shared scratch buffers. Holding pwDump's lock and clearing the buffer
    // first keeps concurrent dumps from mixing text.
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      try {
        // Throwing and catching a new Exception captures the current call stack, whose top frame
        // is this method.
        throw new Exception();
      } catch (Exception ex) {
        ex.printStackTrace(pwDump);
        s = swDump.toString();
      }
    }
    return s;
  }

  /**
   * Dumps stack to a String. Useful for logging and creating Exception messages.
   * @param   t exception whose printStackTrace will be invoked.
   */
  public static String stackToString(Throwable t) {
    String s;
    // Same shared buffer and lock as the no-argument form, but printing the given throwable's
    // trace.
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    return s;
  }

  //-------------------------  E and W with exceptions logging

  /* error and warning logging with exception */

  public final static void EX(String s, Throwable t) {
    // The flag is checked before the trace is formatted, so disabled errors cost no formatting.
    if (!errF) {
      return;
    }
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      // The message and the trace share one buffer, so they reach the error stream as one logged
      // entry.
      pwDump.print(s + " ");
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    log(errStream, " E ", s);
    // Counted even when log then drops the message because of filters or a null stream.
    errC++;
  }

  public final static void WX(String s, Throwable t) {
    // Same as EX with message, but uses the warning flag, stream and counter.
    if (!warF) {
      return;
    }
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      pwDump.print(s + " ");
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    log(warStream, " W ", s);
    warC++;
  }

  public final static void EX(Throwable t) {
    // The trace alone, with no leading message.
    if (!errF) {
      return;
    }
    String s;
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    log(errStream, " E ", s);
    errC++;
  }

  public final static void WX(Throwable t) {
    if (!warF) {
      return;
    }
    String s;
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    log(warStream, " W ", s);
    warC++;
  }

  /* error and warning */

  public final static void E(String s) {
    // Each level method follows the same pattern: its flag, its stream and prefix, then its
    // counter.
    if (!errF) {
      return;
    }
    log(errStream, " E ", s);
    errC++;
  }

  public final static void W(String s) {
    if (!warF) {
      return;
    }
    log(warStream, " W ", s);
    warC++;
  }

  public final static void I(String s) {
    if (!infF) {
      return;
    }
    log(infStream, " I ", s);
    infC++;
  }

  public final static void L(String s) {
    if (!logF) {
      return;
    }
    log(logStream, " L ", s);
    logC++;
  }

  public final static void D(String s) {
    if (!debF) {
      return;
    }
    log(debStream, " D ", s);
    debC++;
  }

  /**
   * Trace output shares the debug stream but has its own flag and no counter.
   */
  public final static void T(String s) {
    if (!trcF) {
      return;
    }
    log(debStream, " T ", s);
  }

  public final static void dynaTrace(String s) {
    // Not gated by any level flag: it goes to the thread's DYNATRACE local file when open, else
    // always to debStream.
    if(isLocalLogEnabled("DYNATRACE")) {
      logLocal("DYNATRACE",s);
    } else {
      log(debStream, " DynaTrace ", s);
    }
  }

  /**
   * Gated by errF and counted in errC, but written to the separate db error stream with prefix "
   * DBE ".
   */
  public final static void dbTraceE(String s) {
    if (!errF) {
      return;
    }
    log(dbErrStream, " DBE ", s);
    errC++;
  }

  /**
   * Gated by dbdebugF, which startD and stopD also switch, and counted in debC.
   */
  public final static void dbTrace(String s) {
    if (!dbdebugF) {
      return;
    }
    log(dbDStream, " DBD ", s);
    debC++;
  }

  /**
   * log for communication components
   * always on to the com log
   */
  public final static void C(String s) {
    // No flag and no counter.
    log(comStream, " C ", s);
  }

  /**
   * log for communication components main or sub components
   * on to the com log only if enabled.
   * A log can be enabled by using two numbers for components.  
   * @param code shows the (main) component or sub components
   * @param s  shows the content to be logged.
   */
  public final static void C(int code, String s) {
    // Logged when any bit of code is also set in comF; with code C_DBSTRACE that means any of the
    // three DBSTRACE bits.
    if ((code & comF) == 0) {
      return;
    }
    log(comStream, " C ", s);
  }
  
 /**
   * exception log for communication components main or sub components
   * on to the error log only if enabled.
   * A log can be enabled by using two numbers for components.  
   * @param code shows the (main) component or sub components
   * @param t  shows exception to be logged.
   */
  public final static void CX(int code, Throwable t) {
    
    // Written to errStream, not comStream, and not counted in errC.
    if ((code & comF) == 0) {
      return;
    }
    String s;
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    log(errStream, " C ", s);
  }
  
 /**
   * exception log for communication components main or sub components
   * on to the error log only if enabled.
   * A log can be enabled by using two numbers for components.  
   * @param code shows the (main) component or sub components
   * @param s the message to be logged with exception
   * @param t  shows exception to be logged.
   */
  public final static void CX(int code, String s, Throwable t) {
    
    if ((code & comF) == 0) {
      return;
    }
    
    synchronized (pwDump) {
      swDump.getBuffer().setLength(0);
      pwDump.print(s + " ");
      t.printStackTrace(pwDump);
      s = swDump.toString();
    }
    log(errStream, " C ", s);
  }
  
  // time aware loggers

  public final static void ET(String s) {
    // The time-aware forms prepend time(). Example: startTime 1000, last 1500, now 2000 gives
    // "T:1000( 500 )" directly followed by s with no separator.
    E(time() + s);
  }

  public final static void WT(String s) {
    W(time() + s);
  }

  public final static void IT(String s) {
    I(time() + s);
  }

  public final static void LT(String s) {
    L(time() + s);
  }

  public final static void DT(String s) {
    D(time() + s);
  }

  public final static void TT(String s) {
    T(time() + s);
  }

  // start/stop controls

  public final static void stopE() {
    // The stop and start methods only flip flags, and they do not touch the counters or streams.
    errF = false;
  }

  public final static void stopW() {
    warF = false;
  }

  public final static void stopI() {
    infF = false;
  }

  public final static void stopL() {
    logF = false;
  }

  public final static void stopD() {
    // Stopping debug also silences dbTrace.
    debF = false;
    dbdebugF = false;
  }

  public final static void stopT() {
    trcF = false;
  }

  public final static void stopDBD() {
    // Only the db debug flag; debF is unchanged.
    dbdebugF = false;
  }

  public final static void startDBD() {
    dbdebugF = true;
  }

  public final static void startE() {
    errF = true;
  }

  public final static void startW() {
    warF = true;
  }

  public final static void startI() {
    infF = true;
  }

  public final static void startL() {
    logF = true;
  }

  public final static void startD() {
    debF = true;
    // Starting debug also re-enables dbTrace.
    dbdebugF = true;
  }

  public final static void startT() {
    trcF = true;
  }

  // UTILITY: int to hex string
  //-----------------------------------------------------------------------
  public static String itox(int i) {
    //-----------------------------------------------------------------------
    StringBuffer ret = new StringBuffer("0000");
    // Only the low 16 bits are shown. Digits are filled from the right, and the loop stops once
    // the value reaches zero, so the remaining positions keep the '0' padding. Example: 0x1A3
    // gives "01A3", and -1 masks to 0xFFFF and gives "FFFF".
    i = i & 0xFFFF;
    for (int j = 3; j >= 0 && i > 0; j--) {
      // k is always between 0 and 15 here, so one of the cases below always matches.
      int k = i % 16;
      i /= 16;
      switch (k) {
        case 0:
          ret.setCharAt(j, '0');
          break;
        case 1:
          ret.setCharAt(j, '1');
          break;
        case 2:
          ret.setCharAt(j, '2');
          break;
        case 3:
          ret.setCharAt(j, '3');
          break;
        case 4:
          ret.setCharAt(j, '4');
          break;
        case 5:
          ret.setCharAt(j, '5');
          break;
        case 6:
          ret.setCharAt(j, '6');
          break;
        case 7:
          ret.setCharAt(j, '7');
          break;
        case 8:
          ret.setCharAt(j, '8');
          break;
        case 9:
          ret.setCharAt(j, '9');
          break;
        case 10:
          ret.setCharAt(j, 'A');
          break;
        case 11:
          ret.setCharAt(j, 'B');
          break;
        case 12:
          ret.setCharAt(j, 'C');
          break;
        case 13:
          ret.setCharAt(j, 'D');
          break;
        case 14:
          ret.setCharAt(j, 'E');
          break;
        case 15:
          ret.setCharAt(j, 'F');
          break;
        default: ;
      }
    }
    return ret.toString();
  }

  //-----------------------------------------------------------------------
  public static String itox(byte b) {
    //-----------------------------------------------------------------------
    int i = b;
    // The mask undoes sign extension. Example: byte -1 becomes 0xFF and gives "FF", and byte 10
    // gives "0A".
    i = i & 0xFF;
    StringBuffer ret = new StringBuffer("00");
    for (int j = 1; j >= 0 && i > 0; j--) {
      int k = i & 0xF;
      i >>= 4;
      switch (k) {
        case 0:
          ret.setCharAt(j, '0');
          break;
        case 1:
          ret.setCharAt(j, '1');
          break;
        case 2:
          ret.setCharAt(j, '2');
          break;
        case 3:
          ret.setCharAt(j, '3');
          break;
        case 4:
          ret.setCharAt(j, '4');
          break;
        case 5:
          ret.setCharAt(j, '5');
          break;
        case 6:
          ret.setCharAt(j, '6');
          break;
        case 7:
          ret.setCharAt(j, '7');
          break;
        case 8:
          ret.setCharAt(j, '8');
          break;
        case 9:
          ret.setCharAt(j, '9');
          break;
        case 10:
          ret.setCharAt(j, 'A');
          break;
        case 11:
          ret.setCharAt(j, 'B');
          break;
        case 12:
          ret.setCharAt(j, 'C');
          break;
        case 13:
          ret.setCharAt(j, 'D');
          break;
        case 14:
          ret.setCharAt(j, 'E');
          break;
        case 15:
          ret.setCharAt(j, 'F');
          break;
        default: ;
      }
    }
    return ret.toString();
  }

  // UTILITY string to hex String with ASCII
  //------------------------------------------------------------------------
  public static String toHex(String s) {
    //------------------------------------------------------------------------
    StringBuffer ret = new StringBuffer();
    // Eight characters per row. A char widens to int, so it goes through itox(int) and prints four
    // hex digits plus a space; that is why the padding for missing characters is five spaces.
    // Example row for "AB": "0000  0041 0042 " followed by six five-space pads, a space and "AB".
    for (int i = 0; i < s.length(); i = i + 8) {
      ret.append(itox(i));
      ret.append("  ");
      int j;
      for (j = 0; j < 8; j++) {
        if (j + i < s.length()) {
          ret.append(itox(s.charAt(i + j)));
          ret.append(" ");
        } else {
          ret.append("     ");
        }
      } //for j
      ret.append(" ");
      for (j = 0; (j < 8) && (j + i < s.length()); j++) {
        // Only characters from 33 to 254 are printed as they are; spaces, control characters and
        // higher values appear as '.'.
        if (s.charAt(i + j) > 32 && s.charAt(i + j) < 255) {
          ret.append(s.charAt(i + j));
        } else {
          ret.append('.');
        }
      } //for j
      ret.append('\n');
    }
    return ret.toString();
  } //toHex

  // UTILITY array to hex String with ASCII
  //--------------------------------------------------------------
  public static String toHex(byte[] s, int offset, int length) {
    //--------------------------------------------------------------
    StringBuffer ret = new StringBuffer();
    // length is compared with absolute indices starting at offset, so it acts as an exclusive end
    // position. Row offsets go through itox(int) and wrap past 0xFFFF.
    for (int i = offset; i < length; i = i + 16) {
      ret.append(itox(i));
      ret.append("  ");
      int j;
      for (j = 0; j < 16; j++) {
        if (j + i < length) {
          // Bytes go through itox(byte): two digits plus a space, which matches the three-space
          // padding; an extra space after the eighth cell splits each row into two groups of
          // eight.
          ret.append(itox(s[i + j]));
          ret.append(" ");
        } else {
          ret.append("   ");
        }
        if (j == 7) {
          ret.append(" ");
        }
      } //for j
      ret.append(" ");
      for (j = 0; j < 16 && j + i < length; j++) {
        // Java bytes are signed and at most 127, so only values 33 to 127 print as characters;
        // negative bytes appear as '.'.
        if (s[i + j] > 32 && s[i + j] < 255+40) {
          ret.append((char)s[i + j]);
        } else {
          ret.append('.');
        }
        if (j == 7) {
          ret.append(" ");
        }
      } //for j
      ret.append('\n');
    }
    return ret.toString();
  } //toHex

  //--------------------------------------------------------------
  public static String toHex(byte[] s) {
    //--------------------------------------------------------------
    return toHex(s, 0, s.length);
  } //toHex

  //--------------------------------------------------------------
  public static String toHex(byte[] s, int length) {
    //--------------------------------------------------------------
    return toHex(s, 0, length);
  } //toHex

  // elapsed time since start and since the previous call
  private static String time() {
    long t;
    // Example: startTime 0, last 900, now 1000 gives "T:1000( 100 )"; last then becomes 1000 for
    // the next call.
    String ret = "T:" + ((t = System.currentTimeMillis()) - startTime) + "( " + (System.currentTimeMillis() - last) + " )";
    last = t;
    return ret;
  }

  //================================================================
  // Members
  //================================================================  

  private static StringWriter swDump = new StringWriter();
  /**
   * Scratch writer used by the stack and exception formatting methods; all of them hold its lock
   * while using it.
   */
  private static PrintWriter pwDump = new PrintWriter(swDump);
  /**
   * Every stream starts as System.err. initOutStream replaces all eight with one shared stream.
   */
  private static PrintStream errStream = System.err;
  private static PrintStream warStream = System.err;
  private static PrintStream infStream = System.err;
  private static PrintStream logStream = System.err;
  private static PrintStream debStream = System.err;
  private static PrintStream dbErrStream = System.err;
  private static PrintStream dbDStream = System.err;
  private static PrintStream comStream = System.err;
  private static PrintStream outStream = System.err;

  /**
   * The setters retarget a single level, but the next initOutStream call, including a time
   * rotation, overwrites them all again.
   */
  public static void setDStream(PrintStream ps) {
    debStream = ps;
  }

  public static void setWStream(PrintStream ps) {
    warStream = ps;
  }

  public static void setEStream(PrintStream ps) {
    errStream = ps;
  }

  public static void setIStream(PrintStream ps) {
    infStream = ps;
  }

  public static void setLStream(PrintStream ps) {
    logStream = ps;
  }

  public static void setdbEStream(PrintStream ps) {
    dbErrStream = ps;
  }

  public static void setdbDStream(PrintStream ps) {
    dbDStream = ps;
  }

  public static void setCStream(PrintStream ps) {
    comStream = ps;
  }

  /**
   * Incremented by the level methods after log returns and zeroed by printSum; log also reads them
   * to decide when to print the header.
   */
  private static int
    debC = 0,
    logC = 0,
    errC = 0,
    warC = 0,
    infC = 0;
  /**
   * A size of zero turns backF off, which keeps the ring methods from indexing or dividing by a
   * zero-length array.
   */
  private static int backLogSize = SysParms.getBACKLOG();

  private static boolean bTSTAMP = SysParms.getTSTAMP();
  /**
   * Public level flags read on every call; only errors and warnings start on regardless of system
   * parameters.
   */
  public static boolean
    trcF = SysParms.getKQLOGT(),
    debF = SysParms.getKQLOG(),
    logF = SysParms.getKQLOGL(),
    errF = true,
    warF = true,
    infF = SysParms.getKQLOGI(),
    dbdebugF = true,
    dberrorF = true,
    backF = backLogSize > 0,
    conceptF = false;

  /**
   * 0 disables logging, 1 means stderr, 2 a single file, and 3 a file replaced every changeTime
   * milliseconds; other values leave the streams null.
   */
  private static int outStreamType = SysParms.getLOGOUT();
  /**
   * Configured in minutes. Example: a value of 30 gives 1,800,000 ms between file changes.
   */
  private static long
    lastChangeTime,
    changeTime = 60000L * SysParms.getLOGCHG();

  /**
   * Bit mask compared with the C_ codes; setComLevel replaces it.
   */
  public static int comF = SysParms.getLOGCOM(); //default level at startup

  /**
   * Next arrays hold the back log.
   */
  private static String backLog[] = new String[backLogSize];//backlog elements
  /**
   * Four parallel arrays forming one ring buffer indexed by pos; every access synchronizes on the
   * backLog array.
   */
  private static String backLogPref[] = new String[backLogSize];//backlog prefixes
  private static int backLogTid[] = new int[backLogSize];
  private static long backLogTime[] = new long[backLogSize];

  /**
   * Printed by log before the first counted message after a reset; empty means no header.
   */
  private static String header = "";
  private static long startTime = System.currentTimeMillis();
  private static long last = System.currentTimeMillis();

  /* Next two attributes holds the VMID to be associated with the log file */
  static boolean bVMIDInit = false;
  /**
   * Computed once, on the first getLogFileName call, and left null when that call's thread group
   * is not an MvxThreadGroup.
   */
  static String VMID = null;

  /**
   * Return FileName of the log file to be opened
   *
   */
  static String getLogFileName() {
    // The name is "KQLOG-" + date + "-" + time, then "-" + VMID when one is known, then ".txt",
    // placed under the directory's log path.
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    String dstPath= mdir.getLogPath();	
    // Initialize the VMID at the first call (VM must be existing)
    if (!bVMIDInit) {
      // Set before the check, so the lookup is never retried even when it finds no VMID.
      bVMIDInit = true;
      ThreadGroup tg = Thread.currentThread().getThreadGroup();
      if (tg instanceof MvxThreadGroup) {
        VMID = MvxThreadGroup.gidToString(((MvxThreadGroup) tg).getId());
      }
    }
    String name;   
    if (VMID != null) {
      name = "KQLOG-" + cal.movexDate() + "-" + cal.movexTimeString() + "-" + VMID + ".txt";
    } else {
      name = "KQLOG-" + cal.movexDate() + "-" + cal.movexTimeString() + ".txt";
    }
    return dstPath + name;
  }

  /** depending on outStreamType, opens the output stream, closes it first, if neccessary
   *
   *
   * @return disable reason, if return value not empty and not null 
   */
  static String initOutStream() {
    String initErr = null;
    // first, close outStream, if neccessary
    if ((outStream != null) && (outStream != System.err)) {
      // The previous file is closed first, but stderr is never closed.
      outStream.close();
    }
    // second, open new outStream here
    switch (outStreamType) {
      // With a null stream log returns at once, and every level flag is cleared as well.
      case 0: // disable KQLOGs
        trcF  = false; 
        debF = false; 
        logF = false; 
        errF = false; 
        warF = false;
        infF = false;
        outStream = null;
        break;
      case 1: // stderr
        outStream = System.err;
        break;
      // Mode 3 falls through to open a file like mode 2; log later checks lastChangeTime to decide
      // when to call this again.
      case 3: //log file, changed every n min
      case 2: //log file
        String name = null;
        try {
          name = getLogFileName();
          outStream = new PrintStream(new FileOutputStream(name));
          System.err.println("Opened log file " + name);
          lastChangeTime = System.currentTimeMillis();
        } catch (IOException ex) {
          initErr = "Unable to open log file " + name + ", check runtime.log.path.";
          // On failure logging continues on stderr, and the returned message is checkParameters'
          // signal to fail.
          outStream = System.err;
        }
        break;
      default:
        System.err.println("KQLOG Error: unknown output stream" + outStreamType);
        // Unlike mode 0, the flags stay set here, but log still drops every message because the
        // streams are null.
        outStream = null;
        break;
    }

    // finally, assign correct outStream
    errStream = outStream;
    warStream = outStream;
    infStream = outStream;
    logStream = outStream;
    debStream = outStream;
    dbErrStream = outStream;
    dbDStream = outStream;
    comStream = outStream;
    // null on success; otherwise a message for the caller to report.
    return initErr;
  }

  /**
   * One array serves both as the "already initialized" flag and as the lock for initialization and
   * file rotation.
   */
  private static boolean bOutInit[] = new boolean[] {false};
  
  /**
   * Public method to be called by Mvx to make sure it has been loaded
   */
  public static void load() {
    // Only the first call initializes the output; later calls do nothing, and checkParameters is
    // the way to reinitialize.
    synchronized (bOutInit) {
      if (!bOutInit[0]) {
        bOutInit[0] = true;
        initOutStream();
      }
    }
  }

  /**
   * One allowed-thread rule for filterOk. An inactive tid or a null user, statusType or statusOp
   * means that criterion matches anything.
   */
  public static class KQFilter {
    private static int idCounter = 0;
    public final String statusType;
    public final String statusOp;
    /**
     * Taken from a static counter in creation order; removeFilter looks filters up by this id.
     */
    public final int filterId = idCounter++;

     public final boolean tidActive;
     public final int tid;
     
    public final String user;

    KQFilter(boolean tidAct,int threadId,String statusTypeFilter, String statusOpFilter, String userFilter) {
      tidActive = tidAct;
      tid = threadId;
      // Empty strings become null so that "" and null both mean no restriction.
      if (statusTypeFilter != null && statusTypeFilter.length() == 0) {
        statusTypeFilter = null;
      }
      statusType = statusTypeFilter;
      if (statusOpFilter != null && statusOpFilter.length() == 0) {
        statusOpFilter = null;
      }
      statusOp = statusOpFilter;
      if (userFilter != null && userFilter.length() == 0) {
        userFilter = null;
      }
      user = userFilter;
    }

    public String toString() {
      String s = "KQFilter filterId=" + filterId;
      
       
      s += " tid=";
      if(tidActive)
	  s += tid;
      else
	  s += "no";
      s += " user=" + user;
      s += " statusType=" + statusType;
      s += " statusOp=" + statusOp;

      return s;
      
    }


  }
  /**
   * Copy-on-write list: writers build a new Vector and publish it, and readers take a local
   * reference. null means no filtering at all.
   */
  private static Vector filters = null;

  private static boolean filterOk() {
    // Reading the field once lets the loop work on one list even if another thread replaces it.
    Vector f = filters;
    if (f == null) {
      return true;
    }

    Thread curT = Thread.currentThread();
    int tid = MvxThread.getThreadId(curT);
    String user = null;
    MvxJob job = null;
    
    // Threads that are not MvxJob instances have no user and no status, so those two criteria pass
    // for them.
    if (curT instanceof MvxJob) {
      job = (MvxJob) curT;
      user = job.getUid();      
    }

    for (int i = 0; i < f.size(); i++) {
      KQFilter filter = (KQFilter) f.elementAt(i);
      // A message passes if any one filter matches on all three criteria. Example: one filter with
      // tid 5 active rejects every message from thread 7, whatever its user.
      if ((!filter.tidActive || tid == filter.tid) && // filter passes 
          (filter.user == null || user == null || user.equals(filter.user)) && //filter passes
          // filter status passes if it is not defined or if the current job is not a MvxJob
          (job == null || filter.statusType == null && filter.statusOp == null || job.getJobStatusLevel(filter.statusType,filter.statusOp) >= 0)) { 
                                                    
            return true;
      }
    }
    return false;
  }

  public static KQFilter addFilter(boolean tidAct, int threadId,String statusTypeFilter, String statusOpFilter, String userFilter) {
    Vector f = filters;
    if (f == null) {
      f = new Vector();
    } else {
      // Cloned so that threads already iterating the old list never see it change.
      f = (Vector) f.clone();
    }
    KQFilter filter = new KQFilter(tidAct, threadId,statusTypeFilter, statusOpFilter, userFilter);
    f.addElement(filter);
    filters = f;
    return filter;
  }

  public static Vector getFilters() {
    Vector f = filters;
    if (f == null) {
      return null;
    } else {
      // A copy, so callers cannot change the live list.
      return (Vector) f.clone();
    }
   
  }

  public static void removeAllFilters() {
    // With null filters filterOk lets every message through again.
    filters = null;
  }

  /**
   * Removes the filter with this id and publishes the shortened copy. An unknown id leaves the
   * list as it is, and removing the last filter sets the list to null.
   */
  public static void removeFilter(int filterId) {
    Vector filt = filters;
    if (filt != null) {
      filt = (Vector) filt.clone();
      for (int i = 0; i < filt.size(); i++) {
        KQFilter f = (KQFilter) filters.elementAt(i);
        if (f.filterId == filterId) {
          filt.removeElement(f);
          if (filt.size() == 0) {
            filt = null;
          }
          filters = filt;
          return;
        }
      }
    }
  }

  //TODO: the output stream should be determined in the log method?
  private static void log(PrintStream f, String pref, String s) {
    // Dropped messages, whether from a null stream or a filter, do not reach the backlog either.
    if (f == null || !filterOk()) {
      return;
    }
    // The backlog gets the raw prefix and text, without the timestamp and thread id added below.
    if (backF) {
      backLog(pref, s);
    }
    // just a frequent case
    if (0 != header.length())
      if (f != errStream || errC == 0)
        if (f != warStream || warC == 0)
          if (f != infStream || infC == 0)
            if (f != logStream || logC == 0)
              if (f != debStream || debC == 0)
                f.println(header);
    long time = System.currentTimeMillis();
    // The old file is closed by initOutStream, so f must be switched to the new stream before
    // printing.
    if (outStreamType == 3) { //change the log file dynamically every n min
      synchronized (bOutInit) {
        if ((time - lastChangeTime) > changeTime) {
          initOutStream();
          f = outStream;
        }
      }
    }
    synchronized (cal) {
      // Line layout: optional date and time, then the thread id, the prefix and the text. Example:
      // thread 12 logging "boom" through E with timestamps off gives "12 E boom".
      f.println((bTSTAMP ? cal.movexDateSixString() + " " + cal.movexTimeString() + " " : "") + MvxThread.getThreadId(Thread.currentThread()) + pref + s);
    }
  }

  /**
   * Writes at pos and advances it modulo the length. Example: with size 4, after five entries pos
   * is 1 and slot 0 holds the newest entry; null text is stored as "".
   */
  private static final void backLog(String pref, String s) {
    synchronized (backLog) {
      backLogTid[pos] = MvxThread.getThreadId(Thread.currentThread());
      backLogTime[pos] = System.currentTimeMillis();
      backLogPref[pos] = pref;
      backLog[pos++] = s == null ? "" : s;
      pos %= backLog.length;
    }
  }

  /**
   * Snapshot of the ring buffer. pos is the next slot to be written, which is the oldest entry
   * once the buffer has filled.
   */
  public static class BackLog {
    public String[] logPref;
    public String[] log;
    public int[] tid;
    public long[] time;
    public int pos;
  }
  public static final BackLog getBackLog() {
    // Returns null when backlogging is off, so callers must check.
    if (!backF) {
      return null;
    }
    BackLog bl = new BackLog();
    synchronized (backLog) {
      bl.logPref = (String[]) backLogPref.clone();
      bl.log = (String[]) backLog.clone();
      bl.tid = (int[]) backLogTid.clone();
      bl.time = (long[]) backLogTime.clone();
      bl.pos = pos;
    }
    return bl;
  }

  private static int pos;

  /**
   * Copies the ring under the lock and prints it oldest first: first only the calling thread's
   * entries, then every thread's.
   */
  public static final void dumpBacklog(PrintWriter stream) {
    if (!backF) {
      stream.println("Backlogging not on.");
      return;
    }
 	String       logPrefCopy[];
 	String       logCopy[];
 	int          tidCopy[];
 	long    timeCopy[];
 	int          _pos;

    synchronized (backLog) {
      logPrefCopy = (String[]) backLogPref.clone();
      logCopy = (String[]) backLog.clone();
      tidCopy = (int[]) backLogTid.clone();
      timeCopy = (long[]) backLogTime.clone();
      _pos =  pos;
    }

    int p = _pos;
    int tid = MvxThread.getThreadId(Thread.currentThread());
 	          
    
    stream.println("-----Crashing thread (TID=" + tid + "):");
    // Starts at the oldest slot. A null slot occurs only before the first wrap and means the
    // unused tail, so the walk jumps to 0. It stops on reaching _pos again; with an empty buffer
    // it stops at once.
    do {
      if (logCopy[p] == null) {
        p = 0;
      } else {
        if (tidCopy[p] == tid) {
          stream.println(timeLog(timeCopy[p]) + logPrefCopy[p] + logCopy[p]);
          stream.flush();
        }
        p = (p + 1) % logCopy.length;
      }
    } while (p != _pos);

    stream.println("\n\n\n-----All threads (TID:log)");
    // The first loop ends with p equal to _pos, so the second walk covers the same range.
    do {
      if (logCopy[p] == null) {
        p = 0;
      } else {
        stream.println(timeLog(timeCopy[p]) + " " + tidCopy[p] + logPrefCopy[p] + logCopy[p]);
        stream.flush();
        p = (p + 1) % logCopy.length;
      }
    } while (p != _pos);
  }

  /**
   * Formats milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone, making a new formatter
   * on each call.
   */
  public static String timeLog(long time) {
    Date dat = new Date(time);
    SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return tf.format(dat);
  }

  
  private static void printSum() {
    PrintStream f = null;
    // Captured before any counter is cleared, so every summary line shows all five counts.
    String total = " E:" + errC + " W:" + warC + " I:" + infC + " D:" + debC + " L:" + logC;
    int c;
    f = errStream;
    c = errC;
    errC = 0;
    // Counters of levels that share the error stream are folded into one sum and cleared, so each
    // distinct stream gets at most one summary. Example: errC 3 and warC 9 on one stream give 12,
    // which is more than 10, so one line is printed.
    if (f == warStream) {
      c += warC;
      warC = 0;
    }
    if (f == infStream) {
      c += infC;
      infC = 0;
    }
    if (f == logStream) {
      c += logC;
      logC = 0;
    }
    if (f == debStream) {
      c += debC;
      debC = 0;
    }
    if (c > 10) {
      f.println("total in " + header + total);
    }

    // Levels already folded into the error group are zero by now, so the warning group only counts
    // streams not shared with errors.
    f = warStream;
    c = warC;
    warC = 0;
    if (f == infStream) {
      c += infC;
      infC = 0;
    }
    if (f == logStream) {
      c += logC;
      logC = 0;
    }
    if (f == debStream) {
      c += debC;
      debC = 0;
    }
    if (c > 10) {
      f.println("total in " + header + total);
    }

    f = infStream;
    c = infC;
    infC = 0;
    if (f == logStream) {
      c += logC;
      logC = 0;
    }
    if (f == debStream) {
      c += debC;
      debC = 0;
    }
    if (c > 10) {
      f.println("total in " + header + total);
    }

    f = logStream;
    c = logC;
    logC = 0;
    if (f == debStream) {
      c += debC;
      debC = 0;
    }
    if (c > 10) {
      f.println("total in " + header + total);
    }

    // Debug is last; whatever remains is printed on debStream. Every counter ends at zero.
    c = debC;
    debC = 0;
    if (c > 10) {
      debStream.println("total in " + header + total);
    }
  }

  public static void setLogLevel(int level) {
    // Example: level 0x0C turns on errors and warnings and turns off debug, log and info; trcF and
    // dbdebugF are not changed.
    debF = (level & F_DEB) != 0;
    logF = (level & F_LOG) != 0;
    errF = (level & F_ERR) != 0;
    warF = (level & F_WAR) != 0;
    infF = (level & F_INF) != 0;

  }

  public static void setComLevel(int level) {
    comF = level;
  }

  public static int getLogLevel() {
    // The inverse of setLogLevel, using the same bit values.
    return (debF ? 1 : 0) | (logF ? 2 : 0) | (errF ? 4 : 0) | (warF ? 8 : 0) | (infF ? 0x10 : 0);
  }

  public static int getComLevel() {
    return comF;
  }

  public static boolean checkParameters() {
    if (debF) {
      // Runs before reinitialization, so it goes to whichever stream was active before.
      D("KQLOG checking parameters...");
    }
    // Closes the current file and opens a new one, or switches to stderr; a file that fails to
    // open makes the check fail.
    String err = initOutStream();
    if (err != null) {
      E("MvxCon check failed:" + err);
      return false;
    }
    if (debF) {
      W("WARNING! KQLOG.D is ON!");
    }
    return true;
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
  
}
