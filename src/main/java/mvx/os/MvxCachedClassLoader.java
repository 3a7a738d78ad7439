/*
 * Loads program classes through a configurable package search order and keeps pools of used
 * program instances for reuse. loadClass resolves a name like mvx.app.pgm.X against each package
 * in loadOrder and caches the result under the requested name. For traced subsystems it can first
 * rewrite the bytecode through TraceAdapter. getInstance reuses a pooled instance when one is
 * free; otherwise it throttles bursts of allocation and creates a new one. freeInstance files
 * instances back into per-class pools, which the PoolCleaner thread empties when the heap is
 * short.
 */
package mvx.os;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import mvx.app.common.MvxEnv;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.SysParms;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

public class MvxCachedClassLoader extends ClassLoader {
   
    /**
     * Constructor to create new class loader
     */
    private MvxCachedClassLoader() {
        // Parent is the system class loader; building the singleton also starts its single
        // PoolCleaner thread.
        super(ClassLoader.getSystemClassLoader());
        new PoolCleaner(this);
    }
    
    /////////////////////////////////////////////////////////////
    
    private static MvxCachedClassLoader singleton = null;

    public synchronized static MvxCachedClassLoader getInstance() {
        if (singleton == null) {
            singleton = new MvxCachedClassLoader();
        }
        return singleton;
    }

    //////////////////////////////////////////////////////////////

    private HashMap instLookup = new HashMap();

    /**
     * Requested program name to loaded Class, filled only by the fast path and guarded by
     * loadClass being synchronized.
     */
    private HashMap classCache = new HashMap();


   /**
    * The class bytes are read through this loader's resources, rewritten by TraceAdapter and
    * defined in this loader, so the result is a different Class from the one delegation would
    * return. The stream is closed even when adaption fails.
    */
   private Class traceAdaptClass(String name) throws ClassNotFoundException {

      // performs adaption of classfile in case Client-trace is needed!

      String resource= name.replace('.', '/') + ".class";
      InputStream is= getResourceAsStream(resource);
      if (is == null) throw new ClassNotFoundException(name);

      byte[] classData;
      try {
         classData= TraceAdapter.adaptClass(name, is);
      } finally {
         try { is.close(); } catch (IOException e) {}
      }
      return defineClass(name, classData, 0, classData.length);
   }
    
    
    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

        Class c = null;

        // Fast path for MVX program classes
        if (name.startsWith("mvx.app.pgm.") && !(name.endsWith("CSETLDA"))) {

            c = (Class) classCache.get(name);

            if (c == null) {

                for (int p = 0; p < loadOrder.length && c == null; p++) {

                    // Keeps the simple name with its dot, e.g. mvx.app.pgm.ABC with loadOrder
                    // {cust.pgm, mvx.app.pgm} tries cust.pgm.ABC, then mvx.app.pgm.ABC; a
                    // ClassNotFoundException moves on to the next package.
                    String cname = loadOrder[p] + name.substring(name.lastIndexOf('.'));

                    try {
                        // Tracing applies only on an MvxThread whose group owner is an MvxSubs
                        // with flag bit 0x400 set; the cast requires that thread's group to be an
                        // MvxThreadGroup.
                        if (Thread.currentThread() instanceof MvxThread) {
                            MvxThreadGroup tg = (MvxThreadGroup) Thread.currentThread().getThreadGroup();
                            GenericVM gvm = (GenericVM) tg.getOwner();
                            if (gvm instanceof MvxSubs) {
                                MvxSubs subs = (MvxSubs) gvm;
                                // trace flag set for this subsystem
                                if ((subs.getFlags() & 0x400) != 0) {
                                    c = traceAdaptClass(cname);
                                }
                            }
                        }                        
                        // Delegates to the loader of this class itself, not through
                        // super.loadClass; the class is cached whichever path produced it.
                        if (c == null) c = this.getClass().getClassLoader().loadClass(cname);
                        classCache.put(name, c);
                    }
                    catch (ClassNotFoundException e) {}
                }
            }

            // No package in loadOrder had it, so the name is loaded as given and a
            // ClassNotFoundException propagates.
            if (c == null) {
                c = this.getClass().getClassLoader().loadClass(name);
                classCache.put(name, c);
            }
        }
        
