package mvx.db.common;

import java.util.StringTokenizer;

import mvx.runtime.FNDMessage;
import mvx.util.DBString;

/**
 * This class represnts a single expression. An expression is of the following
 * format on the least:
 * <p>
 * <b>field operator value</b><br>
 * e.g: ART_NBR EQ "A123" or ART_STAT GT "H"
 * </p><p>
 * In the case of a BETWEEN comparison or a IN list, the one clause contains a
 * lower and an upper value for the field:
 * <b>field BT (value,upperValue)</b> or <b>field IN (value1,value,value3,value4)</b>
 * </p><p>
 * Several expressions can be combined in a logical expression tree
 * </p>
 **/
public class Expression {

	/**
	 * The different operators
	 **/
	public static final char EQ = '0';
	/**
	 * The operator codes are single characters because each is written as one character into the
	 * tab separated scan string.
	 */
	public static final char NE = '1';
	public static final char LK = '2';
	public static final char GT = '3';
	public static final char GE = '4';
	public static final char LT = '5';
	public static final char LE = '6';

	/* uppercase comparison */
	public static final char EQU = 'A';
	public static final char NEU = 'B';
	public static final char LKU = 'C';
	public static final char GTU = 'D';
	public static final char GEU = 'E';
	public static final char LTU = 'F';
	public static final char LEU = 'G';

	/**
	 * BT and IN have no branch in create(int, ...) and no name in getOperatorFromString, so they
	 * can only be built with createBT and createIN.
	 */
	public static final char BT = 'H';
	public static final char IN = 'I';

	public static final char AND = '&';
	public static final char OR = '|';
	public static final char LEFT = '(';
	public static final char RIGHT = ')';
	public static final char UNKNOWN = ' ';

	/**
	 * A leaf uses table, field, operator and values. An inner node uses only leftNode, rightNode
	 * and condition.
	 */
	private String table;
	private String field;
	private char operator;
	private String values[];
	private Expression leftNode = null;
	private Expression rightNode = null;
	private char condition;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

	/**
	 * Creates an expression for a logical field
	 **/
	private Expression(String table, String field, char op, String value) {
		this.table = table;
		this.field = field;
		operator = op;
		values = new String[1];
		values[0] = value;
	}

	/**
	 * Creates an expression for a logical field with a BETWEEN comparison.
	 * @param fromValue
	 *            is the lower bound
	 * @param toValue
	 *            is the upper bound
	 **/
	private Expression(String table, String field, char op, String fromValue,
			String toValue) {
		this.table = table;
		this.field = field;
		operator = op;
		values = new String[2];
		values[0] = fromValue;
		values[1] = toValue;
	}

	/**
	 * Creates an expression for a logical field with a IN(list) comparison.
	 * @param values
	 *            is the array of values
	 **/
	private Expression(String table, String field, char op, String values[]) {
		this.table = table;
		this.field = field;
		operator = op;
		this.values = values;
	}

	/**
	 * Creates an expression from two subexpressions 
	 **/
	private Expression(Expression left, char condition, Expression right) {
		leftNode = left;
		rightNode = right;
		this.condition = condition;
	}

	/**
	 * Different creates methods with field name and value
	 * @param table
	 *            is the table root prefix
	 * @param field
	 *            is the specific field
	 * @param value
	 *            is its value
	 **/
	public static Expression createEQ(String table, String field, String value) {
		return new Expression(table, field, EQ, value);
	}

	public static Expression createLE(String table, String field, String value) {
		return new Expression(table, field, LE, value);
	}

	public static Expression createGE(String table, String field, String value) {
		return new Expression(table, field, GE, value);
	}

	public static Expression createNE(String table, String field, String value) {
		return new Expression(table, field, NE, value);
	}

	public static Expression createLK(String table, String field, String value) {
		return new Expression(table, field, LK, value);
	}

	public static Expression createGT(String table, String field, String value) {
		return new Expression(table, field, GT, value);
	}

	public static Expression createLT(String table, String field, String value) {
		return new Expression(table, field, LT, value);
	}

	/* uppercase comparison */
	public static Expression createEQU(String table, String field,
			String value) {
		return new Expression(table, field, EQU, value);
	}

