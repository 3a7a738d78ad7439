package mvx.db.dal.pool;

import mvx.db.dal.DALException;
import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.DBResource;
import mvx.os.wm.PerfMon;
import mvx.util.KQLOG;
import mvx.util.PHashTable;
import mvx.util.pool.IFactory;
import mvx.util.pool.IPoolCleaner;
import mvx.util.pool.IPoolObject;
import mvx.util.pool.IPoolTuner;
import mvx.util.pool.PoolStatistic;

/**
  *                  
  * A pool for database resources. A resource for a session task is looked up by session id,
  * query key, session name or taken from the free queue, in the order given by the
  * configured lookup algorithm.
  * 
  **/


class ComplexPool implements IPoolObject {

  // This is the data for the history of the pool
  private static class ValueHistory {
	  int i_noObjectsInPool = 0;
	  int i_noLeasedObjects = 0;
  }
  
  private static final class SessionIdCalculator implements PHashTable.IHashCalc 
  {
    /**
     *   This method calculates and returns the index of the element to be added or retrieved to the table.
     *
     *   @param hash             int
     *   @param tableSize       int
     *   @param obj               Object
     *   @return the index in the table.
     **/
    public int indexFor(int hash, int tableSize, Object obj) {
      // Masking the sign bit keeps the index non-negative even when the hash has overflowed to a
      // negative value.
      return (hash & 0x7FFFFFFF) % tableSize;
    }

    /**
       *   This method calculates and returns the hash key of the element to be added or retrieved to the table.
       *   We use our own algorithm to force the computation
       *   of the hash key to use all bytes.
       *
       *   @param o               the session id as a byte array
       *   @return the hash key.
       **/
    public int getHash(Object o) {
      byte[] val = (byte[])o;
      int h = 0;
      int off = 0;
      int len = val.length;
      // Bytes are signed, so values above 127 add negatively, and overflow wraps silently. For
      // {1,2}: h = (0*37+1)*37+2 = 39.
      for (int i = len; i > 0; i--) {
        h = h*37 + val[off++];
      }

      return h;
    }
  } // Class SessionIdCalculator

  // Used when creating a hash key for a qkey in the lookup table.
  // The index is computed from the characters of the key; getHash is not used.
  public static class QkeyCalculator implements PHashTable.IHashCalc
  {
		public int indexFor(int hash, int tableSize, Object aKey) {
			
			String theString = (String)aKey;
	        final int strLen = theString.length();
	        int hashcode = 0;
	        int top;
	
	        for (int i = 0; i < strLen; i++) {
	            // The top byte of the running value is fed back, so early characters still affect
	            // the result after the value has overflowed.
	            top = hashcode >> 24;
	            hashcode += (hashcode * 37) + (top + theString.charAt(i));
	        }
	
	        hashcode = (hashcode & 0x7FFFFFFF);
	        hashcode = hashcode % tableSize;
	        // Index 0 is never returned here, because a remainder of 0 is mapped to 1.
	        return hashcode==0 ? 1 : hashcode;
		
		}

		public int getHash(Object obj) {
			// indexFor works only from the key, so this hash value is not used.
			return 0;
		}
  	} // QKcalc
  
  /**
   *  Calculates the index based upon the contents of the string.
   *  For each character the value is shifted, the character is added and the result is reduced modulo the table size.
   *
   */
  public static class SNameCalculator implements PHashTable.IHashCalc
  {
		public int indexFor(int hash, int tableSize, Object aKey) {
			
			String theString = (String)aKey;
	        final int strLen = theString.length();
	        char currentChar;
	        int hashValue = 0;
	        
	        // An empty string gives index 0.
	        for (int i = 0; i < strLen; i++) {
	        	currentChar = theString.charAt(i); // get current character
	        	hashValue = (hashValue << 16) + currentChar;
	        	// Reducing after every character keeps hashValue below tableSize. For tableSize up
	        	// to 32767 the shift cannot overflow, and the result stays in 0..tableSize-1.
	        	// Example, "ab" with tableSize 101: 97, then (97<<16)+98 = 6357090, and 6357090 %
	        	// 101 = 49.
	        	hashValue = hashValue % tableSize;
	        }
	        
	        return hashValue; 
		}

