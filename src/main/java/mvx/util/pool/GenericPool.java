package mvx.util.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a class implementing a generic pool. The pool works as a monitor
 * on keys. The user can create different pools for different objects. These
 * are then prioritized on a key basis.
 * <p>
 * 
 * Notice that this class does no locking, so its methods will fail if they
 * are called concurrently.
 * </p>
 * 
 * @see IPoolable
 * @see IPoolCleaner
 * @see IPoolTuner
 * @see SynchronizedPool
 * @see PoolStatistic
 * @see java.util.HashMap
 * @see mvx.util.pool.GenericPool
 */
public class GenericPool
{

    /**
     * Version number
     */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    /**
     * The single factory that creates poolables for every key. Every per-key PoolObject shares it.
     */
    private IFactory fac = null;

    /**
     * Maps each key to its PoolObject. getPoolObject creates entries on first use, and nothing in
     * this class removes them, so every distinct key keeps its pool.
     */
    protected HashMap pool = new HashMap();

    /**
     * These defaults are copied into each PoolObject when it is created. Changing them later does
     * not reach pools that already exist.
     */
    protected int MAX_IN_POOL;
    protected int MAX_CONCURRENT;
    protected long MAX_WAIT_TIME = -1; // In ms.

    /**
     * This constructor instantiates a generic pool object.
     * 
     * @param poolFactory
     *            <CODE>IFactory</CODE> instance creating new <CODE>IPoolable</CODE>s.
     * @param maxObjectsInPool
     *            The maximum number of objects in each pool. If an object gets
     *            returned to the pool with this amount of objects already in the
     *            pool, the objects is disposed.
     * @param maxConcurrentInPool
     *            The maximum number of concurrent objects in use from a pool. A
     *            calling object is queued until one is available if the maximum is
     *            reached at the time when an object is requested.
     * @param maxWaitTime
     *            The maximum time to wait in queue for an object. Notice that this
     *            time is approximate! If it is < 0 we will wait indefinitely.
     */
    public GenericPool(IFactory poolFactory, int maxObjectsInPool,
			   int maxConcurrentInPool, long maxWaitTime)
    {
	fac =  poolFactory;
	MAX_IN_POOL = maxObjectsInPool;
	MAX_CONCURRENT = maxConcurrentInPool;
	MAX_WAIT_TIME = maxWaitTime;
    }

    /**
     * This constructor instantiates a generic pool object.
     *
     * @param poolFactory
     *            <CODE>IFactory</CODE> instance creating new <CODE>IPoolable</CODE>s.
     * @param maxObjectsInPool
     *            The maximum number of objects in each pool. If an object gets
     *            returned to the pool with this amount of objects already in the
     *            pool, the objects is disposed.
     * @param maxConcurrentInPool
     *            The maximum number of concurrent objects in use from a pool. A
     *            calling object is queued until one is available if the maximum is
     *            reached at the time when an object is requested.
     * @param maxWaitTime
     *            The maximum time to wait in queue for an object. Notice that this
     *            time is approximate! If it is < 0 we will wait indefinitely.
     * @param poolCleaner
     *            A pool cleaner, ie a looking operator of the pool.
     * @param gcMillisec
     *            The frequency in ms of calling the garbage collector.
     */
    public GenericPool(IFactory poolFactory, int maxObjectsInPool, 
		       int maxConcurrentInPool, long maxWaitTime, 
		       IPoolCleaner poolCleaner, int gcMillisec)
    {
	this (poolFactory, maxObjectsInPool, maxConcurrentInPool, maxWaitTime);

	// The cleaner thread starts before the constructor returns. It inherits daemon status from the
	// thread running the constructor.
	new GCThread(this, this, poolCleaner, gcMillisec).start();
    }

    /**
     * This method is a wrapper method calling 
     * <CODE>get(key, createParams, false, false)</CODE>.
     *
     * @param key
     *            The key associated with an IPoolable object. If no pool exists
     *            associated with this key, one will be created.
     * @param createParams
     *            The parameter that is passed to the factory when creating a new
     *            <CODE>IPoolable</CODE>.
     * @return An available <CODE>IPoolable</CODE> associated with <CODE>key</CODE>.
     */
    public IPoolable getAvailable(Object key, Object[] createParams)
    {
	return get(key, createParams, false, false);
    }

