/*
 * Gives a table's logical files (lfs) record operations such as SETLL, CHAIN, READ, WRITE, UPDAT
 * and DELET, with each lf found by name through lfnames. The protected init(tab, LFNames, pos,
 * rec, ...) must run first, because it supplies the table names, lf names, position map and record
 * buffers. After that, each operation calls ensure_init, which builds one backend IDB from
 * mdbStratType and puts it in every mdbs slot. setOVR, setMDB, openQueryFile, syncPosFromMDB and
 * ensureSortingOption can later replace single slots. Each operation stores its lf index in the
 * shared field lfn, calls that lf's backend between setJobStatusMDB and resetJobStatusMDB, and
 * saves a copy of the buffer after a successful lock read so getParsedControl can flag the fields
 * that changed. Subclasses own the record buffers and keys through the abstract getContents,
 * setContents and getKeyRec, while the field getters and setters find bytes through a GenericDef
 * loaded by reflection.
 */
package mvx.db.common;

import java.util.Arrays;
import java.util.HashMap;

import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALTask;
import mvx.db.oss.OSSGenMDB;
import mvx.db.sql.DescriptionProvider;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.runtime.ISerializable;
import mvx.runtime.MvxDBProvider;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxIndexHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * getSaveState and setSaveState carry the pool and session across, because the session and the
 * backend fields are transient.
 */
public abstract class GenericMDB implements ISerializable{
    
 	/**
 	 * Read once by the static initializer from the directory's perfmon setting; when true, WRITE,
 	 * WRITE_CHK and UPDAT status labels get an "E-" prefix if the transactor reports transaction
 	 * type 2, else "I-".
 	 */
 	private static boolean showTransType = false;


	/**
	 * Set by init only when still null, from the simple class name or, for OSSGenMDB, from the
	 * first table; setDefName may change it later.
	 */
	public String mdbName;

	/**
	 * Record buffers shared with every backend through IDB.init; posMap[lfn] chooses the buffer
	 * that belongs to an lf.
	 */
	private MvxRecord[] records;


	/**
	 * The array index of a name is its lf number; ensureSortingOption adds 30 names (U0-U9, V0-V9,
	 * X0-X9) after the real ones.
	 */
	private String[] lfnames;


	/**
	 * Table name per lf, rewritten by setTable; openQueryFile, syncPosFromMDB and freeResources
	 * strip a schema qualifier from it.
	 */
	private String[] table;


	/**
	 * Maps an lf number to the index of its buffer in records; slots added by ensureSortingOption
	 * are 0 and so use records[0].
	 */
	private int[] posMap;
	
	/**
	 * Set by setTable, so that freeResources strips qualifiers from the table names afterwards.
	 */
	private boolean tablesModified = false;
	
	/**
	 * FieldSelection per lf name; the CHAIN, READ, READP, READE and REDPE overloads without an
	 * explicit selection look it up here and pass null when none is stored.
	 */
	HashMap fieldSelections = new HashMap();
	
	private boolean smartCached = false;

	public static final int defaultResultSetSize = 32;

	public static final int NO_POS = 0;

	public static final int BEFORE = 1;

	public static final int AFTER = 3;

	public static final int ON = 2;

	/**
	 * The request is overruled to false unless the global strategy is SQL; the result is only
	 * logged when logging category 56 is on.
	 */
	private void enableCache(boolean enable) 
	{
		// smart caching is only supported with the SQL strategy
		if (MvxDBProvider.DB_STRATEGY!=MDB_STRAT_SQL)
			enable = false;
		if (KQLOG.isLoggingC(56)) 
		{
   		  KQLOG.C(8, "SmartCache: "+(enable?"enabled":"disabled")+" for "+mdbName
   		  		    +(SmartCache.isLocal(mdbName)?" (jvm local)":""));
		}
		smartCached = enable;
		
	}
	
	final boolean smartCached() 
	{
		return smartCached;
	}

	
	/**
	 * The current lf, overwritten by most operations; the overloads that take no lf (UNLOCK(),
	 * setContents(mr), setSelection(field, ...), DELET_ALL's status) use whatever the last
	 * operation left here, and it starts at -1.
	 */
	public int lfn = -1;

	/**
	 * Transient and put back by setSaveState; setJobStatusMDB and the DAL tasks dereference it, so
	 * it must be set before any operation runs.
	 */
	public transient MvxSession session;


	/**
	 * One lock state per lf; init zeroes it or allocates it, and clearLocks zeroes it.
	 */
	public int[] lockState;

	
	/**
	 * Zeroed only by init; clearLocks leaves it as it is.
	 */
	public int[] lockCallLevel;
    
	public String callerPgm = null;
	
	public String tmpID = "notSet";
	

	/**
	 * Backend instances are kept across re-initialization so ensure_init reuses an existing one of
	 * the requested kind instead of creating another.
	 */
	private transient PhysicalMDB pdb;


	private transient RamDb rdb;


	private transient RLAAS400 rladb;


	private transient CacheDb cdb;


	/**
	 * The backend ensure_init chose last; the cache strategies wrap it when creating a CacheDb.
	 */
	private transient IDB mdb;


	/**
	 * One of the MDB_STRAT_ constants; init(int) changes it and clears initialized only when the
	 * value differs.
	 */
	private int mdbStratType;


	private boolean initialized = false;
	
	
	/**
	 * One backend per lf number; ensure_init fills every slot with the same instance, so the loops
	 * that compare a slot with the one before it call each run of shared backends once.
	 */
	private transient IDB[] mdbs = null;
	
	
	private transient MvxPool dbPool = null;
    
    
	public int globalLock = 0;
	
	
	/**
	 * Set to RamDbTable.CACHE_JOBNR when ensure_init picks MDB_STRAT_CACHEDB; setJobNr can
	 * overwrite it.
	 */
	private int jobNr = -1;
	
    
    /**
     * The mdbName that init settled on; setDefName compares against it to decide sortOpt.
     */
    public String mdbInitName = null;

    /**
     * When true, getUniqueKeyForLf builds the key from the current record through buildKey instead
     * of getKeyRec.
     */
    public boolean sortOpt = false;
    
    /**
     * Reset by init so that ensureSortingOption extends the arrays once per init cycle.
     */
    private boolean sortOptEnsured = false;

	/**
	 * Loaded lazily by getDef; several methods below use it directly and depend on an earlier
	 * getDef or getDefinition call.
	 */
	GenericDef def = null;

	
	/**
	 * The local lfn hides the field, so an aggregation does not change the current lf.
	 */
	private MvxEnv.ColumnAggregator COLUMN_AGGREGATE(String lf, String column, MvxRecord key) {
		ensure_init();
		int lfn = getLFNumber(lf);
		setJobStatusMDB("COLUMN_AGGREGATE", lfn);
		MvxEnv.ColumnAggregator agg = mdbs[lfn].COLUMN_AGGREGATE( lfn, column, key);
		resetJobStatusMDB();
		return agg;
	}
	
	public AggregateResult aggregate(String lf, String fieldName) {
		return aggregate(lf, fieldName, null);
	}
	
	/**
	 * COLUMN_AGGREGATE runs first because arguments are evaluated left to right; the result is
	 * wrapped with the lf's table name, the definition and the lf number.
	 */
	public AggregateResult aggregate(String lf, String fieldName, MvxRecord key) {
		return new AggregateResult(COLUMN_AGGREGATE(lf, fieldName, key), getTable(def.getLFNumber(lf)), getDefinition(), fieldName, def.getLFNumber(lf));
	}

	public long count(String lf) {
		return count(lf, null);
	}
	
	/**
	 * Aggregates over field 0 of the lf, with an optional key, and returns the aggregate's count;
	 * a null key passes straight through to the backend.
	 */
	public long count(String lf, MvxRecord key) {
		int lfn = getLFNumber(lf);
		String fieldName = getDefinition().getFieldName(0, lfn);
		return aggregate(lf, fieldName, key).getCount();
	}

	/**
	 * An SQL request becomes RLAAS400 when the global strategy is RLAAS400, except for OSSGenMDB;
	 * if the resulting type matches the current one, the existing backends stay in place.
	 */
	public void init(int DBType) {
        if (MvxDBProvider.DB_STRATEGY == MDB_STRAT_RLAAS400 && DBType == MDB_STRAT_SQL && !(this instanceof mvx.db.oss.OSSGenMDB))
            DBType = MDB_STRAT_RLAAS400;

		if(mdbStratType != DBType) {
			mdbStratType = DBType;
		
			initialized = false;
		}
	}
	
	/**
	 * Sets initialized before building, picks or creates the backend for mdbStratType, initializes
	 * it with the shared lf names, position map and records, and then writes it into every mdbs
	 * slot, which replaces any per-lf override made earlier.
	 */
	private void ensure_init() {
		
		if(initialized)
			return;
		
		initialized = true;
		switch(mdbStratType) {
		case MDB_STRAT_SQL:
			if(pdb == null)
				pdb = new PhysicalMDB();
			mdb = pdb;
			break;
		case MDB_STRAT_RAMDB:
			if(rdb == null)
				rdb = new RamDb();
			mdb = rdb;
			if(KQLOG.debF)
				KQLOG.D(getClass().getName()+"MDB "+mdb+" (QTEMP) is initiated in RamDb");
			break;
		case MDB_STRAT_RLAAS400:
			if(rladb == null)
				rladb = new RLAAS400();
			mdb = rladb;
			break;
		// The HybridMDB is kept in pdb, so a later switch to SQL finds pdb set and keeps this
		// instance.
		case MDB_STRAT_HYBRID:
			if(pdb == null)
				pdb = new HybridMDB();
			mdb = pdb;
			
			break;
		case MDB_STRAT_CACHEDB:
    		jobNr = RamDbTable.CACHE_JOBNR;

			// When a backend was chosen before, the new CacheDb is built over it; otherwise it
			// stands alone.
			if (cdb == null){
				if(mdb != null)
					cdb = new CacheDb(mdb);
				else
					cdb = new CacheDb();
				
				
			}
				
			mdb = cdb;
			break;
		case MDB_STRAT_LOCAL_CACHEDB:
			if (cdb == null)
				if(mdb != null)
					cdb = new CacheDb(mdb);
				else
					cdb = new CacheDb();
			mdb = cdb;
			break;
		default:
			if(KQLOG.debF)
				KQLOG.E("Missing case for strategy "+ mdbStratType);
			break;
			
		}
		
		mdb.init(this, lfnames, posMap, records);
		
		// Allocated only when null, sized to lfnames at that moment; init sets it to null so a new
		// table layout gets a new array.
		if(mdbs == null)
			mdbs = new IDB[lfnames.length];
		
		for(int i = 0; i < lfnames.length; i++)
			mdbs[i] = mdb;
	}
	