	public static Expression createLEU(String table, String field,
			String value) {
		return new Expression(table, field, LEU, value);
	}

	public static Expression createGEU(String table, String field,
			String value) {
		return new Expression(table, field, GEU, value);
	}

	public static Expression createNEU(String table, String field,
			String value) {
		return new Expression(table, field, NEU, value);
	}

	public static Expression createLKU(String table, String field,
			String value) {
		return new Expression(table, field, LKU, value);
	}

	public static Expression createGTU(String table, String field,
			String value) {
		return new Expression(table, field, GTU, value);
	}

	public static Expression createLTU(String table, String field,
			String value) {
		return new Expression(table, field, LTU, value);
	}

	/**
	 * Creates a BETWEEN expression
	 **/
	public static Expression createBT(String table, String field,
			String fromValue, String toValue) {
		return new Expression(table, field, BT, fromValue, toValue);
	}

	/**
	 * Creates an expression for a list of values
	 **/
	public static Expression createIN(String table, String field,
			String values[]) {
		return new Expression(table, field, IN, values);
	}

	/**
	 * Returns an expression by using one of the above options
	 **/
	public static Expression create(int operator, String table, String field,
			String value) {
		// The cases are char constants matched against the int. Any other code, including BT, IN
		// and UNKNOWN, gives null.
		switch (operator) {
		case EQ:
			return createEQ(table, field, value);
		case NE:
			return createNE(table, field, value);
		case LK:
			return createLK(table, field, value);
		case GT:
			return createGT(table, field, value);
		case GE:
			return createGE(table, field, value);
		case LT:
			return createLT(table, field, value);
		case LE:
			return createLE(table, field, value);
		case EQU:
			return createEQU(table, field, value);
		case NEU:
			return createNEU(table, field, value);
		case LKU:
			return createLKU(table, field, value);
		case GTU:
			return createGTU(table, field, value);
		case GEU:
			return createGEU(table, field, value);
		case LTU:
			return createLTU(table, field, value);
		case LEU:
			return createLEU(table, field, value);
		}
		return null;
	}

	/**
	 * Returns an expression by using one of the above options
	 **/
	public static Expression create(String operator, String table,
			String field, String value) {
		return create(getOperatorFromString(operator), table, field, value);
	}

	/**
	 * Returns the internal representation for an operator coming from an
	 * expression
	 **/
	public static char getOperatorFromString(String operator) {
		// Names must match exactly and are case sensitive, so "eq" gives UNKNOWN. A null operator
		// throws a NullPointerException.
		if (operator.equals("EQ"))
			return EQ;
		if (operator.equals("NE"))
			return NE;
		if (operator.equals("LK"))
			return LK;
		if (operator.equals("GE"))
			return GE;
		if (operator.equals("GT"))
			return GT;
		if (operator.equals("LT"))
			return LT;
		if (operator.equals("LE"))
			return LE;
		if (operator.equals("EQU"))
			return EQU;
		if (operator.equals("NEU"))
			return NEU;
		if (operator.equals("LKU"))
			return LKU;
		if (operator.equals("GEU"))
			return GEU;
		if (operator.equals("GTU"))
			return GTU;
		if (operator.equals("LTU"))
			return LTU;
		if (operator.equals("LEU"))
			return LEU;
		return UNKNOWN;
	}

	/**
	 * ANDs this expression with another one and returns a newly created
	 * expression <b>this AND expr</b>
	 **/
	public Expression AND(Expression expr) {
		// Both subtrees are linked as they are, so changing one later also changes every tree that
		// holds it.
		Expression newExpr = new Expression(this, AND, expr);
		return newExpr;
	}

	/**
	 * ORs this expression with another one and returns a newly created
	 * expression <b>this OR expr</b>
	 **/
	public Expression OR(Expression expr) {
		Expression newExpr = new Expression(this, OR, expr);
		return newExpr;
	}

	/**
	 *@return this node's left node
	 **/
	public Expression getLeftNode() {
		return leftNode;
	}

	/**
	 *@return this node's right node
	 **/
	public Expression getRightNode() {
		return rightNode;
	}

