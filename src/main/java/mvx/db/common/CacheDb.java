package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.runtime.MvxDBProvider;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

///////////////////////////////////////// CacheDb ///////////////////////////////////

/**
 * CacheDb is an IDB implementation that keeps a RAM cache (the ram attribute) in front
 * of another IDB (cachedMDB). The cached IDB is either passed to the constructor or
 * chosen in init() from the DB strategy.
 * 
 * Lookups via CHAIN, READE and REDPE are answered from ram when the key has already been
 * loaded; otherwise the records are fetched from cachedMDB and stored in ram.
 * Writes and updates go to ram first and, if successful, to cachedMDB.
 * With the cache switched off, lookups go straight to cachedMDB.
 */
public class CacheDb implements IDB {
	private int delay=-1;
	private boolean openQuery=false;
	private MvxRecord latestRecord;
	private MvxRecord[] records;
	private String[] lfnames;
	private int[] posMap;
	private int position[];
	private MvxRecord positionKey[];
	private ISETxxWHERE scanprovider = null;
	private MvxString scanWhere[];
	private boolean scanOn[];
	private VirtualSet vs[];
	private int currentLFN = -1;
	public String tmpID="notSet";
	private GenericMDB genMDB = null;
	private GenericDef def = null;
	private MvxRecord setll_key;
	private MvxRecord setgt_key;
	private boolean cacheOn=true;
	public CacheDb() {
    }
	
	public CacheDb(IDB mdbToCache) {
		cachedMDB=mdbToCache;
	}
	private RamDb ram = null;
	private IDB cachedMDB=null; //the underlying IDB whose records are cached in ram

	/**
	 * ram is created once and reused across calls. cachedMDB is chosen from the strategy only if
	 * none was given: 2 gives RLAAS400, and 3 or 4 give PhysicalMDB. Any other value only logs an
	 * error and leaves cachedMDB null.
	 */
	public void init(GenericMDB generic,String[] names,int[] pos,MvxRecord[] rec){
		genMDB = generic;
		if(ram==null) ram=new RamDb();
		if(cachedMDB==null) {
			switch (MvxDBProvider.DB_STRATEGY) {
				case 2:
					cachedMDB=new RLAAS400();
					break;
				case 3:
				case 4:
					cachedMDB=new PhysicalMDB();
					break;
				default:
					KQLOG.E("Missing case for strategy "+MvxDBProvider.DB_STRATEGY+" in cache.");
			}
		}
		ram.init(genMDB,names,pos,rec);
		if(cachedMDB!=null) cachedMDB.init(genMDB,names,pos,rec);
	}
	
	public int getOQFSize(MvxString query, int lf) {
		return 0;
	}
	
	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(
			int lfn, 
			String column, 
			MvxRecord key) {
		if(cachedMDB!=null)
			return cachedMDB.COLUMN_AGGREGATE( lfn, column, key );
		KQLOG.E("Function not implemented: CacheDb.COLUMN_AGGREGATE");
		return null;
	}
	
