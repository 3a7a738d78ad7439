/*
 * Connects a remote client socket to a debugger process started for a running subsystem. run()
 * checks the subsystem through ASubs, starts startdebug.cmd with the subsystem's address, its
 * port, that port plus p_debugPort, and its source path, then joins the process and socket with
 * two forwarding threads. Both forwarders share the finished flag, and the first one to end wakes
 * run(), which then stops the process and closes the socket. sockClient and debugProcess must be
 * set before the forwarders are built, because their constructors read both.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

public class DebugActivator
{
    Process debugProcess = null;
    MvxSocket sockClient;
    /**
     * A one-element array serving as both the stop flag and the monitor that run() waits on and
     * the forwarders notify.
     */
    boolean[] finished = { false };
    
	/**
	 * Offset added to the subsystem port to form the debugger port; the static block below
	 * replaces this default with the directory setting.
	 */
	static int p_debugPort = 100;
	
	static
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_debugPort = mdir.getSubsDebugPortOffset();
	}
	
  public void run( MvxSocket sock, String addr, int port )
  {
    String classPath;
    ASubs aSubs;

    try 
    {
      KQLOG.L( "Starting debugger for client " + sock.getInetAddress() );

      
      // Status text for the client goes straight onto the socket's output.
      PrintStream out = new PrintStream( sock.getOutputStream() );

      //---------------------------------------
      //Get subs name and check status
      //---------------------------------------
      aSubs = new ASubs(addr, port); 
      aSubs.check();

      // If the subsystem is not reachable, the client is told and nothing is started.
      if ( ! aSubs.isUp() )  
      {
        out.println( "Could not connect to debug subsystem " + aSubs);
        return;
      }
      else 
      {
        classPath = aSubs.getClassPath();

        String sourcePath = SysInfo.getSourcePath(classPath);
        String[] cmds;

        // With a subsystem port of 6000 and an offset of 100, the debugger is passed ports 6000
        // and 6100; the source path is quoted so spaces in it stay one argument.
        cmds = new String[]{ "startdebug.cmd", "-console", 
              
                aSubs.getAddr(), "" + ( aSubs.getPort() ), 
                  "" + ( aSubs.getPort() + p_debugPort ), 
                    "\"" + sourcePath + "\"" };

        aSubs.release();
        out.println( "Starting debugger...\r" );
        Runtime rt = Runtime.getRuntime();

        debugProcess = rt.exec( cmds );

        // Drain the debugger error output so the process does not block.
        final InputStream errStream = debugProcess.getErrorStream();
        // A daemon thread reads stderr to its end so that a full error pipe cannot stall the
        // debugger; it does not keep the JVM alive.
        Thread errDrain = new Thread()
        {
          public void run()
          {
            try
            {
              while ( errStream.read() >= 0 )
              {
              }
            }
            catch ( IOException ex )
            { // Just terminate the thread
            }
          }
        };
        errDrain.setDaemon( true );
        errDrain.start();

        // Must be set before the forwarders are constructed, since both take their socket streams
        // from this field.
        sockClient = sock; 
                
        // Forward the debugger output to the socket and the socket input
        // to the debugger.
        InputStreamForward forwarder1 = new InputStreamForward( this );
        forwarder1.start();
        
        OutputStreamForward forwarder2 = new OutputStreamForward( this );
        forwarder2.start();
        
        // The loop guards against spurious wakeups; if the wait itself fails, it breaks out and
        // cleanup still runs.
        synchronized ( finished ) 
        {  
           while ( ! finished[0] )
           {
             try 
             {
                finished.wait(); // Wait until one of the forwarders has finished.
             }
             catch( Exception ex) 
             {
               break;
             }
           }
        }

        KQLOG.L( "Stopping debugger for client " + sock.getInetAddress() );

        // Runs as soon as either direction ends, which also ends the other forwarder once its
        // stream fails.
        debugProcess.destroy();
        sockClient.close();
      }
    } 
    catch (IOException ex) 
    {
      KQLOG.EX("Debug console failed", ex);
    }
  }

  /**
   * Copies client input to the debugger's stdin, and echoes it back to the client.
   */
  private static class OutputStreamForward extends MvxThread 
  {
    OutputStream out;
    InputStream inSock;
    OutputStream outSock;
    private final DebugActivator owner;
    
    OutputStreamForward (DebugActivator owner) throws IOException
    {
        this.owner = owner;
   	out = owner.debugProcess.getOutputStream();
      outSock = owner.sockClient.getOutputStream();
      inSock = owner.sockClient.getInputStream();
    }

    public void runThread() {
      try {
        int read = 0;
        int last=0;
        while ((read = inSock.read()) >= 0) {
          outSock.write( read );
          // The echo adds LF after each CR, so a client sending "x\r" sees "x\r\n" while the
          // debugger gets "x\r".
          if(( read == 13) ){
            outSock.write( 10 );
          }
          outSock.flush();
          out.write( read );
          out.flush();
          last = read;
        }
      }
      catch(Exception ex) { // Just terminate the thread
      }
	    
      // Sets the shared flag under its monitor and wakes run(), whether the socket ended normally
      // or with an error.
      synchronized ( owner.finished )
      {
         owner.finished[0] = true;
         owner.finished.notifyAll();
      }
      
    }
  }

  /**
   * Copies the debugger's stdout to the client socket.
   */
  private static class InputStreamForward extends MvxThread 
  {
    InputStream in;
    OutputStream outSock;
    private final DebugActivator owner;

    InputStreamForward (DebugActivator owner) throws IOException
    {
        this.owner = owner;
        in = owner.debugProcess.getInputStream();
        outSock = owner.sockClient.getOutputStream();
    }

    public void runThread() 
    {
      try 
      {
        int read = 0;
        int last = 0;
        while ((read = in.read()) >= 0) 
        {
          // Inserts CR before a bare LF: "a\n" goes out as "a\r\n", while "a\r\n" stays unchanged
          // because last is already 13.
          if( (read == 10) && ( last != 13) ){
            outSock.write( 13 );
          }
          outSock.write( read );
          outSock.flush();
          last = read;
        }
      }
      catch(Exception ex) 
      { // Just terminate the thread
      }
      
      synchronized (owner.finished )
      {
         owner.finished[0] = true;
         owner.finished.notifyAll();
      }
    }    
  }
	 public static String version =
	 "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
