/*
 * Gathers per-query handle statistics from many connections into one process-wide map and writes
 * them once to a text file. Connections register their MvxConnectionStat through
 * addConnectionStat, which holds them only by weak reference. getStats merges each still-reachable
 * connection's handle stats into handlesStat by query key and then clears that connection.
 * printStats runs getStats, writes a header, and writes one line per handle, sorted by
 * Collections.sort on DBHandleStat's own ordering, for the field indices in SELECTED_VALS. The
 * selected fields, sort field and sort order are loaded from DALProperties when the class loads.
 */
package mvx.db.dal;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DALStat 
{

	/**
	 * Ensures only the first printStats call writes a file; it is checked and set under the
	 * connections lock.
	 */
	private static boolean printed = false;
	
	public static final int QUERY = 0;
	public static final int TABLE_NAME = 1;
	public static final int AVG_PREP_TIME = 2;
	public static final int MAX_PREP_TIME = 3;
	public static final int AVG_PREP_CPU_TIME = 4;
	public static final int MAX_PREP_CPU_TIME = 5;
	public static final int PREP_COUNT = 6;
	public static final int AVG_BIND_TIME = 7;
	public static final int MAX_BIND_TIME = 8;	
	public static final int AVG_BIND_CPU_TIME = 9;
	public static final int MAX_BIND_CPU_TIME = 10;	
	public static final int AVG_EXEC_TIME = 11;
	public static final int MAX_EXEC_TIME = 12;
	public static final int AVG_EXEC_CPU_TIME = 13;
	public static final int MAX_EXEC_CPU_TIME = 14;
	public static final int EXEC_COUNT = 15;
	public static final int AVG_FETCH_TIME = 16;
	public static final int MAX_FETCH_TIME = 17;
	public static final int AVG_FETCH_CPU_TIME = 18;
	public static final int MAX_FETCH_CPU_TIME = 19;
	public static final int AVG_FETCH_COUNT = 20;
	public static final int TOTAL_FETCH_COUNT = 21;
	public static final int AVG_TOTAL_TIME = 22;
	public static final int AVG_TOTAL_CPU_TIME = 23;
	public static final int TOTAL_TIME = 24;
	public static final int TOTAL_CPU_TIME = 25;
	public static final int ACCESS = 26;
	public static final int QUERYKEY= 27;




	/**
	 * When no fields are selected, getStats adds the indices 0 through NR_STAT_FIELDS - 1.
	 */
	public static final int NR_STAT_FIELDS = 27;
	
	
    /**
     * Boxed Integer field indices passed to printHead and printLine; the static block replaces
     * this list with the one from DALProperties.
     */
    private static ArrayList SELECTED_VALS = new ArrayList();

    // sort order
    public static final int ASC = 0;
    public static final int DESC = 1;

	// collected handle statistics, keyed by query key
	private static HashMap handlesStat = new HashMap();
	// list of connections for smart usage of weak references (we want the garbage collector to work on weak references)
	private static ArrayList connections = new ArrayList();

		
	private static FileWriter writer = null;
	
	/**
	 * Loaded from DALProperties at class load and overwritten by setSort.
	 */
	public static int SORT_FIELD = -1;
	public static int SORT_ORDER = -1;

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	static
	{
	    SELECTED_VALS = DALProperties.getStatFields();
	    SORT_FIELD = DALProperties.getStatSortField();
	    SORT_ORDER = DALProperties.getStatSortOrder();

		DALObjectFactory.registerClass("mvx.db.dal.DALStat", version);
	}


	public static void addConnectionStat(MvxConnectionStat conStat)
	{
			// A weak reference lets the garbage collector reclaim a connection's stats once
			// nothing else holds them.
			WeakReference ref = new WeakReference(conStat);
			synchronized (connections)
			{
				// Each registration first prunes entries whose referent is already collected, so
				// the list does not keep growing with dead connections.
				Iterator it = connections.iterator();
				while (it.hasNext())
				{
					if (((WeakReference)it.next()).get() == null)
					{
						it.remove();
					}
				}
				connections.add(ref);
			}
	}


    public static void selectVal(int type)
    {
        SELECTED_VALS.add(new Integer(type));
    }

	public static void syncConnectionStatistics(MvxConnectionStat conStat)
	{
        HashMap handles = conStat.getHandlesStat();
        synchronized(handlesStat)
        {
            Set keys = handles.keySet();
            Iterator it = keys.iterator();
            String qKey = null;
            while (it.hasNext())
            {
                qKey = (String)it.next();
                // A known query key is folded into the existing DBHandleStat through
                // syncHandleStat. A new key stores the connection's own DBHandleStat object under
                // that key.
                if (handlesStat.containsKey(qKey))
                {
                    ((DBHandleStat)handlesStat.get(qKey)).syncHandleStat((DBHandleStat)handles.get(qKey));
                }
                else
                {
                    handlesStat.put(qKey, handles.get(qKey));
                }
            }
        }
	}

	public static void getStats()
	{
        // With an empty selection, every index from 0 to 26 is added, so the report shows every
        // column.
        if (SELECTED_VALS.size() == 0)
        {
            for (int i =0; i < NR_STAT_FIELDS;i++)
            {
                SELECTED_VALS.add(new Integer(i));
            }
        }
		synchronized (connections)
        {
            MvxConnectionStat stat = null;
            WeakReference ref  = null;
    		for (int i=0; i < connections.size() ; i++) 
    		{				
    			ref = (WeakReference)connections.get(i);
    			stat = (MvxConnectionStat)ref.get();
    			
    			if (stat != null)
    			{
    				// Referents already collected are skipped; each live connection is merged and
    				// then cleared while the connections lock is held.
    				syncConnectionStatistics(stat);
    				stat.clear();
    			}
    		}
        }			
        

	}
	
	public static void printStats(String subsID)
	{
		synchronized (connections)
		{
			// The check and the set share one lock, so two concurrent callers cannot both go on to
			// write the file.
			if (printed)
			{
				return;
			}
			printed = true;
		}
		// For example, log path "logs", file name "dalstat" and subsID "7" give "logs" + separator
		// + "dalstat_7.txt".
		String fileName = DALProperties.getStatLogPath() + File.separator + DALProperties.getStatFileName() + "_" + subsID + ".txt";

		getStats();
        try
        {
			// If the file cannot be opened, the trace is printed and nothing is written. printed
			// stays true, so later calls also do nothing.
			writer = new FileWriter(new File(fileName));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return;
		}
		try
		{
		DBHandleStat.printHead(writer, SELECTED_VALS);
		synchronized(handlesStat)
		{


			ArrayList list = sortStatistics();
			DBHandleStat hStat = null;
			for (int i =0; i < list.size() ; i++)
			{
				hStat = (DBHandleStat)list.get(i);
				hStat.printLine(writer, SELECTED_VALS);
			}
		}
		}
		finally
		{
			// Errors while closing are ignored, so they cannot replace an exception thrown while
			// writing.
			try
			{
				writer.close();
			}
			catch (Throwable t)
			{
			}
		}
	}


    public static void setSort(int sortField, int sortOrder)
    {
			SORT_FIELD = sortField;
			SORT_ORDER = sortOrder;
    }

	private static ArrayList sortStatistics()
	{
		// Sorts a copy of the map's values; the caller already holds the handlesStat lock while
		// this runs.
		ArrayList list = new ArrayList(handlesStat.values());
		Collections.sort(list);
		return list;
	}

}
