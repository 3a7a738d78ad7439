/*
 * Keeps a list of trace rules and writes a log line through KQLOG.dynaTrace whenever a job's
 * status change matches a rule. Rules arrive over an MvxSocket: either named by job through
 * traceCmd, or bound to one job's UUID through startJobTrace, which also opens a per-job local
 * log. setStatus handles rules with postFlag false and resetStatus handles rules with postFlag
 * true. An optional variable condition (checkVars) and an optional variable listing (getWatchVars)
 * both read public fields of the last program on the job's call stack by reflection. All changes
 * to traces and traceTable happen under traceLock.
 */
package mvx.os.wm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import mvx.db.common.GenericMDB;
import mvx.dsp.common.GenericDSP;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.runtime.MvxSession;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.MvxUtil;

/*
 * $Revision: /main/DEV_12/SP_12.4.6/7 $
 */
public class DynaTracer {
	
    /**
     * Command codes. Only ADD_TRACE, STOP, REMOVE_TRACE and LIST_TRACE are dispatched by traceCmd;
     * any other code reaches its default branch and is logged as invalid.
     */
    public final static int START = 1;
    public final static int STOP = 2;
    public final static int ADDWATCH = 3;
    public final static int GETWATCVARS = 4;
    public final static int SETBREAK = 5;
    public final static int GETBREAKS = 6;
    public final static int ISACTIVE = 8;
    public final static int GETWATCHES = 9;
    public final static int REMOVE_BREAK = 10;
    public final static int REMOVE_WATCH = 11;
    
    public final static int ADD_TRACE = 12;
    public final static int REMOVE_TRACE = 13;
    public final static int LIST_TRACE = 14;
    public final static int START_TRACE = 15;

    /**
     * Ordered list of DynaTrace rules. The positions here are the indices that listTrace reports
     * and removeTrace removes by.
     */
    ArrayList traces = new ArrayList();
    /**
     * Keyed by job name for rules from addTrace and by job UUID for rules from startJobTrace.
     * setStatus and resetStatus test it before taking traceLock, so jobs with no rules skip the
     * scan, and isActive reports whether it is empty.
     */
    HashMap traceTable = new HashMap();
    
    /**
     * Guards traces and traceTable together, so the list and the key table change as one step.
     */
    Object traceLock = new Object();


    /**
     * One trace rule. Rules from startJobTrace have job and jobUUID set and jobName null; rules
     * from addTrace have jobName set and job null. An empty matchName means no variable condition,
     * and an empty varName means no variable listing.
     */
    private class DynaTrace {
        MvxJob job;
        String jobUUID;
        String jobName;
        String statusName;
        boolean postFlag;
        String matchName;
        boolean eqFlag;
        String matchValue;
        String varName;
    }
    private class Watch {
        String name;
        Watch(String name) {this.name = name;}
    }

