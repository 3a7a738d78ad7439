package mvx.util.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This object basically holds a hash set of the key associated with an 
 * <CODE>PoolObject</CODE> and a list of the objects in the pool.
 * Thus it has a key object to identify a pool and some 
 * methods writing objects to and from the pool.
 * <p>
 * Objects of this class contain statistics useful when performing various 
 * tuning actions and garbage collection of a concurrent object pool.
 * </p>
 * 
 * @see GenericPool
 * @see SynchronizedPool
 */
public class PoolObject implements IPoolObject {

	/**
	 * Version number
	 */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

	private long startTime = 0;

	private long totWaitTime = 0;

	private int totNrUsers = 0;

	/**
	 * The number of objects currently handed out. peekNrOut is its highest value since the last
	 * reset.
	 */
	private int nrOut = 0;

	private int peekNrOut = 0;

	private int nrObjectsInPool = 0;

	/**
	 * Holds the envelopes of idle objects only. nrObjectsInPool equals its size, and both change
	 * under the list's monitor. The map holds the envelopes of idle and handed-out objects alike.
	 */
	private ArrayList list = null;

	// Key to the object in list.
	// We can get to the pool reference easely with this
	private HashMap map = null;

	private int maxInPool;

	private int maxConcurrent;

	private long maxWaitTime;

	public PoolQueue objectQueue = null;

	private Object key;

	/**
	 * A constructor specifying a key and maximum values for objects.
	 * 
	 * @param key
	 *            The key for the pool.
	 * @param maxInPool
	 *            The maximum number of objects holdable in the pool.
	 * @param maxConcurrent
	 *            The maximum number of concurrent objects for this pool.
	 * @param maxWaitTime
	 *            The maximum time to wait for an object in the queue.
	 */
	public PoolObject(Object key, int maxInPool, int maxConcurrent, long maxWaitTime) {
		this.key = key;
		this.maxInPool = maxInPool;
		this.maxConcurrent = maxConcurrent;
		this.maxWaitTime = maxWaitTime;

		// maxInPool is only the starting capacity. The list and the map grow past it if needed.
		list = new ArrayList(maxInPool);
		map = new HashMap(maxInPool);
		this.startTime = System.currentTimeMillis();
		objectQueue = new PoolQueue(maxInPool);
	}

	/**
	 * Get the number of objects in the pool.
	 * 
	 * @return The number of objects in the pool.
	 */
	public int getNrObjectsInPool() {
		return nrObjectsInPool;
	}

	// Get an object from inside the pool.
	// It returns null if there are no objects to fetch.
	// Since we potentially modify the objects list of objects and nrObjectsInPool
	// those containers are locked.
	protected IPoolable getObject(boolean noRelease) {
		IPoolable obj = null;
		ObjectEnvelope env = null;

		synchronized (list) {
			// An empty idle list returns null, and the caller decides whether to create or to
			// queue.
			if (nrObjectsInPool == 0) {
				return null;
			}
			// Objects are taken from the end, so the most recently released one is reused first.
			// With 3 idle objects the index is 2.
			nrObjectsInPool--; // Decrement before to get the right index.
			env = (ObjectEnvelope) list.remove(nrObjectsInPool);
		}
		obj = env.getObject();

		if (noRelease) // If we don't return the key to the pool,
		{ // we also need to remove the key from the map.
			// Once its envelope leaves the map, the object is outside gc and outside the envelope
			// count checked by releasePoolable.
			map.remove(obj);
		}

		return obj;
	}

	// Creates an envelope and puts it in the map.
	// Used when creating new objects to the pool.
	protected ObjectEnvelope createEnvelope(IPoolable obj) {
		ObjectEnvelope env = new ObjectEnvelope(this, obj);
		map.put(obj,env);
		return env;
	}

	// The object is inserted into the pool.
	// Location for placing in the pool is ignored.
	// At the moment, we just append to the list.
	protected void insertObjectInPool(IPoolable obj) {
		ObjectEnvelope env = (ObjectEnvelope) map.get(obj);
		if (env == null) {
			// Objects taken with noRelease or dropped by gc come back without an envelope, so one
			// is made here. The insert below clears the in-use flag that the envelope constructor
			// set.
			env = createEnvelope(obj);
		}

		// gc sets this for an object that was in use, so the object is not pooled again.
		if (env.removeNextTime) {
			deleteObjectToQueue(obj);
		} else {
			env.insertObjectInPool();
			synchronized (objectQueue.queue) {
				// A waiting caller takes precedence over the idle list. The object goes straight
				// back out, and the used count is raised for its new holder.
				if (objectQueue.queue.size() > 0) {
					// Wait time is totalled per handover. getAverageQueueTime divides it by all
					// users, not only the queued ones.
					totWaitTime += objectQueue.releaseQueue(obj);
					env.getObject();
					incrementNrOfUsers();
					incrementUsedObjects();
					return;
				}
			}
			// We need to lock up the nrObjectsInPool.
			synchronized (list) {
				list.add(env);
				nrObjectsInPool++;
			}
		}
	}

