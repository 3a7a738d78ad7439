package torsatix;

/**
 * Java side of the native library "torsatix" (hardware and OS information). The library is loaded
 * when this class is loaded; when that fails, isLibraryLoaded() tells false and the native methods
 * must not be called (they would throw UnsatisfiedLinkError). The facade
 * com.lorrovia.m3.torsatix.SysInfo then uses torsatix.jmx.SysInfo instead.
 */
public class SysInfo {

	private static boolean libraryLoaded = false;

	static {
		try {
			System.loadLibrary("torsatix");
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// not installed: the JMX fallback is used
		} catch (SecurityException e) {
			// not allowed: the JMX fallback is used
		}
	}

	/** @return true when the native library was loaded */
	public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	public static native long getCurrentThreadId();
	public static native String getThreadIdString(long osThreadId);
	public static native long getCurrentProcessId();
	public static native long getParentProcessId();
	public static native String getProcessName(long osProcessId);
	public static native String getProcessIdString(long osProcessId);
	public static native long getSysUsedTime();
	public static native long getSysIdleTime();
	public static native long getThreadKernelTime(long osThreadId);
	public static native long getThreadUserTime(long osThreadId);
	public static native long getCurrentThreadKernelTime();
	public static native long getCurrentThreadUserTime();
	public static native long getProcessKernelTime(long osProcessId);
	public static native long getProcessUserTime(long osProcessId);
	public static native long getCurrentProcessKernelTime();
	public static native long getCurrentProcessUserTime();
	public static native long getProcessMem(long osPid);
	public static native long getCurrentProcessMem();
	public static native long getProcessPageFaults(long osPid);
	public static native long getCurrentProcessPageFaults();
	public static native long getSysVirtualMem();
	public static native long getSysPhysicalMem();
	public static native long getSysPageFaults();
	public static native long getSysUsedVirtualMem();
	public static native long getTimeNanos();
	public static native long getTimeMicros();
	public static native long getTotalPercentUsedCPU();
	public static native long getProcessPercentUsedCPU(long osPid);
	public static native long getThreadPercentUsedCPU(long osThreadId);
	public static native long getActiveCPUCount();
	public static native long getUUID(byte[] b);
	public static native long getProcessHandles(long osPid);
	public static native long getCurrentProcessHandles();
	public static native String getEnvVar(String envName);
	public static native String[] getAllEnvVar();
	public static native String getVersion();
}
