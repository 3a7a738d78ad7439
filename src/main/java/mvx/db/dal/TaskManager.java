package mvx.db.dal;

import mvx.db.dal.pool.DBResourcePool;
import mvx.os.MvxStarter;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * This class is responsible for executing the tasks added in a 
 * <code>DALTask</code> object to the database. 
 * 
 */
public class TaskManager implements ITaskManager {
    
	private static QueryBuilder queryBuilder =  null;
	private static TaskPrePostProcessor taskPrePostProc =  null;
	private TaskExecutor taskExecutor = (TaskExecutor)DALObjectFactory.getClass(
	        "mvx.db.dal", "TaskExecutor", DALProperties.getDBVendor());
	public static DBAccessConfigurator dbAccessConfigurator = null;
	
	public static String version = 
	    "$Revision: /main/DEV_12/SP_12.4.6/10 $";
	
	static {
	    if (queryBuilder == null) {
	        String[] strs = new String[2];
	        strs[0] = DALProperties.getQueryBuilderConfig();
	        strs[1] = DALProperties.getDBVendor();
	        
	        queryBuilder = (QueryBuilder)DALObjectFactory.getClass(
	                "mvx.db.dal", "QueryBuilder", strs, true);
	    }
	    if (taskPrePostProc == null) {
	        taskPrePostProc = (TaskPrePostProcessor)DALObjectFactory.getClass(
	                "mvx.db.dal", "TaskPrePostProcessor", DALProperties.getDBVendor(), true);
	    }
	    if (dbAccessConfigurator == null) {
	    	dbAccessConfigurator = (DBAccessConfigurator)DALObjectFactory.getClass(
	    			"mvx.db.dal" , "DBAccessConfigurator", DALProperties.getDBVendor(), true);
	    }
   }
	
	
	/**
	 * Executes a task containing subtasks 
	 * 
	 * @param task the task object
	 * @return true if execution succeeded
	 */
	public boolean exec(DALTask task) {
		DBResource dbResource = null;
		DALSubTask subTask = null;
        try  {		
		    // The subtask list is read through a cursor, so it is rewound before each pass over
		    // it.
		    task.reset();
		    
		    // Set access strategy for all sub tasks.
			for (int i=0; i<task.getNrOfSubTasks(); i++) {
				subTask = task.getNextTask();
				dbAccessConfigurator.setAccessStrategy(subTask);
			}
			
		    // Pre-processing runs after the strategy loop, so subtasks it inserts set their own
		    // access strategy. The subtask count is read again afterwards because it may have
		    // grown.
		    taskPrePostProc.preProcess(task);
		    int conType = task.getConnectionType();
		    switch (conType) {
		        // Each subtask gets its own resource, returned before post-processing. The
		        // variable is cleared so the catch block does not return it a second time.
		        case 0:
					for (int i=0; i<task.getNrOfSubTasks(); i++) {
					    subTask = task.getNextTask();
						if (preExecuteSubTask(subTask)) {
							dbResource = DBResourcePool.getDBResource(task);
							executeSubTask(subTask, dbResource);
							DBResourcePool.returnDBResource(task, dbResource);
							dbResource = null;						
							postExecuteSubTask(subTask);
						}
					}	
		            break;
		        case 2:
		        case 3:
		            // Connection types 2 and 3 share one resource across all subtasks.
		            dbResource = DBResourcePool.getDBResource(task);
					for (int i=0; i<task.getNrOfSubTasks(); i++) {
					    subTask = task.getNextTask();
					    if (preExecuteSubTask(subTask)) {
					        executeSubTask(subTask, dbResource);						   				
					        postExecuteSubTask(subTask);
					    }
					}
					DBResourcePool.returnDBResource(task, dbResource);
					dbResource = null;
					break;
		        // Type 4 executes no query. For access type 4002 it cleans up any resource pooled
		        // under type 3 and under type 0, then restores type 4.
		        case 4:
		            int accessType;
    				for (int i=0; i<task.getNrOfSubTasks(); i++) {
    					subTask = task.getNextTask();
    					accessType = subTask.getAccessType();
    					switch (accessType) {
    					case 4002:
    						DALTrace.traceAccessInfo(subTask);
    						task.setConnectionType(3);
    						dbResource = DBResourcePool.getDBResource(
    						        task, false);
    						if (dbResource != null) {
    							dbResource.cleanUp();
        						DBResourcePool.returnDBResource(
        						        task, dbResource);
        						dbResource = null;
    						}
    						task.setConnectionType(0);
    						dbResource = DBResourcePool.getDBResource(
    						        task, false);
    						if (dbResource != null) {
    							dbResource.cleanUp();
						 		DBResourcePool.returnDBResource(
						            task, dbResource);
						 		dbResource = null;
    						}
    						task.setConnectionType(4);
    						subTask.setOk(true);
    					// Other access types are left untouched under type 4, and so are
    					// connection types other than 0, 2, 3 and 4.
    					default:						
    					}
    				}
    				break;
    			default:
    		}
	        taskPrePostProc.postProcess(task);
			// The count is taken after post-processing merges. Zero or several subtasks report
			// true; a single subtask reports its own status.
			if (task.getNrOfSubTasks() != 1) {
				return true;
			} else {
				task.reset();
				return task.getNextTask().isOk();
			}
		} catch (Throwable t) {
		    KQLOG.EX(t);
		    DALException e=  null;
		    // Every failure leaves as a DALException carrying the FND0036 message and the failing
		    // position.
		    if (!(t instanceof DALException)) {
		        e = new DALException(FNDMessage.FND0036(t.getMessage()), t);
		    } else {
		        e = (DALException)t;
		        e.setMessage(FNDMessage.FND0036(e.getMessage()));
		    }
		    e.setTask(task, task.getCurrentTaskPos());
		    // try to print the query, if possible
		    if (subTask != null) {
            subTask.setTrace(true);
            try {
                // Building the query with tracing on prints it. Any error from this is swallowed
                // so the original exception is the one thrown.
                queryBuilder.getQuery(subTask);
            } catch (Throwable tt) {}
            subTask.setTrace(false);
		    }

			// A resource still held at failure is cleaned up and closed before it goes back to the
			// pool.
			if (dbResource != null) {
				dbResource.cleanUp();
                dbResource.close();
				DBResourcePool.returnDBResource(task, dbResource);
			}
			dbResource = null;
		   throw e;
		}
	}
	
