package tools.generator.db;

/**
 * The Java code emitter of GenMDB. Each getProcNN returns the text that GenMDB puts in place of the
 * tag %NN of the data or definition template in Interface (or of the old definition, for %37 and
 * %38). The procs read the current table's metadata through MetaData as (row, column).
 */
public class Format {

	/**
	 * The physical file being built, set by setCurrPFName before each table.
	 */
	public static String currPFName;

	private static String tableSpace;

	private static int tablePctFree;

	private static int indexPctFree;

	private static String defaultSchema;

	private static MDBLogg logg;

	public static void setLogg(MDBLogg inLogg) {
		logg = inLogg;
	}

	/**
	 * Must equal Constants.getVersion(), or GenMDB stops.
	 */
	public static String getVersion() {
		return "12.4.0";
	}

	/**
	 * Resets the numbering of generated variables; GenMDB calls it before each table.
	 */
	public static void clearVarNrs() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static void setCurrPFName(String pfName, String tabSpace, int tablePctFreeIn, int indexPctFreeIn, String defaultSchemaIn) {
		currPFName = pfName;
		tableSpace = tabSpace;
		tablePctFree = tablePctFreeIn;
		indexPctFree = indexPctFreeIn;
		defaultSchema = defaultSchemaIn;
	}

	/**
	 * The name of the generated class and file, without the "d" of the definition class.
	 */
	public static String getProc00(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc10(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc20(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc22(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc23(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc24(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc25(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc30(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc35(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc37(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc38(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc40(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc50(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc60(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc61(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc62(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc63(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc65(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc68(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc69(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc70(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc75(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc78(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc80(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc82(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc90(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc91(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc92(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc99(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc100(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc110(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc120(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc130(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc140(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc143(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc150(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc160(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc170(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc175(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc180(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc190(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc200(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc210(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc215(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc220(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc230(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc240(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc250(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc260(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc270(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc280(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc285(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc290(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc300(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getProc310(MetaData meta) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
