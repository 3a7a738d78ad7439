/*
 * Builds the texts of the FNDnnnn errors as strings, and every public method passes its id and a
 * sentence to msg. Arguments enter the sentence by string concatenation, so a null String shows as
 * "null" and a number shows in Java's decimal form. The ids are not consecutive. Several methods
 * take their arguments in another order than the sentence shows them.
 */
package mvx.runtime;

/**
 * The texts of the server's own errors (FNDnnnn), each with the values that tell the case.
 */
public class FNDMessage {

	/**
	 * Sets the "<id> <text>" layout for every message: msg("FND0053", "Connection is closed")
	 * returns "FND0053 Connection is closed".
	 */
	private static String msg(String id, String text) {
		return id + " " + text;
	}

	/**
	 * The capacity is printed as given, sign included: FND0001(-5) returns "FND0001 Illegal
	 * initial capacity: -5".
	 */
	public static String FND0001(int capacity) {
		return msg("FND0001", "Illegal initial capacity: " + capacity);
	}

	/**
	 * The float is printed by Java's float-to-string rule, so a NaN gives "NaN": FND0002(0f)
	 * returns "FND0002 Illegal load factor: 0.0".
	 */
	public static String FND0002(float loadFactor) {
		return msg("FND0002", "Illegal load factor: " + loadFactor);
	}

	/**
	 * The bounds are strings and are inserted without parsing: FND0003("9", "1", "8") ends in
	 * "Illegal number of partitions: 9, it must be between 1 and 8".
	 */
	public static String FND0003(String partitions, String min, String max) {
		return msg("FND0003", "Illegal number of partitions: " + partitions + ", it must be between " + min + " and " + max);
	}

	public static String FND0007() {
		return msg("FND0007", "Session level above 3 in the session id");
	}

	public static String FND0008() {
		return msg("FND0008", "Transaction disregarded by the transaction server");
	}

	public static String FND0009() {
		return msg("FND0009", "Transaction rolled back after a lock timeout or deadlock");
	}

	/**
	 * FND0010 and FND0011 both take the join file first and the table second, and name them in
	 * that order.
	 */
	public static String FND0010(String file, String inner) {
		return msg("FND0010", "Join file " + file + " read while its table " + inner + " has changes in the transaction cache");
	}

	public static String FND0011(String file, String inner) {
		return msg("FND0011", "Join file " + file + ": a cached change of table " + inner + " holds no record");
	}

	public static String FND0012() {
		return msg("FND0012", "Partial update needs a unique key");
	}

	/**
	 * FND0013 names the transaction that is still open, while FND0015 names the one that could not
	 * start.
	 */
	public static String FND0013(String transaction) {
		return msg("FND0013", "Cannot restart the transaction: transaction " + transaction + " is still open");
	}

	public static String FND0014() {
		return msg("FND0014", "No explicit transaction to end");
	}

	public static String FND0015(String name) {
		return msg("FND0015", "Cannot start transaction " + name + ": another transaction is open");
	}

	/**
	 * The message follows the colon unchanged, so a null message gives "FND0016 Transaction
	 * failed: null".
	 */
	public static String FND0016(String message) {
		return msg("FND0016", "Transaction failed: " + message);
	}

	public static String FND0017() {
		return msg("FND0017", "Transaction server not responding");
	}

	/**
	 * The dump goes at the end as one piece, and any line breaks it holds stay in the result.
	 */
	public static String FND0018(String dump) {
		return msg("FND0018", "Transaction server connection failed: " + dump);
	}

	public static String FND0019() {
		return msg("FND0019", "Cache key is immutable");
	}

	public static String FND0020() {
		return msg("FND0020", "Release of a cache token that was never taken");
	}

	public static String FND0021() {
		return msg("FND0021", "RAM record index out of bounds");
	}

	public static String FND0022() {
		return msg("FND0022", "RAM record format mismatch: the new record has another length");
	}