    /**
     * Logs "Before" lines for rules with postFlag false. A rule fires if its UUID equals the job's
     * UUID and its status pattern matches, or if its name pattern matches by job name. It then
     * must pass checkVars when it has a variable condition.
     */
    public void setStatus(MvxJob job, CString cstatus) {
    	  if (traceTable.containsKey(job.getName()) || traceTable.containsKey(job.getUUID())) {
    		    String status = cstatus.toString();
    		    synchronized (traceLock){
    			      for (Iterator it = traces.iterator(); it.hasNext();) {
    				        DynaTrace dt = (DynaTrace) it.next();
    				        // For a rule named by job, the pattern is built as jobName + ":" +
    				        // statusName, for example "JOB1:S1", and is compared by MvxUtil.match
    				        // with job.getName() + ":" + status. Job and status are therefore
    				        // matched in one call.
    				        if (!dt.postFlag && ((dt.jobUUID != null && job.getUUID().equals(dt.jobUUID)
                        && MvxUtil.match(dt.statusName, status)) || (dt.jobName != null && MvxUtil.match(dt.jobName + ":" + dt.statusName, job.getName() + ":" + status)))) {
    				        	  // If the rule has a variable condition and no field of the
    				        	  // current program satisfies it, the rule is skipped and the loop
    				        	  // goes on to the next rule.
    				        	  if (dt.matchName.length() > 0 && !checkVars(job, dt))
    				        		    continue;
    				        	  String vars = "";

    				        	  if (dt.varName.length() > 0) {
    				        		    StringBuffer list = new StringBuffer(100);
    				        		    getWatchVars(list, job, dt);
    				        		    vars = list.toString();
    				        	  }
    				        	  StringBuffer trace = new StringBuffer(255);
    				        	  trace.append("Trace Before Match ");
    				        	  // A rule bound by UUID has no jobName, so the line names the
    				        	  // session's current program instead.
    				        	  if (dt.jobName == null) {
    				        		    trace.append("Program:");
    				        		    trace.append(job.getSession().getCurrentProgramName());
    				        	  }
    				        	  else {
    				        		    trace.append("Job:");
    				        		    trace.append(dt.jobName);
    				        	  }
    				        	  trace.append(" Status Match: ");
    				        	  trace.append(dt.statusName);
    				        	  trace.append('=');
    				        	  trace.append(status);
    				        	  if (dt.matchName.length() > 0) {
    				        		    trace.append(" Variable Match: ");
    				        		    trace.append(dt.matchName);
    				        		    trace.append(dt.eqFlag?"==":"!=");
    				        		    trace.append(dt.matchValue);
    				        	  }
    				        	  if (dt.varName.length() > 0) {
    				        		    trace.append(" Variable Trace: ");
    				        		    trace.append(vars);
    				        	  }
    				        	  KQLOG.dynaTrace(trace.toString());
    				        }
    			      }
    		    }
    	  }
    }
    /**
     * Stops the DYNATRACE local log of each rule bound to a job, then drops all rules and keys.
     * Rules named by job have no job, so no log is stopped for them.
     */
    private  void stopTrace() throws IOException {
        synchronized (traceLock) {
            for (Iterator it = traces.iterator(); it.hasNext();) {
                DynaTrace dt = (DynaTrace) it.next();
                if (dt.job != null)
                    KQLOG.stopLocalLog("DYNATRACE", dt.job);
            }
            traces.clear();
            traceTable.clear();
        }
    }

    /**
     * Reads traceTable without traceLock, so the result only reflects the table at the moment of
     * the call.
     */
    public boolean isActive() {
        return !traceTable.isEmpty();
    }
    
    /**
     * Mirrors setStatus for rules with postFlag true and labels the lines "Trace After Match".
     * Each rule therefore fires on exactly one of the two calls.
     */
    public void resetStatus(MvxJob job, CString cstatus){
    	  if (traceTable.containsKey(job.getName()) || traceTable.containsKey(job.getUUID())){
    		    String status = cstatus.toString();
    		    synchronized (traceLock){
    			      for (Iterator it = traces.iterator(); it.hasNext();) {
    				        DynaTrace dt = (DynaTrace) it.next();
    				        if (dt.postFlag && ((dt.jobUUID != null && job.getUUID().equals(dt.jobUUID)
    				            && MvxUtil.match(dt.statusName, status)) || (dt.jobName != null && MvxUtil.match(dt.jobName + ":" + dt.statusName, job.getName() + ":" + status)))) {
    				    	    if (dt.matchName.length() > 0 && !checkVars(job, dt))
    				    		      continue;
    				    	    String vars = "";
    				    	    if (dt.varName.length() > 0) {
    				    		      StringBuffer list = new StringBuffer(100);
    				    		      getWatchVars(list, job, dt);
    				    		      vars = list.toString();
    				    	    }
    				    	    StringBuffer trace = new StringBuffer(255);
    				    	    trace.append("Trace After Match ");
    				    	    if (dt.jobName == null) {
    				    		      trace.append("Program:");
    				    		      trace.append(job.getSession().getCurrentProgramName());
    				    	    }
    				    	    else {
    				    		      trace.append("Job:");
    				    		      trace.append(dt.jobName);
    				    	    }
    				    	    trace.append(" Status Match: ");
    				    	    trace.append(dt.statusName);
    				    	    trace.append('=');
    				    	    trace.append(status);
    				    	    if (dt.matchName.length() > 0) {
    				    		      trace.append(" Variable Match: ");
    				    		      trace.append(dt.matchName);
    				    		      trace.append(dt.eqFlag?"==":"!=");
    				    		      trace.append(dt.matchValue);
    				    	    }
    				    	    if (dt.varName.length() > 0) {
    				    		      trace.append(" Variable Trace: ");
    				    		      trace.append(vars);
    				    	    }
    				    	    KQLOG.dynaTrace(trace.toString());
    				        }
    			      }
    		    }
    	  }
    }

