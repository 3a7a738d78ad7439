/*
 * Sends hardware and operating system queries to one of two sources: thread and process ids, CPU
 * times and percentages, memory, page faults, handles, clock values, environment variables and the
 * platform UUID. Each static method tests torsatix.SysInfo.isLibraryLoaded() and calls
 * torsatix.SysInfo when it is true and torsatix.jmx.SysInfo when it is false. The class holds no
 * state of its own, so its methods can be called in any order.
 */
package com.lorrovia.m3.torsatix;

/**
 * Hardware and OS information, taken from the native library
 * when it is loaded and from JMX otherwise.
 */
public class SysInfo {

    /**
     * Every method here asks torsatix.SysInfo on each call whether the native library is loaded
     * and caches nothing. Arguments and results pass through unchanged to the native or the JMX
     * class.
     */
    public static long getCurrentThreadId()
    {
    	// Because the test is negated, a false result takes the first branch to JMX, and only a
    	// true result reaches the native class.
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentThreadId();
    	else
            return torsatix.SysInfo.getCurrentThreadId();
    }

    /**
     * The osThreadId is passed through unchanged. An id from getCurrentThreadId stays with the
     * same source only if the load state does not change between the two calls.
     */
    public static String getThreadIdString(long osThreadId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getThreadIdString(osThreadId);
    	else
            return torsatix.SysInfo.getThreadIdString( osThreadId );
    }

    public static long getCurrentProcessId()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentProcessId();
    	else
            return torsatix.SysInfo.getCurrentProcessId();
    }

    public static long getParentProcessId()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getParentProcessId();
    	else
            return torsatix.SysInfo.getParentProcessId();
    }

    /**
     * This class does no checks on the id, so the chosen source decides what is returned for an
     * unknown or stale id.
     */
    public static String getProcessName(long osProcessId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessName(osProcessId);
    	else
            return torsatix.SysInfo.getProcessName( osProcessId );
    }
    public static String getProcessIdString( long osProcessId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessIdString(osProcessId);
    	else
            return torsatix.SysInfo.getProcessIdString( osProcessId );
    }

    /**
     * Used and idle time are read by separate calls, and each call checks the load state again. A
     * ratio built from the two values assumes both calls went to the same source.
     */
    public static long getSysUsedTime()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getSysUsedTime();
    	else
            return torsatix.SysInfo.getSysUsedTime();
    }

    public static long getSysIdleTime()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getSysIdleTime();
    	else
            return torsatix.SysInfo.getSysIdleTime();
    }

    /**
     * Kernel and user time for one thread take two calls and two separate checks, so their sum is
     * not taken at a single instant.
     */
    public static long getThreadKernelTime( long osThreadId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getThreadKernelTime(osThreadId);
    	else
            return torsatix.SysInfo.getThreadKernelTime(osThreadId);
    }

    public static long getThreadUserTime( long osThreadId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getThreadUserTime(osThreadId);
    	else
            return torsatix.SysInfo.getThreadUserTime(osThreadId);
    }

    public static long getCurrentThreadKernelTime()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentThreadKernelTime();
    	else
            return torsatix.SysInfo.getCurrentThreadKernelTime();
    }

    public static long getCurrentThreadUserTime()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentThreadUserTime();
    	else
            return torsatix.SysInfo.getCurrentThreadUserTime();
    }

    /**
     * The osProcessId is forwarded as given, so ids from getCurrentProcessId or getParentProcessId
     * keep their meaning only on the source that produced them.
     */
    public static long getProcessKernelTime(long osProcessId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessKernelTime(osProcessId);
    	else
            return torsatix.SysInfo.getProcessKernelTime(osProcessId);
    }

    public static long getProcessUserTime(long osProcessId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessUserTime(osProcessId);
    	else
            return torsatix.SysInfo.getProcessUserTime(osProcessId);
    }

    public static long getCurrentProcessKernelTime()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentProcessKernelTime();
    	else
            return torsatix.SysInfo.getCurrentProcessKernelTime();
    }

    public static long getCurrentProcessUserTime()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentProcessUserTime();
    	else
            return torsatix.SysInfo.getCurrentProcessUserTime();
    }

    /**
     * The long result is returned exactly as the source gives it. Its units and any value that
     * signals an error are set by that source, not here.
     */
    public static long getProcessMem( long osPid)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessMem(osPid);
    	else
            return torsatix.SysInfo.getProcessMem(osPid);
    }

    public static long getCurrentProcessMem()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentProcessMem();
    	else
            return torsatix.SysInfo.getCurrentProcessMem();
    }
    /**
     * Page fault counts pass through without being scaled or turned into deltas, so a caller that
     * wants a rate subtracts two readings itself.
     */
    public static long getProcessPageFaults( long osPid)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	  return torsatix.jmx.SysInfo.getProcessPageFaults( osPid );
    	else
          return torsatix.SysInfo.getProcessPageFaults( osPid );
    }

    public static long getCurrentProcessPageFaults()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	  return torsatix.jmx.SysInfo.getCurrentProcessPageFaults();
    	else
          return torsatix.SysInfo.getCurrentProcessPageFaults();
    }

    /**
     * Total virtual memory comes from this call and used virtual memory comes from
     * getSysUsedVirtualMem. A free amount is the difference of two separate calls.
     */
    public static long getSysVirtualMem()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getSysVirtualMem();
    	else
            return torsatix.SysInfo.getSysVirtualMem();
    }

    public static long getSysPhysicalMem()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getSysPhysicalMem();
    	else
            return torsatix.SysInfo.getSysPhysicalMem();
    }

    public static long getSysPageFaults()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getSysPageFaults();
    	else
            return torsatix.SysInfo.getSysPageFaults();
    }

    public static long getSysUsedVirtualMem()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getSysUsedVirtualMem();
    	else
            return torsatix.SysInfo.getSysUsedVirtualMem();
    }

    /**
     * getTimeNanos and getTimeMicros are separate calls to the source, so two readings taken one
     * after the other are not from the same instant.
     */
    public static long getTimeNanos()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getTimeNanos();
    	else
            return torsatix.SysInfo.getTimeNanos();
    }

    public static long getTimeMicros()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getTimeMicros();
    	else
            return torsatix.SysInfo.getTimeMicros();
    }

