/*
 * Receives the calls that TraceAdapter injects and writes them to a per-thread local log named
 * TRACE. Only threads that are MvxJob instances are traced. getTrace starts the log lazily on a
 * thread's first traced call and caches a Trace in a ThreadLocal, so each job writes to its own
 * file until finishTrace stops it.
 */
package mvx.os;

import mvx.os.wm.SysInfo;
import mvx.util.KQLOG;

/**
 * A support class for asm instrumentation of trace data
 * The instrumented classes will call this when tracing
 * a method causing this to auto collect data
 */
public class TraceCollector {

  /** Thread local object holding trace data for calling threads */
  static ThreadLocal traceLocal = new ThreadLocal();

  public static void startMethod(String className, String methodName) {
    Trace trace = getTrace();
    if (trace == null) return;
    // Keeps the part after the last slash, so mvx/os/Foo gives Foo; with no slash, lastIndexOf
    // returns -1 and the whole name is kept.
    String appName = className.substring(className.lastIndexOf('/') + 1);
    StringBuffer sb = new StringBuffer(255);
    sb.append("METHOD > ");
    sb.append(methodName);
    sb.append(' ');
    sb.append(className);
    sb.append(' ');
    sb.append(SysInfo.findClassFile(appName));
    KQLOG.logLocal("TRACE", sb.toString());
  }

  public static void endMethod(String className, String methodName) {
    Trace trace = getTrace();
    if (trace == null) return;
    StringBuffer sb = new StringBuffer(255);
    sb.append("METHOD < ");
    sb.append(methodName);
    sb.append(' ');
    sb.append(className);
    KQLOG.logLocal("TRACE", sb.toString());
  }

  private static Trace getTrace() {
    if (!(Thread.currentThread() instanceof MvxJob)) return null;
    Trace trace = (Trace) traceLocal.get();
    if (trace == null) {
      trace = new Trace();
      String fileName = KQLOG.startLocalLog("TRACE", "trace", true, MvxJob.currentMvxJob());
      // Nothing is cached on failure, so this call logs nothing and the next traced call tries to
      // start the log again.
      if (fileName == null) {
        KQLOG.E("Failed to start trace");
        return null;
      }
      trace.fileName = fileName;
      traceLocal.set(trace);
      KQLOG.I("Starting trace "+trace.fileName);
    }
    return trace;
  }

  public static void collectTrace(int line) {
    Trace trace = getTrace();
    if (trace == null) return;
    KQLOG.logLocal("TRACE", Integer.toString(line));
  }

  public static void finishTrace() {
    Trace trace = (Trace) traceLocal.get();
    if (trace != null && trace.fileName != null) {
      KQLOG.stopLocalLog("TRACE", MvxJob.currentMvxJob());
      // Clearing the entry lets a later traced call on this thread start a new file.
      traceLocal.set(null);
      KQLOG.I("Finished trace "+trace.fileName);
    }
  }
  
  static class Trace {
    String currentClassName = null;
    String fileName = null;
    int level = -1;
    @SuppressWarnings("unused")
    String method = null;
  }
  /**
   * Version ID
   */
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
