package tools.generator.db;

import java.util.ArrayList;

/**
 * The Java code emitter of GenMDB. Each getProcNN returns the text that GenMDB puts in place of the
 * tag %NN of the data or definition template in Interface (or of the old definition, for %37 and
 * %38). The procs read the current table's metadata through MetaData as (row, column).
 * <p>
 * The classes have the shape that mvx.db.common.GenericMDB and GenericDef take (see
 * mvx.db.dta.CJBCTL and mvx.db.def.dCJBCTL): the record class mvx.db.dta.&lt;TABLE&gt; holds a
 * record buffer per record format, a Java field per column with its getter and setter, and
 * setContents, getContents, getKeyRec and clear; the definition mvx.db.def.d&lt;TABLE&gt; holds the
 * static arrays of GenericDef.init (fields, names, keys, pos, lfNames, select/omit criteria).
 * <p>
 * Java types by JAVATYPE of the field metadata: C char (alpha of length 1), S MvxString (longer
 * alpha), I int (fewer than 10 digits), L long, D double (decimals, or more than 18 digits), V
 * byte[] (varchar, a blob of the record with its 4-byte length). The data template has no tags
 * %100 to %143, %220 and %310: procs 99, 215 and 300 put them into the text.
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

	/**
	 * The table being built as the procs emit it, worked out by the first proc GenMDB calls for
	 * the table: the field numbers that keys and select/omit criteria refer to, and the rest.
	 */
	private static Layout layout;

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
		layout = null;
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
		return currPFName;
	}

	// ------------------------------------------------------------------ the definition class

	/** Package of the definition. */
	public static String getProc10(MetaData meta) {
		return "package mvx.db.def;\n\n";
	}

	/** Imports of the definition. */
	public static String getProc20(MetaData meta) {
		return "import mvx.db.common.GenericDef;\n\n";
	}

	/**
	 * Tags %22, %24, %25 and %30 lie between the imports and the class comment of the
	 * definition; the definition needs nothing there.
	 */
	public static String getProc22(MetaData meta) {
		return "";
	}

	/** In the constructor: the unique logical files, when they are not lf 0 alone. */
	public static String getProc23(MetaData meta) {
		Layout t = layout(meta);
		boolean lf0Only = t.unique.length > 0 && t.unique[0];
		for (int lf = 1; lf < t.unique.length; lf++)
			lf0Only &= !t.unique[lf];
		if (lf0Only)
			return "";
		StringBuffer sb = new StringBuffer("\t\tunique = new boolean[] {");
		for (int lf = 0; lf < t.unique.length; lf++)
			sb.append(lf == 0 ? " " : ", ").append(t.unique[lf]);
		return sb.append(" };\n").toString();
	}

	/** See getProc22. */
	public static String getProc24(MetaData meta) {
		return "";
	}

	/** See getProc22. */
	public static String getProc25(MetaData meta) {
		return "";
	}

	/** See getProc22. */
	public static String getProc30(MetaData meta) {
		return "";
	}

	/** The class declaration of the definition. */
	public static String getProc35(MetaData meta) {
		return "public class d" + getProc00(meta) + " extends GenericDef {\n\n";
	}

	/**
	 * Before the constructor of an old definition (kept in mvx.dbo.def when -old is given).
	 */
	public static String getProc37(MetaData meta) {
		return "\t/** The definition of " + getProc00(meta) + " before GenMDB " + Constants.versionString
			+ " generated mvx.db.def.d" + getProc00(meta) + " anew. */";
	}

	/** After the init call of the constructor of an old definition. */
	public static String getProc38(MetaData meta) {
		return "\t\t// kept as mvx.dbo.def.d" + getProc00(meta) + "; the current one is mvx.db.def.d" + getProc00(meta);
	}

	/** The type bits of the field codes. */
	public static String getProc40(MetaData meta) {
		String s = "\tprivate static final long D = (long) TYPE_DECIMAL << 40;\n\n";
		if (!layout(meta).vars('V').isEmpty())
			s += "\tprivate static final long B = (long) TYPE_BLOB << 40;\n\n";
		return s;
	}

	/** fields[rf][f]: the length of a char field, D or B with the length (and decimals) else. */
	public static String getProc50(MetaData meta) {
		Layout t = layout(meta);
		StringBuffer sb = new StringBuffer("\tpublic static long[][] fields = {");
		for (int rf = 0; rf < t.rfs.length; rf++) {
			sb.append(rf == 0 ? " {" : ", {");
			for (int f = 0; f < t.rfs[rf].size(); f++) {
				Field fd = t.field(rf, f);
				sb.append(f == 0 ? " " : ", ");
				if (fd.kind == 'V')
					sb.append("B | ");
				else if (fd.numeric())
					sb.append("D | ");
				if (fd.decimals > 0)
					sb.append(fd.decimals).append("L << 32 | ");
				sb.append(fd.length);
			}
			sb.append(" }");
		}
		return sb.append(" };\n\n").toString();
	}

	/** keys[lf]: the field numbers of the key fields, with KEY_DESCENDING when descending. */
	public static String getProc60(MetaData meta) {
		Layout t = layout(meta);
		StringBuffer sb = new StringBuffer("\tpublic static int[][] keys = {");
		for (int lf = 0; lf < t.keys.length; lf++) {
			sb.append(lf == 0 ? " {" : ", {");
			for (int k = 0; k < t.keys[lf].length; k++) {
				sb.append(k == 0 ? " " : ", ").append(t.keys[lf][k] & 0xFFFF);
				if ((t.keys[lf][k] & DESCENDING) != 0)
					sb.append(" | KEY_DESCENDING");
			}
			sb.append(" }");
		}
		return sb.append(" };\n\n").toString();
	}

	/** pos[lf]: the record format of each logical file. */
	public static String getProc61(MetaData meta) {
		return "\tpublic static int[] pos = {" + list(layout(meta).pos) + " };\n\n";
	}

	/** The logical file names. */
	public static String getProc62(MetaData meta) {
		return "\tpublic static String[] lfNames = {" + list(layout(meta).lfs) + " };\n\n";
	}

	/** The select/omit criteria of the logical files, when there are any. */
	public static String getProc63(MetaData meta) {
		Layout t = layout(meta);
		if (t.selectOmits == null)
			return "";
		StringBuffer so = new StringBuffer("\tpublic static int[][] selectOmits = {");
		StringBuffer values = new StringBuffer("\tpublic static String[][] selectOmitValues = {");
		for (int lf = 0; lf < t.lfs.length; lf++) {
			String sep = lf == 0 ? " " : ", ";
			so.append(sep);
			values.append(sep);
			if (t.selectOmits[lf].isEmpty()) {
				so.append("null");
				values.append("null");
				continue;
			}
			so.append('{');
			values.append('{');
			for (int i = 0; i < t.selectOmits[lf].size(); i++) {
				String[] c = (String[]) t.selectOmits[lf].get(i);
				so.append(i == 0 ? " " : ", ").append(c[0]);
				values.append(i == 0 ? " " : ", ").append(c[1]);
			}
			so.append(" }");
			values.append(" }");
		}
		return so + " };\n\n" + values + " };\n\n";
	}

	/** The constructor of the definition. */
	public static String getProc65(MetaData meta) {
		return "\tpublic d" + getProc00(meta) + "() {\n";
	}

	/** The init call. */
	public static String getProc68(MetaData meta) {
		Layout t = layout(meta);
		return "\t\tinit(fields, names, null, keys, null, pos, lfNames, "
			+ (t.selectOmits == null ? "null, null" : "selectOmits, selectOmitValues") + ", " + t.RR
			+ ", false);\n";
	}

	/** names[rf][f]: the field names. */
	public static String getProc69(MetaData meta) {
		Layout t = layout(meta);
		StringBuffer sb = new StringBuffer("\tpublic static String[][] names = {");
		for (int rf = 0; rf < t.rfs.length; rf++) {
			sb.append(rf == 0 ? " {" : ", {");
			for (int f = 0; f < t.rfs[rf].size(); f++)
				sb.append(f == 0 ? " " : ", ").append(literal(t.field(rf, f).name));
			sb.append(" }");
		}
		return sb.append(" };\n\n").toString();
	}

	/**
	 * In the constructor: the tables and join conditions of join files, and the tables and key
	 * names of the record formats of a file with several.
	 */
	public static String getProc75(MetaData meta) {
		Layout t = layout(meta);
		StringBuffer sb = new StringBuffer();
		if (t.joinTables != null)
			sb.append("\t\tjoinTables = new String[][] {").append(list(t.joinTables)).append(" };\n")
				.append("\t\tfieldTables = new String[][] {").append(list(t.fieldTables)).append(" };\n")
				.append("\t\tjoinConditions = new String[] {").append(list(t.joinConditions)).append(" };\n");
		if (t.multiFormat) {
			sb.append("\t\tinnerTables = new String[] {").append(list(t.rfFiles)).append(" };\n");
			sb.append("\t\trfKeyNames = new String[][][] {");
			for (int lf = 0; lf < t.rfKeyNames.length; lf++)
				sb.append(lf == 0 ? " {" : ", {").append(list(t.rfKeyNames[lf])).append(" }");
			sb.append(" };\n");
		}
		return sb.toString();
	}

	/** The end of the constructor. */
	public static String getProc78(MetaData meta) {
		return "\t}\n\n";
	}

	/** In the constructor: the file description, when the version has one. */
	public static String getProc82(MetaData meta) {
		String d = layout(meta).description;
		return d == null ? "" : "\t\tfileDescription = " + literal(d) + ";\n";
	}

	// ------------------------------------------------------------------ both classes

	/** The start of the class comment of both classes. */
	public static String getProc90(MetaData meta) {
		String d = layout(meta).description;
		return "/**\n * Table " + getProc00(meta) + (d == null ? "" : ": " + d.replaceAll("\\*/", "* /")) + ".\n";
	}

	/** The class comment of the definition goes on. */
	public static String getProc91(MetaData meta) {
		return " * <p>\n * The description of the record class mvx.db.dta." + getProc00(meta)
			+ ": record formats, fields, logical\n * files and keys, as GenericDef.init takes them.\n";
	}

	/** The end of the class comment of both classes. */
	public static String getProc92(MetaData meta) {
		return " */\n";
	}

	// ------------------------------------------------------------------ the record class

	/** Package of the record class. */
	public static String getProc70(MetaData meta) {
		return "package mvx.db.dta;\n\n";
	}

	/** Imports of the record class. */
	public static String getProc80(MetaData meta) {
		return (layout(meta).vars('V').isEmpty() ? "" : "import java.util.Arrays;\n\n")
			+ "import mvx.db.common.GenericDef;\nimport mvx.db.common.GenericMDB;\nimport mvx.util.MvxRecord;\n"
			+ "import mvx.util.MvxString;\n\n";
	}

	/** The class declaration, followed by the tags of its first members. */
	public static String getProc99(MetaData meta) {
		return "public class " + getProc00(meta) + " extends GenericMDB {\n\n%100%110%120%130%140%143";
	}

	/** A record buffer per record format (and the record format of each lf, when several). */
	public static String getProc100(MetaData meta) {
		Layout t = layout(meta);
		StringBuffer sb = new StringBuffer("\tprivate MvxRecord[] records = {");
		for (int rf = 0; rf < t.rfs.length; rf++) {
			int size = 0;
			for (int f = 0; f < t.rfs[rf].size(); f++)
				size += t.field(rf, f).byteLength();
			sb.append(rf == 0 ? " " : ", ").append("new MvxRecord(").append(size).append(')');
		}
		sb.append(" };\n\n");
		if (t.rfs.length > 1)
			sb.append("\tprivate static final int[] pos = {").append(list(t.pos)).append(" };\n\n");
		return sb.toString();
	}

	/** The MvxString fields. */
	public static String getProc110(MetaData meta) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars('S');
		for (int i = 0; i < v.size(); i++) {
			Field f = (Field) v.get(i);
			sb.append("\tprivate MvxString ").append(f.var).append(" = new MvxString(").append(f.length).append(");\n\n");
		}
		return sb.toString();
	}

	/** The char fields. */
	public static String getProc120(MetaData meta) {
		return declarations(meta, 'C');
	}

	/** The int, long and double fields. */
	public static String getProc130(MetaData meta) {
		return declarations(meta, 'I') + declarations(meta, 'L') + declarations(meta, 'D');
	}

	/** The byte[] (varchar) fields. */
	public static String getProc140(MetaData meta) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars('V');
		for (int i = 0; i < v.size(); i++) {
			Field f = (Field) v.get(i);
			sb.append("\tprivate byte[] ").append(f.var).append(" = new byte[").append(f.length).append("];\n\n");
		}
		return sb.toString();
	}

	/**
	 * The constructor: init with the table of each lf, the lf names, the record format of each lf,
	 * the records, the pool of the definition (when pooling) and RR, then clear.
	 */
	public static String getProc143(MetaData meta) {
		Layout t = layout(meta);
		String[] tables = new String[t.lfs.length];
		for (int lf = 0; lf < tables.length; lf++)
			tables[lf] = getProc00(meta);
		return "\tpublic " + getProc00(meta) + "() {\n\t\tinit(new String[] {" + list(tables) + " }, new String[] {"
			+ list(t.lfs) + " }, " + (t.rfs.length > 1 ? "pos" : "new int[] {" + list(t.pos) + " }") + ", records,\n\t\t\t"
			+ (Constants.temp_POOLING ? "getDefinition().getPool(), " : "") + t.RR + ");\n\t\tclear();\n\t}\n\n";
	}

	/** Getters and setters of the MvxString fields; setXXXX gives the field to fill. */
	public static String getProc150(MetaData meta) {
		return accessors(meta, 'S', "MvxString");
	}

	/** Getters and setters of the char fields. */
	public static String getProc160(MetaData meta) {
		return accessors(meta, 'C', "char");
	}

	/** Getters and setters of the int fields. */
	public static String getProc170(MetaData meta) {
		return accessors(meta, 'I', "int");
	}

	/** Getters and setters of the long fields. */
	public static String getProc175(MetaData meta) {
		return accessors(meta, 'L', "long");
	}

	/** Getters and setters of the double fields. */
	public static String getProc180(MetaData meta) {
		return accessors(meta, 'D', "double");
	}

	/** Getters and setters of the byte[] fields; setXXXX gives the field to fill. */
	public static String getProc190(MetaData meta) {
		return accessors(meta, 'V', "byte[]");
	}

	/** getRGDT and getRGTM (which GenericMDB declares) for a table without such int fields. */
	public static String getProc200(MetaData meta) {
		StringBuffer sb = new StringBuffer();
		String[] names = { "RGDT", "RGTM" };
		for (int i = 0; i < names.length; i++)
			if (layout(meta).var(names[i]) == null || layout(meta).var(names[i]).kind != Constants.INTEGER)
				sb.append("\tpublic int get").append(names[i]).append("() {\n\t\treturn 0;\n\t}\n\n");
		return sb.toString();
	}

	/** setContents: the record of the lf, into which mr is copied. */
	public static String getProc210(MetaData meta) {
		return "\tpublic void setContents(MvxRecord mr, int lfn) {\n" + record(meta)
			+ "\t\tif (mr != r)\n\t\t\tSystem.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.length(), r.buffer.length));\n"
			+ "\t\tr.reset();\n";
	}

	/** setContents: the fields read from the record, followed by the tag of its end. */
	public static String getProc215(MetaData meta) {
		return byFormat(meta, true) + "%220";
	}

	/** The end of setContents. */
	public static String getProc220(MetaData meta) {
		return "\t}\n\n";
	}

	/** getContents: the record of the lf. */
	public static String getProc230(MetaData meta) {
		return "\tpublic MvxRecord getContents(int lfn) {\n" + record(meta) + "\t\tr.reset();\n";
	}

	/** getContents: the fields written into the record. */
	public static String getProc240(MetaData meta) {
		return byFormat(meta, false);
	}

	/** The end of getContents. */
	public static String getProc250(MetaData meta) {
		return "\t\treturn r;\n\t}\n\n";
	}

	/** getKeyRec by lf name. */
	public static String getProc260(MetaData meta) {
		return "\tpublic MvxRecord getKeyRec(String lf, int noKeys) {\n\t\treturn getKeyRec(getLFNumber(lf), noKeys);\n\t}\n\n";
	}

	/** getKeyRec by lf number: the key fields taken from the record as the definition places them. */
	public static String getProc270(MetaData meta) {
		return "\t/** The first noKeys key fields of lf (all when 0). */\n"
			+ "\tpublic MvxRecord getKeyRec(int lfn, int noKeys) {\n"
			+ "\t\tGenericDef def = getDefinition();\n"
			+ "\t\tif (noKeys == 0)\n\t\t\tnoKeys = def.getNrOfKeysInLF(lfn);\n"
			+ "\t\tMvxRecord key = new MvxRecord(def.getKeyNrOfBytes(lfn, noKeys));\n"
			+ "\t\tdef.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);\n"
			+ "\t\treturn key;\n\t}\n\n";
	}

	/** The start of clear. */
	public static String getProc280(MetaData meta) {
		return "\tpublic void clear() {\n\t\tsuper.clear();\n";
	}

	/** clear: the alpha fields get blanks. */
	public static String getProc285(MetaData meta) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars;
		for (int i = 0; i < v.size(); i++) {
			Field f = (Field) v.get(i);
			if (f.kind == 'S')
				sb.append("\t\t").append(f.var).append(".clear();\n");
			else if (f.kind == 'C')
				sb.append("\t\t").append(f.var).append(" = ' ';\n");
		}
		return sb.toString();
	}

	/** clear: the numeric fields get 0. */
	public static String getProc290(MetaData meta) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars;
		for (int i = 0; i < v.size(); i++) {
			Field f = (Field) v.get(i);
			if (f.numeric())
				sb.append("\t\t").append(f.var).append(" = 0;\n");
		}
		return sb.toString();
	}

	/** clear: the byte[] fields get zeros; followed by the tag of the end of clear. */
	public static String getProc300(MetaData meta) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars('V');
		for (int i = 0; i < v.size(); i++)
			sb.append("\t\tArrays.fill(").append(((Field) v.get(i)).var).append(", (byte) 0);\n");
		return sb.append("%310").toString();
	}

	/** The end of clear. */
	public static String getProc310(MetaData meta) {
		return "\t}\n\n";
	}

	// ------------------------------------------------------------------ emitting helpers

	private static String declarations(MetaData meta, char kind) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars(kind);
		for (int i = 0; i < v.size(); i++)
			sb.append("\tprivate ").append(javaType(kind)).append(' ').append(((Field) v.get(i)).var).append(";\n\n");
		return sb.toString();
	}

	private static String accessors(MetaData meta, char kind, String type) {
		StringBuffer sb = new StringBuffer();
		ArrayList v = layout(meta).vars(kind);
		for (int i = 0; i < v.size(); i++) {
			String var = ((Field) v.get(i)).var;
			sb.append("\tpublic ").append(type).append(" get").append(var).append("() {\n\t\treturn ").append(var)
				.append(";\n\t}\n\n");
			if (kind == 'S' || kind == 'V')
				sb.append("\tpublic ").append(type).append(" set").append(var).append("() {\n\t\treturn ").append(var)
					.append(";\n\t}\n\n");
			else
				sb.append("\tpublic void set").append(var).append('(').append(type).append(" value) {\n\t\t").append(var)
					.append(" = value;\n\t}\n\n");
		}
		return sb.toString();
	}

	/** The local r: the record of lf lfn (of its record format when there are several). */
	private static String record(MetaData meta) {
		if (layout(meta).rfs.length == 1)
			return "\t\tMvxRecord r = records[0];\n";
		return "\t\tint rf = lfn < 0 || lfn >= pos.length ? 0 : pos[lfn];\n\t\tMvxRecord r = records[rf];\n";
	}

	/** The fields read from (get) or written to r, by record format when there are several. */
	private static String byFormat(MetaData meta, boolean get) {
		Layout t = layout(meta);
		if (t.rfs.length == 1)
			return transfers(t.rfs[0], get, "\t\t");
		StringBuffer sb = new StringBuffer();
		for (int rf = 0; rf < t.rfs.length; rf++) {
			sb.append(rf == 0 ? "\t\tif (rf == 0) {\n" : "\t\t} else if (rf == " + rf + ") {\n");
			sb.append(transfers(t.rfs[rf], get, "\t\t\t"));
		}
		return sb.append("\t\t}\n").toString();
	}

	private static String transfers(ArrayList fields, boolean get, String indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			sb.append(indent);
			String len = f.decimals > 0 || f.kind == 'D' ? f.length + ", " + f.decimals : "" + f.length;
			switch (f.kind) {
			case 'S':
				sb.append(get ? "r.getString(" + f.var + ")" : "r.set(" + f.var + ")");
				break;
			case 'C':
				sb.append(get ? f.var + " = r.getChar()" : "r.set(" + f.var + ")");
				break;
			case 'V':
				sb.append(get ? "r.getBinary(" + f.var + ")" : "r.set(" + f.var + ")");
				break;
			default:
				String read = f.kind == 'I' ? "getInt" : f.kind == 'L' ? "getLong" : "getDouble";
				sb.append(get ? f.var + " = r." + read + "(" + len + ")" : "r.set(" + f.var + ", " + len + ")");
			}
			sb.append(";\n");
		}
		return sb.toString();
	}

	private static String javaType(char kind) {
		switch (kind) {
		case 'C':
			return "char";
		case 'I':
			return "int";
		case 'L':
			return "long";
		case 'D':
			return "double";
		case 'V':
			return "byte[]";
		default:
			return "MvxString";
		}
	}

	/** ", "-separated literals of the strings (null for null), each after a blank. */
	private static String list(String[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? " " : ", ").append(values[i] == null ? "null" : literal(values[i]));
		return sb.toString();
	}

	private static String list(int[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? " " : ", ").append(values[i]);
		return sb.toString();
	}

	/** One "{ ... }" per row, null for a null row. */
	private static String list(String[][] rows) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.length; i++)
			sb.append(i == 0 ? " " : ", ").append(rows[i] == null ? "null" : "{" + list(rows[i]) + " }");
		return sb.toString();
	}

	private static String literal(String s) {
		return "\"" + s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + "\"";
	}

	// ------------------------------------------------------------------ the table

	private static final int DESCENDING = 0x10000;

	/** A field of a record format, from its row of the field metadata. */
	private static class Field {
		String name;
		String var;
		char kind;
		int length;
		int decimals;
		String file;

		Field(String[] row) {
			name = row[Constants.colDHFLDI];
			var = row[Constants.colFLDISuffix] == null ? name : row[Constants.colFLDISuffix];
			kind = row[Constants.JAVATYPE] == null ? Constants.NOTYPE : row[Constants.JAVATYPE].charAt(0);
			file = row[Constants.colDHRFIL];
			if (kind == Constants.CHAR || kind == Constants.STRING)
				length = number(row[Constants.colDHFLDB]);
			else if (kind == Constants.VARCHAR)
				length = number(row[Constants.colDHFLDB]) + Constants.NROF_BYTES_IN_BLOBLEN;
			else {
				length = number(row[Constants.colDHFLDD]);
				decimals = number(row[Constants.colDHFLDP]);
			}
		}

		boolean numeric() {
			return kind == Constants.INTEGER || kind == Constants.LONG || kind == Constants.DOUBLE;
		}

		/** As GenericDef lays it out: 2 bytes a char, packed decimal, blob bytes. */
		int byteLength() {
			return numeric() ? length / 2 + 1 : kind == Constants.VARCHAR ? length : 2 * length;
		}
	}

	/** The table as the procs emit it. */
	private static class Layout {
		String description;
		/** The fields of each record format. */
		ArrayList[] rfs;
		/** The file of each record format. */
		String[] rfFiles;
		boolean multiFormat;
		/** The Java fields of all record formats, each once. */
		ArrayList vars = new ArrayList();
		String[] lfs;
		int[] pos;
		int[][] keys;
		boolean[] unique;
		/** Per lf: { code, value literal } of each criterion; null when no lf has any. */
		ArrayList[] selectOmits;
		boolean RR;
		String[][] joinTables;
		String[][] fieldTables;
		/** Per lf: the condition joining its tables, FILE.FIELD = FILE.FIELD AND ... */
		String[] joinConditions;
		String[][][] rfKeyNames;

		Field field(int rf, int f) {
			return (Field) rfs[rf].get(f);
		}

		ArrayList vars(char kind) {
			ArrayList v = new ArrayList();
			for (int i = 0; i < vars.size(); i++)
				if (((Field) vars.get(i)).kind == kind)
					v.add(vars.get(i));
			return v;
		}

		Field var(String var) {
			for (int i = 0; i < vars.size(); i++)
				if (((Field) vars.get(i)).var.equals(var))
					return (Field) vars.get(i);
			return null;
		}

		/** The number of the field called name in record format rf, -1 when there is none. */
		int index(int rf, String name) {
			for (int f = 0; f < rfs[rf].size(); f++)
				if (field(rf, f).name.equals(name))
					return f;
			return -1;
		}
	}

	/** The layout of the current table, worked out from meta on first use after clearVarNrs. */
	private static Layout layout(MetaData meta) {
		if (layout != null)
			return layout;
		Layout t = new Layout();
		if (Constants.fileDescription) {
			String[] typeDescription = meta.getFileTypeDescription();
			String d = typeDescription[1];
			// The text of a source member starts with the file type ("MF Item master").
			if (d != null && typeDescription[0] != null && d.startsWith(typeDescription[0]))
				d = d.substring(typeDescription[0].length());
			if (d != null && d.trim().length() > 0)
				t.description = d.trim();
		}

		// Record formats: the files of a multi-format file follow each other in the field rows;
		// otherwise the physical file, then each join file, as the metadata splits them.
		ArrayList rfs = new ArrayList();
		ArrayList files = new ArrayList();
		t.multiFormat = meta.isLFnPF();
		for (int rf = 0, row = 0; rf < Constants.MULT_FILE_DEPTH; row++) {
			String[] r = new String[Constants.noColPF];
			for (int c = 0; c < r.length; c++)
				r[c] = t.multiFormat ? meta.getMPF(row, c) : meta.getMultFile(rf, row, c);
			if (r[Constants.colDHFILE] == null) {
				if (t.multiFormat || row == 0)
					break;
				rf++;
				row = -1;
				continue;
			}
			if (row == 0 || t.multiFormat && !r[Constants.colDHFILE].equals(files.get(files.size() - 1))) {
				files.add(r[Constants.colDHFILE]);
				rfs.add(new ArrayList());
			}
			Field f = new Field(r);
			if (f.kind == Constants.NOTYPE) {
				logg.loggError("No Java type for field " + f.name + " of " + currPFName);
				Constants.ERROR = true;
				continue;
			}
			((ArrayList) rfs.get(rfs.size() - 1)).add(f);
			if (t.var(f.var) == null)
				t.vars.add(f);
		}
		t.rfs = (ArrayList[]) rfs.toArray(new ArrayList[rfs.size()]);
		t.rfFiles = (String[]) files.toArray(new String[files.size()]);

		// Logical files: one metadata row per key field, the rows of an lf together.
		ArrayList lfs = new ArrayList();
		ArrayList lfRows = new ArrayList();
		for (int row = 0; meta.getMLF(row, Constants.colAPFILE) != null; row++) {
			String[] r = new String[Constants.noColLF];
			for (int c = 0; c < r.length; c++)
				r[c] = meta.getMLF(row, c);
			// The marker of the RR file made from the primary key becomes "RR" (as in Interface).
			String lf = r[Constants.colAPFILE].replace('\u00a4', 'R');
			if (lfs.isEmpty() || !lf.equals(lfs.get(lfs.size() - 1))) {
				lfs.add(lf);
				lfRows.add(new ArrayList());
			}
			((ArrayList) lfRows.get(lfRows.size() - 1)).add(r);
		}
		int n = lfs.size();
		t.lfs = (String[]) lfs.toArray(new String[n]);
		t.pos = new int[n];
		t.keys = new int[n][];
		t.unique = new boolean[n];
		t.rfKeyNames = new String[n][][];
		for (int lf = 0; lf < n; lf++) {
			// A join file has the record format of its fields.
			for (int rf = 1; rf < t.rfFiles.length && !t.multiFormat; rf++)
				if (t.rfFiles[rf].endsWith(t.lfs[lf]))
					t.pos[lf] = rf;
			ArrayList rows = (ArrayList) lfRows.get(lf);
			ArrayList keys = new ArrayList();
			// A multi-format lf lists its keys once for each record format, in their order: the
			// first list holds the keys, each list the names its record format has for them.
			ArrayList lists = new ArrayList();
			for (int i = 0; i < rows.size(); i++) {
				String[] r = (String[]) rows.get(i);
				if (i == 0 || t.multiFormat && number(r[Constants.colAPKEYN])
						<= number(((String[]) rows.get(i - 1))[Constants.colAPKEYN]))
					lists.add(new ArrayList());
				((ArrayList) lists.get(lists.size() - 1)).add(r[Constants.colAPKEYF]);
				if (lists.size() > 1)
					continue;
				t.unique[lf] |= "Y".equals(r[Constants.colAPUNIQ]);
				int f = t.index(t.pos[lf], r[Constants.colAPKEYF]);
				if (f < 0) {
					// The timestamp key of a file that got no timestamp field (a JD file).
					logg.Wprintln("Key field " + r[Constants.colAPKEYF] + " of " + currPFName + t.lfs[lf] + " is no field");
					continue;
				}
				keys.add(new Integer("D".equals(r[Constants.colAPKSEQ]) ? f | DESCENDING : f));
			}
			t.keys[lf] = new int[keys.size()];
			for (int k = 0; k < keys.size(); k++)
				t.keys[lf][k] = ((Integer) keys.get(k)).intValue();
			// Each record format has its own names for the key fields: those of its list.
			t.rfKeyNames[lf] = new String[t.rfs.length][t.keys[lf].length];
			for (int rf = 0; rf < t.rfs.length && t.multiFormat; rf++)
				for (int k = 0; k < t.keys[lf].length; k++) {
					ArrayList names = (ArrayList) lists.get(rf < lists.size() ? rf : 0);
					t.rfKeyNames[lf][rf][k] = k < names.size() ? (String) names.get(k)
						: t.field(t.pos[lf], t.keys[lf][k] & 0xFFFF).name;
				}
		}
		int rr = lfs.indexOf("RR");
		t.RR = rr >= 0 && t.keys[rr].length > 0
			&& t.field(t.pos[rr], t.keys[rr][0] & 0xFFFF).name.endsWith(Constants.timeAPKEYF);

		// Select/omit criteria, by the lf their file name ends with.
		for (int row = 0; meta.getMSO(row, Constants.colSOFILE) != null; row++) {
			String file = meta.getMSO(row, Constants.colSOFILE);
			int lf = lfs.indexOf(file.substring(Math.max(0, file.length() - 2)));
			int f = lf < 0 ? -1 : t.index(t.pos[lf], meta.getMSO(row, Constants.colSOFLD));
			if (f < 0) {
				logg.Wprintln("Select/omit field " + meta.getMSO(row, Constants.colSOFLD) + " of " + file + " is no field");
				continue;
			}
			if (t.selectOmits == null) {
				t.selectOmits = new ArrayList[n];
				for (int i = 0; i < n; i++)
					t.selectOmits[i] = new ArrayList();
			}
			String rule = meta.getMSO(row, Constants.colSORULE);
			String value = meta.getMSO(row, Constants.colSOVALU);
			if (value == null)
				value = "";
			else if (value.length() > 1 && value.startsWith("'") && value.endsWith("'"))
				value = value.substring(1, value.length() - 1);
			t.selectOmits[lf].add(new String[] {
				f + " << 16 | " + operator(meta.getMSO(row, Constants.colSOCOMP)) + " << 2 | "
					+ ("O".equals(rule) ? "SO_OMIT" : "A".equals(rule) ? "SO_AND" : "SO_SELECT"),
				literal(value) });
		}

		// The tables of the fields of each join file, and its join conditions: the join rows of its
		// file, as FILE1.FIELD1 = FILE2.FIELD2 (columns 2 to 5).
		for (int lf = 0; lf < n; lf++) {
			if (t.pos[lf] == 0)
				continue;
			if (t.joinTables == null) {
				t.joinTables = new String[n][];
				t.fieldTables = new String[n][];
				t.joinConditions = new String[n];
			}
			StringBuffer condition = new StringBuffer();
			for (int row = 0; meta.getMJF(row, 0) != null; row++)
				if (meta.getMJF(row, 0).equals(t.rfFiles[t.pos[lf]]))
					condition.append(condition.length() == 0 ? "" : " AND ").append(meta.getMJF(row, 2)).append('.')
						.append(meta.getMJF(row, 3)).append(" = ").append(meta.getMJF(row, 4)).append('.')
						.append(meta.getMJF(row, 5));
			t.joinConditions[lf] = condition.length() == 0 ? null : condition.toString();
			ArrayList fields = t.rfs[t.pos[lf]];
			ArrayList tables = new ArrayList();
			t.fieldTables[lf] = new String[fields.size()];
			for (int f = 0; f < fields.size(); f++) {
				String file = ((Field) fields.get(f)).file;
				t.fieldTables[lf][f] = file;
				if (file != null && !tables.contains(file))
					tables.add(file);
			}
			t.joinTables[lf] = (String[]) tables.toArray(new String[tables.size()]);
		}
		layout = t;
		return t;
	}

	/** The GenericDef operator of a comparison such as EQ. */
	private static String operator(String comp) {
		String[] names = { "NE", "GT", "GE", "NL", "LT", "LE", "NG", "LK", "LIKE" };
		String[] ops = { "SO_NE", "SO_GT", "SO_GE", "SO_GE", "SO_LT", "SO_LE", "SO_LE", "SO_LIKE", "SO_LIKE" };
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(comp))
				return ops[i];
		return "SO_EQ";
	}

	/** The number in s; 0 when blank. */
	private static int number(String s) {
		return s == null || s.trim().length() == 0 ? 0 : Integer.parseInt(s.trim());
	}
}
