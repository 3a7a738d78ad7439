package mvx.db.common;

import mvx.app.common.MvxLang;
import mvx.dsp.common.ISETxxWHERE;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/** 
 * RamView describes an mdb file held in RAM.
 */  
public class RamView {
	/**
	 * Layout metadata for the mdb. The LF count sizes the selection array, and every lfn passed to
	 * the methods below indexes into it.
	 */
	GenericDef def = null;
	
	private String mdbName=null;
	public RamSelection[] selection=null; // one select/omit per LF, null if none
	public RamData data=null;
	private int nrOfViews=0;

	public RamView(String mdbName, GenericDef def) {
		this.mdbName=mdbName;
		nrOfViews=def.getNrOfLFs();
		selection = new RamSelection[nrOfViews];
		this.def=def;
		this.data=new RamData(def,mdbName);
	}

	/** returns an estimate on the number of bytes that this object takes */
	public long getByteSize() {
		return data.getByteSize();
	}

	/** returns the number of Rows that this object has */
	public int getNrOfRows() {
		return data.nrOfRecords;
	}
	
	/**
	 * SETxx "set to" for a database
	 * <p>
	 * pre: Used when pointer do not point to any Object.
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param key            byte[]
	 * @param dir            2 for first, otherwise last
	 */
	public void SETXX( RamPointer pointer, int lfn, byte[] key, int dir ) {

		// Check and restore view etc
		ensureView(lfn);
		
		// Set the pointer ("beyond" end) 
		final int newPr = 1; // indicates a position pointer after the pointer
		// Pointer positions used throughout are -1 before the pointer, 0 on it, 1 after it and -2
		// for end of scan. Dir 2 parks the pointer before index 0; any other dir parks it after
		// the last entry, which is -1 when the index is empty.
		pointer.setPointerPosition(dir == 2 ? -1 : newPr );
		pointer.setPointer(dir == 2 ? 0 : getEndPos(lfn));
		if (selection[lfn] != null) selection[lfn].clearSelection();
		
		if ( key == null ) return;
		
		// Perhaps it is possible to set the pointer to the correct location
		
		// We must set the position inside a File with duplicate keys on 
		// FIRST or LAST record in the duplicate list
		int rind = findClosestByKey( pointer, lfn, key, dir );
		
		// Set to the first or last
		if ( rind != Integer.MAX_VALUE && rind != Integer.MIN_VALUE ) {
			// If BEFORE first or AFTER last
			int newPos;
			
			// Clamp out-of-range neighbours to a real entry. For keys [A,C,E], searching Z with
			// dir 2 gives 3, stored as 2 with position 1. Searching a key below A with dir 1 gives
			// -1, stored as 0 with position -1.
			if ( rind < 0 ) {
				rind = 0;
				newPos = -1;
				
			} else if ( rind > getEndPos(lfn) ) {
				rind = getEndPos(lfn);
				newPos = 1;
				
			} else {
				// For a match or an inner neighbour, positioning before (dir 2) or after (dir 1)
				// makes the next read in that direction land on this entry.
				newPos =  dir == 2 ? -1 : 1;
			}
			pointer.setPointerPosition(newPos); 
			pointer.setPointer( rind ); 
			if (selection[lfn] != null) selection[lfn].clearSelection();
			
		} else {
			// Reached only for an empty index.
			pointer.setPointerPosition(-1); 
			pointer.setPointer(rind == Integer.MIN_VALUE ? 0 : getEndPos(lfn) ); 
			if (selection[lfn] != null) selection[lfn].clearSelection();
		}
		
	}

	private ISETxxWHERE scan=null; 
	
	/**
	 * SETxx_SCAN "set to" for a database, adding the WHERE selection of the scan if any. 
	 * <p>
	 * pre: Used when pointer do not point to any Object.
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param key            byte[]
	 * @param dir            2 for first, otherwise last
	 */
	public void SETXX_SCAN( RamPointer pointer, int lfn, byte[] key, int dir ) {
		
		// SETXX calls clearSelection on this LF, so the WHERE of the scan is added only after it.
		SETXX(pointer, lfn, key, dir);
				
		// Now add WHERE scan to the set 
		if (scan != null) {
			MvxString rs = scan.getWHERE(mdbName, def.lfNames[lfn]);
			if ( rs != null && rs.NE("")) {
				if ( selection[lfn] == null ) {
					this.selection[lfn] = new RamSelection(null,(byte[][])null); 
				}
				// The false flag adds this WHERE as a plain selection, unlike setOrSelection.
				selection[lfn].setSelection(def, rs.toString(), lfn, false);
			}
		}
				
	}	
	
	/**
	 * READX (next or previous)
	 * <p>
	 * pre: Used when pointer already point to an Object
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param dir            4 for next, otherwise previous
	 * @param buffer         record buffer to fill
	 * @return byte[]        The filled buffer, or null
	 */
	public byte[] READX( RamPointer pointer, int lfn, int dir, byte[] buffer ) {
		ensureView(lfn);
		return _READX( pointer, lfn, dir, buffer );
	}

