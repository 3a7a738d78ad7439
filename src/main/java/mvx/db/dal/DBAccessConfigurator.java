package mvx.db.dal;

/**
 * Chooses how a subtask is run: its DB access strategy (0 statement, 1 prepared statement,
 * 2 stored procedure). A database vendor may extend it (see DALObjectFactory).
 * <p>
 * The caller's own SQL (3000, 3001) runs as a statement; everything else as a prepared
 * statement. Stored procedures are not used.
 */
public class DBAccessConfigurator {

	public void setAccessStrategy(DALSubTask task) {
		switch (task.getAccessType()) {
			case 3000:
			case 3001:
				task.setDBAccessStrategy(DBHandle.STMT);
				break;
			default:
				task.setDBAccessStrategy(DBHandle.PREP_STAT);
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.DBAccessConfigurator", version);
	}
}