	/**
	 * When the lf's backend is in open-query-file mode, positioning to the start runs a DAL select
	 * task carrying the lf's open type from getOpen, empties a RamDb backend and returns without
	 * positioning; READ refills that backend when it reaches the end. No job status is set on this
	 * path.
	 */
	public void SETLL(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		
		if(mdbs[lfn].OQFMode()){
			DALTask dalTask = new DALTask(); 
    		dalTask.setGlobalData( session.sessionID, session.sessionName, null, 0 );
    		dalTask.addSelectExtSubTask(3004, mdbName, null, null, null, lfn, getOpen(lfn),0);
     		session.transactor.taskManager.exec( dalTask );
     		
     		if (mdbs[lfn] instanceof RamDb)
     			mdbs[lfn].DELET_ALL();
     		
     		return;
    	}
		mdbs[lfn].SETLL(lfn, null);
	}
	
	public void SETGT(String lf) {
		ensure_init();
		lfn = getLFNumber(lf);
		mdbs[lfn].SETGT(lfn, null);
	}

	
	public void SETLL( String lf, MvxRecord startKey )  {
		ensure_init();
		
		// A null key goes through SETLL(lf) so the open-query-file handling above still applies.
		if(startKey == null) {
			SETLL(lf);
			return;
		}
		
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL", lfn);
		
		mdbs[lfn].SETLL(lfn, startKey);
		resetJobStatusMDB();
	}


	public void SETGT( String lf, MvxRecord startKey )  {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT", lfn);
		mdbs[lfn].SETGT(lfn, startKey);
		resetJobStatusMDB();
	}


	public void SETLL_SCAN( String lf, MvxRecord startMatchKey ) {
		ensure_init();
        lfn = getLFNumber(lf);
        // Wildcard trimming happens only when a SETxxWHERE provider was registered through
        // addSETxxWHERE.
        if (scanprovider!=null) 
            trimPosValForScan( startMatchKey, lfn );
		setJobStatusMDB("SETLL_SCAN", lfn);
		mdbs[lfn].SETLL_SCAN(lf, lfn, startMatchKey );
		resetJobStatusMDB();
	}


    /**
     * Blanks out everything from the first '*' in each character key field.
     */
    private void trimPosValForScan( MvxRecord key, int lf ) {
        // Finds how many key fields the key's trimmed length covers; each character key field is
        // decoded at its offset, blanked from its first '*' to its end and written back into the
        // caller's key. For example, "AB*CD" becomes "AB   ", "ABCDE" is left alone, and numeric
        // keys are never touched.
        if (key!=null) {
            GenericDef def = getDefinition();
            byte[] b = key.trim();
            int nrOfKeys = def.getNrOfKeyFields( b.length, lf );
            for (int i=0;i<nrOfKeys;i++) {
                int type = def.getKeyType( lf, i );
                if (type==0) { // character key
                    char[] dest = new char[ def.getKeyLength( lf, i ) ];
                    MvxLang.getCharsFromBytes( dest, 0, dest.length, b, def.getKeyOffset( lf, i ) );
                    boolean foundScan = false;
                    for (int j=0;j<dest.length;j++) {
                        if (dest[j]=='*') foundScan = true;
                        if (foundScan) dest[j] = ' ';
                    }
                    if (foundScan) {
                        key.bufferPointer = def.getKeyOffset( lf, i );
                        key.set( new MvxString( dest, 0, dest.length ) );
                    }
                }
            }
        }
    }


    /**
     * Adds a selection on a field of the current lf.
     * 
     * @param field
     * @param cond
     * @param val
     */
    public void setSelection( String field, String cond, String val )  {
        // Uses the lf left in lfn by the previous operation.
        setSelection( getDefinition().getLFName( lfn ), field, cond, val );
    }

    /**
     * Adds a selection on a field of the given lf, passed on as
     * "fieldIndex\tcond\tvalue\t".
     * 
     * @param lf
     * @param field
     * @param cond
     * @param val
     */
    public void setSelection( String lf, String field, String cond, String val )  {
        ensure_init();
        lfn = getLFNumber( lf );
        int index = getDefinition().getFieldIndex(field, lfn);
        // The backend receives one tab-separated string: field index 5, cond "EQ" and val "ABC  "
        // give "5\tEQ\tABC\t"; val must not be null, because rTrim calls length on it.
        mdbs[lfn].setSelection( lfn, index+"\t"+cond+"\t"+rTrim(val)+"\t" );
    }

    public void setReadFieldSelection( FieldSelection fs ) {
        // Stored under the lf name the definition gives for the selection's lf number, replacing
        // any earlier selection for that lf.
        fieldSelections.put( getDefinition().getLFName( fs.getLFNumber() ), fs );
    }

    public FieldSelection resetReadFieldSelection(){
        fieldSelections.clear();
        // Clears the selections for all lfs; the return value is null in every case.
        return null;
    }

    public FieldSelection resetReadFieldSelection( String lf ){
        // Returns the removed selection, or null when the lf had none.
        return (FieldSelection) fieldSelections.remove( lf );
    }

    public void setReadFieldExpression( String lf, Expression fe ) {
        setReadFieldSelection( getFieldSelection( lf, fe ) );
    }

    public Expression resetReadFieldExpression( String lf ){
        // A selection must exist for lf, because the removed value is dereferenced.
        return resetReadFieldSelection( lf ).getExpression();
    }

    private FieldSelection getFieldSelection( String lf ){
        return ( (FieldSelection) fieldSelections.get( lf ) );
    }


    private FieldSelection getFieldSelection( String lf, Expression fe ){
        // Builds a new selection for this MDB name and lf carrying the expression; nothing is
        // stored here.
        FieldSelection fs = new FieldSelection( mdbName, lf );
        fs.setExpression( fe );
        return fs;
    }

    private static String rTrim(String s){
        // Removes trailing blanks only: "AB  " gives "AB", "    " gives "", and a string with no
        // trailing blank is returned as it is.
        int i = s.length()-1;
        while(i>=0 && s.charAt(i) == ' ')
          i--;
        if(i == -1) return "";
        if(i == s.length()-1)
          return s;
        else
          return s.substring(0, i+1);
    }

	public void SETGT_SCAN( String lf, MvxRecord startMatchKey ) {
		ensure_init();
        lfn = getLFNumber(lf);
        if (scanprovider!=null) 
            trimPosValForScan( startMatchKey, lfn );
		setJobStatusMDB("SETGT_SCAN", lfn);
		mdbs[ lfn ].SETGT_SCAN(lf, lfn, startMatchKey );
        resetJobStatusMDB();
	}

	
	public void SETLL_OPEN (String lf){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL_OPEN", lfn);
		mdbs[lfn].SETLL_OPEN(lfn);
		resetJobStatusMDB();
	}


	public void SETLL_OPEN( String lf, MvxRecord startKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL_OPEN_SK", lfn);
		mdbs[lfn].SETLL_OPEN(lfn, startKey);
		resetJobStatusMDB();
	}
	
	
	public void SETLL_SCAN_OPEN( String lf, MvxRecord startMatchKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETLL_SCAN_OPEN", lfn);
		mdbs[lfn].SETLL_SCAN_OPEN(lf, lfn, startMatchKey);
		resetJobStatusMDB();
	}


	public void SETGT_OPEN( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT_OPEN", lfn);
		// Passes a null start key, leaving the choice of position to the backend.
		mdbs[lfn].SETGT_OPEN(lfn, null);
		resetJobStatusMDB();
	}
	


	public void SETGT_OPEN( String lf, MvxRecord startKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT_OPEN_SK", lfn);
		mdbs[lfn].SETGT_OPEN(lfn, startKey);
		resetJobStatusMDB();
	}

	
	private void setJobStatusMDB(String op, int lfn){
        // Labels the current job with "MDB", the operation and table+lf, and counts one access to
        // the lf's table in the session; lf numbers past the cached table list are labelled "UU".
        MvxJob.currentMvxJob().setStatus( "MDB", op, getTableWithLf( lfn ) );
        session.addDBTableAccessCount( getTable( lfn), getLFName( lfn ) ); 
	}

	private void resetJobStatusMDB(){
        MvxJob.currentMvxJob().resetStatus();
	}

	
	public void SETGT_SCAN_OPEN( String lf, MvxRecord startMatchKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("SETGT_SCAN_OPEN", lfn);
		mdbs[lfn].SETGT_SCAN_OPEN(lf, lfn, startMatchKey);
		resetJobStatusMDB();
	}

	
	public boolean CHAIN( String lf, MvxRecord matchKey ) {
		// Uses the field selection stored for lf through setReadFieldSelection, or null.
		return CHAIN( lf, matchKey, getFieldSelection( lf ) );
	}
	

	public boolean CHAIN( String lf, MvxRecord matchKey, FieldSelection fs ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("CHAIN", lfn);
		boolean b = mdbs[lfn].CHAIN(lfn, matchKey, fs);
		resetJobStatusMDB();
		return b;
	}
	

	public boolean CHAIN_LOCK( String lf, MvxRecord matchKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("CHAIN_LOCK", lfn);
		boolean b = mdbs[lfn].CHAIN_LOCK(lfn, matchKey);
		// After a successful locked read, the buffer is saved so getParsedControl can compare
		// later changes against it.
		if(b)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}
  
  	
	public int TRY_CHAIN_LOCK(String lf, MvxRecord matchKey ){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_CHAIN_LOCK", lfn);
		int b = mdbs[lfn].TRY_CHAIN_LOCK(lfn, matchKey);
		// The value 1 means the record was locked and is the only value that saves the buffer;
		// every result is returned unchanged.
		if(b == 1) // locked
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}

	
	public boolean READ( String lf ) {
		return READ( lf, getFieldSelection( lf ) );
	}
	
	
	public boolean READ( String lf, FieldSelection fs ) {
		ensure_init();
		lfn = getLFNumber(lf);

		// The status is set and reset only for a known lf.
		if( lfn >= 0 )
			setJobStatusMDB("READ", lfn);
		
		boolean b = mdbs[lfn].READ(lfn, fs);

		// When nothing more is found in open-query-file mode, the backend is emptied and a DAL
		// no-query task is run; if it succeeds and returns rows, they go into rdb through
		// insertRecords, the lf is positioned at its start and the read is tried once more.
		if( !b && mdbs[lfn].OQFMode() ){
			mdbs[lfn].DELET_ALL();

			DALTask dalTask = new DALTask();
    		// The definition must be loaded because the DAL task carries it.
    		if(def == null){
    			getDef();
    		}
    		dalTask.setGlobalData( session.sessionID, session.sessionName, null, 0 );
    		dalTask.addNoQuerySubTask(4004, mdbName, def, null, lfn, 1);
    		if(session.transactor.taskManager.exec( dalTask )){
    			dalTask.reset();
    			byte[][] recs = dalTask.getNextTask().getResultData();
    			
    			if(recs != null) {
    				insertRecords(lfn, recs);
    				mdbs[lfn].SETLL(lfn);
    				b = mdbs[lfn].READ(lfn, fs);
    			}
    		}
		}
		
		if( lfn >= 0 )
			resetJobStatusMDB();

		return b;
	}
	

