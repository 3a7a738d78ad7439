package mvx.runtime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;
import java.util.StringTokenizer;

import brilalio.FPNode;
import brilalio.RLAException;
import brilalio.RLAFile;
import brilalio.RLAIntStack;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * The MvxPool class is a "reusable" pool used by optimized modules to share
 * buffers and objects
 * 
 * @version <code>
 *           "$Revision: /main/DEV_12/SP_12.4.6/11 $"
 * </code>
 * 
 */

public class MvxPool implements Serializable{
	/**
	 * This position represents buffers to be used for buffered I/O
	 **/
	static final int POOL_REC_INDEX = 0;

	/** This position represents key buffers to be used for RLARecord **/
	static final int POOL_KEY_INDEX = 1;

	/**
	 * This position represents a array of resource buffers to be used for
	 * RLARecord
	 **/
	static final int POOL_RES_INDEX = 2;

	/** This position represents a array of RLAFile objects **/
	static final int POOL_FILE_INDEX = 3;

	/**
	 * This position represents a byte buffer not connected to an RLAFile/RLARecord instance
	 **/
	static final int POOL_BUF_INDEX = 4;

	/** The number of different Objects to be stored **/
	static final int POOL_NR_OF_DIFF_OBJ = 5;

	/**
	 * Array that holds the library list loaded from the properties-file.
	 */
	private static String[] liblist;
	/**
	 * liblist is built only when this strategy is -1 or above; otherwise liblist stays null.
	 */
	private static int LIB_LIST_STRAT=0;
	
	/** Pool of reusable objects **/
	Object[] pool;

	/** Number of pooled objects per pool position **/
	int[] nrOfObj;

	/**
	 * The maximum number of pooled objects per pool position
	 */
	private static int[] maxNr = { 150, 30, 10, 5, 10 };

	/** The random instance used for getting a position to overwrite. **/
	Random rand;

	private String name;

	/** The logicalIndex **/
	private String[] logicalIndex;
	/** Number of LFs, sorOpt LFs not included **/
	private int realNrOfLfs;
	private boolean sorOptEnsured = false;

	/** Number of pooled <b>RLAFile</b> instances per LF **/
	private int[] nrOfRLAInst;

	/** Default constructor **/
	public MvxPool() {
		 
		// Pool slots are created lazily by init. realNrOfLfs stays 0 until initLFs is called, and
		// the file pool is sized from it.
		nrOfObj = new int[POOL_NR_OF_DIFF_OBJ];
		pool = new Object[POOL_NR_OF_DIFF_OBJ];
		rand = new Random();
	}

	/** Construct pool with name **/
	public MvxPool(String name) {
		nrOfObj = new int[POOL_NR_OF_DIFF_OBJ];
		pool = new Object[POOL_NR_OF_DIFF_OBJ];
		rand = new Random();
		this.name = name;
	}

	/** Construct pool with name and logical index **/
	public MvxPool(String name, String[] logicalIndex) {
		nrOfObj = new int[POOL_NR_OF_DIFF_OBJ];
		pool = new Object[POOL_NR_OF_DIFF_OBJ];
		rand = new Random();
		this.name = name;
		// realNrOfLfs is fixed from this array. If ensureSorOpt later installs a longer array, LF
		// numbers at or above this count are treated as sorOpt LFs.
		realNrOfLfs = logicalIndex.length;
		this.logicalIndex = logicalIndex;
	} // end MvxPool(...)

		/**
	 * Returns the current library list in sequential
	 */
	public static String[] getLiblist() {
		return liblist;
	} // end getLiblist()

	/**
	 * This function allows the class to handle serialization. For the time
	 * beeing variables are not serialized (pool) TODO Fix this
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
	}

	/**
	 * This function allows the class to handle serialization. For the time
	 * beeing variables are not serialized (pool) TODO Fix this
	 */
	private void readObject(ObjectInputStream ois) throws IOException {
	}

	/**
	 * SorOpt LFs are never pooled. getFile always opens them fresh, and setFile closes them.
	 */
	public boolean isSorOptLF(int lfNr) {
		return (lfNr >= realNrOfLfs);
	}//end