/**
 * Get aggregate system CPU usage
 *
 * @return percentage
 */
    public static long getTotalPercentUsedCPU()
    {
    	// No rounding or clamping to 0 through 100 is done here, so the percentage is whatever the
    	// chosen source returns.
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getTotalPercentUsedCPU();
    	else
            return torsatix.SysInfo.getTotalPercentUsedCPU();
    }

/**
 * Get CPU usage for given process
 * @param osPid
 * @return CPU usage in percent
 */
    public static long getProcessPercentUsedCPU( long osPid)
    {
    	// The osPid is forwarded unchanged, and the percentage comes back untouched.
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessPercentUsedCPU(osPid);
    	else
            return torsatix.SysInfo.getProcessPercentUsedCPU(osPid);
    }

/**
 * Get CPU usage for a given thread
 * @param osThreadId
 * @return CPU usage in percent
 */
    public static long getThreadPercentUsedCPU( long osThreadId)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getThreadPercentUsedCPU(osThreadId);
    	else
            return torsatix.SysInfo.getThreadPercentUsedCPU(osThreadId);
    }

/**
 * Get number of active CPUs
 */
    public static long getActiveCPUCount()
    {
    	// The count is returned as a long straight from the source, and zero is not replaced by
    	// any default.
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getActiveCPUCount();
    	else
            return torsatix.SysInfo.getActiveCPUCount();
    }

/**
 * Get platform UUID
 *
 * @param b - place to store UUID
 */
    public static long getUUID(byte[] b)
    {
    	// The array b is handed to the source as is. This class does not create it, size it or
    	// check it for null, so the caller supplies a buffer of the size that source needs.
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getUUID(b);
    	else
            return torsatix.SysInfo.getUUID(b);
    }

    public static long getProcessHandles(long osPid)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getProcessHandles( osPid);
    	else
            return torsatix.SysInfo.getProcessHandles( osPid );
    }

    public static long getCurrentProcessHandles()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getCurrentProcessHandles();
    	else
            return torsatix.SysInfo.getCurrentProcessHandles();
    }

    /**
     * The envName is forwarded without any null or empty check, so a missing variable is reported
     * however the chosen source reports it.
     */
    public static String getEnvVar( String envName)
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getEnvVar(envName);
    	else
            return torsatix.SysInfo.getEnvVar( envName );
    }

    /**
     * The array is returned as the source gives it and is not copied here, so changes made by the
     * caller reach whatever object the source handed back.
     */
    public static String[] getAllEnvVar()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getAllEnvVar();
    	else
            return torsatix.SysInfo.getAllEnvVar();
    }


    /**
     * This is the version of whichever source is in use at this moment, the same value SysAgent
     * logs when it picks its agent.
     */
    public static String getVersion()
    {
    	if( ! torsatix.SysInfo.isLibraryLoaded() )
    	    return torsatix.jmx.SysInfo.getVersion();
    	else
            return torsatix.SysInfo.getVersion();
    }
        
    /**
     * Always true. None of the methods above read it; each asks torsatix.SysInfo.isLibraryLoaded()
     * itself, so this result does not show which source is used.
     */
    public static boolean isLibraryLoaded(){
        // The result is a constant, so testing it before calling the methods above gives no
        // information.
        return true;
    }
}
