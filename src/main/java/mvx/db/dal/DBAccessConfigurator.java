package mvx.db.dal;

/**
 * Chooses how a subtask is run: its DB access strategy (0 statement, 1 prepared statement,
 * 2 stored procedure). A database vendor may extend it (see DALObjectFactory).
 */
public class DBAccessConfigurator {

	public void setAccessStrategy(DALSubTask task) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
