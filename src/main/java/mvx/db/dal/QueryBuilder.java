package mvx.db.dal;

import mvx.util.DBString;

/**
 * Builds the SQL text of a subtask and its query key. One shared instance is used by all
 * threads, so it keeps no state of its own. A database vendor or builder configuration may extend
 * it (see DALObjectFactory); this base class is used when none does.
 */
public class QueryBuilder {

	/**
	 * Builds the SQL of the subtask into task.getQuery(), or with the values written as literals
	 * into task.getTraceQuery() when task.isTrace().
	 */
	public void getQuery(DALSubTask task) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Writes a key into task.getQueryKey() that is the same for all subtasks with the same SQL
	 * text (the key of the statement cache).
	 */
	public void createQueryKey(DALSubTask task) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Appends the column name of key field i of the subtask's logical file.
	 */
	public void appendKeyFieldName(int i, DALSubTask task, DBString query) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Appends the placeholder (or, when tracing, the value) of field i of a value list.
	 *
	 * @param startIndex the first parameter index of the clause
	 * @param i the field
	 * @param valueList 0 new values, 1 key values, 2 position values
	 */
	public void appendField(int startIndex, int i, int valueList, DALSubTask task, DBString query) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Appends the condition on scan field i (field index scanField, operator scanOp).
	 */
	public void appendScanField(int startIndex, int i, int scanField, char scanOp, DALSubTask task, DBString query) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Appends the value of field i of a value list as text (trace output).
	 *
	 * @param valueList 0 new values, 1 key values, 2 position values
	 */
	public void appendValue(int i, int valueList, DALSubTask task, DBString str) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Appends the scan condition with its values as text (trace output).
	 */
	public void appendScanCondTrace(DALSubTask task, DBString str) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
