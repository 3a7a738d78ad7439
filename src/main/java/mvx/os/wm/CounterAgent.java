package mvx.os.wm;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxLongHashtable;

/**
 * Agent that will write the current values of PerfMon increasing counters to a 
 * CSV file.
 * The file name will include a number of parameters, see startCounterAgent 
 * methods.
 * Only values that have changed will be written to the CSV file.
 */
public class CounterAgent extends MvxThread
{
	private static CounterAgent ca = null;
	private static Object startSync = new Object();
	private GenericVM mother = null;

	private int port = -1;	// Method parameter
	private int type = -1;	// Method parameter

	/**
	 * Starts CounterAgent.
	 * @param mother the GenericVM/GenericSession that starts this CounterAgent.
	 */
	public static void startCounterAgent(GenericVM mother)
	{
		startCounterAgent(mother, -1, -1);
	}

	/**
	 * Starts CounterAgent.
	 * @param mother the GenericVM/GenericSession that starts this CounterAgent.
	 * @param port the port number of the GenericVM, added to the file name.
	 */
	public static void startCounterAgent(GenericVM mother, int port)
	{
		startCounterAgent(mother, port, -1);
	}

	/**
	 * Starts CounterAgent.
	 * @param mother the GenericVM/GenericSession that starts this CounterAgent.
	 * @param port the port number of the GenericVM, added to the file name.
	 */
	public static void startCounterAgent(GenericVM mother, int port, int type)
	{
		if (doRun && mother != null)
		{
			synchronized (startSync)
			{
				if (ca == null)
					ca = new CounterAgent(mother, port, type);
			}
		}
	}

	/**
	 * @param mother the GenericVM/GenericSession that starts this CounterAgent.
	 * @param port the port number of the GenericVM, added to the file name.
	 */
	private CounterAgent(GenericVM mother, int port, int type)
	{
		this.mother = mother;
		this.port = port;
		this.type = type;

		//Run this thread in the background, do not hold up JVM if everything
		//else stops.
		setDaemon(true);
		start();
	}

	/**
	 * Returns a String with flag values embedded.
	 */
	public static String getFlagsBuf(int subsFlags)
	{
		StringBuffer flagsBuf = new StringBuffer(10);
		if (subsFlags == 0)
			return flagsBuf.toString();

		if ((subsFlags & 2) != 0)
			flagsBuf.append('B');
		if ((subsFlags & 1) != 0)
			flagsBuf.append('I');
		if ((subsFlags & 4) != 0)
			flagsBuf.append('M');
		if ((subsFlags & 8) != 0)
			flagsBuf.append('A');
		if ((subsFlags & 0x10) != 0)
			flagsBuf.append('S');
		if ((subsFlags & 0x20) != 0)
			flagsBuf.append('R');
		if ((subsFlags & 0x40) != 0)
			flagsBuf.append('D');
		if ((subsFlags & 0x80) != 0)
			flagsBuf.append('X');
		if ((subsFlags & 0x100) != 0)
			flagsBuf.append('Y');

		if ((subsFlags & 0x200) != 0)
			flagsBuf.append('Z');

		if ((subsFlags & 0x400) != 0)
			flagsBuf.append('T');

		return flagsBuf.toString();
	}

	/**
	 * Writes changed counter values to the CSV file until the mother is 
	 * condemned or the thread is interrupted.
	 */
	public void runThread()
	{
		PrintWriter pw = null;

		try
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
			SimpleDateFormat dfn = new SimpleDateFormat("yyyyMMdd-HHmmss");

			String fileName = logPath;
			if (!fileName.endsWith(System.getProperty("file.separator")))
				fileName += System.getProperty("file.separator");

			fileName += "CounterAgent-";

			String cn = mother.getClass().getName();
			int index = cn.lastIndexOf('.');
			if (index > 0)
				fileName += cn.substring(index + 1);
			else
				fileName += cn;

			if (port >= 0)
				fileName += port;

			if (type >= 0)
				fileName += getFlagsBuf(type);

			fileName += "-";

			fileName += dfn.format(new Date());

			dfn = null;

			fileName += ".csv";

			pw = new PrintWriter(new FileWriter(fileName));
			boolean interrupted = false;

			pw.print("Time");
			pw.println();

			MvxLongHashtable oldVals = new MvxLongHashtable(50, 50.0F); // Hashtable with non-changed value
			StringBuffer sb = new StringBuffer(100);
			while (!mother.isCondemned() && !interrupted)
			{
				boolean modified = false;
				PerfMon.updateCounters();
				sb.append(df.format(new Date()));

				for (MvxLongHashtable.Enumerator en = (MvxLongHashtable.Enumerator) PerfMon.getCounters(); en.hasMoreElements();)
				{
					MvxLongHashtable.Entry e = en.nextEntryElement();
					Object key = e.getKey();
					long val = e.getValue();
					long oldVal = oldVals.getLong(key);
					if (oldVal == Long.MIN_VALUE || oldVal != val) // Value modified
					{
						oldVals.put(key, val);
						modified = true;
						sb.append(columnSep);
						sb.append(key);
						sb.append('=');
						sb.append(val);
					}
				}

				// Write line to CSV file
				if (modified)
				{
					pw.println(sb.toString());
					pw.flush();
				}

				sb.setLength(0);

				try
				{
					Thread.sleep(milliSecDelay);
				}
				catch (InterruptedException ie)
				{
					interrupted = true;
				}
			}

			if (interrupted)
				pw.println("*** Interrupted ***");

			pw.close();
		}
		catch (IOException e)
		{
			KQLOG.EX("CounterAgent error writing:", e);
		}
		finally
		{
			if (pw != null)
			{
				try
				{
					pw.flush();
					pw.close();
				}
				catch (Exception e)
				{}
			}
		}
	}

	//----------------------------------------------------------
	// Config parameters
	//----------------------------------------------------------

	private static boolean doRun = false;
	private static int milliSecDelay;
	private static String logPath;
	private static char columnSep;

	static
	{
		initParameters();
	}

	/**
	 * Initiate all our configuration parameters, read by DirectoryProvider.
	 */
	private static void initParameters()
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		doRun = mdir.getCounteragentRun();
		milliSecDelay = mdir.getCounteragentDelay();
		logPath = mdir.getLogPath();
		columnSep = mdir.getCsvSeparatorChar();
	}

	public static String version = 
	"$Revision: /main/DEV_12/SP_12.4.6/6 $";

}