	/**
	 * Only the first call takes effect. It locks on the current logicalIndex array, so
	 * logicalIndex must already be non-null.
	 */
	public void ensureSorOpt(String[] lfs) {
		if (!sorOptEnsured) {
			// init Lfs
			synchronized (logicalIndex) {
				logicalIndex = lfs;
				sorOptEnsured = true;
			}
		}
	}//end

	/**
	 * Call this before the file pool is first initialised, because init(POOL_FILE_INDEX) sizes its
	 * arrays from realNrOfLfs.
	 */
	public void initLFs(String[] logicalIndex) {
		// init Lfs
		this.logicalIndex = logicalIndex;
		realNrOfLfs = logicalIndex.length;
	}//end

	/**
	 * This function returns an object from the pool. A new object will NOT be
	 * created unless it doesn't not exist in the pool (it will then be created
	 * of course :-))
	 */
	private byte[] get(int index, int length) {
		// Only an exact length match is reused. The count is read before locking and used again
		// inside the lock.
		if (nrOfObj[index] > 0) {
			
			if (pool[index] == null) {
				init(index);
			}
			byte[][] matrixBuff = (byte[][]) pool[index];

			// START SYNCHRONIZATION
			synchronized (matrixBuff) {
				for (int i = nrOfObj[index] - 1; i >= 0; i--) {
					if (matrixBuff[i].length == length) {

						byte[] byteBuff = matrixBuff[i];
						nrOfObj[index]--;
						if (i == nrOfObj[index]) {

							return byteBuff;
						}

						// The last occupied slot is moved into the hole so slots 0..nrOfObj-1 stay
						// packed. Example: [A,B,C] with B taken gives [A,C] and a count of 2.
						matrixBuff[i] = matrixBuff[nrOfObj[index]];
						return byteBuff;
					}
				}
			}
		}
		// Nothing pooled matched, so the buffer is new and zero-filled. Reused buffers keep their
		// previous contents.
		return new byte[length];
	}//end

	/**
	 * This function releases an object back into the pool. If the pool
	 * indicated by the index is full, a random pooled object is replaced.
	 */
	private void release(int index, byte[] recycleBuff) {
		// A null buffer is ignored.
		if (recycleBuff != null) {

			if (pool[index] == null) {

				init(index);

			}
			byte[][] matrixBuff = (byte[][]) pool[index];

			// START synch ANY, also the modification of nrOfObj 
			
					synchronized (matrixBuff) {

						if (nrOfObj[index] < maxNr[index]) {

							matrixBuff[nrOfObj[index]] = recycleBuff;
							nrOfObj[index]++;
						} else {

							// When full, a random slot is overwritten and its old buffer is
							// dropped. nextInt() % n lies in -(n-1)..n-1, so abs gives 0..n-1.
							// Example: -301 % 150 = -1, which gives slot 1.
							matrixBuff[Math.abs(rand.nextInt() % maxNr[index])] = recycleBuff;
						}
					}
				
		}
	}//end

	// END release

	/** Get a buffer from the pool of byte arrays **/
	public byte[] getByteBuff(int length) {
		return this.get(POOL_BUF_INDEX, length);
	}//end

	/** Return a buffer to the pool of byte arrays **/
	public void releaseByteBuff(byte[] recycleBuff) {
		this.release(POOL_BUF_INDEX, recycleBuff);
	}//end

	/** Get a buffer from the pool of byte arrays **/
	public byte[] getBuff(int length) {
		return this.get(POOL_REC_INDEX, length);
	}//end

	/** Return a buffer to the pool of byte arrays **/
	public void releaseBuff(byte[] recycleBuff) {
		this.release(POOL_REC_INDEX, recycleBuff);
	}//end

	/** Get a key buffer from the pool of byte arrays (key buffers) **/
	public byte[] getKey(int length) {

		return this.get(POOL_KEY_INDEX, length);
	}//end

	/** Release a key buffer to pool (key buffer is any byte buffer) **/
	public void releaseKey(byte[] recycleKey) {
		this.release(POOL_KEY_INDEX, recycleKey);
	}//end

