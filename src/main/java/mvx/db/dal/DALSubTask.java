/*
 * Carries the inputs and the outcome of one database access made for an owning DALTask. Each of
 * six init methods first calls clear, then fills the object for one fixed access group numbered 1
 * to 6. From the GenericDef it works out counts such as key fields and new-value fields, and it
 * parses any scan string into parallel arrays of fields, operators, values and connectors. The
 * executing code reads these through getters and writes back result rows, modified-record counts,
 * access strategy and status through setters. The query key, trace query, session and transaction
 * data are read from or written to the parent task, and subtasks can be chained as dependents that
 * receive a previous task's key, record count or result.
 */
package mvx.db.dal;

import java.lang.reflect.Field;
import java.util.ArrayList;

import mvx.db.common.GenericDef;
import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxStringTokenizer;

/**
 * Holder of parameters and result of one DB action
 */


public class DALSubTask
{
    //dependency type
    public static final int NR_RECS_DEP  = 1;
    /**
     * Values stored in depType through setIsDependent; isDependent treats any positive value as
     * dependent, and zero means the subtask stands alone.
     */
    public static final int RESULT_DEP   = 2;
    public static final int KEY_DEP      = 3;

    //access type
    private int accessType;
    //group access type
    private int accessGroup = -1;

    /**
     * Buffer created in the constructor and normally reused by resetting its append position; the
     * extended-select and modify inits may replace it with the caller's DBString object, after
     * which both refer to the same buffer.
     */
    private DBString query;

    //the owning task
    private DALTask parent;

    //the mdb where the access should be performed
    private String mdb;
    //the table where the access should be performed (in the correct schema)
    private String table;
    //if access based on a logical file (several tables) is performed,
    //this is the inner tables
    private String[] innerTables;
    //the logical file code
    private int lf;
    //current table or RF
    private int currentRF = -1;
    //the key values
    private MvxRecord keyVals;
    //the position values
    private MvxRecord posVals;
    //the new values in modifying accesses
    private MvxRecord newVals;

    //the number of key values
    private int nrOfKeyVals;
    //the number of position values
    private int nrOfPosVals;
    //the number of fields to be updated
    private int nrOfNewVals;

    //The scan string
    private String      scanString;
    //The parts of the scan
    private String[]    scanDelim;
    //The fields to be scanned
    private int[]       scanFields;
    //The values for the scan
    private String[][]  scanVals;
    //The operators for the scan
    private char []     scanOps;
    //nr of LIKE conditions in the scan
    private int nrLIKEConds;

    private boolean nullAllowed;

    //The number of wanted records in the result
    private int wantedNrRecs;
    //the current number of wanted records in the result
    private int ALWantedNrRecs;
    //The number of returned records
    private int returnedNrRecs;
    //Boolean for touch
    private boolean lock;
    //if access filter should by used, this filter. 1 included else n
    private byte[] selection;

    //The result data
    private Object[] result;

    //The position type
    private int pos;

    //the number of modified records
    private int modRecords;

    //open a result set/cursor
    private int openResultSet;
    //what OQF mode should be used
    private int oqfMode;
    //the current OQF index if in JOIN/MOP mode
    private int currentOQFIndex;

    //the user
    private String user;

    //close the open result set/cursor
    private boolean closeRS = true;
    //if there as any access, how was this done.
    private int accessStrat;

    //the definition of the accessed items
    private GenericDef def;

    //the result set definition
    private IResultSetDef resultSetDef;

    //trace this
    private boolean trace;

    private String DALMessage;

    private boolean ok;

    private boolean unique;

    private boolean clusterIndex;

    private int colCount;

    private int colIndex = -1;

    private String schema;

    private String destTable;

    private boolean list;

    private boolean tempTableAccess;

    private boolean useExtraKeys;

    /**
     * Stays null until the first dependent is added and is set back to null when the last is
     * removed, so hasDependentTask can test for null alone.
     */
    private ArrayList dependentTasks;

    private int prevTaskNrRecs;

    private boolean prevTaskResult;

    private int subIndex;

    private MvxRecord prevTaskKey;

    private boolean queryBuilt;

    /**
     * Not reset by clear, so a dependency type set before an init call survives it.
     */
    private int depType;

    //create the contained query string with the given size
    public DALSubTask(DALTask dad)
    {
        // The parent must be non-null before any init call, because clear resets the parent's
        // query key and several getters read the parent's data.
        parent = dad;
        // Initial capacity comes from DALTask.INIT_LENGTH_QUERY; later inits reuse this buffer by
        // resetting its append position rather than allocating a new one.
        query   = new DBString(DALTask.INIT_LENGTH_QUERY);
    }

