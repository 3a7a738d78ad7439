package mvx.runtime;

import java.util.Enumeration;
import java.util.StringTokenizer;

import brilalio.RLAFilePool;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.sql.DescriptionProvider;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxIndexHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Per-session registry of MDB instances, file overrides, duplicated objects and open query files,
 * each kept per call level. Every level index is callLevel + relativeCallLevel and must lie in
 * 0..255.
 */
public class MvxDBProvider {
    /**
     * Read once from the directory. Where a single character is needed, only its first character
     * is used.
     */
    private static String SCHEMA_SEP = null;
    
    /**
     * 4 for SQL, 3 for HYBRID, 2 for RLAAS400, set in initParameters.
     */
    public static byte DB_STRATEGY = 0;
    
    /**
     * Size of every per-level array; a level at or above it throws ArrayIndexOutOfBoundsException.
     */
    private int nrOfCallLevels = 256;
    private int callLevel = 0;
    private MvxSession session = null;
    // For each file keeps info of initiated objects, needed for overridding
    private MvxHashtable[] MDBInstances = new MvxHashtable[nrOfCallLevels];
    private MvxHashtable[] overrides = new MvxHashtable[nrOfCallLevels];
    /**
     * Maps a duplicated name to its source file. It stays null until the first DUPOBJ, QTEMP copy
     * or ADDPFM.
     */
    private MvxHashtable dupObjects = null;
    
    // Keeps names of sql table that are to be mapped to ramdb
    private static String[] cachedMDB = null;
    /**
     * Maps a file name to the call level it was cached at; get returns -1 for an unknown name.
     */
    private MvxIndexHashtable tempCachedMDB = null;
    // Keeps all opened query files and which callLevel they were opened at
    private MvxHashtable[] oqfs = null;
    
    public static String version;

    // Initializes parameters from the MvxDirectory
    static {
        initParameters();
        version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
    }

    /**
     * Constructor.
     * @param session The session this provider works for
     */
    public MvxDBProvider(MvxSession session) {
        this.session = session;
    }

    // Caches the MDB to RAMDB inside the current call level
    public void cacheMDB(final String mdb) {
        if (tempCachedMDB == null) {
            tempCachedMDB = new MvxIndexHashtable();
        }
        // Caching the same name again moves it to the current level.
        tempCachedMDB.put(mdb, callLevel);
        
    }
    
    /**
     * Returns the MDB indicated by the given name,
     * creating it if it does not already exist.
     */
    public GenericMDB getMDB(String mdb) {
        return getMDB(mdb, null);
    }
    
    /**
     * Returns the MDB indicated by the given name,
     * creating it if it does not already exist.
     */
    public GenericMDB getMDB(String mdb, GenericMDB db) {
        return getMDB(mdb, db, 0);
    }

    /**
     * Returns the MDB indicated by the given name,
     * creating it if it does not already exist.
     */
    public GenericMDB getMDB(String mdb, GenericMDB db, int relativeCallLevel) {
        // Lookup order is: temporarily cached name, existing instance at the target level,
        // override at that level, duplicated object, passed db, then a new instance with
        // DB_STRATEGY. The target level is callLevel + relativeCallLevel and must lie in 0..255.
        // Only a trailing blank triggers the trim, and an empty name throws
        // StringIndexOutOfBoundsException.
        if (mdb != null && mdb.charAt(mdb.length() - 1) == ' ') {
            mdb = mdb.trim();
        }
        // Contains the new MDB, either a cloned or a new
        GenericMDB gdb = null;
        // Contains possible tablename override for a certain MDB
        String realMDBName = null;
        // MvxHashtable has returned null, meaning that MDB is not instantiated
        if (MDBInstances[callLevel + relativeCallLevel] == null) {
            // A level seen for the first time has an empty table, so the cache and instance checks
            // are skipped and resolution goes straight to overrides.
            MDBInstances[callLevel + relativeCallLevel] = new MvxHashtable();
        } // MDB could still be uninstantiated for this level because new. Do check.
          // Check if mdb is temporarily cached
          else if (tempCachedMDB != null && tempCachedMDB.get(mdb)!=-1) {
              // A name in tempCachedMDB gets a new strategy 6 instance on every call, replacing
              // the one stored before. It is stored under callLevel whatever relativeCallLevel is.
              gdb = createMDB(mdb, 6);
              MDBInstances[callLevel].put(mdb, gdb);
              return gdb;
            } else if ((gdb = (GenericMDB)MDBInstances[callLevel + relativeCallLevel].get(mdb))!=null) {
            return gdb;}
        // Overrides take precedence over duplicated objects and over a passed db. Every path
        // inside registers its result under the overriding name.
        MvxOvrObject ovr = null;
        // if there is an override for the MDB
        //  First, handles the override of an MDB
        if (overrides[callLevel + relativeCallLevel] != null
                    && (ovr = (MvxOvrObject)overrides[callLevel
                                                + relativeCallLevel].get(mdb)) != null) {
            // Special treatment for non-shared objects
            if (!ovr.isShared()) { 
                // Get a new instance of the MDB
                realMDBName = ovr.getMDBName();
                // Non-shared override: each level gets its own instance of the overriding file.
                // realMDBName is the from-file recorded by ovrdbf.
                String dupName = null;
                if (dupObjects!=null) {
                    dupName = (String)dupObjects.get(realMDBName);
                    // special case for ramdb
                    if (dupName!=null) {
                        gdb = createMDB(dupName, 1);
                        // Set override
                        if (ovr.getTable() != null) {
                            gdb.setOVR(4,ovr.getLF());
                            gdb.setTable(ovr.getTable(), ovr.getLF());
                        }
                        MDBInstances[callLevel+relativeCallLevel].put(mdb, gdb);
                        return gdb;
                    }
                } else if (dupObjects==null || dupName==null) {
            	   // Reached only when no DUPOBJ table exists at all. A strategy 4 instance is
            	   // bound to the override LF, then the table and retry delay are applied.
            	   gdb = createMDB(realMDBName, 4);
            	   gdb.setOVR(4, ovr.getLF());
            	   if (ovr.getTable() != null) {
            	        gdb.setOVR(4, ovr.getLF());
            	        gdb.setTable(ovr.getTable(), ovr.getLF());
            	    }
                   // Set delay and set in DBTable if exists 
            	   int delay = -1;
            	    if ((delay = ovr.getDelay())>=0) {
                        gdb.setOvrDelay(ovr.getLF(), delay);
            	    } 
                    MDBInstances[callLevel+relativeCallLevel].put(mdb, gdb);
            	    return gdb;
                }
                // Duplicated objects exist, but none for this MDB
                gdb = createMDB(realMDBName, DB_STRATEGY);
                // On this path dupObjects exists but has no entry for the real name. The instance
                // therefore uses DB_STRATEGY, and a QTEMP-prefixed override table is not applied.
                if (ovr.getTable() != null && !ovr.getTable().startsWith("QTEMP")) {
                    gdb.setTable(ovr.getTable(), ovr.getLF());
                }
    	        // Set delay and set in DBTable if exists
    	        int delay = -1;
    	        if ((delay = ovr.getDelay()) >= 0) {
    	            gdb.setOvrDelay(ovr.getLF(), delay);
    	        }
                MDBInstances[callLevel+relativeCallLevel].put(mdb, gdb);
                return gdb;    
            }
            // Special treatment for shared objects   
            // Search all the previous levels to find the MDB that must be shared
            
            int lev = callLevel + relativeCallLevel;
                // Shared override: walk down from the level just below the target to 0 and take
                // the first instance found under this name. The target level itself is not
                // searched.
                do {
                    lev--;
                    gdb = MDBInstances[lev] == null ? null : (GenericMDB)MDBInstances[lev].get(mdb);
                } while (lev > 0 && gdb==null);
                
            // If no lower level holds one, control falls through to the DUPOBJ and creation steps
            // below as if there were no override.
            if (gdb != null) {
                // A passed db owned by this job is kept, so the caller's object stays in use. It
                // takes over the shared instance's positions and open state.
                if (db != null && db.getJobNr() == session.DSJNU){
                    // The passed MDB belongs to this job, store it under the overriding
                    // name and synchronize its positions with the shared one
                    MDBInstances[callLevel+relativeCallLevel].put(mdb, db);
                    db.session = session;
                    db.syncPosFromMDB(gdb, ovr.getLF(), true);
                    // A negative number means the definition lacks the LF. Open state is copied
                    // only for a known LF that is opened.
                    int lfn = gdb.getDefinition().getLFNumber(ovr.getLF());
                    if (lfn >= 0 && gdb.getOpen(lfn) > 0) {
                        db.setOpen(lfn, gdb.getOpen(lfn));
                    }
                    // Sets override table, if any
                    if (ovr.getTable() != null) {
                        // A null LF means the override covers the whole file, so the table is set
                        // with index -1.
                        if (ovr.getLF()==null)
                            db.setTable(ovr.getTable(),-1);
                        else
                            db.setTable(ovr.getTable(), ovr.getLF());
                    }
                    return db;
                }else {
                    // Create a new MDB of the original file name and synchronize the positions.
                    GenericMDB tmpMDB = null;
                    // Otherwise a new instance of the overriding file is positioned where the
                    // shared one is. It is a RAM instance if duplicated, strategy 4 if not.
                    if (dupObjects != null && (realMDBName=(String)dupObjects.get(mdb)) != null) {
                        tmpMDB = createMDB(realMDBName, 1);
            	    } else {
                        tmpMDB = createMDB(ovr.getMDBName(), 4);
                        tmpMDB.setOVR(4, ovr.getLF());
                    }
                    tmpMDB.syncPosFromMDB(gdb, ovr.getLF(), true);
                    // Sets override table, if any
                    if (ovr.getTable() != null) {
                        if (ovr.getLF()==null)
                            tmpMDB.setTable(ovr.getTable(),-1);
                        else
                            tmpMDB.setTable(ovr.getTable(), ovr.getLF());
                    }
                    
                    MDBInstances[callLevel+relativeCallLevel].put(mdb, tmpMDB);
                    return tmpMDB;
                }
            }
        } // END OF OVERRIDE PART
        
        // Special treatment for DUPOBJ with newName param, should create a new MDB, but give it the original name
	    if (dupObjects != null) {
	        // DUPOBJ maps the name to its source file. The RAM instance is built from the source
	        // but registered under the duplicated name, so later calls find it by that name.
	        realMDBName =(String)dupObjects.get(mdb); 
	        if (realMDBName != null) {
	            gdb = createMDB(realMDBName, 1);	
	            // Here the realMDB is put in the MDBInstance table, since we want to open the RAMDB 
	            MDBInstances[callLevel+relativeCallLevel].put(mdb, gdb);
	            return gdb;
	        }
	    }
        
        // MDB instance passed as parameter or already created, return either cloned or new MDB
        if (db != null) { // Here we have a passed MDB so we must either clone or reset the already passed db
            // Records whether init(DB_STRATEGY) already ran, so the strategy 1 check below does
            // not init a second time.
            boolean stratInited = false;
            // A db from another job is rebound to this session. If its tables were changed it is
            // first swapped for a fresh instance; strategy 5 is kept, anything else uses
            // DB_STRATEGY.
            if (db.getJobNr() != session.DSJNU) { // No job, must create
                if (db.tablesModified()) {
                    // Must always create a new MDB when it has been modified
                    if (db.getStratType()==5){// the newly instantiated MDB keeps strategy 5
                        db = createMDB(mdb, 5);
                    }
                    else
                        db = createMDB(mdb, DB_STRATEGY);
                }
                db.reset();
                db.setJobNr(session.DSJNU);
                db.session = session;
                if (db.getStratType() == 5)
                    db.init(5);
                else {
                    stratInited = true;
                    db.init(DB_STRATEGY);
                }
            }
            // A db of this job that is still on strategy 1 is moved to the default strategy.
            if (!stratInited && db.getStratType()==1)
                db.init(DB_STRATEGY);
            // Iterate through LF, delete table names
            if (session.getSimLIB() != null)
               {int nrOfLFs = db.getNrOfLFs();
                // With a simulation library set, strategy 2 and 3 instances lose their table name
                // per LF, as in createMDB.
                for (int i = 0; i < nrOfLFs; i++) {
                   if (db.getStratType() == 2 || db.getStratType() == 3)
                        db.setTable(null, i); 
               }                               
               }
            MDBInstances[callLevel+relativeCallLevel].put(mdb, db);
            return db;
        } else { // Not an MDB instance, neither job nor created. Create normal using default strategy.
            gdb = createMDB(mdb, DB_STRATEGY);
            MDBInstances[callLevel+relativeCallLevel].put(mdb, gdb);
            return gdb;
        }
    }

