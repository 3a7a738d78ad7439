package mvx.os;

import com.lorrovia.m3.torsatix.SysInfo;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import mvx.app.common.MvxLang;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.SysParms;
import mvx.util.KQLOG;

/**
* 
* MvxThread class. Base thread carrying condemned/kill state, properties,
* timers and a thread id for the current job.
* 
*/
public class MvxThread extends Thread {

	/**
	 * The user defaults to the system user read when the thread object is built, not when it
	 * starts.
	 */
	private String uid = SysParms.getSYUSR();
	
	private volatile boolean bCondemned = false;
	
	private int grace = 0;
	
	private Hashtable propertyTable = null;
	
	private boolean bUndead = false;
	
	private volatile boolean bForceKill = false;
	
	private volatile boolean bKilled = false;
	
	private static IThreadIdProvider idProvider = null;
	
	/**
	 * Starts as the identity hash and is replaced in setId() once run() begins, so hashCode() can
	 * change when the thread starts. Keep instances out of hash collections until then.
	 */
	private int threadId = super.hashCode();
	
	
	private long startTime;
	
	private String status;
	
	private boolean killMeIfYouCan = false;
	
	// Long running timers, kept separate from grace time
	
	private HashMap timerMap = new HashMap();
	
	/**
	 * @return Returns the killMe.
	 */
	public boolean getKillMe() {
		return killMeIfYouCan;
	}

	/**
	 * @param doIt The killMe to set.
	 */
	public void setKillMe(boolean doIt) {
		killMeIfYouCan = doIt;
	}

	public static class TimerInfo {
		String info;
		long startTime;
		long currentTime;
		/**
		 * @return Returns the info.
		 */
		public String getInfo() {
			return info;
		}
		/**
		 * @return Returns the startTime.
		 */
		public long getStartTime() {
			return startTime;
		}
		/**
		 * @return Returns the currentTime.
		 */
		public long getCurrentTime() {
			return currentTime;
		}
		
		/**
		 * currentTime is only stamped by startTimer, getTimer or removeTimer. For example, a start
		 * of 1000 stamped at 4500 gives 3500 ms. An unstamped TimerInfo gives a negative age.
		 */
		public long getAge() {
			return currentTime - startTime;
		}
		
		public TimerInfo(String info) {
			this(info, System.currentTimeMillis());
		}
		public TimerInfo(String info, long start) {
			this.info = info;
			this.startTime = start;
		}
	}
	
	// Register a timer against this thread
	
	public TimerInfo startTimer(String tName,String infoString)
	{
		long now = System.currentTimeMillis();
		// A timer of the same name is replaced, not kept. The old one is returned stamped with
		// now, so its age is how long it ran. Returns null if the name was new.
		TimerInfo oldTI = 
			(TimerInfo)timerMap.put(tName,new TimerInfo(infoString,now));
		if (oldTI != null) {
			oldTI.currentTime = now;
			return oldTI;
		}
		return null;
	}
	
	// See how a timer is getting on?
	
	public TimerInfo getTimer(String tName)
	{
		TimerInfo oldTI = 
			(TimerInfo)timerMap.get(tName);
		if (oldTI != null) {
			oldTI.currentTime = System.currentTimeMillis();
			return oldTI;
		}
		return null;
	}
	
	// Remove a timer - for threads which have used it up,
	// or not interested any more
	
	public TimerInfo removeTimer(String tName)
	{
		TimerInfo oldTI = 
			(TimerInfo)timerMap.remove(tName);
		if (oldTI != null) {
			oldTI.currentTime = System.currentTimeMillis();
			return oldTI;
		}
		return null;
	}
	
	/**
	* Lock and flag signalling that the thread id has been set
	*/
	private boolean[] idIsSet = {false};
	
	/**
	 * Runs on this thread from run(), so the native id is the running thread's own. A loaded
	 * provider overrides the native id. The flag is set and waiters woken under the same lock that
	 * getThreadIdSafe() waits on.
	 */
	private void setId() {
		synchronized (idIsSet) {
			if (SysInfo.isLibraryLoaded()) {
				// We call back to the native layer -> only if this has been set
				threadId = (int) SysInfo.getCurrentThreadId();
			}
			if (idProvider != null) {
				threadId = idProvider.getThreadId();
			}
			idIsSet[0] = true;
			idIsSet.notifyAll();
		}
	}
	public MvxThread(ThreadGroup tg,String name) {
		super(tg,name);
		startTime = System.currentTimeMillis();
	}
	/**
	* 
	* @param name
	*/
	public MvxThread(String name) {
		super(name);
		startTime = System.currentTimeMillis();
	}

	/**
	* Default constructor
	*/
	public MvxThread() {
		startTime = System.currentTimeMillis();
	}
	/**
	* 
	* @param r
	*/
	public MvxThread(Runnable r) {
		super(r);
		startTime = System.currentTimeMillis();
	}

