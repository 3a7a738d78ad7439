/*
 * Collects an ordered batch of database access sub-tasks for one session and lets a caller walk
 * through them one at a time. Each add method checks that the access code falls in its group's
 * thousand-range, reuses or creates a DALSubTask at index nrOfSubTasks, and makes it the current
 * task. Sub-task objects stay in the list after clear(), so the next batch re-initialises them
 * instead of allocating new ones. Callers set session data with setGlobalData, add sub-tasks, call
 * reset() and then loop on getNextTask() until it returns null.
 */
package mvx.db.dal;

import java.util.ArrayList;

import mvx.db.common.GenericDef;
import mvx.os.MvxJob;
import mvx.util.DBString;
import mvx.util.MvxRecord;

public class DALTask {

   // access task types
   public static final int POS_NONE                      = 0;
   public static final int POS_BEFORE                    = 1;
   public static final int POS_ON                        = 2;
   public static final int POS_AFTER                     = 3;

   /**
    * Group numbers match the thousands digit of the access codes below, for example SELECT_GROUP 1
    * covers 1000 to 1999, and the add methods check those same bounds.
    */
   public static final int SELECT_GROUP                  = 1;
   public static final int UPDATE_GROUP                  = 2;
   public static final int SELECT_EXT_GROUP              = 3;
   public static final int NO_QUERY_GROUP                = 4;
   public static final int DB_INFO_GROUP                 = 5;
   public static final int DB_MODIFY_GROUP               = 6;

   public static final int CHAIN                         = 1000;
   public static final int READ                          = 1001;
   public static final int READE                         = 1002;
   public static final int READP                         = 1003;
   public static final int REDPE                         = 1004;
   public static final int READ_SCAN                     = 1005;
   public static final int READE_SCAN                    = 1006;
   public static final int READP_SCAN                    = 1007;
   public static final int REDPE_SCAN                    = 1008;
   public static final int EXISTS                        = 1009;
   public static final int COLUMN_AGGREGATE              = 1010;
   public static final int UPDAT_SELECTION               = 2000;
   public static final int WRITE                         = 2001;
   public static final int WRITE_CHK                     = 2002;
   public static final int DELET                         = 2003;
   public static final int UPDAT_USER                    = 2004;
   public static final int OPEN_SQL                      = 3000;
   public static final int OPEN_SQL_MVXSTRINGS           = 3001;
   public static final int OQF                           = 3002;
   public static final int OQF_TT                        = 3003;
   public static final int OQF_RESET                     = 3004;
   public static final int OQF_TT_SS                     = 3005;
   public static final int FAT_CHECK                     = 3006;
   public static final int COMMIT                        = 4000;
   public static final int ROLLBACK                      = 4001;
   public static final int END_SESSION                   = 4002;
   public static final int UNLOCK                        = 4003;
   public static final int FETCH_OQF_TT_RECS             = 4004;
   public static final int OQF_RESET_SS                  = 4005;
   public static final int TABLE_EXISTS                  = 5000;
   public static final int SCHEMA_EXISTS                 = 5001;
   public static final int SCHEMATABLE_EXISTS            = 5002;
   public static final int SCHEMA_EXISTS_UDBMS           = 5003;
   public static final int CREATE_TABLE                  = 6000;
   public static final int CLEAR_TABLE                   = 6001;
   public static final int DELETE_TABLE                  = 6002;
   public static final int COPY_TABLE                    = 6003;
   public static final int DROP_LIB                      = 6004;
   public static final int CREATE_LIB                    = 6005;
   public static final int CREATE_INDEX                  = 6006;
   public static final int DROP_INDEX                    = 6007;
   public static final int CREATE_TMP_TABLE              = 6008;
   public static final int INSERT_INTO_TMP_TABLE         = 6009;
   public static final int OQF_DROP                      = 6010;

   /**
    * Public and non-final, so any caller can change these sizes; INIT_LENGTH_QUERY_KEY sizes the
    * queryKey buffer both in the constructor and when setQueryKey(String) finds it null.
    */
   public static int       INIT_LENGTH_QUERY             = 500;
   public static int       INIT_LENGTH_QUERY_KEY         = 100;

   /**
    * Index of the current sub-task; -1 means before the first, so the next getNextTask() call
    * lands on index 0.
    */
   private int             currentTaskPos                = -1;
   /**
    * Count of live sub-tasks, which can be smaller than currentTaskList.size() because clear()
    * keeps old entries for reuse.
    */
   private int             nrOfSubTasks                  = 0;

