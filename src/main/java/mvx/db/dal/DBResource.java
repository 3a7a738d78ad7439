/*
 * Tracks one database session's resources: a connection made by a factory chosen per database
 * vendor, a handle pool built around this resource, and the handle currently lent out. OQF objects
 * and open result-set keys live in two tables that are created on first use and keyed by the
 * task's MDB value followed by its LF value. Each table is set back to null once it is empty, and
 * updateStatus reads those nulls as "nothing open". init must run before any handle method,
 * because it creates the pool and the connection.
 */
package mvx.db.dal;

import java.util.Enumeration;

import mvx.db.dal.pool.DBHandlePool;
import mvx.util.DBString;
import mvx.util.MvxHashtable;
import mvx.util.pool.IPoolable;

/**
 * Holds the currently used <code>DBHandle</code>, the handle pool and the
 * <code>MvxConnection</code> together with the OQF objects and open result sets.
 */
public class DBResource implements IPoolable {
	public static final int		NOT_IN_USE		= 0;
	public static final int		IN_USE			= 1;

	private MvxHashtable		oqfObjects;
	private MvxHashtable		openResultSets;
	private DBHandlePool		handlePool		= null;
	private DBHandle			currentHandle	= null;
	private MvxConnection		connection		= null;
	private int					status			= 0;

	private static MvxConnectionFactory conFac = null;

	private MvxConnectionStat	conStat			= null;

	public static String		version			= "$Revision: /main/DEV_12/SP_12.4.6/7 $";

	static {
		if (conFac == null) {
			// The factory is chosen once, when the class loads, from the configured DB vendor, and
			// every instance shares it.
			conFac = (MvxConnectionFactory) DALObjectFactory.getClass("mvx.db.dal", "MvxConnectionFactory", DALProperties.getDBVendor(), true);
		}
		DALObjectFactory.registerClass("mvx.db.dal.DBResource", version);
	}

	/**
	 * @return always <code>true</code>
	 */
	public boolean init(DALTask task) {
		// Each member is created only while it is still null, so calling init again on a pooled
		// resource keeps its existing pool and connection.
		if (handlePool == null)
			handlePool = new DBHandlePool(this);
		if (connection == null) {
			connection = conFac.createMvxConnection(task);
		}
		if (conStat == null) {
			// conStat is created only when the DAL statistics level is positive. Otherwise it
			// stays null, and getStatObject returns null.
			if (DALProperties.getDALStatistics() > 0)
				conStat = new MvxConnectionStat();
		}
		return (true);
	}

	public DBHandle getCurrentDBHandle() {
		return currentHandle;
	}

	public DBHandle getDBHandle(DALSubTask task) {
		// The pool's return value is not used here. The result is currentHandle as it stands after
		// the pool call, so it can still be null.
		if (currentHandle == null) {
			handlePool.getHandle(task, true);
		}
		return currentHandle;
	}

	/**
	 * @return the current status of the DBResource object
	 */
	public int getStatus() {
		return status;
	}

