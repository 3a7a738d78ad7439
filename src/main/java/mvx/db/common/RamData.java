package mvx.db.common;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

/**
 * this class encapsulates all informations contained in a
 * table (MDB). It is used to insert into, delete and retrieve
 * records from the db
 */

public class RamData {

	private static int GO2DISK_RECORDS_THRESH = 1024;
	private static File tempFileDir;
	
	// number of records after which the data is moved from RAM to a disk file
	static {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		// The compiled-in 1024 is passed in, and a negative result disables the move to disk.
		GO2DISK_RECORDS_THRESH = mdir.getRamDbGo2DiskThreshold(GO2DISK_RECORDS_THRESH);
		if (GO2DISK_RECORDS_THRESH >= 0) {
			String fileDir = mdir.getRamDbGo2DiskDirectory();
			if (fileDir != null) {
				try {
					tempFileDir = new File(fileDir);
					// A null directory makes createTempFile use the default temp directory.
					if (!tempFileDir.isDirectory()) tempFileDir = null;
				} catch (Exception e) {
					tempFileDir = null;
				}
			}
		}
	}

  public static final byte[] OUT_OF_BOUNDS = new byte[0];
  private static final int INCREMENT = 100;
  GenericDef def = null;

  private ActualData actualData;
  private int[] nullRecord = new int[INCREMENT]; /* deleted records which can be recycled */
  private int nullRecordSize = 0; /* the size of the null records */
  private int lastNewPos = -1; /* used to create the new pos */
  private int recordSize; /* size of a record in bytes */
  public int nrOfRecords = 0; /* the actual records stored */
  protected RamIndex[] index = null;
  private int[] oldRrn = null;
  private int nrOfIndexes = 0;
  String mdbName;

  /**
   * supervisorPort is used to create unique ram disk files
   */
  private static int supervisorPort = -1;

  /**
   * create an ram data object
   */
  public RamData(GenericDef def, String mdbName) {
    this.def = def;
    this.mdbName = mdbName;

	recordSize = def.getRecordSize(0);

    actualData = new ActualDataRAM();

    index = new RamIndex[10];
    oldRrn = new int[10];
  }

  /**
   * get the buffer for the specific position given,
   * if the record has been deleted, null is returned
   */
  byte[] getRecord(int rrn) {
    // If rrn reflects a deleted record, return a "null."
    for (int i = 0; i < nullRecordSize; i++) {
      // On disk a deleted slot keeps its old bytes (setBuffer with null writes nothing), so the
      // free list is what marks a position as deleted.
      if (nullRecord[i] == rrn) return null;
    }

    return actualData.getBuffer(rrn);
  }

  /**
   * get the buffer at position i of the index for the given lfn
   */
  byte[] getRecord(int lfn, int i) 
  {
    RamIndex ind = ensureIndex(lfn);
    int[] index = ind.getIndex();
    return actualData.getBuffer(index[i]);
  }

  public RamIndex ensureIndex(int lfn)
  {
    for (int i = 0; i < nrOfIndexes; i++)
    {
      if (index[i].equalsIndex(lfn)) return index[i];
    }

    // Do we need to expand index array?
    if (nrOfIndexes+1 > index.length)
    {
      RamIndex[] indexTemp = new RamIndex[index.length*2];
      System.arraycopy(index, 0, indexTemp, 0, index.length);
      index = indexTemp;
      oldRrn = new int[index.length];
    }

    // A new index is built from the existing records, skipping the freed positions in nullRecord.
    index[nrOfIndexes] = new RamIndex(def, lfn, mdbName);
    if (nrOfRecords > 0)
    {
      index[nrOfIndexes].createIndex(nrOfRecords, nullRecord, nullRecordSize);
      index[nrOfIndexes].ensureSortedIndex(actualData);
    }
    nrOfIndexes++;

    return index[nrOfIndexes-1];
  }