	/**
	 * READX (next or previous with matching key)
	 * <p>
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param key            byte[]
	 * @param dir            4 for next, otherwise previous
	 * @param buffer         record buffer to fill
	 * @return byte[] The filled buffer, or null
	 */
	public byte[] READX( RamPointer pointer, int lfn, byte[] key, int dir, byte[] buffer ) {
		
		ensureView(lfn);
		return _READX( pointer, lfn, key, dir, buffer );
	}

	/**
	 * CHAIN
	 * <p>
	 * pre: Used when pointer can point to any Object
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param key            MvxRecord
	 * @param buffer         record buffer to fill
	 * @return byte[] The filled buffer, or null
	 */
	public byte[] CHAIN( RamPointer pointer, int lfn, MvxRecord key, byte[]buffer ){
		// Dir 2 leaves the pointer before the first match, so the forward read below returns that
		// first match itself.
		SETXX( pointer, lfn, key.trim(), 2 );
		
		return _READX( pointer, lfn, key.trim(), 4, buffer );
	}

	/**
	 * WRITE (append to database)
	 * <p>
	 * @param lfn            int
	 * @param newRecord      byte[]
	 * @return boolean       Always true
	 */
	public boolean WRITE( int lfn, byte[] newRecord, boolean check, RamPointer[] p ) {
		if ( check ) {
			ensureView(lfn);
		}
		
		// The stored record is a private copy, so the caller may reuse newRecord afterwards.
		byte[] recordCopy=new byte[newRecord.length];
		System.arraycopy(newRecord,0,recordCopy,0,newRecord.length);
		int rrn=data.insertRecord( recordCopy , p );
		if (KQLOG.isLoggingC(56)) {
			KQLOG.C(56,"INSERT INTO "+mdbName+" (RAM) at pos "+rrn+" WHERE " + getRecordString(0,newRecord) );
			KQLOG.C(56,"********************************************");
		}
		
		return true;
	}

	/**
	 * UPDAT (to database)
	 * <p>
	 * @param lfn            int
	 * @param key            MvxRecord
	 * @param newRecord      byte[]
	 * @return boolean       True if a record was updated
	 */
	public boolean UPDAT(RamPointer[] allPointers, int lfn, MvxRecord key, byte[] newRecord ) {
		
		// The pointer of this LF is the one moved by SETXX. All pointers go to updateRecord.
		RamPointer pointer=allPointers[lfn];
				
		// Check and restore view etc
		ensureView(lfn);

		// With no key, the record at the current pointer is updated.
		if ( key != null ) {
			if ( findByKey( lfn, key.trim(), 2 ) == Integer.MAX_VALUE ) return false;
			SETXX( pointer, lfn, key.trim(), 2 );	
				
		} 

		int ptr=pointer.getPointer();
		if ( ptr < 0 ) {
			if (KQLOG.isLoggingC(56)) {
				KQLOG.C(56,"No record to update! (Records in RamDb = "+getNrInIndex(lfn)+")");
			}
			return false;
		}
		
		// Maps the index position to the record number that updateRecord expects.
		int rrn = data.ensureIndex(lfn).findRecordNr(ptr);
		if (rrn<0) {
			return false;
		} 
		data.updateRecord(allPointers,rrn,newRecord);
		return true;
	}

	/**
	 * EXISTSXX (check whether a record with the key exists)
	 * <p>
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param key            MvxRecord
	 * @param dir            1 for last, 2 for first
	 * @return boolean       True if key exists
	 */
	public boolean EXISTSXX( RamPointer pointer, int lfn, MvxRecord key, int dir ) {
		ensureView(lfn);
		if (KQLOG.isLoggingC(16)) {
			KQLOG.C(16,"RamDb: EXISTSLL( int, MvxRecord)");
		}
		
		if (selection[lfn] != null) selection[lfn].clearSelection();
		boolean retVal = false;
		int point=-1;
		int[] ind=data.ensureIndex(lfn).getIndex();
			
		// Only dir 1 and dir 2 are handled; any other dir returns false.
		switch (dir) {
		case 1:
			SETXX( pointer, lfn, key.trim(), 1 );
			point = pointer.getPointer();
			// Negative index entries are never compared.
			if ( point >= 0 && ind[point] >= 0 ){
				retVal = compKey( ind[point], key.trim(), lfn ) == 0;
			}
			break;
		case 2:
			SETXX( pointer, lfn, key.trim(), 2 );
			point = pointer.getPointer();
			if ( point >= 0 && ind[point]>=0 ){
				retVal = compKey( ind[point], key.trim(), lfn) == 0;
			}
		}
		
		return retVal;
	}

	/** Returns true if a key alread exists in an LF */
	public boolean EXISTS( int lfn, byte[] matchKey, byte[][] existingMatchKey ) {
		ensureView(lfn);
		boolean found=false;
		
		if ( matchKey != null ) {
			if ( existingMatchKey != null ) {
				// Compare against the given keys (null terminated list)
				for ( int c=0; 
						   c < existingMatchKey.length && existingMatchKey[c] != null && !found;
						   c++ ) {
					// A listed key is compared only when it is no longer than matchKey.
					if ( matchKey.length >= existingMatchKey[c].length ) {
						found = GenericDef.compTwoKeys( matchKey, existingMatchKey[c], 
							lfn, def ) == 0;
					}
				}
				
			} else {
				
				// This is a search of the sorted index when no key list is given.
				found=findByKey( lfn,matchKey, 2)
				   !=Integer.MAX_VALUE;
				
				if ( !found ) {
					found=findByKey( lfn,matchKey,1 )
					   !=Integer.MIN_VALUE;
					
				}					
			}
		}
		return found;
	}