	public void updateStatus(DALSubTask task) {
		/*
		 * Status can only be reset to NOT_IN_USE if no OQF objects and no open result sets are defined.
		 * As soon as a OQF object is entered in the hashtable we set the status to IN_USE
		 */
		if (oqfObjects == null && openResultSets == null) {
			if (task != null) {
				switch (task.getAccessGroup()) {
					case 4:
						switch (task.getAccessType()) {
							case 4000:
								status = NOT_IN_USE;
								break;
							case 4001:
								status = NOT_IN_USE;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}
			// Whatever the access group and type, this branch ends with NOT_IN_USE. The status
			// becomes IN_USE only while either table exists.
			status = NOT_IN_USE;
		} else {
			status = IN_USE;
		}
	}

	public void returnDBHandle(DBHandle h, DALSubTask task) {
		this.handlePool.returnHandle(h, task);
		/*
		 * For OQF open tasks create or reinitialize the OQF object kept for this MDB/LF. In OQF mode 1 it keeps the handle key,
		 * RSDef and query so records can be fetched or the object reset later.
		 */
		if (task.getAccessType() == 3003 || task.getAccessType() == 3005) {
			OQFObject o = null;
			if (oqfObjects == null)
				oqfObjects = new MvxHashtable();
			o = (OQFObject) oqfObjects.get(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
			if (o == null) {
				o = new OQFObject();
				if (task.getOQFMode() == 1) {
					// Mode 1 reads the key of the current handle, so currentHandle must still be
					// set at this point. It is cleared only at the end of the method.
					o.init(getCurrentDBHandle().getKey(), task.getMDB(), task.getLF(), task.getTable(), task.getRSDef(), task.getQuery().toString());
				} else {
					o.init(task.getMDB(), task.getLF(), task.getTable());
				}
				oqfObjects.put(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString(), o);
			} else {
				if (task.getOQFMode() == 1) {
					o.init(getCurrentDBHandle().getKey(), task.getMDB(), task.getLF(), task.getTable(), task.getRSDef(), task.getQuery().toString());
				} else {
					o.init(task.getMDB(), task.getLF(), task.getTable());
				}
			}
		}
		// currentHandle is cleared last so that the OQF branch above can still read the handle
		// key.
		currentHandle = null;
	}

	public void returnAndCloseDBHandle(DBHandle h, DALSubTask task) {
		this.handlePool.returnAndCloseHandle(h, task);
		currentHandle = null;
	}

	public void resetOQF(DALSubTask task) {
		if (oqfObjects == null)
			return;
		OQFObject o = (OQFObject) oqfObjects.get(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
		if (o == null)
			return;
		String handleKey = o.getHandleKey();
		// Only mode-1 objects hold a handle key. The stored query key, query and RSDef are copied
		// into the task, and the handle's result set is closed and executed again. The handle then
		// goes back through returnDBHandle, which reinitialises the OQF object again for open
		// access types.
		if (handleKey != null) {
			task.setQueryKey(new DBString(handleKey.length()).append(handleKey));
			String q = o.getQuery();
			task.setQuery(new DBString(q.length()).append(q));
			task.setRSDef(o.getRSDef());
			DBHandle h = this.handlePool.getHandle(task, false);
			h.closeResultSet();
			h.execute(task);
			this.returnDBHandle(h, task);
		}
	}

	public void closeOQF(DALSubTask task) {
		if (oqfObjects == null)
			return;
		OQFObject o = (OQFObject) oqfObjects.get(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
		if (o == null)
			return;
		String k = o.getTable();
		// Handles are matched against the object's table name, not its handle key.
		if (k != null)
			this.handlePool.closeHandlesMatchingKey(k, false);
		oqfObjects.remove(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
		if (oqfObjects.size() == 0)
			oqfObjects = null;
	}

	public boolean getOQFRecords(DALSubTask task) {
		// Returns false and reports zero records only when no OQF object exists. It returns true
		// even when there is no handle key or the pool returns no handle.
		if (oqfObjects == null) {
			// No valid OQF: nothing to return.
			task.setReturnedNrRecs(0);
			return false;
		}

		OQFObject o = (OQFObject) oqfObjects.get(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
		if (o == null) {
			task.setReturnedNrRecs(0);
			return false;
		}
		String k = o.getHandleKey();
		DBHandle h = null;
		if (k != null) {
			task.setQueryKey(new DBString(k.length()).append(k));
			h = this.handlePool.getHandle(task, false);
			if (h != null) {
				// currentHandle is set only while getRecords runs, and is cleared again after the
				// handle is returned.
				currentHandle = h;
				h.getRecords(task);
				this.handlePool.returnHandle(h, task);
				h = null;
			}
		}
		currentHandle = null;
		o.end();
		return true;
	}

	public void createOQF(DALSubTask task) {
		OQFObject o = null;
		if (oqfObjects == null)
			oqfObjects = new MvxHashtable();
		o = new OQFObject();
		oqfObjects.put(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString(), o);
	}

	public OQFObject getOQFObject(DALSubTask task) {
		if (oqfObjects != null)
			return (OQFObject) oqfObjects.get(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
		else
			return null;
	}

	public void createOpenRS(DALSubTask task) {
		if (openResultSets == null)
			openResultSets = new MvxHashtable();
		// Stores the task's query key as a string. A second call for the same MDB and LF replaces
		// the earlier key.
		openResultSets.put(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString(), task.getQueryKey().toString());
	}

	public String getOpenRSAccessKey(DALSubTask task) {
		if (openResultSets != null)
			return (String) openResultSets.get(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
		else
			return null;
	}

	public void closeOpenRS(DALSubTask task) {

		closeOpenRS(task, true);
	}

	// closeHandles controls whether the handles matching the closed result set key
	// are closed as well.
	public void closeOpenRS(DALSubTask task, boolean closeHandles) {

		// A null task closes every stored result-set key through the pool and drops the whole
		// table. The closeHandles flag is used only on the single-entry path.
		if (openResultSets != null) {
			if (task == null) {
				Enumeration e = openResultSets.elements();
				String key;
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					this.handlePool.closeOpenRS(key);
				}
				openResultSets = null;
			} else {
				String key = (String) openResultSets.remove(new StringBuffer().append(task.getMDB()).append(task.getLF()).toString());
				if (key != null)
					this.handlePool.closeOpenRS(key);
				if (openResultSets.size() == 0)
					openResultSets = null;
				// Matching handles are closed only after the entry is removed and the table has
				// possibly been set to null.
				if (key != null && closeHandles == true)
					this.handlePool.closeHandlesMatchingKey(key, true);
			}
		}
	}

	public void setCurrentHandle(DBHandle h) {
		currentHandle = h;
	}

	public MvxConnection getMvxConnection() {
		return connection;
	}

	public MvxConnectionStat getStatObject() {
		return conStat;
	}

	/**
	 * Closes the handle pool and the associated <code>MvxConnection</code>.
	 */
	public void close() {
		currentHandle = null;
		if (handlePool != null)
			handlePool.close();
		if (connection != null) {

			// Any failure in the rollback is swallowed, so the connection is still closed and set
			// to null.
			try {
				this.connection.rollback();
			} catch (Throwable t) {
			}

			connection.close();
			connection = null;
		}

		// Statistics are synced on close when the statistics level is positive.
		if (DALProperties.getDALStatistics() > 0) {
			DALStat.syncConnectionStatistics(conStat);
			conStat = null;
		}
	}

	public void cleanUp() {
		// Releases only the open result sets and the current handle. OQF objects are kept, even
		// though the status is reset to NOT_IN_USE.
		if (openResultSets != null)
			closeOpenRS(null, false);
		currentHandle = null;
		status = DBResource.NOT_IN_USE;
	}

	public Object getPoolKey() {
		return null;
	}

	public boolean isAlive() {
		// The resource counts as alive exactly as long as it holds a connection, and close sets
		// that connection to null.
		return connection != null;
	}

	public void disposePoolable() {

	}

	public DBHandle popRemovedHandle() {
		return this.handlePool.popRemovedHandle();
	}

	public DBHandle popAddedHandle() {
		return this.handlePool.popAddedHandle();
	}
}