		public int getHash(Object obj) {
			return 0;
		}
  	} // SNameCalc
  
  
  /**
   * The identity comparators hold no state and are shared by all pools. The Comparator_avail
   * instances are per pool because each is bound to this pool's free queue.
   */
  private static Comparator_identity i_qkey_comparator_sync = new Comparator_identity();
  private Comparator_avail i_qkey_comparator_lookup;
  private static Comparator_identity i_sessionName_sync = new Comparator_identity();
  private Comparator_avail i_sessionName_comparator;
  private static SessionIdCalculator i_idHashCalc = new SessionIdCalculator();
  private static QkeyCalculator i_qkeyHashCalc = new QkeyCalculator();
  private static SNameCalculator i_snameHashCalc = new SNameCalculator();
  private int i_poolIndex;
  
  // this is static and shared by all pools.
  private static ValueHistory i_history = new ValueHistory();

  private long i_startTime = 0;
  private long i_totWaitTime = 0;
  private int i_totNoUses = 0;
  
  private boolean i_doUseSessionNameLookup = false;
  private boolean i_doUseQueryKeyLookup = false;
  
  private int i_noLockedObjects = 0;

  // To perform a complete lookup
  // Different steps in the lookup method
  private final int STEP_SESSIONID_LOOKUP = 0;
  private final int STEP_QKEY_LOOKUP = 1;
  private final int STEP_SNAME_LOOKUP = 2;
  private final int STEP_FREEPOOL_LOOKUP = 3;
  
  private int[] i_algorithmSteps;    // what steps shall be used and in which order 
  private int[] i_stepSuccess;  // how many times each step found a resource  
  private int[] i_stepFailure; // how many times each step found none
  
  /**
   * This hashtable is used to lookup the resource for a specific sessionId
   */
  private PHashTable i_idLookup; // Based on the unique sessionID
  /**
   *  This hash table is used to lookup the resource that is bound to the given queryKey  
   */
  private PHashTable i_qkeyLookup; // Based on the unique qkey    
  /**
   *  This hash table is used to lookup the resource that is bound to the given session name
   */
  private PHashTable i_snameLookup; // Based on the session name  
  private FreeQueue i_freePool;

  private long i_maxWaitTime;
  
  /**
   * Creates a new pool 
   * 
   * @param fac is the used factory
   * @param maxObjectsInPool the maximum number of objects that could be added to the pool
   * @param maxLeased the maximum number of concurrently leased objects.
   * @param maxWaitTime the maximum number of milliseconds to wait for a new leased object to be available for usage. 
   */
  public ComplexPool(IFactory fac, int maxObjectsInPool, int maxLeased, long maxWaitTime) {

	  i_maxWaitTime = maxWaitTime;

	  // Select what strategy to use for how to find an available task to reuse.
	  int noSteps;
	  String strategy = DALProperties.getLookupAlgorithm();
	  // The extra slot is for the session id lookup, which is always the first step. For example,
	  // "132" gives the steps 0,1,3,2. An unknown character leaves its slot at 0, which repeats
	  // the session id lookup.
	  noSteps = strategy.length()+1;
	  // The counters are indexed by the step kind (STEP_...), not by the position in the
	  // algorithm.
	  i_stepSuccess = new int[STEP_FREEPOOL_LOOKUP+1];
	  i_stepFailure = new int[STEP_FREEPOOL_LOOKUP+1];
	  i_algorithmSteps = new int[noSteps];
	  i_algorithmSteps[0] = STEP_SESSIONID_LOOKUP;
	  for(int i = 1; i<=strategy.length(); i++) {
		  switch(strategy.charAt(i-1)) {
		  case '1':
			  i_algorithmSteps[i] = STEP_QKEY_LOOKUP;
			  i_doUseQueryKeyLookup = true;
			  break;
		  case '2':
			  i_algorithmSteps[i] = STEP_SNAME_LOOKUP;
			  i_doUseSessionNameLookup = true;
			  break;
		  case '3':
			  i_algorithmSteps[i] = STEP_FREEPOOL_LOOKUP;
			  break;
		  default:
		  }
	  }
	  
	  // The session id table is always built. The query key and session name tables exist only
	  // when the strategy names them, so every use must check the matching flag first.
	  i_idLookup = new PHashTable(DALProperties.getSessionLookupPartitions(),DALProperties.getSessionLookupSize(),0.75f,i_idHashCalc,i_idHashCalc);
	  i_freePool = new FreeQueue(this,fac,maxObjectsInPool);
	  if( i_doUseQueryKeyLookup )
		  i_qkeyLookup = new PHashTable(DALProperties.getQueryKeyLookupPartitions(),DALProperties.getQueryKeyLookupSize(),0.75f,i_qkeyHashCalc,i_qkeyHashCalc);
	  if( i_doUseSessionNameLookup )
		  i_snameLookup = new PHashTable(DALProperties.getSessionNameLookupPartitions(),DALProperties.getSessionNameLookupSize(),0.75f,i_snameHashCalc,i_snameHashCalc);

	  i_startTime = System.currentTimeMillis();
	  // These comparators are created after i_freePool because they keep a reference to it.
	  i_sessionName_comparator = new Comparator_avail(i_freePool);
	  i_qkey_comparator_lookup = new Comparator_avail(i_freePool);
  }
  
