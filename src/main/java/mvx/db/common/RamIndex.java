package mvx.db.common;

import java.util.Enumeration;

import mvx.os.MvxJob;
import mvx.util.KQLOG;

/**
 * Represents a sort order. This class uses Quicksort.
 *
 */
public class RamIndex {
	
	private GenericDef def = null;
	/**
	 * contains indices into table of deleted and valid data records for a given sort order
	 */
	private int[] index = new int[100];
	/**
	 * length of the index
	 */
	public int indexLength = 0;
	/**
	 * Associated LF (-1 for maiden file).
	 */
	protected int lfn = -1;
	
	private int [] keyBuff = null;
	
	/**
	 * if != null, index belongs to and opened query/cursor
	 */
	protected int [] openQuerySortOrder = null;

	/**
	 * Number of records inserted with function insertinIndex
	 * since last sort.
	 */
	private int recsInsertSinceSort = 0;
	private boolean noSort = false;
	private String mdbName = null;
	
	public RamIndex(GenericDef def,int lfn,String mdbName) {
		this.def = def;
		this.mdbName = mdbName;
		this.lfn = lfn;
		// keyBuff is read only by equalsIndex(int). The open-query constructor leaves it null and
		// matches through openQuerySortOrder instead.
		keyBuff = def.keys[lfn];
	}
	
	public String getName() {
		return def.getLFName(lfn);
	}

	public RamIndex(GenericDef def,int lfn,int[] sortOrder,String mdbName) {
		this.def = def;
		openQuerySortOrder = sortOrder;
		this.lfn = lfn;
		this.mdbName = mdbName;
	}
	
	public int[] getIndex() {
		return(index);
	}

	/**
	 * After this call, inserts append at the end and ensureSortedIndex never sorts.
	 */
	public void noSorting() {
		noSort = true;
	}
	
	
	/**
	 * Returns true if other lfn is equivalent 
	 * @param lfn other lfn to compare with lfn of this index
	 */
	public boolean equalsIndex(int lfn) {
		
		// for openquery: only the same LF matches
		if (openQuerySortOrder!=null) {
			// An open-query index is matched only by the same LF number.
			return (this.lfn==lfn);
		}
		
		int[] lfBuffer = def.keys[lfn];
		int len = lfBuffer.length;
		
		// join files only match their own LF
		if ((this.lfn!=lfn) && 
			(def.isJoinFile(this.lfn) || 
			 def.isJoinFile(lfn))) {
			return false;
		}
		// This index serves lfn only when lfn's key fields are a prefix of this index's keys; for
		// example, keys {1,2,3} serve an LF keyed {1,2}.
		if ( keyBuff.length<len ) {
			return(false);
		}
		for( int i=0; i<len; i++ ) {
			if ( keyBuff[i]!=lfBuffer[i] ) {
				return(false );
			}
		}
		return(true);
	}	
	