    /**
     * getMDB returns an existing instance first. Here, by contrast, a duplicated name always gets
     * a fresh RAM instance that replaces the stored one.
     */
    public GenericMDB open(String mdb) {
        int relativeCallLevel = 0;
        // Special treatment for DUPOBJ with newName param, should create a new MDB, but give it the original name
        if (dupObjects != null) {
            String realMDBName = (String)dupObjects.get(mdb); 
            if (realMDBName != null) {
                GenericMDB gdb = createMDB(realMDBName, 1); 
                // Here the realMDB is put in the MDBInstance table, since we want to open the RAMDB 
                MDBInstances[callLevel+relativeCallLevel].put(mdb, gdb);
                return gdb;
            }
        } 
        // Not modified, call getMDB
        return getMDB(mdb, null, 0);
    }
    
    /**
     * Override for a certain MDB
     *
     * @param from The file containing the MBD information.
     * @param to The name of the MDB the file should be overridden for,
     *           null in order to just override FROM MDB to same.
     * @param shared Flag, should be shared or not
     * @param relativeCallLevel "job" or "activation group" level
     * @param table Table to lookup, null if table from TO MDB file can be used
     * @return true
     */
    public boolean ovrdbf(String from, String to, boolean shared,
                            int relativeCallLevel, String table) {
        // Find last index of MDB notation of class filename and lf
        int sepIndex = -1;
        // Name rule used throughout: a name longer than 6 characters whose last character is a
        // digit, or any name ending in RR, carries a two-character LF suffix. Example: "ABCDEF01"
        // gives file "ABCDEF" and LF "01", while "AB1" has no suffix. For table the suffix is
        // simply dropped.
        String lf = null;
        // Skip RR and DB2J notations on table 
        // If filename ends with 00-99, or RR we assume modeldb.lf syntax
        if (table != null && (table.length()>6 && table.charAt(table.length() - 1)>='0'
                && table.charAt(table.length() - 1)<='9' || table.endsWith("RR"))) {
            table	= table.substring(0, table.length() - 2);
        }
        if ((from.length()>6 && from.charAt(from.length() - 1)>='0'
                 && from.charAt(from.length() - 1)<='9')|| from.endsWith("RR")) {
            lf 	= from.substring(from.length() - 2);
            from	= from.substring(0, from.length() - 2);
        }
        // Check for DB2J subfiles
        if (from.length()>6 && from.charAt(from.length()-2)=='J'
                && (from.charAt(from.length()-1)>='A' && from.charAt(from.length()-1)<='Z')) {
            // DB2J subfile (longer than 6, second-to-last J, last A-Z): the whole name stays as
            // file and target, and the last two characters become the LF. A given table is kept
            // only if it contains both SCHEMA_SEP and '.'.
            lf 	= from.substring(from.length() - 2);
            to = from;
            if (table!=null && (table.indexOf(SCHEMA_SEP)<0
                    || table.indexOf('.')<0))
                table = null;
        }
        // Handle difference between original MDB filename and override MDB filename
        if (from.endsWith("**")) {
            
            // A trailing "**" overrides the file without any LF. A name without a suffix defaults
            // to the RR LF.
            lf = null;
            from = from.substring(0, from.length() - 2);
        } else if (lf == null) {
            lf = "RR";
        }

        KQLOG.D("OVRDBF");
        KQLOG.D("FROM: " + from);
        KQLOG.D("LF: " + lf);
        if (to == null) to = from;
        KQLOG.D("TO: " + to);
        // Set override
        // Check if this level is intialised
        if (overrides[callLevel+relativeCallLevel]== null) {
            // With relativeCallLevel -1 the current level gets a fresh table too, because the
            // override is also stored there below. This happens only when the parent level had no
            // table.
            overrides[callLevel+relativeCallLevel]=new MvxHashtable();
            if (relativeCallLevel == -1)
                overrides[callLevel]=new MvxHashtable();
        }
        String toMDB = null;
        // to is library-qualified when SCHEMA_SEP or '.' appears after position 0. sepIndex keeps
        // that position for building the table name.
        if ((sepIndex = to.indexOf(SCHEMA_SEP)) <=0
            && (sepIndex = to.indexOf("."))<=0) {
                toMDB = to;
        } else {
            toMDB = to.substring(sepIndex + 1);
            // Special case for QTEMP, use SQL implementation
            if (to.startsWith("QTEMP")) {
                // A QTEMP target drops the library and clears sepIndex, so the override keys and
                // names the bare file and no library table name is derived. Any other library keys
                // the override by the from-file.
                toMDB = to.substring(sepIndex + 1);
                to = to.substring(sepIndex + 1);
                sepIndex = -1;
            } else
                // A library qualified target uses the from-file as MDB
                toMDB = from;
        }
            // Take away possible lf notation from FROM and TO sql notation
        if ((toMDB.length()>6 && toMDB.charAt(toMDB.length() - 1)>='0'
              && toMDB.charAt(toMDB.length() - 1)<='9')) {
            // Only a digit LF suffix is stripped from the key and from to; an RR ending stays.
            toMDB	 = toMDB.substring(0, toMDB.length() - 2);
            to	 = to.substring(0, to.length() - 2);
        }


        // Change table name according to SQL notation for files in libraries
        // SQL notation for a table of file xYxxx00 in a library PGMLIB is
        // PGMLIB.xYxxx_00
        String newTable = null;
        // Table precedence: the explicit table first; else the library-qualified target with '.'
        // replaced by the first character of SCHEMA_SEP; else the target name when it differs from
        // from and contains no "_OSS". Otherwise null keeps the file's own table.
        if (table!=null)
            newTable = table;
        else if (sepIndex > 0)
            newTable = to.replace('.',SCHEMA_SEP.charAt(0));
        else
            newTable = null;
        // If this table not has been overridden, newTable should be set as to
        // But "to" can not represent a system table
        if (newTable == null && !to.equals(from) && to.indexOf("_OSS")<0)
            newTable = to;

        // Create MvxOvrObject to hold override information.
        MvxOvrObject obj = new MvxOvrObject(from, lf, newTable, shared, callLevel+relativeCallLevel);
        // Put MvxOvrObject in overrides and initiate the file
        overrides[callLevel+relativeCallLevel].put(toMDB, obj);

        // For ending call store information on the topmost job, overriding
        // all activation group levels within this job.
        if (relativeCallLevel == -1)
            overrides[callLevel].put(toMDB,obj);
            
        // If the overridden MDB is a shared one
        GenericMDB gdb = null;
        if (MDBInstances[callLevel+relativeCallLevel] == null)
            MDBInstances[callLevel+relativeCallLevel] = new MvxHashtable();
        // Shared overrides register the instance under the overriding name now. getMDB returns a
        // registered instance before it looks at overrides, so later lookups at this level reuse
        // it.
        if (shared) {
            // Special case for DUPOBJ, when a file should be replaced by a RAMDB
            if (dupObjects!=null && dupObjects.containsKey(toMDB)) {
                // A duplicated target gets a RAM instance of the from-file only if the level has
                // none yet. No table or LF override is applied.
                if (MDBInstances[callLevel+relativeCallLevel].get(toMDB)==null) {
                    gdb = createMDB(from, 1);
                    MDBInstances[callLevel+relativeCallLevel].put(toMDB,gdb);
                }
                return true;
            }
            gdb = (GenericMDB)MDBInstances[callLevel+relativeCallLevel].get(toMDB);
            
            // If no MDB exists for the override yet, create it
            if (gdb==null) {
                gdb = createMDB(from, 4);
                gdb.setOVR(4, lf);
            }
            // Set override table, if any
            if (newTable != null && !to.startsWith("QTEMP")) {
                // QTEMP targets keep the instance as it is; all others are bound to the override
                // LF, with the new table when there is one.
                gdb.setOVR(4,lf);
                gdb.setTable(newTable, lf);
            } else if (newTable==null && !to.startsWith("QTEMP")) {
                gdb.setOVR(4,lf);
            }
            // Put in MDBInstances table
            MDBInstances[callLevel+relativeCallLevel].put(toMDB, gdb);
        // If overridden MDB is not a shared one, we must replace any old instance
        // used in currect call level
        } else if ((gdb = (GenericMDB)MDBInstances[callLevel+relativeCallLevel].get(from)) != null
               && newTable != null) {
            // Set override
            gdb.setOVR(4,lf);
            // Non-shared: an instance already registered under the from name is retargeted only
            // when there is a new table. Otherwise nothing is built here, and getMDB creates one
            // from the override on first use.
            gdb.setTable(newTable, lf);
        }  
        return true;
    }
    
