package mvx.util.pool;

/**
 * This class is a wrapper class/envelope/wrapper for an <CODE>IPoolable</CODE> 
 * Object, which are stored in a pool. 
 * Thus it has a reference to an <CODE>IPoolable</CODE> Object and some 
 * methods providing additional functionality.
 *
 * <p>
 * Objects of this class contain statistics like for example the latest 
 * usage time and the wrapped objects usage time.
 * </p>
 * @see mvx.util.pool.PoolObject
 * @see mvx.util.pool.IPoolable
 */
public class ObjectEnvelope
{
    /**
     * Version number
     */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

    /**
     * An object removes its envelope next time it is released if this is set 
     * to <CODE>true</CODE>. 
     * If it is <CODE>false</CODE> the envelope is put back into the pool.
     */
    boolean removeNextTime = false; 

    /**
     * Represents the time in ms for the last release to the pool of the object.
     */
    long lastReleaseTime = 0; 

    /**
     * Represents the time in ms for the last get of the object.
     */
    long lastGetTime = 0; 

    /**
     * Represents the time in ms for the creation of the envelope.
     */
    long creationTime = 0; 

    /**
     * Represents the time in ms for the total time the object has 
     * been used, ie outside the pool.
     */
    long useTime = 0;

    /**
     * Represents the time in ms for the total time the object has been
     * in the pool unused.
     */
    long poolTime = 0; 

    /**
     * Represents the number of time the object has been taken from 
     * the pool.
     */
    int timesUsed = 0; 

    /**
     * A flag that is set if the object is used, ie taken out of the pool.
     */
    boolean inUse = false;

    /**
     * An <CODE>IPoolable</CODE> object wrapped by this envelope.
     */
    IPoolable object = null; // The object.

    /**
     * This is the pool, to which we get/release from/to using this envelope.
     */
    IPoolObject pool; 

    /**
     * The constructor of the <CODE>ObjectEnvelope</CODE> class takes an 
     * <CODE>IPoolObject</CODE> and an <CODE>IPoolable</CODE>.
     * It is used inside the <CODE>mvx.util.pool.PoolObject</CODE> class when 
     * an object should be intially put in the pool (created).
     *
     * @param pool
     *            The pool to which the envelope belongs.
     * @param object
     *            The object to be wrapped by this envelope.
     * @see mvx.util.pool.PoolObject
     */
    public ObjectEnvelope(IPoolObject pool, IPoolable object)
    {
	// An envelope is created for an object that is being handed out. It therefore starts in use,
	// with one use counted and all three timestamps equal.
	this.pool = pool;
	this.object = object;
	creationTime = System.currentTimeMillis();
	lastGetTime = creationTime;
	lastReleaseTime = creationTime;
	inUse = true; // The object is automatically put out of the pool.
	timesUsed++;
    }

    // Gets the object from the envelope.
    // Update statistics and take out of pool statistics.
    // No checking is done of usability.
    // No synchronization is done.
    // @return The wrapped <CODE>IPoolable</CODE> object.
    protected IPoolable getObject()
    {
	// Each call counts one use. That includes calls made when an object is handed straight to a
	// queued caller or taken out only to be disposed.
	inUse = true;
	timesUsed++;

	lastGetTime = System.currentTimeMillis();
	// This adds the idle time since the last release. For example, released at 1000 and taken at
	// 1600 adds 600 ms.
	poolTime += lastGetTime - lastReleaseTime;

	return object;
    }

    // Releases the object to the pool.
    // Update statistics and put in pool stats.
    // No synchronisation is done.
    protected void insertObjectInPool()
    {
	inUse = false;
	
	lastReleaseTime = System.currentTimeMillis();
	// This adds the time out of the pool since the last get. For example, taken at 2000 and
	// released at 2500 adds 500 ms.
	useTime += lastReleaseTime - lastGetTime;	
    }
    
    /**
     * Gets the statistics for this object in an object of <CODE>PoolElement</CODE>.
     * @return The statistics for this object.
     */
    public PoolStatistic.PoolElement getStatistics()
    {
	return new PoolStatistic.PoolElement(creationTime, useTime, poolTime, timesUsed, lastReleaseTime);	
    }

    /**
     * Resets the statistics for this object
     */
    public void resetStatistics()
    {
	// The timestamps are kept, so the next get or release still measures from a real time.
	useTime = 0;
	poolTime = 0;
	timesUsed = 0;
    }

    /**
     * This method gets the PoolStartTime from the pool, which created this pool.
     * @return The pool creation time of the pool, to which we belong.
     */
    public long getPoolStartTime()
    {
	return pool.getPoolStartTime();
    }

    /**
     * This method gets the number of objects in the pool from the pool, 
     * which contains this object.
     * @return The number of objects in the pool, to which we belong.
     */
    public int getNrOfPoolObjects()
    {
	return pool.getNrObjectsInPool();
    }

    /**
     * This method gets the number of used objects from the pool, which 
     * contains this object.
     * @return The number of used objects in the pool, to which we belong.
     */
    public int getNrOfUsedObjects()
    {
	return pool.getNrOfUsedObjects();
    }

    /**
     * This method gets the number of objects in the queue from the pool, 
     * which contains this object.
     * @return The number of objects in the queue of the pool, to which we belong.
     */
    public int getQueueLength()
    {
	return pool.getQueueLength();
    }

    /**
     * This method gets the average queue time from the pool, 
     * which contains this object.
     * @return The average queue time of the pool, to which we belong.
     */
    public long getAverageQueueTime()
    {
	return pool.getAverageQueueTime();
    }

    /**
     * This method gets the number of timesUsed from the object associated with this envelope.
     * @return The number of times the object has been used ie take out of the pool.
     */
    public int getNrOfTimesUsed()
    {
	return timesUsed;
    }

    /**
     * This method gets the total number of time the object has been used.
     * @return The total completed object usage time.
     */
    public long getUsedTime()
    {
	return useTime;
    }

    /**
     * This method gets the total number of time the object has been in the pool.
     * @return The total completed pool time.
     */
    public long getTotalPoolTime()
    {
	return poolTime;
    }

    /**
     * This method gets the time of the last time the object has been used.
     * @return The time for last completed object usage.
     */
    public long getLatestPoolTime()
    {
	return lastReleaseTime;
    }

    /**
     * This method gets the time of the creation time of this object.
     * @return The creation time of this pool object.
     */
    public long getCreationTime()
    {
	return creationTime;
    }

    /**
     * This method converts the pool envelope to a <CODE>String</CODE>.
     * @return A <CODE>String</CODE> representation of the content of the envelope.
     */
    public String toString()
    {
	return("  lastUsedTime=" + lastReleaseTime + " creationTime=" + creationTime +
	       " removeNextTime=" + removeNextTime + " useTime=" + useTime + "\t poolTime=" +
	       poolTime + "\t inUse=" + inUse + " timesUsed=" + timesUsed + " object=" + object + "\n");
    }

    /**
     * Returns the object without touching inUse or the counters.
     */
    protected IPoolable getObjectRef()
    {
	return object;
    }
}
