/*
 * Listens for BCI connections on a configured port and hands each accepted socket to a
 * ConnectionQueue, which is started together with a session monitor when the listener thread runs.
 * Port, disconnect time, certificate set and trusted mode are loaded from the directory in a
 * static block, so every instance created afterwards sees them. The monitor periodically scans the
 * shared Connection.sessionPool and logs off entries idle longer than the disconnect time,
 * removing an entry only when its logoff succeeds.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Set;

import mvx.bci.BCIEntry;
import mvx.bci.Connection;
import mvx.bci.ConnectionQueue;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxHashtable;

public class BCIDispatcher extends MvxThread {
  // Command codes
  public static final int SET_POOL_SIZE = 1001;
  public static final int GET_POOL_INFO = 1002;
  public static final int GET_BCI_SESSIONS = 1003;
  public static final int LOGOFF_SESSION = 1004;
  public static final int PING = 1005;

  
  final static int DEFAULT_PORT = 9090;
  static int DEFAULT_DISCONNECT_TIME = 300;
  static int p_port = DEFAULT_PORT;
  static int p_disconnect_time = DEFAULT_DISCONNECT_TIME;
  private static Set certsLookup;
  /**
   * The false initializer runs before the static block further down, so the value set by
   * initParameters is the one that stays.
   */
  private static boolean isTrusted = false;

  /**
   * Copies p_port when the instance is created, which is after the static block has loaded the
   * configured port.
   */
  int port = p_port;
/**
 * MvxSocket type that connected to this listener
 */
  MvxSocket sockClient;
  MvxServerSocket sockServer;
  
  BCIDispatcher() {
    this(p_port);
  }
  
  BCIDispatcher(int port) {
    this.port = port;
    // The name follows the class-wide trusted mode, so every dispatcher in one VM gets the same
    // name.
    if (isTrusted)
      setName("BCIDispatcher_Trusted");
    else
      setName("BCIDispatcher");
  }

  
  public static boolean isTrusted(){
      return isTrusted;
  }
  
  private ConnectionQueue queue = null;
  
  private void serverLoop() {
    try {
      // start the monitor that cleans up the user session pool
      new BCISessionMonitor(this).start();
      
      // now start the reader
      queue = new ConnectionQueue();
      queue.start();
      
      // In trusted mode the server socket is built with the certificate set read from the
      // directory; otherwise it is built without one.
      if (isTrusted)
          sockServer = new MvxServerSocket(3, certsLookup, port, 100);
      else 
          sockServer = new MvxServerSocket(3, port, 100);
      
      MvxSocket sock = null;
      
      if (KQLOG.debF)
        KQLOG.C(128, "BCIDispatcher:" + port);

      // Accept timeouts arrive as InterruptedIOException and are ignored so the loop can recheck
      // isCondemned. Other failures are logged and followed by a one-second pause, so a persistent
      // error does not spin the loop.
      while (!isCondemned()) {
        try {
          sock = (MvxSocket) sockServer.accept();
          // hand the connection over to the connection queue
          queue.addConnection(sock);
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
      // A failure to open the server socket ends the listener; it is logged through KQLOG only
      // when the thread was not deliberately killed.
      ex.printStackTrace();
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

  public static void main(String[] args) {
    new BCIDispatcher(p_port).start();
  }
  
  /**
   * Logs off BCI sessions that have been unused longer than the disconnect time
   */
  private static class BCISessionMonitor extends MvxThread {
      private final BCIDispatcher dispatcher;
      
      BCISessionMonitor(BCIDispatcher dispatcher) {
          this.dispatcher = dispatcher;
        setName("BCISessionMonitor");
      }

      public void run() {
        // checks run at roughly a third of the disconnect time
        KQLOG.C(128, "BCISessionMonitor created!");
        while (!isCondemned()) {
            try {
            // Sleeps p_disconnect_time * 300 ms, which is 90000 ms with the default 300 seconds.
            // An interrupted sleep is only logged, and the scan still runs.
            Thread.sleep(p_disconnect_time * 300);
          } catch (Exception e) {
              KQLOG.E("BCISessionMonitor.run() - " + e.toString());
          }

          MvxHashtable users = Connection.sessionPool;
          for (Enumeration e = users.keys(); e.hasMoreElements();) {
            String pid = (String) e.nextElement();
            BCIEntry session = (BCIEntry) users.get(pid);
            KQLOG.C(128, "Unused BCI connection " + session.getUserId() + " - " + session.getUnusedTime() + "ms. (disconnects at " + (p_disconnect_time*1000) + " ms)");
            // getUnusedTime is in milliseconds, so with 300 seconds a session idle for 300001 ms
            // qualifies.
            if (session.getUnusedTime() > p_disconnect_time*1000) { // disconnect time is in seconds
              // ok - scrap this session. If its running, don't kill it
              if (session.logoff()) {
                // removed User entry deallocated, remove from table
                KQLOG.C(128, "User " + session.getUserId() + " removed");
                users.remove(pid);
              } else {
                // still running
                KQLOG.C(128, "User " + session.getUserId() + " is running");
              }
            }
          }
        }
      }
  }
  
  public static void checkParameters(MvxStarter.CheckToken ct) {
      try {
        // Trial bind of the configured port with the certificate-less constructor, closed at once.
        // A failure is reported through the token, and setDone runs in every case.
        MvxServerSocket sock = new MvxServerSocket(3, p_port, 100);
        sock.close();
      } catch (IOException ex) {
        ct.errorLog("mvx.os.wm.BCIDispatcher Unable to allocate port " + p_port + ": " + ex);
      } finally {
        ct.setDone();
      }
  }
  
    private static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        p_port = mdir.getMWSFFeaturesPort();
        p_disconnect_time = mdir.getMWSFFeaturesDisconnecttime(p_disconnect_time);
        certsLookup = mdir.getCertificatesBci(); 
        isTrusted = KeyRing.getMode_Trusted(3);
    }
  
  static {
    initParameters();
  }
  
    public static String version;
    static {
        version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
    }
}
