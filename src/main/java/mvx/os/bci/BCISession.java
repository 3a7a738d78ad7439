/*
 * Runs one business-program session for a remote caller. The constructor connects socket socka to
 * the caller and starts a BCISessionStartup thread, which calls run(). run() reads command codes
 * and sends each to a handler. initBCI reads an ExecuteRequest from socka and starts the program
 * through PGC, sharing bciBuffer with it. In interactive mode a second socket is opened to the
 * host named in the request. Over it, doMVXREAD and doMVXWRITE move framed records between that
 * client and bciBuffer. endProgram and returnMessage send the outcome back over socka, and
 * startProgram blocks until the startup thread's run() has returned.
 */
package mvx.os.bci;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.ExecuteResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;

import mvx.dsp.common.ASFormatConverter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.PGC;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MEPGC;
import mvx.os.movexExplorer.MESocket;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxSubs;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.tst.common.ScriptSession;
import mvx.util.KQLOG;
import mvx.util.MvxIntVector;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * Holds two sockets: socka carries the request in and the ExecuteResponse or ErrorMessage out,
 * while socket is opened only when first needed, to the interactive host, for command traffic.
 */
public class BCISession {
  private MESocket socket;
  private MESocket socka;
  private String uid;
  /**
   * A value of 1 selects the single-byte layout: a 20-byte run header, a 281-byte ICFCTL record
   * and spaces as byte 64. Any other value doubles those sizes and uses two-byte spaces. Being
   * static, it applies to every session at once.
   */
  public static int charMode = MEConstants.MECHARMODE;
  private String test_data = null;
  private BCISessionStartup meStart;
  /**
   * Upper bound for the run() loop. The non-interactive branches set it to 1, run() sets it to 1
   * after the loop, and doMVXTESTDATA raises it so one more command is read.
   */
  int nStart = 2;
  private MvxSubs owner = null;
  private BCIBuffer bciBuffer;
  private BCIDataHolder data;
  /**
   * When set, returnMessage sends error 2001 with this text, whatever state the buffer is in.
   */
  private String fatalError = null;
  public String logMessage = "";

  /**
   * On IOException the constructor closes socka, releases the owner's user reservation and returns
   * early. This leaves bciBuffer and meStart null, so no startup thread runs. Otherwise bciBuffer
   * must exist before BCISessionStartup is built, because that constructor starts the thread that
   * calls run() at once.
   */
  public BCISession(InetAddress ip, int port, String u, MvxSubs owner, boolean isTrusted, int clientVersion) {
  
    this.owner = owner;
    this.uid = u;
    this.clientVersion = clientVersion;
    try {
      KQLOG.C(128, "mvx.os.bci.BCISession - create new Socket port:" + port + " ip:" + ip);     
      socka = new MESocket(new Socket(ip, port));
      socka.setClientVersion(clientVersion);
      socka.writeInt(0);

      if(isTrusted) {
        KQLOG.C(128, "mvx.os.bci.BCISession - shake hands to establish trust "+ port + " ip:" + ip);      
        socka.serverHandshake(MEPGC.getCertificates());
      }

    } catch (IOException e) {
      KQLOG.EX("Unable to connect to BCI Server!", e);
      if (socka != null) {
        socka.close();
      }
      owner.unReserveUser();
      return;
    }
    bciBuffer = new BCIBuffer(this);
    meStart = new BCISessionStartup(this);
  }
  
