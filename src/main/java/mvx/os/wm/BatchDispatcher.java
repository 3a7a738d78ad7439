/*
 * Accepts batch-dispatch connections on a configured port and runs each one on its own
 * BDConnection thread, which reads integer commands and calls back into the dispatcher to start
 * jobs. A start request carries flags, company, division, language, user, program and three
 * further strings. The dispatcher refuses it under a job-type lock or a critical or locked VM
 * state. Otherwise it borrows a subsystem entry from MvxSupervisor, forwards the request over that
 * entry's socket, relays the returned status to the client and frees the entry. Routing flags per
 * user and program come from a table filled once in the static block.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Set;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.util.KQLOG;
import mvx.util.MvxIntHashtable;

public class BatchDispatcher extends MvxThread {

  public static final int STARTJOB = 1;
  public static final int STARTJOBEXT = 2;
  public static final int STARTJOBEXT_BLOCKING = 3;
  final static int DEFAULT_PORT = 6800;

  /**
   * Overwritten by initParameters during class initialization, so 6801 only holds until the static
   * block at the end runs.
   */
  static int p_port = DEFAULT_PORT + 1;

  /**
   * Initialized before the static block at the end, by textual order, so initParameters can fill
   * it. Keys are user:program as configured, and getRoutingFlags treats "*" as a wildcard; values
   * are 128, 256 or 512.
   */
  static final MvxIntHashtable routingTable = new MvxIntHashtable();

  int port = p_port;
  /**
   * Stays -1 until a dispatcher is constructed, and getEffectivePort returns p_port until then.
   * Each constructor overwrites it, so the last dispatcher built wins.
   */
  private static int effectivePort = -1;