    /**
     * This method is a wrapper method calling 
     * <CODE>get(key, createParams, false, noRelease)</CODE>.
     * The parameter <CODE>noRelease</CODE> prevents the calling object from 
     * releasing this object, if the parameter is <CODE>true</CODE>.
     *
     * @param key
     *            The key associated with an IPoolable object. If no pool exists
     *            associated with this key, one will be created.
     * @param createParams
     *            The parameter that is passed to the factory when creating a new
     *            <CODE>IPoolable</CODE>.
     * @param noRelease
     *            The calling object has the ability to prevent its associated pool
     *            from releasing this object to another object.
     * @return An available <CODE>IPoolable</CODE> associated with <CODE>key</CODE>.
     */
    public IPoolable getAvailable(Object key, Object[] createParams, 
				  boolean noRelease)
    {
	return get(key, createParams, false, noRelease);
    }

    protected IPoolable get(Object key, Object[] createParams, 
			    boolean wait, boolean noRelease)
    {
	IPoolable obj = null;
	// The per-key pool is created on first use of a key.
	PoolObject po = getPoolObject(key);

	obj = getPoolable(po, key, createParams, wait, noRelease);

	// The counters rise for every handed-out object, including one that is found dead just below.
	if (obj != null) // If no queue.
	    {
		po.incrementNrOfUsers();
		po.incrementUsedObjects();
	    }

	// A dead object is disposed and its used count is undone before the lookup repeats. The user
	// count stays raised.
	if ((obj != null) && (obj.isAlive() == false)) // Not alive.
	    {
		po.deleteObject(obj);
		po.decrementUsedObjects();
		
		return get(key, createParams, wait, noRelease);
	    }

	return obj;
    }

    /**
     * This method releases the callers <CODE>IPoolable</CODE> to its associated 
     * pool and removes the reference to the <CODE>IPoolable</CODE> from this set. 
     * The releaser <CODE>IPoolable</CODE> has then made its associated pool 
     * available to another caller for this <CODE>IPoolable</CODE> object.
     *
     * @param poolable
     *            The releaser <CODE>IPoolable</CODE> that has an associated pool.
     */
    public void release(IPoolable poolable)
    {
	Object key = poolable.getPoolKey();
	PoolObject po = getPoolObject(key);

	if (po != null)
	    {
		releasePoolable(po, poolable);
	    }
    }

    // Gets a poolable object from the pool.
    // No locking is done!
    // This will fail to work for concurrent access!
    protected IPoolable getPoolable(PoolObject po, Object key, 
				    Object[] createParams,
				    boolean wait, boolean noRelease)
    {
	// Idle objects are tried first. A new object is only created when none is idle.
	IPoolable obj = po.getObject(noRelease); // pop from in pool.

	// With noRelease a new object is created even at the concurrency limit. Without noRelease and
	// at the limit, null is returned, since this method does not queue.
	if ((obj == null) && 
	    ((po.getNrOfUsedObjects() < po.getMaxConcurrent()) ||
	     (noRelease))) // Create if not max concurrent reached.
	    {
		obj = createNew(po, key, createParams, noRelease);
	    }	

	return obj;
    }

    // Decides whether the item should be placed in the pool or not.
    // A default action is implemented.
    // No locking is done!
    protected void releasePoolable(PoolObject po, IPoolable poolable)
    {
	// The object is kept only if it is alive, the idle list has room and the envelope map is not
	// above maxConcurrent. Otherwise it goes to a queued caller or is disposed.
	if ((poolable.isAlive()) && 
	    (po.getNrObjectsInPool() < po.getMaxInPool()) &&
	    (po.getConcurrentObjects().size() <= po.getMaxConcurrent()))
	    {
		po.insertObjectInPool(poolable);	
	    }
	else
	    {
		po.deleteObjectToQueue(poolable);
	    }
	// This decrement always runs. When the object was handed to a waiter, the handover raised the
	// used count again, so the count is unchanged. When the object was pooled or disposed, the
	// count drops by one.
	po.decrementUsedObjects();
    }

    // Creates a new poolable object using the given factory.
    protected IPoolable createNew(PoolObject po, Object key, 
				  Object[] createParams, boolean noRelease)
    {
	IPoolable obj = fac.createPoolable(key, createParams);

	// Objects taken with noRelease get no envelope. They stay outside the map that gc and the
	// release capacity check use.
	if (noRelease == false)
	    {
		po.createEnvelope(obj);
	    }

	return obj;
    }

    // Gets the pool object registered with the given key.
    // The key map is locked while it is read and filled.
    protected PoolObject getPoolObject(Object key)
    {
	synchronized (pool)
	    {
	PoolObject po = (PoolObject)pool.get(key);

	if (po == null)
	    {
		// A new pool gets the current defaults.
		po = new PoolObject(key, MAX_IN_POOL, MAX_CONCURRENT, MAX_WAIT_TIME);
		pool.put(key, po);
	    }

	return po;
	    }
    }