    /**
     * Prepares a group 1 access: it stores key, position, scan and paging inputs, then works out
     * key and position counts, parses the scan and sizes the inner table list from def.
     */
    public void initAsSelectTask(int accessType,
                                 String mdb,
                                 GenericDef def,
                                 String table,
                                 MvxRecord keyVals,
                                 MvxRecord posVals,
                                 int lf,
                                 int pos,
                                 int numberRecs,
                                 String scan,
                                 boolean lock,
                                 int openRS,
                                 int oqfMode)
    {
        // Must run first: the assignments below overwrite only some fields, and clear resets the
        // rest, such as the results, counts and scan arrays, so nothing from an earlier use leaks
        // in.
        clear();

        this.accessType = accessType;
        this.accessGroup= 1;

        this.mdb        = mdb;


        this.def        = def;
        this.table      = table;

        this.keyVals    = keyVals;
        this.posVals    = posVals;

        this.lf         = lf;

        this.pos        = pos;

        // The same request goes into both counters; wantedNrRecs can later be changed by
        // setWantedNrRecs, while ALWantedNrRecs keeps this first value.
        this.wantedNrRecs = numberRecs;
        this.ALWantedNrRecs = numberRecs;

        this.scanString = scan;
        this.lock       = lock;

        this.openResultSet = openRS;

        this.oqfMode = oqfMode;

        // The number of key fields covered by the trimmed key bytes is asked of def for this
        // logical file; with a null def or null keys the count stays at the zero set by clear.
        if (def != null && keyVals != null)
            this.nrOfKeyVals = def.getNrOfKeyFields(keyVals.trim().length, lf);
        if (def != null && posVals != null)
            this.nrOfPosVals = def.getNrOfKeyFields(posVals.trim().length, lf);
        // Fills scanFields, scanOps, scanVals, scanDelim and nrLIKEConds; without a scan string
        // those stay null or zero, and getNrOfScanVals returns 0.
        if (scanString != null)
            resolveScan(scanString);

        // When def has more than one RF the inner table names come from def. A join logical file
        // instead gets an array of nulls, one slot per join table, to be filled later through
        // setInnerTable.
        if (def != null && def.getNrOfRFs() > 1)
            innerTables = def.getInnerTables();
        else if (def != null && def.isJoinFile(lf))
            innerTables = new String[def.getJoinTables(lf).length];

        // Only a positive open mode keeps the result set open; zero or a negative mode leaves
        // closeRS at the true value set by clear.
        if (openRS > 0)
            closeRS = false;
    }

    /**
     * Prepares a group 2 access: it stores keys, scan, new values and the field selection, then
     * works out how many fields the change will write, based on the access type.
     */
    public void initAsUpdateTask(int accessType,
                                 String mdb,
                                 GenericDef def,
                                 String table,
                                 int lf,
                                 MvxRecord keyVals,
                                 String scan,
                                 MvxRecord newVals,
                                 byte[] selection,
                                 int oqfMode,
                                 String user)
    {
        clear();

        this.accessType = accessType;
        this.accessGroup= 2;

        this.mdb        = mdb;

        this.def        = def;
        this.table      = table;

        this.lf         = lf;

        this.user       = user;

        this.keyVals    = keyVals;
        this.scanString = scan;
        this.newVals    = newVals;

        this.selection = selection;


        if (def != null && keyVals != null)
            this.nrOfKeyVals = def.getNrOfKeyFields(keyVals.trim().length, lf);
        if (scanString != null)
            resolveScan(scanString);

        // Decides nrOfNewVals. Types 2000 and 2004 respect the selection, types 2001 and 2002
        // always count every field of the logical file, and any other type counts none.
        switch (accessType)
        {
            case 2000:
            case 2004:
                // Without a selection all fields of lf are counted. These branches call def
                // without a null check, so def must be set for types 2000 to 2002 and 2004.
                if (selection == null)
                    this.nrOfNewVals = def.getNrOfFields(lf);
                else
                {
                    this.nrOfNewVals = 0;
                    // Only selection bytes above 1 count as new values. For example, the selection
                    // {0,2,1,2} gives nrOfNewVals = 2; addNewField marks fields with 2 so they
                    // join this count.
                    for (int i = 0; i < selection.length; i++)
                        if (selection[i] > 1)
                            this.nrOfNewVals++;
                }
                break;
            case 2001:
            case 2002:
                this.nrOfNewVals = def.getNrOfFields(lf);
                break;
            default:
                this.nrOfNewVals = 0;
        }
    }

