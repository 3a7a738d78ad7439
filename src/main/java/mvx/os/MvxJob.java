/*
 * A job thread that carries a session id built from its thread group's id and a reusable slot
 * number, and keeps a fixed-size stack of status strings that set calls push and reset calls pop.
 * Each push writes "program op [parm]" into a pooled CString and is passed on, when they are
 * attached, to a per-job profiler, a debugger and an active dynamic tracer. How often status is
 * set feeds the activity level. Commands read from a socket switch the debugger, fine trace and
 * concept log on and off, and each reply is an int code.
 */
package mvx.os;

import com.lorrovia.m3.torsatix.SysInfo;

import java.io.IOException;

import mvx.os.wm.DynaTracer;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxConceptLog;
import mvx.os.wm.MvxDebugger;
import mvx.os.wm.MvxFineTrace;
import mvx.os.wm.MvxProfiler;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class MvxJob extends MvxThread {

	private MvxSession _session;


	/**
	 * Shared table of thread-id slots, where an entry is true while a job holds that number, so at
	 * most 10000 jobs hold an id at once; getFirstFreeId claims slots under its lock and postJob
	 * frees the job's slot.
	 */
	static boolean[] idLookup = new boolean[10000];
	int tid;

	static final int SESSION_ID_SIZE = 11;
	/**
	 * Bytes 0..5 are copied from the thread group id and bytes 6..9 hold the slot number; byte 10
	 * is never set here, but because the array has 11 bytes sidToString still prints it as a
	 * suffix.
	 */
	private byte[] id = new byte[SESSION_ID_SIZE];
	
	/**
	 * aStatus, type and bProf are parallel arrays indexed by stack level; statusPtr counts the
	 * entries in use, so the top entry is at statusPtr - 1.
	 */
	private final int STATUS_LEN = 100;
	private String[] type = new String[STATUS_LEN];
	private CString[] aStatus = new CString[STATUS_LEN];

	private boolean[] bProf = new boolean[STATUS_LEN];
	private int statusPtr = 0;
	/**
	 * Counts setJobStatus calls since start; getActivityLevel turns the count into a rate per
	 * second.
	 */
	private long setCount = 0;
	private long start = System.currentTimeMillis();
	MvxProfiler profLocal = null;
	MvxDebugger debug = null;
	MvxFineTrace fineTrace = null;
	MvxConceptLog conceptLog = null;
	DynaTracer dynaTracer = null;
	int jobType;
	String jobBJNO;
	boolean bKillThrown = false;
	public static boolean STAT = true;
	public static final boolean XSTAT = false;
	private boolean overflowDumped = false;

	public MvxJob() {
		try {
			MvxThreadGroup mtg = (MvxThreadGroup) getThreadGroup();
			GenericVM vm = (GenericVM) mtg.getOwner();
			dynaTracer = vm.getDynaTracer();
			byte[] gid = mtg.getId();
			// Only six group id bytes are used; the slot number fills the rest below.
			for (int i = 0; i < 6; i++)
				id[i] = gid[i];
		} catch (ClassCastException ex) {
			KQLOG.E("WARNING: Job not running in thread group");
			for (int i = 0; i < 6; i++)
				id[i] = 0;
		}
		// bytes 6..9 of the session id hold the thread id, big-endian
		tid = this.getFirstFreeId();
		id[6] = (byte) (tid >> 24);
		id[7] = (byte) ((tid >> 16) & 0xff);
		id[8] = (byte) ((tid >> 8) & 0xff);
		id[9] = (byte) (tid & 0xff);
		setProperty("SessionID", sidToString(id));
		
		// JobUUID holds the 16 bytes filled by SysInfo.getUUID as 32 lowercase hex digits; getUUID
		// reads it back.
		byte[] uuid = new byte[16];
		SysInfo.getUUID(uuid);
		setProperty("JobUUID", toHexString(uuid));	
	}

	public MvxDebugger getMvxDebugger() {
		return debug;
	}

	public MvxFineTrace getMvxFineTrace() {
		return fineTrace;
	}
	private boolean statusPooledIdle = false;

	public void setStatusPooledIdle(boolean idle) {
		// Only a change of value pushes or pops: turning idle on pushes one "POOLED IDLE" entry
		// and turning it off pops it, so repeating the same value leaves the stack unchanged.
		if (idle == true && statusPooledIdle == false)
			setStatus("PGM", "POOLED IDLE");
		else if (idle == false && statusPooledIdle == true)
			resetStatus();
		statusPooledIdle = idle;
	}

	public boolean isStatusPooledIdle() {
		return statusPooledIdle;
	}

	public void run() {
		// The job runs one priority step below the one it inherited, unless it is already at the
		// minimum.
		if (getPriority() > Thread.MIN_PRIORITY)
			setPriority(getPriority() - 1);
		super.run();
	}

	/**
	 * The linear scan returns the lowest free slot and marks it used; once all 10000 slots are
	 * taken it throws an Error.
	 */
	private static int getFirstFreeId() {
		synchronized (idLookup) {
			for (int i = 0; i < idLookup.length; i++) {
				if (idLookup[i] == false) {
					idLookup[i] = true;
					return i;
				}
			}
		}
		throw new Error("Out of thread id numbers");
	}

	public MvxSession getSession() {
		return _session;
	}

	public void setSession(MvxSession session) {
		this._session = session;
	}

	public static MvxJob currentMvxJob() {
		// Throws ClassCastException when it is called from a thread that is not an MvxJob.
		return (MvxJob) Thread.currentThread();
	}

	public byte[] getJobId() {
		return id;
	}

	public static String sidToString(byte[] sid) {
		MvxString sidstr = new MvxString(40);
		sidstr.append(sid[0] & 255);
		sidstr.append('.');
		sidstr.append(sid[1] & 255);
		sidstr.append('.');
		sidstr.append(sid[2] & 255);
		sidstr.append('.');
		sidstr.append(sid[3] & 255);
		sidstr.append(':');
		sidstr.append(((sid[4] & 255) << 8) + (sid[5] & 255));
		sidstr.append('_');
		sidstr.append(((sid[6] & 255) << 24) + ((sid[7] & 255) << 16) + ((sid[8] & 255) << 8) + (sid[9] & 255));
		if (sid.length > 10) {
			sidstr.append('-');
			sidstr.append(sid[10] & 255);
		}
		return sidstr.toStringRTrim();
	}

	public String getStatus() {
		// Returns "NULL" when the stack is empty.
		String status = "NULL";
		if (statusPtr > 0) {
			synchronized (aStatus[statusPtr - 1]) {
				status = aStatus[statusPtr - 1].toString();
			}
		}
		return status;
	}

	public CString getJobStatus() {
		return statusPtr > 0 ? aStatus[statusPtr - 1] : null;
	}

	public String getJobStatusType() {
		return statusPtr > 0 ? type[statusPtr - 1] : null;
	}

	/**
	 * Two-slot ring of recent rates, where pLevel is the next slot to overwrite.
	 */
	int[] aLevel = new int[2];
	int pLevel = 0;

	public void updateCpuUsage() {
		super.updateCpuUsage();
		getActivityLevel();
	}

	/**
	 * Once more than 10 seconds have passed since start, it stores the sets per second in the ring
	 * and starts a new window; the result is the mean of both slots, so 250 sets over 12500 ms
	 * store 20, and with 10 in the other slot the level is 15.
	 */
	public int getActivityLevel() {
		long current = System.currentTimeMillis();

		long elapsed = current - start;
		int level = 0;

		if (elapsed > (10000)) {
			aLevel[pLevel] = (int) ((setCount * 1000) / elapsed);
			pLevel = (pLevel + 1) % aLevel.length;
			start = current;
			setCount = 0;
		}
		for (int i = aLevel.length - 1; i >= 0; i--)
			level += aLevel[i];
		level /= aLevel.length;
		return level;
	}

	public boolean isProfiling(int flag) {
		return ((profLocal != null) && profLocal.isProfiling(flag));
	}

	public void setStatusCounter(int type, int value) {
		if (profLocal != null) {
			try {
				profLocal.setProfileCounter(type, value);
			} catch (Exception ex) {
				if(KQLOG.debF)
					KQLOG.EX("Error while setting profiler", ex);
			}
		}
	}

	/**
	 * Returns -1 when there is no profiler or the profiler throws.
	 */
	public int getStatusCounter(int type) {
		if (profLocal != null) {
			try {
				return profLocal.getProfileCounter(type);
			} catch (Exception ex) {
				if(KQLOG.debF)
					KQLOG.EX("Error while setting profiler", ex);
			}
		}
		return -1;
	}

	/**
	 * The entry is pushed first so that the profiler, debugger and tracer all see the new top
	 * through getJobStatus; bProf records that this level has a profiler entry for resetStatus to
	 * pop later.
	 */
	public void setStatus(String type, String op, String parm) {
		setJobStatus(type, op, parm);
		if (profLocal != null) {
			try {
				profLocal.setProfileEntry(type, getJobStatus());
				bProf[statusPtr - 1] = true;
			} catch (Exception ex) {
				if(KQLOG.debF)
					KQLOG.EX("Error while setting profiler", ex);
			}
		}
		if (debug != null)
			debug.setStatus(type, getJobStatus());
		if (dynaTracer != null && dynaTracer.isActive())
			dynaTracer.setStatus(this, getJobStatus());
	}

	/**
	 * Renames only the profiler's current entry, leaving the status stack untouched, and ignores
	 * any profiler error.
	 */
	public void addToCurrentStatus(String postfix) {
		if (profLocal != null) {
			try {
				profLocal.renameCurrentProfileEntry(postfix);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Same as the three-argument form without a parameter, except that profiler failures are not
	 * logged.
	 */
	public void setStatus(String type, String status) {
		setJobStatus(type, status, null);
		if (profLocal != null) {
			try {
				profLocal.setProfileEntry(type, getJobStatus());
				bProf[statusPtr - 1] = true;
			} catch (Exception ex) {
			}
		}
		if (debug != null)
			debug.setStatus(type, getJobStatus());
		if (dynaTracer != null && dynaTracer.isActive())
			dynaTracer.setStatus(this, getJobStatus());
	}

	public void setJobStatus(String type, String op) {
		setJobStatus(type, op, null);
	}

	/**
	 * Throws JobUserKilledException once the job has been asked to stop, so every status change
	 * can cancel the job.
	 */
	public void setJobStatus(String type, String op, String parm) {
		if (getKillMe()) {
			throw new JobUserKilledException(FNDMessage.FND0086());
		}
		if ((KQLOG.comF & 4) != 0)
			KQLOG.C(4, "SET " + getStatus() + "->" + op + (parm != null ? (" " + parm) : ""));
		setCount++;

		// Each entry starts with the session's current program name, or SYSTEM when no session is
		// attached.
		String pgmName = _session == null ? "SYSTEM" : _session.getCurrentProgramName();

		// Once the stack holds 100 entries, further pushes are dropped, and the stack contents are
		// logged only on the first overflow.
		if (statusPtr >= STATUS_LEN) {
			
			if(!overflowDumped) {
				overflowDumped = true;
				StringBuffer sb = new StringBuffer();
				try {
					for (int i = 0; i < STATUS_LEN; i++) {
	                    sb.append(" -> ");
						sb.append(aStatus[i].toString());
					}
				} catch (Exception e) {
				}

				KQLOG.E("MvxJob.setStatus stack overflow in " + pgmName + "  Stack:" + sb);
				KQLOG.EX("Status stack overflow, java stack trace", new RuntimeException());
			}

			return;
		}
		
		// pLen is the offset just past "pgm op", where the separator before the parameter goes;
		// for pgmName "PGM" and op "RUN" it is 7, so buf[7] gets a space and parm is copied from
		// offset 8.
		int pLen = pgmName.length();
		pLen += op.length() + 1;
		// Each level reuses its CString, and a new one of capacity 128 is allocated only the first
		// time a level is reached.
		CString fresh = aStatus[statusPtr];
		if (fresh != null)
			fresh.clear();
		else {
			fresh = new CString(128);
			aStatus[statusPtr] = fresh;
		}
		fresh.strcpy(pgmName);
		fresh.strcat(' ');
		fresh.strcat(op);
		if (parm != null) {
			fresh.buf[pLen] = ' ';
			fresh.strocpy(parm, pLen + 1);
		}
		this.type[statusPtr] = type;
		statusPtr++;

	}

	/**
	 * Searches from the bottom and returns the lowest level whose text contains op and whose type
	 * equals type; a null argument matches any value, and -1 means no match.
	 */
	public int getJobStatusLevel(String type, String op) {
		for (int i = 0; i < statusPtr; i++) {
			if (op == null || aStatus[i].indexOf(op) >= 0) {
				if (type == null || type.equals(this.type[i]))
					return i;
			}
		}
		return -1;
	}

	public int getJobStatusLevel(String type, String op, String parm) {
		// Matches the "op parm" text that setJobStatus writes when given a parameter.
		return getJobStatusLevel(type, op + ' ' + parm);
	}
	
	public String[] getTypeStack() {
		// Returns the whole backing array, including stale entries above the current depth.
		return type;
	}

	public String[] getStatusStack() {
		// Copies only the live levels, bottom first.
		String[] stack = new String[statusPtr];
		for (int i = 0; i < statusPtr; i++)
			stack[i] = new String(aStatus[i].buf, 0, aStatus[i].strlen());
		return stack;
	}
	private int statusSavePtr = -1;

	/**
	 * While a save point is already set, further calls are ignored, so only the outermost depth is
	 * kept; setStatusLoadPoint cuts the stack back to that depth in one step and clears the save
	 * point.
	 */
	public void setStatusSavePoint() {
		if (statusSavePtr < 0)
			statusSavePtr = statusPtr;
	}

	public void setStatusLoadPoint() {
		if (statusSavePtr != -1)
			statusPtr = statusSavePtr;
		statusSavePtr = -1;
	}

	public int getStatusStackDepth() {
		return statusPtr;
	}

	public void resetStatus() {
		// Debugger and tracer are told while the entry is still on top; after the pop, statusPtr
		// equals the removed level, so bProf is checked for that entry.
		if (debug != null)
			debug.resetStatus();
		if (dynaTracer != null && dynaTracer.isActive())
			dynaTracer.resetStatus(this, getJobStatus());
		resetJobStatus();
		if (profLocal != null) {
			try {
				if (bProf[statusPtr] == true) {
					profLocal.resetProfileEntry();
					bProf[statusPtr] = false;
				}
			} catch (Exception ex) {
				KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
			}
		}
	}

	public void resetJobStatus() {
		if (getKillMe()) {
			throw new JobUserKilledException(FNDMessage.FND0086());
		}
		// Popping an empty stack logs an error and dumps the Java stack instead of letting the
		// depth go negative.
		if (statusPtr <= 0) {
			KQLOG.E("MvxJob.resetStatus stack underflow");
			Thread.dumpStack();
			return;
		}
		if ((KQLOG.comF & 4) != 0)
			KQLOG.C(4, "RESET " + getStatus() + "->" + (statusPtr > 1 ? aStatus[statusPtr - 2].toString() : "NULL"));
		statusPtr--;
	}

	public void preJob() {
		// Attaches a fresh profiler when global profiling is on.
		if (MvxProfiler.getGlobalProfile())
			setProfiler(new MvxProfiler(), false);
	}

	public void postJob() {
		// Returns the slot so that a later job can reuse this thread id, then dumps the profile.
		idLookup[tid] = false;
		if (profLocal != null) {
			try {
				profLocal.dumpProfile();
			} catch (Exception ex) {
				KQLOG.EX("Profiler lost for " + Thread.currentThread().getName(), ex);
			}
		}
	}

	public void setBJNO(String bjno) {
		jobBJNO = bjno;
	}

	public String getBJNO() {
		if (jobBJNO != null)
			return jobBJNO;
		return ("");
	}

	public void setType(int type) {
		jobType = type;
	}

	public int getType() {
		return jobType;
	}

	public MvxProfiler getProfiler() {
		return profLocal;
	}

	/**
	 * Clears every bProf flag so that entries pushed under the old profiler are never popped from
	 * the new one; with null and dump set, the old profiler is detached before it is dumped and
	 * its dump result is returned, otherwise the method returns "OK".
	 */
	public String setProfiler(MvxProfiler prof, boolean dump) {
		String pName = "OK";
		if (prof == null && dump) {
			MvxProfiler tmpProf = profLocal;
			profLocal = null;
			if (tmpProf != null)
				pName = tmpProf.dumpProfile(getName());
		}
		for (int i = 0; i < STATUS_LEN; i++)
			bProf[i] = false;
		profLocal = prof;
		return pName;
	}

	/**
	 * Command 1 attaches a debugger, 2 forwards to it and then detaches it, 8 replies 1 if one is
	 * attached and 0 if not, and other codes go to the attached debugger, which writes its own
	 * reply; 1 while already attached, or any other code with no debugger, replies 1.
	 */
	public void debugCmd(MvxSocket sock) throws IOException {
		int cmd = sock.readInt();
		switch (cmd) {
		case 1:
			if (debug == null) {
				debug = new MvxDebugger(this);
				sock.writeInt(0);
				sock.flush();
				return;
			}
			break;
		case 2:
			if (debug != null) {
				debug.debugCmd(sock, cmd);
				debug = null;
				sock.writeInt(0);
				sock.flush();
				return;
			}
			break;
		case 8:
			if (debug != null) {
				sock.writeInt(1);
				sock.flush();
			} else {
				sock.writeInt(0);
				sock.flush();
			}
			return;
		default:
			if (debug != null) {
				debug.debugCmd(sock, cmd);
				return;
			}
		}
		sock.writeInt(1);
		sock.flush();
	}

	public String getUUID() {
		return (String) getProperty("JobUUID");
	}

	/**
	 * Command 1 starts and 2 stops the fine trace, replying 0 plus the trace file name, or 1 when
	 * there is no file name; any other command, or the wrong state, replies 1.
	 */
	public void fineTraceCmd(MvxSocket sock) throws IOException {
		int cmd = sock.readInt();

		switch (cmd) {
		case 1:
			if (fineTrace == null) {
				fineTrace = new MvxFineTrace(this);
				String fil = fineTrace.getFileName();
				if (fil != null) {
					sock.writeInt(0);
					sock.writeUTF(fil);
				} else
					sock.writeInt(1);
				sock.flush();
				return;
			}
			break;
		case 2:
			if (fineTrace != null) {
				fineTrace.stop(this);
				String fil = fineTrace.getFileName();
				if (fil != null) {
					sock.writeInt(0);
					sock.writeUTF(fil);
				} else
					sock.writeInt(1);
				sock.flush();
				fineTrace = null;
				return;
			}
			break;
		}
		sock.writeInt(1);
		sock.flush();
	}

	/**
	 * Commands 1 and 2 are followed by a concept name: 1 creates the log if needed and starts that
	 * concept, and 2 stops it; the reply is 0 and the returned file name, or 1 when no name came
	 * back, there is no log or the command is unknown.
	 */
	public void conceptLogCmd(MvxSocket sock) throws IOException {
		int cmd = sock.readInt();

		switch (cmd) {
		case 1:
			String concept = sock.readUTF();

			if (conceptLog == null)
				conceptLog = new MvxConceptLog();

			String fil = conceptLog.start(this, concept);
			if (fil != null) {
				sock.writeInt(0);
				sock.writeUTF(fil);
				sock.flush();
				return;
			}
			break;
		case 2:
			concept = sock.readUTF();

			if (conceptLog != null) {
				fil = conceptLog.stop(this, concept);
				if (fil != null) {
					sock.writeInt(0);
					sock.writeUTF(fil);
					sock.flush();
					return;
				}
			}
			break;
		}
		sock.writeInt(1);
		sock.flush();
	}


	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, so 0xAB gives "ab".
	 */
	protected static String toHexString(byte[] v) {
		StringBuffer sb = new StringBuffer();
		byte n1, n2;
		for (int c = 0; c < v.length; c++) {
			n1 = (byte) ((v[c] & 0xf0) >> 4);
			n2 = (byte) (v[c] & 0xf);

			sb.append((char) (n1 >= 10 ? (n1 - 10 + 'a') : (n1 + '0')));
			sb.append((char) (n2 >= 10 ? (n2 - 10 + 'a') : (n2 + '0')));
		}
		return sb.toString();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
}
