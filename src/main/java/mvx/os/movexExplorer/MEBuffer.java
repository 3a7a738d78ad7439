package mvx.os.movexExplorer;

import java.util.Vector;

import mvx.dsp.common.BLComm;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.MvxString;

class MEBuffer extends BLComm {

  // -------------------------------------------------------------------------
  // Instance Variables
  // 
  
  /** Our server side session. Required to do the actual work */
  private MESession session;
  
  /** buffer to send data to the server, what was received on the socket */
  private Vector serverBuffer;

  /** buffer to send data to the RPG program, what's received from the server */
  private Vector rpgBuffer;
  
  /** pool this buffer uses (if any) */
  private MvxPool pool = null;

  /** when we are done */
  boolean bFinished = false;
  

  
  // -------------------------------------------------------------------------
  // Constructor(s)
  // 
  
  /** Construct a MEBuffer, we need a session to communicate with the server.
   */
  public MEBuffer(MESession session) {
    this.session = session;
    serverBuffer = new Vector();
    rpgBuffer    = new Vector();
  } // MEBuffer(MESession)

  public int getClientVersion() {
    return session.getClientVersion();
  }


  
  // -------------------------------------------------------------------------
  // Methods
  // 
  
  // -------------------------------------------------------------------------
  // Methods: Needed when other side is using this Buffer as security manager
  
  /** debugging, no-op */
  public void dump() {
  }
  
  /** queue buffer for the server */
  public void write(byte[] buffer) {
    serverBuffer.addElement(buffer);
  } // write(byte[])

  /** return the next buffer for the RPG program, calling session.run until
   * one arrives; returns null once stopped
   */
  public byte[] read() {
    byte[] buffer;
    if (!rpgBuffer.isEmpty()) {
      buffer = (byte[]) rpgBuffer.firstElement();
      rpgBuffer.removeElement(buffer);
    } else {
      while (!bFinished && rpgBuffer.isEmpty()) {
        session.run();
      }
      if (bFinished) {
        return null;
      }
      buffer = (byte[]) rpgBuffer.firstElement();
      rpgBuffer.removeElement(buffer);
    }
    return buffer;
  } // read()
  
  /** put something on the RPG-stream */
  public void serverWrite(byte[] buffer) {
    rpgBuffer.addElement(buffer);
  } // serverWrite(byte[])

  /** no-op */
  public void serverFlush() {
  }

  /** get the amassed data for the server and start a new buffer;
   * returns null when nothing is queued
   */
  public Vector serverRead() {
    if (serverBuffer.isEmpty()) {
      return null;
    }
    Vector returnValue = serverBuffer;
    serverBuffer = new Vector();
    return returnValue;
  } // serverRead()
    
  public void startProgram() {
    session.startProgram();
  }
  
  public void endProgram() {
    session.endProgram();
  } // endProgram()
  
  /** no-op */
  public void startSession() {
  } // startSession()
  
  public void endSession() {
    session.endSession();
  } // endSession()

  /** tell the MEBuffer that it's ok to exit */
  void stop() {
    bFinished = true;
  } // stop()
  
  /** set pool this buffer will use
   *  pool - Pool to set.
   */
  public void setPool(MvxPool pool) {
    this.pool = pool;
  } // setPool(MvxPool)
  
  /** returns pool previously set. */
  public MvxPool getPool() {
    return pool;
  }
  
  /** control data is queued for the server like ordinary data */
  public void writeControl(byte[] buffer) { 
    serverBuffer.addElement(buffer); 
  }
  
  
  // -------------------------------------------------------------------------
  // Methods: Dummy methods for the case when this buffer is used as a E01Buffer
  
  public void init(MvxSession ms)           {}
  public int  getMode()                     { return 0;}
  public boolean interactiveSubFile()       { return true; }  
  public void addReadFormat(MvxString[] readFormat) {}
  public void setPgmMsg(String msg)         {}
  public void setPromptMode(boolean promptMode) {}
  
  // -------------------------------------------------------------------------
  // Statics
  // 
    
  /** version indicator */
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
  
} // class MEBuffer
