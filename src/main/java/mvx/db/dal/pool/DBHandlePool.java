package mvx.db.dal.pool;

import java.util.Enumeration;
import java.util.LinkedList;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DBHandle;
import mvx.db.dal.DBHandleFactory;
import mvx.db.dal.DBResource;
import mvx.db.dal.QueryBuilder;
import mvx.os.wm.PerfMon;
import mvx.util.DBString;
import mvx.util.MvxHashtable;
import mvx.util.MvxLinkedHashtable;

/**
 *
 *  A management class for handling a pool of DBHandle objects. OneDBHandlePool object is associated with each
 *  DBResource object. 
 * <p>
 *  NOTE: No monitor is used when updating the handle since this only can occur through a DBResource object
 *  and this object must be used by one and only one DT at the time. However, if there would be bugs in the 
 * session task that uses the object we can get problems there.
 *  
 */

public class DBHandlePool {

	// Pluggable object for handling the creation of the handle.
	private static DBHandleFactory handleFactory = null;

	// Handle cache that removes the eldest entry when more than the maximum number of entries are stored.
	private static class HandleCache extends MvxLinkedHashtable {
		/**
		 * This is the default until setMaxEntries is called. With 10, storing an 11th entry evicts
		 * the eldest one.
		 */
		private int i_maxEntries = 10;
		private static MvxHashtable.IHashCalculator hashCalc = new QKeyHashCalculator();
		
		public HandleCache(int initialCapacity) {
			super(initialCapacity,0.75f,true);
			this.setHashCalculator(hashCalc);
		}
		
		protected boolean removeEldestEntry(MvxLinkedHashtable.HashtableEntry eldest) {
			return size()>i_maxEntries;
		}
		
		public void setMaxEntries(int entries) {
			i_maxEntries = entries; 
		}
		
	} // HandleCache.
	
	private HandleCache handles = null;

	private class ActionRemoveCallback implements MvxLinkedHashtable.IActionCallback 
	{
		private LinkedList i_affectedHandles;
		private DBHandlePool i_pool;
		
		ActionRemoveCallback(LinkedList handleList, DBHandlePool thePool) {
			i_pool = thePool;
			i_affectedHandles = handleList;
		}
		
		public void handle(Object key, Object value) {
			// Close a handle that is not in use and add it to the list of removed handles.
			// This situation can occur when there are more handles than DALProperties.getMaxNrOfPrepStats.
			
			if( ((DBHandle)value).getStatus() != 1 ) {
				((DBHandle)value).close();
				// addFirst makes popRemovedHandle return the most recently removed handle first.
				i_affectedHandles.addFirst(value);		
			}
			i_pool.updateNrHandles(((DBHandle)value).getHandleType(), false);
		}	
	
	}
	
  private LinkedList removedHandles = new LinkedList();
	private ActionRemoveCallback i_removalCallback = new ActionRemoveCallback(removedHandles,this);

	private class ActionAddCallback implements MvxLinkedHashtable.IActionCallback 
	{
		private LinkedList i_affectedHandles;
		private DBHandlePool i_pool;
		
		ActionAddCallback(LinkedList handleList, DBHandlePool thePool) {
			i_pool = thePool;
			i_affectedHandles = handleList;
		}
		
		public void handle(Object key, Object value) {
			i_pool.updateNrHandles(((DBHandle)value).getHandleType(), true);
			// Handles with status 1 are counted but not listed for the query key table.
			if( ((DBHandle)value).getStatus() != 1 )
				i_affectedHandles.addFirst(value);
		}
	
	}
	
  private LinkedList addedHandles = new LinkedList();
	private ActionAddCallback i_addedCallback = new ActionAddCallback(addedHandles,this);
	
	private DBResource resource = null;
	private static QueryBuilder queryBuilder = null;
	private int nrOfStmts = 0;
	private int nrOfPrepStats = 0;
	private int nrOfStoredProcs = 0;
	private static int stmtCount = 0;
	private static int psCount = 0;
	private static int spCount = 0;

public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";


