package mvx.db.dal;

/**
 * Executes one subtask on a DBResource: gets the statement handle for the subtask's query key,
 * binds the values, runs it and stores the result in the subtask. A database vendor may extend
 * it (see DALObjectFactory).
 */
public class TaskExecutor {

	public void execute(DBResource resource, DALSubTask task) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
