/*
 * Runs as a pooled worker: movexMain blocks on the pgmToRun monitor until runProgram stores a
 * program and port and notifies. The worker then calls that program and puts itself back in the
 * static jobPool, under a key built from user, cono and divi, where getFromPool finds it. The
 * close flag is guarded by the same monitor. It is set after one idle minute, thirty minutes of
 * life, an interrupt or a system shutdown, ending the worker and making runProgram refuse further
 * work.
 */
package mvx.app.common;

import java.util.ArrayList;
import java.util.HashMap;

import mvx.os.MvxJob;
import mvx.util.MvxRecord;

// Pooled proxy job: waits for programs handed over through runProgram
// and calls them within this job.

public class MIPROXY extends MIBatch
{

    // program to be called within this proxy instance
    private String[] pgmToRun           = new String[1];
    /**
     * Once true, runProgram returns false, so no program is handed to a job that is leaving.
     */
    private boolean  close              = false;

    private static HashMap/* [String]=[ArrayList<MIPROXY>] */jobPool            = new HashMap();

    /**
     * Limits are in minutes and compared in milliseconds: 30 * 60000 = 1,800,000 and 1 * 60000 =
     * 60,000.
     */
    private static final int          MAX_LIFE_MINUTES  = 30;
    private static final int          MAX_IDLE_MINUTES  = 1;

    public final static String        version           = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    /**
     * Runs requested programs until the job has been idle or alive
     * for too long, or the system shuts down.
     */
    public void movexMain()
    {
        long startTime = System.currentTimeMillis();
        long lastUsed  = startTime;

        MvxJob currentJob = MvxJob.currentMvxJob();
        currentJob.setStatusPooledIdle( true );
        
        while ( !mvxSHTDN() )
        {
            // The wait times out every 5 seconds so the limits are rechecked without a notify; a
            // job idle for 58 s waits once more and closes at about 63 s.
            synchronized ( pgmToRun )
            {
                while (pgmToRun[0] == null && !close)
                {
                    long now = System.currentTimeMillis();
                    if ((now - lastUsed) > MAX_IDLE_MINUTES * 60000
                        || (now - startTime) > MAX_LIFE_MINUTES * 60000)
                    {
                        close = true;
                    }
                    else
                    {
                        try
                        {
                            pgmToRun.wait( 5*1000 );
                        }
                        catch (InterruptedException e)
                        {
                            close = true;
                        }
                    }
                }
                // Leaving the pool while still holding the monitor means runProgram already sees
                // close set.
                if (close)
                {
                    currentJob.setStatusPooledIdle( false );
                    
                    removeFromPool();
                    SETLR();
                    return;
                }
            }
            if ( pgmToRun[0] != null )
            {
                currentJob.setStatusPooledIdle( false );
                
                String _name = currentJob.getName();
                // The job takes the program's name for the length of the call and gets its own
                // name back afterwards.
                currentJob.setName( pgmToRun[0] );
                
                boolean callOk;
                MvxRecord mr = new MvxRecord();
                mr.set( portId, 5 );
                // apCall returning true is treated as failure here, and ACCEPT(false) and CLOSE()
                // then run before the job goes back to the pool.
                callOk = !apCall( pgmToRun[0], mr );

                if ( callOk == false )
                {
                    ACCEPT( false );
                    CLOSE();
                }

                currentJob.setName( _name );
                // Cleared before rejoining the pool so the next runProgram finds the slot free.
                pgmToRun[0] = null;
                lastUsed = System.currentTimeMillis();
                
                if (!addToPool())
                {
                    SETLR();
                    return;
                }
                currentJob.setStatusPooledIdle( true );
            }
        }
        // Shutdown path: setting close under the monitor makes any later runProgram return false.
        synchronized ( pgmToRun )
        {
            close = true;
        }
        currentJob.setStatusPooledIdle( false );
        removeFromPool();
        SETLR();
    }

    /**
     * Resets the hand-over state so a reused instance starts with no program and close unset.
     */
    public void clearInstance()
    {
        close = false;
        pgmToRun[0] = null;
    }

 
    /**
     * Appends to the end of the key's list, creating the list on first use.
     */
    private boolean addToPool()
    {
        synchronized ( jobPool )
        {
            String key = poolKey();
            ArrayList/* [MIPROXY] */list = (ArrayList)jobPool.get( key );
            if ( list == null )
            {
                jobPool.put( key, list = new ArrayList() );
            }
            list.add( this );
        }
        return true;
    }

    private void removeFromPool()
    {
        synchronized ( jobPool )
        {
            ArrayList/* [MIPROXY] */list = (ArrayList)jobPool.get( poolKey() );
            if ( list != null )
            {
                list.remove( this );
            }
        }
    }

    /**
     * Runs on the caller's thread; storing the program and port and calling notify inside the
     * monitor wakes the waiting loop in movexMain. Returns false after close so the caller can
     * turn to another job.
     */
    public boolean runProgram( String program, int portId)
    {
        synchronized ( pgmToRun )
        {
            if ( close == false )
            {
                pgmToRun[0] = program;
                this.portId = portId;
                pgmToRun.notify();
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    private String poolKey()
    {
        // Uses the right-trimmed user and division, so the key matches one built by getFromPool
        // from plain strings.
        return poolKey( DSUSS.toStringRTrim(), LDAZD.CONO, LDAZD.DIVI.toStringRTrim() );
    }

    /**
     * Example: user " abc ", cono 100 and divi "a1" give "ABC_100_A1"; upper-casing and trimming
     * make keys ignore case and surrounding blanks.
     */
    private static String poolKey( String user, int cono, String divi)
    {
        return new StringBuffer().append( user.toUpperCase().trim() ).append(
                "_" ).append( cono ).append( "_" ).append(
                divi.toUpperCase().trim() ).toString();
    }

    /**
     * Removes rather than peeks, so two callers cannot get the same instance; takes index 0, the
     * job that rejoined earliest, and returns null when none is waiting.
     */
    public static MIPROXY getFromPool( String user, int cono, String divi)
    {
        synchronized ( jobPool )
        {
            String key = poolKey( user, cono, divi );
            ArrayList/* [MIPROXY] */list = (ArrayList)jobPool.get( key );
            if ( list != null && list.size() > 0 )
            {
                return (MIPROXY)list.remove( 0 );
            }
            else
            {
                return null;
            }
        }
    }

}