	/**
	 * Checks preconditions for a subtasks. For instance, if subtask is dependent on
	 * another subtask in the same task, the preconditions are different.
	 * 
	 * @param subTask the subtask to check
	 * @return true if everything is ok, false if groundConditions are not met
	 * @throws DALException
	 */
	private boolean preExecuteSubTask(DALSubTask subTask) throws DALException {
		if (!executionPreCheck(subTask)) {
		    return false;
		}
				
		switch (subTask.getAccessGroup()) {
		  case 4:
		    break;
		  default:
		    // The wanted record count is set to -1 while the query key is built and restored
		    // afterwards. This keeps that count out of the key.
		    if (subTask.getOpenRSMode() > 0) {
				int nrRecs = subTask.getWantedNrRecs();
				subTask.setWantedNrRecs(-1);
				// Access type 3004 never builds a query key here.
				if (subTask.getAccessType() != 3004) {
					queryBuilder.createQueryKey(subTask);
				}

				subTask.setWantedNrRecs(nrRecs);
			} else {
				if (subTask.getAccessType() != 3004) {		
					queryBuilder.createQueryKey(subTask);
				}
			}
		}
		DALTrace.traceAccessInfo(subTask);
		DALTrace.traceKeyInfo(subTask);
		return true;
	}
	
	/**
	 * Executes the query in the subtask.
	 * 
	 * @param subTask the subtask to execute
	 * @param dbResource the resource to use
	 * @throws DALException
	 */
	private void executeSubTask(DALSubTask subTask, DBResource dbResource) throws DALException {
	    
 	    // OQF reads resume from the current first index of an existing OQF object, or from 0 if
 	    // there is none.
 	    if (subTask.getAccessType() == 3005) {
 	        int startIndex = 0;
 	        OQFObject o  =  dbResource.getOQFObject(subTask);
 	        if (o  != null) {
 	            startIndex = o.getCurrentFirstIndex();
 	        }
 	        subTask.setCurrentOQFIndex(startIndex);
 	    }
 	    DALTrace.traceQuery(subTask);
 	    taskExecutor.execute(dbResource, subTask);
	}
	
