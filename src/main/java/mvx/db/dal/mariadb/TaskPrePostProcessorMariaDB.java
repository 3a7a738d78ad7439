package mvx.db.dal.mariadb;

import java.util.HashMap;

import mvx.db.dal.DALObjectFactory;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.TaskPrePostProcessor;

/**
 * The task pre- and post-processing for MariaDB (DALProperties.getDBVendor() "MariaDB"). An open
 * query file copied to a temporary table (OQF_TT) uses a temporary table of the connection,
 * named after the MDB and logical file, in the schema of the table read.
 */
public class TaskPrePostProcessorMariaDB extends TaskPrePostProcessor {

	static {
		fatTables = new HashMap();
		DALObjectFactory.registerClass("mvx.db.dal.mariadb.TaskPrePostProcessorMariaDB", "$Revision: /main/DEV_12/SP_12.4.6/1 $");
	}

	/**
	 * schema.TMP&lt;mdb&gt;_&lt;lf&gt; (without schema when the table has none).
	 */
	protected String getTmpTableName(DALSubTask task) {
		String table = task.getTable();
		int p = table == null ? -1 : table.indexOf('.');
		String schema = p > 0 ? table.substring(0, p + 1) : "";
		return schema + "TMP" + task.getMDB() + "_" + task.getLF();
	}

	protected void setTmpTable(DALSubTask task) {
		task.setTable(getTmpTableName(task));
	}
}
