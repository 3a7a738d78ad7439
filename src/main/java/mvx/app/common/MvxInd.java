package mvx.app.common;

import java.lang.reflect.Field;

import mvx.util.MvxString;

/**
 * The indicators IN01 to IN99 of a program (RPG *IN), as public fields so that generated code
 * and the dumps reach them by name; setIN and moveFromIN reach them by number.
 */
public class MvxInd extends MvxEnv
{
	public boolean IN01, IN02, IN03, IN04, IN05, IN06, IN07, IN08, IN09, IN10, IN11;
	public boolean IN12, IN13, IN14, IN15, IN16, IN17, IN18, IN19, IN20, IN21, IN22;
	public boolean IN23, IN24, IN25, IN26, IN27, IN28, IN29, IN30, IN31, IN32, IN33;
	public boolean IN34, IN35, IN36, IN37, IN38, IN39, IN40, IN41, IN42, IN43, IN44;
	public boolean IN45, IN46, IN47, IN48, IN49, IN50, IN51, IN52, IN53, IN54, IN55;
	public boolean IN56, IN57, IN58, IN59, IN60, IN61, IN62, IN63, IN64, IN65, IN66;
	public boolean IN67, IN68, IN69, IN70, IN71, IN72, IN73, IN74, IN75, IN76, IN77;
	public boolean IN78, IN79, IN80, IN81, IN82, IN83, IN84, IN85, IN86, IN87, IN88;
	public boolean IN89, IN90, IN91, IN92, IN93, IN94, IN95, IN96, IN97, IN98, IN99;

	/** IND[n-1] is the field INnn. */
	private static final Field[] IND = new Field[99];

	static {
		try {
			for (int i = 1; i <= 99; i++)
				IND[i - 1] = MvxInd.class.getField(i < 10 ? "IN0" + i : "IN" + i);
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Sets indicator nr (1 to 99); other numbers are ignored. */
	public void setIN(int nr, boolean t) {
		if (nr >= 1 && nr <= 99) {
			try {
				IND[nr - 1].setBoolean(this, t);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	/** Indicator nr (1 to 99); false for other numbers. */
	public boolean getIN(int nr) {
		if (nr < 1 || nr > 99)
			return false;
		try {
			return IND[nr - 1].getBoolean(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Writes the indicators from number from on into dst, one a character, '1' for on and '0' for
	 * off; positions past IN99 are left as they are.
	 */
	public void moveFromIN(MvxString dst, int from) {
		for (int i = 0; i < dst.length() && from + i <= 99; i++)
			dst.setCharAt(i, getIN(from + i) ? '1' : '0');
	}

	/** Clears the program as MvxEnv does, and sets every indicator off. */
	public void clearInstance() {
		super.clearInstance();
		for (int i = 1; i <= 99; i++)
			setIN(i, false);
	}
}