	public boolean READP( String lf ) {
		return READP( lf, getFieldSelection( lf ) );
	}
	
	public boolean READP( String lf, FieldSelection fs ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READP", lfn);
		boolean b = mdbs[lfn].READP(lfn, fs);
		resetJobStatusMDB();
		return b;
	}
	
	
	public boolean READE( String lf, MvxRecord matchKey ) {
		return READE( lf, matchKey, getFieldSelection( lf ) );
	}	
	
	
	public boolean READE( String lf, MvxRecord matchKey, FieldSelection fs ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READE", lfn);
		boolean b = mdbs[lfn].READE(lfn, matchKey, fs);
		resetJobStatusMDB();
		return b;
	}
	

	public boolean REDPE( String lf, MvxRecord matchKey ) {
		return REDPE( lf, matchKey, getFieldSelection( lf ) );
	}	
	
	
	public boolean REDPE( String lf, MvxRecord matchKey, FieldSelection fs ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READPE", lfn);
		boolean b = mdbs[lfn].REDPE(lfn, matchKey, fs);
		resetJobStatusMDB();
		return b;
	}
	

	public boolean READ_LOCK( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READ_LOCK", lfn);
		boolean b = mdbs[lfn].READ_LOCK(lfn);
		if(b)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}

	
	public int TRY_READ_LOCK(String lf){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_READ_LOCK", lfn);
		int b = mdbs[lfn].TRY_READ_LOCK(lfn);
		if(b == 1)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}

	
	public boolean READP_LOCK( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READP_LOCK", lfn);
		boolean b = mdbs[lfn].READP_LOCK(lfn);
		if(b)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}


	public int TRY_READP_LOCK(String lf){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_READP_LOCK", lfn);
		int b = mdbs[lfn].TRY_READP_LOCK(lfn);
		if(b == 1)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}
	

	public boolean READE_LOCK( String lf, MvxRecord matchKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("READE_LOCK", lfn);
		boolean b = mdbs[lfn].READE_LOCK(lfn, matchKey);
		if(b)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}


	public int TRY_READE_LOCK(String lf, MvxRecord matchKey){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("TRY_READE_LOCK", lfn);
		int b = mdbs[lfn].TRY_READE_LOCK(lfn, matchKey);
		if(b == 1)
			saveRec(lfn);
		resetJobStatusMDB();
		return(b);
	}


	public boolean REDPE_LOCK( String lf, MvxRecord matchKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
        setJobStatusMDB("READPE_LOCK", lfn);
		boolean b = mdbs[lfn].REDPE_LOCK(lfn, matchKey);
		if(b)
			saveRec(lfn);
        resetJobStatusMDB();
		return(b);
	}


	public int TRY_REDPE_LOCK(String lf, MvxRecord matchKey){
		ensure_init();
		lfn = getLFNumber(lf);
        setJobStatusMDB("TRY_REDPE_LOCK", lfn);
		int b = mdbs[lfn].TRY_REDPE_LOCK(lfn, matchKey);
		if(b == 1)
			saveRec(lfn);
        resetJobStatusMDB();
		return(b);
	}
	

	public boolean UPDAT( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
        String type = "";
		// The prefix is computed only when showTransType is on, to avoid asking the transactor on
		// every update.
		if(showTransType)
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		setJobStatusMDB(type+"UPDAT", lfn);
		boolean b = mdbs[lfn].UPDAT(lfn);
		resetJobStatusMDB();
		return b;
	}
	

	public boolean UPDAT( String lf, MvxRecord matchKey ) {
		ensure_init();
		lfn = getLFNumber(lf);
        String type = "";
		if(showTransType)
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		setJobStatusMDB(type+"UPDATMK", lfn);
		boolean b = mdbs[lfn].UPDAT(lfn, matchKey);
		resetJobStatusMDB();
		return b;
	}
	
	
	public boolean EXISTSLL(String lf, MvxRecord matchKey){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("EXISTSLL", lfn);
		boolean b = mdbs[lfn].EXISTSLL(lfn, matchKey);
		resetJobStatusMDB();
		return b;
	}


	public boolean EXISTSGT(String lf, MvxRecord matchKey){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("EXISTSGT", lfn);
		boolean b = mdbs[lfn].EXISTSGT(lfn, matchKey);
		resetJobStatusMDB();
		return b;
	}


	public boolean EXISTS(String lf, MvxRecord matchKey){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("EXISTS", lfn);
		boolean b = mdbs[lfn].EXISTS(lfn, matchKey);
		resetJobStatusMDB();
		return b;
	}


	public boolean WRITE( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
        String type = "";
		if(showTransType)
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		setJobStatusMDB(type+"WRITE", lfn);
		boolean b = mdbs[lfn].WRITE(lfn);
		resetJobStatusMDB();
		return b;
	}


	public boolean WRITE_CHK( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
        String type = "";
		if(showTransType)
			type = session.transactor.currentTransactionType() == 2 ? "E-" : "I-";
		setJobStatusMDB(type+"WRITE_CHK", lfn);
		boolean b = mdbs[lfn].WRITE_CHK(lfn);
		resetJobStatusMDB();
		return b;
	}
	

	public boolean DELET( String lf ) {
		ensure_init();
		lfn = getLFNumber(lf);
        setJobStatusMDB("DELET", lfn);
		boolean b = mdbs[lfn].DELET(lfn);
		resetJobStatusMDB();
		return b;
	}


	public boolean DELET(String lf, MvxRecord matchKey){
		ensure_init();
		lfn = getLFNumber(lf);
		setJobStatusMDB("DELETMK", lfn);
		boolean b = mdbs[lfn].DELET(lfn, matchKey);
        resetJobStatusMDB();
		return b;
	}


	/**
	 * Deletes through slot 0's backend whichever lf was used last, and the status label uses that
	 * last lfn.
	 */
	public void DELET_ALL(){
		ensure_init();
		setJobStatusMDB("DELET_ALL", lfn);
		mdbs[0].DELET_ALL();
		resetJobStatusMDB();
	}

	
	public boolean getErr( String lf ) {
		// Returns false in every case.
		return false;
	}


	public void UNLOCK( String lf )  {
		ensure_init();
		lfn = getLFNumber(lf);
        setJobStatusMDB("UNLOCK", lfn);
		mdbs[ lfn ].UNLOCK( lfn );
        resetJobStatusMDB();
	}


	public void UNLOCK( ) {
		ensure_init();
        // Needs an earlier operation to have set lfn; while it is still -1, mdbs[-1] fails.
        setJobStatusMDB("UNLOCK [NO LF]", lfn);
        if (KQLOG.debF)
            KQLOG.W("UNLOCK performed without lf or RR on "+this+" in "+callerPgm);
		mdbs[ lfn ].UNLOCK(  );
        resetJobStatusMDB();
	}


	public byte[][] openQueryFile( MvxString rs, String lf, int oqfType ) {
		ensure_init();
		if(KQLOG.debF)
			KQLOG.D("OpenQueryFile");
		lfn = getLFNumber(lf);
        byte[][] b = (byte[][]) null;

		// Dynamic joins and open types 0 and 1 (rows not in keyed lf order) load the result into a
		// fresh RamDb, which serves the lf in the query's order.
		if(GenericDef.isDynamicJoin(mdbName) || oqfType != 2){

			// If the lf is already served by a RamDb, the new one uses the default constructor,
			// otherwise RamDb(true); the query result is then loaded into this new rdb.
			if(mdbs[lfn] instanceof RamDb)
				rdb = new RamDb();
			else
				rdb = new RamDb( true );
			
            setJobStatusMDB("OPNQRYF ", lfn);
            
            // A "1/" outside single-quoted literals marks mapped-field mode; each quote flips
            // strMode, so in "A='1/'" the sequence inside the quotes is ignored.
            boolean mapFieldMode = false, strMode = false;
            
            // look for a "1/" outside string literals
            for(int i = 0; i < rs.length()-1; i++){
            	if(rs.charAt(i) == '\'') {
            		strMode = !strMode;
            	} else if(!strMode && rs.charAt(i) == '1' && rs.charAt(i+1)=='/') {
            		mapFieldMode = true;
            		break;
            	}	
            }
           
            if(mapFieldMode){
            	
            	rs = modifyOQFQuery(rs, lfn);
            	
            	// In mapped-field mode the query runs through a PhysicalMDB with type 0, creating
            	// and initializing one when none exists, whatever backend the lf had.
            	if(pdb == null){
            		pdb = new PhysicalMDB();
            		pdb.init(this, lfnames, posMap, records);
            	}
            	b = pdb.openQueryFile(rs, lfn, 0);
            	resetJobStatusMDB();
            	mdbs[lfn] = rdb;
            } else {
            	
            	rs = modifyOQFQuery(rs, lfn);
            	b = mdbs[lfn].openQueryFile( rs, lfn, oqfType );
            	resetJobStatusMDB();
            	// Besides the lf itself, slot 0 is switched to rdb too, so DELET_ALL and
            	// insertRecords(byte[][]) act on the loaded rows.
            	mdbs[lfn] = rdb;
            	mdbs[0] = rdb;
             }
            int index;
            
            // The RamDb keeps the bare table name, so a schema before the first '.' is removed.
            if((index = table[lfn].indexOf('.')) > 0){
            	table[lfn] = table[lfn].substring(index+1);
            }
            // The new RamDb is initialized, filled with the returned rows and positioned at the
            // lf's start before the caller reads.
            mdbs[lfn].init(this, lfnames, posMap, records);
            insertRecords(lfn, b);
            mdbs[lfn].SETLL(lfn);
        } else {
            // Type 2 queries that are not dynamic joins stay on the current backend, which serves
            // the lf from then on.
            setJobStatusMDB("OPNQRYF", lfn);
            rs = modifyOQFQuery(rs, lfn);
            b = mdbs[lfn].openQueryFile( rs, lfn, oqfType );
            resetJobStatusMDB();
        }
        return( b );
	}
	