    /**
     * Sets the maximum number of concurrent <CODE>IPoolables</CODE> in a pool.
     * @param key
     *            The key for the pool.
     * @param concurrent
     *            The number of concurrent objects possible to hold in this pool.
     */
    public void setMaxConcurrent(Object key, int concurrent)
    {
	// A key seen for the first time gets a pool created just to hold the new limit.
	PoolObject obj = getPoolObject(key);

	obj.setMaxConcurrent(concurrent);
    }

    /**
     * Sets the maximum number of <CODE>IPoolables</CODE> in a pool.
     * @param key
     *            The key for the pool.
     * @param maxInPool
     *            The number of objects possible to hold in this pool.
     */
    public void setMaxInPool(Object key, int maxInPool)
    {
	PoolObject obj = getPoolObject(key);

	obj.setMaxInPool(maxInPool);
    }

    /**
     * Performs automatic garbage collection using the set
     * <CODE>IPoolCleaner</CODE>. Is called when calling the
     * <CODE>GenericPool</CODE> constructor with <CODE>IPoolCleaner</CODE>
     * and <CODE>int</CODE>. The method can also be called manually, 
     * also to bypass in the single-threaded case where garbage collecting 
     * is useful.
     *
     * @param poolCleaner
     *            A pool cleaner, ie a looking operator of the pool.
     */
    public void gc(IPoolCleaner poolCleaner)
    {
	// PoolObject.gc locks the PoolObject itself. The key map is locked only while it is read.
	Set set;
	synchronized (pool)
	    {
		set = new HashSet(pool.keySet());
	    }

	Iterator t = set.iterator();
	while (t.hasNext())
	    {
		Object key = t.next();
		PoolObject po;
		synchronized (pool)
		    {
			po = (PoolObject)pool.get(key);
		    }

		if (po == null) 
		    {
			continue;
		    }

		po.gc(poolCleaner);
	    }
    }

    /**
     * Performs tuning of each pool using the given <CODE>IPoolTuner</CODE>.
     */
    public void tune(IPoolTuner poolTuner)
    {
	Iterator t = pool.keySet().iterator();
	while (t.hasNext())
	    {
		PoolObject po = (PoolObject)pool.get(t.next());

		if (po == null) 
		    {
			continue;
		    }
		// This holds the same monitor that SynchronizedPool takes around its pool reads and
		// updates, so tuning waits for those to finish.
		synchronized (po)
		    {
			poolTuner.tune(po);
		    }
	    }
    }

    /**
     * Resets the statistics for the pool.
     */
    public void resetStatistics()
    {
	Set set = pool.keySet();

	Iterator t = set.iterator();
	while (t.hasNext())
	    {
		Object key = t.next();
		PoolObject po = (PoolObject)pool.get(key);
		
		if (po == null) 
		    {
			continue;
		    }

		po.resetStatistics();
	    }
    }

    /**
     * Exports the statistics for the pool.
     */
    public PoolStatistic exportStatistics()
    {
	Set set = pool.keySet();
	Iterator t = set.iterator();
	ArrayList statObjects = new ArrayList();
	while (t.hasNext())
	    {
		Object key = t.next();
		PoolObject po = (PoolObject)pool.get(key);

		if (po == null) 
		    {
			continue;
		    }
		synchronized (po)
		    {
			// Statistics are read under the pool's monitor so that its counters are taken
			// together.
			statObjects.add(po.getStatistics());
		    }
	    }

	return new PoolStatistic(statObjects);
    }

    /**
     * The background cleaner started by the six-argument constructor.
     */
    private static class GCThread extends Thread
    {
	GenericPool pool;
	private IPoolCleaner poolCleaner;
	private int gcMillisec;

	private final GenericPool outerPool;

	public GCThread(GenericPool outerPool, GenericPool pool, 
			IPoolCleaner poolCleaner, int gcMillisec)
	{
	    this.outerPool = outerPool;
	    this.pool = null;
	    this.poolCleaner = null;
	    this.gcMillisec = 0;

	    this.pool = pool;
	    this.poolCleaner = poolCleaner;
	    this.gcMillisec = gcMillisec;
	}
	
	public void run()
	{
	    // The loop ends when the thread is interrupted.
	    while (true)
		{
		    try
			{
			    // A gcMillisec of 0 runs gc back to back. A negative value makes Thread.sleep
			    // throw IllegalArgumentException, which ends the thread.
			    Thread.sleep(gcMillisec);
			}
		    catch (java.lang.InterruptedException ie)
			{
			    return;
			}

		    pool.gc(poolCleaner);
		}
	}
    };
}