    /**
     * Prepares a group 3 access from a ready-built query, without key or scan parsing.
     */
    public void initAsSelectExtTask(int accessType,
                                    String mdb,
                                    GenericDef def,
                                    String table,
                                    DBString query,
                                    int lf,
                                    int oqfMode,
                                    int numberRecs)
    {
        clear();

        this.accessType = accessType;
        this.accessGroup= 3;

        this.mdb        = mdb;

        this.def        = def;
        this.table      = table;

        // The given query object is used in place of the owned buffer, not copied; a null query
        // keeps the current buffer, emptied from position 0.
        if (query != null)
            this.query      = query;
        else
            this.query.setAppendPos(0);

        this.lf         = lf;

        this.oqfMode = oqfMode;

        // Type 3004 always gets 0 wanted records, whatever numberRecs holds.
        if (accessType == 3004)
            this.wantedNrRecs = 0;
        else
            this.wantedNrRecs = numberRecs;
    }

    /**
     * Prepares a group 4 access that carries no query: only mdb, def, lf and the OQF mode are set.
     */
    public void initAsNoQueryTask(int accessType,
                                 String mdb,
                                 GenericDef def,
                                 int lf,
                                 int oqfMode)
   {
       clear();

       this.accessType = accessType;
       this.accessGroup= 4;

       this.mdb        = mdb;


       this.def        = def;

       this.lf         = lf;
       this.oqfMode = oqfMode;

       // Set to -1 here, while clear leaves 0.
       this.wantedNrRecs = -1;
   }

    /**
     * Prepares a group 5 access that names a single object. Fields that clear does not reset, such
     * as mdb, def and lf, keep the values of any earlier use.
     */
    public void initAsDBInfoTask(int accessType, String object )
    {
        clear();

        this.accessType = accessType;
        this.accessGroup= 5;
        
        // For type 5001 the object name is stored as the schema; for every other type it is stored
        // as the table.
        if (accessType == 5001)
        	schema = object;
        else
        	table = object;
        
        query.setAppendPos(0);
    }

    /**
     * Prepares a group 6 access from a ready-built query with source and destination tables; the
     * query is handled as in initAsSelectExtTask.
     */
    public void initAsDBModifyTask(int accessType,
                                   String mdb,
                                   GenericDef def,
                                   String table,
                                   String destTable,
                                   DBString query,
                                   int lf,
                                   int oqfMode)
    {
        clear();

        this.accessType = accessType;
        this.accessGroup= 6;

        this.mdb        = mdb;

        this.def        = def;
        this.table      = table;
        this.destTable  = destTable;

        if (query != null)
            this.query      = query;
        else
            this.query.setAppendPos(0);

        this.lf         = lf;

        this.oqfMode = oqfMode;

        // Type 3004 gives 0 wanted records; every other type gives -1.
        if (accessType == 3004)
            this.wantedNrRecs = 0;
        else
            this.wantedNrRecs = -1;
    }

    /**
     * Resets per-access state before each init. It does not touch accessType, accessGroup, mdb,
     * def, table, destTable, lf, currentRF, colCount, useExtraKeys, subIndex, prevTaskKey or
     * depType, so those are either set by the init method or kept as they were.
     */
    private void clear()
    {
        pos = 0;

        keyVals     = null;
        posVals     = null;
        newVals     = null;

        wantedNrRecs = 0;
        ALWantedNrRecs = 0;
        returnedNrRecs = 0;

        scanString  = null;
        lock        = false;

        selection = null;

        result      = null;
        modRecords  = 0;

        openResultSet = 0;
        oqfMode = 0;

        if (query != null) query.setAppendPos(0);
        // The query key lives in the parent task, so clearing any subtask, including through
        // cloneSelectTask, also resets the parent's query key to empty.
        parent.getQueryKey().setAppendPos(0);

        closeRS     = true;

        accessStrat = 0;

        resultSetDef = null;


        nrOfKeyVals = 0;
        nrOfPosVals = 0;
        nrOfNewVals = 0;

        scanDelim   = null;
        scanFields  = null;
        scanVals    = null;
        scanOps     = null;

        trace       = false;
        DALMessage  = null;
        ok          = false;

        unique      = false;
        schema      = null;

        innerTables = null;

        colIndex    = -1;
        list        = false;

        dependentTasks = null;
        prevTaskNrRecs = 0;
        prevTaskResult = false;

        currentOQFIndex = 0;
        nullAllowed = false;
        clusterIndex = false;

        tempTableAccess = false;
        nrLIKEConds = 0;
        
        queryBuilt = false;
        user = null;
    }

    //return the type of the access to perform
    public int getAccessType()
    {
        return accessType;
    }

