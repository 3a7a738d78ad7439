package mvx.util.pool;

import java.util.ArrayList;

/**
 * The statistics of a pool: one PoolObject for each key, each with a PoolElement for each of
 * its idle objects.
 */
public class PoolStatistic {

	private final ArrayList poolObjects;

	public PoolStatistic(ArrayList poolObjects) {
		this.poolObjects = poolObjects;
	}

	/** The PoolObject statistics, one a key. */
	public ArrayList getPoolObjects() {
		return poolObjects;
	}

	/** The statistics of one pooled object. */
	public static class PoolElement {
		final long creationTime;
		final long useTime;
		final long poolTime;
		final int timesUsed;
		final long lastReleaseTime;

		public PoolElement(long creationTime, long useTime, long poolTime, int timesUsed,
				long lastReleaseTime) {
			this.creationTime = creationTime;
			this.useTime = useTime;
			this.poolTime = poolTime;
			this.timesUsed = timesUsed;
			this.lastReleaseTime = lastReleaseTime;
		}
	}

	/** The statistics of the pool of one key. */
	public static class PoolObject {
		final Object key;
		final long startTime;
		private final long avgQueueTime;
		private final int queueLength;
		private final int nrOut;
		private final int peekNrOut;
		private final int nrInPool;
		private final int maxInPool;
		private final int maxConcurrent;
		final ArrayList elements;

		public PoolObject(Object key, long startTime, long avgQueueTime, int queueLength, int nrOut,
				int peekNrOut, int nrInPool, int maxInPool, int maxConcurrent, ArrayList elements) {
			this.key = key;
			this.startTime = startTime;
			this.avgQueueTime = avgQueueTime;
			this.queueLength = queueLength;
			this.nrOut = nrOut;
			this.peekNrOut = peekNrOut;
			this.nrInPool = nrInPool;
			this.maxInPool = maxInPool;
			this.maxConcurrent = maxConcurrent;
			this.elements = elements;
		}

		public int getMaxConcurrent() {
			return maxConcurrent;
		}

		public int getMaxInPool() {
			return maxInPool;
		}

		public long getAverageQueueTime() {
			return avgQueueTime;
		}

		/** The number of idle objects in the pool. */
		public int getNrOfPoolObjects() {
			return nrInPool;
		}

		public int getNrOfUsedObjects() {
			return nrOut;
		}

		public int getPeekNrOfUsedObjects() {
			return peekNrOut;
		}

		public int getQueueLength() {
			return queueLength;
		}
	}
}