	// Just an ordinary removal mechanism used internally.
	// This will not put anything in the queue.
	protected void deleteObject(IPoolable obj) {
		map.remove(obj);
		obj.disposePoolable();
	}

	// The object is not put into the pool; it is handed to a waiting
	// caller if there is one, otherwise it is deleted.
	// This is an internal method.
	// It is synchronized on the queue.
	protected void deleteObjectToQueue(IPoolable obj) {
		synchronized (objectQueue.queue) {
			ObjectEnvelope env = (ObjectEnvelope) map.get(obj);
			// An envelope is needed here only so that a handover can update its statistics.
			if (env == null) {
				env = createEnvelope(obj);
			}
			if (objectQueue.queue.size() > 0) {
				env.insertObjectInPool();
				totWaitTime += objectQueue.releaseQueue(obj);
				env.getObject();
				incrementNrOfUsers();
				incrementUsedObjects();
			} else {
				// With no one waiting, the object leaves the map and is disposed.
				deleteObject(obj);
			}
		}
	}

	// Remove an object from inside the pool.
	// The envelope must be in the list to be removed.
	protected void deleteObjectFromPool(ObjectEnvelope env) {
		synchronized (list) {
			// The count drops only when the envelope was idle. An object that is out is not in the
			// list.
			if (list.remove(env)) {
				// We need to lock up the nrObjectsInPool.
				nrObjectsInPool--;
			}
		}
	}

	// This method is called when we have exceeded the number of maximum
	// concurrent objects. Thus this object needs to be queued.
	protected IPoolable queue() {
		IPoolable obj = null;

		obj = objectQueue.queueForObject(maxWaitTime);
		return obj;
	}