	/**
	 * DELET (from database)
	 * <p>
	 * @param pointer        RamPointer
	 * @param lfn            int
	 * @param key            MvxRecord
	 * @return boolean       False if records were deleted, true otherwise
	 */
	public boolean DELET( RamPointer pointer, int lfn, MvxRecord key ) {

		ensureView(lfn);
		int startPtr=0;
		int endPtr=0;
		int len = getNrInIndex(lfn);
		
		// Return if is empty
		if ( len <= 0 ) return true;
		
		if ( key != null ) {
			// This existence check first keeps SETXX from landing on a neighbour and deleting a
			// record with another key.
			int rind = findByKey( lfn,key.trim(), 2 );
		
			if ( rind == Integer.MAX_VALUE || rind == Integer.MIN_VALUE ) return true;

			// First and last index positions of the duplicate run, inclusive.
			SETXX( pointer, lfn, key.trim(), 2 );
			startPtr = pointer.getPointer();
			SETXX( pointer, lfn, key.trim(), 1 );
			endPtr = pointer.getPointer();
			
			if ( startPtr > endPtr ) return true;
		
		} else {
			// If positioned after the pointer, step one forward and position before it.
			final int middle=-1;
			final int newPr=1;
			int position = pointer.getPointerPosition();
			if ( position == newPr ) {
				pointer.setPointer(pointer.getPointer()+1); // go one forward
				pointer.setPointerPosition(middle);
			}
			// Delete only the record at the pointer
			startPtr=pointer.getPointer();
			endPtr=startPtr;
		}

		// Delete the records from startPtr to endPtr; the index shifts after each delete
		if ( startPtr >= 0 && endPtr >= 0 && startPtr < len && endPtr < len ) {

   				int[] indexBuffer_lfn=data.ensureIndex(lfn).getIndex();
   				if ( indexBuffer_lfn[startPtr] >= 0 && indexBuffer_lfn[endPtr] >= 0  ) {
					// Always deletes the entry at startPtr, endPtr - startPtr + 1 times.
					for (int i=startPtr; i<=endPtr;i++) {
						if (KQLOG.isLoggingC(56)) {
							KQLOG.C(56,"DELET FROM "+mdbName+" (in RAM at pos "+indexBuffer_lfn[startPtr]+") WHERE " + getRecordString(0, data.getRecordBuffer().getBuffer(indexBuffer_lfn[startPtr])));
							KQLOG.C(56,"Nr of affected records: 1");
						}
						data.deleteRecord( indexBuffer_lfn[startPtr] );
					}
					pointer.setPointer( startPtr );
					// A forward read then returns whatever now sits at the deleted position.
					pointer.setPointerPosition(-1); // BEFORE pointer position - set pointer to delete point.

					// The return value is inverted: false means records were deleted.
					return false;
				}
		}
			
		return true;
	}

	/** Delete all records */
	public void DELET_ALL() {
		this.data.deleteAll();
		// With fresh null slots, ensureView rebuilds select/omit from metadata on next access.
		// Selections added by setSelection or a scan are dropped.
		this.selection = new RamSelection[nrOfViews];
	}

	/** Set the SETxxWHERE provider */
	public void addSETxxWHERE( ISETxxWHERE c ) {
		scan = c;
	}

	/**
	 * openQueryFile 
	 * <p>
	 * Only handles ORDER BY: builds an index on the ORDER BY fields followed by the remaining key fields.
	 */
	public byte[][] openQueryFile( MvxString runString, int lfn ) {
		if(lfn < 0) lfn=0;
		// ORDER BY fields plus appended key fields must not exceed 50, or the store below goes out
		// of bounds.
		int[] orderByFields=new int[50]; // Gives a maximum of 50 fields!
		if(KQLOG.isLoggingC(56)) KQLOG.C(56,"RamDb: openQueryFile (only handling ORDER BY)");
		
		String temp=runString.toStringRTrim();
		// The +9 skips "ORDER BY" and one space. If "ORDER BY" is missing, lastIndexOf gives -1
		// and parsing starts at offset 8.
		String orderBy=temp.substring(temp.lastIndexOf("ORDER BY")+9);
		int from=0;
		int to=0;
		int counter=0;
		// Example with "A, B DESC": "A" runs up to the comma. "B" then ends at the next space,
		// because no comma follows. No comma is left after it, so the loop ends and "DESC" is
		// never read as a field.
		while(to!=orderBy.length()) {
			to=orderBy.indexOf(",",from+1);
			if (to==-1) {
				to=orderBy.indexOf(" ",from+1);
				if (to==-1) {
					to=orderBy.length();
				}
			}
			String field=orderBy.substring(from,to).trim();
			if (field.indexOf(' ')>0) field=field.substring(0,field.indexOf(' '));
			orderByFields[counter++]=def.getFieldIndex(field,lfn);
			from=orderBy.indexOf(",",from)+1; //+1 for ,
			if (from==0) to=orderBy.length();
		}
		// Append the key fields not already in ORDER BY
		int newCounter=counter;
		int nrOfKeys=def.getNrOfKeysInLF(lfn);
		for (int i=0; i<nrOfKeys; i++) {
			boolean add=true;
			for ( int j=0; j<counter; j++) {
				if (def.getKeyPtr(lfn,i)==orderByFields[j]) {
					add=false;
					break;
				}
			}
			if (add) orderByFields[newCounter++]=def.getKeyPtr(lfn,i);
		}

		int[] newLF = new int[newCounter];
		System.arraycopy(orderByFields,0,newLF,0,newCounter);
		
		data.ensureIndex(lfn,newLF);
		return (byte[][])null; // Always null
	}