  /**
   *  Adds the performance counters for this pool.
   */
  public void initCounters()
  {
      // The counter names include i_poolIndex, so setPoolIndex must run before this method, or the
      // counters are named with index 0.
      PerfMon.registerCounter("Conn.pool (" + i_poolIndex + ") No. Lookups", new PerfMon.ICounter() {
	        public long getValue()
	        {
	            return i_totNoUses;
	        }           
	    });
      PerfMon.registerCounter("Open connections (" + i_poolIndex + ")", new PerfMon.ICounter() {
	        public long getValue()
	        {
	            return i_freePool.getNoObjectsCreated();
	        }  
	    });
  }

  /**
   * Looks up a resource for the session task.
   *
   * @param task the session task we want to get a resource for
   * @param allocate Tells any resource manager that we take responsibility to un-allocate or not
   * @return a resource for the specified session task, if it was possible
   */
  public DBResource getAvailable(DALTask task, boolean allocate) {
	  DBResource res = null;
	  Envelope env = null;
	  int step = STEP_SESSIONID_LOOKUP;
	  int stepIdx = 0;
	  boolean foundSession = false;
	  long retrievalStartTime = System.currentTimeMillis();
	  byte[] sessionID = task.getSessionID();
	  int noSteps = i_algorithmSteps.length;
	  
	  try {
		  // Without allocation, only a resource already bound to this session id is returned, and
		  // the free queue is never touched.
		  if( !allocate ) {
			  // Only a resource already assigned to this session id will do
			  env = (Envelope)i_idLookup.get(sessionID);
			  if( env != null ) {
				  foundSession = true;
			  }
		  }
		  else {
			  // We want the resource to be available when this method returns
			  // The following lookups are known
			  //   * look for the session id
			  //   * look for the qkey
			  //   * look for the sesion name 
			  //   * take one from the free pool
			  // The configured lookup algorithm sets the order in which to use the steps.
			  while(env==null && stepIdx < noSteps) { // any more steps to perform?
				  step = i_algorithmSteps[stepIdx];
				  switch(step) {
				  case STEP_SESSIONID_LOOKUP:
					  env = (Envelope)i_idLookup.get(sessionID);
					  if( env != null ) 
						  foundSession = true;
					  break;
				  case STEP_QKEY_LOOKUP:				 
					  String key = task.getQueryKey().toString();
					  Object[] qkeyargs = {key};
					  // The entry stays in the query key table. A match only takes the envelope
					  // from the free queue, through Comparator_avail.
					  env = (Envelope)i_qkeyLookup.get(key,i_qkey_comparator_lookup,qkeyargs);
					  break;
				  case STEP_SNAME_LOOKUP:
					  key = task.getSessionName();
					  Object[] snameargs = {key};
					  // Argument 1 is our key, argument 2 is our comparator and the last is an array of arguments thar are needed.
					  // We also wants to remove the object from the table
					  env = (Envelope)i_snameLookup.remove(key,i_sessionName_comparator,snameargs);
					  break;
				  case STEP_FREEPOOL_LOOKUP:
					  // A wait time of 0 is passed, so this step does not wait for a free object.
					  env = i_freePool.get(0L,task);
					  break;
				  }
				  // increase the decision table
				  if( env != null)
				  	  i_stepSuccess[step]++;
				  else
				  	  i_stepFailure[step]++;
				  
				  stepIdx++;			  
			  }
		  }
		  if(env!=null) {
			  // An envelope found by any step other than the session id lookup is bound to the
			  // session id and counted as locked once. foundSession prevents counting it twice.
			  if( !foundSession ) {
			  		i_idLookup.put(sessionID, env); // Bind the sessionID to the envelope and count it as locked.
			  		i_noLockedObjects++;
			  }
			  res = (DBResource)env.checkoutObject();
		  } 
	  }
	  catch(Exception e) {
		  throw new DALException(e);
	  }
	  // The use count and the wait time are updated only when no exception was thrown.
	  i_totNoUses++; 
	  i_totWaitTime += System.currentTimeMillis()-retrievalStartTime;
	  return res;
  }