	/**
	 * The TRY_ variants map true to 1 and false to 0.
	 */
	public int TRY_CHAIN_LOCK( int lfn, MvxRecord matchKey) {
		return (CHAIN_LOCK( lfn, matchKey)==true)?1:0;
	}
	public int TRY_READ_LOCK( int lfn) {
		return (READ_LOCK( lfn)) ? 1:0;
	}
	public int TRY_READP_LOCK( int lfn) {
		return (READP_LOCK( lfn)==true)?1:0;
	}
	public int TRY_READE_LOCK( int lfn,MvxRecord matchKey) {
		return (READE_LOCK( lfn,matchKey)==true)?1:0;
	}
	public int TRY_REDPE_LOCK( int lfn,MvxRecord matchKey) {
		return REDPE_LOCK( lfn,matchKey)?1:0;
	}
	/**
	 * The keyless form leaves setll_key and setgt_key unchanged.
	 */
	public void SETLL( int lfn) {
		cachedMDB.SETLL(lfn, null);
		if(cacheOn)
			ram.SETLL(lfn,null);
	}
	public void SETLL_OPEN( int lfn) {
		SETLL( lfn);
	}
	public void SETLL_OPEN( int lfn,MvxRecord startMatchKey) {
		SETLL( lfn,startMatchKey);
	}
	public void SETGT_OPEN( int lfn) {
		SETGT( lfn);
	}
	public void SETGT_OPEN( int lfn,MvxRecord startMatchKey) {
		SETGT( lfn,startMatchKey);
	}
	public void SETGT_SCAN_OPEN( String access_profile,int lfn,MvxRecord startMatchKey) {
		SETGT_SCAN(access_profile, lfn, startMatchKey);
	}
	public void SETLL_SCAN_OPEN( String access_profile,int lfn,MvxRecord startMatchKey) {
		SETLL_SCAN(access_profile, lfn, startMatchKey);
	}
	public void SETGT( int lfn) {
		cachedMDB.SETGT(lfn,null);
		if (cacheOn)
			ram.SETGT(lfn, null);
	}
	
	
	/**
	 * The key is remembered and setgt_key is cleared, so only the latest positioning is replayed
	 * on the next ram load. cachedMDB is positioned before ram.
	 */
	public void SETLL(int lfn, MvxRecord startKey) {
		cachedMDB.SETLL(lfn, startKey);
		setll_key=startKey;
		setgt_key=null;
		if (cacheOn)
			ram.SETLL(lfn, startKey);
	}
	
	public void SETGT(int lfn, MvxRecord startKey) {
		cachedMDB.SETGT(lfn, startKey);
		setgt_key=startKey;
		setll_key=null;
		if(cacheOn)
			ram.SETGT(lfn, startKey);
	}
	
	/**
	 * Here ram is positioned before cachedMDB.
	 */
	public void SETLL_SCAN(String accessProfile, int lfn, MvxRecord startMatchKey) {
		setll_key=startMatchKey;
		setgt_key=null;
		if(cacheOn)
			ram.SETLL_SCAN(accessProfile, lfn, startMatchKey);
		cachedMDB.SETLL_SCAN(accessProfile, lfn, startMatchKey);
	}
	public void setSelection(int lfn,String selection){
	}
	
	public void SETGT_SCAN(String accessProfile,int lfn, MvxRecord startMatchKey) {
		setgt_key=startMatchKey;
		setll_key=null;
		if(cacheOn)
			ram.SETGT_SCAN(accessProfile, lfn, startMatchKey);
		cachedMDB.SETGT_SCAN(accessProfile, lfn, startMatchKey);
	}
	/**
	 * Field selection is ignored.
	 */
	public boolean CHAIN(int lfn,MvxRecord matchKey,FieldSelection fs) {
        return CHAIN(lfn, matchKey);
    }
	/**
	 * Field selection is ignored.
	 */
	public boolean READP(int lfn, FieldSelection fs) {
        return READP(lfn);
    }
	/**
	 * Field selection is ignored.
	 */
	public boolean READ(int lfn, FieldSelection fs) {
        return READ(lfn);
    }
	/**
	 * Field selection is ignored.
	 */
	public boolean READE( int lfn,MvxRecord matchKey, FieldSelection fs) {
        return READE(lfn, matchKey);
    }
	/**
	 * Field selection is ignored.
	 */
	public boolean REDPE(int lfn,MvxRecord matchKey, FieldSelection fs) {
        return REDPE(lfn, matchKey);
    }
	/**
	 * The token is held for the ram lookup and any fill from cachedMDB, and it is released on
	 * every return path. A key that is already inserted but not found in ram returns false without
	 * asking cachedMDB.
	 */
	public boolean CHAIN( int lfn,MvxRecord matchKey) {
		if(cacheOn) {
			ram.getToken(getTable(lfn), this);
			boolean ret=ram.CHAIN(lfn, matchKey);
			if (ret||ram.AlreadyInserted(lfn, matchKey)) {
				if(KQLOG.debF) KQLOG.D("CHAIN from RAM MDB");
				ram.releaseToken(getTable(lfn), this);
				return ret;
			}else {
				boolean chainResult = cachedMDB.CHAIN(lfn, matchKey);
				if (!chainResult ) {
					ram.releaseToken(getTable(lfn), this);
					return false;
				}
				else {
					if(KQLOG.debF) KQLOG.D("CHAIN from PHYSICAL MDB");
					// The record just fetched from cachedMDB is stored in ram, so a repeat CHAIN
					// on this key is answered from ram.
					ram.WRITE(lfn);
					ram.releaseToken(getTable(lfn), this);
					// The next READE/REDPE that loads ram is positioned after this key, not at it.
					setgt_key=matchKey;
					setll_key=null;
					return true;
				}
			}
		}
		else {
			return cachedMDB.CHAIN(lfn, matchKey);
		}
	}
	