	/**
	 * insertRecords (null terminated list of records)
	 */
	public void insertRecords( int lfn, byte[][] records, boolean openqueryMode ) {
		
		if ( records != null ) {
			// We are in query mode. Previous sorting is now invalid.
			if ( openqueryMode ) {
				// Insertion order is kept here instead of the sorted order.
				data.ensureIndex(lfn).noSorting();
			}
			int i=0;
			// Stops at the first null entry. The records are stored without copying.
			while ( i<records.length && records[i]!=null ) {
				data.insertRecord( records[i], null );
				i++;
			}
		}
	}

	/** dispose 
	 * <p>
	 * Cleaning up.
	 * */
	public void dispose() {
		data.dispose();
	}

	public void freeResources() {
		// We don't do anything with this
	}

	public int getEndPos( int lfn ) {
		// -1 for an empty index.
		return data.ensureIndex(lfn).indexLength-1;
	}
	public int getNrInIndex( int lfn ) {
		return data.ensureIndex(lfn).indexLength;
	}

	// Main select backend - Following records
	private byte[] _READX( RamPointer pointer, int lfn, int dir, byte[] mdbRec ) {
		
		if(KQLOG.isLoggingC(56)) KQLOG.C(56,"SELECT * FROM "+mdbName+" (RAM)");		

		// Find new Pointer position
		int pos = pointer.getPointerPosition();
		// Position -2 persists, so every further read returns null until SETXX repositions.
		if ( pos == -2 ) return null; // end of scan reached

		int ptr = pointer.getPointer(); // pointing at last record read
		
		// Allow to continue forward or backward from SETAE to last element 
		if ( ptr < 0 && ( ptr != -1 || !(pos == 0 
		                              || pos == 1) ) ){
			if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
			return null;
		}
				
		switch ( dir ) {
		case 4:
			// Before the pointer (-1), a forward read returns the pointer entry itself; on or
			// after it steps to the next entry.
			switch ( pos ) {
			case 0:
			case 1:
				ptr++;
				break;
			}
			break;
		default:
			// After the pointer (1), a backward read returns the pointer entry itself; before or
			// on it steps back.
			switch ( pos ) {
			case -1:
			case 0:
					ptr--;
					break;
			}
			break;
		}				
		int[] ind=data.ensureIndex(lfn).getIndex();
		int rrn;
		if ( dir == 4 ) {
			if ( ptr > getEndPos(lfn) ) {
				pointer.setPointer( getEndPos(lfn) );
				pointer.setPointerPosition( -2 );
				if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
				return null;
			}
			
			rrn = ind[ptr];
			pointer.setPointer( ptr );
			pointer.setPointerPosition(0);

			// Rows rejected by the selection are skipped in the read direction until one passes or
			// the index runs out.
			if ( selection[lfn] != null ) {
				RamData.ActualData actualData=data.getRecordBuffer();
				while (!checkSelectionValues(lfn, actualData.getBuffer(rrn))) {
					ptr++;
					if ( ptr > getEndPos(lfn) ) {
						pointer.setPointer( getEndPos(lfn) );
						pointer.setPointerPosition( -2 );
						if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						return null;
					}
					
					rrn = ind[ptr];
					pointer.setPointer( ptr );
					pointer.setPointerPosition(0);
				}
			}
			// Copy data to buffer
			mdbRec = this.copyBufToRam( rrn, mdbRec);
			if(KQLOG.isLoggingC(56)) {
				KQLOG.C(56,"Nr of records in resultset: 1 (LF position: "+ptr+" ,Records in RamDb = "+getNrInIndex(lfn)+")");
				KQLOG.C(56,"record: "+mdbName+" (RAM) at pos "+rrn+" WHERE " + getRecordString(0,mdbRec) );
				KQLOG.C(56,"********************************************");
			}
						
			return mdbRec;
	
		} else {
			if ( ptr < 0 ) {
				pointer.setPointer( 0 );
				pointer.setPointerPosition( -2 );
				if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
				return null;
			}
		
			// Position
			rrn = ind[ptr];
			pointer.setPointer( ptr );
			pointer.setPointerPosition(0);

			if ( selection[lfn] != null ) {
				RamData.ActualData actualData=data.getRecordBuffer();
				while (!checkSelectionValues(lfn, actualData.getBuffer(rrn))) {
					if ( --ptr < 0 ) {
						pointer.setPointer( 0 );
						pointer.setPointerPosition( -2 );
						if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
						return null;
					}
					
					rrn = ind[ptr];
					pointer.setPointer( ptr );
					pointer.setPointerPosition(0);
				}
			}
			// Copy data to buffer
			mdbRec = this.copyBufToRam( rrn, mdbRec);
			if(KQLOG.isLoggingC(56)) {
				KQLOG.C(56,"Nr of records in resultset: 1 (LF position: "+ptr+" ,Records in RamDb = "+getNrInIndex(lfn)+")");
				KQLOG.C(56,"record: "+mdbName+" (RAM) at pos "+rrn+" WHERE " + getRecordString(0,mdbRec) );
				KQLOG.C(56,"********************************************");
			}
						
			return mdbRec;
		}
	}

