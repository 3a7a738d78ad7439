/*
 * Keeps a shared, static table of scripted database and display connection settings, keyed by an
 * address string. Each setter creates that address's entry on first use, and each getter returns 0
 * or null when no entry exists. The display port and address are given out only while the entry's
 * count is zero. setDSPScriptPort and setDSPScriptAddr set count to zero, and resetDSPScript sets
 * it to one, so after a reset both display getters return 0 or null until a display setter runs
 * again. Logging happens only when KQLOG.comF has the 2 bit set.
 */
package mvx.tst.common;

import java.util.Hashtable;

import mvx.util.KQLOG;

/**
 * hold connection information for scripted connections
 */
public class ScriptSession
{
    public final static int TEST_LOGIN = 1;
    public final static int TEST_BSTAMP = 2;
    public final static int TEST_TSTAMP = 3;

    private static class ScriptEntry
    {
	int dbScriptPort = 0;
	String dbScriptAddr = "127.0.0.1";
	String dbScriptName = "";
	int dspScriptPort = 0;// port for next assigned connection
	String dspScriptAddr = "127.0.0.1";
	String dspScriptName = "";
	/**
	 * Only 0 and 1 are ever assigned: 0 means the display settings can still be read, 1 means they
	 * are blocked.
	 */
	int count = 0; // nr of connections in the state
    }

    /**
     * Maps each address to its ScriptEntry; every static method reads or fills it.
     */
    private static Hashtable scriptPool = new Hashtable();

    /**
     * Unlike the display getters, this ignores count, so the database port stays readable after
     * resetDSPScript.
     */
    public static int getDBScriptPort(String addr)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    return 0;
	}
	return se.dbScriptPort;
    }

    public static void setDBScriptPort(String addr, int port)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    se = new ScriptEntry();
	    scriptPool.put(addr, se);
	}
	se.dbScriptPort = port;
	if ((KQLOG.comF & 2) != 0)
	{
	    KQLOG.C(2, "SetDB:" + addr + ":scripted:" + port);
	}
    }

    public static int getDSPScriptPort(String addr)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    if ((KQLOG.comF & 2) != 0)
	    {
		KQLOG.C(2, "GetDsp:" + addr + ":not there");
	    }
	    return 0;
	}
	if ((KQLOG.comF & 2) != 0)
	{
	    KQLOG.C(2, "GetDsp:" + addr + ":scripted" + se.dspScriptPort);
	}
	// For example, after setDSPScriptPort(a, 4000) this returns 4000; after resetDSPScript(a) it
	// returns 0.
	if (se.count == 0)
	{
	    return se.dspScriptPort;
	}
	return 0;
    }

    public static String getDSPScriptAddr(String addr)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    if ((KQLOG.comF & 2) != 0)
	    {
		KQLOG.C(2, "GetDsp:" + addr + ":not there");
	    }
	    return null;
	}
	if ((KQLOG.comF & 2) != 0)
	{
	    KQLOG.C(2, "GetDsp:" + addr + ":scripted" + se.dspScriptAddr);
	}
	if (se.count == 0)
	{
	    return se.dspScriptAddr;
	}
	return null;
    }

    public static void resetDSPScript(String addr)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    if ((KQLOG.comF & 2) != 0)
	    {
		KQLOG.C(2, "GetDsp:" + addr + ":not there");
	    }
	    return;
	}
	// can only be used once
	se.count = 1;
    }

    public static void setDSPScriptPort(String addr, int port)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    se = new ScriptEntry();
	    scriptPool.put(addr, se);
	}
	se.dspScriptPort = port;
	// Clearing count makes the new port readable again even after an earlier reset.
	se.count = 0;
	if ((KQLOG.comF & 2) != 0)
	{
	    KQLOG.C(2, "SetDsp:" + addr + ":scripted:" + se.dspScriptPort);
	}
    }

    public static void setDSPScriptAddr(String addr, String scriptAddr)
    {
	ScriptEntry se = (ScriptEntry) scriptPool.get(addr);
	if (se == null)
	{
	    se = new ScriptEntry();
	    scriptPool.put(addr, se);
	}
	se.dspScriptAddr = scriptAddr;
	se.count = 0;
	if ((KQLOG.comF & 2) != 0)
	{
	    KQLOG.C(2, "SetDsp:" + addr + ":scripted:" + se.dspScriptAddr);
	}
    }

    public static void start()
    {
    }

    public static void stop()
    {
    }

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
}