	public void setMDB( mvx.db.common.IDB newMDB, String lf ) {
		ensure_init();
      	lfn = getLFNumber(lf);
		// This override holds until the next ensure_init rebuild, which resets every slot to the
		// shared backend.
		mdbs[lfn] = newMDB;
	}

    
	public int getLFNumber( String lf ) {
		// Names not in lfnames but starting with U, V or X map past the regular lfs: with 4
		// lfnames, "U3" gives 7, "V3" gives 17 and "X3" gives 27, matching ensureSortingOption.
		// Any other unknown name gives -1; an empty name, or a one-character name starting with U,
		// V or X, throws.
		if(lf == null)
			return -1;
		for(int i = 0; i < lfnames.length; i++){
			if(lf.equals(lfnames[i]))
				return i;
		}
		// sorting option lfs U0-U9, V0-V9, X0-X9 follow the regular lfs
		if(lf.charAt(0)=='U')
			return lfnames.length+lf.charAt(1)-48;
		else if(lf.charAt(0)=='V')
			return lfnames.length+lf.charAt(1)-48+10;
		else if(lf.charAt(0)=='X')
			return lfnames.length+lf.charAt(1)-48+20;
		return -1;
	}
	

	public String getLFName( int lfIndex ) {
        if( lfIndex >= 0 && lfIndex < lfnames.length )
            return( lfnames[lfIndex] );
        else
            return( null );
	}

	public MvxRecord getUniqueKeyForLf( int lfn ) {
        // Without sortOpt the key comes from the subclass with 0 fields requested; with it,
        // buildKey takes all key fields from record 0's contents.
        if (!sortOpt)
            return getKeyRec( lfn, 0 );
        else
            return buildKey(lfn, 0);
	}
	
	String[] lftables;
	public String getTableWithLf( int lfn ) {
		// Built on the first call from table+lfnames and kept; lf numbers at or past its length
		// give "UU" and negative ones give an empty string.
		if (lftables==null) {
			lftables = new String[ lfnames.length ];
			for (int i=0;i<lfnames.length;i++) 
				lftables[i] = table[i] + lfnames[i];
		}
		if (lfn>=0) {
			if (lfn<lftables.length)
				return lftables[ lfn ];
			else
				return "UU";
		}
		else {
			return("");
		}
	}

	public String getTable( int lfn ) {
		// Negative lf numbers or an empty table list give an empty string; an lf number at or past
		// the array length throws.
		if( lfn >= 0 && table.length > 0 )
			return( table[lfn] );
		else
			return( "" );
	}

	StringBuffer dbOp = null;


	/**
	 * Sets up tables, lf names, position map and records with a new pool.
    */
	protected void init( String[] tab, String[] LFNames, int[] pos, MvxRecord[] rec, boolean RR) {
		// The four-argument form below passes RR as false; both create a new pool.
		init(tab, LFNames, pos, rec, new MvxPool(), RR);
	}

	protected void init( String[] tab, String[] LFNames, int[] pos, MvxRecord[] rec ) {
		init(tab, LFNames, pos, rec, new MvxPool(), false);
	}

	protected void init( String[] tab, String[] LFNames, int[] pos, MvxRecord[] rec,
			MvxPool dbPool, boolean RR) {

        // Does nothing once ensure_init has run, so new tables or lf names take effect only after
        // freeResources or a strategy change clears initialized.
        if(initialized)
            return;
        
        sortOptEnsured = false;

		table = tab;
		lfnames = LFNames;
		posMap = pos;
		records = rec;
		this.dbPool = dbPool;
		// Dropping mdbs makes the next ensure_init allocate slots for the new lf count.
		mdbs = null;
        
        if(mdbName == null) {
        	boolean cacheIt = true;
    		if(this instanceof OSSGenMDB) {
    			cacheIt = false;
    			mdbName = table[0];
    		} else {
        		String s = getClass().getName();
        		// The name is the part after the last '.' of the class name (character 46).
        		mdbName = s.substring(s.lastIndexOf(46) + 1);
        		GenericDef def = this.getDefinition();
        		
        		// Smart caching is ruled out for several record formats or for blobs in lf 0;
        		// otherwise SmartCache decides.
        		if(def.isMultipleRF() || def.getNumberOfBlobs(0) > 0)
        			cacheIt = false;
            }
    		
        	enableCache(cacheIt && SmartCache.isCached(mdbName));
        }
        
		// On the first call the lock arrays are sized to LFNames; later calls only zero the
		// existing arrays and keep their length.
		if(lockState == null) {
			lockState = new int[LFNames.length];
			lockCallLevel = new int[LFNames.length];
		} else {
			for(int i = 0; i < lockState.length; i++)
				lockState[i] = 0;
			for(int i = 0; i < lockCallLevel.length; i++)
				lockCallLevel[i] = 0;
		}
        mdbInitName = mdbName;
	}


	public MvxPool getPool() {
		return dbPool;
	}

	public byte[] convertToMOPFormat( byte[] rec ) {
		// The base class cannot convert, so this throws with the MDB name.
		throw new RuntimeException(FNDMessage.FND0032(mdbName));
	}




	/**
	 * Returns the key of the lf built from its standard number of key fields.
	 */
	public MvxRecord getKey(String LF) {
        // Loads the definition first because the number of standard key fields comes from it.
        getDef();
        int lfn = getLFNumber(LF);
		return getKey( LF, def.getNrOfStandardKeys(lfn) );
	}


	public MvxRecord getKey( String LF, int noKeys ) {
		return getKeyRec( LF, noKeys );
	}


	public MvxRecord getKey( int CONO, String LF ) {
        return getKey( CONO, LF, 0 );
    }


    public MvxRecord getKey( int CONO, String LF, int noOfFields )  {
		// The company number is written at offset 0 with length 3, over the start of the key that
		// was built.
		MvxRecord ret = getKey(LF, noOfFields);
		ret.bufferPointer = 0;
		ret.set(CONO, 3);
		return ret;
	}

	public void setAccessProfile(String lf, char accesstype){
	    // Only 'C' has an effect, switching to the shared cache strategy for all lfs; lf is not
	    // used.
	    switch (accesstype){
	    case 'C':
	    	init(MDB_STRAT_CACHEDB);
	    	break;
	
	    default: ;
	    };
	}

	protected ISETxxWHERE scanprovider = null;


	public void addSETxxWHERE( ISETxxWHERE c ) {
		// The provider is kept for wildcard trimming in SETLL_SCAN and SETGT_SCAN and handed to
		// each run of shared backends once.
		scanprovider = c;
		ensure_init();
		for(int i = 0; i < lfnames.length; i++) {
			if(i == 0 || mdbs[i] != mdbs[i-1])
				mdbs[i].addSETxxWHERE(c);
		}
	}


	public void initJoinFiles( JoinMDBProvider jmdbp ) {}


	/** Set the contents of the current buffer (in MvxRecord format)
	 * for specified named LF.
	 */
	public void setContents( String lf, MvxRecord mr ) {
		// Also makes lf the current lf for the overloads that take none.
		lfn = getLFNumber(lf);
		setContents(mr, lfn);
	}


	/** Set the contents of the current buffer (in MvxRecord format).
	 */
	public void setContents( MvxRecord mr ) {
		setContents(mr, lfn);
	}


	/** Returns the contents of the current buffer (in MvxRecord format).
	 */
	public MvxRecord  getContents( MvxRecord mr ) {
		// The argument is not used; the buffer of the current lf is returned.
		return( getContents(lfn) );
	}


	public MvxRecord getEmptyRecord(){
		return getEmptyRecord(0);
	}


	public MvxRecord getEmptyRecord(int lfn){
    	// Walks the fields in order, with each offset being the sum of the byte lengths before it.
    	// A character field of length 3 uses 6 bytes, 00 20 00 20 00 20; a packed field of 3 bytes
    	// becomes 00 00 0F (zero with sign F); type 3 fields are zeroed over their field length,
    	// which is also how far the offset moves; other types stay zero.
    	GenericDef def = getDefinition();
    	int byteSize = def.getRecordSize(lfn);
    	byte[] buffer = new byte[byteSize];

		// Use fields to set blanks (and 0 for packed) using def. info

		int offset = 0;
		for(int i = 0; i < def.getNrOfFields(lfn); i++){
			int type = def.getFieldType(i, lfn);
			int blen = def.getFieldByteLength(lfn, i);

			if(type == 0){ // character
			    for(int p = 1; p < blen; p += 2)
			    	buffer[offset + p] = 0x20;
			}else if(type == 1){ // packed
				buffer[offset + blen - 1] = 0x0F;
			}else if(type == 3){
			    blen = def.getFieldLength(i, lfn);
			    Arrays.fill(buffer, offset, offset + blen, (byte) 0);
			}
			offset += blen;
		}

		MvxRecord mr = new MvxRecord(buffer);
		// A record of fixed size, matching the definition's record size.
		mr.expandable = false;
		return mr;
	}


	public MvxRecord getRecord(){
		return getRecord(0);
	}


	public MvxRecord getRecord(int lfn){
		// Returns cloneTrim of the lf's contents rather than the buffer itself.
		return getContents(lfn).cloneTrim();
	}


	public MvxRecord getRecord(String lfName){
		return getRecord(getLFNumber(lfName));
	}


	public void setRecord(MvxRecord src){
		setRecord(src, 0);
	}


	public void setRecord(MvxRecord src, int lfn){
		// Copies as many bytes as the internal buffer holds, so src must be at least that long;
		// setContents then applies the buffer for the lf.
		MvxRecord internalRec = records[posMap[lfn]];
		System.arraycopy(src.buffer, 0, internalRec.buffer, 0, internalRec.buffer.length);
		setContents(internalRec, lfn);
	}


	public void setRecord(MvxRecord src, String lfName){
		setRecord(src, getLFNumber(lfName));
	}


	public int getNrOfLFs(){
		return lfnames.length;
	}


