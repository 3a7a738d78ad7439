package torsatix.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Hardware and OS information taken from the JDK (java.lang.management and the com.sun.management
 * extensions where the JVM has them); used by com.lorrovia.m3.torsatix.SysInfo when the native
 * library is not loaded. What the JDK cannot tell is returned as -1 (null for strings).
 * <p>
 * Units, as the callers of the native library expect them: thread ids are Java thread ids, process
 * ids the id of this JVM only, times in nanoseconds, memory in bytes, CPU usage in tenths of a
 * percent, the CPU count in hundredths of a CPU.
 */
public class SysInfo {

    private static final long pid = findPid();

    /** The JVM's name is "pid@host" on the usual JVMs; -1 when it is not. */
    private static long findPid() {
        try {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            int at = name.indexOf('@');
            return Long.parseLong(at < 0 ? name : name.substring(0, at));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static ThreadMXBean threads() {
        return ManagementFactory.getThreadMXBean();
    }

    /** @return the extended OS bean, or null when the JVM does not have it */
    private static com.sun.management.OperatingSystemMXBean os() {
        OperatingSystemMXBean o = ManagementFactory.getOperatingSystemMXBean();
        return (o instanceof com.sun.management.OperatingSystemMXBean) ? (com.sun.management.OperatingSystemMXBean)o : null;
    }

    private static boolean isCurrentProcess(long osPid) {
        return pid != -1 && osPid == pid;
    }

    /** A load from 0.0 to 1.0 in tenths of a percent; -1 when the JVM has no value (negative load). */
    private static long tenthsOfPercent(double load) {
        return load < 0 ? -1 : Math.round(load * 1000);
    }

    /** Always true: the JDK is always there. */
    public static boolean isLibraryLoaded() {
        return true;
    }

    /** @return the Java id of the current thread */
    public static long getCurrentThreadId() {
        return Thread.currentThread().getId();
    }

    public static String getThreadIdString(long osThreadId) {
        return Long.toString(osThreadId);
    }

    /** @return the process id of this JVM, -1 if unknown */
    public static long getCurrentProcessId() {
        return pid;
    }

    /** Not told by the JDK: -1. */
    public static long getParentProcessId() {
        return -1;
    }

    /** @return the JVM's own name ("pid@host") for this process, null for any other */
    public static String getProcessName(long osProcessId) {
        if (!isCurrentProcess(osProcessId))
            return null;
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public static String getProcessIdString(long osProcessId) {
        return Long.toString(osProcessId);
    }

    /** Not told by the JDK: -1. */
    public static long getSysUsedTime() {
        return -1;
    }

    /** Not told by the JDK: -1. */
    public static long getSysIdleTime() {
        return -1;
    }

    /** @return CPU time minus user time of the Java thread, in ns; -1 if unknown or the thread is gone */
    public static long getThreadKernelTime(long osThreadId) {
        ThreadMXBean t = threads();
        if (!t.isThreadCpuTimeSupported())
            return -1;
        long cpu = t.getThreadCpuTime(osThreadId);
        long user = t.getThreadUserTime(osThreadId);
        if (cpu < 0 || user < 0)
            return -1;
        return cpu - user;
    }

    /** @return user time of the Java thread in ns; -1 if unknown or the thread is gone */
    public static long getThreadUserTime(long osThreadId) {
        ThreadMXBean t = threads();
        if (!t.isThreadCpuTimeSupported())
            return -1;
        return t.getThreadUserTime(osThreadId);
    }

    public static long getCurrentThreadKernelTime() {
        ThreadMXBean t = threads();
        if (!t.isCurrentThreadCpuTimeSupported())
            return -1;
        long cpu = t.getCurrentThreadCpuTime();
        long user = t.getCurrentThreadUserTime();
        if (cpu < 0 || user < 0)
            return -1;
        return cpu - user;
    }

    public static long getCurrentThreadUserTime() {
        ThreadMXBean t = threads();
        if (!t.isCurrentThreadCpuTimeSupported())
            return -1;
        return t.getCurrentThreadUserTime();
    }

    /** The JDK tells only the total CPU time of a process, not its kernel part: -1. */
    public static long getProcessKernelTime(long osProcessId) {
        return -1;
    }

    /** The JDK tells only the total CPU time of a process, not its user part: -1. */
    public static long getProcessUserTime(long osProcessId) {
        return -1;
    }

    /** See getProcessKernelTime: -1. */
    public static long getCurrentProcessKernelTime() {
        return -1;
    }

    /** See getProcessUserTime: -1. */
    public static long getCurrentProcessUserTime() {
        return -1;
    }

    /** @return the committed virtual memory of this process in bytes; -1 for other processes or if unknown */
    public static long getProcessMem(long osPid) {
        if (!isCurrentProcess(osPid))
            return -1;
        return getCurrentProcessMem();
    }

    /** @return the committed virtual memory of this process in bytes, -1 if unknown */
    public static long getCurrentProcessMem() {
        com.sun.management.OperatingSystemMXBean o = os();
        return o == null ? -1 : o.getCommittedVirtualMemorySize();
    }

    /** Not told by the JDK: -1. */
    public static long getProcessPageFaults(long osPid) {
        return -1;
    }

    /** Not told by the JDK: -1. */
    public static long getCurrentProcessPageFaults() {
        return -1;
    }

    /** @return physical memory plus swap space in bytes, -1 if unknown */
    public static long getSysVirtualMem() {
        com.sun.management.OperatingSystemMXBean o = os();
        if (o == null)
            return -1;
        return o.getTotalPhysicalMemorySize() + o.getTotalSwapSpaceSize();
    }

    /** @return physical memory in bytes, -1 if unknown */
    public static long getSysPhysicalMem() {
        com.sun.management.OperatingSystemMXBean o = os();
        return o == null ? -1 : o.getTotalPhysicalMemorySize();
    }

    /** Not told by the JDK: -1. */
    public static long getSysPageFaults() {
        return -1;
    }

    /** @return used physical memory plus used swap space in bytes, -1 if unknown */
    public static long getSysUsedVirtualMem() {
        com.sun.management.OperatingSystemMXBean o = os();
        if (o == null)
            return -1;
        return (o.getTotalPhysicalMemorySize() - o.getFreePhysicalMemorySize())
            + (o.getTotalSwapSpaceSize() - o.getFreeSwapSpaceSize());
    }

    /** @return System.nanoTime(): for measuring intervals only */
    public static long getTimeNanos() {
        return System.nanoTime();
    }

    /** @return System.nanoTime() in microseconds: for measuring intervals only */
    public static long getTimeMicros() {
        return System.nanoTime() / 1000;
    }

    /** @return the recent CPU usage of the whole system in tenths of a percent, -1 if unknown */
    public static long getTotalPercentUsedCPU() {
        com.sun.management.OperatingSystemMXBean o = os();
        return o == null ? -1 : tenthsOfPercent(o.getSystemCpuLoad());
    }

    /** @return the recent CPU usage of this process in tenths of a percent; -1 for other processes or if unknown */
    public static long getProcessPercentUsedCPU(long osPid) {
        com.sun.management.OperatingSystemMXBean o = os();
        if (o == null || !isCurrentProcess(osPid))
            return -1;
        return tenthsOfPercent(o.getProcessCpuLoad());
    }

    /** Not told by the JDK: -1. */
    public static long getThreadPercentUsedCPU(long osThreadId) {
        return -1;
    }

    /** @return the processors available to the JVM, times 100 */
    public static long getActiveCPUCount() {
        return Runtime.getRuntime().availableProcessors() * 100L;
    }

    /**
     * Fills b with the bytes of a new random UUID (most significant byte first); a shorter b takes
     * the first bytes, bytes after the 16th are left alone.
     * @return the number of bytes filled, -1 if b is null
     */
    public static long getUUID(byte[] b) {
        if (b == null)
            return -1;
        UUID u = UUID.randomUUID();
        long hi = u.getMostSignificantBits();
        long lo = u.getLeastSignificantBits();
        int n = b.length < 16 ? b.length : 16;
        for (int i = 0; i < n; i++) {
            long v = i < 8 ? hi : lo;
            b[i] = (byte)(v >>> (8 * (7 - (i % 8))));
        }
        return n;
    }

    /** @return the open file descriptors of this process (Unix); -1 for other processes or if unknown */
    public static long getProcessHandles(long osPid) {
        if (!isCurrentProcess(osPid))
            return -1;
        return getCurrentProcessHandles();
    }

    /** @return the open file descriptors of this process (Unix), -1 if unknown */
    public static long getCurrentProcessHandles() {
        OperatingSystemMXBean o = ManagementFactory.getOperatingSystemMXBean();
        if (o instanceof com.sun.management.UnixOperatingSystemMXBean)
            return ((com.sun.management.UnixOperatingSystemMXBean)o).getOpenFileDescriptorCount();
        return -1;
    }

    /** @return the value of the environment variable, null if it is not set */
    public static String getEnvVar(String envName) {
        return System.getenv(envName);
    }

    /** @return every environment variable as "name=value", sorted by name */
    public static String[] getAllEnvVar() {
        Map<String, String> env = new TreeMap<String, String>(System.getenv());
        String[] all = new String[env.size()];
        int i = 0;
        for (Iterator<Map.Entry<String, String>> it = env.entrySet().iterator(); it.hasNext(); i++) {
            Map.Entry<String, String> e = it.next();
            all[i] = e.getKey() + "=" + e.getValue();
        }
        return all;
    }

    /** @return "JMX" and the Java version that answers */
    public static String getVersion() {
        return "JMX (Java " + System.getProperty("java.version") + ")";
    }
}
