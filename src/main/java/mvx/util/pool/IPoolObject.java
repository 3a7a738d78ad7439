package mvx.util.pool;

/**
 * A pool of the objects of one key: its limits and statistics.
 */
public interface IPoolObject {
	long getAverageQueueTime();

	int getNrObjectsInPool();

	int getNrOfUsedObjects();

	int getPeekNrOfUsedObjects();

	long getPoolStartTime();

	int getQueueLength();

	void gc(IPoolCleaner poolCleaner);

	void resetStatistics();

	int getMaxInPool();

	void setMaxInPool(int maxInPool);

	int getMaxConcurrent();

	void setMaxConcurrent(int maxConcurrent);

	long getMaxWaitTime();

	void setMaxWaitTime(long maxWaitTime);

	PoolStatistic.PoolObject getStatistics();
}