	public void setTable(String new_table){
		ensure_init();
		// Every lf gets the trimmed name; RLAAS400, HybridMDB and CacheDb backends are given it, a
		// RamDb only when it carries no '.' qualifier, and any other backend gets null.
		new_table = new_table.trim();
		tablesModified = true;
		for(int i = 0; i < table.length; i++){
			if(mdbs[i] instanceof RLAAS400 || mdbs[i] instanceof HybridMDB ||  mdbs[i] instanceof CacheDb)
				mdbs[i].setTable(new_table);
			else if(mdbs[i] instanceof RamDb && new_table.indexOf(".") < 0)
				mdbs[i].setTable(new_table);
			else
				mdbs[i].setTable(null);
			table[i] = new_table;
		}
	}


	public void setTable(String new_table, int lf){
		ensure_init();
        int ix;
		if(new_table != null) {
			new_table =new_table.trim();
			tablesModified = true;
            // The schema ends at the later of '.' and '/'. "MYLIB/TABLEAA10" splits into "MYLIB"
            // and "TABLEAA10"; if "10" is an lf of the definition, the name is longer than 6 and
            // loses it, giving "MYLIB.TABLEAA".
            ix = Math.max( new_table.indexOf('.'), new_table.indexOf('/'));
            String schema = null;
            String table_name = new_table;
            if (ix>=0) {
                schema = new_table.substring( 0,  ix );
                table_name = new_table.substring( ix+1 );
                
            }
            // strip a trailing lf name from the table name
            if (table_name.length()>6 && getDefinition().getLFNumber(table_name.substring(table_name.length()-2) )>=0) {
                table_name = table_name.substring( 0, table_name.length()-2 );
            }
            new_table = schema==null ? table_name : schema+"."+table_name;
		}
        // An lf of -1 applies to every lf. A null table keeps the table array unchanged but still
        // passes null to the backends.
        if(lf == -1){
			for(int i = 0; i < table.length; i++){
                if (new_table!=null) table[i] = new_table;
                if (mdbs[i] instanceof RLAAS400) ((RLAAS400)mdbs[i]).setTable(new_table, i);
                else if (mdbs[i] instanceof HybridMDB) ((HybridMDB)mdbs[i]).setTable(new_table, i);
                else if (mdbs[i] instanceof RamDb) mdbs[i].setTable(new_table);
                else mdbs[i].setTable(new_table);
            }
        }
		else {
			// For a single lf, only RLAAS400, HybridMDB and RamDb backends are told of the new
			// name.
			if (new_table!=null) table[lf] = new_table; 	// Set for current lf only
            if(mdbs[lf] instanceof RLAAS400) ((RLAAS400)mdbs[lf]).setTable(new_table, lf);
			else if(mdbs[lf] instanceof HybridMDB) ((HybridMDB)mdbs[lf]).setTable(new_table, lf);
            else if (mdbs[lf] instanceof RamDb) mdbs[lf].setTable(new_table);
		}    
    }


	public void setTable(String new_table, String lf){
		setTable(new_table, getLFNumber(lf));
	}


	public void setOVR(int mdb_type, String lf){
		ensure_init();
		int start;
		int end;
		// A null lf covers every lf; each one gets its own new backend instance, initialized with
		// the shared arrays. Strategy values not listed leave the slot unchanged.
		if(lf == null) {
			start = 0;
			end = lfnames.length;
		} else {
			start = getLFNumber(lf);
			end = start + 1;
		}
		
		for(int lfn = start; lfn < end; lfn++) {
			switch (mdb_type){
			case MDB_STRAT_RAMDB:
				mdbs[lfn] = new RamDb();
				mdbs[lfn].init(this, lfnames, posMap, records);
				break;
			case MDB_STRAT_RLAAS400:
				mdbs[lfn] = new RLAAS400();
				mdbs[lfn].init(this, lfnames, posMap, records);
				break;
		    case MDB_STRAT_HYBRID:
		    	mdbs[lfn] = new HybridMDB();
		    	mdbs[lfn].init(this, lfnames, posMap, records);
		    	break;
		    case MDB_STRAT_SQL:
		    	if(MvxDBProvider.DB_STRATEGY == MDB_STRAT_RLAAS400){
		    		KQLOG.D("Forced strategy SQL for "+mdbName+" lf="+lfn);
		    	}
		    	mdbs[lfn] = new PhysicalMDB();
		    	mdbs[lfn].init(this, lfnames, posMap, records);
		    	break;
		    case MDB_STRAT_CACHEDB:
				mdbs[lfn] = new CacheDb();
				mdbs[lfn].init(this, lfnames, posMap, records);
				break;
		    }
		}
	}
	
	public GenericDef getDefinition(){
		// May still return null when getDef fails to load the definition.
		getDef();
		return def;
	}

	private void getDef() {
		if (def==null) {
    		// The class comes from the simple class name and not from mdbName, so setDefName does
    		// not change which definition loads.
    		String s = getClass().getName();
    		String mdbName = s.substring( s.lastIndexOf('.') + 1 );
    		try {
                def = (GenericDef)(Class.forName("mvx.db.def.d"+mdbName).newInstance()) ;
    		} catch (Exception e) {
                // A failed load leaves def null and is logged only in debug mode; later calls that
                // use def then fail.
                if(KQLOG.debF){ KQLOG.E("GenericMDB.getField: description unavailable for "+mdbName); }
    		}
		}
	}

	
	/**
	 * Buffer saved after the last successful locked read; getParsedControl compares against it.
	 */
	private byte[] saveRecBuf; 


	
	/**
	 * Bit flags in the per-field control bytes; CHANGE is LOADED and CHANGED together.
	 */
	public static final byte LOADED  = 1;

	
	public static final byte CHANGED = 2;
    
    
    public static final byte CHANGE  = 3;

	public static final int MDB_STRAT_ = 7;	

	public static final int MDB_STRAT_RAMDB = 1;

	public static final int MDB_STRAT_RLAAS400 = 2;

	public static final int MDB_STRAT_HYBRID = 3;

	public static final int MDB_STRAT_SQL = 4;

	public static final int MDB_STRAT_CACHEDB = 5;
    
    public static final int MDB_STRAT_LOCAL_CACHEDB = 6;


	
	private void saveRec(int lfn) {
		MvxRecord rec = getContents(lfn);
    	// Reallocated only when the record length changes, then overwritten in full.
    	if(saveRecBuf == null || rec.buffer.length != saveRecBuf.length)
    		saveRecBuf = new byte[rec.buffer.length];
    	System.arraycopy(rec.buffer, 0, saveRecBuf, 0, saveRecBuf.length);
    }


	
    public byte[] getParsedControl(int lf, MvxRecord rec){
    	// Works only when a subclass supplies control bytes and saveRec has run before. Each field
    	// keeps only its LOADED bit and becomes 3 if any of its bytes differs from the saved
    	// buffer; a field of 4 bytes with one changed byte ends as 3, an unchanged one as 0 or 1.
    	// The array from getControl is changed in place.
    	byte  ctrl[] = getControl();
    	if(ctrl == null) return(ctrl);

    	byte b1[] = rec.buffer;
    	byte b2[] = saveRecBuf;

    	GenericDef def = getDefinition();
    	int nrFields = def.getNrOfFields(lf);

    	int offs = 0;
    	for(int i = 0; i < nrFields; i++) {
    		ctrl[i] &= LOADED;  // keep bit LOADED from mdb only...
    		int len = def.getFieldByteLength(lf, i);
    		for(int j = 0; j < len; j++)
    			if(b1[offs + j] != b2[offs + j]){
    				ctrl[i] |= 3;
    				break;
    			}
    		offs += len;
    	}
    	return (ctrl);
    }
   	
    
    public byte[] getControl() {
        // The base class has no control bytes; subclasses that track fields return them.
        return(null);
    }
   
    
    private void controlGet(int lfn, int fieldNr){
    	byte[] control = getControl();
    	// The contents are loaded when there are no control bytes or the field's LOADED bit is
    	// set.
    	if(control == null || (control[fieldNr]&LOADED) != 0) {
        	getContents(lfn); // OBS Force Load!
    	}
    }


    private void controlSet(int lfn, int fieldNr) {
    	byte[] control = getControl();
		// A field whose LOADED bit is clear only has its change bits cleared; otherwise the
		// contents are read and set back before the caller writes.
		if(control != null && (control[fieldNr]&LOADED) == 0) {
            control[fieldNr] &= ~(CHANGED|CHANGE);
        } else {
			MvxRecord rec = getContents(lfn);
			setContents(rec, lfn); // OBS Force PreLoad!
    	}
    }


    public long getFieldAsInt( int fieldNumber, int lf ){
        // The long value is cut to int and widened again, so 4294967297 comes back as 1.
        return (int)getFieldAsLong( fieldNumber, lf );
    }


	/*
	* Decodes the transport format for BLOBs (a 4 byte length, including
	* itself, followed by the data) and returns the data of the BLOB field
	* referred to by fieldNumber.
	* READ ONLY
	*/
    public byte[] getFieldAsBLOB(int fieldNumber, int lf) {
    	// The field starts with a 4-byte big-endian length that counts itself: 00 00 00 0A means
    	// 10, so 6 data bytes follow and are read from the field offset. This matches what
    	// set(int, byte[], int) writes.
    	getDef();
        MvxRecord  r = records[posMap[lf]];
        controlGet(lf, fieldNumber);
        int offset = def.getFieldOffset(fieldNumber, lf);
        
        byte[] lengthOfBLOB = new byte[4];
        r.bufferPointer = offset;
        r.getBinary(lengthOfBLOB);
        byte[] BLOB = new byte[((lengthOfBLOB[0]&0xff)<<24|(lengthOfBLOB[1]&0xff)<<16|(lengthOfBLOB[2]&0xff)<<8|lengthOfBLOB[3]&0xff)-4]; // minus 4 for "size" info  
        r.getBinary(BLOB);
        
        return (BLOB);
    }