	public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		if(cacheOn) {
			ram.getToken(getTable(lfn), this);
			boolean ret=ram.CHAIN_LOCK(lfn, matchKey);
			if (ret||ram.AlreadyInserted(lfn, matchKey)) {
				if(KQLOG.debF) KQLOG.D("CHAIN from RAM MDB");
				ram.releaseToken(getTable(lfn), this);
				return ret;
			}else {
				boolean chainResult = cachedMDB.CHAIN_LOCK(lfn, matchKey);
				if (!chainResult ) {
					ram.releaseToken(getTable(lfn), this);
					return false;
				}
				else {
					if(KQLOG.debF) KQLOG.D("CHAIN from PHYSICAL MDB");
					ram.WRITE(lfn);
					ram.releaseToken(getTable(lfn), this);
					setgt_key=matchKey;
					setll_key=null;
					return true;
				}
			}
		}
		else {
			return cachedMDB.CHAIN_LOCK(lfn, matchKey);
		}
	}
	
	/**
	 * READ, READP and all lock reads except CHAIN_LOCK bypass ram.
	 */
	public boolean READ( int lfn) {
		 return cachedMDB.READ(lfn);
	}
	public boolean READP( int lfn) {
		return cachedMDB.READP(lfn);
	}
	/**
	 * Only the first READE for a key loads ram, and later calls read ram alone. With PhysicalMDB,
	 * all matching records are inserted and the key is marked as searched. With RLAAS400, only
	 * cachedMDB.READE is called and the key is not marked here.
	 */
	public boolean READE( int lfn,MvxRecord matchKey) {
		if (cacheOn) {
			ram.getToken(getTable(lfn), this);
			if(!ram.AlreadyInserted(lfn, matchKey)) {
				if (cachedMDB instanceof PhysicalMDB) {
					//insert the matching records into ram
					ram.insertRecords(lfn,((PhysicalMDB) cachedMDB).getREADE(lfn, matchKey),matchKey.trim());
					//mark the key as searched
					ram.keySearched(matchKey.trim());
				}else if (cachedMDB instanceof RLAAS400) {
					cachedMDB.READE(lfn, matchKey);
				}
				// A pending SETLL/SETGT key is replayed on ram after loading and then cleared, so
				// only the first load uses it. Without one, ram starts at matchKey.
				if (setll_key!=null) {
					ram.SETLL(lfn,setll_key);
					setll_key=null;
				}else if (setgt_key!=null) {
					ram.SETGT(lfn,setgt_key);
					setgt_key=null;
				}else {
					ram.SETLL(lfn,matchKey);
				}
			}
			ram.releaseToken(getTable(lfn), this);
			// The token is released before the ram read.
			return ram.READE(lfn,matchKey);
		}
		else
			return cachedMDB.READE(lfn,matchKey);
	}
	public boolean REDPE(int lfn,MvxRecord matchKey) {
		if(cacheOn) {
			ram.getToken(getTable(lfn), this);
			if(!ram.AlreadyInserted(lfn, matchKey)) {
				if (cachedMDB instanceof PhysicalMDB) {
					//insert the matching records into ram
					ram.insertRecords(lfn,((PhysicalMDB) cachedMDB).getREADE(lfn, matchKey),matchKey.trim());
					//mark the key as searched
					ram.keySearched(matchKey.trim());
				}else if (cachedMDB instanceof RLAAS400) {
					ram.SETGT(lfn, matchKey);
				}
				if (setll_key!=null) {
					ram.SETLL(lfn,setll_key);
					setll_key=null;
				}else if (setgt_key!=null) {
					ram.SETGT(lfn,setgt_key);
					setgt_key=null;
				}else {
					// REDPE starts after matchKey so reading backwards covers the matching
					// records.
					ram.SETGT(lfn,matchKey);
				}
			}
			ram.releaseToken(getTable(lfn), this);
			return ram.REDPE(lfn,matchKey);
		}
		else
			return cachedMDB.REDPE(lfn, matchKey); 
	}
	public boolean READ_LOCK(int lfn) { return cachedMDB.READ_LOCK(lfn); }
	public boolean READP_LOCK(int lfn) { return cachedMDB.READP_LOCK(lfn); }
	public boolean READE_LOCK(int lfn,MvxRecord matchKey) { return cachedMDB.READE_LOCK(lfn,matchKey); }
	public boolean REDPE_LOCK(int lfn,MvxRecord matchKey) { return cachedMDB.REDPE_LOCK(lfn,matchKey); }
	
	
	/**
	 * UPDAT record in cache:
	 * updated in ram, if change successfull or ram does not hold the record, change in cachedMDB
	 */
	public boolean UPDAT(int lfn) {	
		// The update goes to ram first. cachedMDB is updated only if ram succeeds or does not hold
		// the record, and the result returned is then cachedMDB's. A job number of -1 also
		// triggers RamDbTable.changeData for table 0.
		boolean res=ram.UPDAT(lfn,genMDB.getUniqueKeyForLf(lfn));
		if(res || !ram.EXISTS(lfn,genMDB.getUniqueKeyForLf(lfn))){
			if(genMDB.getJobNr()==-1)
				RamDbTable.changeData(genMDB.getTable(0));
			res = cachedMDB.UPDAT(lfn,genMDB.getUniqueKeyForLf(lfn));
		}
		return res;
	}
	
	/**
	 * UPDAT record in cache:
	 * updated in ram, if change successfull or ram does not hold the record, change in cachedMDB
	 */
	public boolean UPDAT(int lfn, MvxRecord matchKey) {
		boolean res=ram.UPDAT(lfn,matchKey);
		if(res || !ram.EXISTS(lfn,matchKey)){
			if(genMDB.getJobNr()==-1)
				RamDbTable.changeData(genMDB.getTable(0));
			res = cachedMDB.UPDAT(lfn,matchKey);
		}
		return res;
	}
	
	/**
	 * Checks ram first, then cachedMDB.
	 */
	public boolean EXISTSLL( int lfn,MvxRecord matchKey) {
		// The checks short-circuit, so cachedMDB is asked only when ram answers false. The EXISTS
		// checks use ram even when the cache is off.
		return ram.EXISTSLL(lfn,matchKey)||cachedMDB.EXISTSLL(lfn, matchKey);
	}
	
	
	public boolean EXISTSGT( int lfn, MvxRecord matchKey) {
		return ram.EXISTSGT(lfn,matchKey)||cachedMDB.EXISTSGT(lfn, matchKey);
	}
	
	public boolean EXISTS( int lfn,MvxRecord matchKey) {
		return ram.EXISTS(lfn,matchKey)||cachedMDB.EXISTS(lfn, matchKey);
	}
	
	/**
	 * WRITE record to cache,
	 * write in ram, if insert successfull, wirte to cachedMDB
	 */
	public boolean WRITE( int lfn) { 
		// Same order as UPDAT: ram first, cachedMDB only after ram succeeds.
		boolean res=ram.WRITE(lfn);
		if(res){
			if(genMDB.getJobNr()==-1)
				RamDbTable.changeData(genMDB.getTable(0));
			res = cachedMDB.WRITE(lfn);
		}
		return res;
	}
	/**
	 * WRITE record to cache,
	 * write in ram, if insert successfull, wirte to cachedMDB
	 */
	public boolean WRITE_CHK( int lfn) {
		boolean res=ram.WRITE_CHK(lfn);
		if(res){
			if(genMDB.getJobNr()==-1)
				RamDbTable.changeData(genMDB.getTable(0));
			res=cachedMDB.WRITE_CHK(lfn);
		}
		return res;	
	}

	/**
	 * DELET record in cache
	 */
	public boolean DELET( int lfn) {
		KQLOG.E("DELET(lf) not possible in DbCache!");
		return ram.DELET(lfn);
	}
	
	/**
	 * DELET record in cache
	 */
	public boolean DELET( int lfn,MvxRecord matchKey) {
		// cachedMDB's delete result is not checked. The value returned reflects ram only.
		if(genMDB.getJobNr()==-1)

			RamDbTable.changeData(genMDB.getTable(0));
		cachedMDB.DELET(lfn,matchKey);
		return ram.DELET(lfn,matchKey);
	}
	
	
	/**
	 * Only ram is cleared.
	 */
	public void DELET_ALL() {
		
		if(ram!=null)
			ram.DELET_ALL();
	}
	
	
	public void UNLOCK( int lfn) {
		// no chain lock implemented	
	}
	public void UNLOCK() {
		// no setfree/set busy for tasks implemented
	}
	
	public byte[][] openQueryFile(MvxString rs,int lf, int callLevel) {
		return null;
	}

	public void setAccessProfile(String accessPath,char access) {
	}
	
	/**
	 * lfn is not used; the table is ram's current table.
	 */
	private String getTable(int lfn){
		return ram.getTable();
	}
	/**
	 * Passes the scan provider on to ram and cachedMDB.
	 */
	public void addSETxxWHERE(ISETxxWHERE c) {
		if(ram!=null) ram.addSETxxWHERE(c);
		if(cachedMDB!=null) cachedMDB.addSETxxWHERE(c);
		scanprovider=c;
	}


	public void setContents(MvxRecord mr,int lf) {
		genMDB.setContents(mr,lf);
	}
	
	public MvxRecord getContents(MvxRecord mr, int lf) {
		return genMDB.getContents(lf);
	}
	
	public long getFieldAsInt(int fieldNumber, int fileId){
		return (int) genMDB.getFieldAsLong(fieldNumber, fileId);
	}
	public long getFieldAsLong(int fieldNumber, int fileId){
		return genMDB.getFieldAsLong(fieldNumber, fileId);
	}
	public double getFieldAsDouble(int fieldNumber, int fileId){
		return genMDB.getFieldAsDouble(fieldNumber, fileId);
	}
	public MvxString getFieldAsMvxString(int fieldNumber, int fileId){
		return genMDB.getFieldAsMvxString(fieldNumber, fileId);
	}
	
	/**
	 * Counts leading non-null rows and stops at the first null. An empty array gives 0.
	 */
	private int nrOfRecordsInResult(byte[][] data) {
		int nr=0;
		while(nr<data.length && data[nr]!=null){ 
			nr++;	
		}
		return nr;
	}

	public void setOvrDelay(int lf){
		delay=lf;
	}
	public void setOvrDelay(int file,int lf){
		KQLOG.E("setOvrDelay for logical file NOT implemented");
	}
	
	/**
	 * Only an RLAAS400 cachedMDB is told about the new table.
	 */
	public void setTable(String new_table) {
		if(ram!=null)
			ram.setTable(new_table);
		if (cachedMDB instanceof RLAAS400) {
			cachedMDB.setTable(new_table);
		}
	}
	
	public void clear() {
		cachedMDB.clear();
		ram.clear();
	}
	
	
	public boolean OQFMode() {
		return false;
	}
	
	public void freeResources() {
		cachedMDB.freeResources();
		ram.freeResources();
	}
	
	/**
	 * With the cache off, CHAIN, CHAIN_LOCK, READE, REDPE and positioning skip ram. Writes,
	 * updates, deletes and EXISTS still use it.
	 */
	public void cacheOff(){
		cacheOn=false;
	}
	
	public void cacheOn(){
		cacheOn=true;
	}
	
	
	
	@Override
	public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp)
	{
		KQLOG.E("syncPosFromIDB() - not implemented in CACHE!");
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
	
	

}
