/*
 * Keeps in-memory tables (RamView) per job in the static map recordJobNrTable, keyed by job number
 * as a decimal string and then by table name, and keeps copies of matchkeys per table and job in
 * cacheTable under the key table name plus job number. Instance methods read and fill these maps
 * using localJobnr. Static methods report usage through PerfMon counters, info records and text
 * listings, and they clear data. changeData feeds table names to one lazily started cacheThread,
 * which sends change notices to the supervisor over a socket; dataHasBeenChanged drops cached keys
 * for notices whose id differs from subId. CacheToken lets one CacheDb at a time work on a table,
 * and SELECT turns a small query string into an Iterator of text lines.
 */
package mvx.db.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import mvx.app.common.MvxLang;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxString;

public class RamDbTable  {
	static Hashtable IndexJobNrTable = new Hashtable();
	static Hashtable recordJobNrTable = new Hashtable();   // jobNr -> (TableName -> RamView)
	static MvxHashtable cacheTokenTable = new MvxHashtable();	// TableName -> CacheToken
	static Hashtable cacheTable = new Hashtable();    // key=TableName+jobNr    value=cached matchkeys (byte[][])
	static int CACHE_JOBNR = -1;
	static int OPENQUERY_JOBNR = -2;
	/**
	 * Each constructor call overwrites this with the current job's id; cacheThread sends it with
	 * every notice and dataHasBeenChanged compares against it.
	 */
	public static String subId = ""; 
	/**
	 * While true, cacheThread skips sending its pending notice after the one-second wait.
	 */
	public static boolean lock;
	/**
	 * Stays null until the first changeData call creates and starts it; changeData assigns it
	 * under the class lock.
	 */
	private static cacheThread cache;
	
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";



	static {
		// Both counters walk every job and table on each read through getRamInfo, so the values
		// are never stored.
		PerfMon.registerCounter("memory.ramdb.kb", new PerfMon.ICounter() {
			public long getValue() {
				return getRamInfo(0);
			}
		});
		PerfMon.registerCounter("memory.ramdb.rowcount", new PerfMon.ICounter() {
			public long getValue() {
				return getRamInfo(1);
			}
		});
		lock = false;
	}
	
	
	
	
	
	/**
	 Remembers the id of the current job as subId.
	*/
	public RamDbTable() {
		subId = MvxJob.sidToString(MvxJob.currentMvxJob().getJobId());
	}
	
	
	/**
	 * The lookup or create runs under the cacheTokenTable lock so two threads asking for the same
	 * name share one token; the possibly blocking wait runs outside that lock so other tables are
	 * not held up.
	 */
	public void getToken(String name, CacheDb cDb) {
		CacheToken cT;
		synchronized(cacheTokenTable) {
			cT = (CacheToken)cacheTokenTable.get(name);
			if(cT == null) {
				cT = new CacheToken();
				cacheTokenTable.put(name,cT);
			}
		}
		cT.getToken(cDb);
	}
	
	/**
	 * A token must already exist for the name through getToken, otherwise a RuntimeException with
	 * the FND0020 message is thrown.
	 */
	public void releaseToken(String name, CacheDb cDb) {
		CacheToken cT = (CacheToken)cacheTokenTable.get(name);
		if(cT == null)
			throw new RuntimeException(FNDMessage.FND0020());
		cT.releaseToken(cDb);
	}
	
	 
	/**
	 get data from a RamView-buffer (create a new one if it doesn't exist)
	 */ 
	public RamView getRamData(GenericDef generic, String table, int jobNr, int localJobnr) {
		// The jobNr argument is overwritten, so the map key is localJobnr as a string, for example
		// 42 becomes "42".
		jobNr = localJobnr;
		Hashtable nameHash = (Hashtable)recordJobNrTable.get(jobNr+"");
		if(nameHash == null) {
			nameHash = new Hashtable();
			recordJobNrTable.put(jobNr+"",nameHash);
		}
		// The RamView is created on the first request only; later calls return the same buffer and
		// their GenericDef is not used.
		RamView buffer = (RamView)nameHash.get(table);
		if(buffer == null) {
			buffer = new RamView(table,generic);
			nameHash.put(table,buffer);
		}
		return buffer;
	}
	