  public void run() {
    boolean done = false;

    // The label lets case 921346 leave the loop from inside the switch without setting done, so
    // the cleanup after the loop is skipped.
    loop :  for (int i = 0; i < nStart && !done; i++) {
      int cmd = -1;

      // The interactive path needs a nonzero buffer mode and filter type 1. The client socket uses
      // the host and port that initBCI copied from the MPD. returnMessage then tells the caller
      // over socka that execution has started.
      if ((bciBuffer.getMode() != 0) && (bciBuffer.getFilterType() == 1)) {
        if (socket == null) {
          try {
            KQLOG.C(128, "mvx.os.bci.BCISession - PORT=" + data.getMEIP() + ":" + data.getMEPort());      

            socket = new MESocket(MEPGC.createSocket(data.getMEIP(), data.getMEPort()));
            socket.setClientVersion(clientVersion);
            socket.writeInt(0);

            if(MEPGC.isTrusted("BCI")) {
              socket.clientHandshake(); 
            }

            returnMessage();
            
            KQLOG.C(128, "Now we go interactive");

          } catch (Exception e) {
            KQLOG.EX("Failed to connect to client (mvx.os.bci.BCISession - PORT=" + data.getMEIP() + ":" + data.getMEPort() + ")", e);      
            try {
              fatalError = "Can't connect to MovexExplorer.";
              endProgram();
            } catch (Exception e2) {
              KQLOG.EX("Failed to end called program", e2);              
            }
            throw new RuntimeException(e.toString());
          }
        }
        cmd = socket.readInt();
        // In interactive mode a zero command is treated as case 2, which ends the session with
        // mode 2.
        if ((bciBuffer.getFilterType() == 1) && (cmd == 0)) {
          cmd = 2;
        }
      } else if( bciBuffer.getFilterType() == 3 ) {
        nStart = 1;
        cmd = bciBuffer.getMode();
      } else {
        // there should only be the one command
        nStart = 1;
        cmd = 0;
      }

      switch (cmd) {
        case 0 : 
          initBCI();
          bciBuffer.setMode(1);
          break;
        // With filter type 1 this only consumes the run header and acknowledges it; otherwise
        // doMVXRUN sets up the program's control record.
        case 921346 : 
          if ( bciBuffer.getFilterType() == 1 ) {
            initINTERACTIVE();
            break loop;
          } else {
            doMVXRUN();
          }
          break loop;
        case 3 : 
          break;
        case 47635 : 
          doMVXREAD();
          break;
        case 1298713 : 
          // doMVXWRITE as shown returns true on every path, so this case leaves done false.
          done = !doMVXWRITE();
          break;
        case 999999 : 
          doMVXTESTDATA();
          break;
        case 3487634 : 
          if (KQLOG.debF) KQLOG.C(128, "BCISession:MVXENDPGMSVR!"); 
          socket.flush();
          done = true;
          break;
        case 91289182 : 
          if (KQLOG.debF) KQLOG.C(128, "BCISession:MVXKILLSERVER"); 
          done = true;
          socket.flush();
          break;
        // Mode 2 is what returnMessage reads as a failure and turns into error 2002.
        case 2 : 
          done = true;
          bciBuffer.setMode(2);
          break;
        case 23978612 : 
          KQLOG.E("MVXFLUSH encountered!!! (should not happen)");
          break;
        // An unknown code stops the loop and triggers the cleanup below.
        default : 
          System.err.println("Stop in MESession " + cmd); done = true; break;
      }
    }

    // Later calls to run() handle a single command each, unless test data raises the bound again.
    nStart = 1;

    // Pending output is flushed before the sockets close. The buffer and script session stop only
    // after the user reservation is released.
    if (done) {
      socket.flush();
      endSession();
      bciBuffer.stop();
      ScriptSession.stop();
    }
  }

  /**
   * Reads the run header without parsing it, 20 or 40 bytes depending on charMode, then
   * acknowledges with 0.
   */
  public void initINTERACTIVE() {
    // read and discard the header
    int size = (charMode == 1) ? 20 : 40;
    socket.readData(size);

    socket.writeInt(0);
  }