    public long getFieldAsLong( int fieldNumber, int lf ){   	
    	getDef();
		MvxRecord  r = records[posMap[lf]];
		controlGet(lf, fieldNumber);
		int offset = def.getFieldOffset(fieldNumber, lf);
		int len = def.getFieldLength(fieldNumber, lf);		 
		// Length and offset come from the definition; the number is decoded from the trimmed
		// record buffer.
		return MvxLang.getLongFromBytes(len, r.trim(), offset);
    }

   
    public double getFieldAsDouble( int fieldNumber, int lf ){
    	getDef();
	    MvxRecord  r = records[posMap[lf]];
	    controlGet(lf, fieldNumber);
		int offset = def.getFieldOffset(fieldNumber, lf);
		int len = def.getFieldLength(fieldNumber, lf);
		int nrOfDec = def.getFieldNrOfDecimals(fieldNumber, lf);
		return MvxLang.getDoubleFromBytes(len, nrOfDec, r.trim(), offset);
    }

    
    public MvxString getFieldAsMvxString( int fieldNumber, int lf ){
    	try{
	    	getDef();
	    	MvxString rs = new MvxString(def.getFieldLength(fieldNumber, lf));
	        controlGet(lf, fieldNumber);
	        
	        // Character fields are decoded from the buffer; numeric fields are formatted as long
	        // values when they have no decimals, otherwise as doubles with the field's decimals.
	        if(def.getFieldType(fieldNumber, lf) == 0){ // character
	        	MvxRecord r = records[posMap[lf]];
	    		int offset = def.getFieldOffset(fieldNumber, lf);
	    		MvxLang.getCharsFromBytes(rs.value(), 0, def.getFieldLength(fieldNumber, lf), r.trim(), offset);
	        }else{
		        if(def.getFieldNrOfDecimals(fieldNumber, lf) == 0)
		        	rs.move(getFieldAsLong( fieldNumber, lf ));
		        else
		        	rs.move(getFieldAsDouble( fieldNumber, lf ), def.getFieldNrOfDecimals(fieldNumber, lf));
	        }
	    	return rs;
    	}catch(Throwable t){
    		// Any failure is logged with the field, lf, table and layout values and then thrown
    		// again wrapped in a RuntimeException.
    		KQLOG.E("getFieldAsMvxString error="+t);
    		KQLOG.E("fieldNumber="+fieldNumber);
    		KQLOG.E("lf="+lf);
    		KQLOG.E("def="+def);
    		KQLOG.E("getTable(lf)="+getTable(lf));
    		KQLOG.E("def.getLFName(lf)="+def.getLFName(lf));
    		KQLOG.E("def.getNrOfFields(lf)="+def.getNrOfFields(lf));
    		KQLOG.E("def.getFieldLength(fieldNumber, lf)="+def.getFieldLength(fieldNumber, lf));
    		KQLOG.E("def.getFieldOffset(fieldNumber, lf)="+def.getFieldOffset(fieldNumber, lf));
    		KQLOG.E("def.getFieldType(fieldNumber, lf)="+def.getFieldType(fieldNumber, lf));
    		KQLOG.E("posMap.length="+posMap.length);
    		KQLOG.E("posMap[lfn]="+posMap[lf]);
    		KQLOG.E("records.length="+records.length);
    		KQLOG.E("records[posMap[lfn]]="+records[posMap[lfn]]);
    		throw new RuntimeException(FNDMessage.FND0033(), t);
    	}
    }
   
	
	
	public void setOvrDelay(int seconds) {
		ensure_init();
		// Called on every slot, so a shared backend receives the delay once per lf.
		for (int i = 0; i < lfnames.length; i++)
			mdbs[i].setOvrDelay(seconds);
	}
	
	
	public void setOvrDelay(String lf, int seconds) {
		ensure_init();
		// A null lf gives the delay to every lf.
		if (lf==null) {
			setOvrDelay( seconds );
			return;
		}
		lfn = getLFNumber(lf);
		mdbs[lfn].setOvrDelay(lfn, seconds);
	}


	public void setOpenQueryCond(int lf, String cond) { }


	public String getOpenQueryCond(int lf){ return null;}


    public boolean posdbf(String pos){
        // "*START" puts every lf at its start (a null key goes through SETLL(lf)); any other value
        // puts each lf at its end. The result is true in every case and lfn is left on the last
        // lf.
        boolean startpos = false;
        if(pos.equals("*START"))
            startpos = true;
            for(int i = 0; i < lfnames.length; i++){
                if(startpos)
                    SETLL(lfnames[i], null);
                else
                    SETGT(lfnames[i], null);
            }
        return true;
    }


    public boolean posdbf(String lf, String pos){
		if(pos.equals("*START"))
			SETLL(lf);
		else
			SETGT(lf);
        return true;
    }


    public void clear() {
       // Backends are cleared only if they were built; the open types and every read field
       // selection are dropped in all cases.
       if(initialized) {
            for(int i = 0; i < lfnames.length; i++) {
                if(i == 0 || mdbs[i] != mdbs[i-1])
                    mdbs[i].clear();
            }
        }
        open = null;
        resetReadFieldSelection();
    }


	public void freeResources() {
		// Frees each run of shared backends once and clears initialized so the next operation
		// rebuilds them.
		if(initialized) {
			for(int i = 0; i < lfnames.length; i++) {
				if(i == 0 || mdbs[i] != mdbs[i-1])
					mdbs[i].freeResources();
			}
			initialized = false;
		}
		
		// After setTable, the qualifier before the first '/' (or else the first '.') is removed:
		// "LIB.TAB" becomes "TAB".
		if(tablesModified) {
			for(int j = 0; j < table.length; j++) {
				int index = 0;
				if(table[j] != null && ((index = table[j].indexOf("/")) > 0 || (index = table[j].indexOf(".")) > 0)) {
					table[j] = table[j].substring(index+1);
				}
			}
		}
	}


	/**
     * Clears all lock states.
     */
    public void clearLocks() {
		// Resets lock states and the global lock; lockCallLevel is not changed.
		for(int i = 0; i < lockState.length; i++){
    		lockState[i] = 0;
        }
        globalLock = 0;
    }

    public void reset() { }


	public void setJobNr(int nr){
		jobNr = nr;
	}


	public int getJobNr() {
		return jobNr;
	}
    

    public void setContentsMOP( MvxRecord mr, int LF ) { }
    
    public void setContentsMOP( MvxRecord mr) {
    	// Uses the current lf; the base form of setContentsMOP does nothing.
    	setContentsMOP(mr, lfn);
    }

	public abstract MvxRecord getKeyRec(String lf, int noKeys);
	public abstract MvxRecord getKeyRec(int lfn, int noKeys);
	public abstract void setContents(MvxRecord mr, int lfn);
	public abstract MvxRecord getContents(int lfn);
	public abstract int getRGDT();
	public abstract int getRGTM();
	

	public String getFileDescription() {
		getDef();
		return def.getFileDescription();
	}

	
	public void set( int fieldIndex, byte[] value, int lfn ) {
		// controlSet runs first so the control bytes and buffer are ready before the field is
		// written.
		controlSet(lfn, fieldIndex);
    	if(def == null) {
    		getDef();
    	}
    	int offset = def.getFieldOffset(fieldIndex, lfn);

    	MvxRecord mr = getContents(lfn);
    	// Writes the blob format read by getFieldAsBLOB: 6 data bytes get the header 00 00 00 0A
    	// (length 10, including itself), followed by the data at the field offset.
    	int i = value.length + 4;
    	byte[] sizeBuf = new byte[i];
    	sizeBuf[0] = (byte) (i >> 24);
    	sizeBuf[1] = (byte) (i >> 16);
    	sizeBuf[2] = (byte) (i >> 8);
    	sizeBuf[3] = (byte) i;
    	
    	System.arraycopy(value, 0, sizeBuf, 4, value.length);
    	mr.bufferPointer = offset;
    	mr.set(sizeBuf);
    	setContents(mr, lfn);
	}
	
	
	public void set( int fieldIndex, MvxString value, int lfn ){
		controlSet(lfn, fieldIndex);
    	if(def == null) {
    		getDef();
    	}
    	int offset = def.getFieldOffset(fieldIndex, lfn);
    	// The string is written with the field length taken from the definition.
    	int length = def.getFieldLength(fieldIndex, lfn);

    	MvxRecord mr = getContents(lfn);
    	mr.bufferPointer = offset;
    	mr.set(value, length);
    	setContents(mr, lfn);
	}


   public void set( int fieldIndex, int value, int lfn ){
		controlSet(lfn, fieldIndex);
	   	if(def == null) {
    		getDef();
    	}
    	int offset = def.getFieldOffset(fieldIndex, lfn);
    	int length = def.getFieldLength(fieldIndex, lfn);

    	MvxRecord mr = getContents(lfn);
    	mr.bufferPointer = offset;
    	mr.set(value, length);
    	setContents(mr, lfn);
   }


   public void set( int fieldIndex, long value, int lfn ){
		controlSet(lfn, fieldIndex);
	   	if(def == null) {
    		getDef();
    	}
    	int offset = def.getFieldOffset(fieldIndex, lfn);
    	int length = def.getFieldLength(fieldIndex, lfn);

    	MvxRecord mr = getContents(lfn);
    	mr.bufferPointer = offset;
    	mr.set(value, length);
    	setContents(mr, lfn);
   }


   public void set( int fieldIndex, double value, int lfn ){
		controlSet(lfn, fieldIndex);
	   	if(def == null){
    		getDef();
    	}
    	int offset = def.getFieldOffset(fieldIndex, lfn);
    	int length = def.getFieldLength(fieldIndex, lfn);
    	// Decimals come from the definition, so the caller passes the value unscaled.
    	int nrOfDec = def.getFieldNrOfDecimals(fieldIndex, lfn);

    	MvxRecord mr = getContents(lfn);
    	mr.bufferPointer = offset;
    	mr.set(value, length, nrOfDec);
    	setContents(mr, lfn);
   }

   	
	public void insertRecords(byte[][] records){
		// Rows go into rdb as lf 0, and nothing happens when no RamDb has been created.
		if(rdb != null)
			rdb.insertRecords(0, records, null);
	}	
   
	
	public void insertRecords(int lfn, byte[][] records){
		// Rows always go to the latest rdb, which openQueryFile or syncPosFromMDB may have
		// replaced.
		if(rdb != null)
			rdb.insertRecords(lfn, records, null);
	}
	
	
	public void cacheOn() {
		// Without a cache backend, the strategy switches to the local cache and the backend is
		// built at once, so cdb is set before cacheOn is called.
		if(cdb == null){
			init(MDB_STRAT_LOCAL_CACHEDB);
			ensure_init();
		}
		cdb.cacheOn();
	}


	public void cacheOff() {
		if(cdb != null)
			cdb.cacheOff();
	}


