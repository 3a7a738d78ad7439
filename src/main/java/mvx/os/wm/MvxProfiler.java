/*
 * Collects per-thread call timings into named entries kept on a fixed-depth stack, and can also
 * feed a shared global table at the same time. Callers pair setProfileEntry with
 * resetProfileEntry, and timerPtr marks the top of the stack. Entering a level charges the time
 * since the last mark to the level above it. Leaving a level adds its own time and its total time,
 * then restarts the mark of the level above. Tables can be sent over a socket as records or dumped
 * to a CSV file under the log path.
 */
package mvx.os.wm;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import com.lorrovia.m3.torsatix.SysInfo;

import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class MvxProfiler {


    /**
     * Counter kinds accepted by setProfileCounter and getProfileCounter; other values leave the
     * entries unchanged or return -1.
     */
    public static final int T_MEM = 1;
    public static final int T_REF = 2;

    /**
     * Entries for this profiler, keyed by entry name; every access to it is synchronized on the
     * table itself.
     */
    MvxHashtable profTable = null;
    // maximum nesting depth of profile entries
    static final int TIMER_LEN = 100;
    /**
     * Parallel arrays indexed by stack depth: name and type of each open level, its last mark
     * (timer, cpu), and its entry start (timerCumul, cpuCumul).
     */
    CString[] timerName = new CString[TIMER_LEN];
    String[] timerType = new String[TIMER_LEN];
    long[] timer = new long[TIMER_LEN];
    long[] timerCumul = new long[TIMER_LEN];
    long[] cpu = new long[TIMER_LEN];
    long[] cpuCumul = new long[TIMER_LEN];

    /**
     * Number of open levels; the top one sits at timerPtr - 1.
     */
    int timerPtr = 0;
    /**
     * Option flags for this instance, copied from g_bits in initProfiler unless the second
     * constructor overrides them.
     */
    long bits;

    // ****************************
    // static data

    static long g_bits = 0;

    /**
     * Bit 11, value 2048, tested by isProfiling for memory checks.
     */
    private static final long b_bytes = (1 << 11);
    /**
     * When true, every update also goes to profTableGlobal.
     */
    static boolean bProfGlobal = false;
    static MvxHashtable profTableGlobal = null;

    private static String staticLogPath;

    // ************************************************

    private boolean fullCallStackMode = true;

    private void initProfiler() {
        if (profTable == null) {
            profTable = new MvxHashtable();
            profTable.setHashCalculator(new CString.HashCalculator());
        } else
            profTable.clear();

        // preallocate the name buffers
        for (int i = 0; i < TIMER_LEN; i++) {
            // Buffers of capacity 512 are made once here, so entering a level writes into an
            // existing buffer and does not allocate a name.
            timerName[i] = new CString(512);
        }
        bits = g_bits;
    }

    public MvxProfiler() {
        initProfiler();
    }

    public MvxProfiler(long bits) {
        this();
        // Runs after this(), so it replaces the g_bits value set by initProfiler.
        this.bits = bits;
    }

    public boolean isProfiling(int flag) {

        // Only bit 1 of flag is tested. For example, flag 1 with bits 2048 gives true and with
        // bits 0 gives false; flag 2 always gives true.
        if ((flag & 1) != 0) { // memory check
            return (bits & b_bytes) != 0;
        }
        return true;
    }

    // ************************************************************************

    public void renameCurrentProfileEntry(String add) {
        // Needs at least one open level. Later updates to this level use the longer name as their
        // key.
        timerName[timerPtr - 1].strcat(" ").strcat(add);
    }

    public void setProfileEntry(String type, CString name) {

        // At 100 open levels the call is logged and dropped, and timerPtr is not changed.
        if (timerPtr >= TIMER_LEN) {
            KQLOG.E("MvxProfiler.resetProfileEntry stack overflow");
            Thread.dumpStack();
            return;
        }

        long time = 0, cpuTime = 0;

        // Both branches give wall time in microseconds. CPU time is the thread's user plus kernel
        // time divided by 1000 when the library is loaded, and 0 otherwise.
        if (SysInfo.isLibraryLoaded()) {
            time = SysInfo.getTimeMicros();
            cpuTime = (SysInfo.getCurrentThreadUserTime()
                    + SysInfo.getCurrentThreadKernelTime()) / 1000;
        } else {
            time = System.currentTimeMillis() * 1000L;
            cpuTime = 0L;
        }

        // resets the timer of "myself"

        if (timerPtr > 0) {

            // The parent's self time stops here. For example, a parent marked at 0 gets 10 added
            // when a child enters at 10.
            long diffTimer = time - timer[timerPtr - 1];
            long diffCpu = cpuTime - cpu[timerPtr - 1];

            CString tmpName = timerName[timerPtr - 1];

            // The entry is created if missing; timerLast collects self time for the most recent
            // run of the parent.
            synchronized (profTable) {

                MvxJobPerf p = (MvxJobPerf) profTable.get(tmpName);
                if (p == null) {
                    p = new MvxJobPerf(timerType[timerPtr - 1], tmpName);
                    profTable.put(p.name, p);
                }

                p.timer += diffTimer;
                p.cpuTime += diffCpu;
                p.timerLast += diffTimer;
                p.cpuTimeLast += diffCpu;
            }

            // Failures in the global table are logged and swallowed, so the local table is still
            // updated.
            if (bProfGlobal) {
                try {
                    synchronized (profTableGlobal) {
                        MvxJobPerf p = (MvxJobPerf) profTableGlobal.get(tmpName);
                        if (p == null) {
                            p = new MvxJobPerf(timerType[timerPtr - 1], tmpName);
                            profTableGlobal.put(p.name, p);
                        }

                        p.timer += diffTimer;
                        p.cpuTime += diffCpu;
                    }
                } catch (Exception ex) {
                    KQLOG.EX("Profiler lost for " + Thread.currentThread()
                            .getName(), ex);
                }
            }

        }

        timerType[timerPtr] = type;
        // In call-stack mode the key is the session call stack, "->", then the name, so the same
        // name reached through different stacks gets separate entries.
        if (fullCallStackMode) {
            timerName[timerPtr].strcpy(
                    MvxJob.currentMvxJob().getSession().getCallStackString(-1));
            timerName[timerPtr].strcat("->");
            timerName[timerPtr].strcat(name);
        } else {
            timerName[timerPtr].strcpy(name);
        }

        // The mark and the entry start begin equal; the mark moves when children return, the entry
        // start does not.
        timer[timerPtr] = time;
        timerCumul[timerPtr] = time;
        cpu[timerPtr] = cpuTime;
        cpuCumul[timerPtr] = cpuTime;

        synchronized (profTable) {
            CString tmpName = timerName[timerPtr];
            MvxJobPerf p = (MvxJobPerf) profTable.get(tmpName);
            if (p == null) {
                p = new MvxJobPerf(timerType[timerPtr], tmpName);
                profTable.put(p.name, p);
            }
            // Clears the last-run totals for this level, so timerLast describes only this run.
            p.timerLast = 0;
            p.cpuTimeLast = 0;
        }

        timerPtr++;
    }

    public void resetProfileEntry() {

        if (timerPtr <= 0) {
            KQLOG.E("MvxProfiler.resetProfileEntry stack underflow");
            Thread.dumpStack();
            return;
        }

        long time = 0, cpuTime = 0;

        if (SysInfo.isLibraryLoaded()) {
            time = SysInfo.getTimeMicros();
            cpuTime = (SysInfo.getCurrentThreadUserTime()
                    + SysInfo.getCurrentThreadKernelTime()) / 1000;
        } else {
            time = System.currentTimeMillis() * 1000L;
            cpuTime = 0;
        }

        // adds the own timer to cumulative

        timerPtr--;

        CString tmpName = timerName[timerPtr];

        // The first pair is self time since the last mark. The second pair is total time since
        // entry, children included. For example, entry at 0, a child from 10 to 25, exit at 30
        // gives timer 5 (added to the 10 charged before the child entered) and timerCumul 30.
        long diffTimer = time - timer[timerPtr];
        long diffCpu = cpuTime - cpu[timerPtr];
        long diffTimerCumul = time - timerCumul[timerPtr];
        long diffCpuCumul = cpuTime - cpuCumul[timerPtr];

        MvxJobPerf p;

        synchronized (profTable) {
            p = (MvxJobPerf) profTable.get(tmpName);
            if (p == null) {
                p = new MvxJobPerf(timerType[timerPtr], tmpName);
                profTable.put(p.name, p);
            }

            p.timer += diffTimer;
            p.cpuTime += diffCpu;
            p.timerCumul += diffTimerCumul;
            p.cpuTimeCumul += diffCpuCumul;
            p.timerLast += diffTimer;
            p.cpuTimeLast += diffCpu;
            // Each completed enter/exit pair counts once; only these entries appear in the CSV
            // dump.
            p.count++;
        }

        MvxJobPerf px = p;

        if (bProfGlobal) {
            try {
                synchronized (profTableGlobal) {
                    p = (MvxJobPerf) profTableGlobal.get(tmpName);
                    if (p == null) {
                        p = new MvxJobPerf(timerType[timerPtr], tmpName);
                        profTableGlobal.put(p.name, p);
                    }

                    p.timer += diffTimer;
                    p.cpuTime += diffCpu;
                    p.timerCumul += diffTimerCumul;
                    p.cpuTimeCumul += diffCpuCumul;
                    // The global entry takes the last-run values and the highest memUsed from this
                    // thread's entry, and does not add them up.
                    p.timerLast = px.timerLast;
                    p.cpuTimeLast = px.cpuTimeLast;

                    if (px.memUsed > p.memUsed)
                        p.memUsed = px.memUsed;

                    p.count++;
                }
            } catch (Exception ex) {
                KQLOG.EX("Profiler lost for " + Thread.currentThread()
                        .getName(), ex);
            }
        }

        // Empties the buffer so the slot can be reused at the next enter.
        timerName[timerPtr].clear();

        // Restarts the parent's mark, so time spent in the child is not counted again as the
        // parent's self time.
        if (timerPtr > 0) {
            timer[timerPtr - 1] = time;
            cpu[timerPtr - 1] = cpuTime;
        }

    }

    /**
     * Applies to the top level only; with no open level nothing is written.
     */
    public void setProfileCounter(int type, int value) {
        if (timerPtr == 0)
            return;

        CString tmpName = timerName[timerPtr - 1];
        String tmpType = timerType[timerPtr - 1];

        synchronized (profTable) {

            MvxJobPerf p = (MvxJobPerf) profTable.get(tmpName);
            if (p == null) {
                p = new MvxJobPerf(tmpType, tmpName);
                profTable.put(p.name, p);
            }

            switch (type) {
                case T_MEM:
                    p.memUsed = value;
                    break;
                case T_REF:
                    p.refCount = value;
                    break;
            }
        }

        if (bProfGlobal) {
            try {
                synchronized (profTableGlobal) {
                    MvxJobPerf p = (MvxJobPerf) profTableGlobal.get(tmpName);
                    if (p == null) {
                        p = new MvxJobPerf(tmpType, tmpName);
                        profTableGlobal.put(p.name, p);
                    }

                    switch (type) {
                        case T_MEM:
                            p.memUsed = value;
                            break;
                        case T_REF:
                            p.refCount = value;
                            break;
                    }
                }
            } catch (Exception ex) {
                KQLOG.EX("Profiler lost for " + Thread.currentThread()
                        .getName(), ex);
            }
        }
    }

    /**
     * Returns -1 when no level is open, no entry exists, or type is unknown; values are cast from
     * long to int.
     */
    public int getProfileCounter(int type) {
        if (timerPtr == 0)
            return -1;

        CString tempName = timerName[timerPtr - 1];

        // When global profiling is on, a global entry takes priority; without one the local table
        // is consulted.
        if (bProfGlobal) {

            try {

                synchronized (profTableGlobal) {

                    MvxJobPerf p = (MvxJobPerf) profTableGlobal.get(tempName);
                    if (p == null)
                        ;
                    else {
                        switch (type) {
                            case T_MEM:
                                KQLOG.D("Got Mem" + p.memUsed);
                                return (int) p.memUsed;

                            case T_REF:
                                KQLOG.D("Got Ref" + p.refCount);
                                return (int) p.refCount;

                        }
                    }
                }
            } catch (Exception ex) {
                KQLOG.EX("Profiler lost for " + Thread.currentThread()
                        .getName(), ex);
            }
        }

        synchronized (profTable) {

            MvxJobPerf p = (MvxJobPerf) profTable.get(tempName);
            if (p == null)
                return -1;

            switch (type) {
                case T_MEM:
                    return (int) p.memUsed;

                case T_REF:
                    return (int) p.refCount;
            }
        }
        return -1;
    }

    /**
     * Enumerates the live table; it does not take the table lock.
     */
    public Enumeration getProfileData() {
        return (profTable.elements());
    }

    public static Enumeration getGlobalProfileData() {
        return (profTableGlobal.elements());
    }

    public static void writeGlobalProfileData(MvxSocket sockClient)
            throws IOException {
        Enumeration en = getGlobalProfileData();
        writeProfileData(sockClient, en);
    }

    public void writeProfileData(MvxSocket sockClient) throws IOException {
        Enumeration en = getProfileData();
        writeProfileData(sockClient, en);
    }

    /**
     * Wire format: each entry is int 1, type and name as UTF, then nine longs in the order shown.
     * Int 2 ends the list, then the socket is flushed.
     */
    private static void writeProfileData(MvxSocket sockClient, Enumeration en)
            throws IOException {

        while (en.hasMoreElements()) {
            MvxJobPerf p = (MvxJobPerf) en.nextElement();

            // record marker
            sockClient.writeInt(1);

            sockClient.writeUTF(p.type);
            sockClient.writeUTF(p.name);
            sockClient.writeLong(p.count);
            sockClient.writeLong(p.timer);
            sockClient.writeLong(p.timerCumul);
            sockClient.writeLong(p.timerLast);
            sockClient.writeLong(p.cpuTime);
            sockClient.writeLong(p.cpuTimeCumul);
            sockClient.writeLong(p.cpuTimeLast);
            sockClient.writeLong(p.memUsed);
            sockClient.writeLong(p.refCount);
        }

        // end marker
        sockClient.writeInt(2);

        sockClient.flush();
    }

    /**
     * Totals for one entry name: times in the unit of the clock used, counters and the memory and
     * reference values last set.
     */
    public class MvxJobPerf {

        MvxJobPerf(String type, CString name) {
            this.type = type;
            // Stored as a String, so later reuse of the CString buffer does not alter the key.
            this.name = name.toString();
        }

        long timer = 0;
        long timerCumul = 0;
        long timerLast = 0;

        long cpuTime = 0;
        long cpuTimeCumul = 0;
        long cpuTimeLast = 0;

        long count = 0;
        long memUsed = 0;
        long refCount = 0;

        String type = null;
        String name = null;

    }

    /**
     * Names the dump after the calling thread.
     */
    public String dumpProfile() {
        return dumpProfile(Thread.currentThread().getName());
    }

    public String dumpProfile(String tName) {
        return dumpProfile(profTable, staticLogPath, tName);
    }

    /**
     * Returns the file name, null if global profiling is off, or null if the file cannot be
     * opened.
     */
    public static String dumpGlobalProfile() {
        if (bProfGlobal)
            return dumpProfile(profTableGlobal, staticLogPath, "SUBS");
        return null;
    }

    /**
     * Enabling starts an empty global table and sets g_bits for profilers created later. Disabling
     * drops the table and, when dump is true, returns the dump file name; otherwise it returns
     * "OK".
     */
    public static String setGlobalProfile(boolean bProf, long bits, boolean dump) {
        bProfGlobal = bProf;
        g_bits = bits;
        if (bProf) {
            profTableGlobal = new MvxHashtable();
            profTableGlobal.setHashCalculator(new CString.HashCalculator());
        } else {
            MvxHashtable mp = profTableGlobal;
            profTableGlobal = null;
            if (dump && mp != null)
                return dumpProfile(mp, staticLogPath, "SUBS");
        }
        return "OK";
    }

    public static boolean getGlobalProfile() {
        return bProfGlobal;
    }

    private static String dumpProfile(MvxHashtable prof, String path,
            String name) {

        // Adds the platform separator when missing, so the file name joins onto the directory.
        if (!path.endsWith(System.getProperty("file.separator")))
            path += System.getProperty("file.separator");

        // Example: name "W1" gives PROF-W1-na-, then the timestamp and a four-digit random number,
        // then ".csv".
        String fileName = path + "PROF-" + name + "-na-";

        // SimpleDateFormat and DecimalFormat are not thread-safe, so the shared df and rn
        // instances are used under a lock.
        synchronized (df) {
            fileName += df.format(new Date());
            fileName += rn.format((int) (Math.random() * 10000));
        }
        fileName += ".csv";

        KQLOG.I("Dumping profile log to " + fileName);

        java.io.PrintWriter out;

        try {
            out = new java.io.PrintWriter(
                    new java.io.FileOutputStream(fileName));
        } catch (IOException ex) {
            KQLOG.EX("MvxProfiler.dumpProfile:", ex);
            return null;
        }

        // Holds the table lock while writing, so entries cannot be added during the dump.
        synchronized (prof) {
        Enumeration en = prof.elements();

        java.text.DecimalFormat f = new java.text.DecimalFormat("0.##");

        out.println("Type"
                + cs + "Task"
                + cs + "Count"
                + cs + "Time"
                + cs + "Time/Count"
                + cs + "C.Time"
                + cs + "C.Time/Count"
                + cs + "CPU"
                + cs + "CPU/Count"
                + cs + "C.CPU"
                + cs + "C.CPU/Count"
                + cs + "Bytes"
                + cs + "Ref"
                + cs + "Ref*Mem"
                + cs
                + "");

        while (en.hasMoreElements()) {
            MvxJobPerf p = (MvxJobPerf) en.nextElement();

            // Skipping zero counts also avoids dividing by zero in the per-count columns.
            if (p.count > 0) {
                out.print(p.type
                        + cs + p.name
                        + cs + p.count
                        + cs
                        + "");

                // Divides by 1e3, so microsecond values are written as milliseconds; for example,
                // timer 15000 with count 3 gives 15 and 5.
                out.print(f.format(p.timer / 1e3) + cs + "");
                out.print(f.format(p.timer / (1e3 * p.count)) + cs + "");

                out.print(f.format(p.timerCumul / 1e3) + cs + "");
                out.print(f.format(p.timerCumul / (1e3 * p.count)) + cs + "");

                out.print(f.format(p.cpuTime / 1e3) + cs + "");
                out.print(f.format(p.cpuTime / (1e3 * p.count)) + cs + "");

                out.print(f.format(p.cpuTimeCumul / 1e3) + cs + "");
                out.print(f.format(p.cpuTimeCumul / (1e3 * p.count))
                        + cs + "");

                out.print(f.format(p.memUsed)
                        + cs + "");

                out.print(f.format(p.refCount)
                        + cs + "");

                // Memory multiplied by reference count, formatted with up to two decimals.
                out.print(f.format(p.memUsed * p.refCount)
                        + cs + "");

                out.println();
            }
        }
        }

        out.close();
        return fileName;

    }

    private static final java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(
            "yyyyMMdd-HHmmss-SSS");
    private static final java.text.DecimalFormat rn = new java.text.DecimalFormat(
            "0000");

    /**
     * CSV column separator, set once from the directory settings in initParameters.
     */
    private static char cs;

    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        cs = mdir.getCsvSeparatorChar();

        // Makes a global table at class load, while global profiling stays off until
        // setGlobalProfile is called.
        profTableGlobal = new MvxHashtable();
        profTableGlobal.setHashCalculator(new CString.HashCalculator());

        staticLogPath = mdir.getLogPath();
    }

    static {
        // Runs after df, rn and cs are declared, so the separator and log path are set before any
        // dump.
        initParameters();
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/17 $";
}