  public RamIndex ensureIndex(int lfn, int[] sortOrder) 
  {
    for (int i = 0; i < nrOfIndexes; i++)
    {
      if (index[i].equalsIndex(sortOrder)) return index[i];
    }

    // recordSize can have the value -1
    if (recordSize == -1)
    {
      // A record size of -1 from format 0 is resolved from this lfn instead.
      recordSize = def.getRecordSize(lfn);
    }

    // Do we need to expand index array?
    if (nrOfIndexes+1 > index.length)
    {
      RamIndex[] indexTemp = new RamIndex[index.length*2];
      System.arraycopy(index, 0, indexTemp, 0, index.length);
      index = indexTemp;
      oldRrn = new int[index.length];
    }

    index[nrOfIndexes] = new RamIndex(def, lfn, sortOrder, mdbName);
    if (nrOfRecords > 0)
    {
      index[nrOfIndexes].createIndex(nrOfRecords, nullRecord, nullRecordSize);
      index[nrOfIndexes].ensureSortedIndex(actualData);
    }

    return index[nrOfIndexes++];

  }

  public void dispose() {
	  if (actualData != null) {
		  actualData.dispose();
		  // Fresh RAM storage keeps the object usable after the disk file is released.
		  actualData = new ActualDataRAM();
	  }
  }
  
  /**
   * Find a record in all the indexes and remember its old index position.
   */
  private void findIntoIndexes(int rrn, byte[] newRecord)
  {
    if (index == null) return;
    for (int i = 0; i < nrOfIndexes; i++)
    {
      if (index[i] != null)
      {
        // Check whether the index keys of the old and the new record differ
        int cmp = GenericDef.compRecord(actualData.getBuffer(rrn), 
                                        newRecord, 
                                        index[i].lfn, 
                                        index[i].openQuerySortOrder,
                                        def);
        // This reads the old buffer, so it must run before updateRecord writes the new contents. A
        // result of -2 tells moveIntoIndex that the key did not change.
        if (0 == cmp)
        {
          // No need to remove rrn from index.
          oldRrn[i] = -2;
        }
        else
        {
          oldRrn[i] = index[i].findIndexNr(rrn);
        }
	  }
    }
  }

  /**
   * Move an updated record to its new position in all the indexes
   * and fix the pointers accordingly.
   */
  private void moveIntoIndexes(RamPointer[] pointers, int rrn)
  {
    int newRrn = 0;
    for (int i = 0; i < nrOfIndexes; i++)
    {
      newRrn = index[i].moveIntoIndex(rrn, actualData, oldRrn[i]);
      index[i].fixPointersWhenMove(oldRrn[i], newRrn, pointers);
    }
  }

  /**
   * Insert a record into all the indexes.
   */
  private void insertIntoIndexes(int rrn, RamPointer[] pointer, byte[] record)
  {
    for (int i = 0; i < nrOfIndexes; i++)
    {
      index[i].insertInIndex(rrn, actualData, pointer, record);
    }
  }

  /**
   * Delete a rrn from all indexes
   *
   * @param rrn the record to remove
   */
  private void deleteFromIndexes(int rrn)
  {
    for (int i = 0; i < nrOfIndexes; i++)
    {
      index[i].deleteFromIndex(rrn);
    }
  }

  /**
   * insert a record and add it to all indexes
   *
   * @param record  the buffer to write
   * @param pointer the pointers passed to the indexes
   * @return the position of the new record
   */
  public int insertRecord(byte[] record, RamPointer[] pointer) {
	  // Save new position and increase file size, return new position
	  int rrn = getNewRecordPosition();

	  // RAM storage keeps this array by reference; disk storage copies its bytes.
	  actualData.setBuffer(rrn, record);

	  insertIntoIndexes(rrn, pointer, record);
	  return rrn;
  }

  /**
   * delete the specified record from the mdb, the position
   * will be reused for the next inserted records
   */
  public void deleteRecord(int rrn) 
  {
    byte[] oldRecord = actualData.getBuffer(rrn);
    if (oldRecord != null)
    {
      // Remove the record from all indexes
      actualData.setBuffer(rrn, null);
      deleteFromIndexes(rrn);

      // Remember this record is deleted, ie place it on "nullRecord".
      pushNullRecord(rrn);
    }
  }

  /**
   * delete all records in this RamData
   * it will be in exactly the same status as
   * just created and empty
   *
   */
  public void deleteAll() {
    // All indexes are dropped too and must be rebuilt through ensureIndex.
    actualData.clear();
    index = new RamIndex[10];
    nullRecord = new int[INCREMENT];
    nullRecordSize = 0;
    lastNewPos = -1;
    nrOfRecords = 0;
    nrOfIndexes = 0; // Start all over
  }