  public void initBCI() {

    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.intBCI()-Waiting for BCI XML!"); 

    ExecuteRequest req = new ExecuteRequest();
    MPD mpd = null;
    try {
      InputStream is = socka.getSocket().getInputStream();
      DataInputStream dis = new DataInputStream(is);

      // The leading package-type int is read and discarded; returnMessage writes the same kind of
      // int ahead of its reply.
      dis.readInt(); // package type

      req.deserialize(dis);
      mpd = req.getMPD();

    } catch(IOException e) {
      
      // A failed read ends the session without starting a program.
      endSession();
      return;
    }
    
    KQLOG.C(128, "XML:\n"+mpd.toXML());

    this.data = new BCIDataHolder();
    BCIProgram pgm = new BCIProgram(mpd.MainProgram);
    this.data.setPrograms(pgm);
    // CONO, DIVI and LANG are joined below into env_data; for example "100", "A1" and "GB" give
    // "100A1GB".
    this.data.setCONO(mpd.getProperty("CONO"));
    this.data.setDIVI(mpd.getProperty("DIVI"));
    this.data.setLang(mpd.getProperty("LANG"));
    // Host and port are stored only for interactive requests; the interactive path in run()
    // connects using them.
    if (mpd.isInteractive()) {
        this.data.setMEIP(mpd.getInteractiveHost());
        this.data.setMEPort(mpd.getInteractivePort());
    }
    this.data.setProgramName(mpd.MainProgram.Name);
    bciBuffer.setFilter(3);
      
    this.data.setUID(uid);
    if (KQLOG.debF) KQLOG.C(128, "BCISession - CONO="+data.getCONO());
    
    bciBuffer.setDataHolder(data);

    String program = data.getProgramName();
    
    String env_data = data.getCONO() + data.getDIVI() + data.getLang();

    // The program is not started when the program name is null, the user id is empty or all three
    // environment values are empty.
    if (program == null || uid.equals("") || env_data.equals("")) {
      socka.close();
      return;
    }

    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - program:"+program+":");
    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - uid:"+uid+":");
    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - env_data:"+env_data+":");
    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.initBCI - test_data:"+test_data+":");

    KQLOG.C(128, "BCISession - Try to start "+program+" in BCI mode.");    
    // The program shares bciBuffer with this session, and all later record exchange goes through
    // that buffer.
    new PGC(
            bciBuffer,
            program,
            uid,
            env_data, 
            test_data);
  }

  private int clientVersion;
  /**
   * Holds the total frame length for the pooled writeData call in doMVXREAD, and is reset after
   * each send.
   */
  private MvxIntVector packageSizeContr = new MvxIntVector(5,5);
  
  /**
   * Frames each buffer from serverRead as a 4-byte big-endian length, a 4-byte flag (19 when more
   * follow, 20 for the last) and the payload. Buffers of 10 and 6 bytes give a 32-byte block with
   * frames at offsets 0 and 18. When serverRead returns null, nothing is sent.
   */
  public void doMVXREAD() {
    if (KQLOG.debF) KQLOG.C(128, "MVXREAD!"); 
    MvxPool pool = null;
    int length = 0;
    int bufferPointer = 0;
    byte[] sendBuffer;

    pool = bciBuffer.getPool();

    if (KQLOG.debF) KQLOG.C(128, "BCISession: trying serverRead()"); 
    MvxVector accumulatedBuffers = bciBuffer.serverRead();

    if(accumulatedBuffers != null) {
      int packageLength = 0;
      int nrOfPackages = 0;
      for(Enumeration e = accumulatedBuffers.elements(); e.hasMoreElements();) {

        byte[] buffer = (byte[]) e.nextElement();
        length += buffer.length + 8; // Packagelength + flag.

        packageLength += buffer.length + 8;
      }
      // nrOfPackages is still 0 here, so only slot 0 is set, and it holds the combined length of
      // all frames.
      if(packageLength > 0) {
        packageSizeContr.set(nrOfPackages++, length);
        packageSizeContr.incValidElements();
      }
      if (pool != null) {
        sendBuffer = pool.getBuff(length);
      } else {
        sendBuffer = new byte[length];
      }
     
      Enumeration e = accumulatedBuffers.elements();
      while(e.hasMoreElements()) {
        byte[] buffer = (byte[]) e.nextElement();

        int mode;
        if(e.hasMoreElements()) {
          mode = 19;
        } else {
          mode = 20;
        }
        putBufferInt(buffer.length, sendBuffer, bufferPointer);
        putBufferInt(mode, sendBuffer, bufferPointer+4);

        try {
          System.arraycopy(buffer, 0, sendBuffer, bufferPointer+8, buffer.length);
        } catch (Exception exception) {
          exception.printStackTrace();
        }

        bufferPointer += buffer.length + 8;     
      }
      if (pool != null) {
        socket.writeData(sendBuffer, pool, packageSizeContr);
      } else {
        // Without a pool, a 0 int is written unflushed ahead of the data.
        socket.writeIntWithoutFlush(0);
        socket.writeData(sendBuffer);
      }
      packageSizeContr.reset();
    }
  }
  