  /**
   * ComplexPool.returnObject drains this list and the added list to keep its query key table in
   * step with this cache.
   */
  public DBHandle popRemovedHandle() {
  	if( removedHandles.size() > 0 ) {
  	  return (DBHandle)removedHandles.removeFirst();
  	}
  	else {
  	  return null;
  	}
  }
  
  public DBHandle popAddedHandle() {
  	if( addedHandles.size() > 0 ) {
  	  return (DBHandle)addedHandles.removeFirst();
  	}
  	else {
  	  return null;
  	}
  }
  
	
	static {
   		// Both checks are always true when the class is first initialized, so the factory and
   		// builder are each created once per class load.
   		if( handleFactory == null ) {
     		handleFactory = (DBHandleFactory)DALObjectFactory.getClass("mvx.db.dal", "DBHandleFactory", DALProperties.getDBVendor(),true);
   		}
   		if( queryBuilder == null ) {
   			String[] strs = new String[2]; 
   			strs[0] = DALProperties.getQueryBuilderConfig();
   			strs[1] = DALProperties.getDBVendor();
     		queryBuilder = (QueryBuilder)DALObjectFactory.getClass("mvx.db.dal", "QueryBuilder", strs,true);
   		}		
		
		DALObjectFactory.registerClass( "mvx.db.dal.DBHandlePool", version);
	}

	/**
	 * Creates a new pool object.
	 * 
	 * @param parent the resource that this pool is used by.
	 * 
	 */
	public DBHandlePool(DBResource parent) {
		
		resource = parent;
		initPerformanceCounters();
		
		// DALProperties.getMaxNrOfPrepStats() is the max number of recources
		// create an approximation of the capacity.
		int initialCapacity = (int)((float)DALProperties.getMaxNrOfPrepStats()/0.75f+1.0f);
		handles = new HandleCache(initialCapacity);
		// The callbacks are set before any put, so every handle added to or evicted from the cache
		// updates the counts and the lists.
		handles.setAddedCallback(i_addedCallback);
		handles.setRemovedCallback(i_removalCallback);
		handles.setMaxEntries(DALProperties.getMaxNrOfPrepStats());
		
	}

	/**
	 *  Registers the handle counters with PerfMon.
	 */
	private static void initPerformanceCounters() {
		// These counters read static totals over all handle pools. They are registered again each
		// time a pool is created.
		PerfMon.registerCounter("DBHandlePool stmtCount", new PerfMon.ICounter() {
			public long getValue() {
				return stmtCount;
			}
		});
		PerfMon.registerCounter("DBHandlePool psCount", new PerfMon.ICounter() {
			public long getValue() {
				return psCount;
			}
		});
		PerfMon.registerCounter("DBHandlePool spCount", new PerfMon.ICounter() {
			public long getValue() {
				return spCount;
			}
		});
	}
	/**
	 * Gets the handle cached for the query key of the task. If none is cached
	 * and createNew is true a new handle is created and cached.
	 * 
	 * @param task The object including all informations about the query that should be executed
	 * @param createNew Indicator to say if a handle should be created when none is cached
	 * @return an instance of a DBHandle, or null
	 */
	public DBHandle getHandle(DALSubTask task, boolean createNew) {
		
		DBHandle handle = null;
		handle = (DBHandle) handles.get(task.getQueryKey());

		if(handle == null && !createNew)
			return null; 
		
		if(handle == null) {
			// get the translated query of the task
			switch(task.getAccessGroup()) {
				// Access group 4, and group 3 with types 3000 or 3001, create the handle without
				// asking the query builder for a translated query.
				case 3	:
				{
					switch(task.getAccessType()) {
						case 3000 :
						case 3001 :
						{
							break;
						}
						default:
						{							
							queryBuilder.getQuery(task);																									
						}
						break;
					}
					break;
				
				}
				case 4	:
				{	
					break;
				}
				default :
				{
					queryBuilder.getQuery(task);																											
					break;
				}		
			}
			// The handle is created after the query is built, because the builder may change the
			// task.
			handle = DBHandleFactory.createHandle(resource, task);
			// take a copy of the key since the key will be affected by bind parameters.
			handles.put(task.getQueryKey().clone(), handle);
		}		
		resource.setCurrentHandle(handle);
		
		return handle;
	}
	
	
	/**
	 * Returns the handle after usage.
	 * 
	 * @param handle The handle that is returned
	 */
	public void returnHandle(DBHandle handle, DALSubTask task) {

		switch(handle.getHandleType()) {
			// if we have a statement handle check for existing result
			// set and if not then release the handle
			case 0 :
			{
				// A statement handle with no open result set is closed and dropped at once, except
				// for OQF access.
				if(handle.getResultSet() == null && !task.isOQFAccess()) {
					handle.close();
					handles.remove(task.getQueryKey());
				}
				break;
			}
			default :
			{

			}
		}

		// An open result set keeps the handle in use, so the resource status is refreshed.
		if(handle.getResultSet() != null) {
			// resultSet is still open on this handle
			resource.updateStatus(null);
		}
		handle.updateStatus();
	}
	
