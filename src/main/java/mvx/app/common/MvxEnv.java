/*
 * Supplies the run-time base that program classes extend. runProgram drives one call in a fixed
 * order: it registers a session call level, fills the DS* standard fields and attaches display,
 * database and output objects through overridable init hooks. It then unpacks entry parameters,
 * runs movexMain, returns the parameters and restores the call level. executeTransaction finds
 * public no-argument methods named "transaction_" plus a name by reflection and wraps them in the
 * session transactor, tracking nesting through session.ongoingTransaction and
 * session.transNestingLevel and retrying timeouts and deadlocks only in the frame that began the
 * transaction. Static settings for explicit transactions are read from the directory once, at
 * class load. The rest clears or frees the variables a program lists through getVarList, saves and
 * restores public fields as bytes with Java object streams, prints reflective variable dumps, and
 * keeps a per-class reference count shared by all instances.
 */
package mvx.app.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mvx.app.ds.GenericDS;
import mvx.app.plist.GenericParm;
import mvx.app.plist.cPXMNS920;
import mvx.app.util.GenericCPY;
import mvx.db.common.Expression;
import mvx.db.common.FieldSelection;
import mvx.db.common.GenericMDB;
import mvx.db.common.JoinMDBProvider;
import mvx.db.common.RamDbTable;
import mvx.db.common.TransactionException;
import mvx.dsp.common.GenericDSP;
import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.PGC;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.SysInfo;
import mvx.out.common.GenericOUT;
import mvx.runtime.FNDMessage;
import mvx.runtime.IClearable;
import mvx.runtime.ISerializable;
import mvx.runtime.MvxDBProvider;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxIntHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxStruct;
import mvx.util.MvxVector;

/**
 * Java serialization writes none of the fields declared in this class, because the private
 * writeObject below writes nothing; saved program state goes through saveState and
 * writeObjectState instead, which walk the public fields by reflection.
 */
