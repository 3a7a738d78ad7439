package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * This class represents a generic interface to a database table whose records are held in
 * memory. The setxx, read, write and delete operations are handled on a RamView.
 */
public class RamDb implements IDB {

    GenericMDB genMDB;

    GenericDef genDef;

    String lfnames[] = null;

    int posMap[] = null;

    MvxRecord records[] = null;

    String mdbName = null;

    private boolean openQueryMode = false;

    private RamDbTable ramTable;

    private RamView db;

    private RamPointer[] pointer = null;

    /**
     * Shared by every instance: createNewPointers stores each new pointer array here under the
     * table name of lf 0 plus the current program name, replacing any earlier array for that pair.
     */
    public static MvxHashtable pointers = new MvxHashtable();

    static final int INCREMENT = 100;

    /**
     * When oqfMode is true, init empties the table each time it is called.
     */
    public RamDb(boolean oqfMode) {
        this.openQueryMode = oqfMode;
        ramTable = new RamDbTable();
    }

    public RamDb() {
        ramTable = new RamDbTable();
    }

    /**
     * OQF: check if DB is a OQF 
     * @return true if a OQF
     */
    public boolean OQFMode() {
        return openQueryMode;
    }

    /**
     * 
     * @param query MvxString myQuery
     * @param numOFFields int numberOfFields
     * @return returns the size
     */
    public int getOQFSize( MvxString query, int numOFFields) {
    	/* do nothing */
    	return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#init(mvx.db.common.GenericMDB, java.lang.String[], int[],
     *      mvx.util.MvxRecord[])
     */
    public void init( GenericMDB genMDB, String[] lfnames, int[] posMap, MvxRecord[] records) {
        if (KQLOG.debF) {
            KQLOG.C(56, "Initialize RamDB...");
        }

        this.lfnames = lfnames;
        this.posMap = posMap;
        this.records = records;
        this.genMDB = genMDB;
        // The table name is taken from lf 0; setTable can change it later.
        this.mdbName = genMDB.getTable(0);

        this.genDef = genMDB.getDefinition();

        // The RamView and its pointers are fetched only on the first init; a later init replaces
        // lfnames, posMap, records and the definition but keeps the existing view and positions.
        if (db == null) {
            if (KQLOG.isLoggingC(56)) {
                KQLOG.C(56, "New RamDb created.");
            }
            // A RamView is looked up by definition, table name, job number and the calling
            // thread's id, so another thread of the same job may get different data.
            db = ramTable.getRamData(genDef, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
            // Must follow the assignment of lfnames, because one pointer is made per lf name.
            createNewPointers();
        }

        // In open query mode every init empties the data and resets all pointers, so each open
        // starts from an empty table.
        if (openQueryMode) {
            DELET_ALL();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#COLUMN_AGGREGATE(int, java.lang.String, mvx.util.MvxRecord)
     */
    public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String sqlAgregate, MvxRecord matchKey) {
        // Column aggregates are not supported on RAM tables; this always throws.
        throw new RuntimeException(FNDMessage.FND0136(getTable(lfn),"RAM"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#TRY_CHAIN_LOCK(int, mvx.util.MvxRecord)
     */
    public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey) {
        // The TRY_ variants turn the boolean result into 1 for found and 0 for not found.
        return CHAIN_LOCK(lfn, matchKey) ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#TRY_READ_LOCK(int)
     */
    public int TRY_READ_LOCK(int lfn) {
        return READ_LOCK(lfn) ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#TRY_READP_LOCK(int)
     */
    public int TRY_READP_LOCK(int lfn) {
        return READP_LOCK(lfn) ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#TRY_READE_LOCK(int, mvx.util.MvxRecord)
     */
    public int TRY_READE_LOCK(int lfn, MvxRecord matchKey) {
        return READE_LOCK(lfn, matchKey) ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#TRY_REDPE_LOCK(int, mvx.util.MvxRecord)
     */
    public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey) {
        return REDPE_LOCK(lfn, matchKey) ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#SETGT_OPEN(int)
     */
    public void SETGT_OPEN( int lfn ) {
        SETGT(lfn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#SETGT_OPEN(int, mvx.util.MvxRecord)
     */
    public void SETGT_OPEN( int lfn, MvxRecord startKey) {
        SETGT(lfn, startKey);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#SETGT_SCAN_OPEN(java.lang.String, int, mvx.util.MvxRecord)
     */
    public void SETGT_SCAN_OPEN( String sqlQuery, int lfn, MvxRecord startMatchKey) {
        SETGT_SCAN(sqlQuery, lfn, startMatchKey);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#SETLL_SCAN_OPEN(java.lang.String, int, mvx.util.MvxRecord)
     */
    public void SETLL_SCAN_OPEN( String sqlQuery, int lfn, MvxRecord startMatchKey) {
        SETLL_SCAN(sqlQuery, lfn, startMatchKey);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#SETLL_OPEN(int)
     */
    public void SETLL_OPEN( int lfn ) {
        SETLL(lfn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#SETLL_OPEN(int, mvx.util.MvxRecord)
     */
    public void SETLL_OPEN( int lfn, MvxRecord key) {
        SETLL(lfn, key);
    }

    /**
     * Positions the file pointer to the first record
     * 
     * @param lfn the file to work on
     */
    public void SETLL( int lfn ) {
        if (KQLOG.isLoggingC(16))
            KQLOG.C(16, "SETLL (" + lfn + ")");

        // mode 2 is used for SETLL, mode 1 for SETGT
        db.SETXX(pointer[lfn], lfn, null, 2);
    }

    /**
     * Positions the file pointer without a key (SETGT).
     * 
     * @param lfn physical filename
     */
    public void SETGT( int lfn ) {
        if (KQLOG.isLoggingC(16))
            KQLOG.C(16, "SETGT (" + lfn + ")");

        // Mode 1 is SETGT, mode 2 is SETLL; a null key positions without a key.
        db.SETXX(pointer[lfn], lfn, null, 1);
    }

    /**
     * Sets position &lt;= first record that has the same key fields as the key.
     * 
     * @param lfn the file to work on
     * @param key key with values, may be null
     */
    public void SETLL( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(16))
            KQLOG.C(16, "SETLL (" + lfn + ")");

        // A null key is passed on as null, which positions the same way as SETLL without a key.
        byte[] keyVal = (key == null) ? null : key.trim();
        db.SETXX(pointer[lfn], lfn, keyVal, 2);
    }

    /**
     * Sets position &gt; record that has the same key fields as the key.
     * 
     * @param lfn physical filename
     * @param key key with values
     */
    public void SETGT( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(16))
            KQLOG.C(16, "SETGT (" + lfn + ")");

        byte[] keyVal = (key == null) ? null : key.trim();
        db.SETXX(pointer[lfn], lfn, keyVal, 1);
    }

    /**
     * Sets position &lt;= first record that has the same key fields as the key (scan).
     * 
     * @param lfn physical filename
     * @param key key with values
     */
    public void SETLL_SCAN( String sqlQuery, int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(16))
            KQLOG.C(16, "SETLL_SCAN (" + lfn + ")");

        byte[] keyVal = (key == null) ? null : key.trim();
        db.SETXX_SCAN(pointer[lfn], lfn, keyVal, 2);
    }

    /**
     * Sets position &gt; record that has the same key fields as the key (scan).
     * 
     * @param lfn physical filename
     * @param key key with values
     */
    public void SETGT_SCAN( String sqlQuery, int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(16))
            KQLOG.C(16, "SETGT_SCAN (" + lfn + ")");

        byte[] keyVal = (key == null) ? null : key.trim();
        db.SETXX_SCAN(pointer[lfn], lfn, keyVal, 1);
    }

    /**
     * @param lfn int lfn
     * @param selection String selection
     */
    public void setSelection( int lfn, String selection) {
        db.setSelection(lfn, selection);
    }

    /**
     * @param lfn int lfn
     * @param selection String selection
     */
    public void setOrSelection( int lfn, String selection) {
        db.setOrSelection(lfn, selection);
    }

    /**
     * Reads the specified record and loads it into the contents of the file object.
     * The field selection is ignored.
     * 
     * @param lfn the file to access
     * @param key record with keys to read
     * @return true if a record has been found
     */
    public boolean CHAIN( int lfn, MvxRecord key, FieldSelection fs) {
        return CHAIN(lfn, key);
    }

    /**
     * Reads the previous record. The field selection is ignored.
     * 
     * @param lfn the file to access
     * @return true if the read was ok
     */
    public boolean READP( int lfn, FieldSelection fs) {
        return READP(lfn);
    }

    /**
     * Reads the next record. The field selection is ignored.
     * 
     * @param lfn the file to access
     * @return true if the read was ok
     */
    public boolean READ( int lfn, FieldSelection fs) {
        return READ(lfn);
    }

    /**
     * Reads the next record with given keys. The field selection is ignored.
     * 
     * @param lfn the file to access
     * @param key key with values
     * @return true if the key have been found
     */
    public boolean READE( int lfn, MvxRecord key, FieldSelection fs) {
        return READE(lfn, key);
    }

    /**
     * Reads the previous record with given keys. The field selection is ignored.
     * 
     * @param lfn the file to access
     * @param key key with values
     * @return true if the key have been found
     */
    public boolean REDPE( int lfn, MvxRecord key, FieldSelection fs) {
        return REDPE(lfn, key);
    }

    /**
     * Reads the next record.
     * 
     * @param lfn the file to access
     * @return true if a record has been found
     */
    public boolean READ( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM READ " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        // Every RAM operation appends this marker to the job status.
        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // direction 4: next, 3: previous
        return setContents(db.READX(pointer[lfn], lfn, 4, genMDB.getContents(lfn).buffer), lfn);
    }

    /**
     * Reads the previous record.
     * 
     * @param lfn the file to access
     * @return true if a previous record was found
     */
    public boolean READP( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM READP " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // Direction 3 reads backwards from the current pointer.
        return setContents(db.READX(pointer[lfn], lfn, 3, genMDB.getContents(lfn).buffer), lfn);
    }

    /**
     * Reads the next record matching the key.
     * 
     * @param lfn the file to access
     * @param key match key
     * @return true if a record has been found
     */
    public boolean READE( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM READE " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // The key must not be null here; unlike SETLL there is no null check before trim.
        return setContents(db.READX(pointer[lfn], lfn, key.trim(), 4, genMDB.getContents(lfn).buffer), lfn);
    }

    /**
     * Reads the previous record matching the key.
     * 
     * @param lfn the file to access
     * @param key match key
     * @return true if a record has been found
     */
    public boolean REDPE( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM REDPE " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return setContents(db.READX(pointer[lfn], lfn, key.trim(), 3, genMDB.getContents(lfn).buffer), lfn);
    }

    /* **************************************************************** */
    /* LOCKED OPERATIONS */
    /* **************************************************************** */

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#READ_LOCK(int)
     */
    public boolean READ_LOCK( int lfn) {
        // Does the same as READ; no lock is held anywhere in this class, which is why UNLOCK does
        // nothing.
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM READ_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return setContents(db.READX(pointer[lfn], lfn, 4, genMDB.getContents(lfn).buffer), lfn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#READP_LOCK(int)
     */
    public boolean READP_LOCK( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM READP_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return setContents(db.READX(pointer[lfn], lfn, 3, genMDB.getContents(lfn).buffer), lfn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#READE_LOCK(int, mvx.util.MvxRecord)
     */
    public boolean READE_LOCK( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM READE_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return setContents(db.READX(pointer[lfn], lfn, key.trim(), 4, genMDB.getContents(lfn).buffer), lfn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#REDPE_LOCK(int, mvx.util.MvxRecord)
     */
    public boolean REDPE_LOCK( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM REDPE_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return setContents(db.READX(pointer[lfn], lfn, key.trim(), 3, genMDB.getContents(lfn).buffer), lfn);
    }

    /* **************************************************************** */
    /* INPUT OUTPUT OPERATIONS */
    /* **************************************************************** */

    /**
     * Reads the specified record and loads it into the contents of the file object.
     * 
     * @param lfn the file to access
     * @param key record with keys to read
     * @return true if the record has been found
     */

    public boolean CHAIN( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM CHAIN " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // CHAIN hands the key record over untrimmed, unlike READE and SETLL.
        return setContents(db.CHAIN(pointer[lfn], lfn, key, genMDB.getContents(lfn).buffer), lfn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#CHAIN_LOCK(int, mvx.util.MvxRecord)
     */
    public boolean CHAIN_LOCK( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM CHAIN_LOCK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return setContents(db.CHAIN(pointer[lfn], lfn, key, genMDB.getContents(lfn).buffer), lfn);
    }

    /**
     * Writes the current table record.
     * 
     * @param lfn the file we are working on
     */

    public boolean WRITE( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM WRITE " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // WRITE passes false and WRITE_CHK passes true for the same flag; both hand over the whole
        // pointer array, not only pointer[lfn].
        return (db.WRITE(lfn, genMDB.getContents(lfn).buffer, false, pointer));

    }

    /**
     * Writes the current table record if no record with the same key exists.
     * 
     * @param lfn the file we are working on
     */
    public boolean WRITE_CHK( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM WRITE_CHK " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // Check first if Record exists
        if (db.EXISTS(lfn, genMDB.getKeyRec(lfn, 0).buffer, null)) {
            // The key comes from key record 0 of genMDB. If a record with that key exists, nothing
            // is written and false is returned.
            return false;
        } else {
            return db.WRITE(lfn, genMDB.getContents(lfn).buffer, true, pointer);
        }
    }

    /**
     * Updates the current table record.
     * 
     * @param lfn Filename
     */
    public boolean UPDAT( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM UPDAT " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // A null key means the record at the current pointer position is updated.
        return db.UPDAT(pointer, lfn, null, genMDB.getContents(lfn).buffer);
    }

    /**
     * Updates the entry identified by the key with the current contents.
     * 
     * @param lfn Filename
     * @param key key for update
     */
    public boolean UPDAT( int lfn, MvxRecord key) {
        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM UPDAT " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");
        return db.UPDAT(pointer, lfn, key, genMDB.getContents(lfn).buffer);
    }

    /**
     * Checks if the given record exists on current kdef & lf.
     * 
     * @param lfn file descriptor
     * @return returns true if the given key exists, false otherwise
     */
    public boolean EXISTSLL( int lfn, MvxRecord key) {
        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        // Mode 2 tests like SETLL and mode 1 like SETGT.
        return db.EXISTSXX(pointer[lfn], lfn, key, 2);
    }

    /**
     * Checks if the given record exists on current kdef & lf.
     * 
     * @param lfn the file to access
     * @return returns true if the given key exists, false otherwise
     */
    public boolean EXISTSGT( int lfn, MvxRecord key) {
        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return db.EXISTSXX(pointer[lfn], lfn, key, 1);
    }

    /**
     * Checks if the given record exists on current kdef & lf.
     * 
     * @param lfn the file to access
     * @return returns true if the given key exists, false otherwise
     */
    public boolean EXISTS( int lfn, MvxRecord key) {
        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return db.EXISTS(lfn, key.trim(), null);
    }

    /**
     * Checks if the given record has already been inserted.
     * 
     * @param lfn the file to access
     * @return returns true if the given key exists, false otherwise
     */
    public boolean AlreadyInserted( int lfn, MvxRecord key) {

        // The keys are recorded under the current thread id, as keySearched and insertRecords
        // store them.
        byte[][] existingMatchKey = ramTable.getExistingKeys(mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
        // Unlike EXISTS, the keys recorded earlier are passed along with the lookup key.
        return db.EXISTS(lfn, key.trim(), existingMatchKey);
    }

    /* **************************************************************** */
    /* DELETE OPERATIONS */
    /* **************************************************************** */

    /**
     * Deletes an entry.
     * 
     * @param lfn the file to access
     */
    public boolean DELET( int lfn) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM DELET " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return db.DELET(pointer[lfn], lfn, null);
    }

    /**
     * Deletes an entry. The specified key must match the currently used key definition.
     * 
     * @param lfn the file to access
     * @param key the key to identify the record that delete
     */
    public boolean DELET( int lfn, MvxRecord key) {
        if (KQLOG.isLoggingC(56))
            KQLOG.C(56, "***** RAM DELET " + mdbName + lfnames[lfn] + " (" + lfn + ") **********");

        MvxJob.currentMvxJob().addToCurrentStatus(" [RAM]");

        return db.DELET(pointer[lfn], lfn, key);
    }

    /**
     * Deletes all entries and creates new pointers. Use with care.
     */
    public void DELET_ALL() {
        // Pointers are rebuilt after the data is removed, so any RamPointer obtained earlier
        // through getPointer or the static map no longer belongs to this instance.
        db.DELET_ALL();
        createNewPointers();

    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#addSETxxWHERE(mvx.dsp.common.ISETxxWHERE)
     */
    public void addSETxxWHERE( ISETxxWHERE c) {
        db.addSETxxWHERE(c);
    }

    /**
     * Does nothing for this class.
     */
    public void UNLOCK() {
    }

    /**
     * Does nothing for this class.
     */
    public void UNLOCK( int lf) {
    }

    /**
     * Handle Open query file
     * 
     * @param query MvxString
     * @param numOfFields int
     * @param callLevelfromKQReader int
     * @return array with result
     */
    public byte[][] openQueryFile( MvxString query, int numOfFields, int callLevelfromKQReader) {
        return db.openQueryFile(query, numOfFields);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#setOvrDelay(int)
     */
    public void setOvrDelay( int seconds ) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#setOvrDelay(int, int)
     */
    public void setOvrDelay( int lfn, int seconds ) {
    }

    /* (non-Javadoc)
     * @see mvx.db.common.IDB#getToken(java.lang.String, mvx.db.common.CacheDb)
     */
    public void getToken( String tableName, CacheDb cacheDb) {
        ramTable.getToken(tableName, cacheDb);

    }

    /* (non-Javadoc)
     * @see mvx.db.common.IDB#releaseToken(java.lang.String, mvx.db.common.CacheDb)
     */
    public void releaseToken( String tableName, CacheDb cacheDb) {
        ramTable.releaseToken(tableName, cacheDb);

    }

    /* (non-Javadoc)
     * @see mvx.db.common.IDB#keySearched(byte[])
     */
    public boolean keySearched( byte[] matchKey) {

        // Always returns true; the key is only recorded, no lookup is made.
        ramTable.setExistingKey(matchKey, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
        return true;
    }

    /* (non-Javadoc)
     * @see mvx.db.common.IDB#insertRecords(int, byte[][], byte[])
     */
    public boolean insertRecords( int lfn, byte[][] records, byte[] matchKey) {
        // Never changed below, so this method always returns true.
        boolean state = true;

        // The job status is set and reset only when status tracking is switched on.
        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().setStatus("MDB", "WRITE_RECS " + getTable(lfn));
        }

        // The key is recorded under the current thread id, as keySearched and AlreadyInserted
        // use it.
        ramTable.setExistingKey(matchKey, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
        // openQueryMode is passed on to the view along with the records.
        db.insertRecords(lfn, records, openQueryMode);

        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().resetStatus();
        }

        return state;
    }

    /**
     * Not needed for this class
     */
    public void clear() {

    }

    /**
     * Sets new table name. 
     * @param table table name.
     */
    public void setTable( String table ) {

        // Requires init to have set mdbName. An empty name or the current name is ignored; any
        // other name switches to another RamView and resets all pointers, so the previous read
        // position is lost.
        if (!mdbName.equals(table) && !table.equals("")) {
            mdbName = table;

            db = ramTable.getRamData(genDef, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
            createNewPointers();
        }
    }

    /**
     * @return the table name defined for the lf
     */
    public String getTable( int lf ) {
        return genMDB.getTable(lf);
    }

    /**
     * @return the table name that is currently set for the physical db object
     */
    public String getTable() {
        return mdbName;
    }

    public void freeResources() {
        // After this db is null. init and syncPosFromIDB fetch a new view in that case; the read,
        // write and delete methods need one of them to be called first.
        if (db != null) {
            db.freeResources();
            db = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see mvx.db.common.IDB#syncPosFromIDB(mvx.db.common.IDB, int, boolean)
     */
    public void syncPosFromIDB( IDB idb, int lfn, boolean syncForOpenQuery) {

        if( idb instanceof RamDb ) {
            // The view may have been dropped by freeResources or never fetched; it is fetched
            // again before pointers are touched.
            if (db == null) {
                db = ramTable.getRamData(genDef, mdbName, genMDB.getJobNr(), MvxThread.currentMvxThread().getThreadId());
                createNewPointers();
            }
            RamDb fromDB = (RamDb) idb;
            RamPointer fromPointer = fromDB.getPointer(lfn);
            // The source has no pointer for this lf: the position is left as it was and
            // openQueryMode is not taken over either, because of the early return.
            if( fromPointer == null ) {
                return;
            }
            // The values are copied into this instance's own RamPointer; the two RamPointer
            // objects stay separate.
            pointer[lfn].setPointer(fromPointer.getPointer());
            pointer[lfn].setPointerPosition(fromPointer.getPointerPosition());
        } else {
            // The position is left unchanged here, but openQueryMode is still copied from the
            // source below.
            KQLOG.E("ERROR:Trying to sync pointer position from a physical db to a RAM db.");
        }

        openQueryMode = idb.OQFMode();
    }

    /**
     * Creates one pointer per lf and registers them under table and program name.
     */
    private void createNewPointers() {
        // The array index is the lf number.
        pointer = new RamPointer[lfnames.length];
        for( int i = 0 ; i < lfnames.length ; i++ ) {
            pointer[i] = new RamPointer(i);
        }
        // The key uses the table of lf 0 from genMDB, not mdbName, so it does not change after
        // setTable. Opening the same table again in the same program overwrites the earlier entry.
        pointers.put(genMDB.getTable(0) + MvxSession.getCurrentPgmName(), pointer);
    }

    /** Copy records
     * @param buf Copy buffer
     * @param lf int lf
     * @return true if copied succesfull 
     */
    boolean setContents( byte[] buf, int lf ) {
        // A null buffer means no record was found; the record contents stay as they were.
        if (buf == null) {
            return false;
        }

        // posMap maps an lf to its slot in records; a negative lf is handled as lf 0.
        if (lf >= 0) {
            records[posMap[lf]].setContents(buf);
            genMDB.setContents(records[posMap[lf]], lf);
        } else {
            records[posMap[0]].setContents(buf);
            genMDB.setContents(records[posMap[0]], 0);
        }

        if (buf != null) {
            return true;
        }
        return false;
    }

    /**
     * @param input int
     * @return RamPointer RamPointer
     */
    public RamPointer getPointer( int input ) {
        return pointer[input];
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/18 $";
}
