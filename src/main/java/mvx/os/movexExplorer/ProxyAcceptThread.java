package mvx.os.movexExplorer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

// Accepts one connection on a port taken from the configured ME proxy range
// and then relays data between that connection and the client socket.
//
class ProxyAcceptThread extends MvxThread
{
  private static int basePort = 7000;
  private static int range =1000;
  private static byte used[];
  private int portOffs;
  private MESocket clientSocket;
  private ServerSocket ss;
  public static String version;
  
  static
  {
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    basePort = mdir.getMeProxyPort(basePort);
    range = mdir.getMeProxyRange(range);
    used = new byte[range];
    version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
  }
  
  /**
  * Opens a server socket on the first unused port in the range
  * starting at base.
  *
  * @return
  *   The server socket, or null if no port in the range could be opened
  */
  private static ServerSocket findPort(int base)
  {
    synchronized (used)
    {
      for (int i = 0; i < range; i++)
      {
        if (used[i] == 0)
        {
          try
          {
             ServerSocket s = new ServerSocket(base+i);
             used[i] = 2;
             return s;
          }
          catch (IOException e)
          {
            continue;
          }
        }
      }
      return null;
    }
  }
  
  
  /**
  * Creates a proxy RPC thread.
  *
  * @param clientSocket
  *  RPC socket connected to server
  *
  * @return
  *   Server port that will be visible to remote part, or -1 if unable to allocate
  */
  static int createProxy(MESocket clientSocket)
  {
    ServerSocket serverSocket = findPort(basePort);
    if (serverSocket == null)
    {
      KQLOG.EX(new RuntimeException(FNDMessage.FND0055(basePort, basePort+range)));
      return -1;
    }
    int portOffs = serverSocket.getLocalPort()-basePort;
    new ProxyAcceptThread(serverSocket, portOffs, clientSocket).start();
    return basePort + portOffs;
  }

  
  
  ProxyAcceptThread(ServerSocket ss, int portOffs, MESocket clientSocket)
  {
    super("ProxyInternalAccept:" + ss.getLocalPort());
    this.ss = ss;
    this.portOffs = portOffs;
    this.clientSocket = clientSocket;
  }
  
    
  public void runThread()
  {
    Socket sock = null;
    
    try
    {
      sock = ss.accept();
      ss.close();
      ss = null;
    }
    catch (Exception e)
    {
      synchronized (used)
      {
        used[portOffs] = 0;
      }
      KQLOG.E("MEPGC.ProxyAcceptThread: Unable to accept connection on " +
              ss.getLocalPort() + ":");
      KQLOG.EX(e);
      try
      {
        ss.close();
      }
      catch (IOException ignore) {}
      return;
    }
    
    new ProxyThread(this, portOffs, clientSocket.getSocket(), sock, "IN");
    new ProxyThread(this, portOffs, sock, clientSocket.getSocket(), "OUT");

  }
  
  
   /*
   * This class has two instances, copying from one input stream to one output stream.
   * Note that we need to decrease the open child count when thread terminates.
   */
  static class ProxyThread extends MvxThread
  {
    byte[] buffer;
    InputStream in;
    OutputStream out;
    int index;

    private final ProxyAcceptThread acceptThread;
    
    ProxyThread(ProxyAcceptThread acceptThread, int rangeIndex, Socket inSock, Socket outSock, String dir)
    {
      super("Proxy" + dir + ":" + outSock.getLocalPort());
      this.acceptThread = acceptThread;
      buffer = new byte[8192];
      index = rangeIndex;
      try
      {
        in = inSock.getInputStream();
        out = outSock.getOutputStream();
      }
      catch (Exception e)
      {
        synchronized (used)
        {
          used[index]--;
        }
        KQLOG.EX(e);
        try
        {
          inSock.close();
          outSock.close();
        }
        catch (IOException ignore) {}
        return;
      }
      
      start();
    }
    
    public void runThread()
    {
      int len = 0;
      try
      {
        while ((len = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, len);
        }
      }
      catch (IOException ignore) {}
      try
      {
        out.flush();
        out.close();
        in.close();
      }
      catch (IOException ignore) {}
      
      synchronized (used)
      {
        used[index]--;
      }
    }
  }

} //class