	/**
	 * Get a resource buffer from the pool of resource buffer (i&e 2 byte
	 * array)
	 **/
	public byte[][] getResSet(int length) {
		// Returned sets from the pool have all rows nulled by releaseResSet, and new sets have
		// null rows too. The caller must fill every row.
		if (nrOfObj[POOL_RES_INDEX] > 0) {
			if (pool[POOL_RES_INDEX] == null) {

				init(POOL_RES_INDEX);

			}
			
			byte[][][] resSetBuffer = (byte[][][]) pool[POOL_RES_INDEX];

			synchronized (pool[POOL_RES_INDEX]) {

				for (int i = nrOfObj[POOL_RES_INDEX] - 1; i >= 0; i--) {
					if (resSetBuffer[i].length == length) {
						byte[][] resBuff = resSetBuffer[i];
						
						nrOfObj[POOL_RES_INDEX]--;
						if (i == nrOfObj[POOL_RES_INDEX]) {

							return resBuff;
						}

						resSetBuffer[i] = resSetBuffer[nrOfObj[POOL_RES_INDEX]];
						return resBuff;
					}
				}// end for

			}

		}
		return new byte[length][];
	}//end

	/** Release a resource buffer to the pool of resource buffers **/
	public void releaseResSet(byte[][] recycleResSet) {
		// init if necessary
		if (pool[POOL_RES_INDEX] == null) {

			init(POOL_RES_INDEX);

		}
		// Release the inner buffers, the resource buffer is nullified
		byte[][][] resSetBuffer = (byte[][][]) pool[POOL_RES_INDEX];
		synchronized (resSetBuffer) {

			// Inner buffers go to the record-buffer pool, and null rows are skipped. The record
			// pool lock is taken while the resource pool lock is held. recycleResSet must be
			// non-null.
			for (int i = 0; i < recycleResSet.length; i++) {

				releaseBuff(recycleResSet[i]);
				recycleResSet[i] = null;
			}

			if (nrOfObj[POOL_RES_INDEX] < maxNr[POOL_RES_INDEX]) {

				resSetBuffer[nrOfObj[POOL_RES_INDEX]] = recycleResSet;
				nrOfObj[POOL_RES_INDEX]++;
			} else {
				// Same random replacement as in release when the pool is at its maximum.
				resSetBuffer[Math.abs(rand.nextInt() % maxNr[POOL_RES_INDEX])] = recycleResSet;
			}

		}
	}//end

	// END release

	/** get a RLAFile and return to pool later on **/
	public RLAFile getFile(int lfn, int recordLen) {
		return this.getFile(lfn, false, recordLen);
	}//end

	/** Get a RLAFile object from the pool, or create a new one if none is pooled
	 * @param recordLen [Optional] may be set to 0 to keep default value (not Mandatory)
	 * */
	public RLAFile getFile(int lfn, boolean readOnly, int recordLen) {
		// getFile(String, ...) opens its table directly and does not set setTable, so this
		// method uses the pool.
		if (!setTable) {
			if (!isSorOptLF(lfn)) {

				if (pool[POOL_FILE_INDEX] == null) {

					init(POOL_FILE_INDEX);

				}

				if (((RLAFile[][]) pool[POOL_FILE_INDEX])[lfn] == null) {

					ensureRLAIndex(lfn);

				}

				// Get the RLAFiles for this index
				RLAFile[] fileBuffer = ((RLAFile[][]) pool[POOL_FILE_INDEX])[lfn];

				// synch on nr of RLAfiels
				if (nrOfRLAInst[lfn] > 0) {
					// The count is checked before and again after locking. Files are taken from
					// the top of the per-LF stack.
					synchronized (fileBuffer) {
						// double detection
						if (nrOfRLAInst[lfn] > 0) {
							nrOfRLAInst[lfn]--;

							RLAFile file = fileBuffer[nrOfRLAInst[lfn]];

							return file;
						} // Found a RLAFile

					}// end synch
				} // of nrOfRLAInst[lfn] > 0

				// use mFP
				if (this.matrix != null) {
					// Falls back to a file parked by setInUseFP. Its slot is cleared, so a later
					// getInUseFP for that id returns null.
					RLAFile f = getMatrixFP(lfn);
					if (f != null) {
						return f;

					}

				}

			}

			// Reached for sorOpt LFs or when nothing pooled was available.
			RLAFile file = createRLAFile(name, lfn, readOnly, recordLen);

			return file;
		} // setTable==false;
		else {// a table was set: ignore the pool
			// Bit 0x10 of KQLOG.comF enables this debug output.
			if ((KQLOG.comF & 0x10) != 0)
				KQLOG.D("MDB: " + newTable);

			return createRLAFile(newTable, lfn, readOnly, recordLen);
		}
	}//end