	/**
	 argument could be 0 (= amount of memory used in kB) or 1 (= number of active rows in all tables)
	 */
	public static int getRamInfo(int infoType) {
		// Sums each table's size rounded down to whole kB on its own (1500 bytes adds 1, 900 bytes
		// adds 0) and the row counts of all tables in all jobs.
		Enumeration jbnr = recordJobNrTable.elements();
		int nrOfRows = 0;
		int memUsage = 0;
		while(jbnr.hasMoreElements()){
			Hashtable table = (Hashtable) jbnr.nextElement();
			Enumeration nameTab = table.elements();
			while(nameTab.hasMoreElements()){
				RamView dt = (RamView)nameTab.nextElement();
				memUsage += dt.getByteSize() >> 10;
				nrOfRows += dt.getNrOfRows();
				// As soon as either running total turns negative, every job and table is logged,
				// once for each table still visited.
				if(memUsage<0 || nrOfRows<0) {
					traceErrorInRam(nrOfRows, memUsage);
				} 
			}
		}
		// Any infoType other than 0 returns the row count.
		return infoType==0 ? memUsage : nrOfRows;
	}
		
	private static void traceErrorInRam(int nrOfRows, int memUsage) {
		KQLOG.E("***ERROR IN RAM***");
		KQLOG.E("total nrOfRows="+nrOfRows);
		KQLOG.E("total memUsage="+memUsage);
		Enumeration jbnr = recordJobNrTable.keys();
		while(jbnr.hasMoreElements()){
			String jobNr = (String)jbnr.nextElement();
			Hashtable h_ = (Hashtable) recordJobNrTable.get(jobNr);
			Enumeration nameTab = h_.keys();
			while(nameTab.hasMoreElements()){
				String tableName = (String)nameTab.nextElement();
				RamView dt = (RamView)h_.get(tableName);
				KQLOG.E(jobNr+":"+tableName+" nrOfRows="+dt.getNrOfRows()+" mem="+(dt.getByteSize() >> 10)+"kB");
			}
		}
	}
			
	/**
	 Saves a copy of a record's matchkey in the cache of a table and job.
	 */
	public void setExistingKey(byte[] matchkey, String unique, int jobNr,int localJobnr) {
		// Entries are stored in order with no gaps, so the first null slot marks the end of the
		// used part.
		jobNr = localJobnr;
		synchronized (cacheTable) {
			// read data from old cache
			byte[][] cacheData = (byte[][])cacheTable.get(unique+jobNr);
			// A null matchkey leaves the cache unchanged, even when no array exists yet.
			if (matchkey==null) return;
			if (cacheData == null) {
				cacheData = new byte[100][];     // start with room for 100 cached entries
			} else if (cacheData[cacheData.length-1] != null) {
				// grow cache by 100 entries
				byte[][] tmp = new byte[cacheData.length+100][];
				System.arraycopy(cacheData,0,tmp,0,cacheData.length);
				cacheData = tmp;
			}
			int i=0;
			while (cacheData[i]!=null) i++;
			// A copy is stored so later changes to the caller's array do not reach the cache.
			cacheData[i] = getCopy(matchkey);
			// The put is needed when a new or larger array was made above.
			cacheTable.put(unique+jobNr,cacheData );
		}
	}

	/**
	 get the already cached matchkeys
	 */
	public byte[][] getExistingKeys(String unique, int jobNr, int localJobnr) {
		synchronized(cacheTable) {
			jobNr = localJobnr;
			// The stored array itself is returned, with null slots after the last key; the result
			// is null if nothing was cached.
			byte[][] retval = (byte[][])cacheTable.get(unique+jobNr);
			return retval;
		}
	}

	/**
	 clear the cached keys and the RAM data of a database
	 */
	public void clearDatabase(String unique, int jobNr,int localJobnr){
		// Removes the cached keys and the job's RamView for this table but does not call dispose
		// on the view.
		jobNr = localJobnr;
		synchronized(cacheTable) {
			cacheTable.remove(unique+jobNr);
		}
		Hashtable nameHash = (Hashtable)recordJobNrTable.get(jobNr+"");
		if(nameHash!=null){
			nameHash.remove(unique);
			if(KQLOG.debF) KQLOG.D("MDB "+ unique + " cleared "); 
		}
		return;
	}
	public static boolean existsRamData(String unique, int jobNr) {
		// Uses the current thread's id as localJobnr; the jobNr argument is not used.
		return existsRamData(unique,jobNr,MvxThread.currentMvxThread().getThreadId());
	}
				