	/**
	 * Handles result and prepares for execution of dependent subtasks. 
	 * 
	 * @param subTask the executed subtask
	 * @throws DALException
	 */
	private void postExecuteSubTask(DALSubTask subTask) throws DALException {
	    executionPostCheck(subTask);
    	DALTrace.traceResult(subTask);
	}
	
	/**
	 * Precheck regarding sub task execution.
	 * 
	 * @param task the sub task to check
	 * @return true if the sub task should be executed
	 */
	private boolean executionPreCheck(DALSubTask task) {
		if (task.isDependent()) {
		    int depType = task.getDependentType();
		    switch (depType) {
		        case 1:
		            int totRecs = task.getWantedNrRecs();
			    	int recordFetched = task.getPrevTaskNrRecs();
			    	// For dependency type 1, the subtask is skipped once enough records were
			    	// fetched. Otherwise the wanted count shrinks, e.g. wanted 100 with 40 fetched
			    	// leaves 60. With nothing fetched it runs unchanged.
			    	if (totRecs == recordFetched) { // e.g. COUNT_SUB
			    		return false; //just do the first;
			    	} else if (recordFetched > 0) {
			    		task.setWantedNrRecs((totRecs-recordFetched));
			    		return true; 
			    	// called from "nestled select", 
			    	//but more records expected
			    	}
		            break;
		        case 2:
		            // Runs only if the previous subtask succeeded.
		            return task.getPrevTaskResult();
		        case 3:
			    	// Skipped when the previous subtask produced no key.
			    	if (task.getPrevTaskKey() == null) {
						return false;
			    	}
		    }
		}
		return true;
	}
	
	/**
	 * Postcheck regarding sub task execution, e.g. if there 
	 * are any dependent tasks.
	 * 
	 * @param subTask
	 */
	private void executionPostCheck(DALSubTask subTask) {
		// Results are pushed down the whole dependency chain by recursion.
		for(int i=0;i<subTask.getNrOfDependentTasks();i++) {
			DALSubTask depTask =subTask.getDependentTask(i);
			switch (depTask.getDependencyType()) {
			    case 1:
			    	// sub index >0 = count id. from "nestled select" 
				    if (depTask.getSubIndex() > 0) {
					    // Clones with a sub index accumulate the count, e.g. 30 returned plus 40
					    // earlier gives 70.
					    depTask.setPrevTaskNrRecs(
					            (subTask.getReturnedNrRecs() + 
					            subTask.getPrevTaskNrRecs()));
			    	} else {
			    		depTask.setPrevTaskNrRecs(
					            subTask.getReturnedNrRecs());
			    	}
			    	break;
			    case 2:
			    	depTask.setPrevTaskResult(subTask.isOk());
			    	break;
			    default:
			}
			if (depTask.hasDependentTask()) {
			    executionPostCheck(depTask);
			}
		}
	}
	
	public  static void checkParameters(final MvxStarter.CheckToken ct) {
 		// The connection check runs on its own thread, so the caller is not blocked.
 		new Thread() {
			public void run() {
			    check(ct);
			}
		}.start();
	}
	
	static void check(MvxStarter.CheckToken ct) {
	    boolean check  =  false;
		Throwable exception = null;
	    try {
	        check  =  MvxConnectionFactory.verifyConnection();
	    } catch (Throwable t) {
	        exception = t;
	    }
	    if (! check ) {
	        String errorMessage = "mvx.db.dal.TaskManager"
	            + " Connection creation failed.";
	        if (exception  != null) {
	            errorMessage = errorMessage + "\n" + exception;
	        }
	        ct.errorLog(errorMessage);
	    }
	    // The token is marked done whether or not the connection could be verified.
	    ct.setDone();
	}
	
	static {
	    DALObjectFactory.registerClass("mvx.db.dal.TaskManager", version);
	}	  
}