    //return the name of the mdb to be accessed
    public String getMDB()
    {
        return mdb;
    }
    //return the name of the table to be accessed in the correct schema
    public String getTable()
    {
        return table;
    }
    public void setTable(String table)
    {
        this.table = table;
    }

    public String getDestTable()
    {
        return destTable;
    }


    //return the logical file code
    public int getLF()
    {
        return lf;
    }

    //return the key values
    public MvxRecord getKeyVals()
    {
        return keyVals;
    }
    public MvxRecord getPosVals()
    {
        return posVals;
    }

    public MvxRecord getNewVals()
    {
        return newVals;
    }

    //return the number of wanted records
    public int getWantedNrRecs()
    {
        return wantedNrRecs;
    }
    /**
     * Holds the count given at select init. No setter exists for it, so it keeps the original
     * request after setWantedNrRecs changes wantedNrRecs.
     */
    public int getALWantedNrRecs()
    {
        return ALWantedNrRecs;
    }
    public int getReturnedNrRecs()
    {
        return returnedNrRecs;
    }
    public void setWantedNrRecs(int nr)
    {
        this.wantedNrRecs = nr;
    }
    public void setReturnedNrRecs(int nr)
    {
        this.returnedNrRecs = nr;
    }

    //returns if the lock is set, this parameter indicate if a touch
    // should be performed before the access.
    public boolean isLockAccess()
    {
        return lock;
    }
    public void setLockAccess(boolean b)
    {
        lock = b;
    }

    public byte[] getSelection()
    {
        return selection;
    }

    //access the result data as an array of byte arrays
    public byte[][] getResultData()
    {
        // The caller must know which array type was stored through setResultData; a result of
        // another array type makes this cast throw ClassCastException.
        return (byte[][])result;
    }
    public DBString[] getDBStringResultData()
    {
        return (DBString[])result;
    }

    //access the number of modified records if an modifying access was performed
    public int getNrModifiedRecords()
    {
        return modRecords;
    }

    //if a new result set was opened, close this
    public boolean closeResultSet()
    {
        return closeRS;
    }

    //return how the access was done
    public int getDBAccessStrategy()
    {
        return accessStrat;
    }
    public void setDBAccessStrategy(int strat)
    {
        this.accessStrat = strat;
    }


    public GenericDef getDef()
    {
        return def;
    }

    /**
     * The selection is taken from the result set definition, replacing any earlier one; a null
     * definition leaves the current selection in place.
     */
    public void setRSDef(IResultSetDef rsDef)
    {
        resultSetDef = rsDef;

        if (rsDef != null)
            selection = rsDef.getSelection();
    }

    public IResultSetDef getRSDef()
    {
        return resultSetDef;
    }

    public DBString getQuery()
    {
        return query;
    }
    public void setQuery(DBString query)
    {
        this.query = query;
    }
    /**
     * The key is stored in the parent task, not in this subtask, so it is shared with whatever
     * else reads the parent's query key.
     */
    public void setQueryKey(DBString key)
    {
        parent.setQueryKey(key);
    }
    public void setQueryKey(String key)
    {
        parent.setQueryKey(key);
    }
    public DBString getQueryKey()
    {
        return parent.getQueryKey();
    }


    public DBString getTraceQuery()
    {
        return parent.getTraceQuery();
    }
    public void setTraceQuery(DBString t)
    {
        parent.setTraceQuery(t);
    }


    public int getNrOfKeyVals()
    {
        return nrOfKeyVals;
    }
    public int getNrOfPosVals()
    {
        return nrOfPosVals;
    }
    public int getNrOfNewVals()
    {
        return nrOfNewVals;
    }

    /**
     * Counts the conditions parsed from the scan string, one per scanFields entry.
     */
    public int getNrOfScanVals()
    {
        if (scanFields != null)
            return scanFields.length;
        else
            return 0;
    }


    public String getScanString()
    {
        return scanString;
    }

    public String[] getScanDelims()
    {
        return scanDelim;
    }

    public int[] getScanFields()
    {
        return scanFields;
    }

    public String[][] getScanVals()
    {
        return scanVals;
    }

    public char[] getScanOp()
    {
        return scanOps;
    }

    public void setResultData(Object[] records)
    {
        result = records;
    }
    public void setModifiedRecords(int modRecs)
    {
        modRecords = modRecs;
    }
    public void setCloseRS(boolean b)
    {
        closeRS = b;
    }

    public int getAccessGroup()
    {
        return accessGroup;
    }

