/*
 * Launches one business program as a job thread and runs it to the end. The constructor used
 * decides the kind of job: a function call with entry parameters, a batch job with an optional job
 * number, a socket or pooled MI job bound to a port, or an interactive job that talks to a client
 * through BLComm. Each constructor stores its settings and calls startProgram, which names the job
 * and starts it. runThread then runs CSETLDA to build the ZZ and ZD LDAs (except for functions),
 * loads the program through the shared cached class loader, runs it and cleans up. Failures
 * produce a dump log through dumpInfo and, for jobs with a job number, a status change in CJBCTL;
 * interactive jobs with environment data keep their LDA values in the supervisor cache between
 * jobs.
 */
package mvx.os;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import mvx.app.common.Batch;
import mvx.app.common.Interactive;
import mvx.app.common.MIBatch;
import mvx.app.common.MIPROXY;
import mvx.app.common.MvxCL;
import mvx.app.common.MvxEnv;
import mvx.app.common.MvxLang;
import mvx.app.common.Print;
import mvx.app.common.SocketBatch;
import mvx.app.pgm.CSETLDA;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.common.Transactor;
import mvx.db.dal.DALException;
import mvx.db.dta.CJBCTL;
import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.os.movexExplorer.ClientLostException;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MEPGC;
import mvx.os.wm.BatchDispatcher;
import mvx.os.wm.GenericVM;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.PortResolver;
import mvx.os.wm.SysInfo;
import mvx.os.wm.SysParms;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
PGC is a wrapper to create MovexJobs. It specifies which Movex program to run,
as well as different environment parameters.

It creates the following jobs: Batch, Interactive, Function and Proxy-Job.
It instanciates the right type of program, runs it, and sets all required parameters.
Before the program itself, mvx.app.pgm.CSETLDA is run to set up the LDAs.
For jobs with a job number (BJNO), the job status in CJBCTL is updated when the program ends.
In pool mode, the MIPROXY MI program is instanciated and run.

@see MvxJob
*/

public class PGC extends MvxJob
{
   /**
    BLComm object to transmit/receive input and output data
   */
   protected BLComm blcomm=null;
   /**
    Holds the ZZ LDA of the movex program
   */
   cLDAZZ LDAZZ=null;
   /**
    Holds the ZD LDA of the movex program
   */
   cLDAZD LDAZD=null;

   /**
    * When true, a ClientLostException writes a dump log instead of the warning; with the false set
    * here only the warning is logged.
    */
   private boolean createClientLostDumpLog = false;

   /**
    * Its first three characters hold a company number that overrides ZD CONO after CSETLDA has
    * run; null leaves CONO as CSETLDA set it.
    */
   public String test_data=null;

   /**
    * Shared loader: program instances come from getInstance and go back through freeInstance for
    * reuse, or are destructed after an error.
    */
   MvxCachedClassLoader cl = MvxCachedClassLoader.getInstance();

   /**
    * True when company and division were supplied; gates passing them to CSETLDA and the use of
    * the supervisor LDA cache.
    */
   private boolean hasEnv=false;
   private String program;
   /**
    * Real MI program name in pool mode, where program holds MIPROXY's class name instead.
    */
   private String miProgram;
   private int cono=0;
   private String divi=null;
   private String lanc=null;
   private String erpv=null;
   private String usid=null;
   /**
    * Job number; null means no entry parameter and no CJBCTL update. The batch constructor turns
    * an empty string into null, and function jobs skip both steps regardless of its value.
    */
   private String bjno=null;
   /**
    * Name shown for the job; startProgram defaults it to the program name.
    */
   private String DSJNA=null;
   private String mrpLib=null;
   /**
    * Port of the client socket for MI, socket and pool jobs; -1 means none.
    */
   private int portId=-1;
   /**
    * Function entry parameters: unpacked into the program before it runs and refilled from it
    * afterwards.
    */
   private MvxRecord params;
   private boolean isFunction=false;

   /**
    * Program instance being run; it stays null until loading succeeds, which the finally block
    * checks before cleanup.
    */
   private MvxEnv blProgram=null;

   /**
    * ZD LDA handed in by the function constructor; it backs the function's session in place of
    * CSETLDA output.
    */
   private cLDAZD mesLDAZD;

   private static boolean enableJobCount=false;
   private static boolean enableProgramCount=false;

   /**
    * SimpleDateFormat is not thread-safe, so every use is synchronized on it.
    */
   private static final SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * Counter switches are read once at class load; every later job uses these values.
    */
   static
   {
      MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();
      enableJobCount=mdir.getPersistentCountersCountJob();
      enableProgramCount=mdir.getPersistentCountersCountProgram();
   }
   
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/2 $";

   /**
    * Function job: runs the program as a called function with entry parameters and skips CSETLDA.
    * The user comes from system parameters, and the job starts at once.
    */
   public PGC(String function, MvxRecord params, cLDAZD ldazd){
      this.program=function;
      this.params=params;
      this.usid = SysParms.getSYUSR();
      this.bjno="null";
      this.isFunction=true;
      this.mesLDAZD=ldazd;

      this.setType(2);

      startProgram();
   }

   public PGC(String pgm, String bjno, int cono, String divi, String lanc, String usid, int type, String mrpLib) {
      this(pgm, bjno, cono, divi, lanc, usid, type, null, mrpLib);
   }