	// Main select backend - next matching record
	private byte[] _READX( RamPointer pointer, int lfn, byte[] key, int dir , byte[] mdbRec) {
		
		if(KQLOG.isLoggingC(56)) KQLOG.C(56,"SELECT * FROM "+mdbName+" (RAM) WHERE " + getKeyString(lfn,key) );

		// Find new Pointer position
		int pos = pointer.getPointerPosition();
		// A pointer at end of scan must be repositioned with SETXX first.
		if (pos == -2) {
			if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Error: Pointer position unknown.\nNr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
			return null;
		}
		
		int ptr = pointer.getPointer(); // Where we want to start 
		if ( ptr<0 ) {
			if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
			return null;
		}
		
		int rrn;
		
		int[] ind=data.ensureIndex(lfn).getIndex();
		
		// Move the record pointer from its starting position, then scan while the key matches
		switch ( dir ) {
		default:
			switch (pos) {
			case -1:
			case 0:
				ptr--;
				break;
			}
			
			for (;;) {
				if (ptr < 0) {
					pointer.setPointer( 0 );
					pointer.setPointerPosition( -2 );
					if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
					return null;
				}
				rrn = ind[ptr];
				// A backward read stops on the first key mismatch but keeps the position of the
				// last match with position 0. A forward mismatch below sets -2 instead.
				if ( compKey( rrn, key, lfn) != 0 ) {
					pointer.setPointerPosition(0);
					if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
					return null;
				}
				
				if ( selection[lfn] == null || checkSelectionValues(lfn, data.getRecordBuffer().getBuffer(rrn)) ) {
					pointer.setPointer( ptr );
					pointer.setPointerPosition( 0 );
			
					break;
				}
				ptr--;
			}
			// rrn is the record here
			break;
		case 4:
			switch (pos) {
			case 0:
			case 1:
				ptr++;
				break;
			}
			
			for (;;) {
				if ( ptr > getEndPos(lfn) ) {
					
					pointer.setPointer( getEndPos(lfn) );
					pointer.setPointerPosition( -2 );
					if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
					return null;
				}
				
				rrn = ind[ptr];
				if ( compKey(rrn,key,lfn) != 0 ) {
					pointer.setPointerPosition(-2);
					if(KQLOG.isLoggingC(56)) KQLOG.C(56,"Nr of records in resultset: 0   (Records in RamDb = "+getNrInIndex(lfn)+")");
					return null;
				}
				
				if ( selection[lfn] == null || checkSelectionValues(lfn, data.getRecordBuffer().getBuffer(rrn)) ) {
					pointer.setPointer(ptr);
					pointer.setPointerPosition(0);
			
					break;
				}
				ptr++;
			}
			break;
		}
		
		// Copy data to buffer
		mdbRec = this.copyBufToRam( rrn, mdbRec );
		if(KQLOG.isLoggingC(56)) {
			KQLOG.C(56,"Nr of records in resultset: 1 (LF position: "+ptr+" ,Records in RamDb = "+getNrInIndex(lfn)+")");
			KQLOG.C(56,"record: "+mdbName+" (RAM) at pos "+rrn+" WHERE " + getRecordString(0,mdbRec) );
			KQLOG.C(56,"********************************************");
		}
						
		return mdbRec;
		
	}

	/** Ensure that this view is active */
	private void ensureView( int lfn ) {
		
		// Make sure the index of the view exists
		data.ensureIndex(lfn);
		
		// Restore select/omit from metadata
		if ( def.isSelectOmit(lfn) && selection[lfn] == null ) {
			// The meta and buffer built here are handed to RamSelection. Once a RamSelection
			// exists for the LF, metadata is not reapplied, even the empty one made by
			// clearSelection.
			int[] meta = def.getSelectOmitMetadataS(lfn);
			byte[][] buff = new byte[meta.length][];
			for (int i=0; i<meta.length; i++) {
				buff[i]=def.getSelectOmitBufferS(lfn,i);
				// Bits 8..15 of each entry are replaced by its slot in buff, so only slots below
				// 256 fit. For example, 0x00030105 with i=2 becomes 0x00030205.
				meta[i] = (meta[i]&~0xFF00 | (i<<8)); // set ptr in buff to i
			}
			selection[lfn] = new RamSelection(meta,buff);			
		}		
	}
		
