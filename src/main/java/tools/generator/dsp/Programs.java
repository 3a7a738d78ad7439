package tools.generator.dsp;

import tools.generator.common.Logg;

/**
 * The programs DSPGen generates display classes for, one at a time: next moves to the next
 * program and fills currPgmName and currPgmID.
 *
 * @see tools.generator.dsp.DBPrograms
 * @see tools.generator.dsp.XMLPrograms
 */
public abstract class Programs {

	protected DSPLogg logg;

	protected Logg eventLog;

	protected String currPgmName;

	protected String currPgmID;

	/**
	 * Number of programs handed out by next so far.
	 */
	protected int counter = 0;

	public Programs(DSPLogg logg, Logg eventLog) {
		this.logg = logg;
		this.eventLog = eventLog;
	}

	/**
	 * Returns true and sets the current program if there is one more, otherwise false.
	 */
	public abstract boolean next();

	public String getCurrPpmName() {
		return currPgmName;
	}

	public String getCurrPgmID() {
		return currPgmID;
	}
}