   /**
    * Batch-style job with an explicit environment. The user is upper-cased, an empty job number
    * becomes null so no CJBCTL update happens, and a null job name falls back to the program name.
    */
   public PGC(String pgm, String bjno, int cono, String divi, String lanc, String usid, int type, String dsjna, String mrpLib) {
      this.DSJNA=dsjna;
      usid=usid.toUpperCase();
      this.program=pgm;
      if (bjno != null && bjno.length() == 0) {
        this.bjno = null;
      }
      else {
        this.bjno=bjno;
      }
      this.cono=cono;
      this.divi=divi;
      this.lanc=lanc;
      this.usid=usid;
      this.mrpLib=mrpLib;

      this.hasEnv=true;

      this.setType(type);

      startProgram();
   }

   /**
    * Port-bound job. In pool mode MIPROXY is loaded and later given the real MI program and port;
    * otherwise pgm runs directly and gets the port in runThread.
    */
   public PGC(String pgm, String usid, int portId, boolean poolMethod, int cono, String divi) {
      usid=usid.toUpperCase();
      this.usid=usid;
      this.cono=cono;
      this.divi=divi;

      this.hasEnv=true;
      if (poolMethod) {
        this.program=MIPROXY.class.getName();
        this.miProgram=pgm;
      }
      else {
         this.program=pgm;
      }
      this.portId=portId;

      setType(4);

      startProgram();
   }

   public PGC(BLComm blc, String program, String usid, String env_data) {
     this(blc, program, usid, env_data, null);
   }




   /**
    * Interactive job over BLComm. env_data is fixed-width: characters 0-2 company, 3-5 division,
    * 6-7 language and an optional 8 for ERPV; e.g. "001ABCEN" gives cono 1, divi "ABC", lanc "EN".
    * A non-null string shorter than 8 characters makes substring throw.
    */
   public PGC(BLComm blc, String program, String usid, String env_data, String test_data)
   {
      usid=usid.toUpperCase();
      this.program=program.trim();
      this.usid=usid;

      this.setType(1);

      if (env_data != null) {
         String conoS=(env_data.substring(0,3)).trim();
         cono=Integer.valueOf(conoS);
         divi=env_data.substring(3,6);
         lanc=env_data.substring(6,8);

         if (env_data.length()>8)
         {
            erpv=env_data.substring(8,9);
         }

         hasEnv=true;
      }

      this.blcomm=blc;

      this.test_data=test_data;

      startProgram();
   }

   /**
    * Sets the job identity and properties, then starts the job last, so everything runThread reads
    * is already in place. The name taken from program is replaced by DSJNA, which defaults to
    * program.
    */
   private void startProgram() {
      this.setUid(usid.trim());
      this.setName(program.trim());

      if (DSJNA==null) {
         DSJNA=program;
      }

      this.setName(DSJNA);

      synchronized (sdf) {
        this.setProperty("Start Time", sdf.format(new Date()).toString());
      }
      this.setProperty("Owner", usid);
      this.setProperty("Job no", bjno);

      this.setBJNO(bjno);

      start();
   }