  /**
   * Returns a resource to the pool.
   * 
   * @param resource the resource to be returned
   * @param task the session task 
   *
   */
  public void returnObject(DBResource resource, DALTask task) {
	  Envelope env = null;
	  byte[] sessionID = task.getSessionID();
	  
	  try {		  
		  int status = resource.getStatus();
		  // Status 1 keeps the session id binding and the lock count. Any other status unbinds the
		  // resource and decrements i_noLockedObjects.
		  if(status == 1 ) {
			  env = (Envelope)i_idLookup.get(sessionID);
			  if( env != null )
				  env.checkinObject();
		  }
		  else {
			  // Remove the session id from the lookup 
			  env = (Envelope)i_idLookup.remove(sessionID);
			  i_noLockedObjects--;
		  }
		  if( env == null ) {
			  // OOPS! - where is my session id?
			  KQLOG.E("Error in ComplexPool.returnObject: Could not find the sessionID when returning the object, SID="+KQLOG.toHex(sessionID));
			  return;
		  }

		  // The following is done for every object we release.

		  if( resource.getMvxConnection() == null ) {
				  // The connection was discarded, so the lookup tables only need to be cleaned up.
				  if( i_doUseSessionNameLookup ) {
					  // The identity comparator removes only the entry that holds this resource.
					  // Other resources under the same session name stay in the table.
					  Object[] args = {task.getSessionName(),resource};
					  i_snameLookup.remove(task.getSessionName(),i_sessionName_sync,args);
				  }
				  if( i_doUseQueryKeyLookup ) {
					  // we might also have to clean up the query cache.  
					  DBHandle h;
					  // Handles evicted or closed in the resource's handle cache are drained here,
					  // so the query key table no longer points to this envelope for their keys.
					  h = resource.popRemovedHandle();
					  if( h != null ) {
						  Object[] args = new Object[2];
						  args[1] = resource; 
						  do {
							  args[0] = h.getKey();
							  // The entry is removed only if it still refers to this resource,
							  // because another resource may have cached the same query key.
							  i_qkeyLookup.remove(h.getKey(), i_qkey_comparator_sync, args);
							  h = resource.popRemovedHandle();
						  } while (h != null);
					  } 
				  }
				   
				  // The object is not put back into the pool
				  i_freePool.reduceValidObjects();
		  }
		  else {
			  if( i_doUseSessionNameLookup ) {
				  Object[] args = {task.getSessionName(),resource};
				  // Re-binding the session name to this envelope lets a later task with the same
				  // session name find it through the session name step.
				  i_snameLookup.replace(task.getSessionName(),env,i_sessionName_sync,args);
			  }
			  
			  if( i_doUseQueryKeyLookup ) {
				  // we might also have to clean up the query cache.  
				  DBHandle h;
				  h = resource.popAddedHandle();
				  while( h != null ) {
					  // Each newly cached handle's key is bound to this envelope, so a later task
					  // with that query key can reuse this resource.
					  i_qkeyLookup.put(h.getKey(), env);
					  h = resource.popAddedHandle();
				  } 
				  h = resource.popRemovedHandle();
				  if( h != null ) {
					  Object[] args = new Object[2];
					  args[1] = resource; 
					  do {
						  args[0] = h.getKey();
						  i_qkeyLookup.remove(h.getKey(), i_qkey_comparator_sync, args);
						  h = resource.popRemovedHandle();
					  } while (h != null);
				  } 
			  }
					  
			  // Only status 0 goes back to the free queue. Status 1 stays bound to the session id
			  // after the check-in above, and other statuses are neither bound nor free.
			  if( status == 0 ) {
				  // Checkin the object and return it to the pool
				  env.checkinObject(); 
				  i_freePool.put(env);
			  }
		  }
	  } 
	  catch(Exception e) {
		  throw new DALException(e); 
	  }
  }
  