   private byte[]          sessionID                     = null;
   private String          sessionName                   = null;

   private String          transactionID                 = null;

   private int             connectionType                = 0;


   /**
    * Holds DALSubTask objects; entries at index nrOfSubTasks or beyond are leftovers from earlier
    * batches waiting to be re-initialised.
    */
   private ArrayList       currentTaskList               = null;

   private DBString        traceQuery                    = null;

   private DBString        queryKey                      = null;

   /**
    * traceQuery is left null here, while queryKey is allocated up front so setQueryKey(String) can
    * append to it directly.
    */
   public DALTask() {

      this.currentTaskList = new ArrayList();
      this.queryKey = new DBString(INIT_LENGTH_QUERY_KEY);

   }

   /**
    * Stores session data shared by every sub-task of this batch; the session name, transaction ID
    * and connection type are kept as given.
    */
   public void setGlobalData(byte[] sID, String sName, String transID, int conType) {

      // A 10-byte session ID is copied into a new 11-byte array whose last byte stays 0 by Java
      // array defaults; any other length is kept as the caller's own array, not a copy.
      if (sID.length == 10) {
         // pad a 10-byte session id with a trailing zero byte
         this.sessionID = new byte[11];
         System.arraycopy(sID, 0, this.sessionID, 0, 10);

      } else {
         this.sessionID = sID;        
      }
   
   
      this.sessionName = sName;
      this.transactionID = transID;
      this.connectionType = conType;
   }

   /**
    * Accepts only codes 1000 to 1999 (CHAIN through COLUMN_AGGREGATE); anything else raises
    * DALException, which needs no throws clause, so it is unchecked.
    */
   public void addSelectSubTask(int accessType, String mdb,
                                GenericDef def, String table,
                                MvxRecord keyVals,
                                MvxRecord posVals,
                                int lf,
                                int pos, int numberRecs,
                                String scan, boolean lock,
                                int openRS, int oqfMode) {
      if (accessType < CHAIN || accessType >= UPDAT_SELECTION) {
         String msg = new StringBuffer("Task ").append(accessType).append(" not in SELECT_GROUP").toString();
         throw new DALException(msg);
      }
      DALSubTask subTask = null;
      // Reuse step: with a leftover object at this index, it is taken out and re-initialised; for
      // example after three adds and clear(), the list holds 3 objects and nrOfSubTasks is 0, so
      // the next add reuses object 0.
      if (this.nrOfSubTasks < this.currentTaskList.size()) {
         subTask = (DALSubTask)this.currentTaskList.remove(this.nrOfSubTasks);
      } else {
         subTask = new DALSubTask(this);
      }
      subTask.initAsSelectTask(accessType, mdb, def, table, keyVals, posVals, lf, pos, numberRecs, scan, lock, openRS, oqfMode);
      // Putting it back at the same index keeps the list order and size unchanged when reusing,
      // and appends when a new object was created.
      this.currentTaskList.add(this.nrOfSubTasks, subTask);
      // The newly added sub-task becomes the current one, so getCurrentTask() returns it right
      // after the add.
      this.currentTaskPos = this.nrOfSubTasks;
      this.nrOfSubTasks++;
   }
  
   /**
    * Accepts only codes 2000 to 2999 (UPDAT_SELECTION through UPDAT_USER), then follows the same
    * reuse-and-insert steps as addSelectSubTask.
    */
   public void addUpdateSubTask(int accessType, String mdb,
                                GenericDef def, String table,
                                int lf, MvxRecord keyVals,
                                String scan, MvxRecord newVals,
                                byte[] selection, int oqfMode,
                                String user) {
      if (accessType < UPDAT_SELECTION || accessType >= OPEN_SQL) {
         String msg = new StringBuffer("Task ").append(accessType).append(" not in UPDATE_GROUP").toString();
         throw new DALException(msg);
      }
      DALSubTask subTask = null;
      if (this.nrOfSubTasks < this.currentTaskList.size()) {
         subTask = (DALSubTask)this.currentTaskList.remove(this.nrOfSubTasks);
      } else {
         subTask = new DALSubTask(this);
      }
      subTask.initAsUpdateTask(accessType, mdb, def, table, lf, keyVals, scan, newVals, selection, oqfMode, user);
      this.currentTaskList.add(this.nrOfSubTasks, subTask);
      this.currentTaskPos = this.nrOfSubTasks;
      this.nrOfSubTasks++;
   }
 