    /**
     * Reads a rule named by job in a fixed order: job name, status, postFlag, match name, eqFlag,
     * match value, var name. listTrace writes the fields in the same order. Nothing is written
     * back to the socket.
     */
    private void addTrace(MvxSocket sock) throws IOException{
        DynaTrace dt = new DynaTrace();
        dt.jobName = sock.readString();
        dt.statusName = sock.readString();
        dt.postFlag = sock.readBoolean();
        dt.matchName = sock.readString();
        dt.eqFlag = sock.readBoolean();
        dt.matchValue = sock.readString();
        dt.varName = sock.readString();

        synchronized(traceLock){
            // Several rules for one job share a single key, and put on an existing key just keeps
            // it.
            traceTable.put(dt.jobName,dt.jobName);
            traces.add(dt);
        }

    }

    /**
     * Binds a rule to this job's UUID, reading the same fields as addTrace except the job name.
     * The reply is 0 followed by the log file name, or 1 alone when startLocalLog returns null.
     */
    public void startJobTrace(MvxSocket sock, MvxJob job) throws IOException{
        DynaTrace dt = new DynaTrace();
        dt.job = job;
        dt.jobUUID = job.getUUID();
        dt.statusName = sock.readString();
        dt.postFlag = sock.readBoolean();
        dt.matchName = sock.readString();
        dt.eqFlag = sock.readBoolean();
        dt.matchValue = sock.readString();
        dt.varName = sock.readString();

        // The local log is opened before the rule is added, and the rule is added even when no
        // file name comes back.
        String fileName = KQLOG.startLocalLog("DYNATRACE", "txt", false, job);

        synchronized(traceLock){
            // The key is the UUID. The value is dt.jobName, which is null for this kind of rule.
            traceTable.put(dt.jobUUID,dt.jobName);
            traces.add(dt);
        }
        if (fileName != null){
            sock.writeInt(0);
            sock.writeUTF(fileName);
            sock.flush();
        } else {
            sock.writeInt(1);
            sock.flush();
        }
    }

    /**
     * Removes the UUID key and each rule bound to this job's UUID. For each rule removed, it stops
     * the job's local log and writes a reply of 0 plus the file name, or 1. If no rule matches,
     * nothing is written.
     */
    public void stopJobTrace(MvxSocket sock, MvxJob job) throws IOException{
        synchronized(traceLock){

            traceTable.remove(job.getUUID());
            for (Iterator it = traces.iterator(); it.hasNext();) {
                DynaTrace dt = (DynaTrace) it.next();
                if (dt.jobUUID != null && dt.jobUUID.equals(job.getUUID())){
                    it.remove();
                    String fileName = KQLOG.stopLocalLog("DYNATRACE", job);
                    if (fileName != null){
                        sock.writeInt(0);
                        sock.writeUTF(fileName);
                        sock.flush();
                    } else {
                        sock.writeInt(1);
                        sock.flush();
                    }

                }
            }

        }

    }
    /**
     * Removes rules by list index, then drops every traceTable key that no remaining rule names by
     * job name or UUID.
     */
    private void removeTrace(MvxSocket sock) throws IOException{
        ArrayList al = new ArrayList();

        // The client sends 1 before each index string and any other int to end the list.
        while (sock.readInt()==1){
            al.add(sock.readString());
        }

        synchronized (traceLock){
            int diff = 0;
            for (Iterator ali = al.iterator(); ali.hasNext();) {
                String s = (String) ali.next();
                // Each removal shifts later rules left by one, so each index is reduced by the
                // number already removed. Indices "2" and "5" remove position 2 and then position
                // 4. This assumes the indices come in ascending order.
                traces.remove(Integer.parseInt(s)-diff++);
            }

            //now rebuild the traceTable: drop the jobs that no longer have a trace
            ArrayList aJob = new ArrayList();
            for (Iterator it=traceTable.keySet().iterator();it.hasNext();) {
                String traceJob = (String) it.next();
                boolean b = false;
                for (Iterator it22=traces.iterator();it22.hasNext();){
                    DynaTrace dt=(DynaTrace)it22.next();
                    if(traceJob.equals(dt.jobName) || traceJob.equals(dt.jobUUID))
                      b=true;
                }
                if(!b)
                  aJob.add(traceJob);
            }
            for (Iterator i = aJob.iterator(); i.hasNext();) {
                String traceJob = (String) i.next();
                traceTable.remove(traceJob);
            }

        }


    }

