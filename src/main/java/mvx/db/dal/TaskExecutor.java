package mvx.db.dal;

import java.sql.PreparedStatement;

import mvx.util.KQLOG;

/**
 * Executes one subtask on a DBResource: gets the statement handle for the subtask's query key,
 * binds the values, runs it and stores the result in the subtask. A database vendor may extend
 * it (see DALObjectFactory).
 * <p>
 * The result (isOk): reads and catalog queries found rows, UPDAT and DELET changed a row, WRITE
 * inserted it (WRITE_CHK and the existence checks 5000/5001 report a failing statement as false
 * instead of throwing), the other statements ran.
 */
public class TaskExecutor {

	public void execute(DBResource resource, DALSubTask task) {
		switch (task.getAccessGroup()) {
			case 4:
				executeNoQuery(resource, task);
				break;
			default:
				switch (task.getAccessType()) {
					case 3004:
						resource.resetOQF(task);
						task.setOk(true);
						break;
					case 3002:
						executeQuery(resource, task);
						// An open query file read at once: kept like one of OQF mode 1, so that
						// 3004 runs its query again and 4004 reads its rows anew.
						resource.createOQF(task);
						resource.getOQFObject(task).init(task.getQueryKey().toString(), task.getMDB(), task.getLF(),
								task.getTable(), task.getRSDef(), task.getQuery().toString());
						break;
					case 6008:
						// The OQF object keeps the resource (and so the temporary table) with the
						// session.
						resource.createOQF(task);
						executeQuery(resource, task);
						break;
					case 6010:
						resource.closeOQF(task);
						executeQuery(resource, task);
						break;
					default:
						if (task.getAccessGroup() == 1 && readOpenRS(resource, task))
							break;
						executeQuery(resource, task);
				}
		}
		resource.updateStatus(task);
	}

	/**
	 * Open result set mode: a read with the same query key as the result set kept open for its
	 * MDB and lf goes on reading it; any other read of the MDB and lf closes it first.
	 *
	 * @return true if the records were read from the open result set
	 */
	protected boolean readOpenRS(DBResource resource, DALSubTask task) {
		String openKey = resource.getOpenRSAccessKey(task);
		if (openKey == null)
			return false;
		if (task.getOpenRSMode() > 0 && openKey.equals(task.getQueryKey().toString())) {
			DBHandle h = resource.getDBHandle(task);
			if (h.getResultSet() != null) {
				h.getRecords(task);
				task.setOk(task.getReturnedNrRecs() > 0);
				if (h.getResultSet() == null)
					resource.closeOpenRS(task, false);
				resource.returnDBHandle(h, task);
				return true;
			}
			resource.returnDBHandle(h, task);
		}
		resource.closeOpenRS(task);
		return false;
	}

	protected void executeQuery(DBResource resource, DALSubTask task) {
		DBHandle h = resource.getDBHandle(task);
		int accessType = task.getAccessType();
		boolean allowError = accessType == 2002 || accessType == 5000 || accessType == 5001;
		if (accessType == 5002 || accessType == 5003)
			bindDBInfo(h.getPS(), task);
		boolean executed = h.execute(task, allowError);
		switch (task.getAccessGroup()) {
			case 1:
			case 3:
				task.setOk(executed && task.getReturnedNrRecs() > 0);
				break;
			case 2:
				if (accessType == 2001 || accessType == 2002)
					task.setOk(executed);
				else
					task.setOk(executed && task.getNrModifiedRecords() > 0);
				break;
			case 5:
				if (accessType == 5002 || accessType == 5003)
					task.setOk(executed && task.getReturnedNrRecs() > 0);
				else
					task.setOk(executed);
				break;
			default:
				task.setOk(executed);
		}
		if (task.getAccessGroup() == 5 || task.getAccessGroup() == 6) {
			// Checks and DDL are not kept in the statement cache.
			resource.returnAndCloseDBHandle(h, task);
			return;
		}
		if (task.getOpenRSMode() > 0 && h.getResultSet() != null)
			resource.createOpenRS(task);
		resource.returnDBHandle(h, task);
	}

	/**
	 * 5002 binds the schema (if the name has one) and the table, 5003 the schema.
	 */
	protected void bindDBInfo(PreparedStatement ps, DALSubTask task) {
		String name = task.getTable();
		try {
			int p = name.indexOf('.');
			if (task.getAccessType() == 5002 && p > 0) {
				ps.setString(1, name.substring(0, p));
				ps.setString(2, name.substring(p + 1));
			} else {
				ps.setString(1, name);
			}
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.TaskExecutor.bindDBInfo:" + t.getMessage());
			throw new DALException(t);
		}
	}

	/**
	 * Group 4: commit, rollback, end of session, unlock (closes the open result set of the MDB
	 * and lf), the next records of an open query file and the reset of an ID window.
	 */
	protected void executeNoQuery(DBResource resource, DALSubTask task) {
		switch (task.getAccessType()) {
			case 4000:
				task.setOk(resource.getMvxConnection().commit());
				break;
			case 4001:
				task.setOk(resource.getMvxConnection().rollback());
				break;
			case 4002:
				resource.cleanUp();
				task.setOk(true);
				break;
			case 4003:
				resource.closeOpenRS(task);
				task.setOk(true);
				break;
			case 4004: {
				OQFObject o = resource.getOQFObject(task);
				if (o != null) {
					// DBResource.getOQFRecords reads with the task's result set definition.
					task.setRSDef(o.getRSDef() != null ? o.getRSDef() : new ResultSetDef(task.getDef(), task.getLF(), null));
					task.setWantedNrRecs(DALProperties.getOQFRowSetSize());
				}
				task.setOk(resource.getOQFRecords(task) && task.getReturnedNrRecs() > 0);
				break;
			}
			case 4005: {
				OQFObject o = resource.getOQFObject(task);
				if (o != null)
					o.setCurrentFirstIndex(0);
				task.setOk(true);
				break;
			}
			default:
				task.setOk(true);
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.TaskExecutor", version);
	}
}
