/*
 * Collects usage counts for jobs, programs, database access, authentications and errors from any
 * thread and forwards them to the supervisor from one background daemon thread. Each count call
 * only appends an Entry under the queue's lock, so callers never wait on the supervisor. The
 * Counter thread is started once, when getInstance first builds the singleton. It drains the queue
 * about once a second and once more after being condemned.
 */
package mvx.os;

import java.io.IOException;
import java.util.LinkedList;

import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

public class AsyncCounter {
   /**
    * Queue of Entry objects shared by callers and the Counter thread; every access synchronizes on
    * this list itself.
    */
   private LinkedList counterUpdates = new LinkedList();

   private static AsyncCounter instance;

   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";

   private AsyncCounter() {
      new Counter(this).start();
   }

   public static synchronized AsyncCounter getInstance() {
      if (instance == null) {
         instance = new AsyncCounter();
      }
      return instance;
   }

   public void countJob(String jobName, String usid, boolean successful) {
      count("JOB", jobName, successful ? "OK" : "FAIL", usid, 1);
   }

   public void countPgm(String pgmName, String usid, boolean successful) {
      count("PGM", pgmName, successful ? "OK" : "FAIL", usid, 1);
   }

   /**
    * Batch overload: the result is always OK and the given total is counted instead of 1.
    */
   public void countPgm(String pgmName, String usid, long count) {
      count("PGM", pgmName, "OK", usid, count);
   }
   
   public void countDb(String table, String lf, String usid, long ammount) {
      count("DB", table, lf, usid, ammount);
   }   
   
   public void countAuth(String usid, String source, boolean successful) {
      count("AUTH", source, successful ? "OK" : "FAIL", usid, 1);
   }   
   
   public void countError(int id, String usid) {
      // The error id becomes the subtype as decimal text, e.g. 42 gives "42", with an empty param.
      count("ERROR", id+"", "", usid, 1);      
   }
  
   
   private void count(String type, String subtype, String param, String usid, long count) {
      synchronized (counterUpdates) {
         counterUpdates.addLast(new Entry(type, subtype, param, usid, count));
      }
   }

   public static class Entry {
      String type;

      String subtype;

      String param;

      String usid;

      long count;

      /**
       * Stamped at enqueue time, so the supervisor receives when the event was counted, up to
       * about a second before it is sent.
       */
      long timestamp = System.currentTimeMillis();

      public Entry(String type, String subtype, String param, String usid, long count) {
         this.type = type;
         this.subtype = subtype;
         this.param = param;
         this.usid = usid;
         this.count = count;
      }
   }

   public static class Counter extends MvxThread {
      private final AsyncCounter counter;

      Counter(AsyncCounter counter) {
         this.counter = counter;
         setName("AsyncCounter");
         setDaemon(true);
      }

      public void runThread() {
         // Entries queued after the last poll wait at most about a second before being sent.
         while (!isCondemned()) {
            waitMillis(1000);
            performQueuedUpdates();
         }

         // On condemnation wait 5 secs and flush buffers ...
         waitMillis(5000);
         performQueuedUpdates();
      }

      /**
       * Sleep that ignores InterruptedException
       * @param waitMillis milliseconds to wait
       */

      private void waitMillis(long waitMillis) {
         try {
            sleep(waitMillis);
         } catch (InterruptedException ex) {
            // ignore, let's hope things recover
         }
      }

      /**
       * Returns early without building an ASupervisor when nothing is queued. Each entry is taken
       * under the lock, but the supervisor call runs outside it, so callers can keep queueing
       * during a send. When the supervisor is not up, nothing is removed and the entries wait for
       * the next round.
       */
      private void performQueuedUpdates() {
         synchronized (counter.counterUpdates) {
            if (counter.counterUpdates.isEmpty()) {
               return;
            }
         }
         
         ASupervisor aSuper = new ASupervisor();
         try {
            aSuper.check();
            if (aSuper.isUp()) {               
               while (true) {
                  Entry entry;
                  synchronized (counter.counterUpdates) {
                     if (counter.counterUpdates.isEmpty()) {
                        break;
                     }
                     entry = (Entry) counter.counterUpdates.removeFirst();
                  }
                  aSuper.addCounter(entry.type, entry.subtype, entry.param, entry.usid, entry.count, entry.timestamp);
               }      
            }
         }
         catch (IOException ioe) {
            KQLOG.EX("mvx.os.AsyncCounter failed to communicate persistent counter to supervisor", ioe);
            return;
         }
         finally {
            aSuper.release();
         }         
      }

   }

}
