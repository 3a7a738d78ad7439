/*
 * Runs one client session of a command protocol over an MESocket. The constructor opens the
 * socket, choosing a recording METestSocket when a script port is registered for the client
 * address, and then creates an MESessionStartup thread that calls run. run reads integer command
 * codes and dispatches them: MVXWRITE passes client records into the MEBuffer, MVXREAD sends the
 * buffers the server has accumulated back in packages, MVXTESTDATA stores data for the next
 * program, and MVXRUN builds a control block and starts a PGC on the buffer. The write, test-data
 * and run handlers acknowledge with an int 0 after reading their input. startProgram blocks until
 * the startup thread finishes, and endProgram restores the command budget and starts a new startup
 * thread.
 */
package mvx.os.movexExplorer;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.PGC;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxSubs;
import mvx.runtime.MvxPool;
import mvx.tst.common.ScriptSession;
import mvx.util.KQLOG;
import mvx.util.MvxIntVector;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class MESession
{
  private MESocket        socket;
  private MEBuffer        internalBuffer;
  /**
   * Holds the cumulative end offsets of the packages for one doMVXREAD reply. Only the first
   * getNrOfValidElements entries count, and the vector is reset after each reply.
   */
  private MvxIntVector    packageSizeContr =
    new MvxIntVector (5,5); /* Contains info to write pack size to mux buffer */
  /**
  * the "User ID" for this session
  */
  String                  uid;
  private boolean         bScript  = false;
  /**
   * Character mode shared by all sessions; mode 1 selects the shorter field and control-block
   * sizes in doMVXRUN.
   */
  private static int      charMode = MEConstants.MECHARMODE;
  /**
   * Set by MVXTESTDATA, handed to the next PGC and then cleared.
   */
  private String   test_data = null;
  private long    tstamp = 0;
  /**
   * Milliseconds from tstamp to the end of the last doMVXWRITE; it is measured only in script
   * mode.
   */
  private int    syncTimer = 0;
  private MESessionStartup meStart;
  /**
   * Number of commands one call of run reads. MVXTESTDATA adds one, so test data does not use up a
   * slot.
   */
  int    nStart = 2;
  private MvxSubs         owner   = null;
  public boolean  bciMode = false;
  public boolean  saveBciFlow = false;
  public String   flowName = "Edit Manager";

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/15 $";

  public MESession (InetAddress ip, int port, String uid, MvxSubs owner, boolean hb, boolean isTrusted, int clientVersion)
  {
    this.owner = owner;
    this.uid   = uid;
    try
    {
       String addr = ip.getHostAddress();
       // Loopback is replaced with the host's own address, so the script-port lookup sees the same
       // address for local clients.
       if (addr.equals("127.0.0.1"))
       {
         addr = InetAddress.getLocalHost().getHostAddress();
       }
       int scriptPort = ScriptSession.getDSPScriptPort(addr);
       String scriptAddr = ScriptSession.getDSPScriptAddr(addr);
       // A nonzero script port means a recorder is registered for this client, so all traffic is
       // mirrored into a script.
       if (scriptPort != 0)     // sessions for script recording
       {
          ScriptSession.resetDSPScript(addr);
          METestSocket ts;
          socket = ts = new METestSocket( new Socket (ip, port), scriptAddr, scriptPort);         // we need to define this socket for test purposes
          socket.writeInt(0);                                        // start the session
          // The script starts with a record headed by 999999, the MVXTESTDATA code handled in run,
          // then sub-code 1 and the user ID. None of this is sent to the client.
          ts.writeTestInt(999999);                                   // begin all with test data
          ts.writeTestInt(1);
          ts.writeTestData(uid.getBytes());                          // the user ID
          bScript = true;
          tstamp =  System.currentTimeMillis();
       } else
       {
           socket = new MESocket (MEPGC.createSocket(ip, port));
           socket.setClientVersion( clientVersion );
           if (hb)
           {
               // With heartbeat on, reads time out after ME_HB_TIMEOUT_MS instead of blocking.
               socket.getSocket().setSoTimeout(MEConstants.ME_HB_TIMEOUT_MS);
           }
           socket.writeInt(0);        // start the session
           if (isTrusted) socket.serverHandshake(MEPGC.getCertificates());
       }
    } catch (Exception e)
    {
      // On any setup failure the user reservation is released and the constructor returns early.
      // internalBuffer and meStart then stay null, so no command loop starts.
      KQLOG.EX(e);
      if (socket != null)
        socket.close();
      owner.unReserveUser();
      return;
    }
    // internalBuffer must exist before meStart, because MESessionStartup starts its thread at once
    // and that thread calls run, which uses the buffer.
    internalBuffer = new MEBuffer(this);
    meStart = new MESessionStartup (this);
  }

  public int getClientVersion( ){return socket.getClientVersion( );}

  public void run ()
  {
    int cmd;
    boolean done = false;

    ScriptSession.start();
    // Reads up to nStart commands. MVXRUN leaves the loop at once and keeps the session open,
    // while end, kill or an unknown code sets done. A read at end of stream returns 0, which falls
    // to default and ends the session.
    commandLoop:
    for(int i=0;i<nStart && !done;i++)
    {
	  cmd = socket.readInt();
	  switch (cmd)
      {
      	case 3487634: // MVXENDPGMSVR
          	if (KQLOG.debF) KQLOG.D ("MVXENDPGMSVR!");
             done = true;
          	break;
      	case 23978612: // MVXFLUSH
         	KQLOG.E ("MVXFLUSH encountered!!! (should not happen)");
         	break;
      	case 1298713: // MVXWRITE
         	doMVXWRITE();
            break;
      	case 47635: // MVXREAD
         	doMVXREAD();
         	break;
      	case 91289182: // MVXKILLSERVER
          	if (KQLOG.debF) KQLOG.D ("MESession:MVXKILLSERVER");
          	done = true;
          	break;
      	case 43112: // MVXSTART
         	break;
      	case 921346: // MVXRUN
         	doMVXRUN();
         	break commandLoop;
      	case 999999: // MVXTESTDATA
         	doMVXTESTDATA();
         	break;
      	default:
         	System.err.println("Stop in MESession " + cmd);
         	done = true;
     }
    }
    // Any later call of run reads only one command, unless endProgram restores the budget first.
    nStart = 1;

    if(done)
    {
       	// Teardown order: flush pending output, close the socket, release the user, then stop the
       	// buffer and the script recorder.
       	socket.flush ();
       	socket.close ();
        endSession();
       	internalBuffer.stop ();
        ScriptSession.stop();
    }
  }

  public void doMVXREAD ()
  {
    MvxPool              pool = null;
    int                  length = 0;
    int                  bufferPointer = 0;

    pool = internalBuffer.getPool();
    Vector accumulatedBuffers = internalBuffer.serverRead();     // includes blocking read
    if (accumulatedBuffers != null)
    {
    // The package size controller vector holds the cumulative end offset of each
    // package; a new package is started whenever the running package length
    // exceeds 131072 bytes.
    //
    // Note that the heading 8 bytes of each buffer must be added before the package size
    // controller vector is calculated.
      int packageLength = 0;
      int nrOfPackages = 0;
      Enumeration e = null;

      e = accumulatedBuffers.elements();
      while (e.hasMoreElements())
      {
        byte[] buffer = (byte[]) e.nextElement();
        length += buffer.length + 8;
        packageLength += buffer.length + 8;
        // Worked example with buffers of 100000 and 50000 bytes. After the first buffer, length
        // and packageLength are both 100008. The second raises length to 150016 and packageLength
        // past 131072, so offset 100008 is stored and packageLength restarts at 50008. The final
        // step then stores 150016, which gives two packages.
        if (packageLength > 131072)
        {
          packageSizeContr.set (nrOfPackages++,
                 length - (buffer.length + 8));
          packageSizeContr.incValidElements();
          packageLength = buffer.length + 8;
        }
      }
      // The last open package always ends at the total length.
      if (packageLength > 0)
      {
        packageSizeContr.set (nrOfPackages++, length);
        packageSizeContr.incValidElements();
      }
      byte[] sendBuffer;
      if (pool != null)
        sendBuffer = pool.getBuff (length);
      else
        sendBuffer = new byte[length];

      int mode;
      for (Enumeration e1 = accumulatedBuffers.elements(); e1.hasMoreElements(); )
      {
        byte[] buffer = ((byte[])e1.nextElement());
        // Each buffer gets an 8-byte header holding its length and a mode word. The mode is 19 for
        // every buffer but the last and 20 for the last, so the client can see where the sequence
        // ends.
        if (e1.hasMoreElements())
          mode = 19;
        else
          mode = 20;
        putBufferInt (buffer.length,sendBuffer,bufferPointer);
        putBufferInt (mode,sendBuffer,bufferPointer + 4);
        try
        {
           System.arraycopy (buffer, 0, sendBuffer,
                  bufferPointer + 8, buffer.length);
        } catch (Exception exception)
        {
           KQLOG.EX(exception);
        }
        bufferPointer += buffer.length+8;
      }

      // A pooled reply is split at the packageSizeContr offsets and the send buffer goes back to
      // the pool. An unpooled reply is one 0 followed by one length-prefixed block.
      if (pool != null)
      {
        socket.writeData (sendBuffer, pool, packageSizeContr);
      } else
      {
        socket.writeIntWithoutFlush(0);
        socket.writeData (sendBuffer);
      }
      packageSizeContr.reset();                 // the vector is to be used again

      // In script mode, a sync record (999999, 3, elapsed ms) is written when the last client
      // write took more than 100 ms, and the timer restarts.
      if (bScript && syncTimer > 100) // 100 milisec sync period
      {

         METestSocket ts = (METestSocket) socket;
         ts.writeTestInt(999999);
         ts.writeTestInt(3);
         ts.writeTestInt(syncTimer);
         tstamp =  System.currentTimeMillis();
      }
    }
  }

  public void doMVXWRITE ()
  {
    long nstamp = 0;
    byte[] buffer;
    MvxPool pool = internalBuffer.getPool();
    if (pool != null)   // enabled for Pools
    {
      buffer = socket.readData (pool);
    }
    else   // enabled for by-passing Pools
    {
      buffer= socket.readData ();
    }
    // Receipt is acknowledged before the records are parsed.
    socket.writeInt (0);
    byte[] subBuffer;
    int length;
    int bufferPointer = 0;
    MvxString ms = new MvxString( 12 );
    MvxRecord mr = new MvxRecord( buffer );
    mr.setCharMode( charMode );
    // Each record is an 8-byte header whose first 4 bytes give its length, followed by that many
    // bytes. For example, a header giving 10 at offset 0 covers bytes 8 to 17, and the next header
    // is at 18. A zero length is a flush marker. A short header or a length that runs past the
    // buffer stops parsing.
    while (bufferPointer < buffer.length)
    {
       if (buffer.length - bufferPointer < 8)
       {
          KQLOG.E ("Incomplete record header in MESession at offset " + bufferPointer);
          break;
       }
       length = getBufferInt (buffer,bufferPointer);
       if (length == 0)
       {
          bufferPointer += 8;
          internalBuffer.serverFlush();
          continue;
       }
       if (length < 0 || length > buffer.length - bufferPointer - 8)
       {
          KQLOG.E ("Invalid record length in MESession: " + length);
          break;
       }
       mr.bufferPointer = bufferPointer + 8;
       // The first 12 characters name the request. ICFCMD *ENV and *BYE are dropped; every other
       // record is copied into its own buffer, which serverWrite takes over.
       mr.getStringAlfa(ms);
       String s = ms.toStringRTrim();
       if( s.equals("ICFCMD  *ENV") || s.equals("ICFCMD  *BYE") )    // ignore client requests
       {
       } else
       {
          if (pool != null)
             subBuffer = pool.getBuff (length);
          else
             subBuffer = new byte[length];
          try
          {
            System.arraycopy (buffer, bufferPointer+8,
                           subBuffer, 0, length);
            internalBuffer.serverWrite (subBuffer);
          }
          catch (Exception e)
          {
            KQLOG.EX(e);
          }
        }
       bufferPointer += length+8;
    }
    if (bScript)
    {
       nstamp =  System.currentTimeMillis();
       syncTimer = (int) (nstamp - tstamp);
    }
    // The received buffer is returned to the pool only after every record has been copied out of
    // it.
    if (pool != null)
        pool.releaseBuff (buffer);

  }

  // Reads the test data block that is handed to the next started program.
  public void doMVXTESTDATA ()
  {
     // The block is always 40 bytes, whatever charMode is.
     byte[] buffer = socket.readData (40);
     test_data = new String(buffer);

     socket.writeInt (0);
     // One extra command is allowed, so MVXRUN can still follow in the same run.
     nStart++;
  }

  public void doMVXRUN ()
  {
    // If the GenericVM owning the current thread group is shutting down, the client is dropped
    // without reading the request.
    if (((GenericVM) ((MvxThreadGroup) Thread.currentThread().
                          getThreadGroup()).getOwner()).getShutdown() )
    {
        socket.close();
        return;
    }
    // The request holds two 10-character fields, environment first and then program: 20 bytes in
    // mode 1, 40 otherwise.
    int size = (charMode==1) ? 20 : 40 ;
    byte[] buffer = socket.readData(size);

    MvxString env = new MvxString( 10 );
    MvxString pgm = new MvxString( 10 );
    MvxRecord mr = new MvxRecord( buffer );
    mr.setCharMode( charMode );
    mr.reset();
    mr.getStringAlfa( env );
    mr.getStringAlfa( pgm );
    int ICFCTLlen = (charMode==1) ? 281:562;
    MvxPool pool = null;
    byte[] ICFCTL = null;

    pool = internalBuffer.getPool();
    if (pool != null)
      ICFCTL = pool.getBuff (ICFCTLlen);
    else
      ICFCTL = new byte[ICFCTLlen];

    socket.writeInt (0);

    String program  = pgm.toStringRTrim().toUpperCase();
    String env_data = env.toStringRTrim().toUpperCase();
    // fill the control block with blanks for the current character mode
    if (charMode==1)
    {
       for (int i = 0; i < ICFCTL.length; i++)
          ICFCTL[i] = 64;
     } else
     {
       for (int i = 0; i < ICFCTL.length; i += 2)
       {
          ICFCTL[i]   = (byte) 0x00;
          ICFCTL[i+1] = (byte) 0x20;
       }
    }
    // The blank control block is written to the buffer before the program is started on it.
    internalBuffer.serverWrite (ICFCTL);
    internalBuffer.dump ();

    // test_data is cleared after this, so it reaches only this one program.
    new PGC (internalBuffer, program, uid, env_data,  test_data);
    test_data = null;
  }

  /**
   * Reads a 4-byte big-endian int at bufferPointer. Negative bytes are first lifted into 0..255,
   * so the bytes 00 00 01 2C give 300.
   */
  private static int getBufferInt (byte[] buffer, int bufferPointer)
  {
    int cChars = 0;
    int cCharsTmp = 0;

    for (int i=0; i < 4; i++)
    {
      cCharsTmp = buffer[i+bufferPointer];
      cCharsTmp = (cCharsTmp < 0) ? 256 + cCharsTmp : cCharsTmp;
      cChars |= (cCharsTmp << (8*(4-1-i)));
    }
    return cChars;
  }

  /**
   * Writes x as 4 big-endian bytes; this is the inverse of getBufferInt.
   */
  private static void putBufferInt (int x, byte[] buffer, int bufferPointer)
  {
    for (int i=0; i < 4; i++)
    {
      buffer[i+bufferPointer] = (byte) ((x >> 8*(4-1-i)) & 0xFF);
    }
  }

  public void endSession()
  {
      owner.unReserveUser();
      socket.close();
  }

  /**
   * Blocks until the current startup thread has finished run. The flag is checked under meStart's
   * lock, and runThread notifies under the same lock. An interrupt ends the wait silently.
   */
  public void startProgram()
  {
     synchronized( meStart)
     {
        if( !meStart.bFinished)      // wait for the startup thread to finish
        {
         try{
                 meStart.wait();
             } catch( InterruptedException ex){}
        }
     }
  }

  /**
   * Prepares the session for another program: it restores the two-command budget and starts a new
   * startup thread, which runs run again on the same socket.
   */
  public void endProgram()
  {
     nStart = 2;
     meStart = new MESessionStartup (this);

  }

  // Thread that runs the session's command loop
  private static class MESessionStartup extends MvxThread
  {
    boolean    bFinished;

    private final MESession session;

    MESessionStartup (MESession session)
    {
      this.session = session;
      bFinished = false;
      setUid (session.uid);
      setName ("MESessionStartup");
      start();
    }

    public void runThread ()
    {
      session.run ();
      // bFinished is set before notifyAll, so a waiter that wakes sees the flag already true.
      bFinished = true;
      synchronized (this)         // wake up threads waiting in startProgram
      {
        notifyAll();
      }
    }

    public void finalCleanup ()
    {
       // Cleanup of this thread ends the whole session: the user is released and the socket
       // closed.
       session.endSession();
    }
  }
}