	private String newTable = null;
	private boolean setTable = false;

	public RLAFile getFile(String newTable, int lfn, int recordLen) {
		if ((KQLOG.comF & 0x10) != 0)
			KQLOG.D("MvxPool.getFile: " + newTable);
		// The override table is opened directly, so the pool and other callers are not affected.
		this.newTable = newTable;
		return createRLAFile(newTable, lfn, false, recordLen);
	}//end

	/**
	 * Release a RLAFile object to the pool. If the size of a buffer in the pool
	 * indicated by the index exceeds the maximum size the object will be
	 * closed (ie not added to the pool)!
	 */
	public void setFile(RLAFile recycleRLAFile, int lfn) {
		// Closed files are never pooled. They are only logged and dropped.
		if (recycleRLAFile.isClosed()) {

			KQLOG.W("Trying to return a closed file pointer to pool");

			return;
		}
		if (isSorOptLF(lfn)) {

			try {
				recycleRLAFile.close();

			} catch (RLAException e) {
				KQLOG.E("MvxPool.setFile(RLAFile, int) Exception" + e);
			}

			return;
		}

		if (pool[POOL_FILE_INDEX] == null) {

			init(POOL_FILE_INDEX);

		}

		if (((RLAFile[][]) pool[POOL_FILE_INDEX])[lfn] == null) {

			ensureRLAIndex(lfn);

		}

		RLAFile[] fileBuffer = ((RLAFile[][]) pool[POOL_FILE_INDEX])[lfn];

		// Checked before and again under the lock. When the per-LF pool is full, the file is
		// closed instead of kept.
		if (nrOfRLAInst[lfn] < maxNr[POOL_FILE_INDEX]) {
				// double detection

				// START SYNCH
				synchronized (fileBuffer) {
					if (nrOfRLAInst[lfn] < maxNr[POOL_FILE_INDEX]) {
						fileBuffer[nrOfRLAInst[lfn]] = recycleRLAFile;

						nrOfRLAInst[lfn]++;

					} else {

						try {
							recycleRLAFile.close();

						} catch (RLAException e) {
							KQLOG
									.E("MvxPool.setFile(RLAFile, int) Exception"
											+ e);
						}

					}
				}// end synch

			}

		else {
			try {
				recycleRLAFile.close();
			} catch (RLAException e) {
				KQLOG.E("MvxPool.setFile(RLAFile, int) Exception" + e);

			}
		}

	}//end

	// END release

	/** Initialize **/
	private synchronized void init(int poolPosition) {
		// What type of pool is this?
		if (pool[poolPosition] == null) {

			// Synchronized with a null recheck, so concurrent first callers create each array only
			// once.
			switch (poolPosition) {
			// a C-array of pointers to buffers called Matrix
			case POOL_REC_INDEX:

				pool[POOL_REC_INDEX] = new byte[maxNr[POOL_REC_INDEX]][];

				break;

			// a C-array of pointers to key buffers called Matrix
			case POOL_KEY_INDEX:

				pool[POOL_KEY_INDEX] = new byte[maxNr[POOL_KEY_INDEX]][];

				break;

			// a C-array of 2-d buffers (resource buffers)
			case POOL_RES_INDEX:

				pool[POOL_RES_INDEX] = new byte[maxNr[POOL_RES_INDEX]][][];

				break;

			// a C-array of fp's (a matrix of fp's) the size ar based on nr of
			// lf's
			case POOL_FILE_INDEX:

				// nrOfRLAInst is created only here, so init(POOL_FILE_INDEX) must run before any
				// per-LF count is read.
				pool[POOL_FILE_INDEX] = new RLAFile[realNrOfLfs][];
				nrOfRLAInst = new int[realNrOfLfs];
				break;
			}

		}

	}//end

	private synchronized void ensureRLAIndex(int index) {
		// The per-LF array length comes from maxNr[POOL_FILE_INDEX] as configured by the static
		// block.
		if (((RLAFile[][]) pool[POOL_FILE_INDEX])[index] == null) {
			((RLAFile[][]) pool[POOL_FILE_INDEX])[index] = new RLAFile[maxNr[POOL_FILE_INDEX]];
		}

	}//end