   /**
    * Accepts only codes 3000 to 3999 (OPEN_SQL through FAT_CHECK); the given query buffer goes to
    * the sub-task's initAsSelectExtTask along with the other arguments.
    */
   public void addSelectExtSubTask(int accessType, String mdb,
                                    GenericDef def, String table,
                                    DBString query, int lf,
                                    int oqfMode, int nrRecords) {
      if (accessType < OPEN_SQL || accessType >= COMMIT) {
         String msg = new StringBuffer("Task ").append(accessType).append(" not in SELECT_EXT_GROUP").toString();
         throw new DALException(msg);
      }
      DALSubTask subTask = null;
      if (this.nrOfSubTasks < this.currentTaskList.size()) {
         subTask = (DALSubTask)this.currentTaskList.remove(this.nrOfSubTasks);
      } else {
         subTask = new DALSubTask(this);
      }
      subTask.initAsSelectExtTask(accessType, mdb, def, table, query, lf, oqfMode, nrRecords);
      this.currentTaskList.add(this.nrOfSubTasks, subTask);
      this.currentTaskPos = this.nrOfSubTasks;
      this.nrOfSubTasks++;
   }
  
   /**
    * Accepts only codes 4000 to 4999 (COMMIT through OQF_RESET_SS); the table argument is checked
    * for nothing here and is not passed to initAsNoQueryTask.
    */
   public void addNoQuerySubTask(int accessType, String mdb,
                                 GenericDef def, String table, int lf, int oqfMode) {
      if (accessType < COMMIT || accessType >= TABLE_EXISTS) {
         String msg = new StringBuffer("Task ").append(accessType).append(" not in NO_QUERY_GROUP").toString();
         throw new DALException(msg);
      }
      DALSubTask subTask = null;
      if (this.nrOfSubTasks < this.currentTaskList.size()) {
         subTask = (DALSubTask)this.currentTaskList.remove(this.nrOfSubTasks);
      } else {
         subTask = new DALSubTask(this);
      }
      subTask.initAsNoQueryTask(accessType, mdb, def, lf, oqfMode);
      this.currentTaskList.add(this.nrOfSubTasks, subTask);
      this.currentTaskPos = this.nrOfSubTasks;
      this.nrOfSubTasks++;
   }
  
   /**
    * Accepts only codes 5000 to 5999; the sub-task gets only the access code and the object name
    * to check.
    */
   public void addDBInfoSubTask(int accessType, String object) {
      if (accessType < TABLE_EXISTS || accessType >= CREATE_TABLE) {
         String msg = new StringBuffer("Task ").append(accessType).append(" not in DB_INFO_GROUP").toString();
         throw new DALException(msg);
      }
      DALSubTask subTask = null;
      if (this.nrOfSubTasks < this.currentTaskList.size()) {
         subTask = (DALSubTask)this.currentTaskList.remove(this.nrOfSubTasks);
      } else {
         subTask = new DALSubTask(this);
      }
      subTask.initAsDBInfoTask(accessType, object);
      this.currentTaskList.add(this.nrOfSubTasks, subTask);
      this.currentTaskPos = this.nrOfSubTasks;
      this.nrOfSubTasks++;
   }
  
   /**
    * Accepts codes 6000 up to the literal bound 7000, so CREATE_TABLE through OQF_DROP pass.
    */
   public void addDBModifySubTask(int accessType, String mdb,
                                  GenericDef def, String table,
                                  String destTable,
                                  DBString query, int lf, int oqfMode) {
      if (accessType < CREATE_TABLE || accessType >= 7000) {
         String msg = new StringBuffer("Task ").append(accessType).append(" not in DB_MODIFY_GROUP").toString();
         throw new DALException(msg);
      }
      DALSubTask subTask = null;
      if (this.nrOfSubTasks < this.currentTaskList.size()) {
         subTask = (DALSubTask)this.currentTaskList.remove(this.nrOfSubTasks);
      } else {
         subTask = new DALSubTask(this);
      }
      subTask.initAsDBModifyTask(accessType, mdb, def, table, destTable, query, lf, oqfMode);
      this.currentTaskList.add(this.nrOfSubTasks, subTask);
      this.currentTaskPos = this.nrOfSubTasks;
      this.nrOfSubTasks++;
   }
  
