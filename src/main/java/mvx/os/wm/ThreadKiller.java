/*
 * Stops condemned threads in stages from a single daemon thread. Callers pass threads to the
 * static kill methods, which mark MvxThread instances as condemned, set a grace count and append
 * them to the shared condemnedList; the first call also creates and starts the killer. About once
 * a second the loop counts each grace down. When it reaches zero, an MvxThread is first flagged
 * with setKillMe and given ten more ticks. On the next expiry it gets kill, or impale if it is
 * undead and force-killed. Other threads are interrupted, and dead ones are dropped from the list.
 */
package mvx.os.wm;

import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.util.KQLOG;

public class ThreadKiller extends MvxThread
{
  /**
   * The constructor starts the thread itself, so creating an instance is enough; kill creates one
   * lazily while holding the list lock.
   */
  ThreadKiller()
  {
    setName("ThreadKiller");
    setDaemon(true);
    start();
  }

  public void runThread()
  {
    KQLOG.D("ThreadKiller starting");
    try {
    while (!isCondemned())
    {
      try {
      synchronized (condemnedList)
      {
        if (condemnedList.size() > 0)
        {
          // Walks a clone of the list so that removeElement below does not disturb the enumeration
          // in progress.
          Enumeration en = ((Vector)condemnedList.clone()).elements();
          // count down grace periods, then stop or remove the condemned threads
          while (en.hasMoreElements())
          {
            boolean bStop = true;
            Thread t = (Thread)en.nextElement();
            if (t instanceof MvxThread)
            {
              MvxThread mt = (MvxThread)t;
              // Grace is counted in loop ticks of about one second; a thread with grace 3 is
              // skipped on three passes and handled on the fourth.
              if (mt.getGrace() > 0)
              {
                bStop = false;
                mt.setGrace(mt.getGrace()-1);
              }
            }
            if (bStop)
            {
              if (t.isAlive())
              {
                if (t instanceof MvxThread)
                {
                  MvxThread mt = (MvxThread)t;
                  if (mt.getKillMe())
                  {
                    KQLOG.L("ThreadKiller: Stopping thread: " + mt.getThreadId() + " " + t.getName());
                    // Only an undead thread condemned with bForce goes this way; its owning
                    // GenericVM is set to status 3 before impale, and if its group is not an
                    // MvxThreadGroup nothing is done on this pass.
                    if (mt.isUndead() && mt.getForceKill())
                    {
                      ThreadGroup tg = mt.getThreadGroup();
                      if (tg instanceof MvxThreadGroup)
                      {
                        MvxThreadGroup mtg = (MvxThreadGroup)tg;
                        GenericVM gvm = (GenericVM)mtg.getOwner();
                        gvm.setStatus(3);
                        KQLOG.L("ThreadKiller: Try to stop undead: " + t.getName());
                        mt.impale();
                      }
                    }
                    else
                    {
                      // Grace is reset before kill so that a thread still alive on later passes
                      // gets another full SysParms grace period before the next attempt.
                      mt.setGrace(SysParms.getGRACE());
                      mt.kill();
                    }
                  }
                  else
                  {
                    // first pass: flag the thread and give it another grace period
                    mt.setKillMe(true);
                    mt.setGrace(10);
                  }
                }
                else
                {
                  // not MvxThread - just flag an interruption
                  KQLOG.L("ThreadKiller: Stopping thread: " + t.getName());
                  // Threads that are not MvxThread have no grace count, so they are interrupted on
                  // every pass until they die.
                  t.interrupt();
                }
              }
              else
                // thread is no longer alive - remove from list
                condemnedList.removeElement(t);
            }
          }
        }
      }
      }
      catch (Exception ex)
      {
        // An exception during a pass is logged and the loop goes on; only an InterruptedException
        // from the sleep ends the thread.
        KQLOG.EX(ex);
      }
      // Sleeps outside the lock so that kill callers are not blocked between passes.
      Thread.sleep(1000);
    }
    }
    catch (InterruptedException ex) {}
    finally
    {
      KQLOG.D("ThreadKiller finished");
    }
  }

  static public void kill(Thread t)
  {
    // Uses the default grace from SysParms, without force.
    kill(t, SysParms.getGRACE(), false);
  }

  static public void kill(Thread t, int grace)
  {
    kill(t, grace, false);
  }

  static void kill(Thread t, int grace, boolean bForce)
  {
    // Holding condemnedList makes the isRunning check and start happen once. Dead threads and the
    // killer itself are ignored. A thread passed twice is appended twice. preCleanup runs at
    // condemnation, before any grace has passed.
    synchronized (condemnedList)
    {
      if (!isRunning)
      {
        new ThreadKiller();
        isRunning = true;
      }
      if (!t.isAlive())
        return;
      if (t instanceof ThreadKiller)
        return; // don't try to kill self
      if (t instanceof MvxThread)
      {
        MvxThread mt = (MvxThread)t;
        mt.setCondemned(true);
        mt.setGrace(grace);
        if (bForce)
          mt.setForceKill();
        mt.preCleanup();
        KQLOG.D("Grace period "+grace+" started for thread: " + mt.getName());
      }
      condemnedList.addElement(t);
    }
  }

  static void kill(Vector v, int grace, boolean bForce)
  {
    // Holding the lock across the batch stops the killer from running a pass with only part of it
    // queued; the lock is reentrant for the inner kill calls.
    synchronized (condemnedList)
    {
      Enumeration en = v.elements();
      while (en.hasMoreElements())
        kill((Thread)en.nextElement(), grace, bForce);
    }
  }

  static void kill(Thread [] tl, int grace, boolean bForce)
  {
    synchronized (condemnedList)
    {
      for (int i = 0; i < tl.length; i++)
        kill(tl[i], grace, bForce);
    }
  }

  /**
   * Shared by callers and the killer thread; every access shown here is synchronized on this
   * vector.
   */
  static Vector condemnedList = new Vector();
  static boolean isRunning = false;

  static public String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