	/**
	 * FND0026("NAME", "T1") returns "FND0026 Column NAME not found in T1".
	 */
	public static String FND0026(String column, String table) {
		return msg("FND0026", "Column " + column + " not found in " + table);
	}

	public static String FND0027() {
		return msg("FND0027", "Update without a key needs a record read with lock first");
	}

	/**
	 * FND0028("F1", "disk full") returns "FND0028 Write to F1 failed: disk full".
	 */
	public static String FND0028(String file, String message) {
		return msg("FND0028", "Write to " + file + " failed: " + message);
	}

	public static String FND0029() {
		return msg("FND0029", "Delete without a key needs a record read with lock first");
	}

	public static String FND0030() {
		return msg("FND0030", "Aggregate on a join file or a file with changes in the open transaction");
	}

	public static String FND0031() {
		return msg("FND0031", "Unknown record access operation");
	}

	public static String FND0032(String mdb) {
		return msg("FND0032", "File " + mdb + " has no MOP format");
	}

	public static String FND0033() {
		return msg("FND0033", "Field read failed");
	}

	public static String FND0036(String message) {
		return msg("FND0036", "Database access failed: " + message);
	}

	public static String FND0037(String error) {
		return msg("FND0037", "Database metadata not available: " + error);
	}

	/**
	 * FND0038 to FND0047 join schema and table with a dot and no spaces, so FND0040("S", "T")
	 * returns "FND0040 Cannot read the columns of S.T".
	 */
	public static String FND0038(String schema) {
		return msg("FND0038", "Cannot read the tables of schema " + schema);
	}

	public static String FND0039() {
		return msg("FND0039", "Cannot read the schemas");
	}

	public static String FND0040(String schema, String table) {
		return msg("FND0040", "Cannot read the columns of " + schema + "." + table);
	}

	public static String FND0041(String schema) {
		return msg("FND0041", "Cannot read the views of schema " + schema);
	}

	public static String FND0042(String schema, String table) {
		return msg("FND0042", "Cannot read the indexes of " + schema + "." + table);
	}

	public static String FND0043(String schema, String table) {
		return msg("FND0043", "Cannot read the primary key of " + schema + "." + table);
	}

	public static String FND0044(String schema, String table) {
		return msg("FND0044", "Cannot read the index list of " + schema + "." + table);
	}

	/**
	 * The index is shown before the table, although the table comes first among the parameters:
	 * FND0045("S", "T", "IS", "I") returns "FND0045 Cannot read index IS.I of S.T". FND0046 uses
	 * the same order.
	 */
	public static String FND0045(String schema, String table, String indexSchema, String index) {
		return msg("FND0045", "Cannot read index " + indexSchema + "." + index + " of " + schema + "." + table);
	}

	public static String FND0046(String schema, String table, String indexSchema, String index) {
		return msg("FND0046", "Cannot read the keys of index " + indexSchema + "." + index + " of " + schema + "." + table);
	}

	public static String FND0047(String schema, String table) {
		return msg("FND0047", "Cannot read the keys of " + schema + "." + table);
	}

	public static String FND0048(String sql) {
		return msg("FND0048", "Statement failed: " + sql);
	}

	public static String FND0049(String index) {
		return msg("FND0049", "No logical file for index " + index);
	}

	/**
	 * The address is the second parameter but comes first in the text: FND0052("reset", "h1")
	 * returns "FND0052 Client h1 lost: reset".
	 */
	public static String FND0052(String message, String address) {
		return msg("FND0052", "Client " + address + " lost: " + message);
	}

	public static String FND0053() {
		return msg("FND0053", "Connection is closed");
	}

	public static String FND0054(String address) {
		return msg("FND0054", "Handshake failed for incoming connection from " + address);
	}

	/**
	 * The range is printed as given and not checked: FND0055(5000, 5009) returns "FND0055 No free
	 * port between 5000 and 5009".
	 */
	public static String FND0055(int from, int to) {
		return msg("FND0055", "No free port between " + from + " and " + to);
	}

