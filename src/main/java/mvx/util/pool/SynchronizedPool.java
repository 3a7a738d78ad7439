package mvx.util.pool;

/**
 * This is a class implementing a thread safe generic pool. 
 * The pool works as a monitor on keys. The user can create different pools for 
 * different objects. These are then prioritized on a key basis.
 * 
 * @see IPoolable
 * @see IPoolCleaner
 * @see IPoolTuner
 * @see GenericPool
 * @see PoolStatistic
 * @see java.util.HashMap
 * @see mvx.util.pool.GenericPool
 */
public final class SynchronizedPool extends GenericPool
{
    /**
     * Version number
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    /**
     * This constructor instantiates a generic pool object, which can also 
     * use associated keys in order to get concurrent access control.
     *
     * @param fac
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
    public SynchronizedPool(IFactory fac, int maxObjectsInPool, 
			    int maxConcurrentInPool, long maxWaitTime)
    {
	super(fac, maxObjectsInPool, maxConcurrentInPool, maxWaitTime);
    }

    /**
     * This constructor instantiates a generic pool object, which can also 
     * use associated keys in order to get concurrent access control.
     *
     * @param fac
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
    public SynchronizedPool(IFactory fac, int maxObjectsInPool, 
			    int maxConcurrentInPool, long maxWaitTime, 
			    IPoolCleaner poolCleaner, int gcMillisec)
    {
	super(fac, maxObjectsInPool, maxConcurrentInPool, maxWaitTime, poolCleaner, gcMillisec);
    }

    /**
     * This method is a wrapper method calling 
     * <CODE>get(key, createParams, true, false)</CODE>.
     *
     * @param key
     *            The key associated with an IPoolable object. If no pool exists
     *            associated with this key, one will be created.
     * @param createParams
     *            The parameter that is passed to the factory when creating a new
     *            <CODE>IPoolable</CODE>.
     * @return An available <CODE>IPoolable</CODE> associated with <CODE>key</CODE>.
     */
    public IPoolable get(Object key, Object[] createParams)
    {
	// This is the blocking variant: the caller waits in the key's queue when nothing is available.
	return get(key, createParams, true, false);
    }

    /**
     * This method is a wrapper method calling 
     * <CODE>get(key, createParams, true, noRelease)</CODE>.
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
    public IPoolable get(Object key, Object[] createParams, boolean noRelease)
    {
	return get(key, createParams, true, noRelease);
    }

    /**
     * This method retrieves an <CODE>IPoolable</CODE> from the pool associated 
     * with the argument <CODE>key</CODE> if one is available.
     *
     * @param key
     *            The key associated with an IPoolable object. If no pool exists
     *            associated with this key, one will be created.
     * @param createParams
     *            The parameter that is passed to the factory, in case an instance
     *            of an <CODE>IPoolable</CODE> object should be created if no 
     *            instance is available or no pool exists.
     * @param wait
     *            If set to <CODE>true</CODE> we will set the thread to wait on 
     *            the pool, if no objects are available immediately. If it is 
     *            set to <CODE>false</CODE> we will not set it to wait.
     * @param noRelease
     *            The calling object has the ability to prevent its associated pool
     *            from releasing this object to another object if <CODE>true</CODE>.
     * @return An available <CODE>IPoolable</CODE> associated with <CODE>key</CODE>.
     */
    public IPoolable get(Object key, Object[] createParams, 
			 boolean wait, boolean noRelease)
    {
	IPoolable obj = null;
	PoolObject po;
	
	// Only the key lookup needs the outer map's monitor, and it is released before the per-key
	// work.
	synchronized (pool)
	    {
		po = getPoolObject(key);
	    }

	// The lock order is queue, then pool object, the same as in release. The idle check and
	// queue() run under one hold of the queue monitor, which release must also take, so no release
	// can slip an object into the idle list between them.
	synchronized(po.objectQueue.queue) // To not let anybody get in...
	    {		
		synchronized (po)
		    {
			obj = po.getObject(noRelease);
			
			if ((obj == null) &&
			    ((po.getNrOfUsedObjects() < po.getMaxConcurrent()) || // We can create new.
			     (noRelease))) // Always create if not release.
			    {
				obj = createNew(po, key, createParams, noRelease);
				// A new object that is not alive is returned as null, without a retry and without
				// touching the counters.
				if (obj.isAlive() == false)
				    {
					return null;
				    }
			    }
			
			if (obj != null)
			    {
				po.incrementNrOfUsers();
				po.incrementUsedObjects();
			    }
		    }
		// With wait false and no object available, null is returned.
		if ((obj == null) && (wait)) // Wait for any object from the pool only if requested.
		    {
			obj = po.queue();
		    }
	    }

	// A dead object was obtained: discard it and try again.
	if ((obj != null) && (obj.isAlive() == false))
	    {
		synchronized (po)
		    {
			// Undoes the used count raised for the dead object. The user count stays raised.
			po.deleteObject(obj);
			po.decrementUsedObjects();
		    }
		// Retries after the dead object is disposed. Objects handed over through the queue are
		// checked here too.
		return get(key, createParams, wait, noRelease);
	    }    
	return obj;
    }

    /**
     * This method releases the callers <CODE>IPoolable</CODE> to its associated 
     * pool and removes the reference to the <CODE>IPoolable</CODE> from this set.
     * The releaser <CODE>IPoolable</CODE> has then made its associated pool 
     * available to another caller for this <CODE>IPoolable</CODE> object.
     * This method acquires and holds a lock on an object monitor during 
     * execution (also when calling other methods).
     *
     * @param poolable
     *            The releaser <CODE>IPoolable</CODE> that has an associated pool.
     */
    public void release(IPoolable poolable)
    {
	PoolObject po = null;
	// The key must be the one the object was obtained with. An unknown key gets a new pool created
	// here.
	Object key = poolable.getPoolKey();

	synchronized(pool)
	    {
		po = getPoolObject(key);
	    }

	// The same lock order as get, so a release waits while a caller holds the queue monitor.
	synchronized(po.objectQueue.queue)
	    {
		synchronized (po)
		    {
			releasePoolable(po, poolable);
		    }
	    }
    }
}
