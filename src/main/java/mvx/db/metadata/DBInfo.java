package mvx.db.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import mvx.db.common.GenericDef;
import mvx.db.sql.DescriptionProvider;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

public class DBInfo {
  	/**
  	* Compares that the database table and the definition have the same
  	* name and the same columns with the same types and sizes. The schema is ignored.
  	*/
  	public static boolean checkTable(String tableName) {
  		TableView tableViewDatabase = getTableViewDatabase(tableName);
  		TableView tableViewDescription = getTableViewDescription(tableName);

    	// The definition's name has any schema prefix stripped and, when no definition exists, is
    	// an empty string, so a missing definition compares unequal unless the database view's
    	// name is also empty.
    	return tableViewDatabase.equals(tableViewDescription, true);
  	}
  	
  	public static TableView getDefTable(String tableName) {
  		return getTableViewDescription(tableName);
  	}

	public static String getDefTableDescription(String tableName) {
		GenericDef def = getRecordDef(tableName);
		
		if (def == null) {
			KQLOG.I("RecordDef for table " + tableName + " does not exists");
			return "";
		}
		return def.getFileDescription();
	}
	
	public static TableView getDBTable(String tableName) {
		return getTableViewDatabase(tableName);
	}
	
	/**
	 * Returns the schema name component for the specified table name. If the 
	 * name is not qualified, the schema is identified by searching the schema path
	 * for the given table name.
	 * @param tableName the table name
	 * @return the schema name owning the table.
	 */
	public static String getSchemaNameComponent(String tableName) {
		String schema = null;
    	// Only the first dot splits the name, so "S.T" gives "S" and "A.B.C" gives "A".
    	if (tableName.indexOf('.') >= 0) {
    	    schema = tableName.substring(0, tableName.indexOf('.'));
    	} else {
			String schemapath = getSchemaPath(); 
    	    DatabaseMetaData md = DatabaseMetaData.getInstance();
    	    // An unqualified name takes the schema in which the metadata finds the table along the
    	    // cached schema path.
    	    schema = md.getSchemaForTable(schemapath, tableName);
		}
		return schema;
	}
	
	public static String getTableNameComponent(String tableName) {
    	if (tableName.indexOf('.') >= 0) {
    	    // Everything after the first dot is kept: "S.T" gives "T", "A.B.C" gives "B.C".
    	    tableName = tableName.substring(tableName.indexOf('.')+1);
    	}
		return tableName;
	}
	
	public static ArrayList getDBIndexes(String tableName) {
		DatabaseMetaData md = DatabaseMetaData.getInstance();
		return md.getIndexesMetaData(getSchemaNameComponent(tableName), getTableNameComponent(tableName));
  	}
	
  	public static IndexView getDefIndex(String tableName, String indexName) {
		IndexView defIndex = null;
  		GenericDef recordDef = DescriptionProvider.getMDB(tableName);
  		String[] lfNames = recordDef.lfNames;
  		for (int i = 0; i < lfNames.length; i++) {
  			// Index names are the table name followed by the logical file suffix, e.g. table "T"
  			// with lfNames {"10","20"} gives "T10" and "T20". Any schema prefix on tableName stays
  			// part of the name.
  			String name = tableName + lfNames[i];
  			if (name.equals(indexName)) {
  				defIndex = new IndexView(recordDef, i);
  				break;
  			}
  		}
  		if (defIndex == null) {
  		    // Fails instead of returning null when no logical file matches.
  		    throw new RuntimeException(FNDMessage.FND0049(indexName));
  		}
		return defIndex; 
  	}

  	public static ArrayList getDefIndexes(String tableName) {
  		GenericDef recordDef = DescriptionProvider.getMDB(tableName);
  		String[] lfNames = recordDef.lfNames;
  		
  		ArrayList indexes = new ArrayList();
  		for (int i = 0; i < lfNames.length; i++) {
  			IndexView defIndex = new IndexView(recordDef, i);
  			indexes.add(defIndex);
  		}
  		DatabaseMetaData dbm = DatabaseMetaData.getInstance();
		// The schema is the one where CSYSOR is found on the schema path, not the table's own
		// schema. Only the table name is stripped of its qualifier.
		List sorOptIndexes = dbm.getSorOpt(getSchemaNameComponent("CSYSOR"), getTableNameComponent(tableName), recordDef);  		
  		
  	  	// Definition indexes come first, in lfNames order, followed by the sort options.
  	  	indexes.addAll(sorOptIndexes);
  	  	
  		return indexes;
  	}

	public static int getTableRowCount(String table, String schema) {
		return 0;  			
	}
	
	/**
	 * Looks up the table in each schema of the current schema path and returns an ArrayList
	 * with one String per schema: "schema.table" where the table was found, otherwise the schema name.
	 * @param table the table name
	 * @return An ArrayList of Strings, one for each schema in the schema path.
	 */
	public static ArrayList getTablesInSchemaPath(String table) {
		ArrayList entries = new ArrayList();
		DatabaseMetaData md = DatabaseMetaData.getInstance();
		String[] schemas = getSchemaPathArray();

		for (int i=0; i<schemas.length; i++) {
			if (md.tableExists(schemas[i], table)) {
				// E.g. path "A,B" with the table only in B gives ["A", "B.T"].
				entries.add(schemas[i] + "." + table);
			} else {
				entries.add(schemas[i]);
			}
		}
		return entries;
	}
	
  	private static TableView getTableViewDatabase(String tableName) {
		DatabaseMetaData md = DatabaseMetaData.getInstance();
  		TableView tableViewDatabase = md.getTableMetaData(getSchemaNameComponent(tableName), getTableNameComponent(tableName));
 		
	    return tableViewDatabase;
  	}

	private static GenericDef getRecordDef(String tableName) {
		GenericDef recordDef = DescriptionProvider.getMDB(tableName);
		return recordDef;
	}

  	private static TableView getTableViewDescription(String tableName) {
   		if (tableName.indexOf('.') >= 0) {
    	    tableName = tableName.substring(tableName.indexOf('.')+1);
    	}
  		GenericDef recordDef = getRecordDef(tableName);
        TableView tableView =  null;
        
        if (recordDef != null) {
	  		tableView = new TableView(tableName, recordDef);
        } else {
        	KQLOG.I("RecordDef for table " + tableName + " does not exists");
	  		// A missing definition gives an empty view rather than null, so callers can compare
	  		// without a null check.
	  		tableView = new TableView();        	
        }
        
        return tableView;	
    }


	private static String schemaPath = null;
	private static String[] schemaPathArray = null;
	/**
	 * Returns the current schema search path, read once from the directory's
	 * database library list and cached.
	 * @return the current schema search path.
	 */
	private static String getSchemaPath() {
		// Read once per class load; later changes to the directory's library list are not seen.
		if (schemaPath == null) {
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
			schemaPath = mdir.getDbLibraryList();
		}
		return schemaPath;
	}
	
	private static String[] getSchemaPathArray() {
		if (schemaPathArray != null) return schemaPathArray;

		String schemaPath = getSchemaPath();
		// Splits on commas and trims each entry, e.g. "LIB1, LIB2" gives {"LIB1","LIB2"}.
		// StringTokenizer skips empty entries, so "A,,B" gives two schemas.
		StringTokenizer st = new StringTokenizer(schemaPath, ",");
		String[] arr = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String schema = st.nextToken().trim();
			arr[i++] = schema;
		}
		schemaPathArray = arr;
		return schemaPathArray;
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
