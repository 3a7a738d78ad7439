/*
 * Serves a remote debugger over an MvxSocket for one MvxJob, with two threads meeting through the
 * one-element arrays debugWait and runWait. The job's thread calls setStatus and resetStatus as
 * statuses are entered and left; when a breakpoint or the step mode calls for a pause, it sets
 * debugWait, notifies, and blocks on runWait. The client's thread calls debugCmd, where EXEC_WAIT
 * sets runWait to release the job and, for any mode but X_RUN, blocks on debugWait until the job
 * pauses again. stepType, and stepLevel as the status stack depth to step against, decide where
 * the next pause falls, while the other commands edit or list breakpoints and watches.
 */
package mvx.os.wm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import mvx.db.common.GenericMDB;
import mvx.dsp.common.GenericDSP;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.WildcardDictionary;

public class MvxDebugger {
	public static final int STARTDEBUG    = 1;
	public static final int STOPDEBUG     = 2;
	public static final int ADDWATCH      = 3;
	public static final int GETWATCVARS   = 4;
	public static final int SETBREAK      = 5;
	public static final int GETBREAKS     = 6;
	public static final int EXEC_WAIT     = 7;
	public static final int GETDEBUG      = 8;
	public static final int GETWATCHES    = 9;
	public static final int REMOVE_BREAK  = 10;
	public static final int REMOVE_WATCH  = 11;

	public static final int X_RUN      	  = 1;
	public static final int X_STEP      = 2;
	public static final int X_STEP_IN   = 3;
	public static final int X_STEP_OUT	  = 4;
	public static final int X_WAIT		  = 5;

	/**
	 * Kept in breakpoints under its name; bActive is true only while the job is paused at it.
	 */
	private class Breakpoint {
		String name;
		boolean bActive;
		Breakpoint(String name) {
			this.name = name;
		}
	}

	private class Watch {
		String name;
		Watch(String name) {
			this.name = name;
		}
	}
	WildcardDictionary breakpoints = new WildcardDictionary();
	WildcardDictionary watches = new WildcardDictionary();
	/**
	 * Records each distinct status string that passes through the breakpoint path of setStatus, as
	 * both key and value.
	 */
	Hashtable statusList = new Hashtable();
	MvxJob job;
	Breakpoint activeBreak = null;
	boolean[] debugWait = new boolean[1];
	boolean[] runWait = new boolean[1];
	/**
	 * -1 means the depth at the next setStatus or resetStatus call becomes the step reference.
	 */
	int stepLevel = 0;
	/**
	 * Mode last read by EXEC_WAIT; 0 after stopDebug, which like X_RUN pauses only at breakpoints.
	 */
	int stepType = 0;

	public MvxDebugger(MvxJob job) {
		this.job = job;
	}

	public void setStatus(String type, CString cstatus) {
		String status = cstatus.toString();
		int stackLevel = job.getStatusStackDepth();
		// A depth below 2 pauses nothing; setting the flag and notifying frees a client blocked in
		// EXEC_WAIT.
		if ( stackLevel < 2 ) {
			// This is a hard stop, set the debugWait to true and release the thread
			debugWait[0] = true;
			MvxThread.notifyAllSync( debugWait );
			return;
		}
		if (stepLevel == -1) {
			stepLevel = stackLevel;
		}
		// Breakpoint path for non-stepping modes, and for X_STEP when deeper than stepLevel, so a
		// step taken at depth 3 passes statuses at depth 4 but pauses at depth 3 or less.
		// X_STEP_IN always pauses in the else branch.
		if (stepType != X_STEP_IN && (stepType != X_STEP || stackLevel > stepLevel)) {
			if (!statusList.containsKey(status)) {
				String s = status.toString();
				statusList.put(s,s);
			}
			// A status without a breakpoint returns at once and the job runs on.
			Breakpoint bp = (Breakpoint)breakpoints.get(status);
			if (bp==null) {
				return;
			}
			bp.bActive = true;
			job.setJobStatus("DBG","WAIT BREAK");
			// Cleared before the client is notified, so a release sent right after the notify is
			// not overwritten and the wait below returns.
			runWait[0] = false;
			// activeBreak and the flag change under the debugWait lock, so the client woken in
			// waitForBreak sees both.
			synchronized(debugWait) {
				activeBreak = bp;
				debugWait[0] = true;
				debugWait.notifyAll();
			}
			synchronized( runWait ) {
				if ( !runWait[0] ) {
					MvxThread.waitObject( runWait );
				}
				runWait[0] = false;
			}
			bp.bActive = false;
			job.resetJobStatus();
			if (stepLevel == -1) {
				stepLevel = stackLevel;
			}
			return;
		} else {
			job.setJobStatus("DBG","WAIT SET");
			runWait[0] = false;
			synchronized(debugWait) {
				debugWait[0] = true;
				debugWait.notifyAll();
			}
			synchronized( runWait ) {
				if ( !runWait[0] ) {
					MvxThread.waitObject( runWait );
				}
			}
			job.resetJobStatus();			
			if (stepLevel == -1) {
				stepLevel = stackLevel;
			}
		}
	}

