package mvx.db.dal;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;

/**
 * Statement statistics of one connection (DBResource), kept only when
 * DALProperties.getDALStatistics() is above 0: a DBHandleStat per query key, fed with the elapsed
 * and CPU time (microseconds) of each measured phase (DBHandleStat.PREP, BIND_PARMS, EXEC,
 * FETCH_RECS). DALStat collects them.
 */
public class MvxConnectionStat {

	private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	private HashMap handlesStat = new HashMap();
	private long[] startTime = new long[4];
	private long[] startCPUTime = new long[4];

	public MvxConnectionStat() {
		DALStat.addConnectionStat(this);
	}

	/**
	 * Starts measuring one phase of the subtask's statement.
	 *
	 * @param type DBHandleStat.PREP, BIND_PARMS, EXEC or FETCH_RECS
	 */
	public void startMeasure(DALSubTask task, int type) {
		if (type < 0 || type >= startTime.length)
			return;
		startCPUTime[type] = cpuTimeMicros();
		startTime[type] = System.nanoTime() / 1000;
	}

	/**
	 * Stops measuring the phase and adds it to the statistics of the subtask's query key. A fetch
	 * counts the subtask's returned records; it is only added after an execution was counted.
	 */
	public void stopMeasure(DALSubTask task, int type) {
		if (type < 0 || type >= startTime.length)
			return;
		long time = System.nanoTime() / 1000 - startTime[type];
		long cpuTime = cpuTimeMicros() - startCPUTime[type];
		if (task.getQueryKey() == null || task.getQuery() == null)
			return;
		String key = task.getQueryKey().toString();
		synchronized (this) {
			DBHandleStat stat = (DBHandleStat) handlesStat.get(key);
			if (stat == null) {
				stat = new DBHandleStat(task);
				handlesStat.put(key, stat);
			}
			if (type == DBHandleStat.FETCH_RECS) {
				// DBHandleStat divides fetch figures by the number of executions.
				if (stat.getNrExec() > 0)
					stat.addStats(task, type, time, cpuTime, task.getReturnedNrRecs());
			} else {
				stat.addStats(task, type, time, cpuTime);
			}
		}
	}

	/**
	 * Hands over the statistics collected since the last call (query key to DBHandleStat) and
	 * starts a new collection, so nothing is counted twice.
	 */
	public synchronized HashMap getHandlesStat() {
		HashMap handles = handlesStat;
		handlesStat = new HashMap();
		return handles;
	}

	/**
	 * Drops the statistics collected so far.
	 */
	public synchronized void clear() {
		handlesStat = new HashMap();
	}

	private static long cpuTimeMicros() {
		try {
			if (threadBean.isCurrentThreadCpuTimeSupported())
				return threadBean.getCurrentThreadCpuTime() / 1000;
		} catch (Throwable t) {
		}
		return 0;
	}
}