	public static boolean existsRamData(String mdbfile, int jobNr, int localJobnr) {
		jobNr = localJobnr;
		Hashtable nameHash = (Hashtable)recordJobNrTable.get(jobNr+"");
		if(nameHash!= null)
			return nameHash.get(mdbfile)!=null;
		else
			return false;
	}
	
	public static void clearData(int jobNr, int localJobnr) {
		jobNr = localJobnr;
		synchronized(cacheTable) {
			Enumeration keys = null;
			// The whole job map is removed first, then the cached keys of each of its tables are
			// dropped and each RamView is disposed.
			Hashtable nameHash = (Hashtable)recordJobNrTable.remove(jobNr+"");
			if(nameHash!=null) {
				keys = nameHash.keys();
				while(keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					cacheTable.remove(key+jobNr);
					RamView ramView = (RamView)nameHash.get(key);
					ramView.dispose();
				}
				nameHash = null;
			}
			if(KQLOG.debF) KQLOG.D("MDB in jobNr "+ jobNr + " cleared ");
		}
	}

	public static void clearCache(String mdbfile, int jobNr, int localJobnr){
		jobNr = localJobnr;
		Hashtable nameHash = (Hashtable)recordJobNrTable.get(jobNr+"");
		if(nameHash!=null) {
			byte[][] temp = (byte[][])cacheTable.get(mdbfile+jobNr);
			// Before the array leaves the map, its second-to-last slot gets a one-byte array
			// holding 1, which any holder of the array from getExistingKeys sees as a filled slot.
			byte[] FULL_BYTE = {(byte)1};
			if(temp != null)
				temp[temp.length-2] = FULL_BYTE;
			// Nothing happens unless the job has a table map, even if cached keys exist.
			cacheTable.remove(mdbfile+jobNr);
			nameHash.remove(mdbfile);
			if(KQLOG.debF) KQLOG.D(mdbfile + " cleared from cache!");
		}
	}
	
	/**
	  get a copy of a byte-array (a record's matchkey)
	 */
	private byte[] getCopy(byte[] what) {
		byte[] myCopy = new byte[what.length];
		System.arraycopy(what,0,myCopy,0,what.length);
		return myCopy;
	}
	
	/**
	 * Thresholds are powers of 1024 and results are rounded down, for example 1536 gives "1kb" and
	 * 5000000 gives "4Mb".
	 */
	private static String getFormattedSize( long s ) {
		if (s<1024) return s + " bytes";
		if (s<1048576) return (s>>10) + "kb";
		if (s<1073741824) return (s>>20) + "Mb";
		else return (s>>30) + "Gb";
	}
	
	
	/**
	 * One row of the table listing; write and the socket constructor use the same field order, so
	 * the two must change together.
	 */
	public static class RamTableInfo {
		public int jobId;
		public String jobName;
		public String jobUser;
		public String table;
		public int recordCount;
		public long sizeBytes;
		public String type;
		public String[] indexes;
		
		public RamTableInfo(int jobId_, String jobName_, String jobUser_, String table_, int recordCount_, long sizeBytes_, String type_, String[] indexes_) {
			jobId=jobId_;
			jobName=jobName_;
			jobUser=jobUser_;
			table=table_;
			recordCount=recordCount_;
			sizeBytes=sizeBytes_;
			type=type_;
			indexes=indexes_;
			// A null index list becomes empty so write and toString can rely on indexes.length.
			if (indexes==null) indexes=new String[0];
		}
		
		public RamTableInfo(MvxSocket sock) throws IOException {
			jobId=sock.readInt();
			jobName=sock.readUTF();
			jobUser=sock.readUTF();
			table=sock.readUTF();
			recordCount=sock.readInt();
			sizeBytes=sock.readLong();
			type=sock.readUTF();
			int idxCount=sock.readInt();
			// A negative count is rejected before any index names are read.
			if (idxCount<0) {
				throw new IOException("Invalid index count: "+idxCount);
			}
			ArrayList idxList=new ArrayList();
			for (int i=0; i<idxCount; i++) {
				idxList.add(sock.readUTF());
			}
			indexes=(String[])idxList.toArray(new String[idxList.size()]);
		}
		