    /**
     * Parses a tab-separated scan into parallel arrays indexed by condition. A leading '*' selects
     * the compressed format: each condition is a field number, an operator character and a value,
     * optionally preceded by connector tokens '|', '&', '(' or ')'. Otherwise the string is plain
     * field, operator, value triples. The scan must be non-empty, because charAt(0) is read
     * straight away.
     */
    private void resolveScan(String scan)
    {
        //tab separated scan; a leading '*' marks the compressed format
        int nrOfFields = 0;
        MvxStringTokenizer strTok =
            new MvxStringTokenizer(scan, "\t");

        // In compressed form, the '*' plus one connector per later condition make four tokens per
        // condition. For example, "*\t1\t0\tA\t&\t2\t0\tB" has 8 tokens, which gives 2 conditions.
        if (scan.charAt(0) == '*')
        {
            if (scan.indexOf('(') >= 0)
            {
                MvxStringTokenizer para =
                    new MvxStringTokenizer(scan, "(\t");

                // Parentheses add tokens beyond the four per condition. A second count that also
                // splits on '(' is used to take them out before dividing by four.
                int nrParas = (para.countTokens() - 1) * 2;
                nrOfFields  = (strTok.countTokens() - nrParas) / 4;
            }
            else
            {
                int nrTok = strTok.countTokens();
                nrOfFields  = nrTok / 4;
            }
            //skip the comp char at start
            strTok.nextToken();

            // One more delimiter slot than conditions: scanDelim[i] holds the connectors before
            // condition i, and the last slot holds whatever follows the final condition, such as
            // closing parentheses.
            scanDelim = new String[nrOfFields + 1];
            scanFields  = new int[nrOfFields];
            scanOps     = new char[nrOfFields];
            scanVals    = new String[nrOfFields][];

            for (int i = 0; i < nrOfFields + 1; i++)
            {
                scanDelim[i] = "";
                String tok = strTok.nextToken();
                // Consecutive connector tokens are joined into one string, so "&" followed by "("
                // becomes "&(" for that condition.
                while (tok != null &&
                       (tok.charAt(0) == '|'  ||
                        tok.charAt(0) == '&'  ||
                        tok.charAt(0) == '('  ||
                        tok.charAt(0) == ')'))
                {
                    scanDelim[i] =  new StringBuffer()
                            .append(scanDelim[i])
                            .append(tok)
                            .toString();

                    tok = strTok.nextToken();
                }

                // The extra final pass only gathers trailing connectors and reads no field,
                // operator or value.
                if (i != nrOfFields)
                {
                    scanFields[i] = Integer.parseInt(tok);
                    scanOps[i]    = strTok.nextToken().charAt(0);

                    // Operators 'C' and '2' count as LIKE conditions; the uncompressed branch
                    // counts its "LK" and "LKU" names the same way, since they map to these codes.
                    if (scanOps[i] == 'C' ||
                       scanOps[i] == '2')
                        nrLIKEConds ++;


                    // get the value or value list
                    String tok2 = strTok.nextToken();
                    if (scanOps[i] == 'H' ||
                        scanOps[i] == 'I')
                    {
                        MvxStringTokenizer scanV =
                            new MvxStringTokenizer(tok2, "\u00FE");
                        int nrScanVals = scanV.countTokens();
                        scanVals[i] = new String[nrScanVals];
                        for (int j = 0; j < nrScanVals; j++)
                            scanVals[i][j] = scanV.nextToken();
                    }
                    else
                    {
                        //single value
                        scanVals[i] = new String[1];
                        scanVals[i][0] = tok2;
                    }
                }
            }
        }
        else
        {
            //uncompressed: field, operator and value per condition
            nrOfFields  = strTok.countTokens() / 3;
            // Three tokens per condition in this form, with no connector tokens and no scanDelim
            // array, so getScanDelims returns null here. For example, "5\tGE\t100" gives field 5,
            // operator '4' and value "100".
            scanFields  = new int[nrOfFields];
            scanOps     = new char[nrOfFields];
            scanVals    = new String[nrOfFields][1];

            for (int i = 0; i < nrOfFields; i++)
            {
                scanFields[i] = Integer.parseInt(strTok.nextToken());
                String op = strTok.nextToken();
                // A one-character operator is taken as given; longer names are mapped to the same
                // codes the compressed form uses, with the U-suffixed names giving letter codes
                // 'A' to 'G'.
                if (op.length() != 1)
                {
                    //map the named operator to its operator code
                    if (op.equals("EQ"))
                        scanOps[i] = '0';
                    else if (op.equals("NE"))
                        scanOps[i] = '1';
                    else if (op.equals("LK"))
                    {
                        nrLIKEConds ++;
                        scanOps[i] = '2';
                    }
                    else if (op.equals("GE"))
                        scanOps[i] = '4';
                    else if (op.equals("GT"))
                        scanOps[i] = '3';
                    else if (op.equals("LT"))
                        scanOps[i] = '5';
                    else if (op.equals("LE"))
                        scanOps[i] = '6';
                    else if (op.equals("EQU"))
                        scanOps[i] = 'A';
                    else if (op.equals("NEU"))
                        scanOps[i] = 'B';
                    else if (op.equals("LKU"))
                    {
                        nrLIKEConds ++;
                        scanOps[i] = 'C';
                    }
                    else if (op.equals("GEU"))
                        scanOps[i] = 'E';
                    else if (op.equals("GTU"))
                        scanOps[i] = 'D';
                    else if (op.equals("LTU"))
                        scanOps[i] = 'F';
                    else if (op.equals("LEU"))
                        scanOps[i] = 'G';
                }
                else
                    scanOps[i] = op.charAt(0);

                // The value token is kept exactly as written, with no type conversion.
                scanVals[i][0] = strTok.nextToken();
            }
        }
    }