	/**
	* Static method to see if job has been condemned
	*/
	public static boolean condemned() {
		// Throws ClassCastException when called from a thread that is not an MvxThread.
		return currentMvxThread().isCondemned();
	}
	/**
	* Public accessor to condemned flag
	*/
	public boolean isCondemned() {
		return bCondemned;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	/**
	* Public accessor to force condemned flag
	*/
	public void setCondemned(boolean bCondemned) {
		this.bCondemned = bCondemned;
	}
	/**
	* Accessor to get grace period in seconds
	* 
	* @return
	*/
	public int getGrace() {
		return grace;
	}

	/**
	* Accessor to set grace period in seconds
	*/
	public void setGrace(int grace) {
		this.grace = grace;
	}

	/**
	* Accessor to get current user
	* 
	* @return
	*/
	public String getUid() {
		return uid;
	}

	/**
	* Accessor to set the current user
	*/
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	* Set a property for the MvxThread job
	*/
	public void setProperty(String key,Object o) {
		if (propertyTable == null) {
			propertyTable = new Hashtable();
		}
		if (o == null) {
			propertyTable.remove(key);
			return;
		}
		propertyTable.put(key,o);
	}
	/**
	* Get a property for the MvxThread job
	*/
	public Object getProperty(String key) {
		if (propertyTable == null) {
			return null;
		}
		return propertyTable.get(key);
	}
	/**
	* Get the property keys for the MvxThread job
	*/
	public Enumeration getProperties() {
		if (propertyTable != null) {
			return propertyTable.keys();
		}
		return null;
	}
	/**
	* Perform any last lap clean up as we are damned
	*/
	public void finalCleanup() {
	}

	/**
	* Perform any last lap clean up before we run our finalCleanup
	*/
	public void preCleanup() {
	}
	
	/**
	* Accessor to get current MvxThread
	* 
	* @return
	*/
	public static MvxThread currentMvxThread() {
		return (MvxThread)Thread.currentThread();
	}
	
	/**
	* Static method to get this job to sleep for specified seconds
	*/
	public static void sleepSeconds(int seconds) {
		try {
			// Widen before multiplying so large values do not overflow int; 3,000,000 seconds is
			// 3e9 ms, above Integer.MAX_VALUE.
			Thread.sleep((long)seconds * 1000);
		} catch (InterruptedException ex) {
			// The sleep ends early, but the interrupt flag is set again so callers can still see
			// it.
			Thread.currentThread().interrupt(); // Preserve status
		}
	}
	/**
	* Static method to get this job to sleep for specified milliseconds
	*/
	public static void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt(); // Preserve status
		}
	}
	/**
	* Public method to kill us - saves hard coding name of killer method
	* inside this specific thread
	*/
	public void kill() {
		// bKilled is set before cleanup so the thread and finalCleanup() can see it.
		// finalCleanup() runs on the caller's thread, not this one.
		bKilled = true;
		finalCleanup();
		if (isAlive()) {
			interrupt();
		}
		// interrupt() does not wait, so a thread that has not yet reacted is marked undead here.
		// impale() is the harder step.
		if (isAlive()) {
			bUndead = true;
		}
	}
	
	/**
	* Public accessor to determine if this thread is truly dead
	*/
	public boolean isUndead() {
		return bUndead;
	}

	/**
	* Method for the caretaker to finish off a thread
	*/
	public void impale() {
		// Thread.stop() throws ThreadDeath in this thread at whatever point it has reached.
		stop();
	}
	
	
	/**
	* Public accessor to determine if we have been forced for threadsifying
	*/
	public boolean getForceKill() {
		return bForceKill;
	}

	/**
	* Method to set the force kill flag
	*/
	public void setForceKill() {
		bForceKill = true;
	}
	
	/**
	* Public accessor to determine if we have been forcefully killed
	*/
	public boolean isKilled() {
		return bKilled;
	}
	/**
	* Method to get our real thread id
	* 
	* @return
	*/
	public int getThreadId() {
		return threadId;
	}
	
	/**
	* Method to get our real thread id in a blocking fashion
	* 
	* @return
	*/
	public int getThreadIdSafe() {
		synchronized (idIsSet) {
			// Loops until setId() has run, so this blocks until run() starts and never returns for
			// a thread that is not started. An interrupt does not end the wait.
			while (!idIsSet[0]) {
				try {
					idIsSet.wait();
				} catch (InterruptedException e) {
					continue; // For extra safety
				}
			}
		}
		return threadId;
	}
	
	/**
	* Method to get our real thread id in hex
	* 
	* @return
	*/
	public String getThreadIdHex() {
		return Integer.toHexString(threadId);
	}
	
	/**
	* Method to get a thread id for a given thread
	* 
	* @return
	*/
	public static int getThreadId(Thread t) {
		if (t instanceof MvxThread) {
			return ((MvxThread)t).getThreadId();
		} else if (t != null) {
			return t.hashCode();
		}
		return 0;
	}
	/**
	* We need to override hashcode as we need to rely on the uniqueness
	* of our thread id
	* 
	* @return
	*/
	public int hashCode() {
		return threadId;
	}
	/**
	* Sets up the thread id, runs the thread code and logs any uncaught exception
	*/
	public void run() {
		// The id is set first so that waiters in getThreadIdSafe() and updateCpuUsage() see the
		// final id before any thread work runs.
		setId(); // Set up a proper thread id
		try {
			runThread();
		} catch (Throwable t) {
			KQLOG.EX("MvxThread "+getName()+" ended with uncaught exception:",t);
			// If an error, create a dump log file
			if (t instanceof Error) {
				// Only an Error, not an Exception, leads to a dump log file. Any failure while
				// writing it is swallowed so the thread ends as it would have.
				try {
					// Use our directory shim to find the right JVM log directory
					MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
					// Get the path for the JVM logs
					String dstPath = mdir.getLogPath();
					// Get a filename for our dump log
					String fileName = String.valueOf(t).replaceAll("[^A-Za-z0-9._-]", "_")+"-"+getName()+"-"+MvxLang.movexDate()+"-"+MvxLang.movexTimeString()+".txt";
					// Create the dump log file
		            FileWriter fw = new FileWriter(dstPath+fileName);
		            PrintWriter pw = new PrintWriter(fw);
		            t.printStackTrace(pw);
		            pw.close();
		            KQLOG.E("An EXCEPTION dump log has been created: "+dstPath+fileName);
				} catch (Throwable t2) {
					// Don't let what we do affect possible end status of this thread
				}
			}
		}
	}

	/**
	* Override this method for actual thread code.
	* NOTE!
	* Do NOT call this yourself -> call start() instead
	*/
	public void runThread() {
	}
	/**
	* Safe wait for object
	*/
	public static boolean waitObject(Object o) {
		try {
			// The caller must already hold o's monitor, otherwise wait() throws
			// IllegalMonitorStateException. Returns false if interrupted.
			o.wait();
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}
	/**
	* Safe wait for object synced
	*/
	public static boolean waitObjectSync(Object o) {
		try {
			synchronized (o) {
				o.wait();
			}
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	/**
	* Safe notify for object synced
	*/
	public static void notifySync(Object o) {
			synchronized (o) {
				o.notify();
			}
	}
	
	/**
	* Safe notifyAll for object synced
	*/
	public static void notifyAllSync(Object o) {
			synchronized (o) {
				o.notifyAll();
			}
	}

	/**
	 * Load the id provider, if we poss
	 */
	static void loadIdProvider() {
		// Get the provider using reflection to stop it being required at link time
		try {
			// Reflection call
			Class c = Class.forName("ThreadIdProvider");
			// The class is looked up by name in the default package. If it is absent or cannot be
			// built, idProvider stays null and native or hash ids are used.
			idProvider = (IThreadIdProvider)c.newInstance();
		} catch (ClassNotFoundException ex) {
			// Okay not to be found
		} catch (InstantiationException ex) {
			// Okay not instance to run
		} catch (IllegalAccessException ex) {
			// Okay not access
		}
	}
	
	static {
		// Runs once when the class is loaded, so the provider is fixed before any MvxThread runs.
		loadIdProvider();
	}
	
	public String getStatus() {
		// With no status set, the class name is reported.
		return status != null ? status : getClass().getName();
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * State for updateCpuUsage(). runawayTimer is 0 while usage is at or under 40, is the time
	 * usage first went above 40, and is -1 once priority has been lowered.
	 */
	long lastCpu = 0;
	long lastTimer = 0;
	int lastUsage = 0;
	long runawayTimer  = 0;
	
	public void updateCpuUsage() {
		if (SysInfo.isLibraryLoaded()) {
			long cpu = SysInfo.getThreadUserTime(threadId) + SysInfo.getThreadKernelTime(threadId);
			long timer = SysInfo.getTimeNanos();
			// The first sample only records a baseline, and usage stays at its last value.
			if (lastCpu == 0) {
				lastCpu = cpu;
				lastTimer = SysInfo.getTimeNanos();
				return;
			}
			// Skips a zero interval to avoid dividing by zero.
			if ((timer - lastTimer) == 0) {
				return;
			}
			// Percent of one CPU over the interval, assuming both counters use the same unit. For
			// example, 30,000,000 of CPU over 100,000,000 elapsed gives 30.
			lastUsage = (int)((cpu - lastCpu) * 100 / (timer - lastTimer));
			lastCpu = cpu;
			lastTimer = timer;
			// Once priority has been lowered, the thread is no longer watched.
			if (runawayTimer < 0) {
				return;
			}
			
			// Usage above 40 on every sample for more than 60 s lowers priority by one, once,
			// never below MIN_PRIORITY. Any sample at or under 40 restarts the count.
			if (lastUsage > 40) {
				long millis = System.currentTimeMillis();
				if (runawayTimer == 0) {
					runawayTimer = millis; 
				} else if (millis - runawayTimer > 60000){
					runawayTimer = -1;
					if (getPriority() > Thread.MIN_PRIORITY) {
						setPriority(getPriority() - 1);
						KQLOG.L("Thread "+getName()+" priority lowered to "+getPriority());
					}
				}
			} else {
				runawayTimer = 0;
			}
		}
	}

	public int getCpuUsage() {
		return lastUsage;
	}
	
	/**
	* Version ID
	*/
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";
}