	/**
	 * Similar to equalsIndex(lfn) but for openQueries.
	 * Compares the sort order to sortOrder
	 */
	public boolean equalsIndex(int[] sortOrder) {
		if (openQuerySortOrder!=null) {
			int len = sortOrder.length;
			
			// the query is longer then the index 
			// -> index not suitable
			if (len>openQuerySortOrder.length) return false;
			
			for (int i=0;i<len;i++) {
				if (openQuerySortOrder[i]!=sortOrder[i]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Index all records starting record 0. 
	 * Skip deleted recs.
	 * @param size number of records to index
	 * @param nullRecords deleted records
	 * @param nullRecordSize number of deleted records
	 */
	public void createIndex(int size,int[] nullRecords,int nullRecordSize) {
		
		// create new index array
		if (size>=index.length) 
			index = new int[size+100+size/10];
		
		// create a working copy of nullrecs
		int[] nullRecs = null;
		if (nullRecordSize>0) {
			// Works on a copy because matched entries are removed by overwriting them with the
			// last one.
			nullRecs = new int[nullRecordSize];
			System.arraycopy(nullRecords,0,nullRecs,0,nullRecordSize);
		}
		
		// create the index
		int counter = 0;
		// counter is the candidate rrn, and each deleted rrn is skipped. Example: size 3 with
		// deleted {1} gives index 0,2,3, so size counts live records only.
		for (int i=0;i<size;i++) {
			
			// skip deleted entries
			if (nullRecordSize>0) {
				boolean nullRecord;
				do {
					nullRecord = false;
					// search, whether counter is included in null recs array
					for (int j=0;j<nullRecordSize;j++) {
						
						// skip, if this entry is deleted
						if (nullRecs[j]==counter) {
							
							// reduce array
							nullRecs[j] = nullRecs[nullRecordSize-1];
							nullRecordSize--;
							
							nullRecord = true;
							counter++;
							break;
						}
					}
				} while (nullRecord); 
			}
			
			index[i] = counter;
			counter++;
		}
		firstRecord = null;
		lastRecord = null;
		// Forces a sort on the next ensureSortedIndex unless noSorting was called.
		recsInsertSinceSort = size;
		indexLength = size;
	}
	
	
	/**
	 * Ensures a sorted index.
	 * In case records have been inserted with insertInIndex
	 * we need to sort.
	 */
	public void ensureSortedIndex(RamData.ActualData actualData) {
		if (recsInsertSinceSort>0 && !noSort) {
			// The job status is set only on an MvxJob thread and is reset after sorting.
			if (Thread.currentThread() instanceof MvxJob) {
				MvxJob.currentMvxJob().setStatus("RDB","SORTING", mdbName);
			}	
			sortIndex(actualData);
			recsInsertSinceSort=0;
			if (Thread.currentThread() instanceof MvxJob) {
				MvxJob.currentMvxJob().resetStatus();
			}
		} else {
			if (noSort && KQLOG.debF) KQLOG.C(56,"Unsorted Openquery!");
		}
	}
	
	/**
	 * Adjusts the record pointers of this database after an index change.
	 * @param position index position that was changed
	 * @param pointer nothing is done if null
	 * @param insert true for an insertion
	 */
	void fixPointers(int position, RamPointer[]pointer, boolean insert) {
		// pointer only decides whether anything is adjusted. The adjusted pointers are read from
		// RamDb.pointers at slot lfn for every key beginning with mdbName.
		if (pointer==null) return;
		Enumeration en = RamDb.pointers.keys();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			if (key.startsWith(mdbName)==false) continue;
			RamPointer p = ((RamPointer[])RamDb.pointers.get(key))[lfn];
			if (p==null) return;
			int pos = p.getPointerPosition();
			// Pointers with position -1 or 0 move up when the insert lands on or before them.
			// Position 1 moves only when the insert lands strictly before it.
			switch (pos) {
                case -1:
                    if (insert && position <= p.getPointer()) {
                        p.setPointer(p.getPointer() + 1);
                    }
                    break;
				case 0:
					if (insert && position<=p.getPointer()) {
						p.setPointer(p.getPointer()+1);
					}
					break;
				case 1:
					if (insert && position<p.getPointer()) {
						p.setPointer(p.getPointer()+1);
					}
					break;
			}
		}
	}
	
	
	/**
	 * Adjusts a record pointer to a rrn in case the belonging record is moved.
	 */
	public void fixPointersWhenMove(int moveFrom, int moveTo, RamPointer[] pointer) {
		if (pointer==null) return;
		Enumeration en = RamDb.pointers.keys();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			if (key.startsWith(mdbName)==false) continue;
			RamPointer p = ((RamPointer[])RamDb.pointers.get(key))[lfn];
			if (p==null) return;
			// Example: a move from 2 to 5 shifts pointers at 3..4 down by one, and a pointer on 2
			// itself gets position -1. A downward move shifts pointers in moveTo..moveFrom-1 up by
			// one.
			if (moveFrom<=p.getPointer() && moveTo>p.getPointer()) {
				if (moveFrom==p.getPointer()) {
					p.setPointerPosition(-1);
				} else {
					p.setPointer(p.getPointer()-1);
				}
			} else {
				if (moveTo<=p.getPointer() && moveFrom>p.getPointer()) {
					p.setPointer(p.getPointer()+1);
				}
			}
		}
	}
	
	
	/**
	 * Passed a rrn deletes it from the index.
	 * @param recordNumber
	 */
	public void deleteFromIndex(int recordNumber) {
		// Linear search over the index, so a deletion costs O(indexLength).
		int i = findIndexNr(recordNumber);
		int j = i;
		if (j<0) {
			KQLOG.E("deleteFromIndex: cannot find record to delete from index " + recordNumber + " " + indexLength);
			return;
		}
		if (j<indexLength) {
			System.arraycopy(index,j+1,index,j,indexLength-j-1);
			indexLength--;
			firstRecord = null;
			lastRecord = null;
		} else {
			KQLOG.E("deletFromIndex: cannot find record to delete from index.");
		}
	}

	public void deleteAll() {
		indexLength = 0;
		recsInsertSinceSort = 0;
		firstRecord = null;
		lastRecord = null;
	}
	
	/**
	 * Inserts a record that is already placed at rrn into the correct position of the index.
	 * @param rrn the rrn of the record to insert in the index
	 * @param actualData the ram table
	 */
	public void insertInIndex(int rrn, RamData.ActualData actualData, RamPointer[] pointer, byte[] insertRecord) {
		
		// determine, where to insert the record
		int retVal = -1;
		search: {
			
			if (indexLength==0) {
				retVal=0; // special case: first record
			} else if (noSort) {
				retVal=indexLength; // special case: unsorted data
			} else if (GenericDef.compRecord(getLastIndexedRecord(actualData), insertRecord, lfn, openQuerySortOrder, def)<0) {
				retVal=indexLength; // special case: last record
			} else if (GenericDef.compRecord(getFirstIndexedRecord(actualData),
                                             insertRecord, lfn, openQuerySortOrder, def)<= 0) {
                // Here first <= insert <= last, so the result lies in 0..indexLength-1. An equal
                // key stops at the match, and the new rrn goes in front of it.
                int upperBound = indexLength - 1;	// current highest value of in
                int lowerBound = 0;		// current lowest value of in
                int curIn = 0;			// current value of in that is being compared
                int rc = -1;			// result from comparing
                for (; ; ) {
                    if (lowerBound + 1 == upperBound) {
                        retVal = upperBound;
                        break search;
                    }
                    curIn = (lowerBound + upperBound) / 2;

                    // rc>0: looking left
                    // rc<0: looking right
                    // rc=0: key found, exit loop
                    rc = GenericDef.compRecord(getIndexedRecord(actualData, curIn), insertRecord, lfn, openQuerySortOrder, def);

                    if (rc > 0) {
                        upperBound = curIn;
                    } else if (rc < 0) {
                        lowerBound = curIn;
                    } else {
                        retVal = curIn;
                        break search;
                    }
                }
            } else {
				retVal = 0;
			}
		}
		
		// The new record becomes the new first or last entry, so the caches are updated instead of
		// cleared.
		if (retVal==0) {
			firstRecord = insertRecord;
		}
		if (retVal==indexLength) {
			lastRecord = insertRecord;
		}
		
		// check, if we need to increase the index array
		int size = index.length;
		// Grow while one free slot remains rather than when full: the shift below copies
		// indexLength-retVal+1 entries and so reaches index[indexLength+1]. Growth is
		// size+100+size/10; for example, 100 slots become 210.
		if (size==indexLength+1) {
			int [] tempBuffer = new int[size + 100 + size / 10];
			System.arraycopy(index, 0, tempBuffer, 0,indexLength);
			index = tempBuffer;
		}
		
       if (retVal<indexLength) {
			System.arraycopy(index,retVal,index,retVal+1,indexLength-retVal+1);
			// Cursors are shifted only when entries actually moved, so appending never moves a
			// cursor.
			fixPointers(retVal, pointer, true);
		}
		index[retVal] = rrn;
		// retVal never exceeds indexLength, so this is always indexLength+1.
		indexLength = Math.max(retVal + 1, indexLength + 1);
	}


	private byte [] firstRecord = null;
	private byte [] lastRecord = null;
	/**
	 * Just like insertInIndex but more efficient in the case where a record already
	 * exists in the index and the key value needs to be updated.
	 * @param rrn the rrn whose key value is being updated
	 * @param actualData the ram table
	 * @param dropIndexNr original position of the record in the index (this may be different from findIndexNr(rrn) since several exists may exist with the same key values)
	 * @return the new position of the record in the index
	 */
	public int moveIntoIndex(int rrn, RamData.ActualData actualData, int dropIndexNr)
	{
		
		// default special case: index is empty
		if (indexLength==0) {
			// Returns -2 and leaves the index untouched when it is empty.
			return -2;
		}
		
		// another special case: record not previously in index
		if (dropIndexNr<0) {
			// -2 is passed through and any other negative dropIndexNr yields -1. The index is
			// unchanged in both cases.
			if (dropIndexNr==-2) {
				return -2;
			}
			return -1;
		}

		// determine, where to insert the record
		int position = -1;
		int upperBound = indexLength - 1;	// current highest value of in
		int lowerBound = 0;		// current lowest value of in
		int curIn = 0;			// current value of in that is being compared
		int rc = -1;			// result from comparing
		search: {
	
			// another special case: index has one entry; index stays the same
			if (indexLength==1) { 
				position = 0;
				
			// if index has more then one entry, use a binary search
			// to determine position
			} else {
				
				// drop record from consideration
				// keep always one slot open above dropIndexNr
				// that's were the dropped record was picked from
				// (just temporary) to accomodate arraycopy
				if (dropIndexNr==upperBound) {
					// The record still sits at dropIndexNr, so that slot is kept out of the search
					// bounds.
					upperBound--;
				}
				if (dropIndexNr==lowerBound) {
					lowerBound++;
				}
				byte [] moveRecord = getRecord(actualData, rrn);
				if (noSort || GenericDef.compRecord(getIndexedRecord(actualData, upperBound), moveRecord, lfn, openQuerySortOrder, def)<0) {
					position=upperBound+1; // record must be moved to highest position
				} else if (GenericDef.compRecord(getIndexedRecord(actualData, lowerBound), moveRecord, lfn, openQuerySortOrder, def)>0) {
					position=lowerBound; 
				} else {
					for (;;) {
					
						// since we will move the record to dropIndex we 
						// have written info one position above dropIndex
						// to accomodate the arraycopy -> we can stop
						// if the lower or upper boundary is one above dropIndex
						// since the correct position of the current record is dropIndex
						if (lowerBound+1==dropIndexNr && upperBound-1==dropIndexNr) {
							position = dropIndexNr;
							break search;
						}
						if (lowerBound+1==upperBound) {
							position = dropIndexNr>lowerBound?upperBound:lowerBound;
							break search;
						}
						curIn = (lowerBound+upperBound)/2;
						// Never compares the dropped slot. A midpoint on dropIndexNr steps down
						// one, or, if that would land on lowerBound, moves to dropIndexNr+1.
						if (curIn==dropIndexNr && --curIn==lowerBound) curIn+=2;
						// rc>0: looking left
						// rc<0: looking right
						// rc=0: key found, exit loop
						rc = GenericDef.compRecord(getIndexedRecord(actualData,curIn), moveRecord, lfn, openQuerySortOrder, def);
						if (rc>0) {
							upperBound = curIn;
						} else if (rc<0) {
							lowerBound = curIn;
						} else {
							position = curIn;
							break search;
						}
					}
				}
			}
		}
		if (position==1 && dropIndexNr==0 && GenericDef.compRecord(getIndexedRecord(actualData, 1), getRecord(actualData, rrn), lfn, openQuerySortOrder, def)>=0) {
			position=0;
		}
		// The record is moved, not added, so the last valid position is indexLength-1.
		if (position>=indexLength) {
			position=indexLength-1;
		}
		if (position==dropIndexNr) {
			index[position]=rrn;
			firstRecord = null;
			lastRecord = null;
			return position;
		} 
		if (position>dropIndexNr) {
			// Example: index a,b,c,d with dropIndexNr 1 and position 3 becomes a,c,d,rrn. Moving
			// down instead shifts the entries from position to dropIndexNr-1 up by one.
			System.arraycopy(index,dropIndexNr+1,index,dropIndexNr,position-dropIndexNr);
		} else {
			System.arraycopy(index,position,index,position+1,dropIndexNr-position);
		}
		index[position]=rrn;
		firstRecord = null;
		lastRecord = null;
		return(position);
	}

	
	protected int findIndexNr(int rrn) {
		for (int i=0;i<indexLength;i++) {
			if (index[i]==rrn) return i;
		}
		return -1;
	}

	
	/**
	 * Finds an actual rrn in a data row given the position in the index.
	 * @param indexNr position in the index
	 * @return the rrn, or -1 if indexNr is out of range
	 */
	public int findRecordNr(int indexNr) {
		if (indexNr>indexLength-1 || indexNr<0) {
			return(-1);
		}
		return(index[indexNr]);
	}
	
	/**
	 * Sort index.
	 * @param actualData the data from physical file with rrn
	 */
	private void sortIndex(RamData.ActualData actualData) {
		// A few inserts since the last sort leave the index nearly ordered, and insertion sort is
		// close to linear on that. More than 50 inserts use quicksort.
		if (recsInsertSinceSort>50) {
			recQuickSort(0,indexLength-1,actualData);
		} else {
			insertionSort(0, indexLength-1,actualData);
		}
		firstRecord = null;
		lastRecord = null;
	}	
	
	/**
	 * Recursive sort.
	 */
	private void recQuickSort(int left, int right, RamData.ActualData actualData) {
		int size = right-left+1;
		// Ranges under 20 entries use insertion sort. This also ensures medianOf3 always works on
		// at least three distinct positions.
		if (size < 20) {
			insertionSort(left, right, actualData);
		} else {
			int median = medianOf3(left, right, actualData);
			int partition = partitionIt(left, right, median, actualData);
			recQuickSort(left, partition-1, actualData);
			recQuickSort(partition+1, right, actualData);
		}
	}

	/**
	 * Orders left, center and right and moves the median to right-1.
	 * @return the rrn of the median
	 */
	private int medianOf3(int left, int right, RamData.ActualData actualData) {
		int center = (left + right)/2;
		
	    if ( (index[left] != -1) && (index[right] !=-1) && (index[center]==-1) ) {
		}

		if (GenericDef.compRecord( getIndexedRecord(actualData, left), getIndexedRecord(actualData, center), lfn, openQuerySortOrder, def)>0) {
			swap(left, center, index);
		}
		if (GenericDef.compRecord( getIndexedRecord(actualData, left), getIndexedRecord(actualData, right), lfn, openQuerySortOrder, def)>0) {
			swap(left, right, index);
		}
		if (GenericDef.compRecord( getIndexedRecord(actualData, center), getIndexedRecord(actualData, right), lfn, openQuerySortOrder, def)>0) {
			swap( center, right, index);
		}
		// Parks the median at right-1 so that partitionIt can use it as the pivot, while left and
		// right stay as sentinels.
		swap(center, right-1, index);

		return index[right-1];
	}
	
	private final byte [] getIndexedRecord(RamData.ActualData actualData, int idx) {
        return(getRecord(actualData, index[idx]));
	}
	
	private final byte [] getRecord(RamData.ActualData actualData, int rrn) {
        return(actualData.getBuffer(rrn));
    }
	
	private final byte[] getFirstIndexedRecord(RamData.ActualData actualData) {
		// Cached record buffers. Every operation that can change the first or last entry without
		// setting them clears them.
		if (firstRecord==null) {
            firstRecord = getIndexedRecord(actualData, 0);
		}				
		return firstRecord;
	}

	private final byte[] getLastIndexedRecord(RamData.ActualData actualData) {
		if (lastRecord==null) {
            lastRecord = getIndexedRecord(actualData, indexLength - 1);
		}
		return lastRecord;
	}

	private void swap(int dex1, int dex2, int[] index) {
	
			int temp;
			temp = index[dex1];
			index[dex1] = index[dex2];
			index[dex2] = temp;
	}
	
	/**
     * Partition between left and right using pivot.
     * @param pivot rrn of the pivot record
     * @return the final position of the pivot
     */
	 private int partitionIt(int left, int right, int pivot, RamData.ActualData actualData)
	 {
		 /**
	      * left is (initially) leftmost index-1, right is (initially) rightmost index
		  */
		 int leftPtr = left;
		 // medianOf3 has left index[left] no greater and index[right] no less than the pivot, and
		 // parked the pivot at right-1. These act as sentinels that stop both scans without bounds
		 // checks, so only left+1..right-2 are partitioned.
		 int rightPtr = right-1;
		 byte [] pivotRecord = getRecord(actualData, pivot);

		 while(true)
		 {
			 do {
				 leftPtr++;
				 if ((index[leftPtr] != -1) && (index[rightPtr] == -1)) {
				 }
			 } while (GenericDef.compRecord(getIndexedRecord(actualData, leftPtr), pivotRecord, lfn, openQuerySortOrder, def)<0);
		 
			 do {
				 rightPtr--;
				 if ((index[leftPtr] != -1) && (index[rightPtr] == -1)) {
				 }
			 } while (GenericDef.compRecord(getIndexedRecord(actualData, rightPtr), pivotRecord, lfn, openQuerySortOrder, def)>0);

			 if (leftPtr >= rightPtr)
			 {
				 break;
			 }
			 
			 else
				 swap(leftPtr, rightPtr, index);
		 }
		 // Moves the pivot from right-1 into its final slot, so entries before leftPtr compare
		 // lower or equal and entries after it compare higher or equal.
		 swap(leftPtr, right -1, index);
		 return leftPtr;
 
	 }


	/**
	  * Sorts data from left to right.
	 */
private void insertionSort(int left, int right, RamData.ActualData actualData)
	
	{
		int in;
		int out;
		int tempIndex;
   		byte [] tempRecord;
   		
		for (out = left + 1; out<=right; out++)
		{ 
			tempIndex = index[out];
  			tempRecord = getIndexedRecord(actualData, out);
 
			in = out;
  		
			/**
			* shift entries until position is found where compared value is "less than"
		    * temp data
			*/
		
			while (in > left && (GenericDef.compRecord( getIndexedRecord(actualData, in-1), tempRecord, lfn, openQuerySortOrder, def)>=0) )				
			{
				index[in] = index[in-1];
				in--;
			}
			index[in] = tempIndex;
				
		}
	}
	 /**
	 	 * Debug only: Dump array.
	 	 */
	 	public void dump() {
	 		for (int i=0;i<indexLength;i++) {
	 			System.out.print(index[i] + ",");
	 		}
	 		System.out.println();
	 	}
	 	
	
	/**
	 * Debug only: Dump array.
	 */
	public void dump(byte [][] recordBuffer) {
			
		byte[] dstKey = new byte[ def.getKeyNrOfBytes(lfn, def.getNrOfKeysInLF(lfn))];
		
		System.out.println("**********************************************");	
		System.out.println("lfn=" + lfn +"\n");
		int ind = 0;
		for (int i=0; i<indexLength; i++) {
			ind = index[i];
			def.getUniqueKeyFromRec(recordBuffer[ind],lfn, dstKey);
			System.out.println(GenericDef.getKeyString(def, lfn, dstKey));					
		}
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/21 $";
}