    public int getPos()
    {
        return pos;
    }

    public boolean isTrace()
    {
        return trace;
    }
    public void setTrace(boolean b)
    {
        trace = b;
    }


    /**
     * Tells whether the record at the position key itself belongs in the result. Types 1001, 1002,
     * 1005 and 1006 include it when pos is 1, types 1003, 1004, 1007 and 1008 when pos is 3; every
     * other type never includes it.
     */
    public boolean includePosRecord()
    {


        switch (accessType)
        {
            case 1001:
            case 1002:
            case 1005:
            case 1006:
                if (pos == 1)
                    return true;
                else
                    return false;
            case 1003:
            case 1004:
            case 1007:
            case 1008:
                if (pos == 3)
                    return true;
                else
                    return false;
            default:
                return false;

        }
    }

    /**
     * True only for types 1003, 1004, 1007 and 1008, the same types that test pos against 3 in
     * includePosRecord.
     */
    public boolean isReverseAccess()
    {
        switch (accessType)
        {
            case 1000:
            case 1009:
                return false;

            case 1001:
            case 1002:
            case 1005:
            case 1006:
                return false;

            case 1003:
            case 1004:
            case 1007:
            case 1008:
                return true;
            default:
                return false;
        }

    }

    public int getOQFMode()
    {
        return oqfMode;
    }

    public int getOpenRSMode()
    {
        return openResultSet;
    }
    /**
     * Unlike initAsSelectTask, any non-zero mode here, even a negative one, sets closeRS to false;
     * only 0 makes it true.
     */
    public void setOpenRSMode(int mode)
    {
        openResultSet = mode;
        if (mode == 0)
            closeRS = true;
        else
            closeRS = false;
    }
    public boolean isOk()
    {
        return ok;
    }
    public void setOk(boolean b)
    {
        ok = b;
    }

    public void setMessage(String message)
    {
        this.DALMessage = message;
    }
    public String getMessage()
    {
        return DALMessage;
    }
    public void setColCount(int colCount)
    {
        this.colCount = colCount;
    }
    public int getColCount()
    {
        return colCount;
    }
    public void setUnique(boolean u)
    {
        unique = u;
    }
    public boolean getUnique()
    {
        return unique;
    }

    public void setSchema(String schema)
    {
        this.schema = schema;
    }
    public String getSchema()
    {
        return schema;
    }

    public void setUseExtraKeys(boolean b)
    {
        useExtraKeys = b;
    }
    public boolean getUseExtraKeys()
    {
        return useExtraKeys;
    }