	/**
	 * Clears breakpoints and the step mode and releases a paused job; watches are kept and no
	 * reply is written to the socket.
	 */
	private void stopDebug() throws IOException {
		stepType = 0;
		breakpoints.clear();
		synchronized( runWait ) {
			if(!runWait[0] ) {
				runWait[0] = true;
				runWait.notifyAll();
			}
		}
	}

	/**
	 * Reads the run mode and clears debugWait, so that only a pause after this point ends the
	 * wait; it then releases the job.
	 */
	private void waitForBreak(MvxSocket sock) throws IOException {
		int method = sock.readInt();
		stepType = method;
		synchronized( debugWait ) {
			debugWait[0] = false;
		}
		// This will set the status to go to waitforbreak (so client can get status)
		// and notify
		synchronized( runWait ) {
			if(!runWait[0] ) {
				runWait[0] = true;
				runWait.notifyAll();
			}
		}
		// X_RUN replies 0 at once. Stepping modes reset stepLevel so the job's next hook fixes the
		// reference depth, then wait for the pause before replying.
		if (method != X_RUN) {
			stepLevel = -1;
			synchronized( debugWait ) {
				if(!debugWait[0] ) {
					MvxThread.waitObject( debugWait );
				}
				debugWait[0] = false;
			}
		}
		sock.writeInt(0);
		sock.flush();
	}

	/**
	 * Pauses on leaving a status only in step modes: always for X_STEP_IN, and for X_STEP when
	 * back at stepLevel.
	 */
	public void resetStatus() {
		int stackLevel = job.getStatusStackDepth();
		if ( stackLevel < 2 ) {
			// This is a hard stop, set the debugWait to true and release the thread
			debugWait[0] = true;
			MvxThread.notifyAllSync( debugWait );
			return;
		}
		// Follows the stack upward: after stepping at depth 3, returning to depth 2 makes 2 the
		// reference, so X_STEP keeps pausing in the caller.
		if (stepLevel == -1 || stackLevel < stepLevel) {
			stepLevel = stackLevel;
		}
		if (stepType == X_STEP_IN || stepType == X_STEP && stackLevel == stepLevel) {
			job.setJobStatus("DBG","WAIT RESET");
			runWait[0] = false;
			synchronized(debugWait) {
				debugWait[0] = true;
				debugWait.notifyAll();
			}
			synchronized( runWait ) {
				if ( !runWait[0] ) {
					MvxThread.waitObject( runWait );
				}
			}
			job.resetJobStatus();
			if (stepLevel == -1) {
				stepLevel = stackLevel;
			}
		}
	}

	/**
	 * Adds or replaces by name and acknowledges with 0; removeBreak, removeWatch and addNamedWatch
	 * use the same one-string request and 0 reply.
	 */
	private void setBreakpoint(MvxSocket sock) throws IOException {
		String name = sock.readString();
		breakpoints.put(name, new Breakpoint(name));
		sock.writeInt(0);
		sock.flush();
	}
	
	private void removeBreak(MvxSocket sock) throws IOException {
		String name = sock.readString();
		breakpoints.remove(name);
		sock.writeInt(0);
		sock.flush();
	}
	
	
	private void removeWatch(MvxSocket sock) throws IOException {
		String name = sock.readString();
		watches.remove(name);
		sock.writeInt(0);
		sock.flush();
	}
	
	