    /** Called when a library has been removed, used in order
     *  to clear subsequent LORQFs (CPYFRMQRYF).
     *  @param lib, library that has been removed
     */
    public void removeLibrary(String lib) {
    	RLAFilePool.removeLibrary(lib);
    }

    /**
     * Overloaded override for Open Access File System, delay file.
     *
     * @param from The file containing the MBD information.
     * @param delay Delay for retry
     * @param relativeCallLevel "job" or "activation group" level
     * @return true
     */
    public boolean ovrdbf(String from, long delay, int relativeCallLevel) {

        // Find last index of MDB notation of class filename and lf
        String lf = null;
        // Same LF suffix rules as the other ovrdbf, except that a DB2J name keeps its suffix in
        // from. The (int) casts keep only the low 32 bits of delay.
        KQLOG.D("OVRDBF with delay: "+delay);
        // If filename ends with 00-99 we assume MDB.lf syntax
        if ((from.length()>6 && from.charAt(from.length() - 1)>='0'
                && from.charAt(from.length() - 1)<='9')|| from.endsWith("RR")) {
            lf 	= from.substring(from.length() - 2);
            from	= from.substring(0, from.length() - 2);
        }
        // Check for DB2J subfiles
        if (from.length()>6 && from.charAt(from.length()-2)=='J'
                  && (from.charAt(from.length()-1)>='A' && from.charAt(from.length()-1)<='Z')) {
              lf 	= from.substring(from.length() - 2);
          }
        if (lf == null)
            lf = "RR";
        
        // Check whether modeldb has been instantiated.
        GenericMDB gdb = null;
        // An existing instance gets the delay now. Instances built later read it from the
        // non-shared override stored below, which replaces any earlier override of this file at
        // the level.
        if (MDBInstances[callLevel+relativeCallLevel] != null
                && (gdb = (GenericMDB)MDBInstances[callLevel+relativeCallLevel].get(from)) != null) 
           gdb.setOvrDelay(lf, (int)delay);
        
        // Create MvxOvrObject to hold override information.
        if (overrides[callLevel+relativeCallLevel]== null) {
            overrides[callLevel+relativeCallLevel]=new MvxHashtable();
        }
        // Put MvxOvrObject in overrides with information about delay
        overrides[callLevel+relativeCallLevel].put(from, new MvxOvrObject(from, from.replace('.',SCHEMA_SEP.charAt(0)), lf,
                                                        false, callLevel+relativeCallLevel, (int)delay));
        return true;
    
    }

    /**
     * Duplicates on target system the source file specified.
     *
     * @param rec      The record with name of target
     * @param relativeCallLevel relative call level
     */
     public void cdupobj(MvxRecord rec, int relativeCallLevel) {
        // The record's leading text is read as the name and right-trimmed. It is used as both
        // source and target.
        MvxString sourceName = new MvxString(10);
        rec.reset();
        sourceName.clear();
        rec.getString(sourceName);
        String str = sourceName.toStringRTrim();
        KQLOG.D("'"+str+"'");
        cdupobj(str, str, relativeCallLevel);
    }

    /**
     * Duplicates on target system the source file specified.
     *
     * @param from      The source file
     * @param to        The target file
     * @param relativeCallLevel relative call level
     */
    public void cdupobj(String from, String to, int relativeCallLevel) {
        KQLOG.D("CDUPOBJ:");
        KQLOG.D("FROM: " + from);
        KQLOG.D("TO: " + to);
        if (to == null) {
            to = from; // probably never occures
        }
        GenericMDB gdb = null;
        // If feature does not exist, create dupObjects
        if (dupObjects == null) {
            dupObjects = new MvxHashtable();
        }
        // Check wheter object already is dupped, only store programs levels information
        GenericMDB dup = null;
        String dup_name = null;
        // dup exist as old
        if ((dup_name = (String) dupObjects.get(to)) != null) {
            // Target already duplicated: only its records are deleted, through the instance of the
            // mapped source. The mapping and instances stay.
            dup = getMDB(dup_name, null, relativeCallLevel);
            dup.DELET_ALL(); // to = from,  then only deletes records
            return;
        }
        // dupobj does not exist, mark as dup
        dupObjects.put(to, from);
        // Check if MDB exists and then re-init, otherwise cretae MDB
        if (MDBInstances[callLevel + relativeCallLevel] != null
                && (gdb = (GenericMDB) MDBInstances[callLevel
                        + relativeCallLevel].get(to)) != null) {
            // Re-init old MDB to RAM based
            gdb.init(1);
        } else {
            // Create MDB that is internal
            gdb = createMDB(from, 1);
        }
        // If any MDB are found in upper levels, re-init
        for (int i = 0; i < (callLevel + relativeCallLevel); i++) {
            // Instances of the target on the lower levels are also re-initialized with strategy 1
            // in place, so existing references to them switch too.
            GenericMDB g = null;
            if (MDBInstances[i] != null
                    && (g = (GenericMDB) MDBInstances[i].get(to)) != null) {
                g.init(1);
            }
        }
        if (MDBInstances[callLevel + relativeCallLevel]== null)
            MDBInstances[callLevel + relativeCallLevel] = new MvxHashtable();
        // Place the new MDB instance in MDB instance table
        MDBInstances[callLevel + relativeCallLevel].put(to, gdb);
    }