public class MvxEnv
    extends MvxLang
    implements Serializable {
    /**
     * Exekveringsmiljö
     */
    public transient GenericDSP SDSP;
    /**
     * Output interface taken from getOUT in runProgram; it stays null when getOUT is not
     * overridden, and every use below checks for null first.
     */
    public transient GenericOUT SOUT;
    /**
     * Filled from session.ZZ at the start of runProgram; being transient, neither Java
     * serialization nor writeObjectState carries it, while LDAZD below is public and non-transient
     * and is saved whenever its value is Serializable.
     */
    public transient cLDAZZ LDAZZ;
    public cLDAZD LDAZD;
    /**
     * Assigned in runProgram after the DS fields are filled, so the init hooks, movexMain and
     * every transaction, call and MDB method here can dereference it; destruct sets it back to
     * null.
     */
    public transient MvxSession session;
    /**
     * Collects the MDBs handed out by getMDB; runProgram calls initJoinFiles on it after the
     * database init hooks have run.
     */
    public transient JoinMDBProvider jmdbp = new JoinMDBProvider();
    /**
     * Set once runProgram has attached or skipped the display interface, read through isDspDone,
     * and reset by clearInstance.
     */
    public transient boolean bDspDone = false;

    /**
     * Default of no display; runProgram stores the result in SDSP and, when it is null, skips
     * display initialisation and the pool save and restore.
     */
    public GenericDSP getDSP() {
        return null;
    }

    /**
     * Default of no output interface; runProgram calls initOUT on a non-null result just before
     * movexMain.
     */
    public GenericOUT getOUT() {
        return null;
    }

    /**
     * Cleared by clearInstance together with flgEXIT and bDspDone; nothing else in this class
     * reads or sets it.
     */
    public boolean INLR = false;

    /**
     * Return codes of executeTransaction; RETRY_FOREVER passed as a retry count makes that kind of
     * failure retry without limit.
     */
    public static final int TRANSACTION_OK = 0, TRANSACTION_TIMEOUT = 1,
        TRANSACTION_DEADLOCK = 2, TRANSACTION_ABORT = 3,
        RETRY_FOREVER = -1;
    // Static variables read from the directory configuration
    private static final String[] p_trans =
        {
        "transaction", "explicit", "enabled"};
    /**
     * Paths looked up under the "Transaction" section in init; the retry defaults read through
     * this and the next path land in timeoutRetries and deadlockRetries, which executeTransaction
     * does not consult, since it uses the counts its caller passes.
     */
    private static final String[] p_timeouts =
        {
        "transaction", "explicit", "defaultTimeoutRetries"};
    private static final String[] p_deadlocks =
        {
        "transaction", "explicit", "defaultDeadlockRetries"};
    private static final String[] p_restarts =
        {
        "transaction", "panel", "restarts"};
    /**
     * Path of a list of transaction names for which explicit transaction handling is switched off;
     * init reads it only when explicit transactions are enabled.
     */
    private static String[] p_disabled =
        {
        "transaction", "explicit", "disable"};
    /**
     * Names from the disable list, matched by exact String equality in executeTransaction; stays
     * empty when explicit transactions are disabled globally.
     */
    private static ArrayList disabledTrans = new ArrayList();
    /**
     * Zero until init runs from the static initializer; static, so one value serves every program
     * instance in the JVM.
     */
    protected static int timeoutRetries = 0, deadlockRetries = 0;
    /**
     * activeTrans starts true but init overwrites it; executeTransaction shadows it with a local
     * that also honours disabledTrans, while abortTransaction reads this static value.
     */
    protected static boolean activeTrans = true, panelRestarts = false;
    /**
     * Lazily cached by the two getters below so the reflection and string work happen once per
     * instance.
     */
    private String pgmName = null, pgmClassName = null;

    /**
     * Reads four integer settings with defaults 1, 0, 0, 0, where non-zero means true for the two
     * flags. When MvxDBProvider.DB_STRATEGY is 2, explicit transactions are forced off whatever
     * the directory says, and the disable list is then never read.
     */
    private static void init() {
        IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
        activeTrans = mdir.getParameterInt("Transaction", p_trans, 1) != 0;
        timeoutRetries = mdir.getParameterInt("Transaction", p_timeouts, 0);
        deadlockRetries = mdir.getParameterInt("Transaction", p_deadlocks, 0);
        panelRestarts = mdir.getParameterInt("Transaction", p_restarts, 0) != 0;
        if (activeTrans && MvxDBProvider.DB_STRATEGY == 2) {
            activeTrans = false;
            KQLOG.D("Explicit transactions cannot be enabled for RLA");
        }
        KQLOG.D("Transactor explicit transactions are " + (activeTrans ? "enabled" : "disabled") + ".");
        if (activeTrans) {
            String[] dtrans = mdir.getParameterList("Transaction", p_disabled, null);
            for (int i = 0; dtrans != null && i < dtrans.length; i++) {
                disabledTrans.add(dtrans[i]);
                KQLOG.D("Explicit transaction " + dtrans[i] + " is disabled");
            }
        }
    }

    /**
     * Cuts the class name from getProgramClassName after its last dot, e.g. "mvx.app.pgm.ABC100"
     * gives "ABC100"; a name without a dot is used whole.
     */
    public String getProgramName() {
        if (pgmName == null) {
            String cn = getProgramClassName();
            int cp = cn.lastIndexOf('.');
            if (cp > 0) {
                pgmName = cn.substring(cp + 1);
            }
            else {
                pgmName = cn;
            }
        }
        return pgmName;
    }

    /**
     * getClass() returns the runtime subclass, so each program reports its own class rather than
     * MvxEnv.
     */
    public String getProgramClassName() {
        if (pgmClassName == null) {
            pgmClassName = getClass().getName();
        }
        return pgmClassName;
    }

    /**
     * Delegates to the session transactor, so session must already be set.
     */
    protected void dumpTransactionCache() {
        session.transactor.dumpTransactionCache();
    }

    /**
     * The four shorter overloads all forward to the five-argument version, defaulting to no
     * retries, throwing on failure and using the transaction name as display name.
     */
    protected final int executeTransaction(String trans) { // No retries
        return executeTransaction(trans, 0, 0, false, null);
    }

    protected final int executeTransaction(String trans, boolean returnOnFailure) { // No retries
        return executeTransaction(trans, 0, 0, returnOnFailure, null);
    }

    protected final int executeTransaction(String trans, int deadlockRetryCount, int timeoutRetryCount) {
        return executeTransaction(trans, deadlockRetryCount, timeoutRetryCount, false, null);
    }

    protected final int executeTransaction(String trans, int deadlockRetryCount, int timeoutRetryCount, boolean
                                           returnOnFailure) {
        return executeTransaction(trans, deadlockRetryCount, timeoutRetryCount, returnOnFailure, null);
    }

    /**
     * Runs transaction_<trans>() and returns TRANSACTION_OK, TRANSACTION_ABORT after
     * abortTransaction, or TRANSACTION_TIMEOUT or TRANSACTION_DEADLOCK when retries run out and
     * returnOnFailure is true; otherwise exhausted retries rethrow the TransactionException. Only
     * the outermost frame of the owning program begins, retries and commits; nested frames add
     * checkpoints and pass failures up.
     */
    protected final int executeTransaction(String trans, int deadlockRetryCount, int timeoutRetryCount, boolean
                                           returnOnFailure, String displayName) {
        // Per-call switch: handling is off when disabled globally or when this name is in the
        // disable list, and the body then runs without begin, checkpoint or commit.
        boolean activeTrans = this.activeTrans && !disabledTrans.contains(trans);
        // Get transaction handler
        if(KQLOG.debF)
            KQLOG.D("EXECUTE " + trans + " (TRANSACTION " + (activeTrans ? "ENABLED" : "DISABLED") + ")");
        Method method = null, initMethod = null;
        // For trans "UPD" the methods looked up are transaction_UPD and transaction_init_UPD;
        // getMethod finds only public methods, here with no parameters.
        String methodName = "transaction_" + trans;
        String initMethodName = "transaction_init_" + trans;
        Class[] args = new Class[0];
        Class c = this.getClass();
        try {
            method = c.getMethod(methodName, args);
            initMethod = c.getMethod(initMethodName, args);
        }
        catch (NoSuchMethodException e) {
            // A missing main method is fatal; a missing init method also lands here but is
            // tolerated, leaving initMethod null so no init step runs.
            if (method == null) {
                throw new RuntimeException(FNDMessage.FND0096(trans, methodName));
            }
        }
        // Execute transaction
        boolean retry = false;
        // Each retry repeats the init method and the transaction body from the start.
        do {
            if (retry) {
            	KQLOG.D("EXECUTE " + trans + " (AUTO RETRY)");
            }
            TransactionException te = null;
            try {
                // The init step runs before the begin or checkpoint below.
                if (initMethod != null) {
                    initMethod.invoke(this, args);
                }
                if (activeTrans) {
                    // No owner yet: this program becomes the owner at nesting level 0, the job
                    // status is saved so a retry can reload it, and the transactor is begun, or
                    // restarted when this attempt is a retry.
                    if (session.ongoingTransaction == null) {
                        session.ongoingTransaction = this;
                        session.transNestingLevel = 0;
                        MvxJob.currentMvxJob().setStatusSavePoint();
                        if(retry) {
                            restartTransaction();
                        }
                        else {
                            // Priority 2 for Batch programs and 1 for others; the display name
                            // falls back to the transaction name.
                            startTransaction(this instanceof Batch ? 2 : 1, displayName == null ? trans : displayName);
                        }
                    }
                    else {
                        // Already inside a transaction: mark a checkpoint that an abort can roll
                        // back to; a re-entry by the owning program raises the nesting level so
                        // transactionStartedHere can tell the outermost frame apart.
                        session.transactor.addCheckpoint();
                        if (session.ongoingTransaction == this) {
                            session.transNestingLevel++;
                        }
                    }
                }
                method.invoke(this, args);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(FNDMessage.FND0097(trans));
            }
            catch (InvocationTargetException e) {
                // Exceptions from the reflected method arrive wrapped; only TransactionException
                // is kept for handling, runtime exceptions and errors pass through unchanged, and
                // other checked exceptions are wrapped in a RuntimeException.
                Throwable t = e.getTargetException();
                if (t instanceof TransactionException) {
                    te = (TransactionException)t;
                }
                else if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                else if (t instanceof Error) {
                    throw (Error)t;
                }
                else {
                    throw new RuntimeException(FNDMessage.FND0098(), t);
                }
            }
            catch (TransactionException t) {
                // A TransactionException caught directly, not through reflection, comes from the
                // transactor calls made inside the try.
                te = t;
            }
            retry = false;
            if (te != null) {
                // Status 6 is what abortTransaction throws; it is never retried and yields
                // TRANSACTION_ABORT without an exception.
                if (te.status == 6) {
                	if (activeTrans) {
                		// At a nested level or under a different owner, roll back only to the last
                		// checkpoint and undo one nesting step; the owner at level 0 resets the
                		// whole transactor and gives up ownership.
                		if (session.transNestingLevel > 0 || session.ongoingTransaction != this) {
                			session.transactor.restoreCheckpoint();
                			if (session.ongoingTransaction == this && session.transNestingLevel > 0) {
                				session.transNestingLevel--;
                			}
                		}
                		else {
                			session.transactor.reset();
                			session.ongoingTransaction = null;
                		}
                	}
                    // abortMSGID and abortMSGDTA still hold what abortTransaction stored before
                    // throwing.
                    logTransactionAbort(trans, abortMSGID, abortMSGDTA);
                    return TRANSACTION_ABORT;
                }
                // Timeout and deadlock failures are retried only by the frame that started the
                // transaction; inner frames restore the session call level and rethrow, so the
                // exception reaches the outer executeTransaction through its reflective call.
                // transactionStartedHere also lowers the nesting level when it answers false for
                // the owner.
                if (!activeTrans || !transactionStartedHere()) {
                    session.restoreCallLevel();
                    throw te;
                }
                retry = true;
                // Dropping ownership makes the next attempt take the outermost branch above and
                // call restartTransaction.
                session.ongoingTransaction = null;
                // Status 2 is handled as a timeout; every other non-abort status is handled as a
                // deadlock.
                if (te.status == 2) {
                    // The post-decrement allows exactly the given number of retries: with 2 the
                    // checks see 2 and then 1 and pass, then 0 and fail, so the body runs three
                    // times. RETRY_FOREVER is tested first and never counts down, and
                    // setStatusLoadPoint restores the job status saved before the attempt.
                    if (timeoutRetryCount == RETRY_FOREVER || timeoutRetryCount-- != 0) {
                        MvxJob.currentMvxJob().setStatusLoadPoint();
                    }
                    else {
                    	KQLOG.D("EXECUTE " + trans + " FAILED (TIMEOUT)");
                        // Returns a code instead of throwing when the caller asked for it,
                        // reloading the saved job status first.
                        if (returnOnFailure) {
                            MvxJob.currentMvxJob().setStatusLoadPoint();
                                return TRANSACTION_TIMEOUT;
                            }
                        else {
                            throw te;
                        }
                    }
                }
                else {
                    // Same counting as for timeouts, applied to deadlockRetryCount.
                    if (deadlockRetryCount == RETRY_FOREVER || deadlockRetryCount-- != 0) {
                        MvxJob.currentMvxJob().setStatusLoadPoint();
                    }
                    else {
                    	KQLOG.D("EXECUTE " + trans + " FAILED (DEADLOCK VICTIM)");
                        if (returnOnFailure) {
                            MvxJob.currentMvxJob().setStatusLoadPoint();
                            return TRANSACTION_DEADLOCK;
                        }
                        else {
                            throw te;
                        }
                    }
                }
            }
        } while (retry);
        // Only the owner at nesting level 0 commits and releases ownership; a nested owner frame
        // merely decrements the level inside transactionStartedHere.
        if (activeTrans && transactionStartedHere()) {
            commitTransaction();
            session.ongoingTransaction = null;
        }
        if(KQLOG.debF)
            KQLOG.D("EXECUTE " + trans + " OK");
        return TRANSACTION_OK;
    }

    /**
     * Hook called after an abort with the stored message id and data; empty here.
     */
    protected void logTransactionAbort(String trans, String MSGID, String MSGDTA) {}

    protected String getTransactionAbortMessage() {
        return abortMSGID;
    }

    protected String getTransactionAbortMessageData() {
        return abortMSGDTA;
    }

    /**
     * Written by abortTransaction just before it throws and read back after executeTransaction
     * returns TRANSACTION_ABORT.
     */
    private String abortMSGID, abortMSGDTA;

    /**
     * Requires an open transaction when explicit transactions are enabled globally and fails with
     * a RuntimeException otherwise; in every case it stores the message and throws a status-6
     * TransactionException, which executeTransaction turns into TRANSACTION_ABORT, so it never
     * returns normally.
     */
    protected void abortTransaction(String MSGID, String MSGDTA) {
        if (activeTrans && session.ongoingTransaction == null) {
            throw new RuntimeException(FNDMessage.FND0099());
        }
        abortMSGID = MSGID;
        abortMSGDTA = MSGDTA;
        throw new TransactionException(FNDMessage.FND0100(), 6);
    }

    protected void abortTransaction() {
        abortTransaction(null, null);
    }

    /**
     * True only for the owner at nesting level 0; for the owner at a deeper level it decrements
     * transNestingLevel as a side effect, so it must be called once per frame exit.
     */
    private boolean transactionStartedHere() {
        if (session.ongoingTransaction == this) {
            if (session.transNestingLevel == 0) {
                return true;
            }
            session.transNestingLevel--;
        }
        return false;
    }

    private void restartTransaction() {
        session.transactor.restartTransaction();
    }

    private void startTransaction(int prio, String name) {
        session.transactor.beginTransaction(prio, name);
    }

    private void commitTransaction() {
        session.transactor.endTransaction();
    }

    /**
     * Holds aggregate results for one column: the string constructor fills minString, maxString
     * and count and leaves the numeric fields at 0, while the numeric constructor leaves the
     * strings null.
     */
    public static class ColumnAggregator {
        public long count;
        public String minString, maxString;
        public double min, max, avg, sum;

        public ColumnAggregator(String min, String max, long count) {
            minString = min;
            maxString = max;
            this.count = count;
        }

        public ColumnAggregator(double min, double max, long count, double sum, double avg) {
            this.min = min;
            this.max = max;
            this.avg = avg;
            this.sum = sum;
            this.count = count;
        }
    }

    /**
     * Init hooks, empty here; runProgram calls initDSP, then initCommonMDB, initWW and initMDB,
     * then initOUT after the parameters are unpacked.
     */
    public void initCommonMDB() {};

    /**
     * Runs one program invocation on the given session; params, when not null, are unpacked before
     * movexMain and written back afterwards. The steps run in sequence without a finally block, so
     * an exception skips the later steps, including restoreCallLevel.
     */
    public void runProgram(MvxSession session, Object params) {
        // Pool of the display connection before this call, put back at the end when a display was
        // attached.
        MvxPool prevPool = null;
        // Profile / trace support
        session.setCurPgm(this);
        // Register program in call stack
        session.newCallLevel();

        // Change to program context (aka switch context)
        session.openDBAccess.initDBForPGM(getProgramName());

        // Initialize LDAZZ
        this.LDAZZ = session.ZZ;
        // These are references to the session's own objects, so changes a program makes to them
        // are seen through the session.
        this.LDAZD = session.ZD;

        // Initiera standard-datastrukturer
        DSJNU.move(session.DSJNU);
        // Copied from session.DSJNU, the session's current program name, the thread's uid,
        // session.DSJNA, movexDate and movexTime; the current thread must be an MvxThread or the
        // cast fails.
        DSPGM.moveLeftPad(session.getCurrentPgmName());
        DSUSS.moveLeftPad(((MvxThread)Thread.currentThread()).getUid());
        DSJNA.moveLeftPad(session.DSJNA);
        DSPRD.move(movexDate());
        DSPRT.move(movexTime());
        // Set only now, so the init hooks below can use this.session while the lines above used
        // the parameter.
        this.session = session;

        // Lägg på DSP interface
        initDSP();
        // A display is attached only when getDSP returns one and the session has a blcomm; prep
        // runs once per session, guarded by preparedDSP.
        SDSP = getDSP();
        if (session.blcomm == null) {
            SDSP = null;
        }
        if (SDSP != null) {
            prevPool = session.blcomm.getPool();
            SDSP.initDSP(session.blcomm);
            if (!session.preparedDSP) {
                session.preparedDSP = true;
                SDSP.prep();
            }
        }
        bDspDone = true;

        // Lägg på MDB interfaces
        initCommonMDB();
        // Database hooks, followed by join-file allocation for the MDBs gathered so far.
        initWW();
        initMDB();
        // Allokera filer
        jmdbp.initJoinFiles();

        // Vid start av program: Kopiera parametrar till parameterdatastruktur(er)
        DSNPP.move(0);
        if (params != null) {
            if (params instanceof MvxRecord) {
                DSNPP.move(((MvxRecord)params).getNrOfFields());
            }
            if (MvxJob.STAT) {
                MvxJob.currentMvxJob().setStatus("PGM", "PARAM ENTRY");
            }
            try {
                unpackEntryParams(params);
            }
            catch (Throwable t) {
                // Failures while unpacking are rethrown naming the calling program, taken one
                // level back in the call stack, and this program.
                throw new RuntimeException(FNDMessage.FND0129(MvxSession.getProgramName(session.getCallStackBacktrace(1)), getProgramName()), t);
            }
            if (MvxJob.STAT) {
                MvxJob.currentMvxJob().resetStatus();
            }
        }

        // Lägg på OUT interfaces
        initOUT();
        SOUT = getOUT();
        if (SOUT != null) {
            SOUT.initOUT();
        }

        // Program body; everything after it runs only if it returns normally.
        movexMain();
        if (MvxJob.currentMvxJob().isProfiling(0)) {
            MvxJob.currentMvxJob().setStatusCounter(2, getRefCount());
        }
        // Memory profiling measures the serialized state size once: if no size is recorded yet,
        // saveState runs and its length is stored; a failure leaves memSize at -1 and nothing is
        // stored.
        if (MvxJob.currentMvxJob().isProfiling(1)) {
            int memSize = -1;
            memSize = MvxJob.currentMvxJob().getStatusCounter(1);
            if (memSize <= 0) {
                if(MvxJob.STAT) {
                    MvxJob.currentMvxJob().setStatus("MEM", session.getCurrentPgmName());
                }
                try {
                    byte[] size = saveState();
                    memSize = size.length;
                } catch (Exception ex) {
                    KQLOG.E("MvxEnv.runProgram() - Failed to save state: " + ex);
                }
                if (MvxJob.STAT) {
                    MvxJob.currentMvxJob().resetStatus();
                }
            }
            if (memSize > 0) {
                MvxJob.currentMvxJob().setStatusCounter(1, memSize);
            }
        }
        // At call level 1 the top program is finishing: RamDbTable data for this job and thread is
        // cleared, and a pending message, if any, is shown through MNS920 when a display exists,
        // with exceptions from that display discarded.
        if (session.getCallLevel() == 1) {
            // Klar med toppnivå-RPG. Rensa ut rowmap.
            String msgid = session.pgmq.getMSGID("*");
            RamDbTable.clearData(session.DSJNU, MvxThread.currentMvxThread().getThreadId()); // Rensa allt i jobbet
            if (SDSP != null) {
                if (msgid != null && msgid.length() > 0) {
                    cPXMNS920 PXMNS920 = new cPXMNS920((MvxCoreFunc)this);
                    PXMNS920.PXMID1.moveLeft(msgid);
                    PXMNS920.PXMDA1.moveLeft(getProgramName());
                    PXMNS920.PXCNFM = '1';
                    try {
                        PXMNS920.MNS920();
                    } catch(Exception e) {
                    }
                }
            }
        }

        // Output files are closed here if the program left them open; freeResources also closes
        // them.
        if (SOUT != null) { // Stäng utskriftsfiler om inte redan gjort
            SOUT.closeAll();
        }

        // Kopiera parameterdatastruktur(er) om procedur-anrop
        if (params != null) {
            // Writes parameter values back into the caller's object.
            if (MvxJob.STAT) {
                MvxJob.currentMvxJob().setStatus("PGM", "PARAM RETURN");
            }
            returnEntryParams(params);
            if (MvxJob.STAT) {
                MvxJob.currentMvxJob().resetStatus();
            }
        }
        // Restores the pool saved at the start; skipped when no display was attached, matching the
        // condition under which prevPool was read.
        if (SDSP != null) {
            session.blcomm.setPool(prevPool);
        }
        // Pairs with the newCallLevel at the start.
        session.restoreCallLevel();
    }

    /**
     * True from the point runProgram has passed display setup until clearInstance.
     */
    public boolean isDspDone() {
        return bDspDone;
    }

    /**
     * Returns DSNPP, the number of parameters passed to the program.
     * @return DSNPP as int
     */
    public int getDSNPP() {
        return DSNPP.getInt();
    }

    /**
     * Entry without parameters: DSNPP stays 0 and the unpack and return hooks are not called.
     */
    public void runProgram(MvxSession session) {
        runProgram(session, null);
    }

    public void initWW() {};

    public void initMDB() {};

    public void initDSP() {};

    public void initOUT() {};

    /**
     * Calls another program through the session with this program's display and name as caller;
     * the lock-count check and the indicator 92 update happen in call.
     */
    public boolean apCall(String pgm, Object params) {
        return call(pgm, params, SDSP, getProgramName());
    }

    public boolean apCall(String pgm) {
        return call(pgm, null, SDSP, getProgramName());
    }

    public boolean apCall(MvxString pgm, Object params) {
        return call(pgm.toStringRTrim(), params, SDSP, getProgramName());
    }

    public boolean apCall(MvxString pgm) {
        return call(pgm.toStringRTrim(), null, SDSP, getProgramName());
    }

    /**
     * Compares the transactor lock count before and after session.callEx; if the callee changed
     * it, a RuntimeException is thrown unless the name matches isRTProgram. Otherwise the session
     * call error is passed to setIN(92, ...).
     */
    private boolean call(String pgm, Object params, GenericDSP SDSP, String caller) {
    	int lockcounter = session.transactor.getLockCount();
        boolean mismatchCheck = !isRTProgram(pgm.trim());
        boolean b = session.callEx(pgm, params, SDSP, caller, true, true, null);
        if(mismatchCheck && lockcounter != session.transactor.getLockCount()) {
        	KQLOG.E("MvxEnv.call: Transaction lockcounter mismatch! (lc = " + lockcounter + " when calling " + pgm + " and lc = " + session.transactor.getLockCount() + " when returning to " + caller + ")");
        	throw new RuntimeException(FNDMessage.FND0101(lockcounter, pgm, session.transactor.getLockCount(), caller));
        }
        // setIN is empty here, so this takes effect only where a program overrides setIN.
        setIN(92, session.getCallError());
        return b;
    }

    /**
     * Recognises names longer than 8 characters ending in "RT" with a digit just before it, e.g.
     * "ABCD123RT" (9 characters, '3' at index 6) matches while "ABC123RT" (8 characters) does not;
     * callers pass the trimmed name.
     */
    private boolean isRTProgram(String pgm) {
    	int length = pgm.length();
    	if(length > 8 && Character.isDigit(pgm.charAt(length - 3)) && pgm.endsWith("RT")) {
    		return true;
    	}
    	return false;
    }

    public void setIN(int nr, boolean t) {
    }

    /**
     * Differs from apCall only in passing false as the sixth argument to callEx and in not
     * updating indicator 92; the lock check is the same.
     */
    public boolean resCall(String pgm) {
        return resCall(pgm, null, SDSP, getProgramName());
    }

    /**
     * pgm is already a String, so toString returns it unchanged.
     */
    public boolean resCall(String pgm, Object params) {
        return resCall(pgm.toString(), params, SDSP, getProgramName());
    }

    public boolean resCall(MvxString pgm) {
        return resCall(pgm.toStringRTrim(), null, SDSP, getProgramName());
    }

    public boolean resCall(MvxString pgm, Object params) {
        return resCall(pgm.toStringRTrim(), params, SDSP, getProgramName());
    }

    private boolean resCall(String pgm, Object params, GenericDSP SDSP, String caller) {
    	int lockcounter = session.transactor.getLockCount();
        boolean mismatchCheck = !isRTProgram(pgm.trim());
        boolean b = session.callEx(pgm, params, SDSP, caller, true, false, null);
        if(mismatchCheck && lockcounter != session.transactor.getLockCount()) {
        	KQLOG.E("MvxEnv.call: Transaction lockcounter mismatch! (lc = " + lockcounter + " when calling " + pgm + " and lc = " + session.transactor.getLockCount() + " when returning to " + caller + ")");
        	throw new RuntimeException(FNDMessage.FND0101(lockcounter, pgm, session.transactor.getLockCount(), caller));
        }
        return b;
    }

    /**
     * Fetches the MDB from the session, stamps it with this program's simple class name if no
     * caller is recorded yet, passes it to insertJoinMDB on every call, and points it at this
     * session.
     */
    public GenericMDB getMDB(String name) {
        GenericMDB mdb = session.getMDB(name, null);
        if (mdb.callerPgm == null) {
            String c = getClass().getName();
            mdb.callerPgm = c.substring(c.lastIndexOf('.') + 1);
        }
        jmdbp.insertJoinMDB(mdb, name);
        mdb.session = session;
        return mdb;
    }

    /**
     * Same as getMDB(name) but hands db to the session, and the session's result replaces it.
     */
    public GenericMDB getMDB(String name, GenericMDB db) {
        db = session.getMDB(name, db);
        if (db.callerPgm == null) {
            String c = getClass().getName();
            db.callerPgm = c.substring(c.lastIndexOf('.') + 1);
        }
        jmdbp.insertJoinMDB(db, name);
        db.session = session;
        return db;
    }

    public void cacheMDB(String mdb) {
        session.cacheMDB(mdb);
    }

    /**
     * Walks the whole session call stack and matches program names exactly, so case and padding
     * must agree; pgm must not be null.
     */
    public boolean existsInCallStack(String pgm) {
        Enumeration e = session.getCallStack();
        Object o;
        String pgmName;
        while (e.hasMoreElements()) {
            o = e.nextElement();
            pgmName = session.getProgramName(o);
            if (pgm.equals(pgmName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes output first, logging any failure, then frees whatever getVarList reports and empties
     * the shared vars vector for the next use.
     */
    public void freeResources() {
        if (SOUT != null) {
            try {
                SOUT.closeAll();
            } catch (Throwable t) {
                KQLOG.EX(FNDMessage.FND0139(), t);
            }
        }
        getVarList(vars);
        freeResources(vars);
        vars.removeAllElements();
    }

    public void freeResources(Vector v) {
        freeRes(v, 0);
    }

    /**
     * Walks v from its end down to beginIndex: MDBs are freed and each CPY appends its own
     * variables to vars2. If any were appended, the recursive call handles only that new tail,
     * starting at the size vars2 had on entry, so nested CPYs are reached level by level; vars2 is
     * emptied afterwards. Any exception is printed and ends the walk.
     */
    private void freeRes(Vector v, int beginIndex) {
        int length, vars2Length;
        Object o;
        try {
            boolean bCpyClean = false;
            vars2Length = vars2.size();
            for (length = v.size() - 1; length >= beginIndex; length--) {
                o = v.elementAt(length);
                // The identity comparison with passedParams leaves the caller's parameter object
                // untouched.
                if (o != null && o != passedParams) { // Don't free passed params!!
                    if (o instanceof GenericMDB) {
                        ((GenericMDB)o).freeResources();
                    } else if (o instanceof GenericCPY) {
                        ((GenericCPY)o).getVarList(vars2);
                        if (vars2.size() > vars2Length) {
                            bCpyClean = true;
                        }
                    }
                }
            }
            if (bCpyClean) {
                freeRes(vars2, vars2Length);
                vars2.removeAllElements();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the instance to a reusable state: listed variables and the DS fields are cleared and
     * the three flags reset, while the session reference is kept.
     */
    public void clearInstance() {
        clearVarList();
        DSJNU.clear();
        DSNPP.clear();
        DSPRT.clear();
        DSPGM.clear();
        DSJNA.clear();
        DSPRD.clear();
        DSUSS.clear();
        flgEXIT = false;
        INLR = false;
        bDspDone = false;
    }

    /**
     * After this, any method that reaches session or jmdbp fails with a NullPointerException.
     */
    public void destruct() {
        session = null;
        jmdbp = null;
    }

    public void finalCleanup() {
    }

    /**
     * Compared by identity, not equals, in clearVarList and freeRes.
     */
    private Object passedParams;

    public void setPassedParams(Object o) {
        passedParams = o;
    }

    /**
     * Same pattern as freeResources: fill vars through getVarList, process it, then empty it.
     */
    public void clearVarList() {
        getVarList(vars);
        clearVarList(vars);
        vars.removeAllElements();
    }

    /**
     * Clears each listed variable from the end of v backwards, choosing by type in the order
     * below, and only the first matching branch runs. A failure on one variable is logged and the
     * loop goes on; strings, records, FieldSelection and Expression objects are left as they are.
     */
    public void clearVarList(Vector v) {
        int length, i;
        Object o;
        try {
            for (length = v.size() - 1; length >= 0; length--) {
                o = v.elementAt(length);
                try {
                    if (o == null) {
                        continue;
                    }
                    if (o == passedParams) {
                        continue; // Don't clear passed params
                    }
                    if (o instanceof String) {
                        continue; // Leave strings alone
                    }
                    // Object wrappers are cleared through their own clear; primitive arrays are
                    // zeroed element by element, and two-level arrays skip null rows.
                    if (o instanceof MvxString) {
                        ((MvxString)o).clear();
                    } else if (o instanceof MvxStruct) {
                        ((MvxStruct)o).clear();
                    } else if (o instanceof MvxString[]) {
                        MvxString[] ol = (MvxString[])o;
                        for (i = 0; i < ol.length; i++) {
                            if (ol[i] != null) {
                                ol[i].clear();
                            }
                        }
                    } else if (o instanceof int[]) {
                        int[] ol = (int[])o;
                        for (i = 0; i < ol.length; i++) {
                            ol[i] = 0;
                        }
                    } else if (o instanceof char[]) {
                        char[] ol = (char[])o;
                        for (i = 0; i < ol.length; i++) {
                            ol[i] = (char)0;
                        }
                    } else if (o instanceof long[]) {
                        long[] ol = (long[])o;
                        for (i = 0; i < ol.length; i++) {
                            ol[i] = 0;
                        }
                    } else if (o instanceof double[]) {
                        double[] ol = (double[])o;
                        for (i = 0; i < ol.length; i++) {
                            ol[i] = 0;
                        }
                    } else if (o instanceof int[][]) {
                        int j;
                        int[][] ol = (int[][])o;
                        int[] oll;
                        for (i = 0; i < ol.length; i++) {
                            oll = ol[i];
                            if (oll != null) {
                                for (j = 0; j < oll.length; j++) {
                                    oll[j] = 0;
                                }
                            }
                        }
                    } else if (o instanceof char[][]) {
                        int j;
                        char[][] ol = (char[][])o;
                        char[] oll;
                        for (i = 0; i < ol.length; i++) {
                            oll = ol[i];
                            if (oll != null) {
                                for (j = 0; j < oll.length; j++) {
                                    oll[j] = (char)0;
                                }
                            }
                        }
                    } else if (o instanceof long[][]) {
                        int j;
                        long[][] ol = (long[][])o;
                        long[] oll;
                        for (i = 0; i < ol.length; i++) {
                            oll = ol[i];
                            if (oll != null) {
                                for (j = 0; j < oll.length; j++) {
                                    oll[j] = 0l;
                                }
                            }
                        }
                    } else if (o instanceof double[][]) {
                        int j;
                        double[][] ol = (double[][])o;
                        double[] oll;
                        for (i = 0; i < ol.length; i++) {
                            oll = ol[i];
                            if (oll != null) {
                                for (j = 0; j < oll.length; j++) {
                                    oll[j] = 0.0;
                                }
                            }
                        }
                    } else if (o instanceof MvxString[][]) {
                        int j;
                        MvxString[][] ol = (MvxString[][])o;
                        MvxString[] oll;
                        for (i = 0; i < ol.length; i++) {
                            oll = ol[i];
                            if (oll != null) {
                                for (j = 0; j < oll.length; j++) {
                                    if (oll[j] != null) {
                                        oll[j].clear();
                                    }
                                }
                            }
                        }
                    } else if (o instanceof GenericMDB) {
                        ((GenericMDB)o).clear();
                    } else if (o instanceof GenericOUT) {
                        ((GenericOUT)o).clear();
                    } else if (o instanceof GenericDSP) {
                        ((GenericDSP)o).clear();
                    } else if (o instanceof GenericParm) {
                        ((GenericParm)o).clear();
                    } else if (o instanceof GenericCPY) {
                        ((GenericCPY)o).clear();
                        // After the CPY itself is cleared, its variable list is collected into a
                        // fresh vector and cleared recursively, so nested CPY contents are reset
                        // too.
                        Vector v2 = new Vector();
                        ((GenericCPY)o).getVarList(v2);
                        clearVarList(v2);
                    } else if (o instanceof MvxRecord) {
                        continue; // Don't clear records
                    }
                    else if (o instanceof Map) {
                    	// Collections are emptied, and their size is logged at debug level first.
                    	Map vvv = (Map)o;
                        KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + getClass() + " size: " + vvv.size());
                    	vvv.clear();
                    }
                    else if (o instanceof List) {
                    	List vvv = (List)o;
                        KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + getClass() + " size: " + vvv.size());
                    	vvv.clear();
                    }
                    else if (o instanceof MvxHashtable) {
						MvxHashtable vvv = (MvxHashtable)o;
						KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + getClass() + " size: " + vvv.size());
						vvv.clear();
                    }
                    else if (o instanceof MvxVector) {
						MvxVector vvv = (MvxVector)o;
						KQLOG.D("MvxEnv.clearVarList: found: " + o.getClass() + " in " + getClass() + " size: " + vvv.size());
						vvv.clear();
                    }
                    else if (o instanceof IClearable) {
                    	((IClearable)o).clear();
                    }
                    else if (o instanceof FieldSelection) {
                        continue; // Give up on clearing these
                    }
                    else if (o instanceof Expression) {
                        continue; // Give up on clearing these
                    }
                    else {
                    	KQLOG.W("MvxEnv.clearVarList: Unhandled variable type found: " + o.getClass() + " in " + getClass());
                    }
                }
                catch(Throwable t) {
                    // o is not null here, because nulls were skipped before anything could throw.
                    KQLOG.W("MvxEnv.clearVarList: failed to clear variable of type " + o.getClass() + " in " + getClass());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This and the next two accessors delegate to the session, so session must be set.
     */
    public MvxString getBJNO() {
        return session.getBJNO();
    }

    public MvxString getBatchBJNO() {
        return session.getBatchBJNO();
    }

    public void setBatchBJNO(MvxString BJNO) {
        session.setBatchBJNO(BJNO);
    }

    /**
     * Adds nothing to v here; an override that adds the program's variables is what gives
     * clearVarList and freeResources anything to process.
     */
    public String getVarList(Vector v) {
        return "";
    }

    /**
     * Called by runProgram only when params is not null; this default just logs.
     */
    public void returnEntryParams(Object o) {
        if(KQLOG.debF)
            KQLOG.D("MvxEnv: called program not returning parameters.");
    }

    public void unpackEntryParams(Object o) {
        if(KQLOG.debF)
            KQLOG.D("MvxEnv: called program not receiving parameters.");
    }

    /**
     * Program body hook, called once per runProgram; empty here.
     */
    public void movexMain() {}

    /**
     * Sleeps the given milliseconds while showing a job status; an interrupt ends the sleep early
     * and is only logged, and a negative value makes Thread.sleep throw IllegalArgumentException.
     */
    public void DLYJOB(long milliSec) {
        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().setStatus("DLY", "SLEEP " + milliSec + " ms.");
        }
        try {
            Thread.sleep(milliSec);
        }
        catch (InterruptedException e) {
            KQLOG.D("DLYJOB: Interrupted");
        }
        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().resetStatus();
        }
    }

    public boolean CHKOBJ(String s1, String s2) {
        return session.CHKOBJ(s1, s2);
    }

    /**
     * True once the current MvxThread reports itself condemned.
     */
    public boolean mvxSHTDN() {
        return MvxThread.currentMvxThread().isCondemned();
    }

    public void outRecord(MvxStruct rData, String name) {
        session.outRecord(rData, name);
    }

    public void inRecord(MvxStruct rData, String name) {
        session.inRecord(rData, name);
    }

    /**
     * Status updates apply only when MvxJob.STAT is on; otherwise these methods do nothing.
     */
    public void setStatus(String status) {
        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().setStatus("PGM", status);
        }
    }

    public void setStatus(String type, String status) {
        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().setStatus(type, status);
        }
    }

    public void resetStatus() {
        if (MvxJob.STAT) {
            MvxJob.currentMvxJob().resetStatus();
        }
    }

    /**
     * Reused across saveState calls; reset discards the previous bytes while keeping the buffer.
     */
    private transient ByteArrayOutputStream bos;

    /**
     * Writes the object-stream header and the public field values through writeObjectState and
     * returns them as a new byte array.
     */
    public byte[] saveState() throws IOException {
        if (bos == null) {
            bos = new ByteArrayOutputStream();
        }
        else {
            bos.reset();
        }
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        writeObjectState(oos);
        return bos.toByteArray();
    }

    /**
     * Expects bytes from saveState of the same class, because fields are read back in getFields
     * order and the stream holds values only, not field names.
     */
    public void restoreState(byte[] inBytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(inBytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        readObjectState(ois);
    }

    /**
     * Leaving this empty means default serialization writes none of MvxEnv's own fields.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException  {
    }

    /**
     * Reads nothing, matching the empty writeObject.
     */
    private void readObject(ObjectInputStream ois) throws IOException  {
        if(KQLOG.debF)
            KQLOG.D("MvxEnv dummy readObject called");
    }

    /**
     * Writes, in getFields order, the value of every public field (inherited ones included) that
     * is non-static, non-transient, non-final and currently holds a Serializable value; null
     * fields are skipped because instanceof is false for null. ISerializable values also store
     * extra state in ssList under the field name, outside the stream.
     */
    public void writeObjectState(ObjectOutputStream oos) throws IOException  {
        // Vi skriver ut hela tillståndet
        // Retrieve list of member variables
        Object o;
        Class cl = this.getClass();
        Field[] fList = null;
        String err;
        int i;

        try {
            fList = cl.getFields();
            i = 0;
        }
        catch (NoClassDefFoundError ex) {
            KQLOG.E("No fields in class " + cl.getName() + " " + ex.toString());
            throw new IOException(FNDMessage.FND0102(cl.getName(), ex.toString()));
        }
        try {
            // Varje variabel i klassen
            for(i = 0; i < fList.length; i++) {
                o = fList[i].get(this);
                int mod = fList[i].getModifiers();
                if((mod & (Modifier.STATIC)) == 0 &&
                   (mod & (Modifier.TRANSIENT)) == 0 &&
                   (mod & (Modifier.FINAL)) == 0 &&
                   (mod & (Modifier.FINAL)) == 0 &&
                   o instanceof Serializable) {
                    try {
                        // Write member variable to stream
                        oos.writeObject(o);
                        // Call if ISerializer
                        if(o instanceof ISerializable) {
                            ssList.put(fList[i].getName(), ((ISerializable)o).getSaveState());
                        }
                    }
                    catch (NotSerializableException ex) {
                        // A field that cannot be serialized is logged, and the loop continues with
                        // the next field.
                        err = "Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" +
                            ex.toString();
                        KQLOG.E(err);
                    }
                }
            }
        }
        catch (IllegalAccessException ex) {
            KQLOG.E("No serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" + ex.toString());
            throw new IOException(FNDMessage.FND0103(fList[i].getName(), cl.getName(), ex.toString()));
        }
    }

    /**
     * Extra ISerializable state keyed by field name, held in this instance only and not in the
     * byte stream.
     */
    Hashtable ssList = new Hashtable(100);
    /**
     * Reference counts per class name, shared by all instances and guarded by synchronizing on the
     * table itself.
     */
    static MvxIntHashtable refTable = new MvxIntHashtable();

    /**
     * Mirrors writeObjectState: a field is read only if its current value is Serializable, so the
     * fields' current null and Serializable pattern must match the one at write time, or later
     * values are read into the wrong fields.
     */
    public void readObjectState(ObjectInputStream ois) throws IOException {
        // Vi läser in hela tillståndet
        // Retrieve list of member variables
        Class cl = this.getClass();
        Field[] fList = null;
        String err;
        int i;

        try {
            fList = cl.getFields();
            i = 0;
        }
        catch (NoClassDefFoundError ex) {
            KQLOG.E("No fields in class " + cl.getName() + " " + ex.toString());
            throw new IOException(FNDMessage.FND0102(cl.getName(), ex.toString()));
        }
        try {
            // Varje variabel i klassen
            for(i = 0; i < fList.length; i++) {
                int mod = fList[i].getModifiers();
                if((mod & (Modifier.STATIC)) == 0 &&
                   (mod & (Modifier.TRANSIENT)) == 0 &&
                   (mod & (Modifier.FINAL)) == 0 &&
                   (mod & (Modifier.FINAL)) == 0) {
                    // Retrieve value from member variable (use retrieved value as indicator if we should serialize it)
                    Object o = fList[i].get(this);
                    if(o instanceof Serializable) {
                        try {
                            // Read member variable from stream
                            Object or = ois.readObject();
                            // The stream value replaces the field's object; ISerializable state is
                            // then fetched from ssList by field name, with the test made on the
                            // old value's type.
                            fList[i].set(this, or);
                            // Call if ISerializer
                            if(o instanceof ISerializable) {
                                ((ISerializable)or).setSaveState(ssList.get(fList[i].getName()));
                            }
                        }
                        catch (NotSerializableException ex) {
                            err = "Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" +
                                ex.toString();
                            KQLOG.E(err);
                        }
                    }
                }
            }
        }
        catch (IllegalAccessException ex) {
            KQLOG.E("Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" + ex.toString());
            throw new IOException(FNDMessage.FND0104(fList[i].getName(), cl.getName(), ex.toString()));
        }
        catch (ClassNotFoundException ex) {
            KQLOG.E("Non serializable field " + fList[i].getName() + " in class " + cl.getName() + ":" + ex.toString());
            throw new IOException(FNDMessage.FND0104(fList[i].getName(), cl.getName(), ex.toString()));
        }
    }

    /**
     * Prints the object's public non-static, non-final fields grouped into sections: plain values
     * first, then indicators IN01 to IN99 as 0 or 1, then data structures, local data areas,
     * parameter lists, CPY objects, the display and the MDBs.
     */
    public void dumpVars(PrintWriter pw) {
        Class cl = this.getClass();
        pw.println("Variable dump for " + cl.toString());
        pw.println("--------------------Member variables:");
        Field[] fList = null;
        try {
            fList = cl.getFields();
        }
        catch (NoClassDefFoundError ex) {
            pw.println("Could not get fields: " + ex.toString());
        }
        if(fList == null)
            return;

        int j, i;

        // Slots 0 to 98 hold IN01 to IN99; indicators without a matching field print 0.
        int[] indicators = new int[99];
        Vector mdbs = new Vector(), dsp = new Vector(), plist = new Vector(), cpysrc = new Vector(), ldas = new Vector(), ds = new Vector();

        for(j = 0; j < fList.length; j++) {
            String fName, fVal;
            Object o;
            try {
                int flags = fList[j].getModifiers();
                // Only public member variables (skip finals)
                if(Modifier.isFinal(flags) || Modifier.isStatic(flags))
                    continue;
                fName = fList[j].getName();
                // toString on a null field throws and the catch skips the field, so null fields
                // never appear.
                fVal = fList[j].get(this).toString();
                o = fList[j].get(this);
            }
            catch (Exception ex) {
                continue;
            }
            // Kolla indikatorer (booleans INxx)
            if(fName.length() == 4 && fName.startsWith("IN") && fName.charAt(2) >= '0' && fName.charAt(2) <= '9' &&
               fName.charAt(3) >= '0' && fName.charAt(3) <= '9') {
                int in = (fName.charAt(2) - '0') * 10 + (fName.charAt(3) - '0');
                indicators[in - 1] = 0;
                if(fVal.equals("true"))
                    indicators[in - 1] = 1;
            }
            else if(o instanceof cLDAZD || o instanceof cLDAZZ) {
                ldas.addElement(fName);
                ldas.addElement(o);
            }
            else if(o instanceof GenericCPY) {
                cpysrc.addElement(fName);
                cpysrc.addElement(o);
            }
            else if(o instanceof GenericParm) {
                plist.addElement(fName);
                plist.addElement(o);
            }
            else if(o instanceof GenericDSP && fName.equals("DSP")) {
                dsp.addElement(fName);
                dsp.addElement(o);
            }
            else if(o instanceof GenericMDB) {
                mdbs.addElement(fName);
                mdbs.addElement(o);
            }
            else if(o instanceof GenericDS) {
                ds.addElement(fName);
                ds.addElement(o);
            }
            else {
                // Anything not grouped above is printed at once, before the section headers below.
                printVar(o, ' ' + fName, fVal, pw);
            }
        }
        pw.println("--------------------Indicators:");
        pw.print(' ');
        // Six indicators per line, so the line breaks after i = 5 (IN06); the two digits are built
        // from the number, e.g. i = 41 prints "IN42".
        for(i = 0; i < 99; i++) {
            pw.print("IN");
            pw.print((char)((i + 1) / 10 + '0'));
            pw.print((char)((i + 1) % 10 + '0'));
            pw.print('=');
            pw.print(indicators[i]);
            pw.print("    ");
            if(i % 6 == 5) {
                pw.println();
                pw.print(' ');
            }
        }
        pw.println();
        pw.println("--------------------Datastructures:");
        String fName;
        Object o;
        // Each grouping vector holds name and object in alternating slots, so these loops step by
        // 2.
        for(i = 0; i < ds.size(); i += 2) {
            fName = (String)ds.elementAt(i);
            o = ds.elementAt(i + 1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
            printGetters(o, "  " + fName + ".", pw);
        }
        pw.println("--------------------LDA:");
        for(i = 0; i < ldas.size(); i += 2) {
            fName = (String)ldas.elementAt(i);
            o = ldas.elementAt(i + 1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
            printMemberVars(o, "  " + fName + ".", pw);
        }
        pw.println("--------------------Parameter lists:");
        for(i = 0; i < plist.size(); i += 2) {
            fName = (String)plist.elementAt(i);
            o = plist.elementAt(i + 1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
            printMemberVars(o, "  " + fName + ".", pw);
        }
        pw.println("--------------------Cpysrc:");
        for(i = 0; i < cpysrc.size(); i += 2) {
            fName = (String)cpysrc.elementAt(i);
            o = cpysrc.elementAt(i + 1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
            printMemberVars(o, "  " + fName + ".", pw);
        }
        pw.println("--------------------DSP interface:");
        for(i = 0; i < dsp.size(); i += 2) {
            fName = (String)dsp.elementAt(i);
            o = dsp.elementAt(i + 1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
            printMemberVars(o, "  " + fName + ".", pw);
        }
        pw.println("--------------------MDB interfaces:");
        for(i = 0; i < mdbs.size(); i += 2) {
            fName = (String)mdbs.elementAt(i);
            o = mdbs.elementAt(i + 1);
            pw.println(' ' + fName + " (from " + SysInfo.findClassFile(o.getClass().getName()) + ')');
            printMemberMethods(o, "  " + fName, pw);
        }
    }

    /**
     * Prints the results of public no-argument methods named "get" followed only by capitals or
     * digits, e.g. getITNO prints as name.ITNO, while getClass is skipped because of its lowercase
     * 'l'; methods that throw are skipped.
     */
    private static void printMemberMethods(Object o, String mdbName, PrintWriter pw) {
        mdbName += '.';
        Method[] methods = o.getClass().getMethods();
        for(int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            if(name.startsWith("get")) {
                int j = 3;
                for(j = 3; j < name.length(); j++) {
                    if(!(name.charAt(j) >= 'A' && name.charAt(j) <= 'Z') &&
                       !(name.charAt(j) >= '0' && name.charAt(j) <= '9')) {
                        break;
                    }
                }
                if(j == name.length()) {
                    Class[] parms = methods[i].getParameterTypes();
                    if(parms.length == 0) {
                        Object val = null;
                        try {
                            val = methods[i].invoke(o);
                        }
                        catch(Exception e) {
                            continue;
                        }
                        name = name.substring(3);
                        printVar(val, mdbName + name, String.valueOf(val), pw);
                    }
                }
            }
        }
    }

    /**
     * Prints public non-static, non-final fields of o; null fields and fields that fail to read
     * are skipped silently.
     */
    private static void printMemberVars(Object o, String namePrefix, PrintWriter pw) {
        String fName, fVal;
        Class c = o.getClass();
        Field[] fList = c.getFields();
        for(int j = 0; j < fList.length; j++) {
            int flags = fList[j].getModifiers();
            // Only public member variables (skip finals)
            if(Modifier.isFinal(flags) || Modifier.isStatic(flags))
                continue;
            try {
                fName = fList[j].getName();
                fVal = fList[j].get(o).toString();
                Object obj = fList[j].get(o);
                printVar(obj, namePrefix + fName, fVal, pw);
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Uses getDeclaredMethods, so only getters declared by o's own class are considered, not
     * inherited ones; getters that need arguments or return null throw inside the try and are
     * skipped.
     */
    private static void printGetters(Object o, String namePrefix, PrintWriter pw) {
        String fName, fVal;
        Class c = o.getClass();
        Method[] methods = c.getDeclaredMethods();
        for(int j = 0; j < methods.length; j++) {
            int flags = methods[j].getModifiers();
            // Only public non-static getters
            fName = methods[j].getName();
            if(fName.startsWith("get") && !Modifier.isStatic(flags) && Modifier.isPublic(flags)) {
                try {
                    Object obj = methods[j].invoke(o, (Object[])null);
                    fVal = obj.toString();
                    printVar(obj, namePrefix + fName.substring(3), fVal, pw);
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Formats one value by type: structures, sessions, join providers and displays print nothing,
     * arrays print their length and then one line per element, and anything else prints as
     * name=value.
     */
    private static void printVar(Object o, String fName, String fVal, PrintWriter pw) {
        if(o instanceof MvxStruct)
            return;
        else if(o instanceof MvxSession)
            return;
        else if(o instanceof JoinMDBProvider)
            return;
        else if(o instanceof GenericDSP)
            return;
        else if(o instanceof MvxString) {
            MvxString ms = (MvxString)o;
            pw.println(fName + "=" + ms.toStringRTrim());
        }
        else if(o instanceof MvxString[]) {
            MvxString[] ms = (MvxString[])o;
            pw.println(fName + '[' + ms.length + ']');
            for(int i = 0; i < ms.length; i++)
                pw.println(' ' + fName + '[' + i + "]=" + ms[i]);
        }
        else if(o instanceof int[]) {
            int[] ms = (int[])o;
            pw.println(fName + '[' + ms.length + ']');
            for(int i = 0; i < ms.length; i++)
                pw.println(' ' + fName + "[" + i + "]=" + ms[i]);
        }
        else if(o instanceof long[]) {
            long[] ms = (long[])o;
            pw.println(fName + '[' + ms.length + ']');
            for(int i = 0; i < ms.length; i++)
                pw.println(' ' + fName + "[" + i + "]=" + ms[i]);
        }
        else if(o instanceof double[]) {
            double[] ms = (double[])o;
            pw.println(fName + '[' + ms.length + ']');
            for(int i = 0; i < ms.length; i++)
                pw.println(' ' + fName + "[" + i + "]=" + ms[i]);
        }
        else if(o instanceof MvxRecord) {
            // Records print as hex of their trimmed bytes, or as empty when trimCopy returns null.
            byte[] b = ((MvxRecord)o).trimCopy();
            if(b == null)
                pw.println(fName + " (MvxRecord empty)");
            else
                pw.println(fName + " (MvxRecord)\n" + KQLOG.toHex(b));
        }
        else if(o instanceof Character) {
            Character c = (Character)o;
            // Characters show both the character and its code, e.g. 'A' shows (65).
            pw.println(fName + "='" + fVal + "'  (" + ((int)c.charValue()) + ")");
        }
        else if(o instanceof GenericMDB) {
            pw.println(fName + "(MDB: " + o.getClass() + ")");
            printMemberMethods(o, " " + fName, pw);
        }
        else if(o instanceof GenericDS) {
            pw.println(fName + "(DS: " + o.getClass() + ")");
            printGetters(o, " " + fName + ".", pw);
        }
        else
            pw.println(fName + "=" + fVal);
    }

    public void generateDumpInfo(Throwable t) {
        // Writes a dump with this program's name, DSUSS, the session and t.
        PGC.dumpInfo("REQUESTEDDUMPLOG", getProgramName(), DSUSS.toString(), session, t, null, true);
    }

    public void generateDumpInfo(String exceptionMsg) {
        // Wrapping the text in a new Exception gives the dump a stack trace taken at this point.
        Exception e = new Exception(FNDMessage.FND0105(exceptionMsg));
        generateDumpInfo(e);
    }

    public void generateDumpInfo() {
        generateDumpInfo("Dump information");
    }

    /**
     * Shows a confirmation message only when a display is attached; its data has DSUSS at offset 0
     * and the program name at offset 16 in a 26-position buffer.
     */
    public void displayDump() {
        if (SDSP != null) {
            MvxString rs = new MvxString(26); // MSGDTA
            rs.setAppendPos(0);
            rs.append(DSUSS);
            rs.setAppendPos(16);
            rs.append(getProgramName());
            cPXMNS920 PXMNS920 = new cPXMNS920((MvxCoreFunc)this);
            PXMNS920.PXMID1.moveLeft("XJB0001");
            PXMNS920.PXMDA1.moveLeft(rs);
            PXMNS920.PXCNFM = '1';
            PXMNS920.MNS920();
        }
    }

    /**
     * The first reference of a class sets its count to 1 and each later one adds 1; a negative
     * value from getInt is treated as no entry.
     */
    public void addRef() {
        String className = getClass().toString();
        synchronized(refTable) {
            int refCount = refTable.getInt(className);
            if(refCount < 0) {
                refCount = 1;
                refTable.put(className, refCount);
            } else {
                refCount++;
            }
            refTable.put(className, refCount);
        }
    }

    /**
     * An absent class is logged and left absent; decrementing from 0 stores -1, which later calls
     * treat as absent, so addRef restarts at 1 and getRefCount reports 0.
     */
    public void removeRef() {
        String className = getClass().toString();
        synchronized(refTable) {
            int refCount = refTable.getInt(className);
            if(refCount < 0) {
                KQLOG.E("Remove unknown ref " + className);
            } else {
                refCount--;
                refTable.put(className, refCount);
            }
        }
    }

    /**
     * Negative or missing counts are reported as 0.
     */
    public int getRefCount() {
        String className = getClass().toString();
        int refCount = 0;
        synchronized(refTable) {
            refCount = refTable.getInt(className);
        }
        if(refCount < 0)
            refCount = 0;
        return refCount;
    }

    static {
        // Runs init once when the class loads, so directory changes made after that are not seen.
        init();
    }
    /**
     * Standard fields of the given widths, filled in runProgram and cleared in clearInstance.
     */
    public MvxString DSJNU = new MvxString(6);
    /**
     * Holds the parameter count read back by getDSNPP.
     */
    public MvxString DSNPP = new MvxString(3);
    public MvxString DSPRT = new MvxString(6);
    public MvxString DSPGM = new MvxString(10);
    public MvxString DSJNA = new MvxString(10);
    public MvxString DSPRD = new MvxString(6);
    public MvxString DSUSS = new MvxString(10);
    /**
     * Scratch vector filled by getVarList and emptied after each clear or free pass; being
     * private, writeObjectState skips it.
     */
    private Vector vars = new Vector();
    /**
     * Accumulates CPY variable lists during freeRes and is emptied after the nested pass.
     */
    private Vector vars2 = new Vector();
    /**
     * Reset by clearInstance; nothing else here reads it.
     */
    public boolean flgEXIT = false;
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

    /**
     * Only logs at debug level; nothing is released here.
     */
    public void finalize() throws Throwable {
        if(KQLOG.debF) {
            KQLOG.D("Finalized: " + getClass().getName());
        }
    }
}