	private void addNamedWatch(MvxSocket sock) throws IOException {
		String name = sock.readString();
		watches.put(name, new Watch(name));
		sock.writeInt(0);
		sock.flush();
	}

	/**
	 * For a GenericMDB field, calls each public no-argument getter whose name without "get"
	 * completes a watch such as field.Name, and sends the non-null results.
	 */
	private void putGetFields( MvxSocket sock, String fName, Object fValue ) throws Exception {
		Class clDb = fValue.getClass();
		Method[] mList = clDb.getMethods();
		for (int k=0;k<mList.length;k++) {
			String mName = mList[k].getName();
			if (mName.startsWith("get")) {
				mName = mName.substring(3);
				Watch watch = (Watch) watches.get(fName+"."+mName);
				if (watch!=null) {
					Class[] c = mList[k].getParameterTypes();
					if (c.length == 0) {
						Object mValue = mList[k].invoke( fValue );
						if (mValue!=null) {
							sock.writeInt( 1 );
							sock.writeString(fName+"."+mName);
							sock.writeString(getVarValue( fName+"."+mName, mValue ));
							sock.writeString( watch.name );
							sock.flush();
						}
					}
				}
			}
		}
	}

	/**
	 * For a GenericDSP field, sends each public field watched as field.name whose value is
	 * non-null, in the same record of 1, name, value and watch name.
	 */
	private void putFields( MvxSocket sock, String name, Object value ) throws Exception {
		Class clDb = value.getClass();
		Field[] fList = clDb.getFields();
		for (int k=0;k<fList.length;k++) {
			String fName = fList[k].getName();
			Watch watch = (Watch) watches.get(name+"."+fName);
			if (watch!=null) {
				Object fValue = fList[k].get(value);
				if (fValue!=null) {
					sock.writeInt( 1 );
					sock.writeString(name+"."+fName);
					sock.writeString(getVarValue( name+"."+fName, fValue ));
					sock.writeString( watch.name );
					sock.flush();
				}
			}
		}
	}

	/**
	 * Replies with records led by 1 and closed by 2; a lone 2 for depth below 2, no session or an
	 * empty call stack means there are no values.
	 */
	private void getWatchVars(MvxSocket sock) throws IOException {
		if ( job.getStatusStackDepth() < 2 ) {
			sock.writeInt( 2 );
			sock.flush();
			return;
		}
		MvxSession session = job.getSession();
		if (session==null) {
			sock.writeInt( 2 );
			sock.flush();
			return;
		}
		Enumeration enStack = session.getCallStack();
		if (!enStack.hasMoreElements()) {
			sock.writeInt( 2 );
			sock.flush();
			return;
		}
		// Walks to the last element the call stack yields and reads that object's public fields.
		Object pgm = null;
		do {
			pgm = enStack.nextElement();
		} while (enStack.hasMoreElements());
		Class cl = pgm.getClass();
		Field[] fList = cl.getFields();

		// Every watch is sent first with an empty name and value, before any actual values.
		Enumeration en = watches.elements();
		while (en.hasMoreElements()) {
			Watch w = (Watch)en.nextElement();
			sock.writeInt( 1 );
			sock.writeString("");
			sock.writeString( "" );
			sock.writeString( w.name );
			sock.flush();
		}
		Watch watch = null;
		for (int j=0;j<fList.length;j++) {
			String fName = null;
			Object fValue = null;
			try {
				int flags = fList[j].getModifiers();
				// Skips only fields that are both static and final.
				if ((!Modifier.isFinal(flags)) || (!Modifier.isStatic(flags))) {
					fName = fList[j].getName();
					fValue = fList[j].get(pgm);
					if (fValue!=null) {
						if (fValue instanceof GenericMDB) {
							putGetFields( sock, fName, fValue );
						} else if (fValue instanceof GenericDSP) {
							putFields( sock, fName, fValue );
						}
						watch = (Watch) watches.get(fName);
						if (watch!=null) {
							sock.writeInt( 1 );
							sock.writeString(fName);
							sock.writeString(getVarValue( fName, fValue ));
							sock.writeString( watch.name );
							sock.flush();
						}
					}
				}
			} catch( IOException ex ) {
				throw ex;
			} catch( Exception ex ) {
				KQLOG.EX( fName, ex );
			}
		}
		sock.writeInt(2);
		sock.flush();
	}