		public void write(MvxSocket sock) throws IOException {
			sock.writeInt(jobId);
			sock.writeUTF(jobName);
			sock.writeUTF(jobUser);
			sock.writeUTF(table);
			sock.writeInt(recordCount);
			sock.writeLong(sizeBytes);
			sock.writeUTF(type);
			sock.writeInt(indexes.length);
			for (int i=0; i<indexes.length; i++) {
				sock.writeUTF(indexes[i]);
			}
		}
		
		public String toString() {
			return "Job:"+jobId+"("+jobName+"/"+jobUser+")"+
				" Table:"+table+
				" RecCount:"+recordCount+
				" ByteSize:"+sizeBytes+
				" Type:"+type+
				" IndexCount:"+indexes.length;
		}
	}
	
	public static ArrayList getRamTableInfos() {
	    // build list
	    Enumeration jobnrs = recordJobNrTable.keys();
	    ArrayList list = new ArrayList();
	    while (jobnrs.hasMoreElements()) {
	        String jobNr = (String)jobnrs.nextElement();
	        // Job keys are decimal strings made in getRamData, so parsing them back gives the
	        // thread id to look up.
	        int jobIdInt=Integer.parseInt(jobNr,10);
	        String jobName="";
	        String jobUser="";
	        try{
	        	int count=Thread.activeCount();
	        	Thread[] tl=new Thread[count];
	        	Thread.enumerate(tl);
	        	for (int i=0; i<tl.length; i++) {
					// The job name and user are taken only when the thread with that id is an
					// MvxJob; otherwise, or if the lookup throws, they stay empty.
					if (MvxThread.getThreadId(tl[i])==jobIdInt) {
						if (tl[i] instanceof MvxJob) {
						    MvxJob mj=(MvxJob)tl[i];
						    jobUser=mj.getUid();
						    jobName=mj.getName();
						}
    					break;
    				}
    			}
	        } catch(Exception e) {
	        }
	        // lookup jobnr
	        Hashtable nameTable = (Hashtable)recordJobNrTable.get(jobNr);
	        // get the mdb names
	        Enumeration keys = nameTable.keys();
	        while (keys.hasMoreElements()) {
	            String tableName = (String)keys.nextElement();
	            RamView view = (RamView)nameTable.get(tableName);
	            String typeInfo = view.data.getTypeInfo();
	            String[] indexNames = view.data.getIndexNames();
	            int nrOfRecords = view.getNrOfRows();
	            long byteSize = view.getByteSize();
	            RamTableInfo rti=new RamTableInfo(jobIdInt,jobName,jobUser, tableName,nrOfRecords,byteSize,typeInfo,indexNames);
	            list.add(rti);
	        }
	    }
	    return list;
	}

