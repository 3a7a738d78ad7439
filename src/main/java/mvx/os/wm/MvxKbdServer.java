/*
 * Listens on a TCP port and starts a separate MvxKbdMonitor thread for each accepted socket, and
 * that monitor runs its own login and command loop. p_port starts as DEFAULT_PORT and is replaced
 * at class initialization by what the directory returns when given that value, and each server
 * copies it when constructed. checkParameters only checks that the port can be bound, closing the
 * test socket at once.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;

public class MvxKbdServer
    extends MvxThread
{
  static final int DEFAULT_PORT = 6060;

  public MvxKbdServer()
  {
    setDaemon(true);
    setName("MvxKbdServer");
  }

  private void serverLoop()
  {
    try {
      sockServer = new MvxServerSocket(0, port, 100);
      if (KQLOG.debF)
        KQLOG.D("MvxKbdServer:" + port);
      while (!isCondemned()) {
        MvxSocket sock = (MvxSocket) sockServer.accept();
        // The monitor constructor runs the login dialogue on this thread, so no other connection
        // is accepted until it returns.
        new MvxKbdMonitor(sock).start();
      }
    } catch (IOException ex) {
      // An IOException is logged only when the thread was not killed.
      if (!isKilled())
        KQLOG.EX(ex);
    }
  }

  public void finalCleanup()
  {
    try {
      sockServer.close();
    } catch (IOException ex) {
      KQLOG.WX(ex);
    }
  }

  public void runThread()
  {
    serverLoop();
  }

  public static boolean checkParameters()
  {
    if (KQLOG.debF)
      KQLOG.D("MvxKbdServer checking parameters...");
    try {
      MvxServerSocket sock = new MvxServerSocket(0, p_port, 100);
      sock.close();
      if (KQLOG.debF)
        KQLOG.D("MvxKvxServer check OK.");
      return true;
    } catch (IOException ex) {
      KQLOG.EX("MvxKbdServer check failed.", ex);
      return false;
    }
  }

  private static void initParameters()
  {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    p_port = mdir.getKbdServerPort(p_port);
  }

  static int p_port = DEFAULT_PORT;
  /**
   * Copied at construction, so a later change to p_port does not affect an existing server.
   */
  int port = p_port;
  MvxServerSocket sockServer;

  static
  {
    initParameters();
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
}