	/**
	 * Formats a value for the client: an MvxString as its quoted toStringRTrim text; MvxString,
	 * int, long and double arrays as braces, so int {1,2} gives {1,2}; a Character as 'A'  (65);
	 * anything else by toString. Any exception, such as a null array element, gives "n/a".
	 */
	String getVarValue(String fName, Object o) {
		try {
			if (o instanceof MvxString) {
				MvxString ms = (MvxString)o;
				return '"' + ms.toStringRTrim() + '"';
			} else if (o instanceof MvxString[]) {
				MvxString[] ms = (MvxString[])o;
				StringBuffer sb = new StringBuffer(255);
				sb.append('{');
				for (int i=0;i<ms.length;i++) {
					sb.append('"');
					sb.append(ms[i].toStringRTrim());
					sb.append('"');
					if (i+1<ms.length) {
						sb.append(',');
					}
				}
				sb.append('}');
				return sb.toString();				
			} else if (o instanceof int[]) {
				int[] ms = (int[])o;
				StringBuffer sb = new StringBuffer(255);
				sb.append('{');
				for (int i=0;i<ms.length;i++) {
					sb.append(ms[i]);
					if (i+1<ms.length) {
						sb.append(',');
					}
				}
				sb.append('}');
				return sb.toString();				
			} else if (o instanceof long[]) {
				long[] ms = (long[])o;
				StringBuffer sb = new StringBuffer(255);
				sb.append('{');
				for (int i=0;i<ms.length;i++) {
					sb.append(ms[i]);
					if (i+1<ms.length) {
						sb.append(',');
					}
				}
				sb.append('}');
				return sb.toString();				
			} else if (o instanceof double[]) {
				double[] ms = (double[])o;
				StringBuffer sb = new StringBuffer(255);
				sb.append('{');
				for (int i=0;i<ms.length;i++) {
					sb.append(ms[i]);
					if (i+1<ms.length) {
						sb.append(',');
					}
				}
				sb.append('}');
				return sb.toString();				
			} else if (o instanceof Character) {
				Character c = (Character)o;
				return "'"+o+"'  (" + (int)c.charValue()+")";				
			} else {
				return o.toString();
			}
		} catch (Exception ex) {
			return "n/a";
		}
	}

	/**
	 * Lists watch names as records led by 1 and ends with 2.
	 */
	private void getWatches(MvxSocket sock) throws IOException {
		Enumeration en = watches.elements();
		while (en.hasMoreElements()) {
			Watch w = (Watch)en.nextElement();
			sock.writeInt(1);
			sock.writeString( w.name );
			sock.flush();
		}	
		sock.writeInt(2);
		sock.flush();
	}

	private void getBreakpoints(MvxSocket sock) throws IOException {
		Enumeration en = breakpoints.elements();
		while (en.hasMoreElements()) {
			Breakpoint bp = (Breakpoint)en.nextElement();
			sock.writeInt(1);
			sock.writeString( bp.name );
			// An active flag of 1 marks the breakpoint the job is paused at.
			sock.writeInt(bp.bActive ? 1 : 0);	
			sock.flush();
		}	
		sock.writeInt(2);
		sock.flush();
	}

	/**
	 * Dispatches one client command already read from the socket; codes without a case, STARTDEBUG
	 * and GETDEBUG among them, get a reply of 1.
	 */
	public void debugCmd(MvxSocket sock, int cmd) throws IOException {
		switch(cmd) {
			case ADDWATCH:	
				addNamedWatch(sock);
				break;

			case GETWATCVARS:
				getWatchVars(sock);
				break;
						
			case SETBREAK:
				setBreakpoint(sock);
				break;
			
			case GETBREAKS:
				getBreakpoints(sock);
				break;						
						
			case EXEC_WAIT:		
				waitForBreak(sock);
				break;	
				
			case GETWATCHES:
				getWatches(sock);
				break;
			
			case REMOVE_BREAK:
				removeBreak(sock);
				break;

			case REMOVE_WATCH:
				removeWatch(sock);
				break;				
			
			case STOPDEBUG:
				stopDebug();
				break;	
						
			default:
				sock.writeInt(1);
				sock.flush();
				break;
		}
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