  /**
   * update the record at the position
   * @param pointers the actual pointers
   * @param rrn      real record number
   * @param record   the buffer to write
   */
  public void updateRecord(RamPointer[] pointers, int rrn, byte[] record) 
  {
    // Find record to update in all indexes
    // and set oldRrn in array for each index
    findIntoIndexes(rrn, record);

    // Write new contents
    actualData.updateBuffer(rrn, record);

    // For every index we need to find the new index position
    moveIntoIndexes(pointers, rrn);
  }

  /**
   * get the first position in the file where a new
   * record can be placed
   *
   * @return the new position
   */
  private int getNewRecordPosition() {
    // try to use the free record space before adding to the end !
    int rrn = popNullRecord(); // -1 if no free positions exist.

	// The move to disk happens at most once per instance, when the live count reaches the
	// threshold and storage is still RAM; a negative threshold disables it. It runs before the
	// count is incremented, so with 1024 the switch happens on the 1025th insert.
	if ( GO2DISK_RECORDS_THRESH >=0 && nrOfRecords >= GO2DISK_RECORDS_THRESH && actualData.getType()==ActualData.TYPE_RAM) {
		// go to disk !
		ActualData add = new ActualDataDISK();
		if (GO2DISK_RECORDS_THRESH < 0) {
			// The disk file could not be created, so the records stay in RAM.
			add.dispose();
		} else {
		cloneData(actualData, add);
		
		// Dispose only after cloning, because disposing RAM storage drops its array.
		actualData.dispose(); // mark old data as disposable
		actualData = add;
		}
		
	}
    nrOfRecords++;

    // A recycled position takes priority over extending past lastNewPos.
    if (rrn >= 0) {
      return rrn;
    } else {
      // Increase last used position in mdb
      lastNewPos++;
      return lastNewPos;
    }
  }

  private void pushNullRecord(int index) {
    if (nullRecordSize >= nullRecord.length - 1) {
      // Grow by half when one free slot is left, e.g. 99 of 100 used gives 148.
      int[] nullRec = new int[nullRecordSize + (nullRecordSize /2)]; // half excess
      System.arraycopy(nullRecord, 0, nullRec, 0, nullRecordSize);
      nullRecord = nullRec;
    }
    nullRecord[nullRecordSize++] = index;
    // Freeing a position lowers the live record count; getNewRecordPosition raises it again.
    nrOfRecords--;
  }

  private int popNullRecord() {
    if (nullRecordSize == 0) return -1;
    
    // Freed positions are reused last-freed first.
    return nullRecord[--nullRecordSize];
  }


  /**
   * get the data in which all records are stored
   */ 
  public ActualData getRecordBuffer() {
    return actualData;
  }

  // utility
  public static byte[] getContents(MvxRecord rec) {
    // The copy keeps later changes to rec out of the stored record.
    int buffLength = rec.buffer.length;
    byte[] buf = new byte[buffLength];
    byte bufTemp[] = rec.buffer;
    System.arraycopy(bufTemp, 0, buf, 0, buffLength);
    return buf;
  }

 public static void cloneData( ActualData copyFrom, ActualData copyTo ) {
	 copyTo.clear();
	 // Every slot up to the buffer size is copied, including null and unused ones; the disk side
	 // writes nothing for nulls.
	 int size = copyFrom.getBufferSize();
	 for ( int i = 0; i < size; i++ ) {
		 copyTo.setBuffer(i, copyFrom.getBuffer(i) );		 
	 }	
 }

 
public int getRowCount() {
	return nrOfRecords;
}

public long getByteSize() {
	// The cast to long keeps the product from overflowing int, e.g. 3,000,000 records of 1000
	// bytes.
	return (long)nrOfRecords * recordSize;
}

public String getTypeInfo() {
	return actualData.getTypeInfo();
}

public String[] getIndexNames() {
	String[] indexNames = new String[nrOfIndexes];
	for (int i = 0; i < nrOfIndexes; i++) {
		indexNames[i] = index[i].getName();
	}
	return indexNames;
}

public boolean isRam() {
	return actualData.getType()== ActualData.TYPE_RAM;
}


class ActualDataRAM implements ActualData {

	  private byte[][] buffer = new byte[INCREMENT][];

	  public int getType() {
		return TYPE_RAM;
	}
	  
	public String getTypeInfo() {
		return "RAM";
	}

	public void dispose() {
		buffer = null;
	}