	public static String[][] getRamTableRecs(int jobId, String table, String lf, int from, int to) {
	    Hashtable nameTable = (Hashtable)recordJobNrTable.get(jobId+"");
	    if (nameTable==null) return new String[0][0];
	    RamView temp = (RamView)nameTable.get(table);
	    if (temp==null) return new String[0][0];
	    RamData ramData=temp.data;
	    // Integer.MAX_VALUE as from asks for the last 25 rows, for example 100 rows gives from 75
	    // and to 100.
	    if (from==Integer.MAX_VALUE) {
	    	from=Math.max(0,temp.data.getRowCount()-25);
	    	to=from+25;
	    }
		GenericDef DEF= temp.data.def; 
    	int lfn=0;
		// Only a two-character index name is looked up; an unknown one falls back to index 0.
		if (lf!=null && lf.length()==2) {
			lfn=DEF.getLFNumber(lf);
			if (lfn<0) {
				lfn=0;
			}
		}
    	String[] names = DEF.getNames(lfn);
    	int size=DEF.getNrOfFields(lfn);
    	int max=ramData.getRowCount();
		// Row 0 is the header, "Rec" followed by the field names, so there is room for at most
		// min(rowCount, to-from) records.
		String[][] strMatrix=new String[Math.min(max,to-from)+1][];
		strMatrix[0]=new String[names.length+1];
		strMatrix[0][0]="Rec";
		System.arraycopy(names,0,strMatrix[0],1,names.length);
	    int idx=1;
	    while (from<to) {
	        byte[] rec=null;
	        if (from<ramData.getRowCount()) {
				try{
				    // An exception leaves rec null, which ends the loop below.
				    rec=ramData.getRecord(lfn,from++);
				} catch(Exception e) {
				}
			} else {
				break;
			}
			if (rec == null) break;
			String[] recStr=new String[size+1];
			// from was already incremented, so from-1 is the index of the record just read.
			recStr[0]=String.valueOf(from-1);
			for (int i=0; i<size; i++) {
				recStr[i+1]=getFieldAsString(DEF,i,lfn, rec);
			}
			strMatrix[idx++]=recStr;
		}
		// When fewer records were read than planned, the matrix is cut down to the filled rows.
		if (idx<strMatrix.length) {
			String[][] m=new String[idx][];
			System.arraycopy(strMatrix,0,m,0,idx);
			return m;
		} else {
			return strMatrix;
		}
	}
	
	
	/**
	 * Lists each job with one line per table and one index line, then job totals split by isRam
	 * into RAM and DISK, then grand totals.
	 */
	public static ArrayList getSysTables() {
	    // build list
	    Enumeration jobnrs = recordJobNrTable.keys();
	    long totalSizeRam=0;
	    long totalSizeDisk=0;
	    int totalTableCount=0;
	    ArrayList list = new ArrayList();
	    while (jobnrs.hasMoreElements()) {
	    	long sizeRam=0;
	    	long sizeDisk=0;
	    	int tableCount=0;
	        String jobNr = (String)jobnrs.nextElement();
	        list.add("--------------------------------------------------------------------------------");
	        list.add("JobNumber: "+jobNr);
	        // lookup jobnr
	        Hashtable nameTable = (Hashtable)recordJobNrTable.get(jobNr);
	        // get the mdb names
	        Enumeration keys = nameTable.keys();
	        while (keys.hasMoreElements()) {
	        	tableCount++;
	            String tableName = (String)keys.nextElement();
	            RamView view = (RamView)nameTable.get(tableName);
	            String typeInfo = view.data.getTypeInfo();
	            String[] indexNames = view.data.getIndexNames();
	            int nrOfRecords = view.getNrOfRows();
	            long byteSize = view.getByteSize();
	            list.add("    "+tableName+": "+nrOfRecords+" records, "+getFormattedSize(byteSize)+", "+typeInfo);
	            String indexes="";
	            for (int i=0; i<indexNames.length; i++) {
	            	if (i>0) {
	            		indexes+=", ";
	            	}
        			indexes+=indexNames[i];
	            }
	            list.add("      Indexes: "+(indexes.length()>0?indexes:"[none]"));
	            if (view.data.isRam()) {
	            	sizeRam+=byteSize;
	            } else {
	            	sizeDisk+=byteSize;
	            }
	        }
	        totalSizeRam+=sizeRam;
	        totalSizeDisk+=sizeDisk;
	        totalTableCount+=tableCount;
	        list.add("  Job size, "+tableCount+" table(s): "+getFormattedSize(sizeRam+sizeDisk)+" (RAM: "+getFormattedSize(sizeRam)+", DISK: "+getFormattedSize(sizeDisk)+")");
	    }
	    // Cached matchkey bytes count toward the RAM grand total only, not toward any job, up to
	    // the first null slot of each array.
	    Enumeration cacheTab = cacheTable.elements();
		while(cacheTab.hasMoreElements()){
			byte[][] temp = (byte[][])cacheTab.nextElement();
			int i = 0;
			if(temp!=null){
				while(i < temp.length && temp[i] != null)
					totalSizeRam += temp[i++].length;
			}
		}
	    list.add("--------------------------------------------------------------------------------");
	    list.add("Total size, "+totalTableCount+" table(s): "+getFormattedSize(totalSizeRam+totalSizeDisk)+" (RAM: "+getFormattedSize(totalSizeRam)+", DISK: "+getFormattedSize(totalSizeDisk)+")");
	    list.add("--------------------------------------------------------------------------------");
	    return list;
	}
	

