/*
 * Hashes and compares DBString keys for an MvxHashtable.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.DBString;
import mvx.util.MvxHashtable;

public final class QKeyHashCalculator implements MvxHashtable.IHashCalculator {
	
	final static int FNV_HASH_OFFSET = 0x811C9DC5;
	final static int FNV_HASH_MULTIPLIER = 6777619;

public int hashCode(Object keyObject) {  // FNV-style hash over the used part of the string


	DBString theString = (DBString)keyObject;

	// Only characters before the append position count, so an empty string hashes to
	// FNV_HASH_OFFSET; each character multiplies the running value, which wraps on int overflow,
	// then XORs in the char.
	int strLen = theString.getAppendPos();
	int hashValue = FNV_HASH_OFFSET;

	for( int idx = 0; idx < strLen; idx++ ) {
		char currentChar = theString.charAt( idx );
		hashValue = (hashValue * FNV_HASH_MULTIPLIER) ^ currentChar;
	}
	return hashValue;
}

public boolean equals(java.lang.Object key1, java.lang.Object key2) {
	return key1.equals(key2);
}

public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass("mvx.db.dal.pool.QKeyHashCalculator", version); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
