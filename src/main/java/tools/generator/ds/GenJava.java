/*
 * Generates the Java source for one data-structure class from the parallel arrays in Data, where
 * each index describes one field: its name, type code, length, offset and decimals. parse finds
 * the struct name and the one string field that holds the whole record, then opens the output. It
 * has parseTree and the parseX methods fill four lists of generated lines, then writes the class
 * around those lists through lineOut and close. The lists, pos12 and indent are instance state
 * that each parse call resets before use.
 */
package tools.generator.ds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenJava {
	protected String directory;
	protected Data data;
	/**
	 * Generated statements collected per field by the parseX methods: syncToVars reads each field
	 * out of the record string, syncToDS writes it back, clear resets it and dec declares it.
	 */
	Vector syncToVars;
	Vector syncToDS;
	Vector clear;
	Vector dec;
	/**
	 * Index of the record field, set in parse before parseTree runs so that the parseX methods can
	 * name it in the lines they build.
	 */
	int pos12;
	String structName;

	public GenJava(String directory, Data data) {
		this.directory = directory;
		this.data = data;
	}

	/**
	 * Returns false after printing an error in three cases: no struct entry, zero or several
	 * matching record fields, or an output file that cannot be opened. srcName is only used in
	 * error text and in the NAME constant.
	 */
	public boolean parse(String srcName) {
		indent = 0;
		if (!findStructName()) {
			System.err
					.println("Error: Struct not found for " + srcName);
			return false;
		}
		int count12 = 0;
		pos12 = -1;
		int totlen = -1;
		int type = -1;
		int structPos = 0;
		// The first entry with code 32 gives structPos, and that entry's name is the one the
		// record field must be a suffix of.
		for (int pos = 0; pos < data.DHDTAT.length; pos++) {
			if (data.DHDTAT[pos] == 32) {
				totlen = data.DHLEN[pos];
				structPos = pos;
				break;
			}
		}
		// The field holding the whole record is the one whose name ends the struct's name
		for (int pos = 0; pos < data.DHDTAT.length; pos++) {
			// For example, with a struct named ABCREC, a field REC matches; if a field C also
			// existed, it would match too, count12 would reach 2 and parse would stop.
			if (data.DHDTAT[pos] != 32
					&& data.DHVNAM[structPos].endsWith(data.DHVNAM[pos])) {
				count12++;
				pos12 = pos;
			}
		}
		if (count12 == 0) {
			System.err.println("Error: No matching string to the struct. "
					+ structName);
			return false;
		} else if (count12 > 1) {
			System.err.println("Error: " + count12
					+ " matching strings to the struct. " + structName);
			return false;
		}
		if (!open(structName))
			return false;
		type = -1;

		syncToVars = new Vector();
		syncToDS = new Vector();
		clear = new Vector();
		dec = new Vector();

		// Entries whose DHDEFT is 3 are skipped here and in both output loops, so they get no
		// declaration, sync statement or accessor.
		for (int pos = 0; pos < data.DHDTAT.length; pos++) {
			if (data.DHDEFT[pos] != 3) {
				parseTree(pos);
			}
		}
		lineOut("package mvx.app.ds;");
		lineOut();
		lineOut("import mvx.util.*;");
		lineOut("import mvx.runtime.*;");
		lineOut("import mvx.app.common.*;");
		lineOut();
		lineOut("public class " + structName + " extends GenericDS{");
		lineOut();
		indent++;
		// Header table inside a block comment; Type.print pads each cell to the width of the given
		// Type.space column, so these columns line up with printMatrix.
		lineOut("/*");
		String s = Type.print("Pos", 0, true);
		s = s + Type.print("Variable", 2, true);
		s = s + Type.print("Length", 5, true);
		s = s + Type.print("Offset", 6, true);
		s = s + Type.print("Type", 1, true);
		lineOut(s);
		lineOut("---------------------------------------------------");
		for (int pos = 0; pos < data.DHDTAT.length; pos++) {
			if (data.DHDEFT[pos] != 3) {
				if (pos != pos12) {
					type = Type.getFieldType(pos, data);
					s = Type.print(pos + "", 0, false);
					s = s + Type.print(data.DHVNAM[pos] + "", 2, true);
					s = s + Type.print(data.DHLEN[pos] + "", 5, false);
					s = s + Type.print(data.DHCNT[pos] + "", 6, false);
					s = s + Type.print(Type.getFieldString(type), 1, true);
					lineOut(s);
				}
			}
		}
		lineOut("---------------------------------------------------");
		lineOut(" Total lenght of " + data.DHVNAM[pos12] + " "
				+ Type.print(data.DHLEN[pos12] + "", 5, false));
		lineOut("*/");
		lineOut();
		// Source names with "MIR"/"MIS" at position 6 keep only the part after it
		String nameVarValue = srcName;
		if ((srcName.length() >= 10) && (srcName.charAt(6) == 'M')
				&& (srcName.charAt(7) == 'I')
				&& ((srcName.charAt(8) == 'R') || srcName.charAt(8) == 'S')) {
			nameVarValue = srcName.substring(9);
		}
		lineOut("public static final String NAME=\"" + nameVarValue + "\";");
		lineOut();
		lineOut("public " + structName + "(MvxCoreFunc mcf){");
		lineOutIr("super(mcf);");
		lineOutIl("}");
		lineOut();
		// Generated set<record>() hands out the record string for direct writing. It drops pending
		// field edits (dsDirty false) and marks the fields stale, so the next field getter reads
		// them again.
		lineOut("public final MvxString set" + data.DHVNAM[pos12] + "(){");
		indent++;
		lineOut("dsDirty = false;");
		lineOut("varsDirty = true;");
		lineOut("return " + data.DHVNAM[pos12] + ";");
		lineOutIl("}");
		lineOut();
		lineOut("public final MvxString set(){");
		indent++;
		lineOut("return set" + data.DHVNAM[pos12] + "();");
		lineOutIl("}");
		lineOut();
		// Generated get<record>() first writes pending field edits back through syncToDS, so the
		// returned string is current.
		lineOut("public final MvxString get" + data.DHVNAM[pos12] + "(){");
		indent++;
		lineOut("syncToDS();");
		lineOut("return " + data.DHVNAM[pos12] + ";");
		lineOutIl("}");
		lineOut();
		lineOut("public final MvxString get(){");
		indent++;
		lineOut("return get" + data.DHVNAM[pos12] + "();");
		lineOutIl("}");
		lineOut();
		for (int pos = 0; pos < data.DHDTAT.length; pos++) {
			if (data.DHDEFT[pos] != 3) {
				if (pos != pos12) {
					type = Type.getFieldType(pos, data);
					lineOut("public final " + Type.getFieldString(type)
							+ " get" + data.DHVNAM[pos] + "(){");
					indent++;
					lineOut("syncToVars();");
					lineOut("return " + data.DHVNAM[pos] + ";");
					indent--;
					lineOut("}");
					lineOut();
					// STRING fields (type 0) get a setter that returns the MvxString to change in
					// place. Other types take a value named by the first letter of the type name,
					// for example "int i" or "double d".
					if (type == 0) {
						lineOut("public final " + Type.getFieldString(type)
								+ " set" + data.DHVNAM[pos] + "(){");
						indent++;
						// The refresh must come before dsDirty is set: if the fields were still
						// stale, a later syncToVars would overwrite the new value with the record
						// contents.
						lineOut("syncToVars();");
						lineOut("dsDirty = true;");
						lineOut("return " + data.DHVNAM[pos] + ";");
						indent--;
						lineOut("}");
					} else {
						String ts = Type.getFieldString(type);
						lineOut("public final " + "void set" + data.DHVNAM[pos]
								+ "(" + ts + " " + ts.substring(0, 1) + "){");
						indent++;
						lineOut("syncToVars();");
						lineOut("dsDirty = true;");
						lineOut(data.DHVNAM[pos] + " = " + ts.substring(0, 1)
								+ ";");
						indent--;
						lineOut("}");
					}
					lineOut();
				}
			}
		}
		// Each generated sync method runs only while its dirty flag is set and then clears it, so
		// repeated calls do no work; statements follow field order.
		lineOut("protected final void syncToVars(){");
		indent++;
		lineOut("if(varsDirty){");
		indent++;
		for (int i = 0; i < syncToVars.size(); i++) {
			lineOut((String) syncToVars.elementAt(i));
		}
		lineOut("varsDirty = false;");
		lineOutIl("}");
		lineOutIl("}");

		lineOut();
		lineOut("protected final void syncToDS(){");
		indent++;
		lineOut("if(dsDirty){");
		indent++;
		for (int i = 0; i < syncToDS.size(); i++) {
			lineOut((String) syncToDS.elementAt(i));
		}
		lineOut("dsDirty = false;");
		lineOutIl("}");
		lineOutIl("}");
		lineOut();
		for (int i = 0; i < dec.size(); i++) {
			lineOut((String) dec.elementAt(i));
		}
		lineOut();
		lineOut("public void clear(){");
		indent++;
		lineOut("super.clear();");
		for (int i = 0; i < clear.size(); i++) {
			lineOut((String) clear.elementAt(i));
		}
		indent--;
		lineOut("}");
		lineOut();
		// The version text embeds the current time, so two runs on the same input differ in this
		// line.
		lineOut("public final String version= \"Name: " + structName
				+ ", ID number: " + System.currentTimeMillis() + "\";");
		lineOut("public final String getVersion(){");
		lineOutIr("return version;");
		lineOutIl("}");

		// Brings indent back to 0 before the closing brace of the class.
		indentOut();
		lineOut("}");
		close();
		return true;
	}

	private boolean findStructName() {
		for (int pos = 0; pos < data.DHDTAT.length; pos++) {
			if (Type.STRUCT == Type.getFieldType(pos, data)) {
				structName = data.DHVNAM[pos];
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on the Type code. STRUCT entries produce nothing; UNKNOWN leaves a comment line
	 * among the declarations and prints an error.
	 */
	public void parseTree(int pos) {
		int type = Type.getFieldType(pos, data);
		switch (type) {
		case Type.STRING:
			parseString(pos);
			break;
		case Type.CHAR:
			parseChar(pos);
			break;
		case Type.DOUBLE:
			parseDouble(pos);
			break;
		case Type.INT:
			parseInt(pos);
			break;
		case Type.LONG:
			parseLong(pos);
			break;
		case Type.STRUCT:
			parseStruct(pos);
			break;
		case Type.UNKNOWN:
			parseUnknown(pos);
			break;

		default:
			System.err.println("ERROR: Unknown type:" + pos);
			break;
		}
	}

	protected void parseStruct(int pos) {
	}

	protected void parseInt(int pos) {
		dec.addElement("private int " + data.DHVNAM[pos] + " = 0;");
		clear.addElement(data.DHVNAM[pos] + " = 0;");
		// getInt takes length then offset, while setIntAt takes value, offset, length. For
		// example, field CNT with length 5 at offset 12 gives "CNT = REC.getInt(5,12);" and
		// "REC.setIntAt(CNT,12,5);".
		syncToVars.addElement(data.DHVNAM[pos] + " = " + data.DHVNAM[pos12]
				+ ".getInt(" + data.DHLEN[pos] + "," + data.DHCNT[pos] + ");");
		syncToDS.addElement(data.DHVNAM[pos12] + ".setIntAt("
				+ data.DHVNAM[pos] + "," + data.DHCNT[pos] + ","
				+ data.DHLEN[pos] + ");");
	}

	protected void parseChar(int pos) {
		dec
				.addElement("private char " + data.DHVNAM[pos] + " = ' ';");
		clear.addElement(data.DHVNAM[pos] + " = ' ';");
		syncToVars.addElement(data.DHVNAM[pos] + " = " + data.DHVNAM[pos12]
				+ ".charAt(" + data.DHCNT[pos] + ");");
		syncToDS.addElement(data.DHVNAM[pos12] + ".setCharAt("
				+ data.DHCNT[pos] + "," + data.DHVNAM[pos] + ");");
	}

	protected void parseString(int pos) {
		// The record field itself is declared and cleared but gets no sync statements, since it
		// would only be copied into itself.
		if (pos != pos12) {
			syncToVars.addElement(data.DHVNAM[pos] + ".moveFromSubstring("
					+ data.DHVNAM[pos12] + "," + data.DHCNT[pos] + ","
					+ data.DHLEN[pos] + ");");
			syncToDS.addElement(data.DHVNAM[pos12] + ".setStringAt("
					+ data.DHCNT[pos] + "," + data.DHVNAM[pos] + ");");
		}
		dec.addElement("private MvxString " + data.DHVNAM[pos]
				+ " = new MvxString(" + data.DHLEN[pos] + ");");
		clear.addElement(data.DHVNAM[pos] + ".clear();");
	}

	protected void parseLong(int pos) {
		dec.addElement("private long " + data.DHVNAM[pos] + " = 0;");
		clear.addElement(data.DHVNAM[pos] + " = 0;");
		syncToVars.addElement(data.DHVNAM[pos] + " = " + data.DHVNAM[pos12]
				+ ".getLong(" + data.DHLEN[pos] + "," + data.DHCNT[pos] + ");");
		syncToDS.addElement(data.DHVNAM[pos12] + ".setLongAt("
				+ data.DHVNAM[pos] + "," + data.DHCNT[pos] + ","
				+ data.DHLEN[pos] + ");");
	}

	protected void parseDouble(int pos) {
		dec.addElement("private double " + data.DHVNAM[pos] + " = 0;");
		clear.addElement(data.DHVNAM[pos] + " = 0;");
		// Doubles also pass the DHDEC decimal count: getDouble(length, decimals, offset) and
		// setDoubleAt(value, offset, length, decimals).
		syncToVars.addElement(data.DHVNAM[pos] + " = " + data.DHVNAM[pos12]
				+ ".getDouble(" + data.DHLEN[pos] + "," + data.DHDEC[pos] + ","
				+ data.DHCNT[pos] + ");");
		syncToDS.addElement(data.DHVNAM[pos12] + ".setDoubleAt("
				+ data.DHVNAM[pos] + "," + data.DHCNT[pos] + ","
				+ data.DHLEN[pos] + "," + data.DHDEC[pos] + ");");
	}

	protected void parseUnknown(int pos) {
		dec.addElement("// Unknown thing:" + data.DHVNAM[pos]);
		System.err.println("ERROR: Unknown thing:" + data.DHVNAM[pos]);
	}

	protected int indent = 0;
	public String indSpace = "\t";
	protected PrintWriter out;
	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	/**
	 * Raises indent before printing and leaves it raised, for the body line after an opening
	 * brace.
	 */
	protected void lineOutIr(String s) {
		indentIn();
		lineOut(s);
	}

	/**
	 * Lowers indent before printing, so a closing brace lines up with its opening line after an
	 * indent++.
	 */
	protected void lineOutIl(String s) {
		indentOut();
		lineOut(s);
	}

	protected int indentIn() {
		return ++indent;
	}

	protected int indentOut() {
		return --indent;
	}

	protected void lineOut() {
		lineOut("");
	}

	/**
	 * Only non-empty lines are indented, so blank lines carry no trailing tabs. Output goes to
	 * standard output while out is null, and the file is flushed after every line.
	 */
	protected void lineOut(String s) {
		String is = "";
		if (s.length() > 0) {
			for (int i = 0; i < indent; i++) {
				is += indSpace;
			}
		}
		if (out == null) {
			System.out.println(is + s);
		} else {
			out.println(is + s);
			out.flush();
		}
	}

	protected boolean open(String name) {
		if (directory != null) {
			char fs = File.separatorChar;
			// A leading separator is kept, so an absolute directory stays absolute.
			String newDir = directory.startsWith("/") || directory.startsWith("\\") ? "" + fs : "";
			// Both separator kinds are split and the path is rejoined with the platform separator,
			// dropping empty segments. On a "/" platform, "out\\gen//ds" becomes "out/gen/ds/".
			StringTokenizer st = new StringTokenizer(directory, "\\/");
			while (st.hasMoreTokens())
				newDir += st.nextToken() + fs;
			String fileName = newDir + name + ".java";
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(
						fileName)));
			} 
			catch (IOException e) {
				System.err.println("ERROR: " + e);
				return false;
			}
			// PrintWriter does not throw on later write errors, so its error state is checked here
			// instead.
			return !out.checkError();
		} else {
			// Without a directory, nothing is opened and lineOut falls back to standard output
			// while out is null.
			return true;
		}
	}

	protected void close() {
		if (out != null)
			out.close();
	}
}
