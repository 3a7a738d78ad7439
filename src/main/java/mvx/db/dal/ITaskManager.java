package mvx.db.dal;

/**
 * Runs a <code>DALTask</code> against the database (TaskManager implements it; sessions and the
 * transactor hold one).
 */
public interface ITaskManager {

	/**
	 * Executes all subtasks of the task.
	 *
	 * @param task the task with its subtasks
	 * @return true if the task succeeded; with exactly one subtask this is that subtask's result
	 */
	public boolean exec(DALTask task);
}