	public String getName() {
		if (name == null) {
			return "";
		}
		return name;
	}//end

	private String[] library = null;
	private Object synch = new Object();
	private String sorOptSchema = null;

	/** Instantiates a RLAFile object **/
	public RLAFile createRLAFile(String name, int lfn, boolean readOnly,
			int recordLen) {
		RLAFile f = null;

		// library caches, per LF, the library where the file was first found.
		if (library == null) {
			synchronized (synch) {
				if (library == null) {
					library = new String[realNrOfLfs];
				}
			}
		}

		String lib = null;
		if (isSorOptLF(lfn)) {
			lib = sorOptSchema;
		} else {
			lib = library[lfn];
		}
		// First open: the libraries are tried in list order and the first that opens wins. Later
		// opens use the cached library only, and a failure there throws instead of rescanning.
		if (lib == null) {
			for (int j = 0; j < liblist.length; j++) {
				if ((f = instanciateRLAFile(liblist[j], name, lfn, readOnly, recordLen)) != null) {
					// With a table override, the found library is not cached because it belongs to
					// newTable, not to this pool's name.
					if (!setTable && (name == this.name || (name != null && name.equals(this.name)))) {
						if (isSorOptLF(lfn)) {
							sorOptSchema = liblist[j];
						} else
							library[lfn] = liblist[j];
					}
					if ((KQLOG.comF & 0x38) != 0)
						KQLOG.D("MvxPool:Found file " + name + logicalIndex[lfn] + " in lib " + liblist[j]);
					break;
				}
			}
		} else {
			f = instanciateRLAFile(lib, name, lfn, readOnly, recordLen);
		}
		// No library could open the file. The searched list and hints are reported in the
		// exception.
		if (f == null) {
			StringBuffer buf = new StringBuffer();
			buf
					.append("MvxPool.createRLAFile: couldn't open file:"
							+ name + logicalIndex[lfn] + "\n");
			buf
					.append("Searched Libarylist, defined in MOVEX.properties: db.con.libraryList\n");
			for (int i = 0; i < liblist.length; i++)
				buf.append(liblist[i] + "\n");
			buf.append("\nCheck following...\n");
			buf.append("Does the File exist in the librarylist?\n");
			buf.append("Does the Logical File exist in the librarylist?\n");
			buf.append("Is the File Journaled?\n");
			buf.append("Is a Member for the File created?\n");
			buf.append("Is a Member for the Logical File created?\n\n");
			throw new RuntimeException(FNDMessage.FND0094(buf.toString()));
		}
		return f;
	}//end

	public RLAFile instanciateRLAFile(String lib, String name, int lfn,
			boolean readOnly, int recordLen) {
		RLAFile f = null;
		// logical file "RR" at position 0 is opened without a logical index
		String lfnStr = logicalIndex[lfn];
		// Only lfn 0 gets this treatment, and "RR" at other positions is passed through.
		if (lfn == 0 && "RR".equals(lfnStr)){
			lfnStr="";			
		}
		try {
			// The path is "lib/name". An RLAException yields null so the caller can try the next
			// library.
			f = new RLAFile(lib + "/" + name, lfnStr, readOnly,
							recordLen);
				} catch (RLAException e) {
			return (null);
		}
		return (f);
	}

	private volatile FPNode[][] matrix = null;
	private RLAIntStack[] freePos = null;
	private Object syncObject = new Object();

	private void ensureMatrix() {
		if (matrix == null) {

			// maxNr[3] is the file pool size, and there is one row per real LF. SorOpt LFs have no
			// row.
			FPNode[][] newMatrix = new FPNode[realNrOfLfs][maxNr[3]];
			freePos = new RLAIntStack[realNrOfLfs];
			for (int j = 0; j < realNrOfLfs; j++) {
				freePos[j] = new RLAIntStack(maxNr[3]);
         //init
				for (int i = 0; i < maxNr[3]; i++) {
					// Every position is pushed, so each free stack starts full.
					freePos[j].push(i);
				}
			}
			matrix = newMatrix;
		}
	}//end