  /**
   * Reads one block and acknowledges it at once, then walks its frames. A length of 0 is a flush
   * marker: it skips 8 bytes and calls serverFlush. A negative length, or one longer than the
   * bytes left after the header, stops the walk. The first 12 characters of each payload are read
   * as a record id. ICFCMD *ENV and *BYE records are dropped; every other payload is copied into
   * its own buffer and passed to serverWrite.
   */
  public boolean doMVXWRITE() {
    if (KQLOG.debF) KQLOG.C(128, "MVXWRITE!"); 
    MvxPool pool = bciBuffer.getPool();
    byte[] buffer;
    if (pool != null) {
      buffer = socket.readData(pool);
    } else {
      buffer = socket.readData();
    }

    socket.writeInt(0);

    int bufferPointer = 0;
    MvxString ms = new MvxString(12);
    MvxRecord mr = new MvxRecord(buffer);
    mr.setCharMode( charMode );

    while(bufferPointer < buffer.length) {
      // Fewer than 4 remaining bytes cannot hold a length field, so the rest is ignored.
      if (buffer.length - bufferPointer < 4) {
        break;
      }
      int length = getBufferInt( buffer, bufferPointer);

      if(length == 0) {
        bufferPointer += 8;
        bciBuffer.serverFlush();
        continue; 
      }

      if (length < 0 || length > buffer.length - bufferPointer - 8) {
        KQLOG.E("BCISession.doMVXWRITE() - Invalid record length " + length + " at position " + bufferPointer);
        break;
      }

      mr.bufferPointer = bufferPointer+8;
      mr.getStringAlfa(ms);
      String s = ms.toStringRTrim();

      if(!(s.equals("ICFCMD  *ENV") || s.equals("ICFCMD *BYE") || s.equals("ICFCMD  *BYE"))) {

        byte[] subBuffer;
        if (pool != null) {
          subBuffer = pool.getBuff(length);
        } else {
          subBuffer = new byte[length];
        }

        try {
          System.arraycopy(buffer, bufferPointer+8, subBuffer, 0, length);          
          bciBuffer.serverWrite(subBuffer);
          recordTrace(subBuffer);
        } catch (Exception e) {
          e.printStackTrace();
        }       
      }
      // Example: a frame of length 5 at offset 0 holds payload bytes 8 to 12, and the next frame
      // starts at 13.
      bufferPointer += length + 8;
    }

    if (pool != null) {
      pool.releaseBuff(buffer);
    }
    return true;
  }  
  /**
   * Reads 40 bytes as test data using the default charset; initBCI passes them to PGC. Raising
   * nStart lets run() read one more command.
   */
  public void doMVXTESTDATA() {
    if (KQLOG.debF) KQLOG.C(128, "MVXTESTDATA!"); 
    byte[] b = socket.readData(40);
    test_data = new String(b);
    socket.writeInt(0);
    nStart++; 
  }

