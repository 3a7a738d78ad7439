/*
 * Registers system and current-process statistics read from SysInfo as named PerfMon counters,
 * publishes process names and ids to a directory, and starts two background threads. Most counters
 * read SysInfo each time PerfMon asks for a value, but the two per-second page fault counters
 * return static fields that DiffThread refreshes every ten seconds. UsageThread separately asks
 * every MvxThread in its thread group to refresh its CPU usage on the same ten-second cycle.
 * Everything depends on loadCounters finding the SysInfo library loaded.
 */
package torsatix;

import mvx.os.MvxThread;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.PerfMon;
import mvx.os.wm.PerfMon.ICounter;
import mvx.util.KQLOG;

/**
 * PerfMon module that registers system and process statistics taken from
 * SysInfo as performance counters, and publishes process information to the
 * directory.
*/
public class SysAgent implements PerfMon.IModule
{
	/**
	 * Page fault rates shared between DiffThread, which writes them, and the per-second counters,
	 * which read them; they stay zero until DiffThread finishes its first ten-second sample.
	 */
	private static int sysPagesSecond;
	private static int processPagesSecond;


	public void loadCounters()
	{
		// Without the library the method returns at once, so no counters are registered, no
		// directory entries are written and neither thread starts.
		if (!SysInfo.isLibraryLoaded())
		{
			KQLOG.E("SysInfo library not loaded, SysAgent inactive");
			return;
		}


		PerfMon.registerCounter("Number of Active CPUs", new ICounter()
		{
			public long getValue()
			{
				return (int)(SysInfo.getActiveCPUCount()/100);
			}
		});

		PerfMon.registerCounter("System Physical Memory (kb)", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getSysPhysicalMem()/1024;
			}
		});

		PerfMon.registerCounter("System Virtual Memory (kb)", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getSysVirtualMem()/1024;
			}
		});

		PerfMon.registerCounter("System Virtual Memory Used (kb)", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getSysUsedVirtualMem()/1024;
			}
		});

		PerfMon.registerCounter("System Virtual Memory Used (%)", new ICounter()
		{
			public long getValue()
			{
				// Multiplying before dividing keeps integer precision: 3,000,000 used of 8,000,000
				// gives 300,000,000/8,000,000 = 37 after truncation; a total of zero makes this
				// long division throw ArithmeticException.
				return 100*SysInfo.getSysUsedVirtualMem()/SysInfo.getSysVirtualMem();
			}
		});


		PerfMon.registerCounter("Current Process Memory (kb)", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getCurrentProcessMem()/1024;
			}
		});

		PerfMon.registerCounter("Current Process Id", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getCurrentProcessId();
			}
		});

		PerfMon.registerCounter("Parent Process Id", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getParentProcessId();
			}
		});

		PerfMon.registerCounter("Current Process CPU Time (ms)", new ICounter()
		{
			public long getValue()
			{
				return (SysInfo.getCurrentProcessKernelTime()+
					   SysInfo.getCurrentProcessUserTime())/1000000;
			}
		});

		PerfMon.registerCounter("Current Process CPU Used (%)", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getProcessPercentUsedCPU(SysInfo.getCurrentProcessId())/10;
			}
		});

		PerfMon.registerCounter("System CPU Used (%)", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getTotalPercentUsedCPU()/10;
			}
		});


		PerfMon.registerCounter("System Page Faults", new ICounter()
		{
			public long getValue()
			{
				long r=SysInfo.getSysPageFaults();
				return r;
			}
		});

		PerfMon.registerCounter("Current Process Page Faults", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getCurrentProcessPageFaults();
			}
		});

		PerfMon.registerCounter("Current Process Handles", new ICounter()
		{
			public long getValue()
			{
				return SysInfo.getCurrentProcessHandles();
			}
		});

		PerfMon.registerCounter("System Page Faults/Second", new ICounter()
		{
			public long getValue()
			{
				return sysPagesSecond;
			}
		});

		PerfMon.registerCounter("Current Process Page Faults/Second", new ICounter()
		{
			public long getValue()
			{
				return processPagesSecond;
			}
		});

		IMvxDirectory mdir=MvxDirectoryProvider.getDirectory(0);
		// A process name may come back null, in which case only the pid entry is written; pids and
		// the SysInfo version are always written.
		String procName=SysInfo.getProcessName(SysInfo.getCurrentProcessId());
		if(procName!=null)
			mdir.setInfoParameter("boot.process.name",procName);
		mdir.setInfoParameter("boot.process.pid",Long.toString(SysInfo.getCurrentProcessId()));
		procName=SysInfo.getProcessName(SysInfo.getParentProcessId());
		if(procName!=null)
			mdir.setInfoParameter("boot.process.parent.name",procName);
		mdir.setInfoParameter("boot.process.parent.pid",Long.toString(SysInfo.getParentProcessId()));
		mdir.setInfoParameter("boot.version.SysInfo", SysInfo.getVersion());

		(new DiffThread()).start();
		(new UsageThread()).start();

	}

	/** Samples page fault counters every 10 seconds and computes per-second rates. */
	private static class DiffThread extends MvxThread
	{
		DiffThread()
		{
			setName("SysAgent");
			setDaemon(true);
		}

		public void runThread()
		{
			// The first readings form the baseline, so the first rates cover the first ten-second
			// interval.
			long timeLast=System.currentTimeMillis();
			long sysPagesLast=SysInfo.getSysPageFaults();
			long processPagesLast=SysInfo.getCurrentProcessPageFaults();

			while (!isCondemned())
			{
				sleepSeconds(10);

				long sysPages=SysInfo.getSysPageFaults();
				long processPages=SysInfo.getCurrentProcessPageFaults();
				long time=System.currentTimeMillis();

				// Elapsed time is reduced to whole seconds, and this guard skips the update when
				// under one second passed, avoiding division by zero; for example 25,000 faults
				// over 10,400 ms gives 10 seconds and 2,500 per second.
				if ((time-timeLast)/1000>0)
				{
					sysPagesSecond=(int)((sysPages-sysPagesLast)/((time-timeLast)/1000));
					processPagesSecond=(int)((processPages-processPagesLast)/((time-timeLast)/1000));
				}

				// The baseline advances even when the update was skipped, so faults in a
				// sub-second interval are not counted in any later rate.
				sysPagesLast=sysPages;
				processPagesLast=processPages;
				timeLast=time;
			}
		}
	}

	/** Periodically updates the CPU usage of all MvxThreads in the current thread group. */
	private static class UsageThread extends MvxThread
	{
		UsageThread()
		{
			setName("ThreadCpu");
			setDaemon(true);
		}

		public void runThread()
		{
			while (!isCondemned())
			{
				// The group is the one this thread runs in, and enumerate with true also walks its
				// subgroups.
				ThreadGroup tg=Thread.currentThread().getThreadGroup();

				// activeCount is only an estimate, so the array may have unused null slots, hence
				// the null check below, or be too small, in which case enumerate silently omits
				// the extra threads.
				int count=tg.activeCount();
				Thread []tl=new Thread[count];
				tg.enumerate(tl,true);
				for (int i=0;i<tl.length;i++)
				{
					if (tl[i]!=null &&
						tl[i] instanceof MvxThread)
					{
						MvxThread mt=(MvxThread)tl[i];
						try
						{
							mt.updateCpuUsage();
						}
						catch (java.lang.NoSuchMethodError ex)
						{
							KQLOG.E(new StringBuffer("No updateCpuUsage ").append(ex).toString());
							return;
						}
					}
				}
				sleepSeconds(10);
			}
		}
	}

	public static String version = "$Revision: 719 $";
}