/**
 * MvxSocket type that connected to this listener
 */
  MvxSocket sockClient;
  MvxServerSocket sockServer;
  private static Set certsLookup;
  
  BatchDispatcher() {
    this(p_port);
  }

  BatchDispatcher(int port) {
    this.port = port;
    effectivePort = port;
    setName("BatchDispatcher");
  }
  
  public static int getEffectivePort(){
	  if(effectivePort<0)
		  return p_port;
	  else
		 return effectivePort;
  }

  private void serverLoop() {
    try {

      sockServer = new MvxServerSocket(1, certsLookup, port, 100);;
      if (KQLOG.debF)
        KQLOG.D("BatchDispatcher:" + port);

      // Each accepted socket gets its own BDConnection thread, so a slow job start does not hold
      // up further accepts. Timeouts are ignored so isCondemned is rechecked; other errors cause a
      // one-second pause.
      while (!isCondemned()) {
        try {
          MvxSocket sock = (MvxSocket) sockServer.accept();
          BDConnection bd = new BDConnection(this, sock);
          bd.start();
        } catch (Exception ex) {
          if (ex instanceof InterruptedIOException) {
          } else {
            KQLOG.EX(ex);
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
          }
        }
      }
    } catch (IOException ex) {
      if (!isKilled())
        KQLOG.EX(ex);
    }
  }

  /**
  * Closes the server socket
  */
  public void finalCleanup() {
    try {
      sockServer.close();
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
  }

  /**
   * Main Listener Thread
   */
  public void runThread() {
    serverLoop();
  }

  // Look up the routing table for a valid entry	
  int getRoutingFlags(String user, String program, int oldFlags) {
    // Lookup order is exact user and program, then any user with this program, then this user with
    // any program; the first hit replaces oldFlags entirely. Example: with "*:PGM"=256 and
    // "U1:*"=128, user U1 and program PGM yields 256. A "*:*" key is never consulted.
    if (routingTable.containsKey(user + ":" + program)) {
      return routingTable.getInt(user + ":" + program);
    } else if (routingTable.containsKey("*:" + program)) {
      return routingTable.getInt("*:" + program);
    } else if (routingTable.containsKey(user + ":*")) {
      return routingTable.getInt(user + ":*");
    } else {
      return oldFlags;
    }
  }

  void doStartJob(MvxSocket sockClient) {
     SysEntry se = null;
    final int JOBLOCKED = 3;
    final int JPOOLINEXC = 4;
    int flags = 0;
    int cono = 0;
    String divi = "";
    String lanc = "";
    String usid = "";
    String pgm = "";
    String mrpLib = "";
    int status = 1;

    // Requires the calling thread to be in an MvxThreadGroup owned by a GenericVM. During shutdown
    // the client gets status 1 before any request data is read, and its socket is closed.
    if (((GenericVM) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner()).getShutdown() == true) {
      try {
        sockClient.writeInt(1);
        sockClient.flush();
      } catch (IOException ex) {
        KQLOG.EX(ex);
      }
      sockClient.close();
      return;
    }

    try {
      flags = sockClient.readInt();
      cono = sockClient.readInt();
      divi = sockClient.readUTF();
      lanc = sockClient.readUTF();
      usid = sockClient.readUTF();
      pgm = sockClient.readUTF();
      String bjno = sockClient.readUTF();
      String jna = sockClient.readUTF();
      mrpLib = sockClient.readUTF();
      // This acknowledgement comes before the checks below, so a refused request sends the client
      // two ints: 0, then the refusal code.
      sockClient.writeInt(0); // Let Server know we got the text strings
      sockClient.flush();
      // The routed flags select the subsystem, but the lock check below tests the flags exactly as
      // received from the client.
      int f_flags = getRoutingFlags(usid, pgm, flags);

      int vmStatus = MvxSupervisor.getInstance().getVMStatus();
      int vmLockFlags = MvxSupervisor.getInstance().getLockFlags();

      if ((flags & vmLockFlags) != 0) {
        if (KQLOG.logF)
          KQLOG.L("Job " + pgm + " not started due to job TYPE LOCK");
        sockClient.writeInt(JOBLOCKED);
        sockClient.flush();
        return;
      } else if (vmStatus == 6) { // critical
        if (KQLOG.logF)
          KQLOG.L("Batch Job not started because of CRITICAL status");
        sockClient.writeInt(JOBLOCKED);
        sockClient.flush();
        return;
      } else if (vmStatus == 7) { // locked
        if (KQLOG.logF)
          KQLOG.L("Batch Job not started because of LOCKED status");
        sockClient.writeInt(JPOOLINEXC);
        sockClient.flush();
        return;
      }

      // The subsystem is keyed by company and division and chosen with the routed flags; a null
      // return leaves status 1.
      se =
          MvxSupervisor.getSubs(usid, MvxSupervisor.getSubsKey(cono, divi), f_flags);
      if (se != null) {

        MvxSocket sock = se.getSocket();
        // Forwards the request under interface code 4 and reads back one int, which is passed to
        // the client unchanged.
        sock.writeInt(4); // Interface
        sock.writeInt(flags);
        sock.writeInt(cono);
        sock.writeUTF(divi); // Division
        sock.writeUTF(lanc); // Language
        sock.writeUTF(usid); // User Id
        sock.writeUTF(pgm); // Program
        sock.writeUTF(bjno);
        sock.writeUTF(jna);
        sock.writeUTF(mrpLib);
        sock.flush();
        status = sock.readInt();
      } else {
        KQLOG.I("BatchDispatcher: Could not get subsystem");
        status = 1;
      }
    } catch (Exception ex) {
      KQLOG.EX("BatchDispatcher failed", ex);
      status = 1;
      KQLOG.EX(ex);
    } finally {
      // Also runs on the early refusal returns, where se is still null; a borrowed entry is freed
      // before the client receives the status.
      if (se != null)
        MvxSupervisor.freeSubs(se);
    }

    try {
      // If IOException then user just wont see message
      sockClient.writeInt(status);
      sockClient.flush();
    } catch (IOException ex) {
      KQLOG.EX(ex);
    }
  } // doStartJob

  // New version of doStartJob
  void doStartJobExt(MvxSocket sockClient, boolean blocking) {
    SysEntry se = null;
    final int JOBLOCKED = 3;
    final int JPOOLINEXC = 4;
    final int OK = 0;
    int flags = 0;
    int cono = 0;
    String divi = "";
    String lanc = "";
    String usid = "";
    String pgm = "";
    String mrpLib = "";
    int status = 1;

    // Same shutdown reply as doStartJob: status 1, then the socket is closed.
    if (((GenericVM) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner()).getShutdown() == true) {
      try {
        sockClient.writeInt(1);
        sockClient.flush();
      } catch (IOException ex) {
        KQLOG.EX(ex);
      }
      sockClient.close();
      return;
    }

    int jobId = 0;
    String jobAddr = "";
    int jobPort = 0;

    try {
      flags = sockClient.readInt();
      cono = sockClient.readInt();
      divi = sockClient.readUTF();
      lanc = sockClient.readUTF();
      usid = sockClient.readUTF();
      pgm = sockClient.readUTF();
      String bjno = sockClient.readUTF();
      String jna = sockClient.readUTF();
      mrpLib = sockClient.readUTF();
    
      // Unlike doStartJob, no acknowledgement follows the strings, so the client's first reply is
      // either a refusal code or the final status.
      int vmStatus = MvxSupervisor.getInstance().getVMStatus();
      int vmLockFlags = MvxSupervisor.getInstance().getLockFlags();

      if ((flags & vmLockFlags) != 0) {
        if (KQLOG.logF)
          KQLOG.L("Job " + pgm + " not started due to job TYPE LOCK");
        sockClient.writeInt(JOBLOCKED);
        sockClient.flush();
        return;
      } else if (vmStatus == 6) { // critical
        if (KQLOG.logF)
          KQLOG.L("Job " + pgm + " not started due to CRITICAL status");
        sockClient.writeInt(JOBLOCKED);
        sockClient.flush();
        return;
      } else if (vmStatus == 7) { // locked
        if (KQLOG.logF)
          KQLOG.L("Job " + pgm + " not started due to LOCKED status");
        sockClient.writeInt(JPOOLINEXC);
        sockClient.flush();
        return;
      }

      // A null default for the user yields status 2 without contacting any subsystem. When cono is
      // defaulted, the supplied division is replaced as well.
      String rhADTCD = MvxSupervisor.getDefaultConoDivi(usid);
      if (rhADTCD != null) {
        // If no company is supplied, use the user's default company and division
        if (cono < 0) {
          cono = MvxSupervisor.getConoFromConoDivi(rhADTCD);
          divi = MvxSupervisor.getDiviFromConoDivi(rhADTCD);
        }
        int f_flags = getRoutingFlags(usid, pgm, flags);
        se =
            MvxSupervisor.getSubs(usid, MvxSupervisor.getSubsKey(cono, divi), f_flags);
        if (se != null) {

          MvxSocket sock = se.getSocket();
          // Sends code 18 followed by the blocking flag. A job id follows the status only when the
          // status is 0, and the reads mirror that.
          sock.writeInt(18); // StartJobExt
          sock.writeInt(flags);
          sock.writeInt(cono);
          sock.writeUTF(divi); // Division
          sock.writeUTF(lanc); // Language
          sock.writeUTF(usid); // User Id
          sock.writeUTF(pgm); // Program
          sock.writeUTF(bjno);
          sock.writeUTF(jna);
          sock.writeUTF(mrpLib);
          sock.writeBoolean(blocking);
          sock.flush();
          status = sock.readInt();
          if (status == OK)
            jobId = sock.readInt();
          jobAddr = sock.getInetAddress().getHostAddress();
          jobPort = sock.getPort();
        } else {
          KQLOG.E("BatchDispatcher: Could not get subsystem");
          status = 1;
        }
      } else
        status = 2; // Bad application context
    } catch (IOException ex) {
      status = 1;
      KQLOG.EX(ex);
    } finally {
      if (se != null)
        MvxSupervisor.freeSubs(se);
    }

    try {
      // If IOException then user just wont see message
      sockClient.writeInt(status);
      // On success the reply is the status, the possibly defaulted company and division, the job
      // id, and the subsystem socket's address and port. Any other status is sent alone.
      if (status == OK) {
        sockClient.writeInt(cono);
        sockClient.writeUTF(divi);
        sockClient.writeInt(jobId);
        sockClient.writeUTF(jobAddr);
        sockClient.writeInt(jobPort);
      }
      sockClient.flush();
    } catch (IOException ex) {
      KQLOG.EX(ex);
    }
  } // doStartJobExt

  /**
   * The class that handles the batch connection
   */
  private static class BDConnection extends MvxThread {
    boolean startMI;
    MvxSocket sockClient;
    private final BatchDispatcher dispatcher;

    BDConnection(BatchDispatcher dispatcher, MvxSocket sock) {
      this.dispatcher = dispatcher;
      startMI = false;
      this.sockClient = sock;
      setName("BDConnection");
    }

    public void runThread() {
      try {
        int cmd;
        while (!isCondemned()) {
          try {
            // A read timeout just repeats the loop so isCondemned is rechecked; any other
            // IOException ends the connection.
            cmd = sockClient.readInt();
          } catch (IOException ex) {
            if (ex instanceof InterruptedIOException) {
              continue;
            } else
              throw ex;
          }
          // Codes 1 to 3 start jobs; 'a' (97) answers a ping with 0, and 'b' (98) answers and then
          // ends the connection. Any other value is ignored, and the next int is read.
          switch (cmd) {
            case STARTJOB :
              if ((KQLOG.comF & 2) != 0)
                KQLOG.C(2, "BatchDispatcher:STARTJOB");
              dispatcher.doStartJob(sockClient);
              break;

            case STARTJOBEXT :
              if ((KQLOG.comF & 2) != 0)
                KQLOG.C(2, "BatchDispatcher:STARTJOB");
              dispatcher.doStartJobExt(sockClient, false);
              break;

            case STARTJOBEXT_BLOCKING :
              if ((KQLOG.comF & 2) != 0)
                KQLOG.C(2, "BatchDispatcher:STARTJOB");
              dispatcher.doStartJobExt(sockClient, true);
              break;

            case 'a' : // ping
              sockClient.writeInt(0);
              sockClient.flush();
              break;

            case 'b' : // ping and quit
              sockClient.writeInt(0);
              sockClient.flush();
              return; // go to finally
          }
        }
      } catch (IOException ex) {
        KQLOG.EX(ex);
      } finally {
        // The client socket is closed on every exit unless startMI has been set.
        if (!startMI) {
          sockClient.close();
        }
      }
    }
  }
  
    public static void checkParameters(MvxStarter.CheckToken ct) {
        try {
            // Trial bind on p_port, closed at once. A failure goes to the token's error log, and
            // setDone runs in every case.
            MvxServerSocket sock = new MvxServerSocket(0, certsLookup, p_port, 100);
            sock.close();
        } catch (IOException ex) {
            ct.errorLog("mvx.os.wm.BatchDispatcher Unable to allocate port " + p_port + ": " + ex);
        } finally {
            ct.setDone();
        }
    }

    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        p_port = mdir.getBatchDispatcherPort();

        // Each entry is user,program,type, and only the first character after the second comma
        // counts. Example: "U1,PGM,y" adds key "U1:PGM" with 256, and "U1,PGM,Yes" gives the same
        // result.
        String routing[] = mdir.getJobtypeRouting();
        if (routing != null && routing.length > 0) {
            int ix, ox;
            for (int i = 0; i < routing.length; i++) {
                // entry format: user,program,type
                ix = routing[i].indexOf(',');
                if (ix < 0) {
                    KQLOG.E("Invalid (1) routing table entry " + i + " " + routing[i]);
                } else {
                    String user = routing[i].substring(0, ix);
                    ox = ix + 1;
                    ix = routing[i].indexOf(',', ox);
                    if (ix < 0) {
                        KQLOG.E("Invalid (2) routing table entry " + i + " " + routing[i]);
                    } else {
                        String program = routing[i].substring(ox, ix);
                        // Rejects an entry that ends right after the second comma, such as
                        // "U1,PGM,".
                        if (ix + 1 >= routing[i].length()) {
                            KQLOG.E("Invalid (3) routing table entry " + i + " " + routing[i]);
                        } else {
                            char type = routing[i].substring(ix + 1, ix + 2).charAt(0);
                            int f_type = -1;
                            switch (type) {
                            case 'X' :
                            case 'x' :
                                f_type = 128;
                                break;
                            case 'Y' :
                            case 'y' :
                                f_type = 256;
                                break;
                            case 'Z' :
                            case 'z' :
                                f_type = 512;
                                break;
                            default :
                                KQLOG.E("Invalid (type) routing table entry " + i + " " + routing[i]);
                                // An unknown type letter skips the entry, so nothing is added for
                                // it.
                                continue;
                            }
                            KQLOG.D("Add routing " + user + ":" + program + ":" + type);
                            routingTable.put(user + ":" + program, f_type);
                        }
                    }
                }
            }
        }

        // This certificate set is used both by serverLoop and by checkParameters.
        certsLookup = mdir.getCertificatesInternal();
    }

    static {
        initParameters();
    }

    public static String version;
    static {
        version = "$Revision: /main/DEV_12/SP_12.4.6/28 $";
    }
}
