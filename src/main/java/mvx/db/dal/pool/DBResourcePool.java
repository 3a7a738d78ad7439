/*
 * Hands out DBResource objects to DAL tasks from two static ComplexPools, chosen by the task's
 * connection type. Both pools are built at class load with the same limits from DALProperties and
 * share one factory. When the suspend flag is set, a task holding no resource in either pool
 * blocks on a common lock before being served. Resources go back through returnDBResource, which
 * picks the pool in the same way.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALTask;
import mvx.db.dal.DBResource;
import mvx.os.MvxJob;
import mvx.util.KQLOG;
import mvx.util.pool.IFactory;
import mvx.util.pool.IPoolable;

public class DBResourcePool {

	// add support for suspend resume.
	private static boolean bSuspend = false;
	private static Object suspendLock = new Object();

	/**
	 * Two pools exist, and connection types map onto them through resolvePool, so DEDICATED and
	 * TRANSACTOR share index 1.
	 */
	private final static int NO_POOLS = 2;
	public static final int SHARED = 0;
	public static final int SHARED_PRIVATE = 1;
	public static final int DEDICATED = 2;
	public static final int TRANSACTOR = 3;

	// allow to create a DBResource on the fly
	public static class DBResourceFactory implements IFactory {
		/**
		 * Called by the pool when it needs a new resource; createParams[0] must be the requesting
		 * DALTask, which init uses to set up the resource.
		 */
		public IPoolable createPoolable(Object key, Object[] createParams) {
			DBResource res = new DBResource();
			res.init((DALTask) createParams[0]);
			return res;
		}
	}

	// this is the list of all ComplexPools to get a DbResource
	// from.
	private static ComplexPool i_resourcePools[] = new ComplexPool[NO_POOLS];

	static {
		DBResourceFactory fac = new DBResourceFactory();
		// Both pools get identical limits, read once at class load; setPoolIndex and initCounters
		// run right after construction, before any request.
		i_resourcePools[0] = new ComplexPool(fac,
											 DALProperties.getMaxNrOfConnections(),
											 DALProperties.getMaxNrOfConnections_concurrent(),
											 DALProperties.getWaitQueue_maxWaitTime());
		i_resourcePools[0].setPoolIndex(0);
		i_resourcePools[0].initCounters();
		i_resourcePools[1] = new ComplexPool(fac,
								             DALProperties.getMaxNrOfConnections(),
									         DALProperties.getMaxNrOfConnections_concurrent(),
								             DALProperties.getWaitQueue_maxWaitTime());
		i_resourcePools[1].setPoolIndex(1);
		i_resourcePools[1].initCounters();
	}

	/**
	 * SHARED gives 0, DEDICATED and TRANSACTOR give 1, and any other value, SHARED_PRIVATE
	 * included, gives -1.
	 */
	private static int resolvePool(int connectionType) {
		int poolIdx = -1;
		switch (connectionType) {
			case SHARED: {
				poolIdx = 0;
				break;
			}
			case DEDICATED: {
				poolIdx = 1;
				break;
			}

			case TRANSACTOR: {
				poolIdx = 1;
				break;
			}
		}
		return poolIdx;
	}

	public static DBResource getDBResource(DALTask task, boolean allocate) {
		DBResource res = null;
		int poolIdx = resolvePool(task.getConnectionType());

		// A task that already holds a resource in some pool is not suspended, so it can finish and
		// give that resource back.
		if (bSuspend == true) {
			boolean bActive = false;
			for (int i=NO_POOLS; i-->0;) {
				if (i_resourcePools[i].exists(task)) {
					// DbResource in use; don't suspend
					bActive = true;
					KQLOG.I("Wait for:"+task.getSessionName()); 
				}
			}
			if (!bActive) {
				KQLOG.I("Suspend:"+task.getSessionName()); 
				waitSuspend();
				KQLOG.I("Resume:"+task.getSessionName()); 
			}
		}

		if (poolIdx >= 0) {
			ComplexPool pool = i_resourcePools[poolIdx];
			if (pool == null) {
				KQLOG.E("Error in DBResourcePool.getDBResource: A pool with type " +
					poolIdx + " was not allocated");
			}
			// The allocate flag is passed straight to the pool; the one-argument overload passes
			// true.
			res = pool.getAvailable(task, allocate);
		} else {
			KQLOG.E("Connection type not supported.");
		}
		return res;
	}

	public static DBResource getDBResource(DALTask task) {
		return getDBResource(task, true);
	}

	public static void returnDBResource(DALTask task, DBResource resource) {
		if (task==null) {
			KQLOG.E("Error in DBResourcePool.returnDBResource: Task is not allowed to be null");
		}
		int poolIdx = resolvePool(task.getConnectionType());
		// The task chooses the pool, so it must carry the same connection type it had when the
		// resource was taken.
		ComplexPool pool = i_resourcePools[poolIdx];
		if (pool == null) {
			KQLOG.E("Error in DBResourcePool.returnDBResource: A pool with type " + poolIdx +
					" was not allocated");
		}
		pool.returnObject(resource, task);
	}

	/**
	 * While status reporting is on, marks an MvxJob thread as waiting, blocks until suspendLock is
	 * notified, then clears the status.
	 */
	private static void waitSuspend() {
		Thread t = Thread.currentThread();
		if (t instanceof MvxJob  && MvxJob.STAT) {
			((MvxJob)t).setStatus("MDB", "SUSPEND WAIT");
		}
		// block until notified on the suspend lock
		synchronized (suspendLock) {
			try {
				suspendLock.wait();
			} catch (InterruptedException e) {			
			}
		}
		if (t instanceof MvxJob  && MvxJob.STAT) {
			((MvxJob)t).resetStatus();
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass("mvx.db.dal.DBResourcePool", version); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
