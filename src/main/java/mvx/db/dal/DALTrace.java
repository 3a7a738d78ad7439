/*
 * Writes trace lines for a DAL subtask to the KQLOG C channel: access type and session at level 8,
 * key, position, scan, select-omit and new values at level 16, the generated query at level 32,
 * and result counts at level 8. One QueryBuilder, created in the static initializer, renders the
 * values and the trace form of the query for every method here. traceKeyInfo either logs each
 * section or, in dump mode, joins the sections' newline-terminated text into one returned string.
 * It also switches the task's trace flag on around the rendering and moves the current record
 * format, resetting it to 0 afterwards.
 */
package mvx.db.dal;

import mvx.db.common.GenericDef;
import mvx.os.MvxJob;
import mvx.util.DBString;
import mvx.util.KQLOG;

/**
 * Class implements several static methods for tracing DBCsubtask objects. If
 * tracing is switched off traceMethods return immediately.
 */
public class DALTrace {
	/**
	 * QueryBuilder object for DBCsubtask request
	 */
	private static QueryBuilder queryBuilder = null;

	/**
	 * DALTrace version
	 */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.DALTrace", version);

		// The builder is chosen from the configured query-builder setting and database vendor.
		// Every trace method below uses it without a null check.
		if (queryBuilder == null)
			queryBuilder = (QueryBuilder) DALObjectFactory.getClass(
					"mvx.db.dal",
					"QueryBuilder",
					new String[] { DALProperties.getQueryBuilderConfig(),
							DALProperties.getDBVendor() }, true);
	}

	/**
	 * Writes access type, table and session of the task into the trace file,
	 * only if the subtask has index 0.
	 */
	public static void traceAccessInfo(DALSubTask task) {
		// Level 8 is checked first, so nothing is built when this trace level is off.
		if (!KQLOG.isLoggingC(8))
			return;

		// Only subtask index 0 is traced, so a task split into several subtasks yields one access
		// line.
		if (task.getSubIndex() != 0)
			return;

		DBString traceString = new DBString(1000);
		traceString.setAppendPos(0);
		traceString.append("*** ");
		traceString.append(DALTask.getAccessByName(task.getAccessType()));

		switch (task.getAccessGroup()) {
		case 1:
			if (task.isLockAccess())
				traceString.append("_LOCK");
		// Case 1 has no break, so group 1 also gets the MDB and LF name, e.g. "*** <access>_LOCK
		// <mdb><lf> <session>" for a locking read.
		case 2:
			traceString.append(" " + task.getMDB()
					+ task.getDef().getLFName(task.getLF()));
			break;
		case 5:
			switch (task.getAccessType()) {
			// In group 5 only access type 5002 adds the table name; other group 5 accesses show
			// only the access name and session.
			case 5002:
				traceString.append(" " + task.getTable());
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		traceString.append(" " + MvxJob.sidToString(task.getSessionID()));

		KQLOG.C(8, traceString.toString());
	}

	/**
	 * Represents key values of current task in trace file
	 */
	public static void traceKeyInfo(DALSubTask task) {
		traceKeyInfo(task, false);
	}

	/**
	 * Represents key values of current task in trace file or string. Unless
	 * dumping, only if task has index 0
	 */
	public static String traceKeyInfo(DALSubTask task, boolean dump) {
		DBString str = null;

		// str exists only in dump mode; the non-dump branches below never touch it.
		if (dump)
			str = new DBString(1000);

		// Even in dump mode this returns null when level 16 is off, so a dumping caller gets null
		// rather than an empty string.
		if (!KQLOG.isLoggingC(16))
			return null;

		// Dump mode bypasses the subtask-index filter that plain tracing applies.
		if ((task.getSubIndex() != 0) && !dump)
			return null;

		// Only access groups 1 and 2 have key or value sections; all other groups return null
		// here.
		switch (task.getAccessGroup()) {
		case 1:
		case 2:
			break;
		default:
			return null;
		}

		// The flag stays set while the values are rendered and is cleared at the end.
		task.setTrace(true);

		if (task.getNrOfKeyVals() > 0) {
			// For MOP access each record format is made current in turn, so names and values come
			// from that format and one line is produced per format.
			if (task.isMOPAccess()) {
				for (int i = 0; i < task.getDef().getNrOfRFs(); i++) {
					task.setCurrentRF(i);

					if (dump)
						str.append(traceMatchKey(task, true));
					else
						traceMatchKey(task, false);
				}

			} else if (dump)
				str.append(traceMatchKey(task, true));
			else
				traceMatchKey(task, false);

			// The current record format is reset to 0 so later sections and callers start from the
			// first format.
			task.setCurrentRF(0);
		}

		if (task.getNrOfPosVals() > 0) {
			if (task.isMOPAccess()) {
				for (int i = 0; i < task.getDef().getNrOfRFs(); i++) {
					task.setCurrentRF(i);

					if (dump)
						str.append(tracePosKey(task, true));
					else
						tracePosKey(task, false);
				}

			} else if (dump)
				str.append(tracePosKey(task, true));
			else
				tracePosKey(task, false);

			task.setCurrentRF(0);
		}

		if (task.getNrOfScanVals() > 0) {
			if (task.isMOPAccess()) {
				for (int i = 0; i < task.getDef().getNrOfRFs(); i++) {
					task.setCurrentRF(i);

					if (dump)
						str.append(traceScanVals(task, true));
					else
						traceScanVals(task, false);
				}

			} else if (dump)
				str.append(traceScanVals(task, true));
			else
				traceScanVals(task, false);

			task.setCurrentRF(0);
		}

		/*
		 * Trace SELECT OMIT condition
		 */
		if ((task.getDef() != null)
				&& task.getDef().isSelectOmit(task.getLF())) {
			if (dump)
				str.append(traceSelectOmit(task, true));
			else
				traceSelectOmit(task, false);
		}

		// New values are traced once, not once per record format.
		if (task.getNrOfNewVals() > 0) {
			if (dump)
				str.append(traceNewVals(task, true));
			else
				traceNewVals(task, false);
		}

		task.setTrace(false);

		if (dump)
			return str.toString();
		else
			return null;
	}

	/**
	 * Traces KEY-values of current task
	 */
	private static String traceMatchKey(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();

		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("MATCH KEY: ");

		// Each key gets its LF key name (the per-format name under MOP) and then a value rendered
		// by the builder with kind 1, e.g. two keys give "MATCH KEY: <k0>=<v0>,<k1>=<v1>".
		for (int i = 0; i < task.getNrOfKeyVals(); i++) {
			if (i != 0) {
				traceString.append(',');
			}

			if (task.isMOPAccess()) {
				int rf = task.getCurrentRF();
				traceString.append(def.getnRFKeyName(lf, i, rf));
			} else
				traceString.append(def.getKeyName(lf, i));

			traceString.append('=');

			queryBuilder.appendValue(i, 1, task, traceString);
		}

		// Dump mode returns the text with a trailing newline; otherwise the line is logged and
		// null is returned.
		if (dump)
			return traceString.toString() + "\n";
		else
			KQLOG.C(16, traceString.toString());

		return null;
	}

	/**
	 * Traces POS-values of current task
	 */
	private static String tracePosKey(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();

		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("POS KEY(");
		// Position codes 0 to 3 print as N, B, O and A; any other code leaves the parentheses
		// empty, giving "POS KEY():".
		switch (task.getPos()) {
		case 0:
			traceString.append('N');
			break;
		case 1:
			traceString.append('B');
			break;
		case 2:
			traceString.append('O');
			break;
		case 3:
			traceString.append('A');
			break;
		}
		traceString.append("):");

		for (int i = 0; i < task.getNrOfPosVals(); i++) {
			if (i != 0) {
				traceString.append(',');
			}

			if (task.isMOPAccess()) {
				int rf = task.getCurrentRF();
				traceString.append(def.getnRFKeyName(lf, i, rf));
			} else
				traceString.append(def.getKeyName(lf, i));
			traceString.append('=');

			// Kind 2 renders position values, where match keys use kind 1 and new values use 0.
			queryBuilder.appendValue(i, 2, task, traceString);
		}

		if (dump)
			return traceString.toString() + "\n";
		else
			KQLOG.C(16, traceString.toString());

		return null;
	}

	/**
	 * Traces SCAN-values of current task
	 */
	private static String traceScanVals(DALSubTask task, boolean dump) {
		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("SCAN: ");

		// query is build for trace
		queryBuilder.appendScanCondTrace(task, traceString);

		if (dump)
			return traceString.toString() + "\n";
		else
			KQLOG.C(16, traceString.toString());

		return null;
	}

	/**
	 * Traces NEW-values of current task
	 */
	private static String traceNewVals(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrFields = def.getNrOfFields(lf);
		byte[] selection = task.getSelection();

		DBString traceString = new DBString(2000);
		traceString.setAppendPos(0);
		traceString.append("NEW VALUES: ");

		for (int i = 0, nrSetFields = 0; i < nrFields; i++) {
			// With no selection array every field is listed; otherwise only fields whose selection
			// byte exceeds 1 are listed, and fields past the array's end are skipped. For example,
			// a selection of {0,2,3} over three fields prints fields 1 and 2, with a comma only
			// before the second.
			if ((selection == null) || (i < selection.length && selection[i] > 1)) {
				if (nrSetFields != 0)
					traceString.append(',');

				nrSetFields++;

				traceString.append(def.getFieldName(i, lf));
				traceString.append('=');

				queryBuilder.appendValue(i, 0, task, traceString);
			}
		}

		if (dump)
			return traceString.toString() + "\n";
		else
			KQLOG.C(16, traceString.toString());

		return null;
	}

	/**
	 * Traces SO condition of current task
	 */
	private static String traceSelectOmit(DALSubTask task, boolean dump) {
		GenericDef def = task.getDef();
		int lf = task.getLF();

		String str = def.getSelectOmitCond(lf);

		// Without a condition "" is returned in both modes; with a condition non-dump mode logs it
		// and returns null.
		if (str != null) {
			DBString traceString = new DBString(2000);
			traceString.setAppendPos(0);
			traceString.append("SELECT OMIT: ");
			traceString.append(str);

			if (dump)
				return traceString.toString() + "\n";
			else
				KQLOG.C(16, traceString.toString());
		} else
			return "";

		return null;
	}

	/**
	 * Traces query of current DBCsubtask if tracing is on.
	 */
	public static void traceQuery(DALSubTask task) {
		// The trace buffer is created on the first call even when level 32 is off.
		if (task.getTraceQuery() == null) {
			DBString trace = new DBString(DALTask.INIT_LENGTH_QUERY);
			task.setTraceQuery(trace);
		}
		
		if (!KQLOG.isLoggingC(32))
			return;

		// Types 3000 and 3001 log the task's own query; 3004 and 4000 to 4005 log nothing; every
		// other type runs the builder with the trace flag on and logs the trace buffer.
		switch (task.getAccessType()) {
		case 3000:
		case 3001:
			KQLOG.C(32, task.getQuery().toString());
			break;
		case 3004:
		case 4000:
		case 4001:
		case 4002:
		case 4003:
		case 4004:
		case 4005:
			break;
		default:
			task.setTrace(true);
			queryBuilder.getQuery(task);
			task.setTrace(false);

			// trace query
			KQLOG.C(32, task.getTraceQuery().toString());
			break;
		}
	}

	/**
	 * Traces number of records in ResultSet if tracing is ON
	 */
	public static void traceResult(DALSubTask task) {
		if (!KQLOG.isLoggingC(8))
			return;

		DBString traceString = new DBString(100);
		traceString.setAppendPos(0);

		// Group 1 logs the record count and group 2 the modified count. Group 3 logs the count
		// except for 3003, group 4 only for 4004, and group 5 only for 5002, where it logs whether
		// the table was found. Anything else returns without logging.
		switch (task.getAccessGroup()) {
		case 1:
			traceNrRecs(traceString, task);
			break;
		case 2:
			traceString.append("Nr of affected records: " +
					   task.getNrModifiedRecords() + " " + MvxJob.sidToString(task.getSessionID()));
			break;
		case 3:
			switch (task.getAccessType()) {
			case 3003:
				return;
			default:
				traceNrRecs(traceString, task);
				break;
			}
			break;
		case 4:
			switch (task.getAccessType()) {
			case 4004:
				traceNrRecs(traceString, task);
				break;
			default:
				return;
			}
			break;
		case 5:
			switch (task.getAccessType()) {
			case 5002:
				if (task.isOk())
					traceString.append("Table '" + task.getTable()
							+ "' found " + MvxJob.sidToString(task.getSessionID()));
				else
					traceString.append("Table '" + task.getTable()
							+ "' not found " + MvxJob.sidToString(task.getSessionID()));
				break;
			default:
				return;
			}
			break;
		default:
			return;
		}

		KQLOG.C(8, traceString.toString());
	}

	/**
	 * Appends the returned record count and the session id to the caller's buffer; the caller does
	 * the logging.
	 */
	private static void traceNrRecs(DBString traceString, DALSubTask task) {
		traceString.append("Nr of records in ResultSet: "
				+ task.getReturnedNrRecs() + " " + MvxJob.sidToString(task.getSessionID()));
	}
}
