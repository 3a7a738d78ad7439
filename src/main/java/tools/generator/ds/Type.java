/*
 * Maps the numeric type codes in Data to field kinds and their Java type names. It also formats
 * the fixed-width table cells used by GenJava's header comment and by printMatrix's stderr dump of
 * every entry.
 */
package tools.generator.ds;

public class Type {
	// Finds out what type is the variable
	public static int getFieldType(int pos, Data data) {
		if (data.DHDTAT[pos] == 3) {
			return STRING;
		} else if (data.DHDTAT[pos] == 30) {
			return CHAR;
		} else if (data.DHDTAT[pos] == 1) {
			// Code 1 is split by length: length 9 gives INT, length 10 or more gives LONG.
			if (data.DHLEN[pos] < 10) {
				return INT;
			} else {
				return LONG;
			}
		} else if (data.DHDTAT[pos] == 21) {
			return LONG;
		} else if (data.DHDTAT[pos] == 4) {
			return DOUBLE;
		} else if (data.DHDTAT[pos] == 32) {
			return STRUCT;
		}
		return UNKNOWN;
	}

	// Maps values from getFieldType to meaningful strings
	public static String getFieldString(int t) {
		switch (t) {
		case STRING:
			return "MvxString";
		case CHAR:
			return "char";
		case DOUBLE:
			return "double";
		case INT:
			return "int";
		case LONG:
			return "long";
		case STRUCT:
			return "STRUCT";
		case UNKNOWN:
			return "UNKNOWN";
		}
		return "UnDef";
	}

	/**************************************** MATRIX **********************************************/
	private static int[] space = { 4, 9, 20, 6, 6, 6, 6, 5 };
	/**
	 * These values are the case labels in GenJava.parseTree, and GenJava also tests type == 0 for
	 * strings, so STRING must remain 0.
	 */
	public final static int STRING = 0;
	public final static int CHAR = 1;
	public final static int DOUBLE = 2;
	public final static int INT = 3;
	public final static int LONG = 4;
	public final static int STRUCT = 5;
	public final static int UNKNOWN = 6;

	public static void printMatrix(Data data, String name) {
		System.err.println(" " + name);
		System.err.println();
		System.err.print(print("Pos", 0, true));
		System.err.print(print("Type", 1, true));
		System.err.print(print("DHVNAM", 2, true));
		System.err.print(print("DHDTAT", 3, true));
		System.err.print(print("DHDEFT", 4, true));
		System.err.print(print("DHLEN", 5, true));
		System.err.print(print("DHCNT", 6, true));
		System.err.print(print("DHDEC", 7, true));

		System.err.println();
		for (int x = 0; x < space.length; x++) {
			for (int y = 0; y < space[x]; y++) {
				System.err.print("-");
			}
			System.err.print(" ");
		}
		System.err.println();
		// Rows are counted from the length of DHCNT, and the same index is read from every other
		// array.
		for (int x = 0; x < data.DHCNT.length; x++) {
			System.err.print(print(x + "", 0, false));
			System.err.print(print(getFieldString(getFieldType(x, data)), 1,
					true));
			System.err.print(print(data.DHVNAM[x] + "", 2, true));
			System.err.print(print(data.DHDTAT[x] + "", 3, false));
			System.err.print(print(data.DHDEFT[x] + "", 4, false));
			System.err.print(print(data.DHLEN[x] + "", 5, false));
			System.err.print(print(data.DHCNT[x] + "", 6, false));
			System.err.print(print(data.DHDEC[x] + "", 7, false));
			System.err.println();
		}
		System.err.println();
	}

	/**
	 * Pads with spaces to the column width, text on the left when textFirst is true and on the
	 * right otherwise, then adds one space; text longer than the width is not cut. For example,
	 * print("Pos",0,true) gives "Pos" plus two spaces, and print("7",0,false) gives three spaces,
	 * "7" and a space.
	 */
	public static String print(String text, int column, boolean textFirst) {
		String b = "";
		if (textFirst)
			b = text;
		for (int i = text.length(); i < space[column]; i++) {
			b += " ";
		}
		if (!textFirst)
			b += text;
		b += " ";
		return b;
	}
}