	/**
	 * adds a fpnode with file pointer and id to matrix if the matrix has a free position.
	 * 
	 * @param id
	 *            int
	 * @param lfn
	 *            int
	 * @param fp
	 *            RLAFile
	 * @return int
	 */
	public int setInUseFP(int id, int lfn, RLAFile fp) {

		if (matrix == null) {

			// Double-checked creation under syncObject so the matrix is built once.
			synchronized (syncObject) {

				ensureMatrix();
			}
		}

		synchronized (matrix[lfn]) {
			if (freePos[lfn].empty()){
				// -1 means every slot for this LF is in use, and the caller keeps the file itself.
				return -1;
      }
			int pos = freePos[lfn].pop();
			if (matrix[lfn][pos] == null)
				matrix[lfn][pos] = new FPNode(id, fp);
			else {
				matrix[lfn][pos].id = id;
				matrix[lfn][pos].fp = fp;
			}
			return pos;
		}
	}//end

	/**
	 * get fp if fp is in matrix
	 * 
	 * @param id
	 *            int
	 * @param lfn
	 *            int
	 * @return RLAFile
	 */
	public RLAFile getInUseFP(int id, int lfn, int pos) {

		RLAFile f = null;
		if (matrix == null) {
			return null;
		}

		synchronized (matrix[lfn]) {
			// pos must come from setInUseFP for this lfn. An id mismatch means the slot was taken
			// back or reused.
			if (matrix[lfn][pos].id != id) {
				return null;
			}
			// The slot returns to the free stack, and id -1 marks it empty.
			freePos[lfn].push(pos);
			f = matrix[lfn][pos].fp;
			matrix[lfn][pos].id = -1;
			matrix[lfn][pos].fp = null;
			return f;
		}
	}//end

	public void freeInUseFP(int id, int lfn, int pos) {

		RLAFile f = null;
		if (matrix == null) {
			return;
		}

		synchronized (matrix[lfn]) {
			if (matrix[lfn][pos].id != id) {
				return;
			}
			freePos[lfn].push(pos);
			f = matrix[lfn][pos].fp;
			matrix[lfn][pos].id = -1;
			matrix[lfn][pos].fp = null;
		}
		// The file goes back to the pool outside the matrix lock. Nothing happens if the id did
		// not match.
		setFile(f, lfn);
	}//end

	private RLAFile getMatrixFP(int lfn) {
		RLAFile f = null;

		System.out.println("matrix matrix[lfn]="+matrix[lfn]+"matrix[lfn.length="+matrix[lfn].length);
		synchronized (matrix[lfn]) {
			System.out.println("matrix");
			int pos = -1;
			for (int i = maxNr[3]-1; i >= 0; i--) {

				if (matrix[lfn][i] != null && matrix[lfn][i].fp != null) {
					pos = i;
					break;
				}
			}
			if (pos < 0) {
				return null;
			}

			freePos[lfn].push(pos);
			f = matrix[lfn][pos].fp;
			matrix[lfn][pos].id = -1;
			matrix[lfn][pos].fp = null;
			return f;
		}
	} //end

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";

	static {

		// Runs once at class load, before any pool exists, so init and ensureMatrix see the
		// configured maxNr.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		LIB_LIST_STRAT = mdir.getDbLibrarylistStrategy();
		if (LIB_LIST_STRAT > -1) {
			String lib = mdir.getDbLibraryList();
			// The library list is comma-separated. An empty list leaves liblist with length 0, and
			// every createRLAFile then throws.
			StringTokenizer strTok = new StringTokenizer(lib, ",");
			int nrOfLibs = strTok.countTokens();
			liblist = new String[nrOfLibs];
			for (int i = 0; i < nrOfLibs; i++) {
				liblist[i] = strTok.nextToken();
			}
			if (nrOfLibs == 0)
				KQLOG
						.E("MvxPool.static: nrOfLibs=0! Check MovexProperties libraryList..");
			else for (int f = 0; f < nrOfLibs; f++) {
			}

			int poolSize = mdir.getDbRLAFilePool();
			// Values outside 1..500 fall back to 10. Example: 0 or 600 becomes 10.
			if (poolSize < 1 || poolSize > 500){
				poolSize = 10;
			}
			maxNr[POOL_FILE_INDEX] = poolSize;
		}
	}

}//end