	/**
	 * Syncs the position of each lf (or only the given lf) from srcMDB.
	 * @param srcMDB 
	 * @param lf 
	 * @param callLevelUp 
     */
	public void syncPosFromMDB( GenericMDB srcMDB, String lf, boolean callLevelUp ) {
		
		// Before each lf's position is copied, the local backend is made to match the source: if
		// the source uses a RamDb and the local lf uses PhysicalMDB or RLAAS400, a new RamDb takes
		// over with the table's schema removed; if the source uses PhysicalMDB and the local lf
		// uses RLAAS400, pdb takes over.
		ensure_init();
		
		int start;
		int end;
		if(lf == null) {
			start = 0;
			end = lfnames.length;
		} else {
			start = getLFNumber(lf);
			end = start + 1;
		}
		
		for(int lfn = start; lfn < end; lfn++) {
			if(srcMDB.getLFType( lfn ) instanceof RamDb && mdbs[lfn] instanceof PhysicalMDB){
				rdb = new RamDb();
				mdbs[lfn] = rdb;
				int index = table[lfn].indexOf('.');
				if(index > 0)
					table[lfn] = table[lfn].substring(index+1);
				mdbs[lfn].init(this, lfnames, posMap, records);
			}else if(srcMDB.getLFType( lfn ) instanceof RamDb && mdbs[lfn] instanceof RLAAS400){
				rdb = new RamDb();
				int index = table[lfn].indexOf('.');
				if(index > 0)
					table[lfn] = table[lfn].substring(index+1);
				mdbs[lfn] = rdb;
				mdbs[lfn].init(this, lfnames, posMap, records);
			}else if(srcMDB.getLFType( lfn ) instanceof PhysicalMDB && mdbs[lfn] instanceof RLAAS400) {
				if(pdb == null)
					pdb = new PhysicalMDB();
			    mdbs[lfn] = pdb;
				mdbs[lfn].init(this, lfnames, posMap, records);
			}

			mdbs[lfn].syncPosFromIDB(srcMDB.getLFType( lfn ), lfn, callLevelUp);
		}
	}
	
	
	public int getStratType() {
		return mdbStratType;
	}
	
	
	protected IDB getLFType(int lfn) {
		ensure_init();
		return mdbs[lfn];
	}
	
	
	public MvxRecord getDynKey( String LF, int noOfFields ){
		return buildKey(getLFNumber( LF ), noOfFields);
	}


	private MvxRecord buildKey(int LFNo, int noOfFields){
		// The key bytes come from record 0's contents, whatever LFNo is, and a field count of 0
		// means all of the lf's key fields.
		MvxRecord rec = getContents(0);

		if(noOfFields == 0)
			noOfFields = def.getNrOfKeysInLF(LFNo);

		int keyLength = def.getKeyNrOfBytes(LFNo, noOfFields);

		MvxRecord key = new MvxRecord(keyLength);
		int position = 0;
		for(int i = 0; i < noOfFields; i++){
			int fieldIndex = def.getKeyPtr(LFNo, i);
			int fieldType = def.getKeyType(LFNo, i);
			int offset = def.getFieldOffset(fieldIndex, LFNo); 
			int length = 0;
			// Character keys take 2 bytes per character and packed keys length/2+1 bytes: length 3
			// gives 6 bytes and 7 digits give 4 bytes, copied one after another.
			if(fieldType == 0) // character
				length = 2*def.getFieldLength(fieldIndex, 0);
			else
				length = (def.getFieldLength(fieldIndex, 0) >> 1) + 1;
			
			System.arraycopy(rec.buffer, offset, key.buffer, position, length);
			position = position + length;
			if(fieldType == 1) { // packed: normalize positive sign nibble
				// For example, a last byte of 0x1C becomes 0x1F.
				if((key.buffer[position-1]&0x0f)==12) key.buffer[position-1] |= 0x0F;
		    }
			
		}
		// The pointer is left after the last key byte, at the key's length.
		key.bufferPointer = position;
		
		return key;
	}


	public void clearNOKEYsuper(String LF){
		// The record is saved before clear(); afterwards only the key fields of LF are copied back
		// into the buffer at their offsets, and the result is set for LF. The character or packed
		// choice uses the field types of lf 0.
		MvxRecord temp = getContents(0).cloneTrim();
		clear();
		MvxRecord newRec = getContents(0);
		int LFNo = getLFNumber(LF);
		int offset;
		int length;

		int noOfFields = def.getNrOfKeysInLF(LFNo);
		for(int i = 0; i < noOfFields; i++){
			int fieldIndex = def.getKeyPtr(LFNo, i);
			offset = def.getFieldOffset(fieldIndex, LFNo);
			if(def.getFieldType(fieldIndex, 0) == 0)
				length = 2*def.getFieldLength(fieldIndex, 0);
			else
				length = (def.getFieldLength(fieldIndex, 0) >> 1) + 1;
			System.arraycopy(temp.buffer, offset, newRec.buffer, offset, length);
		}
		setContents(LF, newRec);
	}
	
	
	public void setDef(GenericDef d) {
		def = d;
	}

	
	public boolean isQualifiedForSFL(long movexDateTime){
		// Date and time are combined as RGDT*1000000+RGTM: 1234567 and 123456 give 1234567123456.
		// The answer is false only when this is later than the argument.
		long dateAndTime = getRGDT();
		dateAndTime *= 1000000;
		dateAndTime += getRGTM();
		
		if(dateAndTime > movexDateTime){
			return false;
		}
		
		return true;
	}
	
	
    public void setDefName( String defName ) {
    	// Changing to the original name turns sortOpt off, and any other new name turns it on;
    	// init must have set mdbInitName before this is called.
    	if ( !defName.equals(mdbName)) {
            if (mdbInitName.equals(defName)) this.sortOpt = false;
            else this.sortOpt = true;
            mdbName = defName;
        }
	}
    

    public void ensureSortingOption(){		
		// Adds 30 lf slots after the real ones in the U0-U9, V0-V9, X0-X9 layout that getLFNumber
		// expects. The new slots use records[0] through posMap, table[0] as their table, zeroed
		// lock entries and one new backend of the current strategy shared by all 30.
		ensure_init();
        if (sortOptEnsured) return;
        
        String[] lfs = new String[ lfnames.length+30 ];
        System.arraycopy( lfnames, 0, lfs, 0, lfnames.length );
        for (int i=0;i<10;i++) {
            lfs[ lfnames.length+i ] = "U"+i;
            lfs[ lfnames.length+i+10 ] = "V"+i;
            lfs[ lfnames.length+i+20 ] = "X"+i;
        }
        lfnames = lfs;
        
		
		// The pool is told about the extended names before the other arrays grow.
		dbPool.ensureSorOpt(lfnames);
        
		int[] pos = new int[posMap.length + 30];
		System.arraycopy(posMap, 0, pos, 0, posMap.length);
		posMap = pos;
		
        String[] tables = new String[table.length + 30];
		System.arraycopy(table, 0, tables, 0, table.length);
        for (int i=0;i<30;i++) {
            tables[ table.length+i ] = table[0];
        }
        table = tables;
        
        int[] lockstateTemp = new int[lockState.length + 30];
        System.arraycopy(lockState, 0, lockstateTemp, 0, lockState.length);
        lockState = lockstateTemp;
        
        int[] lockCallLevelTemp = new int[lockCallLevel.length + 30];
        System.arraycopy(lockCallLevel, 0, lockCallLevelTemp, 0, lockCallLevel.length);
        lockCallLevel = lockCallLevelTemp;
        
        IDB[] mdbsTemp = new IDB[mdbs.length + 30];
        System.arraycopy(mdbs, 0, mdbsTemp, 0, mdbs.length);

        IDB idb = null;
        // Each strategy gets a new backend of its own type here.
        switch(mdbStratType) {
        case MDB_STRAT_SQL:
    		idb = new PhysicalMDB();
			break;
		case MDB_STRAT_RLAAS400:
			idb = new RLAAS400();
			break;
        case MDB_STRAT_HYBRID:
			idb = new HybridMDB();
			break;
        case MDB_STRAT_RAMDB:
			idb = new RamDb();
			break;
        case MDB_STRAT_CACHEDB:
        case MDB_STRAT_LOCAL_CACHEDB:
			idb = new CacheDb();
			break;
        }
        idb.init(this, lfnames, posMap, records);
        for (int i=0;i<30;i++) mdbsTemp[ mdbs.length+i ] = idb;
        mdbs = mdbsTemp;
        
        sortOptEnsured = true;
    }
    

	/**
	 * Open type per lf, allocated on the first setOpen at the lf count of that moment and dropped
	 * by clear().
	 */
	private int[] open = null;


	/**
	 * @param lf
	 * @param oqfType
	 */
	public void setOpen(int lf, int oqfType) {
		if(open == null)
			open = new int[lfnames.length];
		open[lf] = oqfType;
	}


	/**
	 * @param lf
	 * @return oqfType
	 */
	public int getOpen(int lf) {
		if(open == null)
			return 0;
		return open[lf];
	}