  public void doMVXRUN() {
    if (KQLOG.debF) KQLOG.C(128, "MVXRUN!"); 

    // When the owning GenericVM is shutting down, the client socket is closed and no control
    // record is written.
    if (((GenericVM) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner()).getShutdown()) {
      socket.close(); // VM is shutting down
      return;
    }

    if (KQLOG.debF) KQLOG.C(128, "charMode = "+((charMode == 1) ? "EBCDIC" : "UNICODE"));
    int size = (charMode == 1) ? 20 : 40;
    byte[] b = socket.readData(size);

    MvxString env = new MvxString(10);
    MvxString pgm = new MvxString(10);

    MvxRecord mr = new MvxRecord(b);
    mr.setCharMode( charMode );

    mr.reset();
    mr.getStringAlfa(env);
    mr.getStringAlfa(pgm);

    // The record is filled with spaces before the id is set. Single-byte mode uses byte 64, and
    // the other mode uses 0x00 0x20 pairs, so any field not set reads as blank.
    int ICFCTLlen = (charMode == 1) ? 281 : 562;
    byte[] ICFCTL = null;
    MvxPool pool = null;

    pool = bciBuffer.getPool();

    if (pool != null) {
      ICFCTL = pool.getBuff(ICFCTLlen);
    } else {
      ICFCTL = new byte[ICFCTLlen];
    }
    

    // The acknowledgment goes out before the control record is built and written to the buffer.
    socket.writeInt(0);

    // program and env_data are used only in the debug log below.
    String program = pgm.toStringRTrim().toUpperCase();
    String env_data = env.toStringRTrim().toUpperCase();

    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.doMVXRUN - program="+program+"'");
    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.doMVXRUN - env_data='"+env_data+"'");

    if (charMode == 1) {
      for (int i=0;i<ICFCTL.length;i++)
        ICFCTL[i] = (byte)64;
    } else {
      // Unicode spaces
      for (int i=0;i+1<ICFCTL.length;i+=2) {
         ICFCTL[i] = 0x00;
         ICFCTL[i+1] = 0x20;
      }
    }
    MvxRecord IcfctlRec = new MvxRecord(ICFCTL);
    MvxString Xorcid = new MvxString(10);
    Xorcid.moveLeftPad("ICFCTL");
    IcfctlRec.setCharMode( charMode );
    IcfctlRec.reset();
    IcfctlRec.setAlfa(Xorcid);
    bciBuffer.serverWrite(IcfctlRec.getContents());

    // and we're done with setup...
    test_data = null;
  }

  /**
   * Reads a big-endian int, mapping negative bytes to 0 to 255 before shifting; bytes 00 00 01 2C
   * give 300.
   */
  private static int getBufferInt( byte[] buffer, int bufferPointer) {
    int cChars = 0;

    for (int i = 0; i < 4; i++) {
      int cCharsTmp = buffer[i + bufferPointer];

      cCharsTmp = (cCharsTmp < 0) ? 256 + cCharsTmp : cCharsTmp;
      cChars |= (cCharsTmp << ((3 - i) * 8));
    }

    return cChars;
  }

  /**
   * Inverse of getBufferInt, high byte first: 300 is written as 00 00 01 2C.
   */
  private static void putBufferInt(int x, byte[] buffer, int bufferPointer) {
    for (int i = 0; i < 4; i++) {
      buffer[i + bufferPointer] = (byte) ((x >> ((3 - i) * 8)) & 0xFF);
    }
  }

  /**
   * Converts part of the record from EBCDIC for the debug log. The conversion runs even when
   * debugging is off.
   */
  private static void recordTrace(byte[] buffer) {

    String orCID = ASFormatConverter.EBCDICToString(buffer, 1, 8);

    if (KQLOG.debF) KQLOG.C(128, " Got record "+orCID);
  }
  
