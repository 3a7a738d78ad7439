package mvx.db.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import mvx.db.common.GenericDef;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Retrieves information about the database that Movex is connected to.
 */
public class DatabaseMetaData {
    private static String user = null;
    private static String password = null;
    private static String driverName = null;
    private static String standardUrl = null;
    private static String schemaPath = null;
    private static String dbType = null; 
    private static LinkedList conPool = new LinkedList();
    private static DatabaseMetaData instance = null;
    /**
     * Qualified as schema.CMNDIV and used by every connection's verify.
     */
    private static String verifySchemaTable = null; // qualified name

    protected DatabaseMetaData() {
    }
    public static DatabaseMetaData getInstance() {
        if (instance == null)
        	instance = new DatabaseMetaData();
        return instance;
    }

    public class PooledCon {
        public Connection con;
        PreparedStatement verifyPS = null;
        private HashMap prepStmts = new HashMap();
        
        private PooledCon(final Connection con) {
            this.con = con;
        }
        public PreparedStatement getPreparedStatement(final String key) {
            return (PreparedStatement) prepStmts.get(key);
        }
        /**
         * The statement stays open until close() and can be fetched again by key.
         * getPreparedStatement returns null for a key never prepared.
         */
        public PreparedStatement prepareStatement(final String key, String sqlQualified) throws SQLException {
            final PreparedStatement ps = con.prepareStatement(sqlQualified);
            prepStmts.put(key, ps);
            return ps;
        }
        public boolean verify() {
            if (con == null)
                return false;
            try {
                if (verifyPS == null) {
                    // verifySchemaTable is static, so it is resolved once and then shared by all
                    // pooled connections. It holds the first schema on schemaPath that has CMNDIV.
                    // If no schema has it, the empty result gives ".CMNDIV".
                    if (verifySchemaTable == null) {
                        final String schema = getSchemaForTable(con, schemaPath, "CMNDIV");
                        verifySchemaTable = new StringBuffer().append(schema).append(".CMNDIV").toString();
                    }
                    // "where 1 = 2" matches no rows, so this only proves the connection can still
                    // run a query, without moving data. The statement is prepared once per
                    // connection and reused on later checks.
                    verifyPS = con.prepareStatement("select * from " + verifySchemaTable + " where 1 = 2");
                }
                final ResultSet rs = verifyPS.executeQuery();
                while (rs.next())
                    ;
                rs.close();
                return true;
            } catch (SQLException sqle) {
                // Any SQL failure means the connection is unusable, and the caller then closes it.
                return false;
            }
        }
        /**
         * Errors while closing are ignored so every statement and the connection still get their
         * close call. con is set to null so a later verify returns false and a repeated close does
         * nothing.
         */
        public void close() {
            if (verifyPS != null) {
                try {
                    verifyPS.close();
                } catch (SQLException sqle) {
                }
                verifyPS = null;
            }
            final Iterator it = prepStmts.values().iterator();
            while (it.hasNext()) {
                final PreparedStatement ps = (PreparedStatement) it.next();
                try {
                    ps.close();
                } catch (SQLException sqle) {
                }
            }
            prepStmts.clear();
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException sqle) {
                }
                con = null;
            }
        }
    }
    public PooledCon getConnection() {
        return getConnection(true);
    }
    /**
     * Return a database connection. This implementation uses our own simple connection pool.
     * When all connections are in use, the pool is extended with a new connection.
     * When a connection is returned to us and our pool is full (5 connections), it will be closed.
     */
    public PooledCon getConnection(boolean verify) {
        synchronized (conPool) {
            // Two passes over the pool. If the first pass finds no usable connection, the thread
            // waits up to 50 ms for releaseConnection to notify, then tries once more. Only after
            // both passes fail is a new connection opened.
            for (int i = 0; i < 2; i++) {
                while (conPool.size() > 0) {
                    final PooledCon con = (PooledCon) conPool.removeFirst();
                    // With verify false a pooled connection is handed out unchecked. A connection
                    // that fails verify is closed and dropped, never put back.
                    if (!verify || con.verify())
                        return con;
                    con.close();
                }
                if (i == 0) {
                    try {
                        // wait releases the conPool monitor so releaseConnection can add a
                        // connection meanwhile. An interrupt just ends the wait early and the
                        // second pass runs.
                        conPool.wait(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
    
        }
        // The new connection is opened outside the synchronized block, so a slow connect does not
        // hold up other threads using the pool.
        try {
            Connection connection = null;
            // Loading the driver class lets it register with DriverManager before getConnection.
            Class.forName(driverName);
            connection = DriverManager.getConnection(standardUrl, user, password);
            return new PooledCon(connection);
        } catch (Throwable t) {
            // The message names the first missing property: driver name, then URL. Only when both
            // are set does it point to connect settings or the classpath. Throwable also covers a
            // driver class that cannot be loaded.
            String error = null;
            if (driverName == null || driverName.equals("")) {
                error = "Property 'db.con.metadatadrivername' is missing in MOVEX.properties";
            } else if (standardUrl == null || standardUrl.equals("")) {
                error = "Property 'db.con.url' is missing in MOVEX.properties";
            } else {
                error = "SQLConnection failed. Check the following MOVEX properties: db.con.metadatadrivername [" + driverName + "]  db.con.url [" + standardUrl + "]  db.con.user [" + user + "]  db.con.password. " + "Also make sure the specified driver is present in the classpath.";
            }
            error = "mvx.db.metadata.DatabaseMetaData: " + error;
            KQLOG.E(error);
            throw new RuntimeException(FNDMessage.FND0037(error), t);
        }
    }
    public void releaseConnection(final PooledCon con) {
        try {
            // A null, already closed or unreadable connection is not pooled. It is simply
            // forgotten.
            if (con == null || con.con == null || con.con.isClosed()) // closed
                return;
        } catch (SQLException sqle) {
            return;
        }
        synchronized (conPool) {
            // At most 5 idle connections are kept. addFirst here together with removeFirst in
            // getConnection makes the most recently released connection the next one reused.
            if (conPool.size() < 5) {
                conPool.addFirst(con);
                // Wakes threads waiting in getConnection's first pass.
                conPool.notifyAll();
                return;
            }
        }
        con.close(); // pool is full, close the one passed in
	}

    /**
     * Position of TABLE_SCHEM in the getSchemas result.
     */
    private final int S_NAME = 1;

    /** Set to true if the database used is case-insensitive */
    private static boolean caseInsensitive = false;
    /** Set to true until the first time caseInsensitive is set. */
    private static boolean setCaseInsensitive = true;

    /** JDBC Table field numbers:  
     *  - only fields actually used in code are specified here */
    private static final int T_TABLE_NAME = 3;

    /** JDBC Columns field numbers: 
     *  - only fields actually used in code are specified here */
    private static final int C_SCHEMA = 2;
    /**
     * Positions in the getColumns result: COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS.
     * TABLE_SCHEM is 2 there and also in getTables.
     */
    private static final int C_COLUMN = 4;
    private static final int C_TYPE = 5;
    private static final int C_LENGTH = 7;
    private static final int C_NR_OF_DECS = 9;

    /** JDBC Indexinfo field numbers:
     *  - only fields actually used in code are specified here */
    private static final int I_TABLE_CAT = 1;
    private static final int I_TABLE_SCHEMA = 2;
    /**
     * Positions in the getIndexInfo result: NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, TYPE,
     * COLUMN_NAME, ASC_OR_DESC.
     */
    private static final int I_NON_UNIQUE = 4;
    private static final int I_INDEX_SCHEMA = 5;
    private static final int I_INDEX_NAME = 6;
    private static final int I_INDEX_TYPE = 7;
    private static final int I_KEY = 9;
    private static final int I_SORT = 10;

    /**
     * Stays 1 unless the database type is ORACLE.
     */
    private static int bytesPerChar = 1;

	static {
	    if(user == null) {
	    	MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
	        user = mdir.getDbConUser();
	        password = mdir.getDbConPassword();
	        driverName = mdir.getDbMetadataDriverName();
	        standardUrl = mdir.getDbUrl();
	        dbType = mdir.getDbType();
	        if (dbType.toUpperCase().equals("ORACLE"))
	        	bytesPerChar = mdir.getDbTableBytesPerChar();
	        schemaPath = mdir.getDbLibraryList();
	    }
	}

    /**
     * Returns true if the specified schema is available in the database.
     * The metadata used to determine this is implementation (and database) dependent.
     */
    public boolean schemaExists(String schema) {
        boolean found = false;

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	        ResultSet rs = dbmd.getSchemas();
	        while (rs.next()) {
	        	// Schema names are compared after trimming.
	        	String s = rs.getString(S_NAME).trim(); 
			    if (!schema.equals(s))
			        continue;
	            if (KQLOG.isLoggingC(8))
	            	KQLOG.C("DatabaseMetaData: Schema " + schema + " exists");
	        	found = true;
	        	break;
			}
	        rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0038(schema), t);
		} finally {
			releaseConnection(pcon);
		}

        return found;
    }
    /**
     * Returns a list of all schemas available in the database.
     */
    public ArrayList getAllSchemas() {
        ArrayList schemas = new ArrayList();

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	        ResultSet rs = dbmd.getSchemas();
	        while (rs.next()) {
	        	String schema = rs.getString(S_NAME).trim(); 
			    schemas.add(schema);
			}
	        rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0039(), t);
		} finally {
			releaseConnection(pcon);
		}

        return schemas;
    }
    
    /**
     * Returns the first schema from the given schemalist that contains the specified table.
     */
    public String getSchemaForTable(String schemaPath, String table) {
		PooledCon pcon = null;
		try {
			pcon = getConnection();
			return getSchemaForTable(pcon.con, schemaPath, table);
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0040(schemaPath, table), t);
		} finally {
			releaseConnection(pcon);
		}
    }
    private String getSchemaForTable(Connection con, String schemaPath, String table) throws SQLException {
        // Schemas may be separated by spaces or commas. The first one holding the table wins, and
        // "" means none does.
        StringTokenizer tok = new StringTokenizer(schemaPath, " ,");
        while (tok.hasMoreElements()) {
            String schema = (String) tok.nextElement();
            if (tableExists(con, schema, table))
                return schema;
        }
        return "";
    }
    /**
     * Returns true if the specified table exists in the specified schema.
     * The metadata used to determine this is implementation (and database) dependent.
     */
    public boolean tableExists(String schema, String table) {
		PooledCon pcon = null;
		try {
			pcon = getConnection();
			return tableExists(pcon.con, schema, table);
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0040(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}
    }
    private boolean tableExists(Connection con, String schema, String table) throws SQLException {
        boolean found = false;
        java.sql.DatabaseMetaData dbmd = con.getMetaData();
        // Case sensitivity is probed once, on the first connection used, and kept for the class.
        // If the database reports that it stores identifiers in lower, mixed or upper case, schema
        // names are compared ignoring case.
        if (setCaseInsensitive) {
            caseInsensitive =   dbmd.storesLowerCaseIdentifiers()
                                || dbmd.storesMixedCaseIdentifiers()
                                || dbmd.storesUpperCaseIdentifiers();
            setCaseInsensitive = false;
        }
        // Schema and table are JDBC LIKE patterns, so an underscore matches any character and rows
        // from other schemas can come back. Only the schema is checked again below.
        ResultSet rs = dbmd.getTables(null, schema, table, new String [] {"TABLE"} );
        while (rs != null && rs.next()) {
            String _schema = rs.getString(C_SCHEMA);
		    if ((caseInsensitive) ? !_schema.equalsIgnoreCase(schema) : !_schema.equals(schema)) {
			} else {
	            if (KQLOG.isLoggingC(8))
	            	KQLOG.C("DatabaseMetaData: Table " + table + " exists in schema " + schema);
			    found = true;
                break;
			}
        }
        rs.close();
        return found;
    }
    /** Returns the names of all tables available in the specified schema. */
    public ArrayList getTablesInSchema(String schema) {
		ArrayList list = new ArrayList();

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	        // Unlike tableExists, the schema is compared case-sensitively here.
	        ResultSet rs = dbmd.getTables(null, schema, null, new String [] {"TABLE"} );
	        while (rs != null && rs.next()) {
	            String _schema = rs.getString(C_SCHEMA);
	            if (!_schema.equals(schema))
	                continue;
	            String table = rs.getString(T_TABLE_NAME);
			    list.add(table);
			}
	        rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0041(schema), t);
		} finally {
			releaseConnection(pcon);
		}

        return list;
    }

	/**
	 * Returns the column metadata of the specified table.
	 * Underlying implementation differs depending on db type.
	 */
	public TableView getTableMetaData(String schema, String table) {
		// Matched exactly and case-sensitively, unlike the ORACLE check at load time.
		if (dbType.equals("UDB400")) {
			return getTableMetaData2(schema, table);
		} else {
			return getTableMetaData1(schema, table);
		}
	}
    
    /**
     * Returns the column metadata of the specified table.
     * The metadata used to determine this is implementation (and database) dependent.
     * <p>
     * The table must exist in the specified schema.
     */
    private TableView getTableMetaData1(String schema, String table) {
        TableView iv = null;

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	        // Patterns may match other schemas, hence the exact schema check. Returns null when no
	        // column matches, for example when the table does not exist.
	        ResultSet rs = dbmd.getColumns(null, schema, table, null);
			while (rs != null && rs.next()) {
			    String _schema = rs.getString(C_SCHEMA);
			    if (!_schema.equals(schema))
			        continue;
			    String column = rs.getString(C_COLUMN);
			    int type = rs.getInt(C_TYPE);
			    switch (type) {
				    case java.sql.Types.VARBINARY:
				    case java.sql.Types.BINARY:
				    case java.sql.Types.BLOB:
				        type = 3; // bytes
				        break;
				    // The following is plain SQL, so we assume only alpha.
				    case java.sql.Types.LONGVARCHAR:
				    case java.sql.Types.CHAR:
				    case java.sql.Types.VARCHAR:
				    case java.sql.Types.CLOB:
				        type = 0; // alpha
				        break;
				    case java.sql.Types.NUMERIC:
				    case java.sql.Types.DECIMAL:
				        type = 1; // binary
				        break;
					default:
						type = -1; // unsupported type
				}
			    int length = rs.getInt(C_LENGTH);
			    int nrOfDecs = rs.getInt(C_NR_OF_DECS);
			    if (iv == null) {
			        iv = new TableView(table, schema);
			    }

			    // Alpha columns: e.g. size 30 with bytesPerChar 3 gives length 10 and byteSize 20.
			    // Numeric columns: precision 15 gives 15/2+1 = 8 bytes. Bytes and unsupported
			    // types keep their length.
			    int byteSize = 0;
			    if (type == 0) {
			        length = length / bytesPerChar;
			        byteSize = length * 2;
			    } else if (type == 1) {
			        byteSize = length / 2 + 1;
			    } else {
			        byteSize = length;
			    }
				iv.addColumn(column, type, length, nrOfDecs, byteSize, "");
			}
			rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0042(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}

        return iv;
    }
    
	/**
	 * Version of get table meta to handle UDB400.
	 */
	private TableView getTableMetaData2(String schema, String table) {
        TableView iv = null;

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        Statement statement = con.createStatement();
	        try {
	        // No rows are read. Only the result set metadata is used. Unlike getTableMetaData1,
	        // BLOB and CLOB fall to -1 here. Returns null for a table without columns.
	        ResultSet resultSet = statement.executeQuery("SELECT * FROM " + schema + "." + table + " WHERE 1=2");
	        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			int columns = resultSetMetaData.getColumnCount();
			for (int c = 1; c <= columns; c++) {
			    String column = resultSetMetaData.getColumnName(c);
				int type = resultSetMetaData.getColumnType(c);
			    switch (type) {
				    case java.sql.Types.VARBINARY:
				    case java.sql.Types.BINARY:
				        type = 3; // bytes
				        break;
				    // The following is plain SQL, so we assume only alpha.
				    case java.sql.Types.LONGVARCHAR:
				    case java.sql.Types.CHAR:
				    case java.sql.Types.VARCHAR:
			        type = 0; // alpha
			        break;
				    case java.sql.Types.NUMERIC:
				    case java.sql.Types.DECIMAL:
			        type = 1; // binary
			        break;
					default:
						type = -1; // unsupported type
				}
				// Alpha columns take the display size, all others the precision.
				int length = (type == 0 ?  resultSetMetaData.getColumnDisplaySize(c) : resultSetMetaData.getPrecision(c));
				int nrOfDecs = resultSetMetaData.getScale(c);
				if (iv == null) {
					iv = new TableView(table, schema);
				}
				int byteSize = 0;
				if (type == 0) {
				    length = length / bytesPerChar;
				    byteSize = length * 2;
				} else if (type == 1) {
				    byteSize = length / 2 + 1;
				} else {
				    byteSize = length;
				}
				iv.addColumn(column, type, length, nrOfDecs, byteSize, "");
			}
			resultSet.close();
			} finally {
			statement.close();
			}
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0042(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}

		return iv;
	}

    /** Get selection indexes associated with table.
     *  Retrieve selection info and define form */
    public List getSorOpt(String schema, String table, GenericDef def) {
		List indexes = new ArrayList();

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
		    PreparedStatement statement = con.prepareStatement("select * from "+ schema + ".CSYSOR "
				                                     + "where CISTAT = '20'"
				                                     + " and CIFILE = ?");
		    try {
		    statement.setString(1, table);

	        //select each record for this file. only include external selection indexes
	
		    ResultSet rs = statement.executeQuery();
	        while (rs!= null && rs.next()) {
	            StringBuffer types  = null;
	            List fields         = null;
	            List operators      = null;
	            List  values         = null;
	            
	            // assign index name
	            String name = rs.getString("CISOPT");

	            //save only if not a logical file
	            if ( def.getLFNumber(name) == -1 ) {
	                //create new index
	                IndexView iv = new IndexView();
	                iv.setSchema(schema);
	                iv.setName(name);
	                
	                // add company key
	                for (int i = 0; i < def.getNrOfFields(0); i++) {
	                    // The first format-0 field whose name from the third character on is CONO
	                    // becomes the leading key, e.g. MMCONO.
	                    if (def.getFieldName(i,0).substring(2).equals("CONO")) {
	                        iv.addKey(def.getFieldName(i,0), true, "");
	                        break;
	                    }
	                }
	                
	                // add div obj or org
	                if (table.equals("MMOPLP")) {
	                    iv.addKey("ROFACI", true, "");
	                } else if (table.equals("MWOHED")) {
	                   iv.addKey("VHFACI", true,  "");
	                } else if (table.equals("MHDISH")) {
	                   iv.addKey("OQINOU", true, "");
	                }
	
	                //add each key as index key   
	                for (int i = 1; i < 16; i++) {
	                    // Key columns are CIKEY1..CIKEY9 and then CIKE10..CIKE15. The first blank
	                    // key ends the list.
	                    String keyName = (i<10 ? "CIKEY"+i : "CIKE"+i);
	                    String descName = (i<10 ? "CIDSC"+i : "CIDS"+i);
	                    String colName = rs.getString(keyName);
	                    if ( colName == null || colName.trim().length() == 0) {
	                        break;
	                    }
	                    iv.addKey(colName, rs.getInt(descName), null);
	                }
	
	
	                //create selection criteria types, fields, op, values for select cmd
	                for (int i = 1; i < 7; i++) {
	                    String typeColName = "CISEL" + i;
	                    String fieldColName = "CISOK" + i;
	                    String operatorColName = "CIOPR" + i;
	                    String valueColName = "CIVAL" + i;
	                    String fieldName = rs.getString(fieldColName);
	                    // Up to six criteria are read, and the first blank field ends them. The
	                    // lists are created only when a criterion exists, so without any no field
	                    // expression is set.
	                    if (fieldName == null || fieldName.trim().length() == 0) {
	                        break;
	                    }
	                    if ( fields == null ) {
	                        fields = new ArrayList();
	                        values = new ArrayList();
	                        operators = new ArrayList();
	                        types = new StringBuffer();
	                    }
	                    fields.add(fieldName.trim());
	                    values.add(rs.getString(valueColName).trim());
                        operators.add(rs.getString(operatorColName).trim());
	                    String typeStr = rs.getString(typeColName).trim();
	                    // A blank type becomes a space so that type i still lines up with field,
	                    // operator and value i.
	                    types.append( typeStr.length() == 0 ? " " : typeStr);
	                }
	                
	                // add selection criteria to index
	                if ( fields != null ) {
	                    char [] typesArray = types.toString().toCharArray();
	                    String [] fieldsArray = (String[])fields.toArray(new String[fields.size()]);
	                    String [] valuesArray = (String[])values.toArray(new String[values.size()]);
	                    String [] operatorsArray = (String[])operators.toArray(new String[operators.size()]);
	                    String selectOmit = def.getSelectOmitSql(typesArray, fieldsArray, operatorsArray, valuesArray);
	                    iv.setFieldExpression(selectOmit);
	                }
	                indexes.add(iv);
	            }	
	        }
			rs.close();
		    } finally {
		    statement.close();
		    }
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0043(schema, table), t);
		} finally {
			releaseConnection(pcon);
		}

		return indexes;
	}
	
    /**
     * Returns a list of all indexes for the specified table.
     * The metadata used to determine this is implementation (and database) dependent.
     * <p>
     * Keys are added in the right order.
     * Indexes are added in random order (scrambled by metadata, most likely).
     */
    public ArrayList getIndexesForTable(String tableSchema, String table)  {
        ArrayList list = new ArrayList();

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	        // unique=false asks for all indexes, not only unique ones.
	        ResultSet rs = dbmd.getIndexInfo(null, tableSchema, table, false, false);
			while (rs != null && rs.next()) {
				String currentIndex = rs.getString(I_INDEX_NAME);
				String indexSchema = evaluateIndexSchema(rs, table);
			    // getIndexInfo returns one row per key column, so each name is added once.
			    if (currentIndex != null && tableSchema.equals(indexSchema) && !list.contains(currentIndex))
				    list.add(currentIndex);
			}
	        rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0044(tableSchema, table), t);
		} finally {
			releaseConnection(pcon);
		}

        return list;
    }

    /**
     * Returns true if the specified index exists.
     * The metadata used to determine this is implementation (and database) dependent.
     * <p>
     * The subject table and index must exist in the specified schemas.
     */
    public boolean indexExists(String schema, String table, String indexSchema, String index) {
        boolean found = false;

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	
	        ResultSet rs = dbmd.getIndexInfo(null, schema, table, false, false);
			while (rs != null && rs.next()) {
				// Both names are compared exactly here, while getIndexMetaData compares the index
				// schema ignoring case.
				if ((evaluateIndexSchema(rs, table)).equals(indexSchema)
						&& (rs.getString(I_INDEX_NAME)).equals(index)) {
				    found = true;
				    break;
				}
			}
	        rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0045(schema, table, indexSchema, index), t);
		} finally {
			releaseConnection(pcon);
		}

        return found;
    }

    /** Set proper compare parameters.
     *  These are used to decide whether to delete existing index prior to applying
     *  new index def.
     */
    protected void setCompareParameters(IndexView view) {
        // Subclasses may override to use other compare settings.
        view.setCompareParameters(true,16);
    }
    
    /**
     * Returns the specified index specification.
     * The metadata used to determine this is implementation (and database) dependent.
     * <p>
     * The subject table and index must exist in the specified schemas.
     */
    public IndexView getIndexMetaData(String tableSchema, String table, String indexSchema, String index) {
        IndexView iv = null;

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();

	        ResultSet rs = dbmd.getIndexInfo(null, tableSchema, table, false, false);
			while (rs != null && rs.next()) {
				String currentIndex = rs.getString(I_INDEX_NAME);
			    // Rows without an index name, such as JDBC statistic rows, are skipped.
			    if (currentIndex == null)
			        continue;
				String currentIndexSchema = evaluateIndexSchema(rs, table);
				String key = rs.getString(I_KEY);
				String sorting = rs.getString(I_SORT);
				// A missing sort order counts as ascending.
				boolean accending = (sorting == null || sorting.equals("A"));
				boolean unique = !rs.getBoolean(I_NON_UNIQUE);
				if (currentIndex.equals(index) 
					    && currentIndexSchema.toLowerCase().equals(indexSchema.toLowerCase())) {
				    if (iv == null) {
				        // Uniqueness and the select/omit expression come from the first matching
				        // row only.
				        iv = new IndexView(indexSchema, index);
				        setCompareParameters(iv);
				        iv.setFieldExpression(getSelectOmit(indexSchema, index));
				        iv.setUnique(unique);
				    }
				    iv.addKey(key, accending, "");
			    } else {
			        if (iv != null)
			            break; // We assume index keys are together. Index found and indexkeys processed.
			    }
			}
	        rs.close();
		} catch (Throwable t) {
			throw new RuntimeException(FNDMessage.FND0046(tableSchema, table, indexSchema, index), t);
		} finally {
			releaseConnection(pcon);
		}

        return iv;
    }

    /**
     * Returns all index indexes for the specified table.
     * The metadata used to determine this is implementation (and database) dependent.
     * <p>
     * The subject table must exist in the specified schema.
     * Keys are added in the right order.
     * Indexes are added in random order.
     */
    public ArrayList getIndexesMetaData(String tableSchema, String table) {
        ArrayList list = new ArrayList();

		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
	        java.sql.DatabaseMetaData dbmd = con.getMetaData();
	
	        ResultSet rs = dbmd.getIndexInfo(null, tableSchema, table, false, false);
			String currentIndex = "";
			IndexView iv = null;
			while (rs != null && rs.next()) {
			    // Statistic rows describe the table, not an index.
			    if (rs.getShort(I_INDEX_TYPE) == java.sql.DatabaseMetaData.tableIndexStatistic)
			        continue;
				String index = rs.getString(I_INDEX_NAME);
				String indexSchema = evaluateIndexSchema(rs, table);
				String key = rs.getString(I_KEY);
				if (!indexSchema.equals(tableSchema))
				    continue;
				boolean ascending = true;
				String sort = rs.getString(I_SORT);
				if (sort != null)
				    ascending = sort.equals("A");
				boolean unique = !rs.getBoolean(I_NON_UNIQUE);
				// A new IndexView starts only when the name changes from the previous row. If one
				// index name came back in two separate runs of rows, it would yield two entries.
				if (!currentIndex.equals(index)) {
				    currentIndex = index;
				    iv = new IndexView(indexSchema, index);
				    iv.setFieldExpression(getSelectOmit(indexSchema, index));
				    setCompareParameters(iv);
				    iv.setUnique(unique);
				    list.add(iv);
			    }
			    iv.addKey(key, ascending, "");
			}
	        rs.close();
		} catch (SQLException t) {
			throw new RuntimeException(FNDMessage.FND0047(tableSchema, table), t);
		} finally {
			releaseConnection(pcon);
		}

        return list;
    }

    /**
     * Return index schema if it is not the same as the table name (Sql Server)
     * Index schema - refers to the index name - sometimes shown in JDBC to be the same as the table name.
     * Table schema - refers to the schema, like owner or user or library.
     */
    private String evaluateIndexSchema(ResultSet rs, String table) throws SQLException {
        String indexSchema = rs.getString(I_INDEX_SCHEMA);
        // A qualifier that is the catalog of the table (MariaDB: "def") names no schema.
        if (indexSchema != null && indexSchema.equals(rs.getString(I_TABLE_CAT)))
            indexSchema = null;
        return evaluateIndexSchema(indexSchema, rs.getString(I_TABLE_SCHEMA), table);
    }

    private String evaluateIndexSchema(String indexSchema, String tableSchema, String table) {
        // e.g. index schema MITMAS reported for table MITMAS is replaced by the table schema. A
        // null index schema is replaced the same way.
        return ((indexSchema == null || indexSchema.equals(table)) ? tableSchema : indexSchema);
    }

    /**
     * Returns no expression here. Subclasses may override to supply one.
     */
    protected String getSelectOmit(String schema, String name) {
        return null;
    }

    /**
     * Any failure, including one that is not an SQL error, is rethrown with the SQL text. The
     * connection always goes back to the pool.
     */
    protected void execute(String sql) {
		PooledCon pcon = null;
		try {
			pcon = getConnection();
			Connection con = pcon.con;
		    execute(sql, con);
		} catch (Throwable t) {
			throw new RuntimeException(FNDMessage.FND0048(sql), t);
		} finally {
			releaseConnection(pcon);
		}
	}

    protected void execute(String sql, Connection connection) throws SQLException	{
        if (KQLOG.isLoggingC(32))
            KQLOG.C("DatabaseMetaData: " + sql);
        Statement stat = connection.createStatement();
        try {
            stat.execute(sql);
        } catch (SQLException e) {
            stat.close();
            throw e;
        }
        stat.close();       
    }    
    
    protected ResultSet executeQuery(String sql, Statement stat) throws SQLException {
        if (KQLOG.isLoggingC(32))
            KQLOG.C("DatabaseMetaData: " + sql);
	    return stat.executeQuery(sql);
	}


    /** Test harness comparing and timing the two table metadata implementations. */
    public static void main(String[] args) {
    	DatabaseMetaData d = new DatabaseMetaData();
    	
    	String schema = "MVX____R";
    	String table = "MITMAS";
    	
    	TableView t2 = d.getTableMetaData2(schema, table);
    	// getTableMetaData dispatches on dbType. On UDB400 both timings run getTableMetaData2.
    	TableView t1 = d.getTableMetaData(schema, table);
    	
    	System.out.println("Equals: " + t1.equals(t2));
    	
    	long now = System.currentTimeMillis();
    	int nrTests = 2;
    	for(int i = 0; i < nrTests; i++) {
    		d.getTableMetaData(schema, table);
    	}
    	
    	double time = (double)(System.currentTimeMillis() - now) / nrTests;
    	System.out.println("type 1: " + time + " ms");
    	
    	now = System.currentTimeMillis();
    	for(int i = 0; i < nrTests; i++) {
    		d.getTableMetaData2(schema, table);
    	}
    	
    	time = (double)(System.currentTimeMillis() - now) / nrTests;
    	System.out.println("type 2: " + time + " ms");
    }

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/21 $";    
}
