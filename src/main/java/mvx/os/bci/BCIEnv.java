package mvx.os.bci;

import java.util.Vector;

import com.intentia.movex.mpd.common.MPDProgram;

import mvx.app.common.MvxEnv;
import mvx.dsp.common.GenericDSP;
import mvx.runtime.MvxSession;

/**
 * State of one BCI run shared by the BCIBuffer and its filters: the script (data holder), the
 * run mode, the errors, the program session and the interactive-to-end switch. The panel and
 * format counters are those of the active program of the script.
 */
public class BCIEnv {

	/** Set when the channel is stopped; readers waiting for the client give up. */
	public boolean bFinished = false;

	/**
	 * True once the script said the rest of the run is interactive. The name is read as it is by
	 * BCIBuffer; interactiveToEnd() returns the same field.
	 */
	public boolean interavtiveToEnd = false;

	private BCIDataHolder dataHolder = null;

	/** 0 idle, 1 running, 2 error, 3 finished. */
	private int mode = 0;

	private MvxSession session = null;

	/** Errors recorded while no program of the script was active. */
	private StringBuffer otherErrors = null;

	/** The start panel and caller of the session when the script started; null when none kept. */
	private String savedPICC = null;
	private String savedFPNM = null;

	/** Names of the programs that have started in this run. */
	private Vector addedPrograms = new Vector();

	public void clear() {
		dataHolder = null;
		mode = 0;
		session = null;
		otherErrors = null;
		interavtiveToEnd = false;
		addedPrograms.removeAllElements();
		savedPICC = null;
		savedFPNM = null;
	}

	public void setDataHolder(BCIDataHolder dataHolder) {
		this.dataHolder = dataHolder;
	}