    /**
     * True only for access types 3003, 3005 and 4004.
     */
    public boolean isOQFAccess()
    {
        switch (accessType)
        {
            case 3003:
            case 3005:
            case 4004:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the same test as the select init: more than one RF in def. A join logical file with a
     * single RF does not count.
     */
    public boolean isMOPAccess()
    {
        if (def != null && def.getNrOfRFs() > 1 )
            return true;
        else
            return false;
    }

    /**
     * Returns null when no inner table array exists or the index is at or past its end.
     */
    public String getInnerTable(int index)
    {
        if (innerTables != null && index < innerTables.length)
            return innerTables[index];
        return null;
    }

    /**
     * Writes are dropped silently when no array exists or the index is at or past its end, since
     * the array is sized only at select init.
     */
    public void setInnerTable(int index, String table)
    {
        if (innerTables != null && index < innerTables.length)
            innerTables[index] = table;
    }

    public void setCurrentRF(int index)
    {
        currentRF = index;
    }
    public int getCurrentRF()
    {
        return currentRF;
    }

    public void setList(boolean b)
    {
        list = b;
    }
    public boolean getList()
    {
        return list;
    }

    public void setColIndex(int index)
    {
        colIndex = index;
    }
    public int getColIndex()
    {
        return colIndex;
    }

    /**
     * Appends to the list in call order, so getDependentTask(0) is the first task added; the same
     * task can be added more than once.
     */
    public void setDependetTask(DALSubTask task)
    {
        if (dependentTasks == null)
            dependentTasks = new ArrayList();
        dependentTasks.add(task);
    }

    public void setPrevTaskNrRecs(int nrRecs)
    {
        prevTaskNrRecs = nrRecs;
    }
    public int getPrevTaskNrRecs()
    {
        return prevTaskNrRecs;
    }
    public void setPrevTaskResult(boolean b)
    {
        prevTaskResult = b;
    }
    public boolean  getPrevTaskResult()
    {
        return prevTaskResult;
    }
    /**
     * A non-null key also becomes the key values, and the key field count is worked out again from
     * def. A null key clears only prevTaskKey and keeps the current keyVals.
     */
    public void setPrevTaskKey(MvxRecord key)
    {
        prevTaskKey = key;

        if (key != null)
        {
            keyVals = key;
            if (def != null)
                nrOfKeyVals = def.getNrOfKeyFields(keyVals.trim().length, lf);
        }
    }
    public MvxRecord getPrevTaskKey()
    {
        return prevTaskKey;
    }


    public int getSubIndex()
    {
        return subIndex;
    }
    public void setSubIndex(int index)
    {
        subIndex = index;
    }

    public boolean hasDependentTask()
    {
        if (dependentTasks != null)
            return true;
        else
            return false;
    }

    /**
     * Any positive depType, such as NR_RECS_DEP, RESULT_DEP or KEY_DEP, marks this subtask as
     * dependent.
     */
    public boolean isDependent()
    {
        return (depType > 0);
    }

    public int getDependentType()
    {
        return depType;
    }
    
    /**
     * Returns the same field as getDependentType.
     */
    public int getDependencyType()
    {
        return depType;
    }

    public DALSubTask getDependentTask(int index)
    {
        if (dependentTasks != null)
            return (DALSubTask)dependentTasks.get(index);
        else
            return null;
    }

    public int getNrOfDependentTasks()
    {
        if (dependentTasks != null)
            return dependentTasks.size();
        else
            return 0;
    }

    /**
     * The list is set back to null once it is empty, so hasDependentTask turns false after the
     * last removal.
     */
    public void removeDependentTask(int index)
    {
        if (dependentTasks != null)
        {
            dependentTasks.remove(index);
            if (dependentTasks.size() == 0)
                dependentTasks = null;
        }
    }

    public void setIsDependent(int type)
    {
        //this subtask is dependent on another subtask
        depType = type;
    }

    /**
     * Builds a new subtask on the same parent from this task's select inputs, so counts and scan
     * arrays are worked out again. The new task's ALWantedNrRecs takes the current wantedNrRecs.
     * Its init calls clear, which resets the parent's query key. Dependency links, previous-task
     * data and results are not carried over.
     */
    public DALSubTask cloneSelectTask()
    {
        DALSubTask task = new DALSubTask(parent);

        task.initAsSelectTask(accessType, 
                              mdb, 
                              def, 
                              table, 
                              keyVals, 
                              posVals, 
                              lf, 
                              pos, 
                              wantedNrRecs, 
                              scanString, 
                              lock, 
                              openResultSet, 
                              oqfMode);

        // setRSDef also copies the definition's selection, and closeRS is set afterwards so it
        // replaces the value derived from the open mode.
        task.setRSDef(resultSetDef);
        task.setCloseRS(closeRS);

        // The copied names go into the array made by the clone's init; slots beyond its length are
        // dropped by setInnerTable.
        if (innerTables != null)
            for (int i = 0; i < innerTables.length; i++)
                task.setInnerTable(i, innerTables[i]);
        return task;
    }

    public byte[] getSessionID()
    {
        return parent.getSessionID();
    }

    public String getSessionName()
    {
        return parent.getSessionName();
    }

    public String getTransactionID()
    {
        return parent.getTransactionID();
    }

    public int getConnectionType()
    {
        return parent.getConnectionType();
    }

    /**
     * The group comes from the thousands range of the type; for example, 2004 gives group 2. A
     * type outside 1000 to 6999 leaves the previous group unchanged.
     */
    public void setAccessType(int access)
    {
        this.accessType = access;

        if (accessType >= 1000 &&
            accessType < 2000)
            accessGroup = 1;
        else if (accessType >= 2000 &&
                 accessType < 3000)
            accessGroup = 2;
        else if (accessType >= 3000 &&
                 accessType < 4000)
            accessGroup = 3;
        else if (accessType >= 4000 &&
                 accessType < 5000)
            accessGroup = 4;
        else if (accessType >= 5000 &&
                 accessType < 6000)
            accessGroup = 5;
        else if (accessType >= 6000 &&
                 accessType < 7000)
            accessGroup = 6;

    }


    public void setCurrentOQFIndex(int index)
    {
        currentOQFIndex = index;
    }
    public int getCurrentOQFIndex()
    {
        return currentOQFIndex;
    }

    public void setCluster(boolean c)
    {
        clusterIndex = c;
    }

    public boolean isClusterIndex()
    {
        return clusterIndex;
    }

    public void setNullAllowed(boolean b)
    {
        nullAllowed = b;
    }

    public boolean isNullAllowed()
    {
        return nullAllowed;
    }

    public void setTempTableAccess(boolean b)
    {
        tempTableAccess = b;
    }

    public boolean isTempTableAccess()
    {
        return tempTableAccess;
    }

    public int getNrLikeCondsScan()
    {
        return nrLIKEConds;
    }

    public boolean isQueryBuilt()
    {
        return queryBuilt;
    }

    public void setQueryBuilt(boolean b)
    {
        queryBuilt = b;
    }

    public String getUser()
    {
        return user;
    }
    
    /**
     * Marks a field that was not selected as a new value and updates nrOfNewVals to match. It has
     * no effect without a selection or on a field already marked, so calling it twice for one
     * index counts that field once.
     */
    public void addNewField(int index)
    {
        if (selection != null && selection[index] == 0)
        {
            selection[index] = (byte)2;    
            nrOfNewVals++;
        }
    }

    /**
     * Builds a text dump. Groups 1 and 2 start with the key trace, then every declared field
     * follows as name and value, static ones included. Any exception stops the dump and returns
     * the text gathered so far.
     */
    public String getDumpInfo()
    {
        String dump = "";
        try
        {
            switch (getAccessGroup())
            {
                case 1:
                case 2:
                    {
                        dump = dump + "******KEYS*******\n";
                        dump = dump + DALTrace.traceKeyInfo(this,true);
                        dump = dump + "******************\n";
                        break;
                    }
            }

            // Reflection on this object's own class lists the fields, so a field added here shows
            // up in the dump without any code change.
            Field[] fields = getClass().getDeclaredFields();
            int nrFields = fields.length;

            for (int i = 0; i < nrFields; i++)
            {
                dump = dump + fields[i].getName() + ":";
                // A DBString value is written inside quotes; null values fall through to the last
                // branch and print as "null".
                if (fields[i].get(this) instanceof DBString)
                    dump = dump +"'"+fields[i].get(this).toString() +  "'\n";
                else if (fields[i].get(this) instanceof String[])
                {
                    // String arrays are joined with commas and get no closing newline, so the next
                    // field name follows on the same line.
                    String[] tmp = (String[])fields[i].get(this);
                    if (tmp.length == 0)
                        dump = dump +tmp;
                    else
                    for (int j = 0; j < tmp.length; j++)
                    {
                        if (j != 0)
                            dump = dump + ",";
                        dump = dump +tmp[j];
                    }
                }
                else if (fields[i].get(this) instanceof byte[] ||
                         fields[i].get(this) instanceof MvxRecord)
                {
                    // Byte arrays print as hex, and an MvxRecord is trimmed first so only its
                    // trimmed bytes are shown.
                    byte[] b = null;
                    if (fields[i].get(this) == null)
                        dump = dump + "null\n";
                    else
                    {
                        if (fields[i].get(this) instanceof MvxRecord)
                        {
                            MvxRecord rec = (MvxRecord)fields[i].get(this);
                            b = rec.trim();
                        }
                        else
                            b = (byte[])fields[i].get(this);
                        dump = dump + "\n"+KQLOG.toHex(b)+"\n";
                    }
                }
                else if (fields[i].getName().equals("accessType"))
                {
                    // The numeric access type is followed by its name from DALTask.getAccessByName
                    // for easier reading.
                    dump = dump + fields[i].get(this) + "("+DALTask.getAccessByName(accessType)+")\n";
                }
                else
                {
                    dump = dump + fields[i].get(this) + "\n";
                }

            }
        }
        catch (Throwable t)
        {
        }
        return dump;
    }
    /**
        The version registered with the object factory
     */
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
    /**
     * Runs once when the class loads and registers the class name with its version text in
     * DALObjectFactory.
     */
    static
    {
        DALObjectFactory.registerClass("mvx.db.dal.DALSubTask", version);
    }

}
