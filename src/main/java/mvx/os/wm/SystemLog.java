/*
 * Reads the job log of the running job on IBM i through the JobLog class of the IBM Toolbox for
 * Java. getJobLog splits the process name from the directory into job number, owner and name,
 * connects to localhost as the current user and loads the log. Each public method opens its own
 * log and closes it and disconnects before returning. listJobLog turns a window of queued messages
 * into LogEntry records, and both public methods report failure by logging it and returning -1 or
 * null.
 */
package mvx.os.wm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.QueuedMessage;

import java.util.Calendar;

import mvx.util.KQLOG;

public class SystemLog {
    
    /**
     * Plain text record; date holds yyyymmdd-hhmmss, and no holds the 1-based position in the job
     * log.
     */
    public static class LogEntry {
        public String no;
        
        public String id;
        
        public String severity;
        
        public String type;
        
        public String date;
        
        public String text;
        
        public String help;
        
    }
    
    private JobLog getJobLog() throws Exception {
        String os = System.getProperty("os.name");
        // On any other operating system no job log is read and callers get null.
        if (!os.equals("OS/400")) {
            return null;
        }
        MvxDirectoryShim mdir  = MvxDirectoryProvider.getDirectory();
        String jobName = mdir.getProcessName();
        if (jobName == null) {
            return null;
        }
        // The process name must have the form number/owner/name. "012345/OWNER/JOB" gives number
        // "012345", owner "OWNER" and name "JOB", and a name with fewer than two slashes gives
        // null.
        int ix = jobName.indexOf('/');
        if (ix < 0) {
            return null;
        }
        String number = jobName.substring(0, ix);
        int ox = ix;
        ix = jobName.indexOf('/', ix+1);
        if (ix < 0) {
            return null;
        }
        String owner = jobName.substring(ox+1, ix);
        // Everything after the second slash becomes the job name, further slashes included.
        String name = jobName.substring(ix+1, jobName.length());
        AS400 system = new AS400(
                "localhost", "*CURRENT", "*CURRENT");
        JobLog log = new JobLog(system, name, owner, number);
        log.load();
        return log;
    }
    
    public int getLogCount() {
        try {
            JobLog log = getJobLog();
            if (log == null) {
                // -1 covers both a missing job log and an error.
                return -1;
            }
            int count = getLogCount(log);
            log.close();
            log.getSystem().disconnectAllServices();
            return count;
        } catch (Exception e) {
            KQLOG.EX("Error while getting job log count", e);
            return -1;
        }
    }
    
    private int getLogCount(JobLog log) {
        try {
            int count = log.getLength();
            return count;
        } catch (Exception e) {
            KQLOG.EX("Error while getting job log count", e);
            return -1;
        }
    }
    
    private void closeLog(JobLog log) {
        if (log == null) {
            return;
        }
        try {
            log.close();
        } catch (Exception e) {
            KQLOG.EX("Error while closing job log", e);
        }
        // Runs even when close threw, so the services are disconnected either way.
        log.getSystem().disconnectAllServices();
    }
    
    private int movexTime(Calendar cal) {
        // Packs the time as hhmmss in one int; 9:05:07 gives 90507.
        return cal.get(Calendar.HOUR_OF_DAY) * 10000 +
               cal.get(Calendar.MINUTE) * 100 +
               cal.get(Calendar.SECOND) * 1;
    }

    private int movexDate(Calendar cal) {
        // Calendar months start at 0, hence the +1; the sum is computed as a long and then cast
        // back to int.
        return (int)(cal.get(Calendar.YEAR) * 10000L + 
               (cal.get(Calendar.MONTH) + 1) * 100L +
               cal.get(Calendar.DAY_OF_MONTH));
    }
    
    private  String movexTimeString(Calendar cal) {
        String time = Integer.toString(movexTime(cal));
        if (time.length() == 6) {
            return time;
        }
        if (time.length() > 6) {
            return time.substring(0, 6);
        }
        // Shorter times are padded with leading zeros, so 90507 becomes "090507".
        char c[] = new char[] {  '0', '0', '0', '0', '0', '0' };
        int offs = 5; 
        for (int i = time.length() - 1; i >= 0; i--) {
            c[offs--] = time.charAt(i);
        }
        return new String(c);
    }
    
    private  String movexDateString(Calendar cal) {
        String date = Integer.toString(movexDate(cal));
        return date;
    }
    
    public LogEntry[] listJobLog(int firstIndex, int count) {
        JobLog log = null;
        try {
            log = getJobLog();
            // getLogCount opens a second job log just to count the messages. Off OS/400 it returns
            // -1, which makes the test below return null for any firstIndex of -1 or more.
            int logCount = getLogCount();
            if (logCount - firstIndex <= 0 ) {
            	closeLog(log);
            	return null;
            }
            // firstIndex is 0-based and the window is cut at the end of the log: with 50 messages,
            // firstIndex 40 and count 20, size is 10.
            int size = (firstIndex + count) > logCount ? 
            		logCount - firstIndex : count;
            LogEntry[] ret = new LogEntry[size];
            log.setListDirection(true);
            QueuedMessage[] messages = log.getMessages(firstIndex, size);
            for (int i = 0; i < size; i++) {
                LogEntry entry = new LogEntry();
                // One more than the message index, so numbering starts at 1.
                entry.no = Integer.toString(firstIndex + i + 1);
                entry.id = messages[i].getID();
                entry.severity = Integer.toString(messages[i].getSeverity());
                entry.type = typeString(messages[i].getType());
                Calendar cal = messages[i].getDate();
                entry.date = movexDateString(cal) + "-" + movexTimeString(cal);
                entry.text = messages[i].getText();
                entry.help = messages[i].getHelp();
                ret[i] = entry;
            }
            log.close();
            log.getSystem().disconnectAllServices();
            return ret;
        } catch (Exception e) {
            KQLOG.EX("Error while getting job log", e);
            closeLog(log);
            return null;
        }
    }
    
	private String typeString(int type) {
		
		switch (type) {
		case 1  : return "Completion";
		case 2  : return "Diagnostic";
		case 4  : return "Informational";
		case 5  : return "Inquiry";
		case 6  : return "Senders Copy";
		case 8  : return "Request";
		case 10 : return "Request With Prompting";
		case 14 : return "Notify";
		case 15 : return "Escape";
		case 16 : return "Notify Not Handled";
		case 17 : return "Escape Not Handled";
		case 21 : return "Reply Not Validity Checked";
		case 22 : return "Reply Validity Checked";
		case 23 : return "Reply Message Default Used";
		case 24 : return "Reply System Default Used";
		case 25 : return "Reply From System Reply List";
		}
		// Any type code not listed maps to "Unknown".
		return "Unknown";
	}
    
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

}