	public BCIDataHolder getDataHolder() {
		return dataHolder;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setMvxSession(MvxSession session) {
		this.session = session;
		// The first program of the script: its start panel and caller (PICC, FPNM), which the
		// filters set for the script, are kept for restoreCSYSTR.
		MvxEnv pgm = getProgramInstance();
		if (savedPICC == null && pgm != null && pgm.LDAZZ != null) {
			savedPICC = pgm.LDAZZ.PICC.toString();
			savedFPNM = pgm.LDAZZ.FPNM.toString();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Errors

	/** Records the error on the active program of the script. */
	public void setError(BCIException error) {
		BCIProgram active = dataHolder != null ? dataHolder.getActiveProgram() : null;
		if (active != null) {
			active.setError(error);
		} else {
			if (otherErrors == null) {
				otherErrors = new StringBuffer();
			} else {
				otherErrors.append("; ");
			}
			otherErrors.append(error.getError());
		}
	}

	/** All recorded errors joined with "; ", or "" when there are none (never null). */
	public String getError() {
		StringBuffer buff = new StringBuffer();
		if (otherErrors != null) {
			buff.append(otherErrors.toString());
		}
		BCIProgram start = dataHolder != null ? dataHolder.getStartProgram() : null;
		if (start != null) {
			int[] types = {BCIException.BCI_ERROR, BCIException.BUSINESS_ERROR, BCIException.UNKNOWN_ERROR};
			for (int i = 0; i < types.length; i++) {
				String err = start.getError(types[i]);
				if (!err.equals("")) {
					if (buff.length() > 0) {
						buff.append("; ");
					}
					buff.append(err);
				}
			}
		}
		return buff.toString();
	}

	// ---------------------------------------------------------------------------------------
	// The running program

	/** The program now running in the session, or null. */
	public MvxEnv getProgramInstance() {
		if (session == null) {
			return null;
		}
		Object o = session.getCurPgm();
		return (o instanceof MvxEnv) ? (MvxEnv) o : null;
	}

	/** The display of the program now running, or null. */
	public GenericDSP getDSP() {
		MvxEnv pgm = getProgramInstance();
		return pgm != null ? pgm.SDSP : null;
	}

	/** Name of the program now running. */
	public String getProgramName() {
		if (session != null) {
			return session.getCurrentProgramName();
		}
		return MvxSession.getCurrentPgmName();
	}

	// ---------------------------------------------------------------------------------------
	// Script

	/** Makes the named program the active one of the script; false if the script lacks it. */
	public boolean moveToProgram(String progName) {
		return dataHolder.moveToProgram(progName);
	}

	/** True if the script contains the named program. */
	public boolean isProgramInScript(String progName) {
		if (dataHolder == null || dataHolder.getStartProgram() == null) {
			return false;
		}
		// Programs are named by their first 6 characters, as moveToProgram compares them.
		String name = progName.length() > 6 ? progName.substring(0, 6) : progName;
		return inScript(dataHolder.getStartProgram().getProgram(), name);
	}

	private static boolean inScript(MPDProgram pgm, String name) {
		if (name.equals(pgm.Name)) {
			return true;
		}
		for (int i = 0; i < pgm.Programs.size(); i++) {
			if (inScript((MPDProgram) pgm.Programs.get(i), name)) {
				return true;
			}
		}
		return false;
	}

	/** True if the program now running has already started in this run. */
	public boolean isProgramAdded() {
		return addedPrograms.contains(getProgramName());
	}

	/** Records that the program now running has started. */
	public void addProgram() {
		String name = getProgramName();
		if (!addedPrograms.contains(name)) {
			addedPrograms.addElement(name);
		}
	}

	public void removeAllPrograms() {
		addedPrograms.removeAllElements();
	}

	/**
	 * Restores the system state saved when the script started, once the script has ended: the
	 * start panel and caller of the session (LDAZZ.PICC, FPNM), which the filters set to the
	 * script's first panel and "BCI".
	 */
	public void restoreCSYSTR() {
		MvxEnv pgm = getProgramInstance();
		if (savedPICC != null && pgm != null && pgm.LDAZZ != null) {
			pgm.LDAZZ.PICC.moveLeftPad(savedPICC);
			pgm.LDAZZ.FPNM.moveLeftPad(savedFPNM);
		}
		savedPICC = null;
		savedFPNM = null;
	}

	// ---------------------------------------------------------------------------------------
	// Counters of the active program

	public int getPanelCounter() {
		return dataHolder.getActiveProgram().getPanelCounter();
	}

	public void incrementPanelCounter() {
		dataHolder.getActiveProgram().incrementPanelCounter();
	}

	public void decrementPanelCounter() {
		dataHolder.getActiveProgram().decrementPanelCounter();
	}

	public void resetFormatCounter() {
		dataHolder.getActiveProgram().resetFormatCounter();
	}

	public void incrementFormatCounter() {
		dataHolder.getActiveProgram().incrementFormatCounter();
	}

	public void setPanelSequence(char[] seq) {
		dataHolder.getActiveProgram().setPanelSequence(seq);
	}

	/** The panel sequence of the active program, or null when no program is active. */
	public char[] getPanelSequence() {
		BCIProgram active = dataHolder != null ? dataHolder.getActiveProgram() : null;
		return active != null ? active.getPanelSequence() : null;
	}

	public char getPanel(int i) {
		return dataHolder.getActiveProgram().getPanel(i);
	}

	// ---------------------------------------------------------------------------------------
	// Interactive or batch

	/** How the given panel of the script runs: 1 interactive, 3 batch. */
	public int getFilterType(int panel) {
		if (interavtiveToEnd) {
			return BCIBuffer.INTERACTIVE_FILTER;
		}
		int mode = dataHolder.getBCIMode(panel);
		// As the filters read the modes: 998 runs the panel interactively, 1 the rest of the
		// script; any other mode runs it in batch.
		return mode == BCIProgram.INTERACTIVE || mode == 1 ? BCIBuffer.INTERACTIVE_FILTER : BCIBuffer.AUTO_FILTER;
	}

	public void setInteractiveToEnd() {
		interavtiveToEnd = true;
	}

	public boolean interactiveToEnd() {
		return interavtiveToEnd;
	}

	/**
	 * Switches to interactive-to-end when the program now running is not in the script but may
	 * run on interactively; true if it did.
	 */
	public boolean stepIntoInteractiveToEnd() {
		if (interavtiveToEnd) {
			return true;
		}
		// Only with an ME client to take over (the script names one) and a program the script
		// does not drive.
		if (dataHolder == null || dataHolder.getMEIP() == null || isProgramInScript(getProgramName())) {
			return false;
		}
		setInteractiveToEnd();
		return true;
	}
}
