package mvx.db.dal;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.util.DBString;

/**
 * Builds the SQL text of a subtask and its query key. One shared instance is used by all
 * threads, so it keeps no state of its own. A database vendor or builder configuration may extend
 * it (see DALObjectFactory); this base class is used when none does.
 * <p>
 * Values are placeholders bound by ParamBinder/KeyBinder (LIKE patterns are written as literals,
 * KeyBinder does not bind them); when the subtask is traced the values are written as literals
 * into the trace query instead. Tables come schema qualified from the callers. The SQL per
 * access group: 1 SELECT (aggregate for 1010) ordered by the keys of the logical file, 2 UPDATE,
 * INSERT, DELETE, 3 the caller's SQL (3000-3002, the insert into the temporary table 6009) or
 * a read of the OQF temporary table, 5 existence checks, 6 DDL. Group 4 runs no SQL.
 */
public class QueryBuilder {

	/** The column added to an OQF temporary table, numbering its rows. */
	public static final String ID_COLUMN = "ID";

	/** The table the schema check (5001) creates and its dependent 6002 drops again. */
	public static final String LIBTST_COLUMNS = "(LTTEST CHAR(1))";

	protected KeyBuilder keyBuilder = (KeyBuilder) DALObjectFactory.getClass(
			"mvx.db.dal", "KeyBuilder", DALProperties.getKeyBuilderConfig());

	public QueryBuilder() {
		keyBuilder.init(this);
	}

	/**
	 * Builds the SQL of the subtask into task.getQuery(), or with the values written as literals
	 * into task.getTraceQuery() when task.isTrace().
	 */
	public void getQuery(DALSubTask task) {
		if (task.isTrace()) {
			DBString trace = task.getTraceQuery();
			if (trace == null) {
				trace = new DBString(DALTask.INIT_LENGTH_QUERY);
				task.setTraceQuery(trace);
			}
			trace.setAppendPos(0);
			switch (task.getAccessGroup()) {
				case 1:
				case 2:
					build(task, trace);
					break;
				default:
					// No values to show: the trace is the SQL itself.
					task.setTrace(false);
					getQuery(task);
					task.setTrace(true);
					trace.append(task.getQuery().toString());
			}
			return;
		}
		if (task.isQueryBuilt())
			return;
		build(task, task.getQuery());
		task.setQueryBuilt(true);
	}

	/**
	 * Writes a key into task.getQueryKey() that is the same for all subtasks with the same SQL
	 * text (the key of the statement cache): the access type, the wanted number of records (set
	 * on the statement, not in the SQL) and the SQL text.
	 */
	public void createQueryKey(DALSubTask task) {
		getQuery(task);
		DBString key = task.getQueryKey();
		key.setAppendPos(0);
		key.append(task.getAccessType()).append(':').append(task.getWantedNrRecs()).append(':');
		key.append(task.getQuery().toString());
	}

	/**
	 * Appends the column name of key field i of the subtask's logical file.
	 */
	public void appendKeyFieldName(int i, DALSubTask task, DBString query) {
		query.append(column(task.getDef().getKeyPtr(task.getLF(), i), task));
	}

