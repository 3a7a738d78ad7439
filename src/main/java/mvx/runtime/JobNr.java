package mvx.runtime;

import mvx.app.common.MvxLang;
import mvx.db.dta.CSYNBR;

/**
 * Job numbers, drawn from the number series table CSYNBR. The caller serialises the calls and
 * frees the table.
 */
public class JobNr {

	/** The series of the job numbers in CSYNBR: company 0, type JB. */
	private static final int CONO = 0;

	private static final String NBTY = "JB";

	/** The highest job number; the series then starts again at 1 (DSJNU has 6 digits). */
	private static final long MAX = 999999;

	/** The next job number. The series is made at the first call. */
	public static int getJobNr(CSYNBR SYNBR) {
		SYNBR.setCONO(CONO);
		SYNBR.setNBTY().moveLeftPad(NBTY);
		if (SYNBR.CHAIN_LOCK("00", SYNBR.getKey("00"))) {
			long nr = SYNBR.getNBNR() >= MAX ? 1 : SYNBR.getNBNR() + 1;
			SYNBR.setNBNR(nr);
			SYNBR.UPDAT("00");
			return (int) nr;
		}
		SYNBR.setNBNR(1);
		SYNBR.setRGDT(MvxLang.movexDate());
		SYNBR.setRGTM(MvxLang.movexTime());
		SYNBR.WRITE("00");
		return 1;
	}
}