	/**
	 * Address and port are joined by a colon: FND0063("h1", 8080) returns "FND0063 Cannot connect
	 * to h1:8080".
	 */
	public static String FND0063(String address, int port) {
		return msg("FND0063", "Cannot connect to " + address + ":" + port);
	}

	/**
	 * FND0065 to FND0069 each append the whole uri or query after the colon, so the text shows the
	 * input that was rejected.
	 */
	public static String FND0065(String uri) {
		return msg("FND0065", "Unsupported LDAP URL scheme: " + uri);
	}

	public static String FND0066(String query) {
		return msg("FND0066", "LDAP URL query names no attribute: " + query);
	}

	public static String FND0067(String query) {
		return msg("FND0067", "LDAP URL query lacks '?' after the attribute: " + query);
	}

	public static String FND0068(String query) {
		return msg("FND0068", "LDAP URL query has an unknown scope: " + query);
	}

	public static String FND0069(String query) {
		return msg("FND0069", "LDAP URL query lacks '?' after the scope: " + query);
	}

	public static String FND0075() {
		return msg("FND0075", "Message number missing for MNS920");
	}

	/**
	 * A char is concatenated as its character, not its code: FND0076('B', 'A') returns "FND0076
	 * Panel B shown where panel A was expected". FND0081 builds the same sentence and differs only
	 * in its id.
	 */
	public static String FND0076(char panel, char expected) {
		return msg("FND0076", "Panel " + panel + " shown where panel " + expected + " was expected");
	}

	public static String FND0077(String format) {
		return msg("FND0077", "Record format " + format + " not received");
	}

	public static String FND0078(String message) {
		return msg("FND0078", "Program error: " + message);
	}

	public static String FND0079() {
		return msg("FND0079", "No program to run");
	}

	public static String FND0080(char panel) {
		return msg("FND0080", "Panel " + panel + " shown over and over");
	}

	public static String FND0081(char panel, char expected) {
		return msg("FND0081", "Panel " + panel + " shown where panel " + expected + " was expected");
	}

	public static String FND0082() {
		return msg("FND0082", "Cannot return data to the BCI client");
	}

	public static String FND0083() {
		return msg("FND0083", "Simulation library given without a simulation version");
	}

	/**
	 * FND0084(12) returns "FND0084 End of stream after 12 bytes".
	 */
	public static String FND0084(int read) {
		return msg("FND0084", "End of stream after " + read + " bytes");
	}

	public static String FND0085() {
		return msg("FND0085", "String too long for UTF format");
	}

	public static String FND0086() {
		return msg("FND0086", "Job ended by user");
	}

	public static String FND0087(String name, String error) {
		return msg("FND0087", "Cannot create program " + name + ": " + error);
	}

	public static String FND0089() {
		return msg("FND0089", "MUX connection refused by the peer");
	}

	public static String FND0090(String service) {
		return msg("FND0090", "MUX service " + service + " not available");
	}

	public static String FND0091() {
		return msg("FND0091", "MUX pipe closed");
	}

	public static String FND0092() {
		return msg("FND0092", "MUX buffer queue full");
	}

	public static String FND0093() {
		return msg("FND0093", "Program names cannot be qualified");
	}

	/**
	 * A newline separates the sentence from the hints, so the hints start on a line of their own
	 * and keep their own line breaks.
	 */
	public static String FND0094(String hints) {
		return msg("FND0094", "Cannot open the file:\n" + hints);
	}

	public static String FND0095(String name, String error) {
		return msg("FND0095", "Cannot load file " + name + ": " + error);
	}

	public static String FND0096(String transaction, String method) {
		return msg("FND0096", "Transaction " + transaction + " has no method " + method);
	}

	public static String FND0097(String transaction) {
		return msg("FND0097", "Transaction " + transaction + " cannot be called");
	}

	public static String FND0098() {
		return msg("FND0098", "Transaction failed");
	}