   /**
    * Only the counters are reset; the sub-task objects remain in currentTaskList so later add
    * calls can re-initialise them.
    */
   public void clear() {
      this.currentTaskPos = -1;
      this.nrOfSubTasks   = 0;
   }

   /**
    * Inserts at any index and shifts later entries right; currentTaskPos is not adjusted, so an
    * insert at or before it shifts which task is current.
    */
   public void insertSubTask(int pos, DALSubTask task) {
      this.currentTaskList.add(pos, task);
      this.nrOfSubTasks++;
   }

   /**
    * Removing shrinks both the list and the live count; as with insertSubTask, currentTaskPos is
    * left unchanged.
    */
   public void removeSubTask(int pos) {
      this.currentTaskList.remove(pos);
      this.nrOfSubTasks--;
   }

   public int getCurrentTaskPos() {
      return this.currentTaskPos;
   }

   public int getNrOfSubTasks() {
      return this.nrOfSubTasks;
   }

   public byte[] getSessionID() {
      return this.sessionID;
   }

   public String getSessionName() {
      return this.sessionName;
   }

   public String getTransactionID() {
      return this.transactionID;
   }

   public int getConnectionType() {
      return this.connectionType;
   }

   public void setConnectionType(int type) {
      this.connectionType = type;
   }

   public DBString getTraceQuery() {
      return this.traceQuery;
   }

   public void setTraceQuery(DBString query) {
      this.traceQuery = query;
   }

   public DBString getQueryKey() {
      return this.queryKey;
   }

   public void setQueryKey(DBString query) {
      this.queryKey = query;
   }

   /**
    * Reuses the existing DBString by setting its append position to 0 before appending, and
    * allocates a new buffer only if it had been set to null.
    */
   public void setQueryKey(String query) {
      if (this.queryKey == null) {
         this.queryKey = new DBString(INIT_LENGTH_QUERY_KEY);
      } else {
         this.queryKey.setAppendPos(0);
      }
      this.queryKey.append(query);
   }

   /**
    * Advances first, then bounds-checks: with 2 sub-tasks and currentTaskPos -1, calls return
    * index 0, then 1, then null; each later call keeps raising currentTaskPos and keeps returning
    * null.
    */
   public DALSubTask getNextTask() {
      this.currentTaskPos++;
      if (this.currentTaskPos >= this.nrOfSubTasks) {
         return null;
      }
      return (DALSubTask)this.currentTaskList.get(this.currentTaskPos);
   }

   /**
    * Reads index nrOfSubTasks - 1, so with no live sub-tasks this asks ArrayList for index -1 and
    * gets an IndexOutOfBoundsException.
    */
   public DALSubTask getLastTask() {
      return (DALSubTask)this.currentTaskList.get(this.nrOfSubTasks - 1);
   }

   /**
    * Right after reset() or clear() currentTaskPos is -1, so ArrayList raises
    * IndexOutOfBoundsException here until getNextTask() or an add has moved it.
    */
   public DALSubTask getCurrentTask() {
      return (DALSubTask)this.currentTaskList.get(this.currentTaskPos);
   }

   /**
    * Unlike clear(), this only rewinds the cursor and keeps all sub-tasks, so the same batch can
    * be walked again.
    */
   public void reset() {
      this.currentTaskPos = -1;
   }

   /**
    * The index is not checked against nrOfSubTasks; a later getNextTask() continues from index +
    * 1.
    */
   public void setPointer(int index) {
      this.currentTaskPos = index;
   }

   /**
    * Builds a newline-separated list of the shared fields; StringBuffer.append prints a null
    * traceQuery or queryKey as the text null.
    */
   public String getDumpInfo() {
      String dump = "";
      dump = new StringBuffer(dump).append("traceQuery:'").append(this.traceQuery).append("'\n").toString();
      dump = new StringBuffer(dump).append("queryKey:'").append(this.queryKey).append("'\n").toString();
      // The session ID is turned into text by MvxJob.sidToString only when set, and printed as
      // null otherwise.
      if (this.sessionID != null) {
         dump = new StringBuffer(dump).append("sessionID:").append(MvxJob.sidToString(this.sessionID)).append("\n").toString();
      } else {
         dump = new StringBuffer(dump).append("sessionID:null\n").toString();
      }
      dump = new StringBuffer(dump).append("sessionName:").append(this.sessionName).append("\n").toString();
      dump = new StringBuffer(dump).append("transactionID:").append(this.transactionID).append("\n").toString();
      dump = new StringBuffer(dump).append("connectionType:").append(this.connectionType).append("\n").toString();
      return dump;
   }

