/*
 * Runtime exception for the data access layer that keeps its own message and wrapped cause rather
 * than RuntimeException's fields, and can be tied to a DALTask and sub-task index. getMessage,
 * getCause, toString and both printStackTrace overrides read these own fields, and a stack trace
 * prints the wrapped exception's trace when there is one. getDumpInfo builds a text dump from the
 * task, its selected sub-task and the name/version list that DALObjectFactory collects. The static
 * block adds this class's own name and version to that list.
 */
package mvx.db.dal;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This is the base class for all DAL exceptions. Can be used to encapsulate a
 * repository specific exception
 *
 */
public class DALException extends RuntimeException
{

    private DALTask task = null;
    private int subTaskIndex = 0;
    private Throwable innerException = null;
    private ArrayList versions = null;
    private String message = null;

    /**
     * Constructor
     */
    public DALException(String message, Throwable t)
    {
        this.message = message;
        innerException = t;
        versions = new ArrayList();
    }

    public DALException(Throwable t)
    {
        // t must not be null, because t.getMessage() is evaluated before delegating.
        this(t.getMessage(), t);
    }

    public DALException(String message)
    {
        this(message, null);
    }

    public String getMessage()
    {
        return message;
    }

    public String getLocalizedMessage()
    {
        return getMessage();
    }

    public Throwable getCause()
    {
        return innerException;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DALException[");
        if (message != null)
        {
            sb.append(' ').append(message).append(' ');
        }

        // The self check keeps an exception that wraps itself from recursing into its own
        // toString.
        if ((innerException != null) && (innerException != this))
        {
            sb.append(' ').append(innerException.toString()).append(' ');
        }
        sb.append("]");

        return (sb.toString());
    }

    public Throwable getInnerException()
    {
        return innerException;
    }

    public DALTask getTask()
    {
        return task;
    }

    public int getSubTaskIndex()
    {
        return subTaskIndex;
    }

    public void setTask(DALTask task, int subTaskIndex)
    {
        this.task = task;
        this.subTaskIndex = subTaskIndex;
    }

    /**
     * Print stack trace.
     */
    public void printStackTrace()
    {
        // When a cause exists, only the cause's trace is printed, not this exception's own frames.
        if (innerException != null)
        {
            innerException.printStackTrace();
        } else
        {
            super.printStackTrace();
        }
    }

    /**
     * Print stack trace.
     */
    public void printStackTrace(PrintWriter s)
    {
        if (innerException != null)
        {
            innerException.printStackTrace(s);
        } else
        {
            super.printStackTrace(s);
        }
    }

    public String getDumpInfo()
    {
        String dump = "*** DATABASE ACCESS LAYER DUMP INFO\n\n";
        // Moves the task's pointer to the recorded sub-task so getCurrentTask returns it. This
        // requires setTask to have been called first, since task starts as null.
        task.setPointer(subTaskIndex);
        DALSubTask subTask = task.getCurrentTask();

        dump += task.getDumpInfo();
        dump += subTask.getDumpInfo();
        getVersions();
        dump += "\n\n DAL Class versions\n";
        // The list holds alternating name and version entries, so each pass consumes two entries
        // and prints them as "name:version".
        for (int i = 0; i < versions.size(); i++)
        {
            dump += (String)versions.get(i) + ":";
            i++;
            dump += (String)versions.get(i) + "\n";
        }
        return dump;
    }

    private void getVersions()
    {

        versions = DALObjectFactory.getVersions();

    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
    static 
    {
        DALObjectFactory.registerClass("mvx.db.dal.DALException",version);
    }
}