    // Handles the things needed when a new call level is created
    public void newCallLevel() {
        // The new level inherits a copy of the caller's overrides but no MDB instances. callLevel
        // must stay below 256.
        callLevel++;
        // Append any overrides on a lower level to the current
        if(overrides[callLevel-1]!=null)
            overrides[callLevel] = (MvxHashtable)overrides[callLevel-1].clone();
    }

    /**
     * Removes overrides and MDB instances from the current call level.
     */							                
    public boolean dltovr() {
        // Clears overrides and instances of the current level only. callLevel is unchanged and
        // open query files are not closed.
        overrides[callLevel] = null;
        if (MDBInstances[callLevel] != null)
            MDBInstances[callLevel].clear();
        return true;
    }
    /**
     * Removes override on the specified MDB on current level
     */
    public boolean dltovr(String file, int relativeCallLevel) {
        // Take away possible lf notation from FROM and TO sql notation
        if ((file.length()>6 && file.charAt(file.length() - 1)>='0'
                && file.charAt(file.length() - 1)<='9')|| file.endsWith("RR")) {
            // Overrides are keyed without LF, so a digit or RR suffix is removed first.
            file	 = file.substring(0, file.length() - 2);
        }
        KQLOG.D("DLTOVR: " + file);
        // Find which call level should delete this override
        int level = callLevel;
        MvxOvrObject ovr = null;
        // Walk down from the current level to the first one whose override table holds this file.
        // A level without a table, or falling below 0, ends the search.
        for (level = callLevel; (level +relativeCallLevel)>=0 && 
            overrides[level+relativeCallLevel] != null &&
                (ovr = (MvxOvrObject)overrides[level + relativeCallLevel].get(file)) == null;
             level--);
            
        // File must be overridden on the specified or higher level, return false otherwise
        int ovrCl = 0;
        if (ovr!=null)
            ovrCl = ovr.getOvrLevel(); 
        else return false;

        // Overrides and instances are cleared from the level where the override was found down to
        // the level it was made at. Example: made at 1 and found at 3 clears levels 3, 2 and 1.
        for (int i=level+relativeCallLevel;i>=ovrCl;i--) {
            // Remove override
            if (overrides[i] != null)
                overrides[i].remove(file);
            // delete the data table (ramdb)
            if (MDBInstances[i] != null)
                MDBInstances[i].remove(file);
        }
        return true;

    }

