package mvx.os.wm;

import mvx.os.MvxJob;
import mvx.util.KQLOG;

/**
 * Concept logs of a job: while one runs, the job's KQLOG.concept messages of that concept go to a
 * local log file "CONCEPTLOG-<concept>", whether or not the concept is enabled globally.
 */
public class MvxConceptLog
{
	public MvxConceptLog()
	{
	}

	/**
	 * @return the log file name, or null when it could not be opened
	 */
	public String start(MvxJob job, String concept)
	{
		return KQLOG.startLocalLog("CONCEPTLOG-" + concept, job);
	}

	/**
	 * @return the log file name, or null when no such log was running
	 */
	public String stop(MvxJob job, String concept)
	{
		return KQLOG.stopLocalLog("CONCEPTLOG-" + concept, job);
	}
}