	/** Backend to setting of select/omit from the table */
	public void setSelection( int lfn, String selection ) {
		// A blank selection string leaves the current selection unchanged.
		if ( ! selection.trim().equals("") ) {
			if ( this.selection[lfn] == null ) {
				this.selection[lfn]=new RamSelection();
			}
			this.selection[lfn].setSelection( def, selection, lfn, false );			

		}
	}
		
	/** Backend to setting of an or-ed select/omit from the table */
	public void setOrSelection( int lfn, String selection ) {
		if ( ! selection.trim().equals("") ) {
			if ( this.selection[lfn] == null ) {
				this.selection[lfn]=new RamSelection();
			}
			this.selection[lfn].setSelection( def, selection, lfn, true );			

		}
	}
		
	/** Backend to clearing of select/omit from the table */
	public void clearSelection( int lfn ) {
		if ( selection[lfn] == null ) {
			// Creating an empty RamSelection here also stops ensureView from restoring metadata
			// select/omit for this LF.
			selection[lfn]=new RamSelection(null,(byte [][])null);
		}
		selection[lfn].clearSelection();			
	}
	
	
	/**
	 * Find first or last record with key matching "key" val, if exists.
	 * Returns Integer.MIN_VALUE (dir 1) or Integer.MAX_VALUE (otherwise) if not found.
	 * @param lfn
	 * @param key
	 * @param dir 1 for the last matching record, otherwise the first
	 * @return index position of the record
	 */
	private int findByKey( int lfn, byte[] key, int dir ) {
		// Binary search assumes the index is sorted by compKey for this LF.
		int l = 0;
		int len = getNrInIndex(lfn);
		int u = len - 1;
		int i = Integer.MIN_VALUE;
		
		if ( u < 0 ) {
			switch ( dir ) {
			case 1:
				return Integer.MIN_VALUE;
			default: 
				return Integer.MAX_VALUE;
			}
		}
		
		int[] ind=data.ensureIndex(lfn).getIndex();
		
		while (l <= u) {
			i = (l + u) / 2;
			int rc = compKey( ind[i], key, lfn );
			if ( rc == 0 ) {
				switch (dir) {
				case 1:
					break;
				case 2: 
					break;		
				default:
					if ( KQLOG.isLoggingC(56) ) {
						KQLOG.C(56,"A error calling findByKey with dir "+dir);
					}
				}

				// Get last in Index 				
				if ( dir == 1 ) {
					i++;
					while ( i < len && compKey( ind[i], key, lfn ) == 0 ) {
						i++;
					}
					return i-1;
				// Get first in Index 				
				} else {
					i--;
					while ( i >= 0 && compKey( ind[i], key, lfn ) == 0 ) {
						i--;
					}
					return i+1;
					
				}
			} else {
				if (rc < 0) {
					l = i + 1;
				} else {
					u = i - 1;
				}
			}
		}
		
		switch ( dir ) {
		case 1:
				return Integer.MIN_VALUE;
		default:
				return Integer.MAX_VALUE;
		}
		
	}
	
	/**
	 * Look for key, and return the position of the first or last record in index with 
	 * a key matching "key",
	 * (Or after/before if no matching key found).
	 * Returns Integer.MIN_VALUE (dir 1) or Integer.MAX_VALUE (otherwise) if the index is empty.
	 * @param lfn
	 * @param key
	 * @param dir 1 for the last matching record, 2 for the first
	 * @return index position
	 */
	private int findClosestByKey( RamPointer pointer, int lfn, byte[] key, int dir ) {

		int l = 0;
		int len = getNrInIndex(lfn);
		int u = len - 1;
		int i = Integer.MIN_VALUE;
		
		// Get the current index
		int[] indexBuffer_lfn=data.ensureIndex(lfn).getIndex();
		
		if ( u < 0 ) {
			switch ( dir ) {
			case 1:
				return Integer.MIN_VALUE;
			default: 
				return Integer.MAX_VALUE;
			}
		}
		
		boolean loopin = true;
		
		/*
		 * Start looking at the last position, in case this is sorted lists of 
		 * keys.
		 */
		if ( u - l > 50 ) {
			if ( pointer.getPointerPosition() != -1 ) i = pointer.getPointer() + ( dir == 2 ? 1 : 0 );
			else i = pointer.getPointer();
			if ( i >= 0 && indexBuffer_lfn[i] >= 0 ) {
				int rc = compKey( indexBuffer_lfn[i], key, lfn );
				if ( rc == 0 ) {
					loopin = false; 
				} else {
					if (rc < 0) {
						l = i + 1;
					} else {
						u = i - 1;
					}
				}
			}
		}
				
		if ( loopin ) {

			while (l <= u) {
				i = (l + u) / 2;
				int rc = compKey( indexBuffer_lfn[i], key, lfn );
				if ( rc == 0 ) {
					switch (dir) {
					case 1:
						break;
					case 2: 
						break;		
					default:
						if ( KQLOG.isLoggingC(56) ) {
							KQLOG.C(56,"A error calling findByKey with dir "+dir);
						}
					}
					break;
				} else {
					if (rc < 0) {
						l = i + 1;
					} else {
						u = i - 1;
					}
				}
			}
			// No matching key: return the closest position
			if ( l > u ) {
				// Example with keys [A,C,E] and D: the search ends with l=2 and u=1, so dir 2
				// returns 2 (E) and dir 1 returns 1 (C).
				return dir == 2 ? l : u;
			}
		}
		
		// Get last in Index 				
		if ( dir == 1 ) {
			i++;
			while ( i < len && compKey( indexBuffer_lfn[i], key, lfn ) == 0 ) {
				i++;
			}
			return i-1;
		// Get first in Index 				
		} else {
			i--;
			while ( i >= 0 && compKey( indexBuffer_lfn[i], key, lfn ) == 0 ) {
				i--;
			}
			return i+1;
			
		}
	}
	
