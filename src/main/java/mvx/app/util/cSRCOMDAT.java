package mvx.app.util;

import java.time.LocalDate;

import mvx.app.common.MvxCoreFunc;

/**
 * Date subroutine COMDAT: checks the date PXDATI of format PXDFMI (the formats of COMDFM) and
 * gives it in every format: PXYMD8, PXYMD6, PXDMY6, PXMDY6, PXYWD5, in the user's order (PXDFMU)
 * with eight and six digits PXUDF8 and PXUDF6, in format PXDFMO as PXDATO, and its day of the
 * week PXWDNO (1 Monday to 7 Sunday). When PXDATI is no date, PXDTER is 1 and these are 0.
 */
public class cSRCOMDAT extends GenericCPY
{
	public cSRCOMDAT(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMDAT()
	{
		cSRCOMDFM f = mcf.SRCOMDFM;
		LocalDate d = f.toDate(mcf.PXDATI, mcf.PXDFMI.toStringRTrim());
		mcf.PXDTER = d == null ? 1 : 0;
		String user = f.format("").substring(0, 3);
		mcf.PXYMD8 = d == null ? 0 : f.fromDate(d, "YMD8");
		mcf.PXYMD6 = d == null ? 0 : f.fromDate(d, "YMD6");
		mcf.PXDMY6 = d == null ? 0 : f.fromDate(d, "DMY6");
		mcf.PXMDY6 = d == null ? 0 : f.fromDate(d, "MDY6");
		mcf.PXYWD5 = d == null ? 0 : f.fromDate(d, "YWD5");
		mcf.PXUDF8 = d == null ? 0 : f.fromDate(d, user + "8");
		mcf.PXUDF6 = d == null ? 0 : f.fromDate(d, user + "6");
		mcf.PXDATO = d == null ? 0 : f.fromDate(d, mcf.PXDFMO.toStringRTrim());
		mcf.PXWDNO = d == null ? 0 : d.getDayOfWeek().getValue();
	}
}