    /**
     * Expands a GenericMDB value through its public no-argument getters. Each getter appears as
     * fName + "." + the name without "get", for example a getter named getX on field f gives
     * "f.X". Only names that match the varName pattern are listed.
     */
    private void  putGetFields(StringBuffer list, String fName, Object fValue, DynaTrace dt)
    throws Exception {
        Class clDb = fValue.getClass();
        Method[] mList = clDb.getMethods();
        for (int k=0;k<mList.length;k++){
            String mName = mList[k].getName();
            if (mName.startsWith("get")) {
                mName = mName.substring(3);
                if (MvxUtil.match(dt.varName,fName+"."+mName)) {
                    Class[] c = mList[k].getParameterTypes();
                    // Getters that take parameters are skipped, because invoke is called without
                    // arguments. Null results are left out.
                    if (c.length == 0) {
                        Object mValue = mList[k].invoke(fValue);
                        if (mValue != null) {
                            list.append("\n"+fName+"."+mName+"="+getVarValue(fName+"."+mName,mValue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands a GenericDSP value through its public fields, naming each one name + "." + field,
     * and lists only non-null values whose names match varName.
     */
    private void  putFields(StringBuffer list, String name, Object value, DynaTrace dt)
    throws Exception {
        Class clDb = value.getClass();
        Field[] fList = clDb.getFields();
        for (int k=0;k<fList.length;k++){
            String fName = fList[k].getName();
            if (MvxUtil.match(dt.varName,name+"."+fName)) {
                Object fValue = fList[k].get(value);
                if (fValue != null) {
                    list.append("\n"+name+"."+fName+"="+getVarValue(name+"."+fName,fValue));
                }
            }
        }

    }

    /**
     * Appends "\nname=value" lines to list for the rule's varName pattern. It returns with nothing
     * appended if the status stack depth is below 2, there is no session, or the call stack is
     * empty.
     */
    private void getWatchVars(StringBuffer list, MvxJob job, DynaTrace dt) {
        if (job.getStatusStackDepth() < 2)
            return;
        MvxSession session = job.getSession();
        if (session == null)
            return;
        Enumeration en_stack = session.getCallStack();
        if (!en_stack.hasMoreElements())
            return;
        Object pgm = null;
        // the last entry of the call stack is the program to inspect
        while (true) {
            pgm = en_stack.nextElement();
            if (en_stack.hasMoreElements())
                continue;
            break;
        }

        // Only public fields are seen, because getFields is used. This includes public fields
        // inherited from superclasses.
        Class cl = pgm.getClass();
        Field[] fList = cl.getFields();
        for (int j=0;j<fList.length;j++){
            String fName = null;
            Object fValue = null;
            try {
                int flags = fList[j].getModifiers();
                // Static final fields are constants, so they are skipped. Static fields that are
                // not final are still read.
                if (Modifier.isFinal(flags) && Modifier.isStatic(flags))
                    continue;
                fName = fList[j].getName();
                fValue = fList[j].get(pgm);
                if (fValue == null)
                    continue;
                // Record and display objects get their members listed as well. The field itself is
                // also tested below, so it can appear both expanded and whole.
                if (fValue instanceof GenericMDB) {
                    putGetFields(list, fName, fValue, dt);
                }
                else if (fValue instanceof GenericDSP) {
                    putFields(list, fName, fValue, dt);
                }
                if (MvxUtil.match(dt.varName,fName)) {
                    list.append("\n"+fName+"="+getVarValue(fName,fValue));
                }
            }
            catch (Exception ex){
                // A failure on one field is logged under its name, and the loop moves on to the
                // remaining fields.
                KQLOG.EX(fName,ex);
            }

        }
    }
    /**
     * Formats a value for the log. An MvxString is right-trimmed and quoted. MvxString, int, long
     * and double arrays become {a,b}, for example int[]{1,2} gives "{1,2}". A Character shows with
     * its code, so 'A' gives "'A'  (65)". Any exception, such as a null array element, yields
     * "n/a".
     */
    String getVarValue(String fName, Object o){
        try {
            if (o instanceof MvxString) {
                MvxString ms = (MvxString)o;
                return '"'+ms.toStringRTrim()+'"';
            }
            else if (o instanceof MvxString[]) {
                MvxString[] ms = (MvxString[])o;
                StringBuffer sb = new StringBuffer(255);
                sb.append('{');
                for (int i = 0; i < ms.length; i++) {
                    sb.append('"');
                    sb.append(ms[i].toStringRTrim());
                    sb.append('"');
                    if (i+1<ms.length) {
                        sb.append(',');
                    }
                }
                sb.append('}');
                return sb.toString();
            }
            else if (o instanceof int[]) {
                int[] ms = (int[])o;
                StringBuffer sb = new StringBuffer(255);
                sb.append('{');
                for (int i = 0; i < ms.length; i++) {
                    sb.append(ms[i]);
                    if (i+1<ms.length) {
                        sb.append(',');
                    }
                }
                sb.append('}');
                return sb.toString();
            }

            else if (o instanceof long[]) {
                long[] ms = (long[])o;
                StringBuffer sb = new StringBuffer(255);
                sb.append('{');
                for (int i = 0; i < ms.length; i++) {
                    sb.append(ms[i]);
                    if (i+1<ms.length) {
                        sb.append(',');
                    }
                }
                sb.append('}');
                return sb.toString();
            }

            else if (o instanceof double[]) {
                double[] ms = (double[])o;
                StringBuffer sb = new StringBuffer(255);
                sb.append('{');
                for (int i = 0; i < ms.length; i++) {
                    sb.append(ms[i]);
                    if (i+1<ms.length) {
                        sb.append(',');
                    }
                }
                sb.append('}');
                return sb.toString();
            }

            else if (o instanceof Character) {
                Character c = (Character)o;
                return "'"+o+"'  ("+(int)c.charValue()+")";
            }
            return o.toString();
        }
        catch (Exception ex){
            return "n/a";
        }
    }

    /**
     * Like putGetFields, but it compares names by exact equals rather than by pattern. It returns
     * true at the first getter whose value satisfies the rule's condition.
     */
    private boolean checkGetFields(String fName, Object fValue, DynaTrace dt)
    throws Exception {
        Class clDb = fValue.getClass();
        Method[] mList = clDb.getMethods();
        for (int k=0;k<mList.length;k++){
            String mName = mList[k].getName();
            if (mName.startsWith("get")) {
                mName = mName.substring(3);
                if (dt.matchName.equals(fName+"."+mName)) {
                    Class[] c = mList[k].getParameterTypes();
                    if (c.length == 0) {
                        Object mValue = mList[k].invoke(fValue);
                        if (mValue != null) {
                            boolean b = dt.matchValue.equals(checkVarValue(fName+"."+mName,mValue));
                            // With eqFlag set, equal text satisfies the rule. Without it, any
                            // differing value on the named member does.
                            if ((dt.eqFlag && b) || (!dt.eqFlag && !b)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;

    }
    /**
     * The field-based counterpart of checkGetFields for GenericDSP values: an exact name match,
     * then the same equal or not-equal test.
     */
    private boolean checkFields(String name, Object value, DynaTrace dt)
    throws Exception {
        Class clDb = value.getClass();
        Field[] fList = clDb.getFields();
        for (int k=0;k<fList.length;k++){
            String fName = fList[k].getName();
            if (dt.matchName.equals(name+"."+fName)) {
                Object fValue = fList[k].get(value);
                if (fValue != null) {
                    boolean b = dt.matchValue.equals(checkVarValue(name+"."+fName,fValue));
                    if ((dt.eqFlag && b) || (!dt.eqFlag && !b)) {
                        return true;
                    }
                }
            }
        }
        return false;

    }
    /**
     * Reports whether the last program on the call stack satisfies the rule's variable condition.
     * It returns false under the same early exits as getWatchVars. It stops at the first field,
     * record getter or display field that satisfies the condition.
     */
    private boolean checkVars(MvxJob job, DynaTrace dt) {
        if (job.getStatusStackDepth() < 2)
            return false;
        MvxSession session = job.getSession();
        if (session == null)
            return false;
        Enumeration en_stack = session.getCallStack();
        if (!en_stack.hasMoreElements())
            return false;
        Object pgm = null;
        // the last entry of the call stack is the program to inspect
        while (true) {
            pgm = en_stack.nextElement();
            if (en_stack.hasMoreElements())
                continue;
            break;
        }

        Class cl = pgm.getClass();
        Field[] fList = cl.getFields();
        for (int j=0;j<fList.length;j++){
            String fName = null;
            Object fValue = null;
            try {
                int flags = fList[j].getModifiers();
                if (Modifier.isFinal(flags) && Modifier.isStatic(flags))
                    continue;
                fName = fList[j].getName();
                fValue = fList[j].get(pgm);
                if (fValue == null)
                    continue;
                if (fValue instanceof GenericMDB) {
                    if (checkGetFields(fName, fValue, dt))
                        return true;
                }
                else if (fValue instanceof GenericDSP) {
                    if (checkFields(fName, fValue, dt))
                        return true;
                }

                // The text compared is from checkVarValue, not getVarValue. A field holding "ABC
                // " compares as ABC, so matchValue "ABC" with eqFlag true returns true.
                if (dt.matchName.equals(fName)) {
                    boolean b = dt.matchValue.equals(checkVarValue(fName,fValue));
                    if ((dt.eqFlag && b) || (!dt.eqFlag && !b)) {
                        return true;
                    }
                }
            }
            catch (Exception ex){
                KQLOG.EX(fName,ex);
            }
        }
        return false;
    }
    /**
     * Gives the unquoted text used for comparing. An MvxString is right-trimmed, a Character is
     * its single character, and anything else uses toString. An exception yields "n/a".
     */
    String checkVarValue(String fName, Object o){
        try {
            if (o instanceof MvxString) {
                MvxString ms = (MvxString)o;
                return ms.toStringRTrim();
            }
            else if (o instanceof Character) {
                Character c = (Character)o;
                return ""+o;
            }
            return o.toString();
        }
        catch (Exception ex){
            return "n/a";
        }
    }

    private void listTrace(MvxSocket sock) throws IOException{
        // The snapshot is taken under traceLock. Entries are written in list order, and those
        // positions are the indices that REMOVE_TRACE expects.
        Object[] ol;
        synchronized (traceLock) {
            ol = traces.toArray();
        }
        for (int i=0;i<ol.length;i++){
            DynaTrace dt = (DynaTrace)ol[i];
            // Each rule is preceded by 1, and the list ends with 2. The reader keeps reading rules
            // while it sees 1.
            sock.writeInt(1);
            sock.writeString(dt.jobName);
            sock.writeString(dt.statusName);
            sock.writeBoolean(dt.postFlag);
            sock.writeString(dt.matchName);
            sock.writeBoolean(dt.eqFlag);
            sock.writeString(dt.matchValue);
            sock.writeString(dt.varName);
            sock.flush();
        }
        sock.writeInt(2);
        sock.flush();
    }


    /**
     * Routes socket commands for rules named by job. UUID-bound rules are managed through
     * startJobTrace and stopJobTrace instead.
     */
    public void traceCmd(MvxSocket sock, int cmd) throws IOException{
        switch (cmd) {
            case ADD_TRACE:
                addTrace(sock);
                break;
            case STOP:
                stopTrace();
                break;
            case REMOVE_TRACE:
                removeTrace(sock);
                break;
            case LIST_TRACE:
                listTrace(sock);
                break;
            default:
                KQLOG.E("Invalid dynatrace command "+cmd);
        }
    }

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

}