	/**
	 *@return this node's condition
	 **/
	public char getCondition() {
		return condition;
	}

	/**
	 *@return this node's operator
	 **/
	public char getOperator() {
		return operator;
	}

	/**
	 *@return this node's field name
	 **/
	public String getField() {
		return field;
	}

	/**
	 *@return this node's values
	 **/
	public String[] getValues() {
		return values;
	}

	/**
	 *@return true if this node is a leaf node
	 **/
	public boolean isLeaf() {
		// Only the binary constructor sets leftNode, so every node built by a create method is a
		// leaf.
		if (leftNode == null)
			return true;
		return false;
	}

	/**
	 * Converts a tab separated scan expression with operator names into one
	 * using the internal operator representation, joining the clauses with AND
	 **/
	public static String convertScanExpression(String scan) {
		// Tokens are read in groups of three: field, operator name and value. A count that is not
		// a multiple of three throws NoSuchElementException. Empty tokens between two tabs are
		// skipped, so an empty value shifts the groups. For example "A\tEQ\tx\tB\tGT\ty" becomes
		// "A\t0\tx\t&\tB\t3\ty\t".
		StringTokenizer tok = new StringTokenizer(scan, "\t");
		DBString str = new DBString(20);
		boolean firstTime = true;
		while (tok.hasMoreElements()) {
			if (firstTime) {
				firstTime = false;
			} else {
				str.append('&');
				str.append('\t');
			}
			String fieldIndex = (String) tok.nextElement();
			str.append(fieldIndex);
			str.append('\t');
			String operator = (String) tok.nextElement();
			char op = getOperatorFromString(operator);
			str.append(op);
			str.append('\t');
			String value = (String) tok.nextElement();
			str.append(value);
			str.append('\t');
		}
		return str.toString();
	}

	/**
	 * Gets a tab separated string representation of this expression
	 */
	public String toString(GenericDef def, int lf) {
		DBString str = new DBString(100);
		traverseExprTree(str, def, lf);
		return str.toString();
	}

	private void traverseExprTree(DBString str, GenericDef def, int lf) {
		if (this.isLeaf()) {
			appendLeaf(this, str, def, lf);
		} else {
			// Inner subtrees are wrapped in tab separated parentheses so the flat string keeps the
			// grouping. For example (a AND b) OR c becomes "\t(" a "\t&" b "\t)\t|" c, where each
			// leaf begins with its own tab.
			if (!getLeftNode().isLeaf()) {
				str.append('\t');
				str.append('(');
			}
			getLeftNode().traverseExprTree(str, def, lf);
			if (!getLeftNode().isLeaf()) {
				str.append('\t');
				str.append(')');
			}

			str.append('\t');
			str.append(getCondition());

			if (!getRightNode().isLeaf()) {
				str.append('\t');
				str.append('(');
			}
			getRightNode().traverseExprTree(str, def, lf);
			if (!getRightNode().isLeaf()) {
				str.append('\t');
				str.append(')');
			}

		}
	}

	/**
	 * Each leaf is written as tab, field index, tab, operator code, tab, values.
	 */
	private static void appendLeaf(Expression expr, DBString str,
			GenericDef def, int lf) {
		// append the values for this scan expression
		str.append('\t');
		// field index...
		String field = expr.getField();
		int fieldIdx = def.getFieldIndex(field, lf);
		if (fieldIdx < 0) {
			// A negative index means the name was not found, so the lookup is tried again with the
			// definition prefix. If that also fails, FND0137 is raised.
			fieldIdx = def.getFieldIndex(def.getPrefix() + field, lf);
			if (fieldIdx < 0) {
				throw new RuntimeException(FNDMessage.FND0137(field, expr.table
						+ def.getLFName(lf)));
			}
		}
		str.append(fieldIdx);
		str.append('\t');
		// then operator...
		str.append("" + expr.getOperator());
		// then values
		String[] values = expr.getValues();
		str.append('\t');
		// BETWEEN and IN values share one token, separated by the 0xFE character instead of a tab.
		for (int i = 0; i < values.length; i++) {
			if (i != 0)
				str.append((char) 0xFE);
			str.append(values[i]);
		}
	}

}