	/**
	 * The column of field f of the subtask's logical file: qualified by its table in a join read,
	 * the field of the current record format in a multi-format read (null when that has none).
	 */
	protected String column(int f, DALSubTask task) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		if (isJoinRead(task))
			return def.getTableNameForField(f, lf) + "." + def.getFieldName(f, lf);
		if (task.getAccessGroup() == 1 && task.isMOPAccess())
			return def.getnRFFieldName(f, lf, task.getCurrentRF());
		return def.getFieldName(f, lf);
	}

	/**
	 * A read of a join lf from its tables (in OQF mode 2 it reads the temporary table instead);
	 * KeyBuilder goes on from the WHERE of the join conditions with AND.
	 */
	protected static boolean isJoinRead(DALSubTask task) {
		return task.getAccessGroup() == 1 && task.getOQFMode() == 0 && task.getDef().isJoinFile(task.getLF());
	}

	/**
	 * Appends the placeholder (or, when tracing, the value) of field i of a value list.
	 *
	 * @param startIndex the first parameter index of the clause
	 * @param i the field
	 * @param valueList 0 new values, 1 key values, 2 position values
	 */
	public void appendField(int startIndex, int i, int valueList, DALSubTask task, DBString query) {
		if (task.isTrace())
			appendValue(i, valueList, task, query);
		else
			query.append('?');
	}

	/**
	 * Appends the condition on scan field i (field index scanField, operator scanOp).
	 */
	public void appendScanField(int startIndex, int i, int scanField, char scanOp, DALSubTask task, DBString query) {
		String column = column(scanField, task);
		String[] values = task.getScanVals()[i];
		boolean upper = scanOp >= 'A' && scanOp <= 'G';
		query.append(upper ? "UPPER(" + column + ")" : column);
		switch (scanOp) {
			case '2':
			case 'C':
				// LIKE patterns are not bound (KeyBinder), they go into the text.
				query.append(" LIKE ");
				String pattern = "'" + ParamBinder.rTrim(values[0]).replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "''") + "'";
				query.append(upper ? "UPPER(" + pattern + ")" : pattern);
				return;
			case 'H':
				query.append(" BETWEEN ");
				appendScanValue(task, scanField, values[0], query);
				query.append(" AND ");
				appendScanValue(task, scanField, values.length > 1 ? values[1] : values[0], query);
				return;
			case 'I':
				query.append(" IN (");
				for (int j = 0; j < values.length; j++) {
					if (j != 0)
						query.append(", ");
					appendScanValue(task, scanField, values[j], query);
				}
				query.append(')');
				return;
		}
		query.append(' ').append(GenericDef.sqlOperator(scanOp)).append(' ');
		if (upper) {
			query.append("UPPER(");
			appendScanValue(task, scanField, values[0], query);
			query.append(')');
		} else {
			appendScanValue(task, scanField, values[0], query);
		}
	}

	private void appendScanValue(DALSubTask task, int field, String value, DBString query) {
		if (!task.isTrace()) {
			query.append('?');
		} else if (task.getDef().getFieldType(field, task.getLF()) == GenericDef.TYPE_CHAR) {
			query.append('\'').append(ParamBinder.rTrim(value.replace('*', '%')).replaceAll("'", "''")).append('\'');
		} else {
			query.append(value.trim());
		}
	}

	/**
	 * Appends the value of field i of a value list as text (trace output).
	 *
	 * @param valueList 0 new values, 1 key values, 2 position values
	 */
	public void appendValue(int i, int valueList, DALSubTask task, DBString str) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		byte[] rec;
		int type, length, dec, offset;
		if (valueList == 0) {
			rec = task.getNewVals() == null ? null : task.getNewVals().trim();
			type = def.getFieldType(i, lf);
			length = def.getFieldLength(i, lf);
			dec = def.getFieldNrOfDecimals(i, lf);
			offset = def.getFieldOffset(i, lf);
		} else {
			rec = valueList == 1 ? (task.getKeyVals() == null ? null : task.getKeyVals().trim())
				: (task.getPosVals() == null ? null : task.getPosVals().trim());
			type = def.getKeyType(lf, i);
			length = def.getKeyLength(lf, i);
			dec = def.getKeyNrOfDecimals(lf, i);
			offset = def.getKeyOffset(lf, i);
		}
		int byteLength = type == GenericDef.TYPE_CHAR ? length * 2 : type == GenericDef.TYPE_DECIMAL ? length / 2 + 1 : length;
		if (rec == null || offset + byteLength > rec.length) {
			str.append("?");
			return;
		}
		switch (type) {
			case GenericDef.TYPE_CHAR:
				char[] chars = new char[length];
				MvxLang.getCharsFromBytes(chars, 0, length, rec, offset);
				str.append('\'').append(ParamBinder.rTrim(new String(chars)).replaceAll("'", "''")).append('\'');
				break;
			case GenericDef.TYPE_DECIMAL:
				if (dec == 0)
					str.append(Long.toString(MvxLang.getLongFromBytes(length, rec, offset)));
				else
					str.append(Double.toString(MvxLang.getDoubleFromBytes(length, dec, rec, offset)));
				break;
			default:
				str.append("X'");
				for (int j = offset; j < offset + byteLength; j++) {
					String hex = Integer.toHexString(rec[j] & 0xFF);
					if (hex.length() == 1)
						str.append('0');
					str.append(hex);
				}
				str.append('\'');
		}
	}

	/**
	 * Appends the scan condition with its values as text (trace output).
	 */
	public void appendScanCondTrace(DALSubTask task, DBString str) {
		boolean trace = task.isTrace();
		task.setTrace(true);
		keyBuilder.appendScanFields(new DBString(5), 1, task, str);
		task.setTrace(trace);
	}

	/**
	 * Writes the SQL of the subtask into query.
	 */
	protected void build(DALSubTask task, DBString query) {
		int type = task.getAccessType();
		switch (type) {
			case 3000:
			case 3001:
			case 3002:
				// The caller's SQL is run as it is.
				if (type == 3002 && task.getWantedNrRecs() == 0)
					task.setWantedNrRecs(-1);
				if (type != 3001)
					setDefaultRSDef(task);
				return;
			case 3004:
				return;
		}
		if (task.getAccessGroup() == 6 && type == 6009) {
			// INSERT INTO tmp (fields) followed by the caller's query, in the same buffer.
			String select = query.toString();
			query.setAppendPos(0);
			query.append("INSERT INTO ").append(task.getTable()).append(" (");
			appendColumns(task, null, query);
			query.append(") ").append(select);
			return;
		}
		query.setAppendPos(0);
		switch (task.getAccessGroup()) {
			case 1:
				if (type == 1010) {
					checkSingleTable(task);
					buildAggregate(task, query);
				} else if (task.isMOPAccess()) {
					buildMOPSelect(task, query);
				} else {
					buildSelect(task, query);
				}
				break;
			case 2:
				checkSingleTable(task);
				buildUpdate(task, query);
				break;
			case 3:
				buildOQFSelect(task, query);
				break;
			case 5:
				buildDBInfo(task, query);
				break;
			case 6:
				buildDBModify(task, query);
				break;
		}
	}

	/**
	 * Joins and files of several record formats are only read.
	 */
	private void checkSingleTable(DALSubTask task) {
		if (task.isMOPAccess() || task.getDef().isJoinFile(task.getLF()))
			throw new DALException(DALTask.getAccessByName(task.getAccessType()) + " " + task.getTable()
					+ ": join and multi-format files are only read");
	}

	private void setDefaultRSDef(DALSubTask task) {
		if (task.getRSDef() == null && task.getDef() != null && !task.isTrace())
			task.setRSDef(new ResultSetDef(task.getDef(), task.getLF(), null));
	}

	/**
	 * The selected fields of the logical file (all when selection is null), comma separated. A
	 * multi-format read names each as in the logical file (NULL when the record format has no such
	 * field).
	 */
	protected void appendColumns(DALSubTask task, byte[] selection, DBString query) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfFields = def.getNrOfFields(lf);
		boolean mop = task.getAccessGroup() == 1 && task.isMOPAccess();
		boolean first = true;
		for (int i = 0; i < nrOfFields; i++) {
			if (selection != null && (i >= selection.length || selection[i] <= 1))
				continue;
			if (!first)
				query.append(", ");
			first = false;
			String column = column(i, task);
			query.append(column == null ? "NULL" : column);
			if (mop && !def.getFieldName(i, lf).equals(column))
				query.append(" AS ").append(def.getFieldName(i, lf));
		}
	}

	/**
	 * 1000-1009: SELECT fields FROM table WHERE keys ORDER BY the keys of the logical file,
	 * backwards for the reverse reads. A join lf is read FROM its tables WHERE its join
	 * conditions.
	 */
	protected void buildSelect(DALSubTask task, DBString query) {
		setDefaultRSDef(task);
		query.append("SELECT ");
		appendColumns(task, task.getSelection(), query);
		query.append(" FROM ");
		if (isJoinRead(task)) {
			GenericDef def = task.getDef();
			String[] tables = def.getJoinTables(task.getLF());
			for (int i = 0; i < tables.length; i++) {
				String inner = task.getInnerTable(i);
				query.append(i == 0 ? "" : ", ").append(inner == null ? tables[i] : inner).append(' ').append(tables[i]);
			}
			String condition = def.getJoinCondition(task.getLF());
			query.append(" WHERE (").append(condition == null ? "1 = 1" : condition).append(')');
		} else {
			query.append(task.getTable());
		}
		keyBuilder.buildKey(task);
		appendOrderBy(task, query);
	}

	/**
	 * 1000-1009 of a multi-format file: the SELECT of each record format from its table, its keys
	 * in its own names, in one UNION ALL ordered by the keys of the logical file.
	 */
	protected void buildMOPSelect(DALSubTask task, DBString query) {
		setDefaultRSDef(task);
		for (int rf = 0; rf < task.getDef().getNrOfRFs(); rf++) {
			task.setCurrentRF(rf);
			query.append(rf == 0 ? "SELECT " : " UNION ALL SELECT ");
			appendColumns(task, task.getSelection(), query);
			query.append(" FROM ").append(task.getInnerTable(rf));
			keyBuilder.buildKey(task);
		}
		task.setCurrentRF(0);
		appendOrderBy(task, query);
	}

	/**
	 * ORDER BY the keys of the logical file (as the columns of a multi-format read are named),
	 * backwards for the reverse reads.
	 */
	private void appendOrderBy(DALSubTask task, DBString query) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfKeys = def.getNrOfKeysInLF(lf);
		for (int i = 0; i < nrOfKeys; i++) {
			query.append(i == 0 ? " ORDER BY " : ", ");
			query.append(task.isMOPAccess() ? def.getKeyName(lf, i) : column(def.getKeyPtr(lf, i), task));
			if ((def.getKeySortorder(lf, i) == 1) != task.isReverseAccess())
				query.append(" DESC");
		}
	}

	/**
	 * 1010: MIN, MAX, COUNT and, for four result columns, SUM of the column.
	 */
	protected void buildAggregate(DALSubTask task, DBString query) {
		String column = task.getDef().getFieldName(task.getColIndex(), task.getLF());
		query.append("SELECT MIN(").append(column).append("), MAX(").append(column).append("), COUNT(*)");
		if (task.getRSDef() != null && task.getRSDef().getNrOfFields() > 3)
			query.append(", SUM(").append(column).append(')');
		query.append(" FROM ").append(task.getTable());
		keyBuilder.buildKey(task);
	}

	/**
	 * 2000, 2004: UPDATE table SET field = ? ... WHERE keys; 2001, 2002: INSERT of all fields;
	 * 2003: DELETE FROM table WHERE keys. The fields are those ParamBinder.bindNewParams binds.
	 */
	protected void buildUpdate(DALSubTask task, DBString query) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		int nrOfFields = def.getNrOfFields(lf);
		switch (task.getAccessType()) {
			case 2000:
			case 2004: {
				byte[] selection = task.getSelection();
				query.append("UPDATE ").append(task.getTable()).append(" SET ");
				boolean first = true;
				for (int i = 0; i < nrOfFields; i++) {
					if (selection != null && (i >= selection.length || selection[i] <= 1))
						continue;
					if (!first)
						query.append(", ");
					first = false;
					query.append(def.getFieldName(i, lf)).append('=');
					appendField(1, i, 0, task, query);
				}
				keyBuilder.buildKey(task);
				break;
			}
			case 2001:
			case 2002:
				query.append("INSERT INTO ").append(task.getTable()).append(" (");
				appendColumns(task, null, query);
				query.append(") VALUES (");
				for (int i = 0; i < nrOfFields; i++) {
					if (i != 0)
						query.append(", ");
					appendField(1, i, 0, task, query);
				}
				query.append(')');
				break;
			case 2003:
				query.append("DELETE FROM ").append(task.getTable());
				keyBuilder.buildKey(task);
				break;
		}
	}

	/**
	 * 3003: the OQF temporary table in the order it was filled; 3005: one window of it, the
	 * rows after the current first index (ParamBinder.bindIDFields binds the window).
	 */
	protected void buildOQFSelect(DALSubTask task, DBString query) {
		switch (task.getAccessType()) {
			case 3003:
			case 3005:
				setDefaultRSDef(task);
				query.append("SELECT ");
				appendColumns(task, task.getSelection(), query);
				query.append(" FROM ").append(task.getTable());
				if (task.getAccessType() == 3005)
					query.append(" WHERE ").append(ID_COLUMN).append(" > ? AND ").append(ID_COLUMN).append(" <= ?");
				query.append(" ORDER BY ").append(ID_COLUMN);
				break;
			default:
				throw new DALException(DALTask.getAccessByName(task.getAccessType()) + " has no SQL");
		}
	}

	/**
	 * 5000: a count of no rows of the table (it fails when the table is missing); 5001: creating the schema's
	 * LIBTST table (the dependent 6002 drops it); 5002, 5003: catalog queries, with the values
	 * bound by TaskExecutor.
	 */
	protected void buildDBInfo(DALSubTask task, DBString query) {
		switch (task.getAccessType()) {
			case 5000:
				// Run as an update (DBHandle.returnsResultSet), so the query gives no result.
				query.append("DO (SELECT COUNT(*) FROM ").append(task.getTable()).append(" WHERE 1=0)");
				break;
			case 5001:
				query.append("CREATE TABLE IF NOT EXISTS ").append(task.getSchema()).append(".LIBTST ").append(LIBTST_COLUMNS);
				break;
			case 5002:
				task.setRSDef(new ResultSetDef(new int[] { 0 }, new int[] { 64 }, new int[] { 0 }));
				task.setWantedNrRecs(1);
				query.append("SELECT TABLE_NAME FROM information_schema.TABLES WHERE ");
				if (task.getTable().indexOf('.') > 0)
					query.append("TABLE_SCHEMA = ? AND ");
				query.append("TABLE_NAME = ?");
				break;
			case 5003:
				query.append("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?");
				break;
		}
	}

	/**
	 * 6000-6010: DDL on task.getTable() (a library for 6004 and 6005, the OQF temporary table
	 * for 6008-6010).
	 */
	protected void buildDBModify(DALSubTask task, DBString query) {
		String table = task.getTable();
		switch (task.getAccessType()) {
			case 6000:
				if (task.getDestTable() != null) {
					query.append("CREATE TABLE ").append(task.getDestTable()).append(" LIKE ").append(table);
				} else {
					query.append("CREATE TABLE ").append(table).append(" (");
					appendColumnDefinitions(task, query);
					GenericDef def = task.getDef();
					if (def.isUnique(0) && def.getNrOfKeysInLF(0) > 0) {
						query.append(", PRIMARY KEY (");
						for (int i = 0; i < def.getNrOfKeysInLF(0); i++) {
							if (i != 0)
								query.append(", ");
							query.append(def.getKeyName(0, i));
						}
						query.append(')');
					}
					query.append(')');
				}
				break;
			case 6001:
				query.append("DELETE FROM ").append(table);
				break;
			case 6002:
				query.append("DROP TABLE ").append(table);
				break;
			case 6003:
				query.append("INSERT INTO ").append(task.getDestTable()).append(" SELECT * FROM ").append(table);
				break;
			case 6004:
				query.append("DROP DATABASE ").append(table);
				break;
			case 6005:
				query.append("CREATE DATABASE ").append(table).append(" CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
				break;
			case 6006: {
				GenericDef def = task.getDef();
				int lf = task.getLF();
				query.append(task.getUnique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ");
				query.append(getIndexName(task)).append(" ON ").append(table).append(" (");
				for (int i = 0; i < def.getNrOfKeysInLF(lf); i++) {
					if (i != 0)
						query.append(", ");
					query.append(def.getKeyName(lf, i));
					if (def.getKeySortorder(lf, i) == 1)
						query.append(" DESC");
				}
				query.append(')');
				break;
			}
			case 6007:
				query.append("DROP INDEX ").append(getIndexName(task)).append(" ON ").append(table);
				break;
			case 6008:
				query.append("CREATE OR REPLACE TEMPORARY TABLE ").append(table).append(" (");
				query.append(ID_COLUMN).append(" INT NOT NULL AUTO_INCREMENT PRIMARY KEY, ");
				appendColumnDefinitions(task, query);
				query.append(')');
				break;
			case 6010:
				query.append("DROP TEMPORARY TABLE IF EXISTS ").append(table);
				break;
		}
	}

	/**
	 * The index of a logical file: the table name (without schema) followed by the lf name.
	 */
	protected String getIndexName(DALSubTask task) {
		String table = task.getTable();
		return table.substring(table.lastIndexOf('.') + 1) + task.getDef().getLFName(task.getLF());
	}

	/**
	 * The fields of the logical file as column definitions: CHAR (VARCHAR above 255),
	 * DECIMAL, VARBINARY.
	 */
	protected void appendColumnDefinitions(DALSubTask task, DBString query) {
		GenericDef def = task.getDef();
		int lf = task.getLF();
		for (int i = 0; i < def.getNrOfFields(lf); i++) {
			if (i != 0)
				query.append(", ");
			query.append(def.getFieldName(i, lf)).append(' ');
			int length = def.getFieldLength(i, lf);
			switch (def.getFieldType(i, lf)) {
				case GenericDef.TYPE_CHAR:
					query.append(length > 255 ? "VARCHAR(" : "CHAR(").append(length).append(')');
					break;
				case GenericDef.TYPE_DECIMAL:
					query.append("DECIMAL(").append(length).append(", ").append(def.getFieldNrOfDecimals(i, lf)).append(')');
					break;
				default:
					query.append("VARBINARY(").append(length).append(')');
			}
		}
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.QueryBuilder", version);
	}
}