   /**
    * Adds a CHAIN sub-task, clears, then adds a READ sub-task; the second add reuses the first
    * DALSubTask object at index 0.
    */
   static public void main(String argv[]) {

      DALTask task = new DALTask();
      task.addSelectSubTask(DALTask.CHAIN, "BPLEAD", null, "BPLEAD", null, null, 0, 0, 32, null, false, 0, 0);
      task.clear();
      task.addSelectSubTask(DALTask.READ, "BPLEAD", null, "BPLEAD", null, null, 0, 0, 32, null, false, 0, 0);

   }
   

   /**********************************************************************
    *
    * getAccessByName
    *
    * returns the symbolic name of an access code, or an empty string
    * if the code is unknown
    *
    **********************************************************************/
   public static String getAccessByName ( int code ) {
     // Returned for any code without a case; each case returns its own name, except
     // UPDAT_SELECTION, which returns UPDAT.
     String objectName = "";

     switch (code) {
       case CHAIN: return "CHAIN";
       case READ: return "READ";
       case READE: return "READE";
       case READP: return "READP";
       case REDPE: return "REDPE";
       case READ_SCAN: return "READ_SCAN";
       case READE_SCAN: return "READE_SCAN";
       case READP_SCAN: return "READP_SCAN";
       case REDPE_SCAN: return "REDPE_SCAN";
       case EXISTS: return "EXISTS";
       case COLUMN_AGGREGATE: return "COLUMN_AGGREGATE";
       case UPDAT_SELECTION: return "UPDAT";
       case WRITE: return "WRITE";
       case WRITE_CHK: return "WRITE_CHK";
       case DELET: return "DELET";
       case UPDAT_USER: return "UPDAT_USER";
       case OPEN_SQL: return "OPEN_SQL";
       case OPEN_SQL_MVXSTRINGS: return "OPEN_SQL_MVXSTRINGS";
       case OQF: return "OQF";
       case OQF_TT: return "OQF_TT";
       case OQF_RESET: return "OQF_RESET";
       case OQF_TT_SS: return "OQF_TT_SS";
       case FAT_CHECK: return "FAT_CHECK";
       case COMMIT: return "COMMIT";
       case ROLLBACK: return "ROLLBACK";
       case END_SESSION: return "END_SESSION";
       case UNLOCK: return "UNLOCK";
       case FETCH_OQF_TT_RECS: return "FETCH_OQF_TT_RECS";
       case OQF_RESET_SS: return "OQF_RESET_SS";
       case TABLE_EXISTS: return "TABLE_EXISTS";
       case SCHEMA_EXISTS: return "SCHEMA_EXISTS";
       case SCHEMATABLE_EXISTS: return "SCHEMATABLE_EXISTS";
       case SCHEMA_EXISTS_UDBMS: return "SCHEMA_EXISTS_UDBMS";
       case CREATE_TABLE: return "CREATE_TABLE";
       case CLEAR_TABLE: return "CLEAR_TABLE";
       case DELETE_TABLE: return "DELETE_TABLE";
       case COPY_TABLE: return "COPY_TABLE";
       case DROP_LIB: return "DROP_LIB";
       case CREATE_LIB: return "CREATE_LIB";
       case CREATE_INDEX: return "CREATE_INDEX";
       case DROP_INDEX: return "DROP_INDEX";
       case CREATE_TMP_TABLE: return "CREATE_TMP_TABLE";
       case INSERT_INTO_TMP_TABLE: return "INSERT_INTO_TMP_TABLE";
       case OQF_DROP: return "OQF_DROP";
       default: return objectName;
    }
   }


   /**
    * Passed to DALObjectFactory.registerClass together with the class name by the static block
    * below.
    */
   public static  String  version ="$Revision: /main/DEV_12/SP_12.4.6/6 $";

   static { 
      // Register the tracable Source Data with the ObjectFactory 
      DALObjectFactory.registerClass( "mvx.db.dal.DALTask", version );  
   }


}