	public static String FND0099() {
		return msg("FND0099", "No transaction to abort");
	}

	public static String FND0100() {
		return msg("FND0100", "Transaction aborted");
	}

	/**
	 * FND0101(2, "P", 3, "C") returns "FND0101 Lock count mismatch: 2 when calling P, 3 when
	 * returning to C".
	 */
	public static String FND0101(int lockCount, String program, int lockCountAfter, String caller) {
		return msg("FND0101", "Lock count mismatch: " + lockCount + " when calling " + program + ", " + lockCountAfter + " when returning to " + caller);
	}

	public static String FND0102(String className, String error) {
		return msg("FND0102", "No fields in class " + className + ": " + error);
	}

	/**
	 * FND0103 and FND0104 take field, class and error in that order, and differ only in the verb,
	 * save or restore.
	 */
	public static String FND0103(String field, String className, String error) {
		return msg("FND0103", "Cannot save field " + field + " of class " + className + ": " + error);
	}

	public static String FND0104(String field, String className, String error) {
		return msg("FND0104", "Cannot restore field " + field + " of class " + className + ": " + error);
	}

	public static String FND0105(String message) {
		return msg("FND0105", "Dump requested: " + message);
	}

	public static String FND0115(String printerFile) {
		return msg("FND0115", "No free stream for printer file " + printerFile);
	}

	/**
	 * The status is the first parameter but comes after the stream file in the text:
	 * FND0116("DEL", "S1") returns "FND0116 Stream file S1 has status DEL, not PND or SAV".
	 */
	public static String FND0116(String status, String streamFile) {
		return msg("FND0116", "Stream file " + streamFile + " has status " + status + ", not PND or SAV");
	}

	public static String FND0117(String streamFile) {
		return msg("FND0117", "Stream file " + streamFile + " not found or locked");
	}

	public static String FND0118(String path) {
		return msg("FND0118", "Cannot open stream file " + path);
	}

	public static String FND0119(String directory) {
		return msg("FND0119", "Cannot create output directory in " + directory);
	}

	public static String FND0120(String streamFile) {
		return msg("FND0120", "Cannot write stream file " + streamFile);
	}

	public static String FND0128() {
		return msg("FND0128", "Record level access library not loaded");
	}

	public static String FND0129(String caller, String program) {
		return msg("FND0129", "Parameters from " + caller + " do not fit program " + program);
	}

	/**
	 * The parameters are error, length, file, while the text shows file, length, error:
	 * FND0130("busy", 80, "F") returns "FND0130 Cannot open file F with record length 80: busy".
	 */
	public static String FND0130(String error, int recordLength, String file) {
		return msg("FND0130", "Cannot open file " + file + " with record length " + recordLength + ": " + error);
	}

	public static String FND0131(String setting) {
		return msg("FND0131", "Setting " + setting + " is not valid");
	}

	public static String FND0132(String address) {
		return msg("FND0132", "Handshake failed for outgoing connection to " + address);
	}

	public static String FND0133() {
		return msg("FND0133", "MI client closed the connection");
	}

	public static String FND0134() {
		return msg("FND0134", "MI data cannot be decompressed");
	}

	public static String FND0135(String file) {
		return msg("FND0135", "Aggregate not allowed on file " + file);
	}

	/**
	 * The kind goes before the word file: FND0136("join", "F") returns "FND0136 Aggregate not
	 * allowed on join file F". FND0135 has the same sentence without a kind.
	 */
	public static String FND0136(String file, String kind) {
		return msg("FND0136", "Aggregate not allowed on " + kind + " file " + file);
	}

	public static String FND0137(String field, String file) {
		return msg("FND0137", "Field " + field + " not found in " + file);
	}

	/**
	 * With no parameters the text is fixed: "FND0139 Closing the print files failed".
	 */
	public static String FND0139() {
		return msg("FND0139", "Closing the print files failed");
	}
}
