/*
 * Registers three performance counters backed by the native SysInfo library, records the process
 * name, pid and SysInfo version as boot parameters in directory 0, then starts a daemon thread.
 * That thread refreshes the CPU usage of every MvxThread in its thread group every ten seconds. If
 * the library is not loaded, nothing is registered or started.
 */
package torsatix.jmx;

import mvx.os.MvxThread;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.PerfMon;
import mvx.util.KQLOG;

/**
 * System agent class for simplified access to all SysInfo properties that
 * should be monitored.
 */
public class SysAgent implements PerfMon.IModule {

    public static String version = "$Revision: 645 $";

    /*-------------------------------------------------[ Public Interface ]---*/
    
    public void loadCounters() {

        // Every step below calls SysInfo, so loading stops here with an error logged when the
        // native library is absent.
        if(!SysInfo.isLibraryLoaded()) {
            KQLOG.E("SysInfo library not loaded, SysAgent inactive");
            return;
        }

        PerfMon.registerCounter(
            "Number of Active CPUs",
            new PerfMon.ICounter() {
                public long getValue() {
                    return SysInfo.getActiveCPUCount() / 100;
                }
            }
        );
        PerfMon.registerCounter(
            "Current Process Memory (kb)",
            new PerfMon.ICounter() {
                public long getValue() {
                    long m = SysInfo.getCurrentProcessMem();
                    // Integer division by 1024 truncates, e.g. 5000 yields 4.
                    return m / 1024;
                }
            }
        );
        PerfMon.registerCounter(
            "Current Process Id",
            new PerfMon.ICounter() {
                public long getValue() {
                    return SysInfo.getCurrentProcessId();
                }
            }
        );

        // boot information
        IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

        String procName = SysInfo.getProcessName(SysInfo.getCurrentProcessId());

	// A null name leaves that parameter unset, while the pid and version are still recorded.
	if(procName != null)
        	mdir.setInfoParameter("boot.process.name",procName);
        mdir.setInfoParameter("boot.process.pid",Long.toString(SysInfo.getCurrentProcessId()));
        mdir.setInfoParameter("boot.version.SysInfo", SysInfo.getVersion());

        (new UsageThread()).start();
    }


    /*-------------------------------------------------[ Internal helpers ]---*/

    private static class UsageThread extends MvxThread {
        UsageThread() {
            setName("ThreadCpu");
            // As a daemon, this thread does not keep the JVM alive on shutdown.
            setDaemon(true);
        }

        public void runThread() {
            while(!isCondemned()) {
                ThreadGroup tg = Thread.currentThread().getThreadGroup();
                // activeCount is only an estimate, and enumerate fills at most the array length,
                // so slots can stay null and threads started in between may be missed.
                int count = tg.activeCount();
                Thread tl[] = new Thread[count];
                tg.enumerate( tl, true );
                for( int i=0; i<tl.length; i++ ) {
                    if(tl[i] != null && tl[i] instanceof MvxThread) {
                        MvxThread mt = (MvxThread)tl[i];
                        try {
                            mt.updateCpuUsage();
                        } catch(NoSuchMethodError ex) {
                            KQLOG.E("No updateCpuUsage "+ex);
                            // A missing updateCpuUsage ends this thread for good after one log
                            // entry instead of retrying each cycle.
                            return;
                        }
                    }
                }

                sleepSeconds(10);
            }
        }
    }
}