  /**
   * Tests if a resource is registered for the session id of the task.
   */
  protected boolean exists(DALTask task) 
  {
	  byte[] sessionID = task.getSessionID();
	  return i_idLookup.get(sessionID)!=null;
  }

  public void setMaxConcurrent(Object key, int concurrent)
  {
	  // Not used in this version
  }

  // used to set how many objects the free pool can hold.
  public void setMaxInPool(int maxInPool)
  {
	  i_freePool.setMaxInPool(maxInPool);
  }
  
  //---------- Implementation of the pool interface  -----------------------
  
  /**
   * @see mvx.util.pool.IPoolObject#tune(mvx.util.pool.IPoolTuner)
   */
  public void tune(IPoolTuner poolTuner) {

  }

  /**
   * @see mvx.util.pool.IPoolObject#exportStatistics()
   */
  public PoolStatistic exportStatistics() {
	  return null;
  }

  /**
   * @see mvx.util.pool.IPoolObject#getNrObjectsInPool()
   */
  public int getNrObjectsInPool() { // how many free objects in pool
	  return i_freePool.getNoFreeObjects();
  }

  /**
   * @see mvx.util.pool.IPoolObject#gc(mvx.util.pool.IPoolCleaner)
   */
  public void gc(IPoolCleaner poolCleaner) {
  }

  /**
   * @see mvx.util.pool.IPoolObject#resetStatistics()
   */
  public void resetStatistics() {
  }

  /**
   * @see mvx.util.pool.IPoolObject#getPoolStartTime()
   */
  public long getPoolStartTime() {
	  return i_startTime;
  }

  /**
   * @see mvx.util.pool.IPoolObject#getNrOfUsedObjects()
   */
  public int getNrOfUsedObjects() { // how many objects that is leased
	  // This counts the current session id bindings, which is the number of leased resources.
	  return i_idLookup.size(); 
  }

  /**
   * @see mvx.util.pool.IPoolObject#getPeekNrOfUsedObjects()
   */
  public int getPeekNrOfUsedObjects() {
	  return i_history.i_noObjectsInPool;
  }

  /**
   * @see mvx.util.pool.IPoolObject#getQueueLength()
   */
  public int getQueueLength() {
	  return i_freePool.getNoWaiting();
  }

  /**
   * This is the average time for retrieving an object.
   */
  public long getAverageQueueTime() {
	  if( i_totNoUses==0 )
		  return 0;
	  // Integer division in milliseconds, for example 1000 ms over 3 uses gives 333.
	  return i_totWaitTime/i_totNoUses;
  }

  /**
   * @see mvx.util.pool.IPoolObject#getMaxInPool()
   */
  public int getMaxInPool() { // what is the size of the pool
	  return i_freePool.getMaxInPool();
  }

  /**
   * This is the max number of objects in use so far
   */
  public int getMaxConcurrent() {
	  // The peak is kept in the static history shared by all pools, and it only rises when this
	  // method is called.
	  int curObjects = i_idLookup.size();
	  if( i_history.i_noLeasedObjects < curObjects )
		  i_history.i_noLeasedObjects = curObjects;
	  return i_history.i_noLeasedObjects;
  }

  /**
   *  This is not used here
   */
  public void setMaxConcurrent(int maxConcurrent) {
	  // This value is not used in this version of the pool
  }

  /**
   * @see mvx.util.pool.IPoolObject#getMaxWaitTime()
   */
  public long getMaxWaitTime() {
	  return i_maxWaitTime;
  }

  /**
   * Sets the maximum wait time.
   * @param maxWaitTime
   */
  public void setMaxWaitTime(long maxWaitTime) {
	  i_maxWaitTime = maxWaitTime;
  }

  /**
   * @see mvx.util.pool.IPoolObject#getStatistics()
   */
  public PoolStatistic.PoolObject getStatistics() {
	  return null;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
	  return "";
  }
  
  public void setPoolIndex(int index) {
	  i_poolIndex = index;
  }

  
  
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";

  
  static {
    DALObjectFactory.registerClass( "mvx.db.dal.pool.ComplexPool", version);
  }
  
}