	/**
	 * Returns and closes an instance of a handle.
	 * 
	 * @param handle
	 */
	public void returnAndCloseHandle(DBHandle handle, DALSubTask task) {
		
		if(handle != null)
			handle.close();
		
		handles.remove(task.getQueryKey());
		
		handle = null;
	}
	
	/**
	* Closes all handles in this pool matching the query key.
	*/
  	public void closeHandlesMatchingKey(String pattern, boolean uniqueHandle) {

		// handles is null after close(), so calls made after that return here.
		if(handles == null || handles.size() == 0)
	  		return;
	
		DBHandle handle = null;

    	// match a single handle
    	if(uniqueHandle) {	
    		handle = (DBHandle) handles.remove(new DBString(pattern));
    		if(handle != null) {
    			handle.close();
    			handle = null;			  
    		}
    	} else {
	    	// All handles matching the query key are to be closed
  		    for (Enumeration e = handles.keys() ; e.hasMoreElements() ;) {
  		    	DBString key = (DBString)e.nextElement();
      			// This is a substring match, so one pattern can close many cached handles.
      			if(key.indexOf(pattern) >= 0) {
      				handle = (DBHandle) handles.remove(key);
        			if(handle != null) {
        				handle.close();
        				handle = null;    				
      				}
      			}
    		}  
    	}
  	}
  	
  	/**
     * Lookup the DBHandle for this key and close its' ResultSet if one exist.
	*/
  	public void closeOpenRS(String key) {
    	DBHandle handle = (DBHandle) handles.get(new DBString(key.length()).append(key));
		if(handle != null) {
			handle.closeResultSet();
		}
  	}

	/**
	 * Closes all handles in the pool and removes them from the table
	 */
	public void close() {

		if (handles == null || handles.size() == 0)
			return;

		DBHandle handle = null;

		for (Enumeration e = handles.keys(); e.hasMoreElements();) {
			DBString key = (DBString) e.nextElement();
			handle = (DBHandle) handles.get(key);
			handle.close();
			handles.remove(key);
			handle = null;
		}
		
		// Mark the HandlePool obsolete since it can not be reused! 
		handles = null;
	}
	

	/**
	 * Updates the number of different handletypes in the pool.
	 * 
	 * @param handleType The type of handle updated
	 */
	protected void updateNrHandles(int handleType,boolean add) {

		switch(handleType) {
			case 0 :
			{
				if(add) {
					// The per-pool count and the static total across all pools always move
					// together.
					nrOfStmts++;
					synchronized (DBHandlePool.class) { stmtCount++; }
				}
				else {
					nrOfStmts--;
					synchronized (DBHandlePool.class) { stmtCount--; }
				}
				break;
			}
			case 1 :
			{
				if(add) {
					nrOfPrepStats++;
					synchronized (DBHandlePool.class) { psCount++; }
				}
				else {
					nrOfPrepStats--;
					synchronized (DBHandlePool.class) { psCount--; }
				}
				break;
			}
			case 2 :
			{
				if(add) {
					nrOfStoredProcs++;
					synchronized (DBHandlePool.class) { spCount++; }
				}
				else {
					nrOfStoredProcs--;
					synchronized (DBHandlePool.class) { spCount--; }
				}
				
				// Only a change in the stored procedure count refreshes the resource status.
				resource.updateStatus(null);
				break;
			}
		
		}

	}

}
