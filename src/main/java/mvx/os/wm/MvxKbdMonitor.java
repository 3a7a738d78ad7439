/*
 * Runs an operator console as a daemon thread that reads one command per line and acts on the
 * first character: logging flags, thread and job listing, killing, suspending and resuming,
 * starting jobs, paged RAM database queries, shutdown and JVM exit. A monitor reads either stdin
 * through a line reader or a socket client byte by byte with its own echo, and all output goes
 * through out. The socket constructor runs the login dialogue, and runThread only proceeds once
 * bLoggedIn is set. The static debug fields set by setDebug are shared by all monitors and divert
 * the next one to run into a debug session instead of the command loop.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import mvx.db.common.RamDbTable;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.runtime.MvxSession;
import mvx.runtime.Version;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class MvxKbdMonitor
    extends MvxThread
{

  /**
   * Makes the next started monitor thread run a debug session towards the given address and port
   * instead of the command loop.
   * 
   * @param addr
   * @param port
   */
  public static void setDebug(String addr, int port)
  {
    // These statics are read by whichever monitor reaches runThread next, and that thread clears
    // bActivateDebug afterwards, so later monitors go back to the command loop.
    debugAddr = addr;
    debugPort = port;
    bActivateDebug = true;
    KQLOG.L("Activeted debug for " + addr + ":" + port);
  }

  public MvxKbdMonitor()
  {
    // Daemon status lets the JVM exit while this thread is still blocked reading input.
    setDaemon(true);
    setName("MvxKbdMonitor");
    in = new LineNumberReader(new InputStreamReader(System.in));
    // The stdin console writes to System.err and asks for no login, so bLoggedIn is set directly,
    // and bCharMode stays false so readln uses the line reader.
    out = System.err;
    bLoggedIn = true;
  }

  public MvxKbdMonitor(MvxSocket sock)
      throws IOException
  {
    setDaemon(true);
    setName("MvxKbdMonitor");
    cin = sock.getInputStream();
    out = new java.io.PrintStream(sock.getOutputStream());
    sockClient = sock;
    // Socket clients are read one byte at a time, and this class echoes the input itself.
    bCharMode = true;

    //
    // Validate password
    //
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    String name = mdir.getMovexName();
    print("\nlogin: ");
    String user = readln();
    print("Password: ");
    // Passing false turns off echo, so the password is not sent back to the client.
    String password = readln(false);
    println("");
    if (!MvxDirectoryProvider.validatePassword(user, password,
        "Console")) {
      // On failure the thread waits four seconds, then closes the socket and leaves bLoggedIn
      // false, so runThread returns at once even though the server starts the thread anyway.
      MvxThread.sleepSeconds(4);
      println("Login incorrect");
      sock.close();
      return;
    }
    bLoggedIn = true;
    println("\n" + name + " " + Version.getMvxVersion() + "." + Version.getVersion());
    print("%");
  }

  public void runThread()
  {
    if (!bLoggedIn)
      return;
    // A pending debug request takes the place of the command loop for this connection, and the
    // client socket is handed to DebugActivator.
    if (bActivateDebug) {
      KQLOG.L("Starting debug for " + debugAddr + ":" + debugPort);
      new DebugActivator().run(sockClient, debugAddr, debugPort);
      bActivateDebug = false;
      return;
    }

    // The loop ends when readln returns null (end of stream or read error), when x comes from a
    // socket client, or when xx on stdin exits the JVM.
    for (;;) {
      String cmdString = readln();
      if (cmdString == null)
        return;
      if (cmdString.length() == 0) {
        print("%");
        continue;
      }
      // Only the first character picks the command, in either case, and the rest of the line is
      // its argument; for example "j12" inspects job thread 12.
      char cmd = cmdString.charAt(0);
      try {
        switch (Character.toLowerCase(cmd)) {
          case 'a':
            doRestartAutojobs();
            break;
          case 'b':
            System.out.println("********************** Here the new DBResourcePool will dumpStats");
            break;
          case 'c':
            println("CLASSPATH=" + System.getProperty("java.class.path"));
            break;
          case 'd':
            // A bare "d" flips debF, and "dX" flips the flag chosen by X; for example "di" flips
            // infF and prints "KQLOG.I: on" or "off". newState starts as the flipped debF for the
            // bare case.
            char s = 'D';
            boolean newState = !KQLOG.debF;
            if (cmdString.length() > 1) {
              s = Character.toUpperCase(cmdString.charAt(1));
              switch (s) {
                case 'I':
                  KQLOG.infF = !KQLOG.infF;
                  newState = KQLOG.infF;
                  break;
                case 'L':
                  KQLOG.logF = !KQLOG.logF;
                  newState = KQLOG.logF;
                  break;
                case 'D':
                  KQLOG.debF = !KQLOG.debF;
                  newState = KQLOG.debF;
                  break;
                case 'T':
                  KQLOG.trcF = !KQLOG.trcF;
                  newState = KQLOG.trcF;
                  break;
                case 'A':
                  // "da" lists enabled concepts and then disabled ones, "da+name" and "da-name"
                  // set a concept, and "daname" toggles it. The continue skips both the status
                  // line and the prompt printed after the switch.
                  if (cmdString.length() == 2) {
                    for (int j = 0; j < 2; j++) {
                      String enabled = ((j == 0) ? "  ON" : "  OFF");
                      ArrayList list = KQLOG.getConcepts((j == 0));
                      for (int i = 0; i < list.size(); i++) {
                        String concept = (String) list.get(i);
                        println(concept + enabled);
                      }
                    }
                  } else {
                    boolean setEnabled = false;
                    String concept = null;
                    if (cmdString.charAt(2) == '+' || cmdString.charAt(2) == '-') {
                      concept = cmdString.substring(3);
                      setEnabled = (cmdString.charAt(2) == '+');
                    } else {
                      concept = cmdString.substring(2);
                      setEnabled = !KQLOG.isConceptEnabled(concept);
                    }
                    KQLOG.enableConcept(concept, setEnabled);
                    println("KQLOG concept " + concept + " set to " + ((setEnabled) ? "ON" : "OFF"));
                  }
                  continue;
                case 'C':
                  // "dc5" sets comF to 5, and a bare "dc" switches it between 0 and -1.
                  // Non-numeric text throws NumberFormatException, which the outer catch logs.
                  if (cmdString.length() > 2) {
                    KQLOG.comF = Integer.parseInt(cmdString.substring(2));
                  } else {
                    KQLOG.comF = (KQLOG.comF != 0 ? 0 : -1);
                  }
                  break;
                default:
                  // This branch prints its own prompt because the continue bypasses the shared
                  // one.
                  print("Cant switch on/off " + cmdString.charAt(1) + "\n%");
                  continue;
              }
            } else {
              KQLOG.debF = !KQLOG.debF;
            }
            // s is still 'D' when no suffix was given, so the bare command reports the debug flag.
            if (s != 'C')
              println("KQLOG." + s + ": " + (newState ? "on" : "off"));
            else {
              println("KQLOG.C=" + Integer.toString(KQLOG.comF));
            }
            break;
          case 'f':
            doFindFile(cmdString);
            break;
          case 'g':
            Runtime.getRuntime().gc();
            println("GC called");
            break;
          case 'i':
            doPrintInfo();
            break;
          case 'j':
            doListThreads(true, cmdString);
            break;
          case 'k':
            doKillThread(false, cmdString);
            break;
          case 'l':
            doPrintLog();
            break;
          case 'm':
            println("Allocated heap: " + Runtime.getRuntime().totalMemory() / 1024 + "k");
            println("Free heap     : " + Runtime.getRuntime().freeMemory() / 1024 + "k");
            break;

          case 'p':
            PerfMon.updateCounters();
            PerfMon.dumpInfo(out);
            break;
          case 'x':
            // A socket client's x only closes its own connection and ends this thread. On stdin,
            // xx exits with status 1, and any other x line carries on into the q case.
            if (bCharMode) {
              sockClient.close();
              return;
            }
            if (cmdString.length() == 2 && Character.toLowerCase(cmdString.charAt(1)) == 'x') {
              println("Exiting...");
              System.exit(1);
              break;
            }
            // fell through
          case 'q':
            // A new query runs when none is pending or the line has text after the letter, and the
            // whole line, letter included, goes to SELECT. A bare q with a pending iterator shows
            // the next page instead.
            if (lastSQL == null || cmdString.length() > 1) {
              lastSQL = RamDbTable.SELECT(cmdString);
            }
            if (lastSQL != null) {
              int i = 0;
              // Rows are printed 30 at a time. lastSQL is set to null as soon as hasNext is false,
              // so the continue hint appears only when a page ended without reaching that point.
              for (; i < 30; i++) {
                if (!lastSQL.hasNext()) {
                  lastSQL = null;
                  break;
                }
                println(lastSQL.next().toString());
              }
              if (lastSQL != null) {
                println("TYPE q TO CONTINUE...");
              }
            }
            break;
            
          case 'r':
            doRunJob(cmdString);
            break;

          case 's':
            doShutdown();
            break;

          case 't':
            doListThreads(false, cmdString);
            break;

          case 'u':
            doSuspendJob(cmdString);
            break;

          case 'v':
            doResumeJob(cmdString);
            break;

          case 'z':
            doKillThread(true, cmdString);
            break;

          default:
            printUsageInfo();
        }
        print("%");
      } catch (Exception ex) {
        // Any exception from a command is logged and reading goes on; the prompt is not printed
        // again in that case.
        KQLOG.EX(ex);
      }
    }
  }

  /**
   * Restarts the autojobs cycler.
   * 
   */
  void doRestartAutojobs()
  {
    MvxStarter.restartAutojobsCycler();
  }

  void doRunJob(String cmdString)
  {
    // Index 0 holds the command letter, so uo > 0 means a user was given. For example "rabc:joe"
    // runs ABC as joe, and "rabc" runs ABC as SysParms.getSYUSR(). Only the program name is
    // upper-cased.
    int uo = cmdString.indexOf(":");
    String pgm;
    String user;
    if (uo > 0) {
      pgm = cmdString.substring(1, uo);
      user = cmdString.substring(uo + 1);
    } else {
      pgm = cmdString.substring(1);
      user = SysParms.getSYUSR();
    }
    pgm = pgm.toUpperCase();
    println("Running job " + pgm + " user " + user);
    new RemoteJob().start(pgm, 1, "", "GB", user, "");
  }

  void doSuspendJob(String cmdString)
  {
    // With no number tno stays -1 and "not found" is reported. activeCount and enumerate are
    // Thread's static methods and cover the current thread's group.
    int tno = -1;
    if (cmdString.length() > 1) {
      try {
        tno = Integer.parseInt(cmdString.substring(1));
      } catch (NumberFormatException ex) {
        println("Invalid thread id" + cmdString.substring(1));
        return;
      }
    }
    if (tno < 0) {
      println("Thread id not found.");
      return;
    }
    int count = activeCount();
    Thread[] tl = new Thread[count];
    enumerate(tl);
    for (int i = 0; i < tl.length; i++) {
      // Only MvxJob threads are matched, and the status string "SUSPENDED" is what makes a second
      // u report that the job is already suspended.
      if (tl[i] instanceof MvxJob && getThreadId(tl[i]) == tno) {
        MvxJob mj = (MvxJob) tl[i];
        if (mj.getStatus().equals("SUSPENDED")) {
          println("JOB already suspended.");
          return;
        }
        mj.suspend();
        mj.setStatus("SUSPENDED", "SUSPENDED");
        println("JOB (thread " + tno + ") suspended");
        return;
      }
    }
    println("Thread id " + tno + " not found");
  }
  void doResumeJob(String cmdString)
  {
    // Parsing and lookup work as in doSuspendJob, and resetStatus clears the SUSPENDED marker that
    // doSuspendJob set.
    int tno = -1;
    if (cmdString.length() > 1) {
      try {
        tno = Integer.parseInt(cmdString.substring(1));
      } catch (NumberFormatException ex) {
        println("Invalid thread id" + cmdString.substring(1));
        return;
      }
    }
    if (tno < 0) {
      println("Thread id not found.");
      return;
    }
    int count = activeCount();
    Thread[] tl = new Thread[count];
    enumerate(tl);
    for (int i = 0; i < tl.length; i++) {
      if (getThreadId(tl[i]) == tno && tl[i] instanceof MvxJob) {
        tl[i].resume();
        MvxJob mj = (MvxJob) tl[i];
        if (!mj.getStatus().equals("SUSPENDED")) {
          println("JOB not suspended.");
          return;
        }
        mj.resetStatus();
        println("JOB (thread " + tno + ") resumed");
        return;
      }
    }
    println("Thread id " + tno + " not found");
  }

  void doListThreads(boolean bJobsOnly, String cmdString)
  {
    // With no id, every thread is listed on one line each, or only MvxJob threads when bJobsOnly
    // is set. With an id the list is skipped and only a matching MvxJob is shown in detail, so
    // "t7" and "j7" both inspect job 7.
    int tno = -1;
    if (cmdString.length() > 1) {
      try {
        tno = Integer.parseInt(cmdString.substring(1));
      } catch (NumberFormatException ex) {
        println("Invalid thread id" + cmdString.substring(1));
        return;
      }
    }
    int count = activeCount();
    Thread[] tl = new Thread[count];
    enumerate(tl);
    println("Thread id, user, name, class");
    for (int i = 0; i < count; i++) {
      if (bJobsOnly && !(tl[i] instanceof MvxJob))
        continue;
      if (tno < 0) {
        if (tl[i] instanceof MvxThread) {
          MvxThread mt = (MvxThread) tl[i];
          if (tl[i] instanceof MvxJob) {
            MvxJob mj = (MvxJob) tl[i];
            println("" + mj.getThreadId() + "\t" + mj.getUid() + " " + mj.getName() + " "
                + mj.getStatus() + " ");
          } else
            println("" + mt.getThreadId() + "\t" + mt.getUid() + " " + mt.getName() + " "
                + mt.getClass().getName());
        } else {
          // Plain threads have no uid, so the system user from SysParms is printed in its place.
          if (tl[i] != null)
            println(""+ getThreadId(tl[i])+"\t"+ SysParms.getSYUSR() + " " + tl[i].getName() + " "
                + tl[i].getClass().getName() + " ");
        }
      }

      // The detail view adds the session id and, from the session's call stack, the program name
      // of each entry.
      if (getThreadId(tl[i]) == tno && tl[i] instanceof MvxJob) {
        MvxJob mj = (MvxJob) tl[i];
        println("" + mj.getThreadId() + "\t" + mj.getUid() + " " + tl[i].getName() + " "
            + mj.getStatus());
        println("SessionId: " + MvxJob.sidToString(mj.getJobId()));
        println("Call stack:");
        Enumeration enStack = mj.getSession().getCallStack();
        while (enStack.hasMoreElements()) {
          Object pgm = enStack.nextElement();
          println(MvxSession.getProgramName(pgm));
        }
      }
    }
  }

  void doKillThread(boolean bZap, String cmdString)
  {
    int tno;
    try {
      // Unlike the other commands, this one requires an id: a bare "k" parses an empty string, and
      // the resulting NumberFormatException is reported.
      tno = Integer.parseInt(cmdString.substring(1));
    } catch (NumberFormatException ex) {
      println("Invalid thread id" + cmdString.substring(1));
      return;
    }
    int count = activeCount();
    Thread[] tl = new Thread[count];
    enumerate(tl);
    for (int i = 0; i < count; i++) {
      if (getThreadId(tl[i]) == tno) {
        // Only the first thread with that id is acted on. z interrupts the thread and then calls
        // Thread.stop, while k hands the thread to ThreadKiller.
        if (bZap) {
          println("Zap thread " + tno);
          tl[i].interrupt();
          tl[i].stop();
        } else {
          println("Kill thread " + tno);
          ThreadKiller.kill(tl[i]);
        }
        return;
      }
    }
    println("Thread " + tno + " not found");
  }

  void doFindFile(String cmdString)
  {
    // The text after f goes to SysInfo unchanged, and versions are looked up only when a file list
    // was found.
    String names[] = SysInfo.findClassFileList(cmdString.substring(1));
    if (names != null) {
      println("Found:");
      for (int i = 0; i < names.length; i++) {
        println(names[i]);
      }
      String versions[] = SysInfo.getClassVersions(cmdString.substring(1));
      if (versions != null) {
        println("Versions:");
        for (int i = 0; i < versions.length; i++) {
          println(versions[i]);
        }
      }
    } else
      println("Not found");
  }
  void doShutdown()
  {
    // Does nothing when there is no local supervisor.
    MvxSupervisor supervisor = MvxSupervisor.getLocal();
    if (supervisor != null) {
      supervisor.doShutdown(null);
    }
  }

  void doPrintInfo()
      throws IOException
  {
    IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
    // nextElement only advances the enumerator; getKey and getValue then read the current entry.
    MvxHashtable.Enumerator enp = (MvxHashtable.Enumerator) mdir.getParameters().elements();
    println("* Movex properties");
    while (enp.hasMoreElements()) {
      enp.nextElement();
      String key = (String) enp.getKey();
      String value = (String) enp.getValue();
      // Keys containing "password" in any case have their value printed as ***. JVM system
      // properties are printed after the directory parameters.
      if (key.toLowerCase().indexOf("password") >= 0)
        value = "***";
      println(key + "=" + value);
    }
    println("\n* JVM properties");
    Enumeration en = System.getProperties().propertyNames();
    while (en.hasMoreElements()) {
      String name = (String) en.nextElement();
      println(name + "=" + System.getProperty(name));
    }
  }

  void printUsageInfo()
  {
    // Printed for any first character that has no case in runThread.
    println("A   - (Re)start autojobs cycler");
    println("C   - Show CLASSPATH");
    println("D[S]- Flip KQLOG (S can be nothing, C[n], D, T, L or I )");
    println("Fn  - Find file n in CLASSPATH");
    println("G   - Call GC");
    println("I   - JVM properties");
    println("J   - List jobs");
    println("Jn  - Inspect job n");
    println("Kn  - Kill thread n");
    println("L   - Print back log");
    println("M   - Memory");
    println("P   - Performance couters");
    println("Rn  - Run job, n is job[:user]");
    println("S   - Shutdown");
    println("T   - List threads");
    println("Un  - Suspend thread n WARNING! Don't use if you're not sure what this does!");
    println("Vn  - Resume thread n WARNING! Don't use if you're not sure what this does!");
    println("Q   - Run query on RAM database.");
    println("Zn  - Zap thread n");
    println("XX  - Exit() JVM");
  }

  void doPrintLog()
  {
    int p;

    KQLOG.BackLog bl = KQLOG.getBackLog();
    if (bl == null) {
      out.println("Backlogging not enabled.");
      return;
    }
    // Walks the backlog arrays as a ring from bl.pos and stops on coming back to it, and a null
    // entry moves the walk to index 0. For example, with length 4, pos 2 and slots 2 and 3 empty,
    // the walk jumps to 0, prints 0 and 1, and stops at 2.
    p = bl.pos;
    do {
      if (bl.log[p] == null)
        p = 0;
      else {
        out.println(KQLOG.timeLog(bl.time[p]) + " " + bl.tid[p] + bl.logPref[p] + bl.log[p]);
        out.flush();
        p = (p + 1) % bl.log.length;
      }
    } while (p != bl.pos);
  }

  void println(String str)
  {
    // The added carriage return gives socket clients a CR before the line separator, and the flush
    // sends each line at once.
    out.println(str + '\r');
    out.flush();
  }
  void print(String str)
  {
    out.print(str);
    out.flush();
  }
  String readln()
  {
    return readln(true);
  }
  String readln(boolean bEcho)
  {
    try {
      // In line mode the LineNumberReader does the reading.
      if (!bCharMode)
        return in.readLine();
      StringBuffer buf = new StringBuffer(100);
      for (;;) {
        // In char mode, bytes 8 and 127 remove the last buffered character and echo
        // back-space-back, and LF is ignored. CR ends the line and echoes CR LF, and any other
        // byte is appended and echoed.
        int i = cin.read();
        if (i == -1)
          return null;
        if (i == 8 || i == 127) {
          if (buf.length() == 0)
            continue;
          buf.setLength(buf.length() - 1);
          if (bEcho) {
            out.write(8);
            out.write(' ');
            out.write(8);
            out.flush();
          }
        } else if (i == '\n') {
          continue;
        } else if (i == '\r') {
          if (bEcho) {
            out.write((int) '\r');
            out.write((int) '\n');
            out.flush();
          }
          return buf.toString();
        } else {
          buf.append((char) i);
          if (bEcho) {
            out.write(i);
            out.flush();
          }
        }
      }
    } catch (IOException ex) {
      // A read error is reported as null, just like end of stream, so runThread stops.
      return null;
    }

  }
  public void finalCleanup()
  {
    // the console on stdin has no socket
    if (sockClient != null)
      sockClient.close();
  }

  /**
   * Raw socket input, read only in char mode.
   */
  InputStream cin;
  /**
   * Line reader over stdin, used only when bCharMode is false.
   */
  LineNumberReader in;
  java.io.PrintStream out;
  boolean bCharMode = false;
  private boolean bLoggedIn = false;
  MvxSocket sockClient;
  /**
   * These are set by setDebug and shared by every monitor in the JVM.
   */
  static String debugAddr = null;
  static int debugPort = -1;
  static boolean bActivateDebug = false;
  /**
   * Iterator of the pending RAM database query, kept between q commands for paging.
   */
  Iterator lastSQL;

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
}
