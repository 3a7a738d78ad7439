package mvx.runtime;

import java.util.Enumeration;

import mvx.util.MvxHashtable;
import mvx.util.MvxIndexHashtable;

/**
 * Holds at most one message per program key, plus its optional id and error level.
 */
public class PGMQ {

	/** Queue for keeping track of any mvxMsg's set during a program **/
	MvxHashtable pgmQueue = new MvxHashtable(10);

	/**
	 * Queue for keeping track of the id of any mvxMsg's set during a program
	 **/
	MvxHashtable idQueue = new MvxHashtable(10);

	/**
	 * Queue for keeping track of the error level for any messages set during a
	 * program.
	 * 
	 */
	MvxIndexHashtable errorLevlQueue = new MvxIndexHashtable(10);
	
	public void putMSG(String pgm,String msg) {
		putMSG(pgm, null,msg);
	}//end
	public void putMSG(String pgm,String msgid, String msg) {
		// The first message for a program wins. Later ones are ignored until getMSG or clearMSG
		// removes it.
		if (pgmQueue.containsKey(pgm)) {
			return;
		}
		pgmQueue.put(pgm, msg);
		// A message without an id gets "", so its program never takes the "*" id.
		idQueue.put(pgm, msgid == null ? "" : msgid);
	}//end

	/**
	 * Put message on pgmQueue, id on idQueue and error level on errorLevlQueue.
	 */
	public void putMSG(String pgm, String msgid, String msg, int errorLevl) {
		if (pgmQueue.containsKey(pgm)) {
			return;
		}
		pgmQueue.put(pgm, msg);
		// A message without an id gets "", so its program never takes the "*" id.
		idQueue.put(pgm, msgid == null ? "" : msgid);
		errorLevlQueue.put(pgm, errorLevl);
	}//end

	/** Look up and delete message in pgmQueue, falling back to "*" **/
	public String getMSG(String pgm) {
		// Reading consumes the message. A "*" entry is a fallback consumed by the first program
		// that lacks its own message.
		String msg = (String) pgmQueue.remove(pgm);

		if (msg == null) {
			msg = (String) pgmQueue.remove("*");
		}

		// A missing message gives "" rather than null.
		if (msg == null) {
			return "";
		}

		return msg;
	}//end

	/** Look up and delete id-message in idQueue, falling back to "*" **/
	public String getMSGID(String pgm) {
		// Same consume-and-fallback rule as getMSG, applied to the id queue.
		String id = (String) idQueue.remove(pgm);

		if (id == null) {
			id = (String) idQueue.remove("*");
		}

		if (id == null) {
			return "";
		}

		return id;
	}//end

	/** Look up and delete error level in errorLevlQueue **/
	public int getErrorLevl(String pgm) {
		return errorLevlQueue.remove(pgm);
	}//end

	/**
	 * Return string representing messages currently existing in message queue
	 * (mvxMsg string and id)
	 **/
	public String toString() {
		String s = "";
		String key;
		for (Enumeration e = pgmQueue.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			s += key + ": ";

			// Programs queued without an id are shown as [NO_Q_ID].
			String id = (String) idQueue.get(key);
			if (id != null && id.length() > 0)
				s += "[" + id + "] ";
			else
				s += "[NO_Q_ID] ";
			s += (String) pgmQueue.get(key) + "\n";
		}
		return s;
	} //end

	/** Clear/Delete pgm specific messages in queue **/
	public void clearMSG(String pgm) {
		// Clear pgm specific
		pgmQueue.remove(pgm);
		idQueue.remove(pgm);
		errorLevlQueue.remove(pgm);
	}//end

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

} //end