	public static void lock() {
		lock = true;
	}
	public static void unlock() {
		lock = false;
	}
	/**
	 * The first call creates, primes and starts the thread; every call then sets changed and
	 * notifies under the thread's monitor so its wait loop wakes.
	 */
	public static synchronized void changeData(String unique){
		if(cache == null){
			cache = new cacheThread();
			cache.clear(unique);
			cache.start();
		}else
			cache.clear(unique);
		synchronized(cache) {
			cache.changed = true;
			cache.notifyAll();
		}
		// Resumes the thread in case freeThread suspended it.
		if(cache.isAlive())
			cache.resume();
	}
	public static void freeThread() {
		// cache is only set by changeData, so this requires an earlier changeData call.
		cache.suspend();
	}
	public static void dataHasBeenChanged(String unique, String id) {
		// Notices carrying this process's own subId are ignored.
		if(!id.equals(subId)) {
			if(KQLOG.debF) KQLOG.D("RAM: Clear cache "+unique);
			// clearCache replaces its jobNr argument with localJobnr, so this clears the entries
			// stored under job 0.
			clearCache(unique, CACHE_JOBNR, 0);
		} 
	}
		
	public static class cacheThread extends MvxThread {
		long lastTime = 0;
		long time = 0;
		String unique = null;
		boolean changed = false;
		/**
		 * The supervisor address and port are read once, when the class is first used.
		 */
		static String addr = null;
		static int port = 0;
		static {
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
			addr = mdir.getSupervisorAddress();
			port = mdir.getSupervisorPort();
		}
		/**
		 * Records the time of the latest change; when unique_ is not the same String object as the
		 * pending name, the pending name is reported right away and then replaced.
		 */
		public void clear(String unique_) {
			lastTime = System.currentTimeMillis();
			if(unique == null)
				unique = unique_;
			else {
				if(unique_ != unique) {
					clearCache(unique);
					unique = unique_;
				}
			}
		}
		public void runThread() {
			setName("RAMDB.cacheThread");
			final int CLEAR_TIME = 1000;
			while(true){
				// Only after a full second without a new clear() call is the supervisor told, and
				// only while lock is false. The thread then waits until changeData
				// wakes it.
				if((System.currentTimeMillis() - lastTime) < CLEAR_TIME){
						try{
							sleep(CLEAR_TIME);
						}catch(Exception e) { e.printStackTrace(); }
					if(!RamDbTable.lock) {
						clearCache(unique);
					}
				}
				synchronized(this) {
					// The while loop returns to wait on any wakeup that did not come with changed
					// set, and resetting changed means the next pass needs a new changeData call.
					while(!changed) {
						try {
							wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
					changed = false;
				}
			}
		}
		// tells the supervisor that the cache of a table has to be cleared
		public void clearCache(String unique){
			try {
				MvxSocket sock = new MvxSocket(1,addr,port);
				try {
				sock.writeInt(91); 
				sock.writeUTF(unique);
				sock.writeUTF(subId);
				sock.writeInt(98);
				sock.flush();
				} finally {
				sock.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 Lets only one CacheDb at a time hold the token of a table.
	 */
	public class CacheToken {
		Object job = null;
		/**
		 * Used only as the monitor for waiting and waking.
		 */
		int[] nrOfActive = new int[1];
		public void getToken(CacheDb cDb) {
			// The current holder returns at once without counting, so a single releaseToken frees
			// the token however often it was taken.
			if(job == cDb) return;
			synchronized(nrOfActive) {
				// An interrupt is printed and the wait starts again, so the token is taken only
				// once it is free.
				while(job != null) {
					try {
						nrOfActive.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				job = cDb;
			}
		}
		public void releaseToken(CacheDb cDb) {
			synchronized(nrOfActive) {
				// Clears the holder and wakes every waiter; one of them then takes the token and
				// the rest wait again.
				job = null;
				nrOfActive.notifyAll();
			}
		}
	}
	
	private static ArrayList getUsage() {
		ArrayList list = new ArrayList();
		list.add("usage: SELECT variableNames|* FROM tableName[.LFN][(jobNumber)]");
		list.add("   eg: SELECT * FROM BPLEAD(987654)     - default index RR is used");
		list.add("       SELECT * FROM BPLEAD.10(987654)  - index 10 is used");
		return list;
	}

	public static Iterator SELECT(String query) {
		// The whole query is uppercased, so table, index and field names are matched in upper
		// case.
		query = query.toUpperCase();
		int selectEnd = 0,fromEnd = 0,whereEnd = 0;
		int selectStart = query.indexOf("SELECT");
		int fromStart = query.indexOf("FROM");
		int whereStart = query.indexOf("WHERE");
		// Without SELECT, the usage text and the system table listing are returned.
		if(selectStart <0) {
		    ArrayList list = getUsage();
		    list.addAll(getSysTables());
		    return list.iterator();
		}
		// Example: "SELECT A,B FROM T(5) WHERE X" gives FROM at 11 and WHERE at 21, so selValues
		// is "A,B ", the table part is "T(5)" and the where text is "X"; without WHERE, both the
		// where start and end are the query length.
		if(whereStart == -1){
			whereStart = whereEnd = query.length();
		}else{
			whereStart += 6;
			whereEnd = query.length();
		}
		if(fromStart == -1) return null;
		selectEnd = fromStart;
		fromStart += 5;
		fromEnd = whereStart;
		if(whereStart != query.length()) fromEnd -= 6;
		if(selectStart == -1) return null;
		selectStart += 7;
		// Keywords out of order, for example FROM before SELECT, return only the usage text.
		if((selectStart > selectEnd) || (fromStart > fromEnd) || (whereStart > whereEnd)){
		    return getUsage().iterator();
		}
		
		String selValues = query.substring(selectStart,selectEnd);
		String mdbName = query.substring(fromStart,fromEnd).trim();
		String where = query.substring(whereStart,whereEnd);
				
		// Has room for at most 200 comma-separated names.
		String[] temp = new String[200];
		StringTokenizer ts = new StringTokenizer(selValues,",");
		int i = 0;
		while(ts.hasMoreElements()){
			temp[i] = ts.nextToken().trim();
			i++;
		}
		String[] newtemp = new String[i];
		System.arraycopy(temp,0,newtemp,0,i);
		
		temp = new String[200];
		ts = new StringTokenizer(where,",");
		i = 0;
		while(ts.hasMoreElements()){
			temp[i] = ts.nextToken().trim();
			i++;
		}
		String[] newwhere = new String[i];
		System.arraycopy(temp,0,newwhere,0,i);
		
		return RAM_SQL(newtemp,mdbName,newwhere);

		
	}
	/**
	 * Type 0 fields are decoded as characters; other types as a long when there are no decimals,
	 * otherwise as a double with that many decimals.
	 */
	private static String getFieldAsString(GenericDef DEF,int j,int lf,byte[] r) {
		MvxString rs = new MvxString(DEF.getFieldLength(j,lf));
		if(DEF.getFieldType(j,lf)==0){
			int offset = DEF.getFieldOffset(j,lf);
			MvxLang.getCharsFromBytes(rs.value(),0,DEF.getFieldLength(j,lf),r,offset);
			return rs.toString();
		}else{
			if(DEF.getFieldNrOfDecimals(j,lf)==0){
				int offset = DEF.getFieldOffset(j,lf);
				int len = DEF.getFieldLength(j,lf);
				return new String(""+MvxLang.getLongFromBytes(len,r,offset));
			}else{
				int offset = DEF.getFieldOffset(j,lf);
				int len = DEF.getFieldLength(j,lf);
				int nrOfDec = DEF.getFieldNrOfDecimals(j,lf);
				return new String(""+MvxLang.getDoubleFromBytes(len,nrOfDec,r,offset));
			}
		}
	}
	private static Iterator RAM_SQL(String[] select,String from,String[] where){
		String tableName = null;
		String LF = null;
		String jobNr = null;
		// Example: "BPLEAD.10(987654)" gives '.' at 6 and '(' at 9, so LF is "10", the job is
		// "987654" and the table is "BPLEAD".
		int startLF = from.indexOf('.');
		int startJobNr = from.indexOf('(');
		if(startLF > 0) {
			if(startJobNr > 0)
			LF = from.substring(startLF+1,startJobNr);
			else
			LF = from.substring(startLF+1);
			LF = LF.trim();
		}
		
		//extract JobNumber if any
		if(startJobNr > 0) {
		    int endJobNr = from.indexOf(')');
			// Empty parentheses leave jobNr null, so every job is searched.
			if(endJobNr > startJobNr+1) {
				jobNr = from.substring(startJobNr+1,endJobNr);
				jobNr = jobNr.trim();
			}
		}
		if(startLF > 0) {
			tableName = from.substring(0,startLF);
		} else {
		    if(startJobNr > 0)
		        tableName = from.substring(0,startJobNr);
		    else
		        tableName = from;
		}
		tableName = tableName.trim();
		ArrayList response = new ArrayList();
		// SYSTABLE is a reserved name that returns the system listing.
		if(tableName.equals("SYSTABLE")) {
		    response = getSysTables();
			return response.iterator();		    
		}
		Hashtable nameHash = null;
		// Takes the first job found in Hashtable order whose map holds the table.
		if(jobNr == null) {
		    // look for table in all jobs
	        Enumeration en = recordJobNrTable.keys();
	        while(en.hasMoreElements()) {
	            String job = (String)en.nextElement();
	        	Hashtable tempNameHash = (Hashtable)recordJobNrTable.get(job);
	        	if(tempNameHash.containsKey(tableName)) {
	        	    nameHash = tempNameHash;
	        	    jobNr  = job;
	        	    break;
	        	}
	        }
		}
		else
			nameHash = (Hashtable)recordJobNrTable.get(jobNr);
		if(nameHash == null) {
		    response.add("No table "+tableName+(jobNr!=null?" in job "+jobNr:" in any job"));
			return response.iterator();
		}
		RamView temp = (RamView)nameHash.get(tableName);
		if(temp == null) {
		    response.add("No table "+tableName+(jobNr!=null?" in job "+jobNr:" in any job"));
			return response.iterator();
		}
		final RamData ramData=temp.data;
		final GenericDef DEF = temp.data.def;
		String[] names = DEF.getNames(0);
		// An unknown index name falls back to index 0.
		final int lfn_ = LF!=null?DEF.getLFNumber(LF):0;
		final int lfn = lfn_>=0 ? lfn_ : 0;
		// "*" as the first item selects all field names of index 0.
		boolean alles	= select[0].equals("*");
		final String[] _select = alles ? new String[names.length] : select;
		final int[] nameNr= new int[_select.length];
		final String table_ = tableName;
		final String lf = LF;
		final String job = jobNr;
		if(alles)
			System.arraycopy(names,0,_select,0,names.length);
		// The first next() returns a header block; each later call returns one record, until done
		// is set or nrOfRecords records have been returned.
		return new Iterator(){
			int rrn;
			int recCount = -1;
			boolean done = false;
			// remove does nothing.
			public void remove(){}
			public boolean hasNext(){
				return !done && recCount < ramData.nrOfRecords;
			}
			public Object next(){
				try {
					if(recCount<0) { // name line
						recCount++;
						String LINE_FEED = System.getProperty("line.separator");
						StringBuffer buff = new StringBuffer("--------------------------------------------------------------------------------"+LINE_FEED);
						buff.append(table_ + (lf==null ? DEF.getUniqueLf() : lf) + " JobNumber:" + job + " RAM/DISK:");
						if (ramData.isRam()) {
							buff.append("RAM");
						} else {
							buff.append("DISK");
						}
						buff.append(LINE_FEED+"--------------------------------------------------------------------------------");
						return buff.toString();
					}
					byte[] rec=null;
					// Null slots are skipped until a record or the OUT_OF_BOUNDS marker, which is
					// compared by reference.
					do{
						rec = ramData.getRecord(lfn,rrn++);
					}while(rec == null);
					if(rec == RamData.OUT_OF_BOUNDS) {
						done = true;
						return "UNEXPECTED EOF";
					}
					recCount++;
					if (recCount>=ramData.nrOfRecords) {
						done=true;
					}
					StringBuffer tempStr = new StringBuffer();
					tempStr.append('[');
					// rrn was already incremented, so the record read at index 0 is printed as
					// [1].
					tempStr.append(rrn);
					tempStr.append("]");
					tempStr.append("\t");
					// Selected names that match no field name are skipped, with no error.
					for( int i = 0; i < _select.length; i++){
						for(int j = 0; j < names.length; j++){
							if(names[j].equals(_select[i])){
								nameNr[i] = j;
								tempStr.append(getFieldAsString(DEF,nameNr[i],0,rec)+" ");
								break;
							}
						}
					}
					return tempStr.toString();
				}catch (Throwable t) {
					done = true;
					return "UNEXPECTED EOF ("+t+")";
				}
			}
		};
	}
}
