package mvx.db.common;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.ISETxxWHERE;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record-level access backend for an AS/400 (strategy RLAAS400). No AS/400 host is available
 * here, so the operations are not written yet.
 */
public class RLAAS400 implements IDB
{
	public static String version = "$Revision: 1 $";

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
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Reads lf lfn from table new_table from now on.
	 */
	public void setTable(String new_table, int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void init(GenericMDB genMDB, String[] lfnames, int[] posMap, MvxRecord[] records) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxEnv.ColumnAggregator COLUMN_AGGREGATE(int lfn, String column, MvxRecord key) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETLL(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETLL_OPEN(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETLL_OPEN(int lfn, MvxRecord startKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETGT_OPEN(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETGT_OPEN(int lfn, MvxRecord startKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETGT_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETLL_SCAN_OPEN(String lf, int lfn, MvxRecord startMatchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETGT(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETLL(int lfn, MvxRecord startKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETGT(int lfn, MvxRecord startKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETLL_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void setSelection(int lfn, String selection) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void SETGT_SCAN(String lf, int lfn, MvxRecord startMatchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean CHAIN(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean CHAIN(int lfn, MvxRecord matchKey, FieldSelection fs) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int TRY_CHAIN_LOCK(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READ(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READ(int lfn, FieldSelection fs) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READP(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READP(int lfn, FieldSelection fieldSelection) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READE(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean REDPE(int lfn, MvxRecord matchKey, FieldSelection fieldSelection) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean REDPE(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READ_LOCK(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int TRY_READ_LOCK(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READP_LOCK(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int TRY_READP_LOCK(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean READE_LOCK(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int TRY_READE_LOCK(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean REDPE_LOCK(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int TRY_REDPE_LOCK(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean UPDAT(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean UPDAT(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean EXISTSLL(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean EXISTSGT(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean EXISTS(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean WRITE(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean WRITE_CHK(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean DELET(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean DELET(int lfn, MvxRecord matchKey) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void DELET_ALL() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void UNLOCK(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void UNLOCK() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public byte[][] openQueryFile(MvxString rs, int lf, int oqfType) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean OQFMode() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void addSETxxWHERE(ISETxxWHERE c) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void setOvrDelay(int seconds) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void setOvrDelay(int lfn, int seconds) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void setTable(String new_table) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void clear() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void freeResources() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

}