        if (c == null) {
           c = this.getClass().getClassLoader().loadClass(name);              
        }
        
        if (resolve) {
           resolveClass(c);
        }
        
        return c;
    }

    public Object getInstance(String name) throws InstantiationException {
       return getInstance(name, null);
    }
    
    /**
     * Allocation limiter window shared by all callers and guarded by lock: window start time and
     * creations counted since then.
     */
    static long lastTime = System.currentTimeMillis();

    static int nAllocs = 0;

    static int[] lock = new int[] { 0 };

    static boolean bLimited = false;

    /**
     * Requested name to actual class name, recorded when loadClass found the class in another
     * package, so that freeInstance's class-name key matches the pool getInstance looks in.
     */
    private HashMap nameLookup = new HashMap();

    public Object getInstance(String name, Object params) throws InstantiationException {

        try {

           // Make mapping from MVX name to JAVA-name
           synchronized(nameLookup) {  
              Object nameObj= nameLookup.get(name);
              if(nameObj != null) {
                 name= (String)nameObj;
              }
           }
           
           Object inst = null;
           LinkedList sInst = null;
            
           //  -- find entry in poolTable
           synchronized (instLookup) {
              sInst = (LinkedList) instLookup.get(name);
           }

           //  -- if entry exists, get object
           if (sInst != null) {
              // The newest idle instance is taken under the list lock; clearing it happens after
              // the lock is released.
              synchronized(sInst) {
                 if(!sInst.isEmpty()) {                    
                    inst = sInst.removeLast();
                    
                    if (KQLOG.debF) {
                       KQLOG.D("Found cached instance:"+inst.getClass());
                    }
                 }
              }
              
              //  if object found, clear it
              if (inst != null) {
                 // Params are handed in only for clearInstance and set back to null afterwards.
                 if (inst instanceof MvxEnv) {
                    ((MvxEnv) inst).setPassedParams(params);
                    ((MvxEnv) inst).clearInstance();
                    ((MvxEnv) inst).setPassedParams(null);
                    if (KQLOG.debF) KQLOG.D("Cleared instance");
                 }
                 return inst;
              }
           }
            
            // Instance not from pool, produce new object
            // First check if this id runaway allocation

            long time = System.currentTimeMillis();
            synchronized (lock) {

                // Detect excessive allocations and inspect them every
                // 100 millis
                if (time - lastTime > 100) {
                    // Rate in allocations per second: creations per 100 ms slice times ten. E.g. 6
                    // creations over 500 ms gives 10*6/5 = 12, which is above 10. This caller then
                    // sleeps 100 ms while holding lock, which also stalls every other caller
                    // creating an instance. The divisor is at least 1 because more than 100 ms
                    // have passed.
                    int average = (int) (10 * nAllocs / ((time - lastTime) / 100));
                    // If excessive, limit allocs per second
                    if (average > 10) {
                        MvxThread.sleepMillis(100);
                        bLimited = true;
                    }
                }

                // Every 10 seconds the window restarts; if throttling happened, its average is
                // logged once and the flag is cleared.
                if (time - lastTime > 10000) {
                    if (bLimited) {
                        int average = (int) (10 * nAllocs / ((time - lastTime) / 100));
                        KQLOG.I("Alloc limiter activated, avg. alloc " + average);
                    }
                    bLimited = false;
                    nAllocs = 0;
                    lastTime = time;
                }

                nAllocs++;

            }

            Class c = loadClass(name);
            if (!c.getName().equals(name)) {
               synchronized (nameLookup) {
                  nameLookup.put(name, c.getName());
               }
            }

            // Any failure, including a missing class or no accessible no-argument constructor, is
            // rethrown below as an InstantiationException with the FND0087 message, the original
            // cause and its stack trace.
            inst = c.newInstance();
            // This reference is dropped again by removeRef when cleanPool destroys the instance.
            if (inst instanceof MvxEnv) {
                ((MvxEnv) inst).addRef();
            }
            if (KQLOG.debF) {
                KQLOG.D("Creating new instance:"+c.getName());
            }

            return inst;
        }

        catch (ClassNotFoundException e) {
           InstantiationException ie = new InstantiationException(FNDMessage.FND0087(name, e.toString()));
           ie.initCause(e);
           ie.setStackTrace(e.getStackTrace());
           throw ie;
        }
        catch (Throwable e) {
           InstantiationException ie = new InstantiationException(FNDMessage.FND0087(name, e.toString()));
           ie.setStackTrace(e.getStackTrace());
           ie.initCause(e);
           throw ie;
        }
    }

    /**
     * MvxEnv instances are filed under their own class name regardless of the name passed in;
     * other objects are filed under the given name.
     */
    public void freeInstance(String name, Object inst) {
        if (inst == null) return;
        boolean isMvxEnv = inst instanceof MvxEnv; 
        if(isMvxEnv) {
          ((MvxEnv)inst).freeResources();
          name= inst.getClass().getName();
        }              
        
        
        // With CLSRU off nothing is pooled: MvxEnv instances are destructed at once and other
        // objects are dropped.
        if (!SysParms.getCLSRU()) {
           if(isMvxEnv) ((MvxEnv) inst).destruct();
           return;
        }
        
        LinkedList sInst;
        synchronized (instLookup) {
          sInst = (LinkedList) instLookup.get(name);
          if(sInst == null) {
             instLookup.put(name, sInst= new LinkedList());
          }          
        }
        
        boolean destroy= false;
        synchronized(sInst) {
           // A list holds at most 11 idle instances, since adding happens only while the size is
           // 10 or less. Beyond that, an MvxEnv is cleared and destructed outside the list lock,
           // and any other object is not kept.
           if(sInst.size() > 10) {
              destroy= true;
           }
           else {
              sInst.addLast(inst);
              if (KQLOG.debF) {
                 KQLOG.D("Free instance:"+name);
              }
           }
        }
        
        if(destroy && isMvxEnv) {
           ((MvxEnv) inst).clearInstance();
           ((MvxEnv) inst).destruct();
           if (KQLOG.debF) {
              KQLOG.D("Destroy instance:"+name);
           }           
        }
    }

    // --------------------------------------------------------------
    // --------------------- Class PoolCleaner ----------------
    // --------------------------------------------------------------

    static class PoolCleaner extends MvxThread {

        private final MvxCachedClassLoader loader;
        
        public PoolCleaner(MvxCachedClassLoader loader) {
           this.loader = loader;
           setName("PoolCleaner");
           setDaemon(true);
           setPriority(Thread.MIN_PRIORITY);
           start();
        }

        public void runThread() {

            Runtime runtime = Runtime.getRuntime();

            // Free heap is checked as a whole percentage every sweepFreq seconds, e.g. 8 MB free
            // of 64 MB gives 12; with the default minFree of 0, only the heap-size test can
            // trigger.
            while (!MvxThread.currentMvxThread().isCondemned()) {

                long currentHeap = runtime.totalMemory();
                long currentFree = 100 * runtime.freeMemory() / currentHeap;

                if (currentFree < minFree || currentHeap > maxHeap) {
                    if (bTrace) KQLOG.I("ClassLoader: free " + currentFree + "% of heap " + currentHeap / 1024
                            + "k run GC");
                    runtime.gc();
                    runtime.runFinalization();
                    currentHeap = runtime.totalMemory();
                    currentFree = 100 * runtime.freeMemory() / currentHeap;
                    if (bTrace) KQLOG.I("ClassLoader: free after GC " + currentFree + "% of heap " + currentHeap / 1024
                            + "k");
                    // Pools are emptied only if collection and finalization did not already bring
                    // the heap back within limits.
                    if (currentFree < minFree || currentHeap > maxHeap) {
                       if (bTrace) KQLOG.I("ClassLoader: Try to clean pool");
                       cleanPool();
                    } 
                }
                
                MvxThread.sleepSeconds(sweepFreq);
            }

        }

        /**
         * Each pass takes the newest instance from every pool and destroys MvxEnv ones, dropping
         * other objects. Passes repeat up to sweepCount times and stop early after a pass that
         * destroyed no MvxEnv. Holding instLookup throughout stalls pool lookups in getInstance
         * and freeInstance.
         */
        void cleanPool() {

            boolean bWorkDone = false;

            int count = 0;

            synchronized (loader.instLookup) {

                do {

                    bWorkDone = false;

                    for (Iterator it= loader.instLookup.values().iterator(); it.hasNext(); ) {
                     
                        LinkedList sInst = (LinkedList)it.next();

                        Object o = null;
                        
                        synchronized(sInst) {
                           if(!sInst.isEmpty())
                               o = (Object)sInst.removeLast();
                        }
                        
                        if (o != null) {
                            if (bTrace) KQLOG.I("ClassLoader.cleanPool: flushed " + o.getClass().getName());

                            if (o instanceof MvxEnv) {
                                ((MvxEnv) o).clearInstance();
                                ((MvxEnv) o).destruct();
                                ((MvxEnv) o).removeRef();
                                bWorkDone = true;
                            }
                        }

                    } // end loop over pools
                    
                    if(!bWorkDone) break;
                   
                    count++;

                } while (count < sweepCount);

            } // end of synchronized block

        } // end of cleanPool

    } // end of Class PoolCleaner

    private static int minFree = 0;

    /**
     * 32 MB in bytes; init hands it to the directory in KB (32768) and converts the answer back to
     * bytes.
     */
    private static long maxHeap = 32L << 20;

    private static int sweepFreq = 10;

    private static int sweepCount = 1;

    private static boolean bTrace = false;

    /**
     * Reads pool settings with the current values as defaults. It then builds loadOrder from the
     * comma-separated list with entries trimmed, appending mvx.app.pgm when it is absent, e.g.
     * "cust.pgm, other.pgm" gives {cust.pgm, other.pgm, mvx.app.pgm}.
     */
    private static void init() {
       
       MvxDirectoryShim mdir= MvxDirectoryProvider.getDirectory();
       minFree= mdir.getPoolMinFree(minFree);
       maxHeap= (long)mdir.getPoolMaxHeap((int)(maxHeap/1024))*1024;
       sweepFreq= mdir.getPoolSweepFrequency(sweepFreq);
       sweepCount= mdir.getPoolSweepCount(sweepCount);
       bTrace= mdir.getPoolTrace();
       
       

       String lorder = mdir.getServersLoadOrder();        
       StringTokenizer strTok = new StringTokenizer(lorder, ",");
       int nrOfPack = strTok.countTokens();
       loadOrder = new String[nrOfPack];

       for (int i = 0; i < nrOfPack; i++) {
          loadOrder[i] = strTok.nextToken().trim();   
       }
       
       boolean stdPackage = false;
       // Check if the standard packageName have been specified in the load
       // order
       for (int i = 0; i < loadOrder.length; i++) {
          if (loadOrder[i].equals("mvx.app.pgm")) {
             stdPackage = true;
             break;
          }
       }
       if (!stdPackage) {
          String[] tmpLoadOrder = new String[loadOrder.length + 1];
          System.arraycopy(loadOrder, 0, tmpLoadOrder, 0, loadOrder.length);
          tmpLoadOrder[tmpLoadOrder.length - 1] = "mvx.app.pgm";
          loadOrder = tmpLoadOrder;
       }
       for (int i = 0; i < loadOrder.length; i++) {
          KQLOG.D(loadOrder[i] + "\t - Load Order " + i);
       }
       
       
    }

    private static String[] loadOrder;
    
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/21 $";
    
    
    static {
        // Runs after the static field initializers above it, so init sees their defaults and its
        // results are not overwritten.
        init();
    }

}