	/**
	  * get the buffer for the specific position given,
	  * deleted records are null, positions outside the
	  * buffer return OUT_OF_BOUNDS
	  */
	public byte[] getBuffer(int index) {
		// Out-of-range positions return the shared OUT_OF_BOUNDS array, while deleted ones return
		// null, so callers can tell them apart.
		if (index >= 0 && index < buffer.length)
			return buffer[index];
		else
			return OUT_OF_BOUNDS;
	}

	public void setBuffer(int index, byte[] record) {
		if (index >= buffer.length) {
			// Grow to 1.5 times the requested index, e.g. index 100 gives 150 slots.
			byte[][] tmp = new byte[index+(index/2)][];
			System.arraycopy(this.buffer, 0, tmp, 0, buffer.length);	  
			this.buffer = tmp;
		}
		buffer[index] = record;
	}

	public void updateBuffer(int index, byte[] record) {
	    if (index >= buffer.length ) {
	    	KQLOG.E("Error when updating record in RAM. Index out of bounds!");
			throw new RuntimeException(FNDMessage.FND0021());
	    }
	    // The new record must have the length of the stored one. The bytes are copied into the
	    // existing array, so anyone holding that array sees the change.
	    if (record.length != buffer[index].length) {
	      	KQLOG.E("Error when updating record in RAM. Record format mismatch");
			throw new RuntimeException(FNDMessage.FND0022());
	    }
	    System.arraycopy(record, 0, buffer[index], 0, record.length);		
	    
	}

	public int getBufferSize() {
		return buffer.length;
	}

	public void clear() {
		buffer = new byte[INCREMENT][]; 
	}
	  
  }

  /**
   * use the temp dir to find files that were created for
   * RamData extension to disk, i.e. files starting with the
   * prefix "RAMDISK-" followed by the supervisor port it is running
   * for, and delete them.
   */
  public static void  cleanUpRamDiskFiles() {
	  File d = null;
	  if (tempFileDir != null) {
		  d = tempFileDir;
	  } else {
		  try {
			  // The temp file is created only to find the default temp directory, then deleted.
			  File f = File.createTempFile("RAMDISK-"+getSupervisorPort()+"-", "-CLEANUP", null);
			  d = f.getParentFile();
			  f.delete();
		  } catch ( Exception e) {}		
	  }
	  if (d == null) return;
	  try {
		  String files[] = d.list();
		  for ( int i = 0; i < files.length; i++ ) {
			  // The port and trailing dash keep files of other ports out, e.g. port 12 does not
			  // match "RAMDISK-123-".
			  if (files[i].startsWith("RAMDISK-"+getSupervisorPort()+"-")) {
				  File f = new File(d, files[i]);
				  try {
					  f.delete();
				  } catch (Exception e) {				  
				  }
			  }
		  }	
	  } catch (Exception e) {}
  }

  private synchronized static int getSupervisorPort()  {
	  // The port is looked up once and cached; the method is synchronized so concurrent callers
	  // share one lookup.
	  if (supervisorPort < 0 ) {
		  MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		  supervisorPort = mdir.getSupervisorPort();
	  }
	  return supervisorPort;
  }

  class ActualDataDISK implements ActualData {

	  File file;
	  RandomAccessFile raf;
	  int recordSize;
	  int fileSize; // in bytes
	  int seekPos; // should match raf.getFilePointer();
	  final int NUM_CACHED = 512;
	  byte[][] cachedBuffers = new byte[NUM_CACHED][];
	  int[] cachedIndexes;
	  int cacheIndex = 0;
	  
	  public ActualDataDISK() {
		  cachedIndexes = new int[NUM_CACHED];
		  Arrays.fill(cachedIndexes, -1);
		  // create a temp file for the RamData, this will be removed on Exit
		  try {
			  // The prefix matches what cleanUpRamDiskFiles deletes for this port.
			  file = File.createTempFile("RAMDISK-"+getSupervisorPort()+"-", "-"+MvxJob.currentMvxJob().getSession().transactor.getTid(), tempFileDir);			  
			  file.deleteOnExit();
			  raf = new RandomAccessFile(file, "rw");
			  recordSize = def.getRecordSize(0);
			  for ( int i = 0; i < NUM_CACHED; i++) cachedBuffers[i] = new byte[recordSize];
			  clear();
			  KQLOG.I("Creating DISK version of RamDB for "+mdbName+": file="+file.getAbsolutePath() + " JOB="+MvxJob.currentMvxJob().getName()+ " PGM="+MvxJob.currentMvxJob().getSession().getCurrentProgramName());
		  } catch ( Exception e ) {
			  KQLOG.E("RamData.ActualDataDISK: Unable to create RAMDISK file:"+e);
			  // The threshold is static, so a failure here stops later moves to disk for every
			  // RamData.
			  GO2DISK_RECORDS_THRESH =-1;
		  }
	  }
	  
