/*
 * Gives record-level access (positioning, keyed and sequential reads, locks, writes, updates,
 * deletes) to the logical files of one GenericMDB, and keeps its per-file state in parallel arrays
 * indexed by lfn. Positioning calls (SETLL, SETGT, EXISTS, CHAIN and successful reads) set
 * position and positionKey. READx then loads the current* fields, asks the session transactor for
 * rows, copies the found row into the record buffer and keeps the rest of a batch in a VirtualSet
 * for later reads. performRead and executeRead turn the current* fields into a DALTask, consult
 * the smart cache, run the task and merge in transaction cache changes. init must run first,
 * because it allocates every per-file array.
 */
package mvx.db.common;

import java.util.ArrayList;
import java.util.Arrays;

import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALSubTask;
import mvx.db.dal.DALTask;
import mvx.db.dal.IResultSetDef;
import mvx.db.dal.ResultSetDef;
import mvx.dsp.common.ISETxxWHERE;
import mvx.os.MvxJob;
import mvx.runtime.FNDMessage;
import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class PhysicalMDB implements IDB, ITransactionDataProvider {

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/44 $";

	/**
	 * Per-file overload delay used only by READ and READ_LOCK, which retry an unsuccessful read
	 * after sleeping this long.
	 */
	protected int[] delay = null; // seconds
	/**
	 * Record buffers shared with the MDB; a logical file's buffer is records[posMap[lfn]], and
	 * lfnames.length gives the number of logical files.
	 */
	protected MvxRecord[] records;
	protected String[] lfnames;
	protected int[] posMap;
	// 0: no position, 1: before first (SETLL), 2: at key, 3: after last (SETGT)
	protected int[] position;
	/**
	 * Trimmed key that the next read continues from; null means the start or the end of the file,
	 * depending on position.
	 */
	protected MvxRecord[] positionKey;
	/**
	 * Primary key (logical file 0) of the row last read with a lock; setPositions sets it only for
	 * locking reads, and unkeyed UPDAT and DELET consume it.
	 */
	protected MvxRecord[] lastMasterKey0;
	/**
	 * Field list and selection values of the last database read; READx serves a row from the
	 * VirtualSet only while the current FieldSelection still matches both.
	 */
	String lastSelectedFields;
	String lastSelectedValues;
	protected ISETxxWHERE scanprovider = null;
	protected MvxString[] scanWhere; // For SETLL_SCAN, SETxx_SCAN
	protected boolean[] scanOn; // For SETLL_SCAN, SETxx_SCAN
	/**
	 * One VirtualSet per logical file, created lazily by getVS; it holds the rest of a fetched
	 * batch for following reads in the same direction.
	 */
	protected VirtualSet[] vs;
	protected int[] openRes = null;   // 0: no NW open yet, 1: NW open

	protected FieldSelection fieldSelection = null;
	protected IResultSetDef rsDef = null;
	protected GenericMDB genMDB = null;
	/**
	 * Single task object reused for every database request; each request clears it and refills it
	 * before execution.
	 */
	private DALTask dalTask = new DALTask();

	//currentVars: Used in fct. performRead
	protected int currentTask;
	protected int currentLFn;
	protected MvxRecord currentMatchKey;
	protected MvxRecord currentPosKey;
	protected boolean currentLockState;
	protected int currentRSSize;
	protected String currentScan; // For SETLL_SCAN, SETxx_SCAN
	protected int currentPos;
	protected byte[][] currentRS;

	/**
	 * True when the last executeRead was answered from the smart cache, including a cached empty
	 * result.
	 */
	private boolean lastReadCached;

	protected boolean oqfMode = false;
	/**
	 * Set by setTable; while true, executeRead reads the table itself and never substitutes a
	 * select/omit view.
	 */
	protected boolean tableModified = false;

	/**
	 * Binds this instance to its MDB, file names, buffer map and record buffers, and puts every
	 * logical file back to "before first" with no key, scan, buffered rows or open result.
	 */
	public void init(GenericMDB generic, String[] names, int[] pos, MvxRecord[] rec) {
		lfnames = names;
		posMap = pos;
		records = rec;
		genMDB = generic;
		// The arrays are reallocated only when the number of logical files changes; otherwise they
		// are reset in place, so an instance can be reused for another bind.
		if (delay == null || delay.length != names.length) {
			delay = new int[names.length];
			openRes = new int[names.length];
			position = new int[lfnames.length];
			vs = new VirtualSet[lfnames.length];
			scanWhere = new MvxString[lfnames.length];
			scanOn = new boolean[lfnames.length];
			positionKey = new MvxRecord[lfnames.length];
			lastMasterKey0 = new MvxRecord[lfnames.length];
		} else {
			for (int i = 0; i < names.length; i++) {
				delay[i] = 0;
				openRes[i] = 0;
				vs[i] = null;
				scanWhere[i] = null;
				scanOn[i] = false;
				positionKey[i] = null;
				lastMasterKey0[i] = null;
			}
		}
		// Position 1 means a READ with no explicit positioning starts at the first record.
		for (int i=0; i< names.length; i++) {
			position[i] = 1;
		}
	}

	public String getMDBName() { return genMDB.mdbName; }

	public GenericMDB getMDB() { return genMDB; }

	public String getFieldSelectionScan() {
		return fieldSelection == null ?
				null : fieldSelection.getSelectedValues();
	}




	public GenericDef getDef() { return genMDB.getDefinition(); }

	public MvxRecord getPosKey() { return currentPosKey; }

	public String getScan() { return currentScan; }

	public int getTask() { return currentTask; }

	public int getPos() { return currentPos; }

	public boolean lastReadCached() { return lastReadCached; }

	// ITransactionDataProvider implementation:

	public boolean atomicDatabaseOperation(TransactionCache.Entry entry) {
		// EMPTY
		return false;
	}





	// END ITransactionDataProvider.

	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key) {
		// Builds min, max and count, plus sum and average for numeric columns, over the rows
		// matching key in one database request (task 1010), bypassing the record buffer.
		GenericDef def = getDef();
		final int colIndex = def.getFieldIndex(column, lfn);
		if (colIndex == -1) {
			throw new RuntimeException(FNDMessage.FND0026(column, getTable(lfn)));
		}
		final String file = genMDB.session.getTableWithSchema(getTable(lfn), def.isMultipleRF());
		// The aggregate comes straight from the database with no transaction cache applied, so it
		// is refused while the file has pending transaction changes; join files and multi-format
		// files are refused as well.
		if (genMDB.session.transactor.fileInTransaction(file)) {
			throw new RuntimeException(FNDMessage.FND0135(file));
		}
		if(def.isJoinFile(lfn)) {
			throw new RuntimeException(FNDMessage.FND0136(file, "JOIN"));
		} else if (def.isMultipleRF()) {
			throw new RuntimeException(FNDMessage.FND0136(file, "MOP"));
		}

		// Field type 1 is numeric; any other type gets only min, max and count.
		final boolean numeric = def.getFieldType(colIndex, lfn) == 1;

		currentRS = null;

		final int fieldType = def.getFieldType(colIndex, lfn);
		final int fieldLength = def.getFieldLength(colIndex, lfn);
		final int fieldNrOfDec = def.getFieldNrOfDecimals(colIndex, lfn);
		final int[] type;
		final int[] length;
		final int[] nrDec;
		if (numeric) {
			// Expected row layout: min and max in the field's own format, count as 15 digits
			// without decimals, and for numeric columns sum as 18 digits with the field's
			// decimals. A 7-digit, 2-decimal column gives lengths {7,7,15,18} and decimals
			// {2,2,0,2}.
			type = new int[]{ fieldType, fieldType, 1, 1 };
			length = new int[]{ fieldLength, fieldLength, 15, 18 };
			nrDec = new int[]{ fieldNrOfDec, fieldNrOfDec, 0, fieldNrOfDec };
		} else {
			type = new int[]{ fieldType, fieldType, 1 };
			length = new int[]{ fieldLength, fieldLength, 15 };
			nrDec = new int[]{ fieldNrOfDec, fieldNrOfDec, 0 };
		}

		dalTask.clear();
		dalTask.setGlobalData(genMDB.session.sessionID, genMDB.session.sessionName, null, 0);
		dalTask.addSelectSubTask(
			1010,
			genMDB.mdbName,
			def,
			file,
			key,             // key
			null,            // posKey
			lfn,             // lfn
			0,               // pos
			1,               //rsSize
			null,            //scan
			false,           //lockFlag
			0,
			0
		);
		dalTask.getCurrentTask().setColIndex(colIndex);
		dalTask.getCurrentTask().setRSDef(new ResultSetDef(type, length, nrDec));
		// On success currentRS holds the result of the single sub task; otherwise it stays null
		// and the method returns null.
		if (genMDB.session.transactor.taskManager.exec(dalTask)) {
         dalTask.reset();
			currentRS = dalTask.getNextTask().getResultData();
		}


		MvxEnv.ColumnAggregator result = null;
		if (currentRS != null && currentRS[0] != null) {
			// currentRS[0] contains the requested values.
			final int fieldLen = def.getFieldLength(colIndex, lfn);
			final int numDec = def.getFieldNrOfDecimals(colIndex, lfn);

			// The values are read one after another in the layout order above, starting from the
			// beginning of the single row.
			MvxRecord rec = new MvxRecord(currentRS[0]);
			rec.reset();

			if (numeric) {
				double min = rec.getDouble(fieldLen, numDec);
				double max = rec.getDouble(fieldLen, numDec);
				long count = rec.getLong(15);
				double sum = rec.getDouble(18, numDec);

				// E.g. a sum of 30.0 over a count of 4 gives 7.5.
				double avg = sum / count;
				result = new MvxEnv.ColumnAggregator(min, max, count, sum, avg);
			} else {
				MvxString min = new MvxString(fieldLen);
				rec.getString(min);

				MvxString max = new MvxString(fieldLen);
				rec.getString(max);

				long count = rec.getLong(15);

				result = new MvxEnv.ColumnAggregator(min.toString(), max.toString(), count);
			}
		}

		return result;
	}

	/**
	 * Compares the position key with the match key for tasks 1001-1008. It returns true when the
	 * position lies beyond the match key in the read direction: forward codes with a greater
	 * position key, backward codes with a smaller one. It also returns true for equal keys of the
	 * same field count when the position excludes that key, and for task 2. executeRead gives no
	 * rows for such reads (so they also stay out of the smart cache).
	 */
	public boolean positionImpossible() {
		if (currentTask >= 1001 && currentTask <= 1008) {
			byte[] tmpKey = currentMatchKey == null ? null : currentMatchKey.trim();
			byte[] tmpPos = currentPosKey == null ? null : currentPosKey.trim();
			GenericDef def = getDef();
			final int cmp = GenericDef.compTwoKeys(tmpPos, tmpKey, currentLFn, def);

			if (cmp > 0 && (currentTask == 1001 ||
					currentTask == 1002 ||
					currentTask == 1005 ||
					currentTask == 1006)
			|| cmp < 0 && (currentTask == 1003 ||
					currentTask == 1004 ||
					currentTask == 1007 ||
					currentTask == 1008)) {
				return true;
			}

			// The field counts tell a full-key position apart from a shorter key whose leading
			// fields compare equal.
			final int nrOfKeyVals = tmpKey == null ? 0 : def.getNrOfKeyFields(tmpKey.length, currentLFn);
			final int nrOfPosVals = tmpPos == null ? 0 : def.getNrOfKeyFields(tmpPos.length, currentLFn);

			if (cmp == 0 && nrOfPosVals == nrOfKeyVals &&
				(currentPos == 3 &&
				(currentTask == 1002 ||
				currentTask == 1006)

			|| currentPos == 1 &&
				(currentTask == 1004 ||
				currentTask == 1008)

			|| currentTask == 2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * One-row array returned for every smart cache hit; each hit overwrites its single slot, so a
	 * result held by a caller changes on the next hit.
	 */
	private byte[][] oneRowRs = new byte[1][];

	/**
	 * Runs one database read for the current* state and returns up to rsSize rows, or null when
	 * nothing is found; the smart cache may answer instead of the database.
	 */
	protected byte[][] executeRead(String file, int rsSize, int lap) {
		byte[] cachedRecord = null;
		lastReadCached = false;
		boolean smartCache = false;

		// Nothing lies past such a position (e.g. READE after the record of its full key), while
		// the database, which gets no position clause for it, would give that record again.
		if (positionImpossible()) {
			return null;
		}

		GenericDef def = getDef();
		// The smart cache is used only for plain reads: no scan, no field selection, no sort
		// option, no open result on this file and not a join file.
		if (Transactor.isSmartCacheEnabled() &&
				genMDB.smartCached() &&
				currentScan == null && fieldSelection == null &&
				!genMDB.sortOpt && genMDB.getOpen(currentLFn) == 0 &&
				!def.isJoinFile(currentLFn) &&
				!positionImpossible()) {
			smartCache = true;
		}

		byte[] mKey = null;
		byte[] pKey = null;
		String lfName = null;
		boolean forward = true;

		if (smartCache) {
			if (currentMatchKey != null) {
				mKey = currentMatchKey.trim();
			}
			if (currentPosKey != null) {
				pKey = currentPosKey.trim();
			}
			lfName = genMDB.getLFName(currentLFn);
			forward = genMDB.session.transactor.isForward(currentTask);

			// Locking reads are never answered from the cache, because the lock has to be taken in
			// the database; their result still refreshes the cache below.
			if (!currentLockState) {
				cachedRecord = genMDB.session.transactor.getSmartCacheRecord(def, file, lfName, currentLFn,
						mKey, pKey, forward, currentPos);
				if (cachedRecord != null) {
					MvxJob.currentMvxJob().addToCurrentStatus(" [CACHED]");
					lastReadCached = true;
					// A zero-length cached record stands for a cached "no row" answer.
					if (cachedRecord.length == 0) {
						return null;
					}
					oneRowRs[0] = cachedRecord;
					return oneRowRs;
				}
			}
		}

		byte[][] rs = null;
		dalTask.clear();
		dalTask.setGlobalData(genMDB.session.sessionID, genMDB.session.sessionName, null, 0);
		String view = file;

		// A select/omit logical file on database type 0 is read through its view, unless setTable
		// has named a table explicitly.
		if (!tableModified &&
        	DALProperties.getDBType() == 0 &&
        	!def.isJoinFile(currentLFn) &&
            def.isSelectOmit(currentLFn)) {

			// Use a view, but only if the table has not explicitly been changed.
			view = genMDB.session.getViewWithSchema(getTable(currentLFn), lfnames[currentLFn], def.isMultipleRF());
		}

		// Combines the scan expression with the field selection into the single selection string
		// of the sub task.
		final String totSel = mergeSelections(currentScan, fieldSelection);
		dalTask.addSelectSubTask(currentTask, genMDB.mdbName, def, view,
			currentMatchKey /*key*/, currentPosKey /*posKey*/, currentLFn, currentPos,
			rsSize, totSel,
			currentLockState, openRes[currentLFn], genMDB.getOpen(currentLFn));

		if (rsDef != null) {
			dalTask.getCurrentTask().setRSDef(rsDef);
		}
		// For multi-format files and join files the inner table names are qualified with the
		// schema; a single-format join file takes its table list from the definition and loops
		// over all of those tables.
		int rfs = def.getNrOfRFs();
		if (rfs > 1 || def.isJoinFile(currentLFn)) {
			dalTask.reset();
			DALSubTask subTask = dalTask.getNextTask();
			String[] tabs = null;
			if(rfs == 1) {
				//set joined tables as last inner table and adjust rfs to nr of tabs
				tabs = def.getJoinTables(currentLFn);
				rfs = tabs.length;
			}

			for (int i = 0; i < rfs; i++) {
				String innerTable = tabs == null ? subTask.getInnerTable(i) : tabs[i];
				subTask.setInnerTable(i, genMDB.session.getTableWithSchema(innerTable, false));
			}
		}
		if (genMDB.session.transactor.taskManager.exec(dalTask)) {
            dalTask.reset();
			rs = dalTask.getNextTask().getResultData();
		}

		// Stores the first database row, or null when there is none, under the same key, position
		// and direction that the lookup above used.
		if (smartCache) {
			genMDB.session.transactor.setSmartCacheRecord(def, file, lfName, currentLFn,
					rs == null ? null : rs[0],
					mKey, pKey, forward, currentPos);
		}
		return rs;
	}

	/**
	 * Joins both selections as selection values, then "\t&\t", then the converted scan; when one
	 * of them is null the other is returned unchanged (the scan unconverted), and when both are
	 * null the result is null.
	 */
	public String mergeSelections(String scan, FieldSelection sel) {
		if (sel != null && scan != null) {
			return new StringBuffer().append(sel.getSelectedValues())
				.append("\t&\t")
				.append(Expression.convertScanExpression(scan)).toString();
		} else if (sel == null && scan != null) {
			return scan;
		} else if (sel != null && scan == null) {
			return sel.getSelectedValues();
		}

		return null;
	}

	/**
	 * Reads rows for the current* state and repeats the database read until the transaction cache
	 * leaves at least one row, moving the position past each batch that the cache removed
	 * entirely.
	 */
	public byte[][] performRead() {
		int rsSize = currentRSSize;
		int lap = 1;
		byte[] keyn = null;

		GenericDef def = getDef();
		final String file = genMDB.session.getTableWithSchema(getTable(currentLFn), def.isMultipleRF());

		// With a field selection the database returns only the selected fields, and extractRecord
		// expands each row back to the full record layout.
		rsDef = null;
		if (fieldSelection != null ) {
			rsDef = createResultDef( fieldSelection, currentLFn );
		}

		int nrOfRecs = 0;
		do {
			if (lap > 1 && KQLOG.isLoggingC(8)) {
				KQLOG.C(new StringBuffer("ResultSet filter consumed ")
						.append(nrOfRecs).append(" record(s), fetching more from the database... ")
						.append(MvxJob.sidToString(genMDB.session.sessionID)).toString());
			}

			currentRS = executeRead(file, rsSize, lap);

			nrOfRecs = nrOfRecordsInResult(currentRS);

			if( nrOfRecs > 0 && rsDef != null ) {
				for( int i = 0; i < nrOfRecs; i++ ) {
					currentRS[i] = extractRecord( currentRS[i], rsDef, currentLFn );
				}
			}

			//set last record loaded from database as start record for next read
			byte[] lastRecord = null;
			if(nrOfRecs > 0) {
				lastRecord = currentRS[nrOfRecs - 1];
			}
			currentRS = genMDB.session.transactor.applyCacheContents(genMDB,
					def, currentRS, currentTask, file, currentLFn,
					currentPos,	currentMatchKey, currentPosKey,	currentScan,
					fieldSelection != null ? fieldSelection.getSelectedValues() : null
			);

			// A null result after applying the cache means every row of the batch was removed by
			// transaction changes, so another batch is fetched.
			if (currentRS == null) {
				if (lap == 1) {
					// rsSize -1 (from getREADE) fetched the whole result at once, so nothing more
					// can exist; the one-slot array holding null counts as "not found" to callers.
					if (rsSize == -1) {
						if (KQLOG.isLoggingC(8)) {
							KQLOG.C(new StringBuffer("Nr of records in ResultSet (after applying transaction buffer changes): 0 ")
								.append(MvxJob.sidToString(genMDB.session.sessionID)).toString());
						}
						return new byte[1][];
					}
					// A full position key is reused as it stands; otherwise a zeroed full-length
					// key is wrapped into a new currentPosKey.
					if (currentPosKey != null && def.isFullKey(currentPosKey.trim(), currentLFn)) {
						keyn = currentPosKey.trim();
					} else {
						keyn = new byte[def.getFullKeyLength(currentLFn)];
						currentPosKey = new MvxRecord(keyn);
					}
					// Later laps read strictly after the key when going forward (3) and before it
					// when going backward (1).
					currentPos = genMDB.session.transactor.isForward(currentTask) ? 3 : 1;

					// CHAIN (1000) and the existence check (1009) continue as READE (1002), so the
					// follow-up reads stay on rows with the same match key.
					if (currentTask == 1000 || currentTask == 1009) {
						currentTask = 1002;
					}

					// Single-row requests switch to batches of 32 for the following laps.
					if (rsSize == 1) {
						rsSize = 32;
					}
				}
				// Writes the unique key of the last database row into keyn, the byte array taken
				// from or wrapped into currentPosKey on the first lap.
				def.getUniqueKeyFromRec(lastRecord, currentLFn, keyn);
			}
			lap++;
		} while (currentRS == null);

		final int nrOfAdaptRecs = nrOfRecordsInResult(currentRS);
		if (nrOfRecs != nrOfAdaptRecs && KQLOG.isLoggingC(8)) {
			KQLOG.C(new StringBuffer("Nr of records in ResultSet (after applying transaction buffer changes): ")
					.append(nrOfAdaptRecs)
					.append(" ").append(MvxJob.sidToString(genMDB.session.sessionID)).toString());
		}

		return currentRS;
	}

	/**
	 * Moves to before the first record: forgets the key, drops buffered rows, ends any scan, and
	 * through clearVS also resets the open-result flag.
	 */
	public void SETLL(int lfn) {
		if (lfn == -1) {
			lfn = 0;
		}

		position[lfn] = 1;
		positionKey[lfn] = null;
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	public void SETLL_OPEN(int lfn) {
		SETLL_OPEN(lfn, null);
	}

	/**
	 * SETLL runs first because its clearVS sets openRes to 0; setting the flag before the call
	 * would lose it.
	 */
	public void SETLL_OPEN(int lfn, MvxRecord startKey) {
		SETLL(lfn, startKey);
		openRes[lfn] = 1;
	}

	public void SETGT_OPEN(int lfn) {
		SETGT(lfn);
		openRes[lfn] = 1;
	}

	public void SETGT_OPEN(int lfn, MvxRecord startKey) {
		SETGT(lfn, startKey);
		openRes[lfn] = 1;
	}

	public void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		SETGT_SCAN(lf, lfn, startMatchKey);
		openRes[lfn] = 1;
	}

	public void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		SETLL_SCAN(lf, lfn, startMatchKey);
		openRes[lfn] = 1;
	}

	public void SETGT(int lfn) {
		if (lfn == -1) {
			lfn = 0;
		}

		position[lfn] = 3;
		positionKey[lfn] = null;
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}


	/**
	 * Positions before the first record whose key is not lower than startKey; a null startKey
	 * means the start of the file.
	 */
	public void SETLL(int lfn, MvxRecord startKey) {
		if (lfn == -1) {
			lfn = 0;
		}

		position[lfn] = 1;
		positionKey[lfn] = startKey == null ? null : startKey.cloneTrim();
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	public void SETGT(int lfn, MvxRecord startKey) {
		if (lfn == -1) {
			lfn = 0;
		}

		position[lfn] = 3;
		positionKey[lfn] = startKey == null ? null : startKey.cloneTrim();
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;
	}

	/**
	 * Positions first, because SETLL clears the scan; then installs the provider's WHERE clause
	 * with its append position at the trimmed end, so setSelection adds after it.
	 */
	public void SETLL_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		if (lfn == -1) {
			lfn = 0;
		}
		SETLL(lfn, startMatchKey);

		if (scanprovider != null) {
			MvxString rs = scanprovider.getWHERE(genMDB.mdbName, lf);
			if (rs != null) {
				scanWhere[lfn] = rs;
				int len = rs.toStringRTrim().length();
				scanWhere[lfn].setAppendPos(len);
				scanOn[lfn] = true;
			}
		}
	}

	/**
	 * Appends a selection condition to this file's scan clause and turns the scan on; null removes
	 * the clause and turns the scan off.
	 */
	public void setSelection(int lfn, String selection) {
		if (lfn == -1) {
			lfn = 0;
		}
		if (selection == null) {
			scanWhere[lfn] = null;
			scanOn[lfn] = false;
			return;
		}
		if (scanWhere[lfn] == null) {
			scanWhere[lfn] = new MvxString(200);
		}
		int appos = scanWhere[lfn].getAppendPos();
		// The +1 leaves room for the tab separator. E.g. length 200, append position 190 and a
		// 15-character selection: 206 > 200, so the text moves into a 400-character buffer with
		// the append position kept.
		if (scanWhere[lfn].length < appos + selection.length() + 1) {
			MvxString newMvxString = new MvxString(scanWhere[lfn].length + 200);
			newMvxString.moveLeftPad(scanWhere[lfn]);
			scanWhere[lfn] = new MvxString(newMvxString.length);
			scanWhere[lfn].moveLeftPad(newMvxString);
			scanWhere[lfn].setAppendPos(appos);
		}
		// A tab separates conditions and is added only when the clause already has text not ending
		// in a tab.
		if (scanOn[lfn]) {
			if (scanWhere[lfn] != null && scanWhere[lfn].getAppendPos() > 0 &&
						scanWhere[lfn].charAt(scanWhere[lfn].getAppendPos()-1) != '\t' ) {
				scanWhere[lfn].append('\t');
			}
		} else {
			scanOn[lfn] = true;
		}
		scanWhere[lfn].append(selection);
	}

	/**
	 * Same as SETLL_SCAN, but positions after startMatchKey, or after the last record when it is
	 * null.
	 */
	public void SETGT_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		if (lfn == -1) {
			lfn = 0;
		}
		SETGT(lfn, startMatchKey);

		if (scanprovider != null) {
			MvxString rs = scanprovider.getWHERE(genMDB.mdbName, lf);
			if (rs != null) {
				scanWhere[lfn] = rs;
				int len = rs.toStringRTrim().length();
				scanWhere[lfn].setAppendPos(len);
				scanOn[lfn] = true;
			}
		}

	}

	/**
	 * Reads the first row whose key equals matchKey, without a lock; the row goes into the record
	 * buffer and becomes the read position.
	 */
	public boolean CHAIN(int lfn, MvxRecord matchKey) {
		return CHAINx(lfn, matchKey, false, null);
	}

	public boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs) {
		return CHAINx(lfn, matchKey, false, fs);
	}

	public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		return CHAINx(lfn, matchKey, true, null);
	}

	/**
	 * Set only around TRY_* calls; it makes CHAINx and READx use try_read_lock, whose outcome is
	 * left in tryLockStatus.
	 */
	protected boolean tryLock = false;
	protected int tryLockStatus;

	public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		tryLock = true;
		CHAINx(lfn, matchKey, true, null);
		tryLock = false;
		return tryLockStatus;
	}

	public boolean READ(int lfn) {
		return READ(lfn, null);
	}

	/**
	 * Reads the next row forward (task 1001, after-key position 3), optionally with only selected
	 * fields.
	 */
	public boolean READ(int lfn, FieldSelection fs) {
		if (lfn == -1) {
			lfn = 0;
		}
		boolean tmp = READx(lfn, null, 1001, 3, false, true, fs);
		// The delay is in seconds, e.g. 5 gives 5000 ms. Each retry calls SETLL first, so the read
		// starts again from the first record of the file, and retries continue until a row is
		// found.
		int sleepTime = 1000 * delay[lfn];
		while (sleepTime > 0 && !tmp) { //OverloadDelay handling on READ/READ_LOCK
			SETLL(lfn);
			try {
				if (MvxJob.STAT) {
					MvxJob.currentMvxJob().setStatus("DLY", "SLEEP (OVRLDY) " + sleepTime + " ms.");
				}
				Thread.sleep(sleepTime);

			} catch (InterruptedException e) {
				// An interrupt ends the waiting, and the last result (false) is returned.
				break; // break while loop
			} finally {
				if (MvxJob.STAT) {
					MvxJob.currentMvxJob().resetStatus();
				}
			}
			tmp = READx(lfn, null, 1001, 3, false, true, fs);
		}
		return tmp;
	}

	/**
	 * Backward read (task 1003) that moves before the current key (position 1).
	 */
	public boolean READP(int lfn) {
		return READx(lfn, null, 1003, 1, false, false, null);
	}

	public boolean READP(int lfn, FieldSelection fieldSelection) {
		return READx(lfn, null, 1003, 1, false, false, fieldSelection);
	}

	/**
	 * Forward read (task 1002) limited to rows whose key matches matchKey.
	 */
	public boolean READE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		return READx(lfn, matchKey, 1002, 3, false, true, fieldSelection);
	}

	public boolean READE(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1002, 3, false, true, null);
	}

	/**
	 * Backward read (task 1004) limited to rows matching matchKey.
	 */
	public boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		return READx(lfn, matchKey, 1004, 1, false, false, fieldSelection);
	}

	public boolean REDPE(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1004, 1, false, false, null);
	}

	public boolean READ_LOCK(int lfn) {
		if (lfn == -1) {
			lfn = 0;
		}
	    boolean tmp = READx(lfn, null, 1001, 3, true, true, null);
	    int sleepTime = 1000 * delay[lfn];
	    while (sleepTime > 0 && !tmp) { //OverloadDelay handling on READ/READ_LOCK
	      SETLL(lfn);
	      try {
	    	  if(MvxJob.STAT) {
	    		  MvxJob.currentMvxJob().setStatus("DLY", "SLEEP (OVRDLY) " + sleepTime + " ms.");
	    	  }
	    	  Thread.sleep(sleepTime);

	      } catch (InterruptedException e) {
	        break; // break while loop
	      } finally {
	    	  if(MvxJob.STAT) {
	    		  MvxJob.currentMvxJob().resetStatus();
	    	  }
	      }
	      tmp = READx(lfn, null, 1001, 3, true, true, null);
	    }
	    return tmp;
	}

	/**
	 * Goes through READ_LOCK, so the overload delay also applies to the try variant.
	 */
	public int TRY_READ_LOCK(int lfn) {
		tryLock = true;
		READ_LOCK(lfn);
		tryLock = false;
		return tryLockStatus;
	}

	public boolean READP_LOCK(int lfn) {
		return READx(lfn, null, 1003, 1, true, false, null);
	}

	public int TRY_READP_LOCK(int lfn) {
		tryLock = true;
		READx(lfn, null, 1003, 1, true, false, null);
		tryLock = false;
		return tryLockStatus;
	}

	public boolean READE_LOCK(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1002, 3, true, true, null);
	}

	public int TRY_READE_LOCK(int lfn, MvxRecord matchKey) {
		tryLock = true;
		READx(lfn, matchKey, 1002, 3, true, true, null);
		tryLock = false;
		return tryLockStatus;
	}

	public boolean REDPE_LOCK(int lfn, MvxRecord matchKey) {
		return READx(lfn, matchKey, 1004, 1, true, false, null);
	}

	public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey) {
		tryLock = true;
		READx(lfn, matchKey, 1004, 1, true, false, null);
		tryLock = false;
		return tryLockStatus;
	}

	public boolean UPDAT(int lfn) {
		return UPDAT(lfn, null);
	}

	/**
	 * Rewrites the record buffer. Without matchKey it targets the row of the preceding locking
	 * read, and with matchKey it targets that key directly.
	 */
	public boolean UPDAT(int lfn, MvxRecord matchKey) {
		if (lfn == -1) {
			lfn = 0;
		}

        boolean ok = false;
        if(matchKey == null) {
			// An unkeyed update needs a preceding locking read; otherwise it throws FND0027.
			if (lastMasterKey0[lfn] == null) {
				throw new RuntimeException(FNDMessage.FND0027());
			} else {
				byte[] newKey = genMDB.getUniqueKeyForLf(0).trim();
				byte[] oldKey = lastMasterKey0[lfn].trim();
				// An unchanged primary key allows an update in place; keys are equal either byte
				// for byte or by key comparison.
				if (Arrays.equals(newKey, oldKey) ||
						GenericDef.compTwoKeys(newKey, oldKey, 0, getDef()) == 0) {
					MvxRecord rec = genMDB.getContents(lfn);
					byte[] cntrl = null;
					try {
						cntrl = genMDB.getParsedControl(lfn, rec);
						if(cntrl != null) {
							// Stamps the LMTS field with the current time in 18 digits and marks
							// that column's control entry with 3.
							int lmtsIndex = getDef().getLMTSIndex();
							if(lmtsIndex != -1) {
								MvxLang.setLongToBytes(rec.trim(), getDef().getFieldOffset(lmtsIndex, 0),
									System.currentTimeMillis(), 18);
								cntrl[lmtsIndex] = (byte)3;
							}
						}
						ok = genMDB.session.transactor.update(this, getTable(lfn), lfn, lastMasterKey0[lfn].trim(), rec.trim(), cntrl, false);
					} finally {
						// The control array is zero-filled after the update, whether or not the
						// update succeeded.
						if (cntrl != null) {
							Arrays.fill(cntrl, (byte)0);
						}
					}
					// The locked key is consumed, so another unkeyed UPDAT needs a new locking
					// read.
					lastMasterKey0[lfn] = null;
				} else {
					if(KQLOG.isLoggingC(56)) {
						KQLOG.C(56, "*** UPDAT with new key -> WRITE + DELET ***");
					}
					// A changed primary key becomes a write of the new row (WRITE throws on
					// failure), then a DELET of the old row through lastMasterKey0, which still
					// holds the old key at that point.
					if (WRITE(lfn, true)) {
						return DELET(lfn);
					}
				}
			}
		} else {
			// A keyed update needs no preceding lock; only the LMTS timestamp is refreshed.
			byte[] rec = genMDB.getContents(lfn).trim();
			int lmtsIndex = getDef().getLMTSIndex();
			if(lmtsIndex != -1) {
				MvxLang.setLongToBytes(rec, getDef().getFieldOffset(lmtsIndex, 0),
					System.currentTimeMillis(), 18);
			}
			ok = genMDB.session.transactor.update(this, getTable(lfn), lfn, matchKey.trim(), rec, null, true);
		}

		return ok;
	}

	public boolean EXISTSLL(int lfn, MvxRecord matchKey) {
		return EXISTSx(lfn, matchKey, 1);
	}

	public boolean EXISTSGT(int lfn, MvxRecord matchKey) {
		return EXISTSx(lfn, matchKey, 3);
	}

	public boolean EXISTS(int lfn, MvxRecord matchKey) {
		return EXISTSx(lfn, matchKey, 2);
	}

	/**
	 * Checks for a row with matchKey and then positions the file at pos (1 before, 2 at, 3 after)
	 * with matchKey as the position key whether or not the row was found, so a following READ or
	 * READE continues from there.
	 */
	protected boolean EXISTSx(int lfn, MvxRecord matchKey, int pos) {

		if (lfn == -1) {
			lfn = 0;
		}

		currentLFn = lfn;
		currentTask = 1009;
		currentMatchKey = matchKey;
		currentPosKey = null;
		currentLockState = false;
		currentRSSize = 1;
		currentScan = null;
		currentPos = 0;
		currentRS = null;
		fieldSelection = null;

		boolean found = genMDB.session.transactor.exists(this, getTable(lfn), lfn,
				(matchKey == null) ? null : matchKey.trim());

		position[lfn] = pos;
		positionKey[lfn] = (matchKey == null) ? null : matchKey.cloneTrim();
		clearVS(lfn);
		scanOn[lfn] = false;
		scanWhere[lfn] = null;

		return found;
	}

	public boolean WRITE(int lfn) {
		return WRITE(lfn, false);
	}

	/**
	 * Returns true or throws FND0028 with the table, the transactor's latest message and a note
	 * when the write came from UPDAT with a new key.
	 */
	protected boolean WRITE(int lfn, boolean updateNewKey) {
		if (!WRITE_CHK(lfn, updateNewKey)) {
			String message = genMDB.session.transactor.getLatestAccessMessage();
			String newKey = updateNewKey ? " (was UPDAT with new key)" : "";
			throw new RuntimeException(FNDMessage.FND0028(
					new StringBuffer().append(genMDB.getTableWithLf(lfn)).append(newKey).toString(),
					message));
		} else {
			return true;
		}
	}

	public boolean WRITE_CHK(int lfn) {
		return WRITE_CHK(lfn, false);
	}

	/**
	 * Takes the external lock on the record's primary key, then does an unlocked read of the
	 * record's key on logical file lfn through performRead; true when such a row exists.
	 */
	protected boolean blindExists(final int lfn, final byte[] rec) {
		final GenericDef def = getDef();
		byte[] key0 = new byte[def.getFullKeyLength(0)];
		def.getUniqueKeyFromRec(rec, 0, key0);
		genMDB.session.transactor.external_lock(def, getTable(lfn), key0);

		byte[] keyn = new byte[def.getFullKeyLength(lfn)];
		def.getUniqueKeyFromRec(rec, lfn, keyn);

		currentLFn = lfn;
		currentTask = 1009;
		currentMatchKey = new MvxRecord(keyn);
		currentPosKey = null;
		currentLockState = false;
		currentRSSize = 1;
		currentScan = null;
		currentPos = 0;
		currentRS = null;
		fieldSelection = null;

		byte[][] rs = performRead();
		return rs != null && rs[0] != null;
	}

	/**
	 * Writes the record buffer as a new row; returns false when the transactor refuses or, inside
	 * a transaction, when a row with the same key already exists.
	 */
	protected boolean WRITE_CHK(int lfn, boolean updateNewKey) {
		if (lfn == -1) {
			lfn = 0;
		}
		clearVS(lfn);

		byte[] rec = genMDB.getContents(lfn).trim();

		if(!updateNewKey) {
			// A plain write copies 52 bytes of the session UUID into the TSTM field of RR files;
			// the rewrite of UPDAT with a new key leaves that field as it is.
			if(getDef().isRR()) {
				int tstmOffset = getDef().getFieldOffset(getDef().getTSTMIndex(), 0);
				System.arraycopy(genMDB.session.getUUID(), 0, rec, tstmOffset, 52);
			}
		}

		int lmtsIndex = getDef().getLMTSIndex();
		if(lmtsIndex != -1) {
			MvxLang.setLongToBytes(rec, getDef().getFieldOffset(lmtsIndex, 0),
				System.currentTimeMillis(), 18);
		}

		// The duplicate check runs only inside a transaction: the primary key is locked
		// externally, then a locked read looks for the key on this file, and a hit releases the
		// external lock and returns false.
		if (genMDB.session.transactor.transactionInProgress()) {
			byte[] key0 = new byte[getDef().getFullKeyLength(0)];
			getDef().getUniqueKeyFromRec(rec, 0, key0);
			genMDB.session.transactor.external_lock(getDef(), getTable(lfn), key0);

			byte[] keyn = new byte[getDef().getFullKeyLength(lfn)];
			getDef().getUniqueKeyFromRec(rec, lfn, keyn);

			currentLFn = lfn;
			currentTask = 1009;
			currentMatchKey = new MvxRecord(keyn);
			currentPosKey = null;
			currentLockState = true;
			currentRSSize = 1;
			currentScan = null;
			currentPos = 0;
			currentRS = null;

			byte[][] rs = performRead();

			final boolean exists = rs != null && rs[0] != null;
			if (exists) {
				genMDB.session.transactor.external_unlock();
				return false;
			}
		}

		// Logical file -1 is passed when the write is the first half of UPDAT with a new key.
		return genMDB.session.transactor.write(this, getTable(lfn), updateNewKey ? -1 : lfn, rec);
	}

	public boolean DELET(int lfn) {
		return DELET(lfn, null);
	}

	/**
	 * Deletes the row of the preceding locking read, or the row with matchKey when one is given;
	 * with neither it throws FND0029.
	 */
	public boolean DELET(int lfn, MvxRecord matchKey) {
		if (lfn == -1) {
			lfn = 0;
		}

		boolean ok = false;
		clearVS(lfn);
        if (matchKey == null) {
			if (lastMasterKey0[lfn] == null) {
				throw new RuntimeException(FNDMessage.FND0029());
			} else {
				ok = genMDB.session.transactor.delete(this, getTable(lfn), lfn, lastMasterKey0[lfn].trim(), false);
				lastMasterKey0[lfn] = null;
			}
		}  else {
			ok = genMDB.session.transactor.delete(this, getTable(lfn), lfn, matchKey.trim(), true);
		}
		return ok;
	}

	/**
	 * Only logs when debugging is enabled; no row is deleted.
	 */
	public void DELET_ALL() {
		if (KQLOG.debF) {
			KQLOG.D("Function not implemented: PhysicalMDB.DELET_ALL");
		}
	}

	public void UNLOCK(int lfn) {
		if (lfn == -1) {
			lfn = 0;
		}
		genMDB.session.transactor.unlock(this, getTable(lfn), lfn);
	}

	/**
	 * Releases the locks on every logical file.
	 */
	public void UNLOCK() {
		for (int i=0; i< lfnames.length; i++) {
			UNLOCK(i);
		}
	}

	/**
	 * Shared body of all CHAIN variants: a single-row keyed read (task 1000) through the
	 * transactor, which on success fills the buffer and positions on the key.
	 */
	protected boolean CHAINx(int lfn, MvxRecord matchKey, boolean lock, FieldSelection fs) {
		fieldSelection = fs;
		if (lfn == -1) {
			lfn = 0;
		}

		openRes[lfn] = 0;

		currentLFn = lfn;
		currentTask = 1000;
		currentMatchKey = matchKey;
		currentPosKey = null;
		currentLockState = lock;
		currentRSSize = 1;
		currentScan = null;
		currentPos = 0;
		currentRS = null;

		byte[][] found;
		if(tryLock) {
			found = genMDB.session.transactor.try_read_lock(this, getTable(lfn), lfn,
				(currentMatchKey == null) ? null : currentMatchKey.trim());
			tryLockStatus = genMDB.session.transactor.getTryLockStatus();
		} else {
			found = genMDB.session.transactor.read(this, getTable(lfn), lfn,
				(currentMatchKey == null) ? null : currentMatchKey.trim(), lock);
		}

		if (found != null && found[0] != null) {
			setRecordBufferData(found[0], lfn);
			clearVS(lfn);
			setPositions(lfn, lock);

			return true;
		}

		// Position 0 makes every READx return false until the file is positioned again.
		position[lfn] = 0;
		positionKey[lfn] = null;
		scanOn[lfn] = false;
		scanWhere[lfn] = null;

		return false;
	}

	/**
	 * Shared body of the sequential reads. It tries the buffered VirtualSet rows first, otherwise
	 * it reads from the transactor, then fills the record buffer and moves the position to the row
	 * found.
	 */
	protected boolean READx(int lfn, MvxRecord matchKey, int opcode,
			int new_pos, boolean lock, boolean forward,
			FieldSelection fs) {
		fieldSelection = fs;
		if (lfn == -1) {
			lfn = 0;
		}

		// After a failed CHAIN there is no position to read from.
		if (position[lfn] == 0) {
			return false;
		}

		// Without a key, "before first" has nothing behind it and "after last" has nothing ahead,
		// so reads in those directions fail at once.
		if ((positionKey[lfn] == null) && ((position[lfn] == 1 &&
				!forward) || (position[lfn] == 3 &&
				forward))) {
			return false;
		}

		currentRS = null;
        // Locking reads always go to the database, so a buffered row is never returned unlocked to
        // a lock request.
        byte[] foundrow = lock ? null : getVS(lfn).getBCollection(forward, positionKey[lfn],
					matchKey, genMDB);

		//If there is a record in the VirtualSet (previous read) then check if
		//the selection values/fields are still the same as for the previous read.
		if (foundrow != null) {
			// A buffered row counts only if the selection values and the concatenated field names
			// equal those of the read that filled the buffer.
			String selectedValues = fs != null ? fs.getSelectedValues() : "";
			if (selectedValues == null) {
				selectedValues = "";
			}
			if (!lastSelectedValues.equals(selectedValues)) {
				foundrow = null;
			} else {
				ArrayList list = fs != null ? fs.getSelectedFields() : null;
				String selectedFields = "";
				if (list != null) {
					for (int i=0; i<list.size(); i++) {
						selectedFields += ((String) list.get(i));
					}
				}
				if (!selectedFields.equals(lastSelectedFields)) {
					foundrow = null;
				}
			}
		}

		if (foundrow == null) {
			// From an at-key position (2) the read moves past the key in its own direction, e.g.
			// READ after CHAIN uses 3 and READP uses 1; positions 1 and 3 are kept.
			int tmp_pos = (position[lfn] == 2) ? new_pos : position[lfn];

			/* If a selection scan is active, pass the scan on to the read
			 * and use the scan variant of the operation.
			 */
			String where = null;
			// Scan variants use the task code plus 4, e.g. READ 1001 becomes 1005 and READE 1002
			// becomes 1006.
			if (scanOn[lfn] && scanWhere[lfn] != null && scanWhere[lfn].getAppendPos() > 0) {
				where = scanWhere[lfn].toStringRTrim();
				opcode += 4;
			}

			if (lock) {
				openRes[lfn] = 0;
			}
			currentLFn = lfn;
			currentTask = opcode;
			currentMatchKey = matchKey;
			currentPosKey = positionKey[lfn];
			currentLockState = lock;
			currentScan = where;
			currentPos = tmp_pos;
			// Forward reads without a lock fetch batches of 32 rows to fill the VirtualSet;
			// backward or locking reads fetch one row.
			if (!lock && genMDB.session.transactor.isForward(currentTask)) {
				currentRSSize = 32;
			} else {
				currentRSSize = 1;
			}

		    if(tryLock) {
				currentRS = genMDB.session.transactor.try_read_lock(this, getTable(lfn), lfn,
					(currentMatchKey == null) ? null : currentMatchKey.trim());
				tryLockStatus = genMDB.session.transactor.getTryLockStatus();
			} else {
				currentRS = genMDB.session.transactor.read(this, getTable(lfn), lfn,
					(currentMatchKey == null) ? null : currentMatchKey.trim(), lock);
			}

			foundrow = (currentRS != null) ? currentRS[0] : null;

			lastSelectedFields = "";
			lastSelectedValues = "";
			if (fs != null) {
				lastSelectedValues = fs.getSelectedValues();
				if (lastSelectedValues != null) {
					lastSelectedValues = lastSelectedValues.substring(0);
				}
				else {
					lastSelectedValues = "";
				}
				ArrayList list = fs.getSelectedFields();
				if (list != null) {
					for (int i=0; i<list.size(); i++) {
						lastSelectedFields += ((String) list.get(i));
					}
				}
			}
		}
		if (foundrow != null) {
			// Only a fresh database batch is stored (currentRS stays null when the row came from
			// the buffer), and never one read with a lock.
			if (currentRS != null && !lock) {
			   setVS(lfn, currentRS);
			}
			setRecordBufferData(foundrow, lfn);
			if (lock) {
				getVS(lfn).clear();
			} else {
				getVS(lfn).setForward(forward);
				getVS(lfn).setMatchKey(matchKey);
			}
			setPositions(lfn, lock);

			return true;
		}

		clearVS(lfn);
		return false;
	}

	/**
	 * Copies the row into the start of this file's record buffer, then passes the buffer on to the
	 * MDB.
	 */
	protected void setRecordBufferData(byte[] rec, int lfn) {
		MvxRecord mr = records[posMap[lfn]];
		System.arraycopy(rec, 0, mr.trim(), 0, rec.length);
        setContents(mr, lfn);
	}

	/**
	 * Marks the file as at key with the row's unique key, and records the primary key only for
	 * locking reads.
	 */
	protected void setPositions(int lfn, boolean lock) {
		position[lfn] = 2;
		MvxRecord rec = genMDB.getUniqueKeyForLf(lfn);
		rec.bufferPointer = rec.buffer.length;
		positionKey[lfn] = rec == null ? null : (
				rec.length() == 0 ? null : rec.cloneTrim());
		lastMasterKey0[lfn] = lock ? genMDB.getUniqueKeyForLf(0).cloneTrim() : null;
	}

    /**
     * Drops buffered rows and resets the open-result flag; every repositioning and write goes
     * through here.
     */
    protected void clearVS(int lfn) {
        openRes[lfn] = 0;
        if (vs[lfn] != null) {
			vs[lfn].clear();
		}
    }

    /**
     * The batch size 32 matches the forward batch size chosen in READx.
     */
    protected void setVS(int lfn, byte[][] data) {
        getVS(lfn).setVS(data, 32);
    }

	//OpenQueryFile support
    public byte[][] openQueryFile(MvxString rs, int lf, int oqfType) {
        // Runs an open-query request with a WHERE clause (task 3003 when oqfType > 0, otherwise
        // 3002) and returns its rows, or null when the task fails. Inside a transaction, join
        // files and files with pending changes are refused with FND0030.
        final GenericDef def = getDef();
        if (genMDB.session.transactor.transactionInProgress()) {
            String file = genMDB.session.getTableWithSchema(getTable(lf),
    		    	def.isMultipleRF() || def.isDynamicJoin());
            if (def.isJoinFile(lf) || genMDB.session.transactor.fileInTransaction(file)) {
        			throw new RuntimeException(FNDMessage.FND0030());
        		}
        	}

    		final String file = genMDB.session.getTableWithSchema(getTable(lf),
	    		def.isMultipleRF());

    		dalTask.clear();
    		dalTask.setGlobalData(genMDB.session.sessionID, genMDB.session.sessionName, null, 0);
		dalTask.addSelectExtSubTask(
			oqfType > 0 ? 3003 : 3002,
			genMDB.mdbName,
			def,
			file,
			new DBString(rs.toStringRTrim()), //where
			lf,
			oqfType,
			0);
		if (genMDB.session.transactor.taskManager.exec(dalTask)) {
          dalTask.reset();
			return dalTask.getNextTask().getResultData();
		}
		return null;
	}

    public boolean OQFMode() { return oqfMode; }

    public void setOQFMode(boolean b) { oqfMode = b; }



	protected String getTable(int lfn) { return genMDB.getTable(lfn); }

	/**
	 * Creates the VirtualSet on first use, so callers never get null.
	 */
	protected VirtualSet getVS(int lfn) {
		if (vs[lfn] == null) {
			vs[lfn] = new VirtualSet(this, lfn);
	    }
		return vs[lfn];
	}

	public int getOpenRes(int lfn) {
		return openRes[lfn];
	}

	public void setOpenRes(int lfn, int openRes) {
		this.openRes[lfn] = openRes;
	}

	public void setAccessProfile(String lf, char accesstype) {
		KQLOG.W("setAccessProfile NOT IMPLEMENTED!");
	}

	public void addSETxxWHERE(ISETxxWHERE c){
		scanprovider = c;
	}


	public void setContents(MvxRecord mr, int lfn) {
		genMDB.setContents(mr, lfn);
	}

	public MvxRecord getContents(MvxRecord mr, int lfn) {
		return genMDB.getContents(lfn);
	}

	/**
	 * The value is cut to int range before being widened again, e.g. 4294967301 becomes 5.
	 */
	public long getFieldAsInt(int fieldNumber, int lf) {
		return (int)genMDB.getFieldAsLong(fieldNumber, lf);
	}
	public long getFieldAsLong(int fieldNumber, int lf) {
		return genMDB.getFieldAsLong(fieldNumber, lf);
	}
	public double getFieldAsDouble(int fieldNumber, int lf) {
		return genMDB.getFieldAsDouble(fieldNumber, lf);
	}
	public MvxString getFieldAsMvxString(int fieldNumber, int lf) {
		return genMDB.getFieldAsMvxString(fieldNumber,lf);

	}

	/**
	 * Counts leading non-null rows, e.g. {a, b, null, ...} gives 2; null data gives 0.
	 */
	protected int nrOfRecordsInResult(byte[][] data) {
		if(data == null) {
			return 0;
		}
		int nr = 0;

		while (nr < data.length && data[nr] != null) {
			nr++;
		}

		return nr;
	}

	/**
	 * Sets the same overload delay for every logical file.
	 */
	public void setOvrDelay(int seconds) {
		for (int i = 0; i < delay.length; i++) {
			delay[i] = seconds;
		}
	}

	public void setOvrDelay(int lfn, int seconds) {
		delay[lfn] = seconds;
	}

    /**
     * Only sets the flag; executeRead then reads the table rather than a view.
     */
    public void setTable(String new_table) {
    		// tableModified == true if a single table is explicitly opened, no view should be used then
        tableModified = true;
    }

    public byte[][] getREADE(int lfn, MvxRecord matchKey) {
	    return getREADE(lfn, matchKey, null);
    }

	/**
	 * Reads every row matching matchKey in one request (rsSize -1) and without a lock; null when
	 * no row exists. It neither changes the read position nor fills the record buffer.
	 */
	public byte[][] getREADE(int lfn, MvxRecord matchKey, FieldSelection fs) {
		currentTask = 1002;
		currentLFn = lfn;
		currentPos = 0;
		currentMatchKey = matchKey;
		currentPosKey = null;
		currentScan = null;
		currentRSSize = -1;
		currentLockState = false;
		currentRS = null;
		fieldSelection = fs;

		byte[][] rs = genMDB.session.transactor.read(this, getTable(lfn), lfn,
				(currentMatchKey == null) ? null : currentMatchKey.trim(), false);

        return (rs != null && rs[0] != null) ? rs : null;
	}

	public void clear() {};

	public void freeResources() {};


	/**
	 * Copies one logical file's position, position key and locked key from another PhysicalMDB,
	 * clearing both VirtualSets so neither serves rows fetched under the old position. Other IDB
	 * types are ignored, with a debug log.
	 */
	public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp) {
		if (!(idb instanceof PhysicalMDB)) {
			if (KQLOG.debF) {
				KQLOG.E("Override sync different types! PhysicalMDB != " + idb);
			}
			return;
		}
		PhysicalMDB phys = (PhysicalMDB) idb;
		if (phys.vs[lfn] != null) {
			phys.vs[lfn].clear();
		}
		if (vs[lfn] != null) {
			vs[lfn].clear();
		}
      position[lfn] = phys.position[lfn];
      if (phys.positionKey[lfn] != null) {
          positionKey[lfn] = phys.positionKey[lfn].cloneTrim();
      } else {
          positionKey[lfn] = null;
      }
      if (phys.lastMasterKey0[lfn] != null) {
          lastMasterKey0[lfn] = phys.lastMasterKey0[lfn].cloneTrim();
      } else {
          lastMasterKey0[lfn] = null;
      }

	}

	/**
	 * Builds a trace string of the form NAME = 'value' for each field of the row.
	 */
	public static String getRecordString(int lf, byte[] rec, GenericDef traceDef) {
		StringBuffer str = new StringBuffer();
		int nrOfFields = traceDef.getNrOfFields(lf);

		for (int i = 0; i < nrOfFields; i++) {
			str.append(traceDef.getFieldName(i, lf));
			str.append(" = '" + getRecordVals(lf, rec, i, traceDef) + "' ");
		}
		return str.toString();
	}

	/**
	 * Renders one field as trimmed text: characters for type 0, numbers for type 1 (int below
	 * length 10, long from 10 up, double with decimals) and the word BLOB for type 3.
	 */
	public static String getRecordVals(int lf, byte[] data, int index, GenericDef traceDef) {
		int i = index;
		GenericDef desc = traceDef;
		String str = null;
        int fieldType = desc.getFieldType(i, lf);
        if (fieldType == 0) {
			char[] dest = new char[desc.getFieldLength(i, lf)];

			MvxLang.getCharsFromBytes(dest, 0, dest.length, data, desc.getFieldOffset(i, lf));
			str = new String(dest);
        } else if (fieldType == 1) {
	        int nrDec = desc.getFieldNrOfDecimals(i, lf);
	        int value = 0;
	        long valu = 0;
	        double val = 0.0;
			if (nrDec == 0) {
				if(desc.getFieldLength(i, lf) < 10) {
					value = MvxLang.getIntFromBytes(desc.getFieldLength(i, lf), data, desc.getFieldOffset(i, lf));
					str = new String("" + value);
				} else {
					valu = MvxLang.getLongFromBytes(desc.getFieldLength(i, lf), data, desc.getFieldOffset(i, lf));
					str = new String("" + valu);
				}
			} else {
				val = MvxLang.getDoubleFromBytes(desc.getFieldLength(i, lf), desc.getFieldNrOfDecimals(i, lf), data, desc.getFieldOffset(i, lf));
				str = new String("" + val);
			}
        } else if (fieldType == 3) {
			str = "BLOB";
        }
        return str.trim();
	}

	// -------------------------------------------------------------------
	private IResultSetDef createResultDef(FieldSelection fs, int lfn) {
		// Marks each selected field with 2 in a per-field selection array; with no selected fields
		// the result is null and full rows are read.
		IResultSetDef rsDef = null;
		ArrayList list = fs.getSelectedFields();
		if (list != null && list.size() > 0) {
			int nrFields = list.size();
			GenericDef def = getDef();
			int totNrFields = def.getNrOfFields(lfn);
			byte[] selection = new byte[totNrFields];
			for (int i = 0; i < nrFields; i++) {
				String fieldName = (String) list.get(i);
				selection[def.getFieldIndex(fieldName, lfn)] = 2;
			}
			rsDef = new ResultSetDef(def, lfn, selection);
		}
		return rsDef;
	}

	/**
	 * Rebuilds a full-layout record from a row holding only the selected fields, packed in field
	 * order; unselected fields get filler bytes.
	 */
	private byte[] extractRecord(byte[] partialRec, IResultSetDef rsDef, int lfn) {
		GenericDef def = getDef();
		byte[] record = new byte[def.getRecordSize(lfn)];
		int nrFields = def.getNrOfFields(lfn);
        byte[] selection = rsDef.getSelection();


		int recOffset = 0;
		int pRecOffset = 0;
		int nrBytes = 0;

		for (int i = 0; i < nrFields; i++) {
		    final int length = def.getFieldLength(i, lfn);
		    final int type = def.getFieldType(i, lfn);

		    // Field byte widths: two bytes per character for type 0, the length for type 3, and
		    // length/2+1 for numeric fields, e.g. 7 digits take 4 bytes.
		    switch (type) {
		    	case 0:
					nrBytes = length * 2;
					break;
				case 3:
					nrBytes = length;
					break;
				case 1:
					nrBytes = length / 2 + 1;
					break;
		    }

		    // Selected fields are copied consecutively from the partial row, so its offset
		    // advances only for them.
		    if (selection[i] > 1) {
		    	System.arraycopy(partialRec, pRecOffset, record, recOffset, nrBytes);
		        pRecOffset += nrBytes;
		    } else {
		        // Each two-byte character of an unselected character field becomes the byte pair
		        // 0, 32.
		        if (type == 0) {
					int tot = recOffset + nrBytes;
		        	for (int j=recOffset; j<tot; j++) {
		        		record[j++] = 0;
		        		record[j] = (byte)32;
					}
		        } else if (type == 1) {
					// An unselected numeric field becomes zeros, with its last byte set to 0x0F.
					int tot = recOffset + nrBytes - 1;
		        	for (int k=recOffset; k<tot; k++) {
		        		record[k] = 0;
					}
					record[tot] = (byte)0x0F;
		        }
		    }
		    recOffset += nrBytes;
		}

		return record;
	}
	//-----------------------------------------------

}
