package mvx.runtime;

import mvx.db.dta.CSYNBR;

/**
 * Job numbers, drawn from the number series table CSYNBR. The caller serialises the calls and
 * frees the table.
 */
public class JobNr {

	/** The next job number. */
	public static int getJobNr(CSYNBR SYNBR) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