   /**
      This method creates the accurate type of program and
      sets up environment settings by running program CSETLDA.
      Afterwards the requested program is run.
      When the program fails, a dump log is written in most cases.
   */
   public void runThread()
   {
      String dumpLog;
      // Set by any failure; it decides the finish message, instance reuse versus destruct, LDA
      // caching and the job counter result.
      boolean error=false;

      preJob();

      if (STAT) setStatus("PGM", "RUN PGC");

      try
      {
        if (KQLOG.debF) KQLOG.DT("Set up LDA");
        // CSETLDA sets up the 1st and 2nd LDAs
        CSETLDA CSL=null;
        // Labelled block: break setup skips the rest of the LDA setup and program loading, either
        // when CSETLDA cannot be loaded or when CSETLDA itself is the requested program.
        setup:
        {
        if (!isFunction)
        {
          try {
            Object o=cl.getInstance("mvx.app.pgm.CSETLDA");
            CSL = (CSETLDA)o;
          } catch (Throwable ie) {
            KQLOG.E("Unable to instantiate 'CSETLDA'");
            error=true;
            break setup;
          }

          LDAZZ=new cLDAZZ();
          LDAZD=new cLDAZD();

          // Restore the last used LDA values for a user
          if (blcomm!=null && hasEnv) {
           // Preloads cached LDA values, so CSETLDA sees the user's last used settings for this
           // company and division.
           getSomeLdaValuesFromSupervisor(this.cono,this.divi,this.usid,this.LDAZZ,this.LDAZD);
          }

          // Session created before CSETLDA runs; its ZZ and ZD are replaced below with CSETLDA's
          // results.
          MvxSession s = new MvxSession(LDAZZ, LDAZD, null, DSJNA, usid, cl);

          CSL.PXUSID.moveLeftPad(usid);

          if (hasEnv)
          {
             CSL.PXCONO=cono;
             CSL.PXDIVI.moveLeftPad(divi);
             if (this.lanc!=null) CSL.PXLANC.moveLeftPad(lanc);
             // An ERPV value takes priority; the MRP library is copied into ZZ only when no ERPV
             // was given.
             if (this.erpv!=null) CSL.PXERPV.moveLeftPad(erpv);
             else if (this.mrpLib!=null) LDAZZ.MRPLIB.moveLeftPad(mrpLib);
          }

          // A request for CSETLDA itself runs it with this job passed in, and only its ZD result
          // is kept.
          if (program.equals("CSETLDA")) {
            CSL.runProgram(getSession(), this);
            LDAZD=CSL.ldaZD;
            // CSETLDA itself was requested: no other program to instantiate
            break setup;
          } else {
              CSL.runProgram(getSession());
              LDAZZ=CSL.ldaZZ;
              LDAZD=CSL.ldaZD;

              LDAZZ.USID.moveLeftPad(usid);
              // DBGM is 1 when SysParms reports NOSBM, otherwise 0.
              LDAZZ.DBGM=SysParms.getNOSBM()?1:0;

              if (KQLOG.debF) KQLOG.DT("Set up LDA finished");
          }

          s.ZZ=LDAZZ;
          s.ZD=LDAZD;

          s.blcomm=this.blcomm;

          // A non-blank MRPLIB means simulation mode, which needs MRPV. Without MRPV a dump log is
          // written and FND0083 is thrown, ending the job through the outer catch.
          if (s.ZZ!=null && !s.ZZ.MRPLIB.isBlank()) {
            if (s.ZZ.MRPV.isBlank()) {
              RuntimeException re=new RuntimeException(FNDMessage.FND0083());
              dumpInfo("DUMPLOG", "SYSTEM", usid, s, re, CSL, false);
              throw re;
            }
            // The library added here is removed again in the finally block.
            s.ADDLIBLE(s.ZZ.MRPLIB.toStringRTrim());
            KQLOG.I("Running in simulation mode: MRPV='"+s.ZZ.MRPV.toStringRTrim()+"' lib='"+s.ZZ.MRPLIB.toStringRTrim()+"'");
          }

          if (test_data!=null)
          {
             // Overrides CONO on the ZD object CSL still references, the same object stored in
             // LDAZD and the session above; e.g. test data starting "100" gives CONO 100.
             CSL.ldaZD.CONO= Integer.valueOf((test_data.substring(0,3)).trim());
             if (KQLOG.debF) KQLOG.D("TestData CONO="+CSL.ldaZD.CONO);
          }
        } else {
          // Set a session for isFunction
          new MvxSession(null, mesLDAZD, null, DSJNA, usid, cl);
        }

        // CSETLDA goes back to the loader for reuse once its LDAs are taken; for functions CSL is
        // null and nothing is freed.
        if (CSL!=null) cl.freeInstance("mvx.app.pgm.CSETLDA",CSL);
        CSL=null;

        try
        {
          KQLOG.I("Starting "+program+" "+sidToString(getJobId()));
          // Short names resolve to the default package: "PGMA" becomes "mvx.app.pgm.PGMA"; a name
          // containing a dot is used as given.
          if (program.indexOf('.')<0) // try to prepend mvx.app.pgm, if not canonical program name
          {
            program="mvx.app.pgm."+program;
          }

          blProgram = (MvxEnv)cl.getInstance(program);
          program=blProgram.getClass().getName(); // Use the qualified class name for the rest of runThread() (exception messages and freeInstance later)
          if (KQLOG.debF) KQLOG.DT("...Instance created");
        }
        catch (java.lang.InstantiationException ie)
        {
          // A missing class gets a short message; any other instantiation failure logs its cause
          // with the stack.
          if (ie.getCause() instanceof ClassNotFoundException)
          {
            KQLOG.E("Unable to instantiate class '"+program.trim()+"'!");
          }
          else
          {
            KQLOG.EX("Unable to instantiate class '"+program.trim()+"'!", ie.getCause());
          }
          error=true;
        }
        catch (java.lang.NoClassDefFoundError ncdfe) {
          KQLOG.E("No class definition found: "+ncdfe.getMessage());
          error=true;
        }
        catch (Exception e)
        {
          KQLOG.E("PGC.run(): "+e);
          error=true;
        }
        }

      // When a port-bound job failed to start, the client waiting on the port gets the int 1
      // before the socket is closed.
      if (error) {
        if (portId>=0) {
          PortResolver portRes = ((MvxSubs)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).getOwner()).getPortRes();
          MvxSocket sock = portRes.waitSocket(portId);
          if (sock!=null) {
            try {
              try {
                sock.writeInt(1);
                sock.flush();
              } finally {
                sock.close();
              }
            } catch (Exception ex) {
              KQLOG.E("PGC.run(): "+ex);
            }
          }
        }
      }

      // Runs only when loading succeeded; the CSETLDA-only case has already run above.
      if (!error && !program.equals("CSETLDA")) {
        try
        {
          // Send the job id to the client
          if (this.blcomm != null) {
            // *JOBID command record carrying the job UUID as up to 20 raw bytes, converted from
            // hex by hexString2Byte.
            MvxRecord icfcmd = new MvxRecord();
            icfcmd.setCharMode(MEConstants.MECHARMODE);
            MvxString X0RCID = new MvxString(8);
            MvxString X0CMDX = new MvxString(10);
            X0RCID.moveLeftPad("ICFCMD");
            X0CMDX.moveLeftPad("*JOBID");
            icfcmd.setAlfa(X0RCID);
            icfcmd.setAlfa(X0CMDX);
            byte[] X0DATA = new byte[20];
            String uuid = (String)getProperty("JobUUID");
            hexString2Byte(uuid, X0DATA);
            icfcmd.set(X0DATA);
            
            blcomm.write(icfcmd.trim());
          }

          if (this.blcomm != null) blcomm.startProgram();

          // pass the job number to the program as entry parameter
          if (bjno!=null && !isFunction) {
            // The job number goes in as an 18-character entry parameter and is also stored in the
            // session.
            MvxRecord inParam=new MvxRecord();
            MvxString inString=new MvxString(18);
            inString.moveLeft(bjno);
            inParam.set(inString);

            getSession().setBatchBJNO(inString);
  
            // DSNPP is set to 1 before the single parameter is unpacked.
            blProgram.DSNPP.move(1);
            blProgram.unpackEntryParams(inParam);
          }

          // MI and socket programs get the port; a missing port is logged, but the program still
          // runs.
          if (blProgram instanceof MIBatch) {
	         if(portId==-1) KQLOG.E("No portId passed to MI program");
	         ((MIBatch)blProgram).portId=portId;

          }

          if (blProgram instanceof SocketBatch) {
            if(portId==-1) KQLOG.E("No portId passed to Socket program");
	         ((SocketBatch)blProgram).portId=portId;
          }

          if (isFunction) {
            blProgram.unpackEntryParams(params);
          }

          // Pool mode: MIPROXY is first given the MI program and port, then run like any other
          // program below.
          if (portId>=0 && blProgram instanceof MIPROXY) {
            ((MIPROXY)blProgram).runProgram(miProgram, portId);
          }

          blProgram.runProgram(getSession());

          if (isFunction) {
            // Copies the results back into the caller's params record.
            blProgram.returnEntryParams(params);
          }

          this.setKillMe(false);
          //Change the job status to finished
          if (bjno!=null  && !isFunction) {
            // Short class name for the job record, e.g. mvx.app.pgm.PGMA gives PGMA.
            String lastProgramName = program.substring(program.lastIndexOf('.') + 1);
            updateCJBCTL(lastProgramName,usid);
          }
        }
        catch (Throwable e)
        {
          this.setKillMe(false);
          // Out of memory sets the owning VM's status to 3, which the log message calls condemning
          // the subsystem.
          if (e instanceof OutOfMemoryError) {
            ThreadGroup tg = this.getThreadGroup();
            if (tg instanceof MvxThreadGroup) {
              MvxThreadGroup mtg = (MvxThreadGroup)tg;
              GenericVM gvm = (GenericVM)mtg.getOwner();
              gvm.setStatus(3);

              KQLOG.L("OutOfMemory: Condemn subsystem");
            }

          }

          // Client gone: blcomm is dropped, so the finally block skips the end-of-session exchange
          // and LDA saving. error stays false on this path.
          if(e instanceof ClientLostException){
            blcomm = null;
           dumpLog="";
           if (createClientLostDumpLog) {
             // Only when dump logs for lost clients are enabled
             dumpLog=dumpInfo("DUMPLOG",program, usid, getSession(), e, blProgram, false);
           }
           if (dumpLog != null && createClientLostDumpLog) {
            } else {
              KQLOG.W("Abnormal termination "+program+". "+e);
            }
          } else if(e instanceof MvxEndProgramException){
            // Program ended through MvxEndProgramException: only a warning is logged and error
            // stays false, so the instance is returned for reuse.
            KQLOG.W("Abnormal termination "+program+". "+e);
          } else
          {
            // User-killed jobs get a REQUESTED- dump file; all other failures get DUMPLOG-.
            String dumpLogPrefix=e instanceof JobUserKilledException?"REQUESTED":"DUMPLOG";
            dumpLog=dumpInfo(dumpLogPrefix, program, usid,getSession(), e, blProgram, false);
            if (dumpLog != null) {
              KQLOG.W("Abnormal termination "+program+". Dump log created: "+dumpLog);
            } else {
              KQLOG.WX("Abnormal termination "+program+".", e);
            }
            error=true;

            // If the program did not finish its display exchange, one read from the client is
            // done.
            if (!blProgram.isDspDone() && blcomm!=null ) {
              blcomm.read();
            }

            // Undoes the call count for the failing program and records the run as failed.
            if (enableProgramCount) {
              getSession().subProgramCallCount(getSession().getCurrentProgramName());
              AsyncCounter.getInstance().countPgm(getSession().getCurrentProgramName(), usid, false);
            }
          }

          // update the record if something happened
          if (bjno!=null && !isFunction) {
            // Marks the numbered job as failed with STAT "25".
            setWrongStatusInCJBCTL();
          }
          //pop the backtrace stack
          int d=0;
          // restoreCallLevel is repeated until call-stack level 0 is null.
          while (getSession().getCallStackBacktrace(d)!=null)
          {
            getSession().restoreCallLevel(true);
          }
        }
      }
      else {
        // Load failure or CSETLDA-only run: one read from the client still happens.
        if (blcomm != null) blcomm.read();
      }

    }
    catch (RuntimeException re)
    {
      // Runtime exceptions and errors are rethrown after marking error, so the finally block still
      // cleans up.
      error=true;
      throw re;
    }
    catch (Error er)
    {
      error=true;
      throw er;
    }
    finally
    {
      if (!error) KQLOG.I("Finished "+getName()+" "+sidToString(getJobId()));

      MvxSession s = getSession();

      // Counts the job as succeeded or failed according to error.
      if (enableJobCount) AsyncCounter.getInstance().countJob(getName(), usid, !error);

      // Save the last used LDA values for a user
      if(blcomm!=null && !error && hasEnv)
       {
        // Stores the user's cached LDA values only after a run without error that still has its
        // client.
        saveSomeLdaValuesInSupervisor(this.cono,this.divi,this.usid,this.LDAZZ,this.LDAZD);
       }

      // A failed program is destructed instead of going back to the loader.
      if (blProgram != null) {
        blProgram.finalCleanup();
        if (!error) cl.freeInstance(program, blProgram);
        else blProgram.destruct();
      }

      // Removes the simulation library added during setup.
      if (s!=null && s.ZZ!=null && !s.ZZ.MRPLIB.isBlank()) {
        s.RMVLIBLE(s.ZZ.MRPLIB.toStringRTrim());
        KQLOG.E("RMVLIBLE:"+s.ZZ.MRPLIB.toStringRTrim());
      }
      if (s!=null) s.destruct();

      if(STAT) MvxJob.currentMvxJob().resetStatus();

      postJob();
      // The method trace of a trace subsystem (-strst) ends with the job.
      TraceCollector.finishTrace();

      if (program.equals("CSETLDA"))
      {
      }
      // Closing exchange with the client: an ENDSSN command, one read for the reply, then
      // endProgram.
      if (this.blcomm != null){
        // Send the end of session

        MvxRecord icfcmd = new MvxRecord();
        icfcmd.setCharMode(MEConstants.MECHARMODE);
        MvxString X0RCID = new MvxString(8);
        MvxString X0CMDX = new MvxString(10);
        MvxString X0DATA = new MvxString(10);
        X0RCID.moveLeftPad("ICFCMD");
        X0CMDX.moveLeftPad("ENDSSN");
        X0DATA.moveLeftPad("EndSession");
        icfcmd.setAlfa(X0RCID);
        icfcmd.setAlfa(X0CMDX);
        icfcmd.setAlfa(X0DATA);
        blcomm.write(icfcmd.trim());
        blcomm.read();

        blcomm.endProgram();
      }
    }
  }

  /**
   * Converts hex pairs into bytes: "0A1B" fills bytes[0]=10 and bytes[1]=27 and leaves later bytes
   * as they were. More than twice bytes.length digits throws, and an odd digit count makes the
   * last substring throw.
   */
  private static void hexString2Byte(String uuid, byte[] bytes) {
    String hex=null;
    if (uuid.length() > bytes.length*2) {
      throw new ArrayIndexOutOfBoundsException("Job UUID is too long.");
    }
    for(int i=0; i<uuid.length(); i+=2) {
       hex = uuid.substring(i, i+2);
       bytes[i/2]=(byte)Integer.parseInt(hex, 16);
    }
  }

  /**
   * Finishes the job record keyed by bjno. Once it is locked, a record with HIST 0 is deleted;
   * otherwise STAT becomes "30" with the current change date and time. Resources are freed whether
   * or not the record was found.
   */
  private void updateCJBCTL(String pgmName,String userId){
    CJBCTL JBCTL =(CJBCTL)blProgram.getMDB("CJBCTL", null);
    JBCTL.setBJNO().moveLeftPad(bjno);

    if(JBCTL.CHAIN_LOCK("30",JBCTL.getKey("30",1))){
      if (JBCTL.getHIST() == 0) { // delete job from queue
        JBCTL.DELET("30",JBCTL.getKey("30",1));
      } else {
      JBCTL.setLMDT(MvxLang.movexDate());
      JBCTL.setLMTM(MvxLang.movexTime());
      JBCTL.setSTAT().moveLeftPad("30");
      JBCTL.UPDAT("30",JBCTL.getKey("30",1));
      }
    }
    JBCTL.freeResources();
  }
  /**
   * Same locked lookup as updateCJBCTL, but the record is always kept: STAT becomes "25" with the
   * current date and time. Nothing changes when the record is missing.
   */
  private void setWrongStatusInCJBCTL() {
    CJBCTL JBCTL =(CJBCTL)blProgram.getMDB("CJBCTL", null);
    JBCTL.setBJNO().moveLeftPad(bjno);

    if(JBCTL.CHAIN_LOCK("30",JBCTL.getKey("30",1))){
      JBCTL.setSTAT().moveLeftPad("25");
      JBCTL.setLMDT(MvxLang.movexDate());
      JBCTL.setLMTM(MvxLang.movexTime());
      JBCTL.UPDAT("30",JBCTL.getKey("30",1));
    }
    JBCTL.freeResources();

  }

  /**
   * Ends the client session, then lets the program run its own cleanup; each step is skipped when
   * its object is absent.
   */
  public void finalCleanup() {
     if (this.blcomm!=null) {
      this.blcomm.endSession();
    }
    if (this.blProgram!=null) {
      this.blProgram.finalCleanup();
    }
  }

  /**
   * Returns the ZD LDA, which runThread replaces with CSETLDA's result; null for function jobs and
   * before the run.
   */
  public cLDAZD getLDAZD() {
    return this.LDAZD;
  }

  /**
   * Writes a text dump to the log path and returns its full path, or null if the file cannot be
   * opened or writing fails. The name is prefix-startpgm-curpgm-date-time.txt with package parts
   * stripped, e.g. DUMPLOG-PGMA-SYSTEM-... when no current program is set. Unless requested, the
   * session's transactions are reset and the program's dump display is shown afterwards.
   */
  public static String dumpInfo(String filePrefix, String program, String usid, MvxSession session, Throwable exc, MvxEnv blProgram, boolean requested)
  {
    FileWriter fw=null;
    PrintWriter pw=null;
    String fileName=null;

    MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();
    String dstPath=mdir.getLogPath();
    String spgm = MvxSession.getProgramName(session.getStartPgm());
    if (spgm.indexOf('.')>0) spgm=spgm.substring(spgm.lastIndexOf('.')+1);
    Object curPgm = session.getCurPgm();
    String pgm = curPgm==null?"SYSTEM":MvxSession.getProgramName(session.getCurPgm());
    if (pgm.indexOf('.')>0) pgm=pgm.substring(pgm.lastIndexOf('.')+1);
    fileName=spgm+"-"+pgm+"-"+MvxLang.movexDate()+"-"+MvxLang.movexTimeString()+".txt";

    if (filePrefix!=null && filePrefix.length() > 0) fileName=filePrefix+"-"+fileName;
    try
    {
      fw=new FileWriter(dstPath+fileName);
      pw=new PrintWriter(fw);
    }
    catch (IOException ioe)
    {
      KQLOG.E("PGC.dumpInfo() - Dump log could not be created :"+ioe);
      return null;
    }

    // Each dump is reported as a warning to the owning VM with a one-letter job type taken from
    // the program's class, or X when no program is given. The order of the checks decides the
    // letter for a class that matches several types.
    GenericVM owner = (GenericVM)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).getOwner();
    String jobType = "X";
    if(blProgram!=null) {
      Object o = (Object)blProgram;
      if (o instanceof MIBatch) jobType="M"; 
      else if (o instanceof SocketBatch) jobType="S"; 
      else if (o instanceof Batch) jobType="B"; 
      else if (o instanceof Interactive) jobType="I"; 
      else if (o instanceof MvxCL) jobType="C"; 
      else if (o instanceof Print) jobType="P";
    }
    owner.addWarning("4", "313", "Dump log has been created", "Job", jobType, owner.getAddr()+":"+owner.getPort(), program, fileName);

    try
    {
      pw.println("*** Dump information for job "+program);
      pw.println(" DATE: "+MvxLang.movexDate());
      pw.println(" TIME: "+MvxLang.movexTimeString());
      pw.println(" DUMP PGM: "+session.getCurPgm());
      pw.println(" USER: "+usid);
      pw.println(" Session ID: "+sidToString(currentMvxJob().getJobId()));
      pw.println(" Thread ID: "+MvxThread.getThreadId(Thread.currentThread()));
      pw.println(" CLASSPATH="+System.getProperty("java.class.path"));

      pw.println();
      pw.println("CALLSTACK:");
      int d=0;
      Object o;
      // Prints each call-stack level from 0 until getCallStackBacktrace returns null, with its
      // type and class file location.
      for (pw.print ("--->"); (o=session.getCallStackBacktrace(d))!=null; d++)
      {
        if (d!=0) pw.print("    ");
        String pgmName = MvxSession.getProgramName(o);
        String type=" Unknown";
        if (o instanceof MIBatch) type=" MIBatch";
        else if (o instanceof SocketBatch) type=" SocketBatch";
        else if (o instanceof Batch) type=" Batch";
        else if (o instanceof Interactive) type=" Interactive";
        else if (o instanceof MvxCL) type=" Interactive";
        else if (o instanceof Print) type=" Print";

        pw.println(pgmName+type+" ("+SysInfo.findClassFile(pgmName)+")");
      }

      // The status stack is printed from its deepest entry down to index 0.
      if (STAT) {
        MvxJob job=currentMvxJob();
        pw.println("Status stack:");
        pw.print("--->");
        String[] types=job.getTypeStack();
        String[] statuses=job.getStatusStack();
        for (int i=job.getStatusStackDepth()-1;i>=0;i--) {
          pw.println(types[i]+":"+statuses[i]);
          pw.print("    ");
        }
        pw.println();
      }

      pw.println();
      pw.println("Exception stacktrace:");
      exc.printStackTrace(pw);

      // See if we can find the stack trace, and classes that are involved
      try {
        // Stack trace lines such as "at mvx.a.B.m(B.java:5)" yield "mvx.a.B"; that class and its
        // mvx.* superclasses are collected for version output. Classes that fail to load are
        // ignored.
        StringWriter sw = new StringWriter();
        PrintWriter pws = new PrintWriter(sw);
        exc.printStackTrace(pws);
        String stackTrace = sw.toString();
        HashSet set = new HashSet();
        StringTokenizer st = new StringTokenizer(stackTrace, "\n");

        // Parse the stack trace
        while (st.hasMoreTokens()) {
          String s = st.nextToken();
          int index = s.indexOf("at ");
          int index2 = s.indexOf('(');
          if (index>=0 && index2>index) {
            String cl = s.substring(index+3, index2);
            int ind = cl.lastIndexOf('.');
            if (ind>0) {
              cl = cl.substring(0, ind); // Strip of method name, keep classname
              try {
                Class c = Class.forName(cl);
                while (c != null && c.getName().startsWith("mvx.")) {
                  set.add(c);
                  c = c.getSuperclass();
                } // Add superclasses if available
              } catch (Exception ex) {
              }
            }
          }
        }

        // Fetch additional classes
        set.add(MvxString.class);
        set.add(BatchDispatcher.class);
        set.add(MEPGC.class);

        set.add(Transactor.class);
        set.add(GenericMDB.class);
        set.add(GenericDef.class);
        set.add(GenericDSP.class);

        // Print version info for all Classes

        pw.println();
        pw.println("Class versions");
        Iterator it = set.iterator();
        // A class may declare a static version field and/or the four _version, _release, _spLevel
        // and _spNumber fields; missing fields are skipped silently.
        while (it.hasNext()) {
          Class c = (Class)it.next();
          try {
            Field f = c.getDeclaredField("version");
            Object oo = f.get(null);
            pw.println("  "+c.getName()+": version="+oo);
          } catch (Exception ex) {
          }

          try {
            Field f1 = c.getDeclaredField("_version");
            Field f2 = c.getDeclaredField("_release");
            Field f3 = c.getDeclaredField("_spLevel");
            Field f4 = c.getDeclaredField("_spNumber");
            Object o1 = f1.get(null); Object o2 = f2.get(null);
            Object o3 = f3.get(null); Object o4 = f4.get(null);
            pw.println(" "+c.getName()+" vrsp="+o1+"."+o2+"."+o3+"."+o4);
          } catch (Exception ex) {
          }

        }

      } catch (Throwable t) {
        // Any failure in the version section only skips that section.
        pw.println("--Skipping class versions--"+t);
      }

      // Print transaction log
      pw.println();
      // Transaction log of the session.
      pw.println(session.transactor.toString());
      pw.println();
      pw.println();
      pw.println();

      if (exc instanceof DALException) {
        pw.print(((DALException)exc).getDumpInfo());
        pw.println();
        pw.println();
      }

      pw.println("BACKLOG:--------------");

      KQLOG.BackLog bl = KQLOG.getBackLog();
      if (bl!=null)
      {
        // The backlog is a ring buffer that starts at pos. The walk wraps modulo the length; a
        // null slot means the buffer has not wrapped yet, so the walk jumps to 0, or stops if
        // already there. E.g. with length 4, pos 2 and slot 2 empty, slots 0 and 1 are printed; a
        // full buffer prints 2, 3, 0, 1.
        int p=bl.pos;
        int tid=MvxThread.getThreadId(Thread.currentThread());

        pw.println("-----Crashing thread (TID="+tid+"):");
        do
        {
          if (bl.log[p]!=null)
          {
            if (bl.tid[p]==tid) {
              pw.println(KQLOG.timeLog(bl.time[p])+bl.logPref[p]+bl.log[p]);
              pw.flush();
            }

            p=(p+1)%bl.log.length;
          }
          else
          {
            if (p==0) break; else p=0;
          }
        } while (p!=bl.pos);

        pw.println();
        pw.println();
        pw.println();
        pw.println("-----All threads (TID:log)");
        // The second pass starts where the first ended, at pos or at 0 after an early stop, and
        // prints the lines of every thread.
        do
        {
          if (bl.log[p]!=null)
          {
            pw.println(KQLOG.timeLog(bl.time[p])+" "+bl.tid[p]+bl.logPref[p]+bl.log[p]);
            pw.flush();
            p=(p+1)%bl.log.length;
          }
          else
          {
            if (p==0) break; else p=0;
          }
        } while (p!=bl.pos);
      }
      else
      {
        pw.println("Backlogging not enabled.");
      }

      pw.println("###END OF BACKLOG###");
      IMvxDirectory mdirb=MvxDirectoryProvider.getDirectory(0);
      Iterator it=mdirb.getTypedParameters().entrySet().iterator();
      String currentType=null;
      // Typed parameter keys have the form type:name. ServerView and Stabilizer sections are
      // suppressed, and keys without a type are printed only under the section currently open.
      // E.g. "Sub:dbPassword" prints as " dbPassword=***".
      while(it.hasNext()) {
        Map.Entry entry=(Map.Entry)it.next();
        String key=(String)entry.getKey();
        String value=(String)entry.getValue();
        String type="";
        if (key.indexOf(':')>=0) {
          type=key.substring(0,key.indexOf(':'));
          key=key.substring(key.indexOf(':')+1);

          if (currentType==null || !type.equals(currentType)) {
            if (type.equals("ServerView") || type.equals("Stabilizer")) {
              currentType=null;
            } else {
              pw.println();
              pw.println();
              pw.println("Properties: "+type);
              currentType=type;
            }
          }
        }
        if (currentType!=null) {
          // Keys containing "password" (in any letter case) have their value masked.
          if (key.toLowerCase().indexOf("password")>=0) {
            value="***";
          }
          pw.println(' '+key+"="+value);
        }
      }

      pw.println();
      pw.println();
      pw.println("Properties: JVM");
      Enumeration en=System.getProperties().propertyNames();
      while (en.hasMoreElements()) {
        String name=(String)en.nextElement();
        pw.println(' '+name+"="+System.getProperty(name));
      }
      // The outermost stack entry is cast to MvxEnv to dump its variables; any failure falls into
      // the catch below, and null is returned.
      o=session.getCallStackBacktrace(0);
      pw.println();
      pw.println();
      ((MvxEnv)o).dumpVars(pw);
    }
    catch (Throwable e)
    {
      // On failure the error is written into the dump if possible and null is returned; the
      // finally block still resets and closes.
      try {
        pw.println("Error while writing to log");
        e.printStackTrace(pw);
      } catch (Throwable t) {}
      return null;
    } finally
    {
      if (!requested) {
        // clear transactions
        session.transactor.reset();

        if (blProgram!=null)
          try
          {
            blProgram.displayDump();
          } catch (Throwable t) {}
      }

      pw.close();
    }

    return dstPath+fileName;
  }


  /**
   * Reads the supervisor cache entry for company, division and user and copies its values into ZZ;
   * a missing entry changes nothing.
   */
  public static void getSomeLdaValuesFromSupervisor(int cono, String divi, String usid, cLDAZZ ldaZZ, cLDAZD ldaZD) {
    String key = MvxSupervisor.createLDACacheKey(cono, divi, usid);
    HashMap map = MvxSupervisor.getCacheValues(key);
    setLDAsFromCacheMap(map, ldaZZ, ldaZD);
  }

  /**
   * Stores the cached ZZ fields under the same company/division/user key that
   * getSomeLdaValuesFromSupervisor reads.
   */
  public static void saveSomeLdaValuesInSupervisor(int cono, String divi, String usid, cLDAZZ ldaZZ, cLDAZD ldaZD) {
    String key = MvxSupervisor.createLDACacheKey(cono, divi, usid);
    HashMap map = createCacheMapForLDAs(ldaZZ, ldaZD);

    MvxSupervisor.setCacheValues(key, map);
  }

  /**
   * Type 8 jobs also have their thread interrupted during cleanup.
   */
  public void preCleanup() {
    super.preCleanup();
    if(getType()==8) {
      interrupt();
    }
  }

  /**
   * Reads each public ZZ field named in cLDAZZ.cached by reflection and stores it as a string
   * under "ZZ" plus the field name; e.g. an int field holding 100 becomes "100". Other field types
   * and reflection errors are skipped.
   */
  private static HashMap createCacheMapForLDAs(cLDAZZ ldaZZ, cLDAZD ldaZD) {
    String fields[]=cLDAZZ.cached;
    Class c=cLDAZZ.class;
    HashMap map = new HashMap();
    
    for(int i=0; i<fields.length; i++) {
      String cacheName = "ZZ"+fields[i];
      String val=null;
      try {         
        Field f = c.getField(fields[i]);
        if(f.getType()==MvxString.class) {
          MvxString ms = (MvxString)f.get(ldaZZ);
          val=ms.toString();
        }
        else if(f.getType()==int.class) {
          val=String.valueOf(f.getInt(ldaZZ)); 
        }
        else if(f.getType()==long.class) {
          val=String.valueOf(f.getLong(ldaZZ)); 
        }
        else if(f.getType()==double.class) {
          val=String.valueOf(f.getDouble(ldaZZ)); 
        }
        else if(f.getType()==char.class) {
          val=String.valueOf(f.getChar(ldaZZ)); 
        }
        if(val!=null) {
          map.put(cacheName,val);
        }
      } catch (Exception e) {
      }
    }
   return map;
  }
  
  /**
   * Reverse of createCacheMapForLDAs: each cached string is parsed back by field type, and char
   * fields take the first character. Absent keys and parse or reflection failures leave the field
   * unchanged.
   */
  private static void setLDAsFromCacheMap(HashMap map, cLDAZZ ldaZZ, cLDAZD ldaZD) {
    if(map==null) return;
    String fields[]=cLDAZZ.cached;
    Class c=cLDAZZ.class;
    
    for(int i=0; i<fields.length; i++) {
      String cacheName = "ZZ"+fields[i];
      String val=(String)map.get(cacheName);
      if(val!=null) {         
        try {
          Field f = c.getField(fields[i]);
          if(f.getType()==MvxString.class) {
            MvxString ms = (MvxString)f.get(ldaZZ);
            ms.moveLeftPad(val);
          }
          else if(f.getType()==int.class) {
            f.setInt(ldaZZ,Integer.parseInt(val)); 
          }
          else if(f.getType()==long.class) {
            f.setLong(ldaZZ,Long.parseLong(val)); 
          }
          else if(f.getType()==double.class) {
            f.setDouble(ldaZZ,Double.parseDouble(val)); 
          }
          else if(f.getType()==char.class) {
            f.setChar(ldaZZ,val.charAt(0));
          }
        }
        catch (Exception e) {
        }
      }
    }
  }
}
