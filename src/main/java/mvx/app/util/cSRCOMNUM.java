package mvx.app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import mvx.app.common.MvxCoreFunc;

/**
 * Number subroutine COMNUM: between the program's PXNUM and its text PXALPH, after PXDCCD
 * (decimals), PXFLDD (digits), PXEDTC (edit code) and PXDCFM (decimal format). PXNMER is not 0
 * when the text is no valid number.
 * <p>
 * A blank PXALPH is filled with PXNUM edited, right-aligned in its 29 characters; any other text
 * is read into PXNUM. The edit codes are those of RPG: 1 and 2 with thousand separators, 3 and 4
 * without, A-D the same with CR after a negative number, J-M with a minus after it, N-Q with a
 * minus before it; 2, 4, B, D, K, M, O and Q leave a zero blank. Z gives the digits alone (no
 * separators, no decimal point, no sign, a zero blank). A decimal format ',' gives a decimal
 * comma and '.' as thousand separator; any other gives a decimal point and ','.
 */
public class cSRCOMNUM extends GenericCPY
{
	public int PXNMER;

	public cSRCOMNUM(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMNUM()
	{
		PXNMER = 0;
		if (mcf.PXALPH.isBlank())
			edit();
		else
			read();
	}

	private char decimalChar()
	{
		return mcf.PXDCFM == ',' ? ',' : '.';
	}

	private void edit()
	{
		char code = mcf.PXEDTC;
		int dccd = Math.max(0, mcf.PXDCCD);
		BigDecimal v = BigDecimal.valueOf(mcf.PXNUM).setScale(dccd, RoundingMode.HALF_UP);
		boolean negative = v.signum() < 0;
		v = v.abs();
		// As in RPG, the digits above the length of the field are lost.
		if (mcf.PXFLDD > dccd)
			v = v.remainder(BigDecimal.TEN.pow(mcf.PXFLDD - dccd));
		if (v.signum() == 0 && "24BDKMOQZ".indexOf(code) >= 0)
			return;
		String digits = v.toPlainString();
		int point = digits.indexOf('.');
		StringBuffer sb = new StringBuffer(point < 0 ? digits : digits.substring(0, point));
		if ("12ABJKNO".indexOf(code) >= 0) {
			char sep = decimalChar() == ',' ? '.' : ',';
			for (int i = sb.length() - 3; i > 0; i -= 3)
				sb.insert(i, sep);
		}
		if (point >= 0) {
			if (code != 'Z')
				sb.append(decimalChar());
			sb.append(digits.substring(point + 1));
		}
		if ("ABCD".indexOf(code) >= 0)
			sb.append(negative ? "CR" : "  ");
		else if ("JKLM".indexOf(code) >= 0)
			sb.append(negative ? '-' : ' ');
		else if ("NOPQ".indexOf(code) >= 0 && negative)
			sb.insert(0, '-');
		mcf.PXALPH.clear();
		mcf.PXALPH.move(sb.toString());
	}

	/**
	 * Reads the text: digits with at most one decimal character and thousand separators, a minus
	 * before or after; at most PXDCCD decimals and, when PXFLDD is set, at most PXFLDD - PXDCCD
	 * digits before them.
	 */
	private void read()
	{
		String s = mcf.PXALPH.toString().trim();
		boolean negative = s.startsWith("-") || s.endsWith("-");
		if (negative)
			s = s.startsWith("-") ? s.substring(1).trim() : s.substring(0, s.length() - 1).trim();
		char sep = decimalChar() == ',' ? '.' : ',';
		StringBuffer sb = new StringBuffer();
		boolean point = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (c == decimalChar() && !point) {
				sb.append('.');
				point = true;
			} else if (c != sep || point) {
				PXNMER = 1;
				return;
			}
		}
		if (sb.length() == 0 || sb.toString().equals(".")) {
			PXNMER = 1;
			return;
		}
		BigDecimal v = new BigDecimal(sb.toString());
		if (v.scale() > Math.max(0, mcf.PXDCCD)
				|| mcf.PXFLDD > 0 && v.precision() - v.scale() > mcf.PXFLDD - mcf.PXDCCD) {
			PXNMER = 1;
			return;
		}
		mcf.PXNUM = negative ? -v.doubleValue() : v.doubleValue();
	}

	public void clear()
	{
		super.clear();
		PXNMER = 0;
	}
}
