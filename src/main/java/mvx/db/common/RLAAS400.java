package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.runtime.FNDMessage;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record-level access backend for an AS/400 (strategy RLAAS400) through the native mvxrla
 * library. Neither that library nor an AS/400 can be had here: the class loads, and every
 * operation fails with the message RLAFile gives when the library is not loaded.
 */
public class RLAAS400 implements IDB
{
	public static String version = "$Revision: 1 $";

	private static RuntimeException notLoaded() {
		return new RuntimeException(FNDMessage.FND0128());
	}

	/**
	 * The version of the native record level access library (see RLAFile.getVer), NONE when it
	 * is not loaded.
	 */
	public static String getVer() {
		return brilalio.RLAFile.getVer();
	}

	/**
	 * Converts a record of lf lfn read through the RLA driver (blobs in its own format) into the
	 * record layout of def.
	 */
	public static byte[] convBLOBFromRLADriverFormat(int lfn, byte[] rec, GenericDef def) {
		throw notLoaded();
	}

	/**
	 * Reads lf lfn from table new_table from now on.
	 */
	public void setTable(String new_table, int lfn) {
		throw notLoaded();
	}

	public void init(GenericMDB genMDB, String[] lfnames, int[] posMap, MvxRecord[] records) {
		throw notLoaded();
	}

	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key) {
		throw notLoaded();
	}

	public void SETLL(int lfn) {
		throw notLoaded();
	}

	public void SETLL_OPEN(int lfn) {
		throw notLoaded();
	}

	public void SETLL_OPEN(int lfn, MvxRecord startKey) {
		throw notLoaded();
	}

	public void SETGT_OPEN(int lfn) {
		throw notLoaded();
	}

	public void SETGT_OPEN(int lfn, MvxRecord startKey) {
		throw notLoaded();
	}

	public void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		throw notLoaded();
	}

	public void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		throw notLoaded();
	}

	public void SETGT(int lfn) {
		throw notLoaded();
	}

	public void SETLL(int lfn, MvxRecord startKey) {
		throw notLoaded();
	}

	public void SETGT(int lfn, MvxRecord startKey) {
		throw notLoaded();
	}

	public void SETLL_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		throw notLoaded();
	}

	public void setSelection(int lfn, String selection) {
		throw notLoaded();
	}

	public void SETGT_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		throw notLoaded();
	}

	public boolean CHAIN(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs) {
		throw notLoaded();
	}

	public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean READ(int lfn) {
		throw notLoaded();
	}

	public boolean READ(int lfn, FieldSelection fs) {
		throw notLoaded();
	}

	public boolean READP(int lfn) {
		throw notLoaded();
	}

	public boolean READP(int lfn, FieldSelection fieldSelection) {
		throw notLoaded();
	}

	public boolean READE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		throw notLoaded();
	}

	public boolean READE(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		throw notLoaded();
	}

	public boolean REDPE(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean READ_LOCK(int lfn) {
		throw notLoaded();
	}

	public int TRY_READ_LOCK(int lfn) {
		throw notLoaded();
	}

	public boolean READP_LOCK(int lfn) {
		throw notLoaded();
	}

	public int TRY_READP_LOCK(int lfn) {
		throw notLoaded();
	}

	public boolean READE_LOCK(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public int TRY_READE_LOCK(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean REDPE_LOCK(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean UPDAT(int lfn) {
		throw notLoaded();
	}

	public boolean UPDAT(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean EXISTSLL(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean EXISTSGT(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean EXISTS(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public boolean WRITE(int lfn) {
		throw notLoaded();
	}

	public boolean WRITE_CHK(int lfn) {
		throw notLoaded();
	}

	public boolean DELET(int lfn) {
		throw notLoaded();
	}

	public boolean DELET(int lfn, MvxRecord matchKey) {
		throw notLoaded();
	}

	public void DELET_ALL() {
		throw notLoaded();
	}

	public void UNLOCK(int lfn) {
		throw notLoaded();
	}

	public void UNLOCK() {
		throw notLoaded();
	}

	public byte[][] openQueryFile(MvxString rs, int lf, int oqfType) {
		throw notLoaded();
	}

	public boolean OQFMode() {
		throw notLoaded();
	}

	public void addSETxxWHERE(ISETxxWHERE c) {
		throw notLoaded();
	}

	public void setOvrDelay(int seconds) {
		throw notLoaded();
	}

	public void setOvrDelay(int lfn, int seconds) {
		throw notLoaded();
	}

	public void setTable(String new_table) {
		throw notLoaded();
	}

	public void clear() {
		throw notLoaded();
	}

	public void freeResources() {
		throw notLoaded();
	}

	public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp) {
		throw notLoaded();
	}

}