	/**
	 * Performs garbage collecting of the pool pointed to by the given key.
	 * 
	 * @param poolCleaner
	 *            A pool cleaner, ie a looking operator of the pool.
	 */
	public void gc(IPoolCleaner poolCleaner) {
		// We need to syncronize the map because of the iterator...
		synchronized (this) {
			Iterator i = map.keySet().iterator();

			while (i.hasNext()) {
				ObjectEnvelope env = (ObjectEnvelope) map.get(i.next());

				// 1: remove when not in use, 2: remove at once.
				switch (poolCleaner.gc(env)) {
				case 1:
					if (env.inUse) // The object is used, remove it when released.
					{
						env.removeNextTime = true;
					} else {
						// The envelope is removed from both the idle list and the map. i.remove
						// keeps the map iterator valid.
						deleteObjectFromPool(env);
						i.remove();
						// getObject also adds a use to the statistics of the envelope being
						// dropped.
						env.getObject().disposePoolable();
					}
					break;
				case 2:
					// Code 2 disposes even an object that is out. Its holder still has it, and a
					// later release of it finds no envelope.
					deleteObjectFromPool(env);
					i.remove();
					env.getObject().disposePoolable();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Resets the statistics for this pool.
	 */
	public void resetStatistics() {
		synchronized (map) {

			// nrOut is kept because objects still out will be released. peekNrOut restarts from
			// the next increment.
			totNrUsers = 0;
			totWaitTime = 0;
			peekNrOut = 0;

			Iterator i = map.keySet().iterator();
			while (i.hasNext()) {
				ObjectEnvelope env = (ObjectEnvelope) map.get(i.next());

				env.resetStatistics();
			}
		}
	}

	/**
	 * Get the pools start time. Used in order to calculate time dependent (pool
	 * age) statistics.
	 * 
	 * @return The pool start time in ms.
	 */
	public long getPoolStartTime() {
		return startTime;
	}

	/**
	 * Gets the number of outstanding objects for this pool. Used as input for a
	 * <CODE>PoolTuner</CODE> object.
	 * 
	 * @return The number of out objects of the pool.
	 */
	public int getNrOfUsedObjects()
		{
			return nrOut;
		}

	/**
	 * Gets the peek number of outstanding objects for this pool. Used as input for
	 * a <CODE>IPoolTuner</CODE> object.
	 * 
	 * @return The peek number of used objects of the pool.
	 */
	public int getPeekNrOfUsedObjects() {
		return peekNrOut;
	}

	/**
	 * Increment the number of outstanding objects for this pool.
	 */
	public void incrementUsedObjects() {
		nrOut++;
		if (nrOut > peekNrOut) {
			peekNrOut = nrOut;
		}
	}

	/**
	 * Decrement the number of outstanding objects for this pool.
	 */
	public void decrementUsedObjects() {
		nrOut--;
	}

	/**
	 * Increment number of users that have entered the pool.
	 */
	public void incrementNrOfUsers() {
		totNrUsers++;
	}

	/**
	 * Get the length of the current queue.
	 * 
	 * @return The length of the current queue in objects.
	 */
	public int getQueueLength() {
		return objectQueue.queue.size();
	}

	/**
	 * Get the average queue time for this pool.
	 * 
	 * @return The average queue time for this pool.
	 */
	public long getAverageQueueTime() {
		// With no users yet this returns 0 instead of dividing by zero. With users, 900 ms over 3
		// users gives 300.
		if (totNrUsers == 0) {
			return 0;
		}

		return (totWaitTime / (long) totNrUsers);
	}

	/**
	 * Gets the maximum number of objects for this pool.
	 * 
	 * @return The maximum number of objects in this pool.
	 */
	public int getMaxInPool() {
		return maxInPool;
	}

	/**
	 * Sets the maximum number of objects for this pool.
	 * 
	 * @param maxInPool
	 *            The maximum number of objects in this pool.
	 */
	public void setMaxInPool(int maxInPool) {
		if (this.maxInPool != maxInPool) {
			int nrInPool = getNrObjectsInPool();

			if (nrInPool > maxInPool) {
				// Shrinking disposes the surplus idle objects: 5 idle and a new maximum of 2
				// disposes 3. Objects that are out stay out, and the new limit applies when they
				// are released.
				for (int i = 0; i < nrInPool - maxInPool; i++) {
					IPoolable obj = getObject(false);

					if (obj != null) {
						map.remove(obj);
						obj.disposePoolable();
					}
				}
			}
			this.maxInPool = maxInPool;
		}
	}

	/**
	 * Gets the maximum number of concurrent object in use for this pool.
	 * 
	 * @return The maximum number of concurrent objects in this pool.
	 */
	public int getMaxConcurrent() {
		return maxConcurrent;
	}

	/**
	 * Sets the maximum number concurrent of objects in this pool.
	 * 
	 * @param maxConcurrent
	 *            The maximum number of concurrent objects in this pool.
	 */
	public void setMaxConcurrent(int maxConcurrent) {
		// The new limit takes effect on the next get or release. Objects already out are not
		// affected.
		this.maxConcurrent = maxConcurrent;
	}

	/**
	 * Gets the maximum number of time to wait for an object in this pool.
	 * 
	 * @return The maximum wait time in ms.
	 */
	public long getMaxWaitTime() {
		return maxWaitTime;
	}

	/**
	 * Sets the maximum time to wait for an object in this pool.
	 * 
	 * @param maxWaitTime
	 *            The maximum wait time in ms.
	 */
	public void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	/**
	 * Gets the objects of the pool mapped to their envelopes.
	 * 
	 * @return The map of objects to their envelopes.
	 */
	protected HashMap getConcurrentObjects() {
		// Returns the map itself, not a copy. Its size is the envelope count checked in
		// releasePoolable.
		return map;
	}

	/**
	 * Gets the statistics for this object in an object of <CODE>PoolObject</CODE>.
	 * 
	 * @return The statistics for this object.
	 */
	public PoolStatistic.PoolObject getStatistics() {
		ArrayList elements = new ArrayList();
		ObjectEnvelope env;

		// Only idle envelopes are listed. Objects that are out appear only in the counters.
		for (int i = 0; i < list.size(); i++) {
			env = (ObjectEnvelope) list.get(i);

			elements.add(env.getStatistics());
		}

		return new PoolStatistic.PoolObject(key, startTime, getAverageQueueTime(), getQueueLength(), nrOut,
				peekNrOut, nrObjectsInPool, maxInPool, maxConcurrent, elements);
	}

	/**
	 * This method converts the pool to a String representation.
	 * 
	 * @return A String representation of the content of the pool.
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer(nrObjectsInPool + " TotOut=" + nrOut + " NrWaiting="
				+ objectQueue.queue.size() + "\n");
		ret.append(" AvarageQueueTime=" + getAverageQueueTime() + "\n");

		Iterator t = list.iterator();
		ret.append(" In Pool...\n");
		while (t.hasNext()) {
			ObjectEnvelope pe = (ObjectEnvelope) t.next();
			ret.append(" " + pe);
		}

		ret.append(" In Use or in Pool...\n");
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			ObjectEnvelope pf = (ObjectEnvelope) map.get(key);
			ret.append(" " + pf);
		}

		return ret.toString();
	}
}
