/*
 * Declares what a record-file backend must do: position a cursor (SETLL, SETGT, and their OPEN and
 * SCAN variants), read by key or in sequence with optional field selection and locking, update,
 * write, delete and unlock, plus open query files, override delays and resource release. init
 * comes first because it supplies the file names, position map and buffers that each later call
 * reaches through lfn.
 */
package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * A record-file backend of a GenericMDB (SQL, hybrid, RLA, RAM or cached). Every operation
 * takes the logical file index lfn; the record buffers are the ones passed to init.
 * The TRY_*_LOCK operations return 1 when locked, 0 when no record, -1 when busy.
 */
public interface IDB
{
	void init(GenericMDB genMDB, String[] lfnames, int[] posMap, MvxRecord[] records);

	MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key);

	void SETLL(int lfn);

	void SETLL_OPEN(int lfn);

	void SETLL_OPEN(int lfn, MvxRecord startKey);

	void SETGT_OPEN(int lfn);

	void SETGT_OPEN(int lfn, MvxRecord startKey);

	void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey);

	void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey);

	void SETGT(int lfn);

	void SETLL(int lfn, MvxRecord startKey);

	void SETGT(int lfn, MvxRecord startKey);

	void SETLL_SCAN(String lf, int lfn, MvxRecord startMatchKey);

	void setSelection(int lfn, String selection);

	void SETGT_SCAN(String lf, int lfn, MvxRecord startMatchKey);

	boolean CHAIN(int lfn, MvxRecord matchKey);

	boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs);

	boolean CHAIN_LOCK(int lfn, MvxRecord matchKey);

	/**
	 * The int result tells a busy record apart from a missing one, which the boolean CHAIN_LOCK
	 * cannot.
	 */
	int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey);

	boolean READ(int lfn);

	boolean READ(int lfn, FieldSelection fs);

	boolean READP(int lfn);

	boolean READP(int lfn, FieldSelection fieldSelection);

	boolean READE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection);

	boolean READE(int lfn, MvxRecord matchKey);

	boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection);

	boolean REDPE(int lfn, MvxRecord matchKey);

	boolean READ_LOCK(int lfn);

	int TRY_READ_LOCK(int lfn);

	boolean READP_LOCK(int lfn);

	int TRY_READP_LOCK(int lfn);

	boolean READE_LOCK(int lfn, MvxRecord matchKey);

	int TRY_READE_LOCK(int lfn, MvxRecord matchKey);

	boolean REDPE_LOCK(int lfn, MvxRecord matchKey);

	int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey);

	boolean UPDAT(int lfn);

	boolean UPDAT(int lfn, MvxRecord matchKey);

	boolean EXISTSLL(int lfn, MvxRecord matchKey);

	boolean EXISTSGT(int lfn, MvxRecord matchKey);

	boolean EXISTS(int lfn, MvxRecord matchKey);

	boolean WRITE(int lfn);

	boolean WRITE_CHK(int lfn);

	boolean DELET(int lfn);

	boolean DELET(int lfn, MvxRecord matchKey);

	/**
	 * DELET_ALL and the UNLOCK with no arguments name no lfn, unlike their siblings.
	 */
	void DELET_ALL();

	void UNLOCK(int lfn);

	void UNLOCK();

	/**
	 * Rows come back as a byte[][] result rather than through the record buffers that the boolean
	 * reads use.
	 */
	byte[][] openQueryFile(MvxString rs, int lf, int oqfType);

	boolean OQFMode();

	void addSETxxWHERE(ISETxxWHERE c);

	void setOvrDelay(int seconds);

	void setOvrDelay(int lfn, int seconds);

	void setTable(String new_table);

	void clear();

	void freeResources();

	/**
	 * Takes a second backend, so a position can be passed between two IDB objects for the same
	 * lfn.
	 */
	void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp);
}