	private MvxString modifyOQFQuery(MvxString query, int lf){
		// Copies the query into a 25000-character buffer and finds the table list between "FROM "
		// and WHERE, ORDER BY, MAPFLD or the end of the text. Join syntax takes the first word and
		// the word after each " JOIN "; otherwise the tables are comma-separated, so "FROM T1, T2
		// WHERE" gives T1 and T2. Any schema before a '.' is dropped, and at most 10 tables are
		// expected.
		String temp = query.toStringRTrim();
		query = new MvxString(25000);
		if(def == null)
			getDef();
		if(lf == -1)
			lf = 0;
		query.setAppendPos(0);
		MvxIndexHashtable mapfields = null;
		boolean hasMapFields = false;
		String[] tables = null;
		int mapIndex;
		if((mapIndex = temp.indexOf("MAPFLD")) > 0){
			hasMapFields = true;
			mapfields = new mvx.util.MvxIndexHashtable();
		}
		int pointer = 0, i = 0;
		tables = new String[10];
		String[] schemaTables = new String[10];
		String[] lfs = new String[10];
		String tabs = null;
		int whereIx = temp.indexOf("WHERE");
		if(whereIx > 0)
			tabs = temp.substring(temp.indexOf("FROM")+5, whereIx);
		else if(temp.indexOf("ORDER BY") > 0)
			tabs = temp.substring(temp.indexOf("FROM")+5, temp.indexOf("ORDER BY"));
		else
			tabs = temp.substring(temp.indexOf("FROM")+5, hasMapFields ? mapIndex : temp.length());

		int sepIndex = 0;
		int joinIx = temp.indexOf("JOIN");
		if(joinIx > 0 && (joinIx < whereIx || whereIx < 0)){
			int nextIndex;
			do{
				if(i == 0){
					nextIndex = tabs.indexOf(" ", pointer);
				} else {
					nextIndex = tabs.indexOf(" JOIN ", pointer);
					if(nextIndex > 0){
						pointer = nextIndex + 6;
						nextIndex = tabs.indexOf(" ", pointer);
					}
				}
				if(nextIndex > 0){
					tables[i] = tabs.substring(pointer, nextIndex).trim();
					if((sepIndex = tables[i].indexOf(".")) > 0)
						tables[i] = tables[i].substring(sepIndex+1).trim();
					if(i == 0)
						pointer = tabs.indexOf(" ", pointer);
				}
				i++;
			} while(nextIndex >= 0);
		} else {
			int nextIndex;
			do{
				nextIndex = tabs.indexOf(",", pointer);
				if(nextIndex > 0){
					tables[i] = tabs.substring(pointer, nextIndex).trim();
					if((sepIndex = tables[i].indexOf(".")) > 0)
						tables[i] = tables[i].substring(sepIndex+1).trim();
					pointer = tabs.indexOf(",", pointer) + 1;
				} else if(nextIndex == -1){
					tables[i] = tabs.substring(pointer).trim();
					if((sepIndex = tables[i].indexOf(".")) > 0)
						tables[i] = tables[i].substring(sepIndex+1).trim();
				}
				i++;
			} while(nextIndex >= 0);
		}
		if(hasMapFields){
			String field;
			String mapString;
			int tableIndex;

			// Skips "MAPFLD(" and reads each field name up to a space, with the table number being
			// the single digit after the first quote: "((ITNO '1/ITNO') (ITDS '2/ITDS'))" maps
			// ITNO to 1 and ITDS to 2. The loop stops when no further "(" is found.
			mapString = temp.substring(mapIndex+7);

			pointer = 1;
			do{
				field = mapString.substring(pointer, mapString.indexOf(" ", pointer));
				tableIndex = Integer.parseInt(mapString.substring(mapString.indexOf("'",pointer)+1, mapString.indexOf("'", pointer)+2)) ;
				mapfields.put(field, tableIndex);
				pointer = mapString.indexOf("(", pointer) + 1;
			} while(pointer > 0);
		}
		String tmpLF = def.getLFName(lf);
		// For join lfs (a 'J' followed by an uppercase letter), the first '*' is replaced by the
		// lf's field list, and each mapped field is prefixed with its table.
		if(tmpLF.length() >= 2 && (tmpLF.charAt(0) == 'J') && ((tmpLF.charAt(1) >= 'A') && (tmpLF.charAt(1) <= 'Z'))){
		    int index = temp.indexOf("*");
			query.append(temp, 0, index);
			int nrOfFields = def.getNrOfFields(lf);
			for(int k = 0; k < nrOfFields; k++){
				int j;
				if(k != 0)
					query.append(',');
				if(lf < 0)
					lf = 0;
				String name = def.getFieldName(k, lf);
				if(hasMapFields && (j = mapfields.get(name)) > 0){
					query.append(GenericDef.getTableFromMDB(tables[j-1]));
					query.append('.');
				}
				query.append(name); 
			}
			query.append(temp, index+1, temp.length());
		}
		else
			query.append(temp);

		String so;
		GenericDef gdb;

		int m = 0;
		for(; tables[m] != null; m++){
			// A table name longer than 6 that ends in a digit, with no 'J' before it, carries an
			// lf suffix: "ABCDEF10" splits into table "ABCDEF" and lf "10". Each table is then
			// looked up with its schema through the session.
			if(tables[m].length() > 6 && (tables[m].charAt(tables[m].length()-2) != 'J') && (tables[m].charAt(tables[m].length()-1) >= '0' && tables[m].charAt(tables[m].length()-1) <= '9')){
				lfs[m] = tables[m].substring(tables[m].length()-2);
				tables[m] = tables[m].substring(0, tables[m].length()-2);
				schemaTables[m] = session.getTableWithSchema(tables[m], false);
			} else {
				lfs[m] = null;
				schemaTables[m] = session.getTableWithSchema(tables[m], false);
			}
		}
		// A single table without a suffix is read through the current lf.
		if(tables[1] == null && lfs[0] == null)
			lfs[0] = def.getLFName(lf);
        int ind;
        for(m = 0; m < tables.length && tables[m] != null; m++ ) {
        	int in = 0;
        	int in2 = 0;
        	// Bare table names preceded by a comma or a space are replaced by their
        	// schema-qualified form.
        	while((in = query.indexOf(tables[m] + " ", in)) > 0){
        		if(query.charAt(in-1) == ','){
        			query.replaceFirst("," + tables[m] + " ", "," + schemaTables[m] + " ", in2);
        		} else if (query.charAt(in-1) == ' '){
            		query.replaceFirst(" " + tables[m] + " ", " " + schemaTables[m] + " ", in2);
        		}
        		in += schemaTables[m].length();
        		in2 = in;
        	}
        	if(lfs[m] != null){
           		// Every occurrence of table+lf is replaced by the qualified table, and the lf's
           		// select/omit condition from that table's definition, or from def when none is
           		// found, is added.
           		while ((query.indexOf(tables[m] + lfs[m]))>0){
           			query.replaceFirst(tables[m] + lfs[m], schemaTables[m]);
            	} 
                gdb = DescriptionProvider.getMDB(tables[ m ]);
                if(gdb == null)
                    gdb = def;
                so = gdb.getSelectOmitCond(gdb.getLFNumber(lfs[m]));
           		// The condition is ANDed into an existing WHERE, or a new WHERE is placed before
           		// ORDER BY, else before MAPFLD or at the end.
           		if(so != null)
           			if(query.indexOf("WHERE") > 0)
           				query.replaceFirst("WHERE ", "WHERE " + so + " AND ");
           			else if(query.indexOf(" ORDER BY ") > 0)
           				query.replaceFirst(" ORDER BY ", " WHERE " + so + " ORDER BY ");
           			else if(hasMapFields)
           				query.replaceFirst(" MAPFLD", " WHERE " + so + " MAPFLD");
           			else
           				query.append(" WHERE " + so);
        	} else {
        		ind = 0;
        		// Other references are qualified unless a '.' already comes before them.
        		while ((ind = query.indexOf(tables[m], ind))>0){
        			if(query.charAt(ind-1) != '.'){
        				query.replaceFirst(tables[m], schemaTables[m], ind);
        				ind += schemaTables[m].length();
        			} else {
        				ind += tables[m].length();
        			}
        		}
                
        	}
        }
		m = 0;
		// With mapped fields, the append position moves to the MAPFLD clause before the text is
		// copied up to it.
		if(hasMapFields)
			query.setAppendPos(query.indexOf("MAPFLD"));
		if(query.indexOf("ORDER BY") < 0){
			MvxString tmp = new MvxString(query.length+200);
			tmp.append(query.toStringToApnPos());
			query = tmp;
			tmp = null;
			// When the query has no ORDER BY, one is built from the lf's key names in key order,
			// for example " ORDER BY K1,K2".
			query.append(" ORDER BY ");
			for(int j = 0; j < def.getNrOfKeysInLF(lf); j++){			
				if(j != 0)
					query.append(',');
				query.append(def.getKeyName(lf, j));
			}
		}
		
		if(hasMapFields){
			// References written as table-dot-field get the schema-qualified table name.
			for(int j = 0; tables[j] != null && j < tables.length; j++){
				int index = 0;
				while(index >= 0){
					index = query.indexOf(tables[j] + ".", index+1);
					if(index >= 0 && query.charAt(index-1) != '.')
						query.replaceFirst(tables[j], schemaTables[j]);
				}
			}
		}
		
		if(DALProperties.getDBVendor().toUpperCase().equals("UDB400"))
			query.append(" FOR READ ONLY");

		return query;
	}
	
	
	public boolean tablesModified(){
		return tablesModified;
	}
	
	
	public boolean equalsRecord(MvxRecord record){
		// Leaves the comparison to MvxRecord.equals with this MDB as the argument.
		return record.equals(this);
	}
	
	
	public boolean equalsRecord(MvxRecord record, String lf){
		getDefinition();
		int lfn = getLFNumber(lf);
		// Compares against a copy of the lf's record using the loaded definition.
		return record.equals(getRecord(lfn), def, lfn);
	}
	
	
	public boolean equalsRecord(MvxRecord record, int lfn){
		getDefinition();
		return record.equals(getRecord(lfn), def, lfn);
	}
	
	
	public boolean equalsRecordKey(MvxRecord record){
		return equalsRecordKey(record, 0, -1);
	}
	
	
	public boolean equalsRecordKey(MvxRecord record, String lf){
		return equalsRecordKey(record, getLFNumber(lf), -1);
	}
	
	
	public boolean equalsRecordKey(MvxRecord record, int lfn){
		return equalsRecordKey(record, lfn, -1);
	}
	
	
	public boolean equalsRecordKey(MvxRecord record, String lf, int nrKeys){
		return equalsRecordKey(record, getLFNumber(lf), nrKeys);
	}


	public boolean equalsRecordKey(MvxRecord record, int lfn, int nrKeys){
		// An nrKeys of -1 is passed to getKeyRec unchanged; the records match when compKey over
		// the lf's key layout returns 0.
		MvxRecord key = getKeyRec(lfn, nrKeys);
		return GenericDef.compKey(record.buffer, key.buffer, lfn, getDefinition()) == 0;
	}
	

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/68 $";


	private static void initParameters(){
		// Reads the perfmon flag for status prefixes from the directory.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		showTransType = mdir.getPerfmonShowMDBTrans();
	}

	
	/**
	 * Holds the pool and session, which setSaveState puts back.
	 */
	class SaveState {
		MvxPool dbPool;
		MvxSession session;
	};


	public Object getSaveState() {
		SaveState ss = new SaveState();

		ss.dbPool = dbPool;
		ss.session = session;

		// init(int) clears initialized only when the resulting type differs, for example when the
		// RLAAS400 rule applies; otherwise the backends are kept.
		init(mdbStratType); // hard initiation 

		return ss;
	}
	
	
	public void setSaveState(Object o) {
		SaveState ss = (SaveState) o;
		dbPool = ss.dbPool;
		session = ss.session;
		// A null mdbs means the transient backends are gone, so initialized is cleared and the
		// next operation rebuilds them.
		if(mdbs == null)
			initialized = false;

		init(mdbStratType); // re initiation   
	}
	

	static{
		// Runs once when the class loads, so a later directory change does not affect
		// showTransType.
		initParameters();
	}

}