  /**
   * Releases the user reservation before closing the sockets; errors from closing socka are only
   * printed.
   */
  public void endSession() {
    owner.unReserveUser();
    if (socket != null) {
      socket.close();
    }
    if (socka != null) {
      try {
        socka.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Waits until the startup thread has finished run(); an interrupt ends the wait without notice.
   */
  public void startProgram() {
    synchronized(meStart) {
      try {
        while(!meStart.bFinished) {
          meStart.wait();
        }
      } catch (InterruptedException ex) { }
    }
  }

  /**
   * With a client socket open, an ICFCMD ENDSSN record is sent and the socket is closed. Otherwise
   * the result goes to the caller through returnMessage, and its failures are ignored. Resetting
   * the mode to 0 and, unless isInteractiveToEnd, creating a new BCISessionStartup starts another
   * run() on a fresh thread.
   */
  public void endProgram() {
    if (KQLOG.debF) KQLOG.C(128, "mvx.os.bci.BCISession.endProgram - Time to return data"); 
    if (socket != null) {
      if (KQLOG.debF) KQLOG.C(128, "write ENDSSN to socket!"); 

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

      socket.writeData(icfcmd.trim()); 

      socket.close();
      socket = null;
    } else {
      try {
      returnMessage();
      } catch(Exception e) {
      }
    }
    
    bciBuffer.setMode(0);
    if( ! bciBuffer.isInteractiveToEnd() ) {
      meStart = new BCISessionStartup(this);
    }
  }

  /**
   * Precedence: fatalError gives 2001. Then mode 2 or a non-empty buffer error gives 2002, using
   * the buffer's message or a generic text. Otherwise an ExecuteResponse naming the start program
   * is sent. An IOException is rethrown as a RuntimeException.
   */
  private void returnMessage() throws Exception {

    IMessage resp = null;

    if (fatalError != null) {
      resp = new ErrorMessage(2001, fatalError);
    } else {
      if(bciBuffer.getMode() == 2 || !bciBuffer.getErrorMessage().equals("")) {
        if(bciBuffer.getErrorMessage().equals("")) {
          resp = new ErrorMessage(2002, "An error in Movex occured, see Movex Server logg for details.");
        } else {
          resp = new ErrorMessage(2002, bciBuffer.getErrorMessage());
        }
      } else {

        ExecuteResponse exe = new ExecuteResponse();
        MPD pgm = new MPD();
        pgm.MainProgram = data.getStartProgram().getProgram();
        pgm.Name = data.getStartProgram().getName();
        exe.setMPD(pgm);
        resp = exe;
      }
    }

    try {
      OutputStream os = socka.getSocket().getOutputStream();
      DataOutputStream dos = new DataOutputStream(os);

      int packageType = resp.getPackageType();

      dos.writeInt(packageType);

      resp.serialize(dos);

    } catch(IOException e) {
      KQLOG.E("BCISession.returnMessage() - Cannot return data from BCISession :" + e);
      throw new RuntimeException(FNDMessage.FND0082(), e);
    }
  }

  /**
   * Its constructor starts the thread, so creating one begins session.run(). When run() returns,
   * bFinished is set under the object's lock and waiters in startProgram are woken.
   */
  private static class BCISessionStartup extends MvxThread
  {
    boolean bFinished;
    private final BCISession session;

    BCISessionStartup(BCISession s)
    {
      session = s;
      bFinished = false;
      setUid(s.uid);
      setName("BCISessionStartup");
      start();
    }
    
    public void run()
    {
      session.run();
      
      synchronized(this) {
        bFinished = true;
        notifyAll();
      }
    }

    /**
     * Closes the session's sockets and releases the user reservation through endSession when
     * invoked.
     */
    public void finalCleanup()
    {
      session.endSession();
    }
  }

  /**
   * Shared line reader over standard input, read through readln.
   */
  static LineNumberReader stdin = new LineNumberReader(
                                          new InputStreamReader(System.in));
  static String readln() 
  {
    String in = null;
    try {
      // End of stream or an IOException gives null.
      in = stdin.readLine();
    } catch (IOException ex) { 
      return null;
    }

    return in;
  }


	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/24 $";
}