	/** 
	 * Check to see if the current record matches the select needs
	 * */
	private boolean checkSelectionValues( int lfn, byte[] record ) {
		boolean ret = true;
		// Each metaData row must pass: the row results are ANDed.
		for (int j=0; j<selection[lfn].metaData.length; j++) {
			int[] metaData=selection[lfn].metaData[j];
			if ( metaData != null ) {
				boolean returnValue=false;
				byte[] bufferValue=null;
				int selectOmit=-1;
				int selectOmitInObject=-1;
				boolean lastOperationInSelect=false;
				
				for ( int i=0; i<metaData.length; i++ ) {
										
					// Entry layout: bits 16..31 field index, 8..15 slot in the buffer row, 2..7
					// operator, 0..1 group code. For example, (3<<16)|(1<<8)|(4<<2)|1 = 196881 is
					// field 3, slot 1, operator 4, code 1.
					int fieldIndex = (metaData[i]>>16)&0xFFFF;
					int indexInSelectOmitBuffer = (metaData[i]>>8)&0xFF;
					bufferValue = selection[lfn].buffer[j][indexInSelectOmitBuffer];
					int operator = (metaData[i]>>2)&0x3F;
					selectOmit = (metaData[i]&0x3); // 0 continues the group of the previous entry
					selectOmitInObject = (selectOmit==0) ? selectOmitInObject : selectOmit;
					
					lastOperationInSelect = ( i == metaData.length-1 ) || 
					     ((metaData[i+1]&0x3)!=0);
					
					// Code 0 continues the previous entry. It is evaluated only when the previous
					// result was true, and its own comparison then decides.
					if ( selectOmit==0 ) {
						if ( ! returnValue ) {
							continue;
						}
						returnValue=false;
					}

					int comp=GenericDef.compFieldAndRecord(record,fieldIndex,lfn,
                        bufferValue,
	                    operator!=32, 
                        def);
					switch ( comp ) {
					case -1:
						// The operator bits tested against each comparison result are 0x7 for -1,
						// 0x34 (or operator 0) for 0 and 0x19 for 1.
						if ( (operator & 0x7) != 0 ) {
							// A passing comparison counts only when the group code in effect is
							// not 1.
							returnValue |= ( selectOmitInObject!=1 );
						}
						break;
					case 0:
						if ( operator==0 || 
								(operator & 0x34) != 0 ) {
							returnValue |= ( selectOmitInObject!=1 );
						}
						break;
					case 1:
						if ( (operator & 0x19) != 0) {
							returnValue |= ( selectOmitInObject!=1 );
						}
						break;
					}
					
					if ( lastOperationInSelect && returnValue ) break;
				}
				ret &= returnValue;
			
			} 
		}
		
		return ret;
	}
		
	/** compRecord compare two records */
	public int compRecord(byte[] buff1, byte[] buff2 , int lfn, int[] oQueryLF) {
		return GenericDef.compRecord( buff1, buff2, lfn, oQueryLF, def);
	}

	/** compRecord compares two records (using buffer) */
	public int compRecord( int d, int s, int lfn, int[] oQueryLF) {
		
		byte[] buff1 = data.getRecordBuffer().getBuffer(d);
		byte[] buff2 = data.getRecordBuffer().getBuffer(s);
		
		// A missing record compares as equal.
		if ( (buff1 != null) && (buff2 != null) ) {
			return compRecord( buff1, buff2, lfn, oQueryLF );
		} else {
			return 0;
		}
	}
	/** compRecord compares two records (using buffer and byte[]) */
	public int compRecord( int d, byte[] record, int keyInd, int[] oQueryLF) {

		byte[] buff1 = data.getRecordBuffer().getBuffer(d);
		if ( buff1 == null ) return 0;
		
		return compRecord( buff1, record, keyInd, oQueryLF );
		
	}

	/** compKey compare records withing buffer */
	public int compKey( int d, byte[] key,  int lfn) {

		return compKey(data.getRecordBuffer().getBuffer(d),key,lfn);

	}