    /**
     * Creates a duplicate of a target file
     * @param fromfile
     * @param fromlib
     * @param tolib
     * @param data
     * @param newName
     */
    public boolean crtdupobj(String fromfile, String fromlib, String tolib,
            boolean data, String newName) {
        KQLOG.D("CRTDUPOBJ: " + fromfile + "To Lib: " + tolib);
        // if tolib is set to LIBL, the table is created without library
        if (tolib != null && tolib.equals("*LIBL"))
            tolib = null;
        GenericMDB gdb = null;
        //If target file goes in QTEMP, make it a 'RAM db'
        if (tolib != null && tolib.startsWith("QTEMP")) {
            // A QTEMP target makes no SQL table. The RAM instance is registered under fromfile at
            // the current level, and newName (or fromfile) is mapped to fromfile in dupObjects.
            gdb = createMDB(fromfile, 1);
            // If feature does not exist, create dupObjects
            if (dupObjects == null) dupObjects = new MvxHashtable();
            // If a newName has been specified then place that name in the DupObj table with from.
            if (newName != null)
                dupObjects.put(newName, fromfile);
            else
                dupObjects.put(fromfile, fromfile);
            MDBInstances[callLevel].put(fromfile, gdb);
	    // TODO check savedata option and check if records are to be added?
        } else {
            // Not a QTEMP table. Set source and target tables.
        	if (newName!=null) {
        		if (tolib==null) {
                    // Each createTable runs under a job status. A failed create returns false
                    // before any index is built or data is copied.
                    MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createTable", newName+"<-"+fromfile);
                    boolean rc = session.openDBAccess.createTable(newName, fromfile);
                    MvxJob.currentMvxJob().resetStatus();
                    if (!rc) return false;
        		} else {
                    MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createTable",
                          tolib + SCHEMA_SEP + newName+"<-"+fromfile);
                    boolean rc = session.openDBAccess.createTable(tolib + SCHEMA_SEP + newName, fromfile);
                    MvxJob.currentMvxJob().resetStatus();
                    if (!rc) return false;
        		}
        	} else {
        		if (tolib==null) {
                    MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createTable", fromfile);
                    boolean rc = session.openDBAccess.createTable(fromfile);
                    MvxJob.currentMvxJob().resetStatus();
                    if (!rc) return false;
        		} else {
                    MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createTable", tolib + SCHEMA_SEP + fromfile);
                    boolean rc = session.openDBAccess.createTable(tolib + SCHEMA_SEP + fromfile);
                    MvxJob.currentMvxJob().resetStatus();
                    if (!rc) return false;
        		}
        	}

            if (tolib == null || !tolib.startsWith("QTEMP")) {
                String mdb = fromfile;
                String table = null;
                // A strategy 4 instance is made only to read the file definition for the indexes.
                gdb = createMDB(mdb, 4);
    	        GenericDef def = gdb.getDefinition();
                if (newName != null)
                    table = newName;
                else
                    table = fromfile;
                // Union the library with the table name
                if (tolib != null)
                    table = tolib + "." + table;

                // Check if unique index exists and should be created
                int nrLfs = def.getNrOfLFs();
                // The unique LF's index is created first and flagged, so the loop does not create
                // it again.
                String uniqueLf = def.getUniqueLf();
                boolean uniqueCreated = false;
                if (uniqueLf != null) {
                    int lfNumber = def.getLFNumber(uniqueLf);
                    if (lfNumber >= 0) {
                        MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createUniqueIndex", table + uniqueLf + "(" + mdb + ")");
                        session.openDBAccess.createIndex(mdb, table, lfNumber, true);
                        MvxJob.currentMvxJob().resetStatus();
                        uniqueCreated = true;
                    }
                }

                // Create indexes, including unique index if not already
                // created
                for (int i = 0; i < nrLfs; i++) {
                    String lfName = def.getLFName(i);
                    // Skip if RR and not a RR file
                    if (def.isRR() || !lfName.equals("RR")) {
                        if (lfName.equals(uniqueLf)) {
                            if (!uniqueCreated) {
                                MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createUniqueIndex", table + def.getLFName(i) + "(" + mdb + ")");
                                session.openDBAccess.createIndex(mdb, table, i, true);
                                MvxJob.currentMvxJob().resetStatus();
                            }
                        } else {
                            MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.createIndex", table + def.getLFName(i) + "(" + mdb + ")");
                            session.openDBAccess.createIndex(mdb, table, i, false);
                            MvxJob.currentMvxJob().resetStatus();
                        }
                    }
                }

            }
            // Copy data, if any
            if (data) {
                // Find the target table name
                String tmp="";
                String tofile=null;
                // Data copy names use SCHEMA_SEP, while the index target above joins library and
                // table with '.'.
                if (tolib!=null) tmp += tolib+SCHEMA_SEP;
                if (newName==null) 
                    tmp += fromfile;
                else
                    tmp += newName;
                tofile=tmp;
                if (fromlib!=null) {
                    fromfile = fromlib+SCHEMA_SEP+fromfile;
                }
                // Populate target with same as source
                MvxJob.currentMvxJob().setStatus("MDB", "CRTDUPOBJ.copyTable", tofile + "<-" + fromfile);
                boolean rc = session.openDBAccess.copyTable(fromfile, tofile);
                MvxJob.currentMvxJob().resetStatus();
                if (!rc) return false;
            }
        }
        return true;
    }

    /**
     * Copies records from one file to another
     * 
     * @param fromfile
     * @param tofile
     * @param mbropt  MBROPT(*NONE | *REPLACE)
     * @param increl  add to inc file option
     */
    public boolean cpyf(String fromfile, String tofile, String mbropt,
            String increl) {
        KQLOG.D("CPYF: " + fromfile + " To: " + tofile);
        // If target file goes in QTEMP, make a ram db internal table
        if (tofile.startsWith("QTEMP")) {
            if (dupObjects == null)
                dupObjects = new MvxHashtable();
            // The QTEMP library is cut off at SCHEMA_SEP or '.'. The bare name becomes a DUPOBJ of
            // itself at the current level if it is not one already.
            int index = tofile.indexOf(SCHEMA_SEP);
            if (index < 0)
                index = tofile.indexOf(".");
            tofile = tofile.substring(index + 1);
            // Duplicate the target file from the same file target
            if (!dupObjects.containsKey(tofile)) {
                cdupobj(tofile, tofile, 0);
            }
            GenericMDB tgtMdb = getMDB(tofile);
            // *REPLACE empties the RAM file before rows are added; without it rows are appended.
            if (mbropt != null && mbropt.equals("*REPLACE")) {
                tgtMdb.DELET_ALL();
            }
            MvxJob.currentMvxJob().setStatus("MDB", "CPYF.copyRecords", tofile + "<-" + fromfile);
            // All source rows are read in one SQL query and inserted into the RAM file.
            byte[][] records = session.openDBAccess.open_SQL("SELECT * FROM "
                    + fromfile, fromfile, 0);
            tgtMdb.insertRecords(records);
            MvxJob.currentMvxJob().resetStatus();
        }
        // Target table is in any library, use simple sql statements to
        // copy table into another target. 
        else {
            // Create table if it does not exist
            if (!session.tableExists(tofile)) {
                // A missing target table is created from the source layout; the result is not
                // checked.
                MvxJob.currentMvxJob().setStatus("MDB", "CPYF.createTable", tofile + "<-" + fromfile);
                session.openDBAccess.createTable(tofile, fromfile);
                MvxJob.currentMvxJob().resetStatus();
            }
            if (mbropt != null && mbropt.equals("*REPLACE")) {
                MvxJob.currentMvxJob().setStatus("MDB", "CPYF.clearTable", tofile);
                session.openDBAccess.clearTable(tofile);
                MvxJob.currentMvxJob().resetStatus();
            }
            MvxJob.currentMvxJob().setStatus("MDB", "CPYF.copyTable", tofile + "<-" + fromfile);
            session.openDBAccess.copyTable(fromfile, tofile);
            MvxJob.currentMvxJob().resetStatus();
        }
        return true;
    }

    public boolean dltf(String filename) {
        KQLOG.D("DLTF: " + filename);
        String name = null;
        String mdb = null;
        int level = callLevel;
        // The library part ends at the first '.' or '/' after position 0.
        if (filename.indexOf('.')>0)
            name = filename.substring(filename.indexOf('.')+1);
        else if (filename.indexOf('/')>0)
            name = filename.substring(filename.indexOf('/')+1);
        else
            name = filename;
        // A duplicated file only has its RAMDB instances removed
        if (dupObjects!=null && (mdb=(String)dupObjects.get(name))!=null) {
                // A duplicated file loses its instances on every level from the current one down
                // to 0. No SQL table is dropped and the DUPOBJ entry stays.
                KQLOG.D("Removes RamDB copy of : " + name);
                for (;level>=0; level--) {
                    if (MDBInstances[level]!=null)
                        MDBInstances[level].remove(name);
                }
            } else {
                filename = filename.replace('/', '.');
                KQLOG.D("Removes physical copy of : " + filename);
                MvxJob.currentMvxJob().setStatus("MDB", "DLTF.deleteTable", filename);
                boolean rc = session.openDBAccess.deleteTable(filename);
                MvxJob.currentMvxJob().resetStatus();
                return rc;
            }
        return true;
    }

    // Copies records from one file to another with different
    // file descriptions.
    //  param1
    //      *ADD
    //      *UPDADD Selects records from the 'from-file' and adds them to
    //          the 'to-file'.  If a record that exists on the from-file
    //          has a record in the to-file that has the matching change
    //          by date value (or timestamp), the record is not copied.
    //      *REPLACE
    //      *FROMMBR Copy the data from the 'from-file' member before
    //          clearing the 'to-file' member.  The format of the
    //          'to-file' is changed to that of the 'from-file'.  No data
    //          mapping is done.
    //  param2
    //      *MAP
    //      *DROP 
    public boolean cpyfrmqryf(String fromfile, String tofile, String param1, String param2) {
       String srcmdb = null;
       String mdb = null;
       if (fromfile.indexOf('.')>0)
           srcmdb = fromfile.substring(fromfile.indexOf('.')+1);
       else if (fromfile.indexOf('/')>0)
           srcmdb = fromfile.substring(fromfile.indexOf('/')+1);
       else
           srcmdb = fromfile;
       
       if (tofile.indexOf('.')>0)
           mdb = tofile.substring(tofile.indexOf('.')+1);
       else if (tofile.indexOf('/')>0)
           mdb = tofile.substring(tofile.indexOf('/')+1);
       else
           mdb = tofile;
       
       // Create the 'to-file' if it does not exist
       if (!chkobj(tofile)) {   
           // A missing QTEMP target becomes a DUPOBJ of itself; any other missing target is
           // created in SQL.
           if (tofile.startsWith("QTEMP")) 
               cdupobj(mdb,mdb, 0); // Create a new RAMDB which has the same layout as the one in QTEMP
           else {
               MvxJob.currentMvxJob().setStatus("MDB", "CPYFRMQRYF.createTable", tofile);
               session.openDBAccess.createTable(tofile);
               MvxJob.currentMvxJob().resetStatus();
           }
       }
       // Only param1 values starting with *ADD copy records. Every other value returns false after
       // the target has been ensured.
       if (param1!=null && param1.startsWith("*ADD")) {
           GenericMDB srcMDB = null;
           GenericMDB destMDB = null;
           GenericDef srcDef = null;
           GenericDef destDef = null;
           String srcLF = null;
           String destLF = null;
           // With *MAP the fields are mapped by name from source to target
           if (param2!=null && param2.startsWith("*MAP")) {
               // Check if lf is presented for srcdata and tofile
               if ((srcmdb.length() > 6
                       && srcmdb.charAt(srcmdb.length() - 1) >= '0'
                       && srcmdb.charAt(srcmdb.length() - 1) <= '9') 
                       || srcmdb.endsWith("RR")) {
                   srcLF = srcmdb.substring(srcmdb.length() - 2);
                   srcmdb = srcmdb.substring(0, srcmdb.length() - 2);
               } else {
                   srcLF = "RR";
               }
               if ((mdb.length() > 6
                       && mdb.charAt(mdb.length() - 1) >= '0' && mdb
                       .charAt(mdb.length() - 1) <= '9')
                       || mdb.endsWith("RR")) {
                   destLF = mdb.substring(mdb.length() - 2);
                   mdb = mdb.substring(0, mdb.length() - 2);
               } else {
                   destLF = "RR";
               }
               // Create target records
               srcDef = DescriptionProvider.getMDB(srcmdb);
               destDef = DescriptionProvider.getMDB(mdb);
               // The source is read through a new instance. A QTEMP target uses its registered RAM
               // instance; any other target gets a new instance bound to tofile's table.
               srcMDB = createMDB(srcmdb, DB_STRATEGY);
               if (tofile.startsWith("QTEMP")) {
                   destMDB = getMDB(mdb);
               }
               else {
                   destMDB = createMDB(mdb, DB_STRATEGY);
                   destMDB.setTable(tofile.replace('.', SCHEMA_SEP.charAt(0)),-1);
               }

               // Start loading from srcMDB
               int destLFIndex = destDef.getLFNumber(destLF);
               int srcLFIndex = srcDef.getLFNumber(srcLF);
               int nrOfFields = destDef.getNrOfFields(destLFIndex);
               int[] fieldIndex = new int[nrOfFields];
               int[] fieldType = new int[nrOfFields];
               int[] fieldLength = new int[nrOfFields];
               int[] fieldNrOfDec = new int[nrOfFields];
               // For each target field, the source field of the same name is looked up. The index
               // is negative when the source lacks that field.
               for (int i=0;i<nrOfFields;i++) {
                   fieldIndex[i] = srcDef.getFieldIndex(destDef.getFieldName(i,destLFIndex),
                          srcLFIndex);
                   fieldType[i] = srcDef.getFieldType(fieldIndex[i],srcLFIndex);
                   fieldLength[i] = srcDef.getFieldLength(fieldIndex[i],srcLFIndex);
                   fieldNrOfDec[i] = srcDef.getFieldNrOfDecimals(fieldIndex[i],srcLFIndex);
               }
               while (srcMDB.READ(srcLF)) { 
                   for (int j=0;j<nrOfFields;j++)
                   {
                       // Target fields missing in the source are not set and keep what the record
                       // buffer holds.
                       if (fieldIndex[j]>=0) {
                           // Type 0 is copied as text. Integers longer than 10 digits go as long,
                           // shorter ones as int, and fields with decimals as double. Example:
                           // length 11 with 0 decimals uses getFieldAsLong.
                           if (fieldType[j]==0)
                               destMDB.set(j, srcMDB.getFieldAsMvxString(fieldIndex[j], srcLFIndex),destLFIndex);
                           else if (fieldNrOfDec[j]==0) {
                               // Numbers with more than 10 digits are handled as long
                               if (fieldLength[j]>10)
                                   destMDB.set(j, srcMDB.getFieldAsLong(fieldIndex[j], srcLFIndex),destLFIndex);
                               else
                                   destMDB.set(j, srcMDB.getFieldAsInt(fieldIndex[j], srcLFIndex),destLFIndex);
                           }
                           else
                               destMDB.set(j, srcMDB.getFieldAsDouble(fieldIndex[j], srcLFIndex),destLFIndex);
                       }
                   }
                   destMDB.WRITE(destLF); 
               }
               return true;
           }
           else { // Without *MAP the records are copied as they are
               // For a RAMDB target we just perform a query and add the records to it
               if (tofile.startsWith("QTEMP")) {
                   // Without *MAP, a QTEMP target receives the raw rows of a SELECT * on the
                   // source; other targets are copied in SQL.
                   MvxString str = new MvxString(100);
                   str.append("SELECT * FROM ");
                   str.append(fromfile.replace('.', SCHEMA_SEP.charAt(0)));
                   srcMDB = createMDB(srcmdb, DB_STRATEGY);
                   byte[][] res = srcMDB.openQueryFile(str, "RR", callLevel);
                   destMDB = getMDB(mdb);
                   destMDB.insertRecords(res);
                   return true;
               }
               else {
                   MvxJob.currentMvxJob().setStatus("MDB", "CPYFRMQRYF.copyTable", tofile + "<-" + fromfile);
                   session.openDBAccess.copyTable(fromfile, tofile);
                   MvxJob.currentMvxJob().resetStatus();
                   return true;
               }
           }
       }
       KQLOG.D("CPYFRMQRYF: " + fromfile  + " To: " + tofile);
       return false;
   }

    /**
     * Add a physical file member to DB
     * @param filename
     */
    public boolean addpfm(String filename) {
        KQLOG.D("ADDPFM: " + filename);
        String name = null;
        // removes possible library name or directory translations
        if (filename.indexOf('.')>0)
            name = filename.substring(filename.indexOf('.')+1);
        else if (filename.indexOf('/')>0)
            name = filename.substring(filename.indexOf('/')+1);
        else
            name = filename;
        // If the file is inside QTEMP then add the filename to the duplicate table
        // for any reference to this file should be handled differently than other
        // files
        if (filename.startsWith("QTEMP")) {
            // Check if duplicate table exist, create otherwise
            if (dupObjects==null) {
                dupObjects = new MvxHashtable();
            }
            // A QTEMP member becomes a DUPOBJ of itself with a RAM instance at the current level,
            // and this path returns false.
            dupObjects.put(name, name);
            GenericMDB gdb = createMDB(name, 1);
            MDBInstances[callLevel].put(name, gdb);
            return false;
        } else {
            filename = filename.replace('/', '.');
            MvxJob.currentMvxJob().setStatus("MDB", "ADDPFM.createTable", filename);
            boolean rc = session.openDBAccess.createTable(filename);
            MvxJob.currentMvxJob().resetStatus();
            return rc;
        }
    }

    /**
     * Checks if the specified file exist
     *
     * @param fileName
     * @return true if the file exists
     */
    public boolean chkobj(String fileName) {
        KQLOG.D("CHKOBJ: " + fileName);
        // If Qtemp or not library qualified, check for a RAMDB object first
        if (fileName.startsWith("QTEMP")
                || fileName.indexOf('.') < 0) {
            // QTEMP names are answered by the RAM check alone. Unqualified names fall back to SQL
            // when not found in RAM, and qualified names go straight to SQL.
            boolean b = chkobjRam(fileName);
            if (fileName.startsWith("QTEMP")) {
                return b;
            } else
                if (b) {
                    return b;
                }
            // Not found, do it using sql function
        }
        return session.tableExists(fileName);
    }

    /**
     * Checks if a file name already is duplicated (supports only qtemp)
     *
     * @param filename
     * @return boolean
     */
    public boolean chkobjRam(String filename) {
        String name = null;
        String lib = null;
        int tmpIndex=0;
        // Check if filename contains library and filename
        if ((tmpIndex=filename.indexOf('.'))>0) {
            name=filename.substring(tmpIndex+1);
            lib=filename.substring(0,tmpIndex);
        } else // else use filename
            name=filename;
        // If filename is not in QTEMP, or is not library qualified,
        // a file with DUPOBJ not can exist
        if (lib==null || lib.equals("QTEMP")) {
            // Only an unqualified or QTEMP name can be found among the duplicated objects.
            if (dupObjects != null && dupObjects.containsKey(name))
                return true;
            if (lib!=null && lib.equals("QTEMP"))
                return false;
        }
        return false;
        }
    

    /**
     * Position in modeldb command
     *
     * @param mdb
     * @param pos
     * @param relativeCallLevel
     */
    public boolean posdbf(String mdb, String pos, int relativeCallLevel) {
        KQLOG.D("POSDBF: " + mdb + " param: " + pos); 
        GenericMDB gdb = null;
        // Only a digit LF suffix positions a single LF and uses relativeCallLevel. Otherwise the
        // whole file is positioned on the current level.
        if ((mdb.length() > 6
                && mdb.charAt(mdb.length() - 1) >= '0' && mdb
                .charAt(mdb.length() - 1) <= '9')) {
            String lf = mdb.substring(mdb.length() - 2, mdb.length());
            KQLOG.D("lf:" + lf);
            mdb = mdb.substring(0, mdb.length()-2);
            gdb = getMDB(mdb, null, relativeCallLevel);
            return gdb.posdbf(lf, pos);
        } else {
            gdb = getMDB(mdb);
            return gdb.posdbf(pos);
        }
    }

    /**
     * Open QueryFile command
     * 
     * @param mdb
     *            if the MDB is left-justified on blank the MDB should be
     *            extracted from the query!!!
     * @param str
     *            SQL Query
     * @param relativeCallLevel
     */
    public boolean opnQuery(String mdb, MvxString str, int relativeCallLevel) {
        boolean LFOrder = false;
	GenericDef def;
        // Created on first use. clof, endCall and createMDB all treat a null oqfs as having no
        // open query files.
        if (oqfs == null) {
            oqfs = new MvxHashtable[nrOfCallLevels];
        }

        // If uninitiated create OQF table for this level
        if (oqfs[callLevel + relativeCallLevel] == null) {
            oqfs[callLevel + relativeCallLevel] = new MvxHashtable();
        }
        // Initialize lf and file
        String lf = null;
        // If the MDB starts with a blank, extract the mdb and lf from query
        if (mdb.length() == 0 || mdb.charAt(0) == ' ') {
            // A blank or empty mdb is taken from the query text, from "FROM " up to the character
            // before WHERE or, failing that, ORDER BY. Example: in "SELECT * FROM T1 WHERE A=1"
            // FROM is at 9 and WHERE at 17, so substring(14, 16) gives "T1".
            int startIndex = -1;
            int endIndex = -1;
            startIndex = str.indexOf("FROM") + 5;
            endIndex = str.indexOf("WHERE") - 1;
            if (endIndex < 0)
                endIndex = str.indexOf("ORDER BY") - 1;
            if (endIndex < 0)
                endIndex = str.length() - 1;
            mdb = str.substring(startIndex, endIndex).toString();
        } 
        lf = GenericDef.getLFFromMDB(mdb);
        mdb = GenericDef.getTableFromMDB(mdb);
        // Use RR if no LF is given
        if (lf == null)
            lf = "RR";
        if (lf != null)
            KQLOG.D("lf: " + lf);
        // UNIQUEKEY(*ALL) is blanked out of the SQL. Other UNIQUEKEY forms stay in the text and
        // are only logged.
        if (str.indexOf("UNIQUEKEY(*ALL)") > 0) {
            str.replaceLeft("UNIQUEKEY(*ALL)"," ");
            // If order by not present we should also get unique records
            if ("RR".equals(lf))
                str.replaceLeft("SELECT *","SELECT DISTINCT *");
        }else if (str.indexOf("UNIQUEKEY") > 0)
            KQLOG.D("MvxDBProvider.opnQuery: UNIQUEKEY(x) not yet implemented");
                             
        // Close file if already opened
        if (oqfs[callLevel + relativeCallLevel].get(mdb) != null) {
            // clof also drops this name's instances on every level from here down to 0, and
            // removes its dupObjects and tempCachedMDB entries, so the getMDB below builds a fresh
            // instance.
            clof(mdb, relativeCallLevel);
        }
        GenericMDB gdb = getMDB(mdb, null, relativeCallLevel);
        int lfn = gdb.getLFNumber(lf);
	def = gdb.getDefinition();
	int totNrOfKeyFields = def.getNrOfKeysInLF(lfn);
        // Row order can only be maintained if an implicit order by is added
	if (str.indexOf("ORDER BY")<0) { 
	    // With no ORDER BY, the LF keys are appended in key order, with DESC where the sort order
	    // is 1. Example: keys A and B, B descending, give " ORDER BY A,B DESC". That order matches
	    // the LF, so LFOrder is set without the check below.
	    String s=str.toStringRTrim();
	    s+=" ORDER BY ";
	    // A dynamic join orders by the first field of format 0 and is never treated as LF order.
	    if (def!=null && def.isDynamicJoin()) {
                s += def.getFieldName(0,0);
		LFOrder=false; // Can not sort in LF for join
	    } else {
		for (int i = 0; i < totNrOfKeyFields; i++) {
                    if (i != 0)
                        s += ",";
           	    s += def.getKeyName(lfn, i);
                    if (def.getKeySortorder(lfn, i) == 1)
                        s += " DESC";
                }
		LFOrder=true; // Can sort in LF
	    }
	    str.clear();
	    str.setAppendPos(0);
	    str.append(s);
	} 
        // Check whether the order by clause follows the keys of the LF
        if (!LFOrder) {
            // An existing ORDER BY counts as LF order when its first columns match the LF keys by
            // name, compared up to the number of keys; columns after them are ignored. Example:
            // keys A,B,C with ORDER BY A,B gives true, while ORDER BY B,A or a token like "A DESC"
            // gives false.
            if (!def.isDynamicJoin()) {
                int i = 0;
                String field;
                String orderBy = str.substring(str.indexOf("ORDER BY")+8).toStringRTrim();
                StringTokenizer tok = new StringTokenizer(orderBy, ",");
                LFOrder=true;
                while (tok.hasMoreTokens() && i < totNrOfKeyFields) {
                    field = tok.nextToken();
                    if (!field.trim().equals(def.getKeyName(lfn, i))) {
                    	LFOrder = false;
                    	break;
                    }
                    i++;
                }
            } else // Can not declare as LF when joined
                LFOrder = false;
        }
        KQLOG.D("opnQuery mdb: " + mdb + "\nquery: " + str.toStringRTrim() );
        String table = gdb.getTable(gdb.getLFNumber(lf));
        // A library-qualified table means the FROM list is rewritten with qualified names before
        // the query runs.
        if (table.indexOf(".") > 0) {
            int nextIndex = 0;
            int index = str.indexOf("WHERE ");
            // If where clause does not exist, the table list ends at the order by clause
            if (index < 0)
                index = str.indexOf("ORDER BY");
            String t = str.substring(str.indexOf("FROM") + 4, index - 1)
                    .toString();
            // If file is DB2J then qualify every joined table
            if (table.charAt(table.length() - 2) == 'J'
                    && (table.charAt(table.length() - 1) >= 
                        'A' && table
                    .charAt(table.length() - 1) <= 'Z')) {
                // DB2J file: each joined table is prefixed with the schema part of table, the text
                // before its first '.'. The array holds at most 10 tables; an eleventh throws
                // ArrayIndexOutOfBoundsException.
                int nrOfTables = 0;
                String schema = table.substring(0,table.indexOf('.'));
                String[] tables = new String[10];
                if ((index = t.indexOf("JOIN")) > 0) {
                    // Handle case when settings use "join" clause
                    index = t.indexOf(" FROM ")+6; 
                    nextIndex = str.indexOf(" ", index);
                    tables[0] = t.substring(index, nextIndex);
                    nrOfTables++;
                    while ((index=str.indexOf(" JOIN",index)) > 0) {
                        index +=6;
                        nextIndex = str.indexOf(" ",index);
                        tables[nrOfTables] = str.substring(index, nextIndex).toStringRTrim();
                        nrOfTables++;
                    }
                } else {
                    // Handle case when settings use comma-clause
                    index = 0;
                    while ((nextIndex = t.indexOf(",", index + 1)) > 0) {
                        tables[nrOfTables] = t.substring(index, nextIndex);
                        nrOfTables++;
                        index = nextIndex + 1;
                    }
                    tables[nrOfTables] = t.substring(index);
                    nrOfTables++;
                } 
                for (int i = 0; i < nrOfTables; i++) {
                  str.replaceLeft(tables[i], " " +schema +"."+ tables[i]);
                }  
            }   else {
                    // Any other qualified file has the whole FROM list replaced by the single
                    // qualified table.
                    str.replaceLeft(t, " " + table); 
                }
            }
        // Open type is 0 when rows are not in LF key order, 1 for arrival order (RR) and 2 for
        // keyed LF order. An overridden file never gets 0: without LF order it is opened as 1.
        int oqfType = 0;
        if (overrides[callLevel + relativeCallLevel] != null
                && overrides[callLevel + relativeCallLevel].get(mdb) != null) {
            if (LFOrder && !"RR".equals(lf))
                oqfType = 2;
            else
                oqfType = 1;
        } else if (LFOrder) {
            oqfType = "RR".equals(lf) ? 1 : 2;
        } else {
            oqfType = 0;
        }
        // Recorded per level so clof and endCall can close it, and so createMDB can give later
        // instances the same open state.
        oqfs[callLevel + relativeCallLevel].put(mdb,
                new OQF(gdb.getLFNumber(lf), oqfType));
        gdb.openQueryFile(str, lf, oqfType);
        gdb.setOpen(gdb.getLFNumber(lf),oqfType);
        return true;
    }

    // Set the ovrdbf table for this modeldb
    public void setOVRTable(String mdb, String table) {
        // Find the OvrObject for this modeldb
        MvxOvrObject ovr = null;
        if (overrides[callLevel] != null
                && (ovr = (MvxOvrObject)overrides[callLevel].get(mdb)) != null)
            ovr.setTable(table.replace('.', SCHEMA_SEP.charAt(0)));
    }

    /**
     * Clear physical file member command
     *
     * @param filename
     *            The file name to clear
     */
    public boolean clrpfm(String filename) {
        KQLOG.D("CLRPFM: " + filename);
        GenericMDB gdb = null;
        String mdb = null;
        // removes possible library name or directory translations
        if (filename.indexOf('.')>0)
            mdb = filename.substring(filename.indexOf('.')+1);
        else if (filename.indexOf('/')>0)
            mdb = filename.substring(filename.indexOf('/')+1);
        else
            mdb = filename;
        // if not duplicated, this file should be cleared in the sql db
        if (dupObjects==null || dupObjects.get(mdb)==null) {
            // Not duplicated: the SQL table is cleared. Duplicated: only the records of the
            // current level's instance are deleted.
            MvxJob.currentMvxJob().setStatus("MDB", "CLRPFM.clearTable", filename);
            boolean rc = session.openDBAccess.clearTable(filename);
            MvxJob.currentMvxJob().resetStatus();
            return rc;
        } // if file dupped, clear records in this level instance of mdb
        else {
            gdb = getMDB(mdb);
            gdb.DELET_ALL();
            return true;
        }
    }
      /**
     * Remove DB file member
     */
    public boolean rmvm(String filename) {
        KQLOG.D("RMVM: " + filename);
        // The '.' and '/' prefixes are cut in turn, so "LIB/FILE" and "LIB.FILE" both give FILE.
        if (filename.indexOf('.')>0)
            filename = filename.substring(filename.indexOf('.')+1);
        if (filename.indexOf('/')>0)
            filename = filename.substring(filename.indexOf('/')+1);
        int level = callLevel;
        // if not duplicated, this file should be deleted in the sql db
        if (dupObjects==null || dupObjects.get(filename)==null) {
            // Not duplicated: the SQL table is dropped. Duplicated: instances on all levels and
            // the DUPOBJ entry are removed, so the name is no longer treated as duplicated.
            MvxJob.currentMvxJob().setStatus("MDB", "RMVM.deleteTable", filename);
            boolean rc = session.openDBAccess.deleteTable(filename);
            MvxJob.currentMvxJob().resetStatus();
            return rc;
        } else {
            // Go through all levels and remove the GenericMDB
            for (;level>=0; level--) {
                // MDB is not necessarily created for all levels
                if (MDBInstances[level] != null)
                    MDBInstances[level].remove(filename);
            }
            // And remove the dup object from table
            dupObjects.remove(filename);
            return true;
        }
    }

    /**
     *  Check if the mdb exists
     *
     * @param mdb The mdb name to find
     * @return True if MDB exists
     */
    public boolean existsMDB(String mdb) {
        int cl=callLevel;
        boolean foundMDB=false;
        while (!foundMDB && cl >=0) {
            if (MDBInstances[cl]!=null && MDBInstances[cl].get(mdb) != null) {
                foundMDB=true;
            } else
                cl--;
        }
        return foundMDB;
    }
    
    /**
     *  Ending this call level, must synchronize ending overrides to upper layer
     */
    public void endCall() {
        // All overrides must be synchronized to the calling program
        if (overrides[callLevel]!=null) {
            // Go through all shared overrides and synchronize the positions
            // to the gdb holding the override object
            GenericMDB gdb=null;
            String mdb;
            int level = callLevel;
            MvxOvrObject moo;
            GenericMDB synchToGdb=null;
            // For each shared override at the ending level, this level's positions are copied to
            // the nearest lower instance. The search goes no lower than the level the override was
            // made at.
            Enumeration e = overrides[callLevel].keys();
            while (e.hasMoreElements()) {
                synchToGdb=null;
                level = callLevel;
                mdb=(String)e.nextElement();
                moo=(MvxOvrObject)overrides[callLevel].get(mdb);
                if (moo.isShared()) {
                    gdb = MDBInstances[callLevel] == null ? null : (GenericMDB)MDBInstances[callLevel].get(mdb);
                    int ovrLevel = moo.getOvrLevel();
                    // Find the closest lower level holding the MDB
                    while (synchToGdb==null && level>ovrLevel) {
                          level--;
                          if (MDBInstances[level]!=null)
                              synchToGdb = (GenericMDB)MDBInstances[level].get(mdb);  
                    }
                    if (synchToGdb!=null && gdb!=null)
                        synchToGdb.syncPosFromMDB(gdb, moo.getLF(), false);
                    }
                }
            }
        // Only after syncing are this level's overrides and instances dropped.
        overrides[callLevel] = null;
        if (MDBInstances[callLevel] != null)
            MDBInstances[callLevel].clear();
        if (oqfs!=null) {
            if (oqfs[callLevel]!=null) {
                Enumeration e = oqfs[callLevel].keys();
                while (e.hasMoreElements()) {
                    String oqf = (String)e.nextElement();
                    OQF o = (OQF)oqfs[callLevel].get(oqf);
                    int lf=-1;
                    if (o!=null)
                        lf=o.getLF();
                    // Open query files are closed in SQL, except for names present in dupObjects.
                    if (dupObjects==null ||
                      (dupObjects!=null && !dupObjects.containsKey(oqf))) {
                      session.openDBAccess.closeOQF(oqf, lf, callLevel);
                    }
                }
            }
            oqfs[callLevel]=null;
        }
        // Decremented last, so the closes above still refer to the ending level.
        callLevel--;
    }

    /**
     * Close query file command.
     *
     * @param file  The filename
     * @param relativeCallLevel relative call level
     */
    public void clof(String file, int relativeCallLevel) {
    	file = file.trim();
    	// The LF suffix is removed, because open query files and instances are keyed by file name.
    	file = GenericDef.getTableFromMDB(file);
    	// Manage Open Query File
    	if (oqfs!=null && oqfs[callLevel+relativeCallLevel]!=null) {
    		// Get the OQF and remove it from the open query files
            OQF o = (OQF)oqfs[callLevel+relativeCallLevel].remove(file);
                
            if (o!=null) {
                if (dupObjects==null || (dupObjects!=null &&
                        !dupObjects.containsKey(file)))
                    session.openDBAccess.closeOQF(file, o.getLF(), callLevel+relativeCallLevel);
                // Every MDB in every level below must cancel the oqf
                for (int i=callLevel+relativeCallLevel;i>=0;i--) {
                    // Instances on this and every lower level have that LF marked closed (type 0).
                    if (MDBInstances[i]!=null) {
                        GenericMDB gdb = (GenericMDB)MDBInstances[i].get(file);
                        if (gdb!=null)
                            gdb.setOpen(o.getLF(),0);
                    }
                }
            }
    	}
    	// If file is contained in calllevel, remove it
    	int cl = callLevel+relativeCallLevel;
    	// All instances of the file from the target level down to 0 are dropped, so the next
    	// getMDB builds a new one.
    	for (int i=cl;i>=0;i--) {
    		if (MDBInstances[i]!=null)
    			MDBInstances[i].remove(file);
    	}
       
        // clof also ends DUPOBJ and temporary caching for the name; afterwards it resolves like an
        // ordinary file.
        if (dupObjects!=null) {
        	dupObjects.remove(file);
        }

        if (tempCachedMDB != null) {
            tempCachedMDB.remove(file);
        }
    }
    
    //Creates a MDB based on MDB name and fully qualified class name.
    
    private GenericMDB createMDB(String name, int DBType) {
        // Only a trailing blank is trimmed; an empty name throws before the try.
        if (name != null
            && name.charAt(name.length() - 1) == ' ') {
            name = name.trim();
        }
        
        // Create instance
        GenericMDB gdb = null;
        try {

            // If there are cache settings for this MDB, use strategy 5
            if (DBType==4 ||
                DBType==2) {
		// Strategies 4 and 2 become 5 when the name is in the db cache list read at class load.
		boolean found=false;
		int count = 0;
                while (!found && count < cachedMDB.length) {
                    if (name.equals(cachedMDB[count++])) {
                        found=true;
                        DBType=5;
                    }
                }
            }
            
            // The MDB class is loaded by name from package mvx.db.dta, so name must match the
            // class name exactly.
            Class c = Class.forName("mvx.db.dta." + name);
            gdb = (GenericMDB) c.newInstance();
            gdb.setJobNr(session.DSJNU);
            gdb.session = session;
            // Strategy 2 without a simulation library: a DB2J subfile is set up as strategy 4 with
            // an override on no LF.
            if (DBType == 2 && session.getSimLIB() == null) {
                // DB2J subfiles are initialized with strategy 4
                if (name.length()>6 && name.charAt(name.length()-2)=='J'
                    && (name.charAt(name.length()-1)>='A'
                        && name.charAt(name.length()-1)<='Z')) {
                    gdb.init(4);
                    gdb.setOVR(4,null);
                } else {
                    gdb.init(DBType);
                }
            }
            else
                gdb.init(DBType);    
        if (session.getSimLIB() != null)
               {int nrOfLFs = gdb.getNrOfLFs();
                for (int i = 0; i < nrOfLFs; i++) {
                   if (gdb.getStratType() == 2 || gdb.getStratType() == 3)
                        gdb.setTable(null, i); 
               }                               
               }
            // Take over the open state from any open query file on this or a lower level
            int cl = callLevel;
            // If a query file is open for this name on the current or a lower level, the new
            // instance takes over its LF and open type. The first one found wins.
            if (oqfs!=null)
                for (;cl>=0;cl--) {
                    if (oqfs[cl]!=null) {
                        OQF o = (OQF)oqfs[cl].get(name);
                        if (o!=null) {
                            gdb.setOpen(o.getLF(),o.getOQFType());
                            return gdb;
                        }
                    }
                }

            return gdb;
        } catch (Throwable e) {
            // Any failure, errors included, is logged and rethrown as RuntimeException with
            // FND0095 text, keeping the cause.
            KQLOG.E("Exception when instantiating mvx.db.dta." + name + ": "
                    + e);
            throw new RuntimeException(FNDMessage.FND0095(name, e.getMessage()), e);

        }
    }

    /** Initializes the static parameters from the MvxDirectory
     *
     */
    private static void initParameters() {
        // Runs from the static block, so SCHEMA_SEP, DB_STRATEGY and cachedMDB are set before any
        // instance exists. A failure here fails class initialization.
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        SCHEMA_SEP = mdir.getDbSchemaSeparator();
        // Get the strategy from MvxDirectory and set DB_STRATEGY
        String s = mdir.getDbStrategy();
        // A switch on a constant with only a default runs the block exactly once.
        switch (0) {
        default:
            // Check String value against valid strategies...
            if (s.equals("SQL"))
                DB_STRATEGY = 4;
	    else if (s.equals("HYBRID"))
                DB_STRATEGY = 3;
            else if (s.equals("RLAAS400")) {
                DB_STRATEGY = 2;
            }
            else {
                // An unknown value is only logged. DB_STRATEGY keeps its current value, which is 0
                // at class load.
                KQLOG.D("Error in property file for db.con.strategy= '" + s
                        + "'");           
            }
            KQLOG.D("DB strategy set to '" + s + "'");
            

            // Comma-separated names whose strategy 2 or 4 instances are promoted to strategy 5 in
            // createMDB. An empty setting yields no names.
            StringTokenizer st = new StringTokenizer(mdir.getDbCache(),",");
            cachedMDB=new String[st.countTokens()]; 
            int count=0;
            while (st.hasMoreElements()) {
                cachedMDB[count++]=st.nextToken();
            }
        }
    }
}