	public String getTypeInfo() {
		return "DISK ("+file.getAbsolutePath()+")";
	}

	public int getType() {		
		return TYPE_DISK;
	}

	public void dispose() {
		try {
			raf.close();
		} catch ( Exception e) {}
		try {
			file.delete();			
		} catch (Exception e ) {}		
	}

	public byte[] getBuffer(int index) {
		try {
			if (index >= 0 && (index*recordSize) < fileSize) {			
				
				// try to get from cache first;
				byte[] dst = new byte[recordSize]; // create new
				for ( int i = 0; i < NUM_CACHED; i++) {
					if (cachedIndexes[i]==index) {
						System.arraycopy(cachedBuffers[i], 0, dst, 0, dst.length);
						return dst;
					}
				}
				int offs = 0;
				int remaining = recordSize;
				// seekPos mirrors the file pointer, so sequential reads skip the seek.
				if ( seekPos != (index*recordSize)) {
					raf.seek(seekPos = (index*recordSize));
				}
				// A read may return fewer bytes than asked for, so keep reading until the record
				// is complete.
				while (remaining > 0) {
					int readBytes = raf.read(dst, offs, remaining );
					offs+=readBytes;
					remaining-=readBytes;
				}
				seekPos+=recordSize;
				// store in next cache position
				cacheIndex = (cacheIndex+1) % NUM_CACHED;
				System.arraycopy(dst, 0, cachedBuffers[cacheIndex], 0, recordSize );
				cachedIndexes[cacheIndex] = index;
				return dst;	
			} else {
				return OUT_OF_BOUNDS;
			}
		} catch (Exception e ) {
			e.printStackTrace();			
			// An I/O error is passed on to the caller.
			throw new RuntimeException(e);
		} 
	}

	public void setBuffer(int index, byte[] record) {		 
		try {
			if ( (index*recordSize) >= fileSize) {
				// Grow with headroom, e.g. index 1000 and recordSize 50 gives (1000+100+200)*50 =
				// 65000 bytes, room for 1300 records.
				fileSize = (index+INCREMENT+(index/5) )*recordSize;
				raf.setLength(fileSize);				
			}			
			// store in cache first, if want to overwrite cache do so !
			for ( int i = 0; i < NUM_CACHED; i++) {
				// Refresh the cached copy so later reads see the new bytes. A null record only
				// invalidates the slot and leaves the file unchanged.
				if (cachedIndexes[i]==index) {
					if (record!=null) {
						System.arraycopy(record, 0, cachedBuffers[i], 0, record.length );
					} else {
						// invalidated cache position
						cachedIndexes[i]=-1;
					}
				}
			}
			
			if (record!=null) {
				raf.seek(index*recordSize);
				raf.write(record);
				// Keep seekPos equal to the file pointer after the write.
				seekPos = index*recordSize+recordSize;
			}
			
		} catch (Exception e ) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
	}

	public void updateBuffer(int index, byte[] record) {
		setBuffer(index, record);		
	}

	public int getBufferSize() {
		try {
			// The count includes preallocated slots that were never written.
			return fileSize / recordSize;
		} catch (Exception e ) {
			e.printStackTrace();
			return -1;
		}
	}

	public void clear() {
		try {
			Arrays.fill(cachedIndexes, -1);
			// After clear the file still holds 100 empty record slots.
			fileSize = INCREMENT*recordSize;
			raf.setLength(fileSize);
			seekPos = 0;
			raf.seek(0);			
		} catch ( Exception e ) {
			e.printStackTrace();			
		}		
	}
  };
  
  interface ActualData {
	  
	  public static final int TYPE_RAM = 0;
	  public static final int TYPE_DISK = 1;
	  
	  int getType();
	  
	  String getTypeInfo();
	  
	  byte[] getBuffer(int index);

	  void setBuffer(int index, byte[] record);

	  void updateBuffer(int index, byte[] record);

	  int getBufferSize(); 
	  
	  void clear();
	  
	  void dispose();

  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/26 $";
}