	/** compKey compare buffer with byte[] */
	public int compKey( byte[] buff1, byte[] key,  int lfn) {

		return GenericDef.compKey(buff1,key,lfn,def);

	}
		
	/** Copies the record to buffer; returns null if missing or on size mismatch */
	public byte[] copyBufToRam(int rrn, byte[]buffer) {
		// Only the upper bound of rrn is checked. The caller's buffer must have exactly the
		// record's length, or null is returned.
		if (rrn<data.getRecordBuffer().getBufferSize()) {
			byte[] b=data.getRecordBuffer().getBuffer(rrn);
			if (b!=null) {
				int buffLength=b.length;
				if (buffLength!=buffer.length) {
					KQLOG.E( "RamView ERROR: Buffer size mismatch when copy byte[]." );
					return null;
				} else {
					System.arraycopy(b,0,buffer,0,buffLength);
					return buffer;
				}
			}
		}
		return null;
	}
		
	private String getKeyString( int lf, byte[] key ) {
		int nrOfKeyFields=def.getNrOfKeysInLF(lf);
		StringBuffer str=new StringBuffer();
		for ( int i=0; i<nrOfKeyFields; i++ ) {
			// Only key fields starting inside the key are logged, so partial keys show their
			// leading fields.
			if ( key.length > def.getKeyOffset(lf,i) ) {
				str.append(def.getKeyName(lf,i));
				str.append(" = '"+getKeyVals(lf,key,i)+"' ");
			}
		}
		return str.toString();
	}
		
	private String getKeyVals ( int lf, byte[] key, int keyNr ) {
		int fieldType; 
		GenericDef desc=this.def;
		int i=keyNr;
		fieldType=desc.getKeyType(lf,i); 
		if(fieldType==0) { // character
			char[] dest=new char[desc.getKeyLength(lf,i)]; 
			MvxLang.getCharsFromBytes(dest,0,dest.length,key,desc.getKeyOffset(lf,i)); 
			String str=new String(dest); 
			return str; 
		} else if(fieldType==1) { // numeric
			int nrDec = desc.getKeyNrOfDecimals(lf,i); 
			int value = 0; 
			long valu = (long)0; 
			double val = 0.0; 
			if(nrDec == 0) { 
				// Lengths up to 9 digits are read as int, since 999,999,999 fits below the int
				// maximum 2,147,483,647. Longer lengths are read as long.
				if(desc.getKeyLength(lf,i)<10) { 
					value = MvxLang.getIntFromBytes(desc.getKeyLength(lf,i),key,desc.getKeyOffset(lf,i)); 
					return new String(""+value); 
				} else { 
					valu = MvxLang.getLongFromBytes(desc.getKeyLength(lf,i),key,desc.getKeyOffset(lf,i)); 
					return new String(""+valu); 
				} 
			} else { 
				val = MvxLang.getDoubleFromBytes(desc.getKeyLength(lf,i),
				desc.getKeyNrOfDecimals(lf,i),key,desc.getKeyOffset(lf,i)); 
				return new String(""+val); 
			} 
		} else if(fieldType==3) { 
			return "BLOB"; 
		} 
		return "#ERROR#"; 

	}
		
	private String getRecordString( int lf, byte[] rec ) {
		StringBuffer str=new StringBuffer();
		int nrOfFields=def.getNrOfFields(lf);
		// The last field is left out of the log when isRR is set.
		if(def.isRR() ) nrOfFields--;
		for ( int i=0; i<nrOfFields; i++ ) {
			str.append(def.getFieldName(i,lf));
			str.append(" = '"+getRecordVals(lf,rec,i)+"' ");
		}
		return str.toString();
	}
		
	private String getRecordVals(int lf, byte[] data, int index) {
		int i=index;
		GenericDef desc=this.def;
		String str=null;
		
		int fieldType=desc.getFieldType(i,lf);
		if(fieldType==0) { // character
			char[] dest=new char[desc.getFieldLength(i,lf)];
			MvxLang.getCharsFromBytes(dest,0,dest.length,data,desc.getFieldOffset(i,lf));
			str = new String(dest);
		} else
		if(fieldType==1) { // numeric
			int nrDec = desc.getFieldNrOfDecimals(i,lf);
			int value = 0;
			long valu = 0;
			double val= 0.0;
			if(nrDec == 0) {
				if(desc.getFieldLength(i,lf)<10) {
					value = MvxLang.getIntFromBytes(desc.getFieldLength(i,lf),data,desc.getFieldOffset(i,lf));
					str = new String(""+value);
				} else {
					valu =MvxLang.getLongFromBytes(desc.getFieldLength(i,lf),data,desc.getFieldOffset(i,lf));
					str = new  String(""+valu);
				}
			} else {
				val = MvxLang.getDoubleFromBytes(desc.getFieldLength(i,lf),
				                                 desc.getFieldNrOfDecimals(i,lf),data,desc.getFieldOffset(i,lf));
				str = new String(""+val);
			}
		} else
		if(fieldType==3) {
			return "BLOB";
		}
		return str.trim();

	}
		
	public static String version =
	    "$Revision: /main/DEV_12/SP_12.4.6/25 $";
}
