/*
 * Client-side view of one job on a subsystem, reached through the socket AGenericVM uses for the
 * given address and port. Name, type, status and change come from the constructors. Owner, session
 * ID and UUID are read lazily from a property list that updateProperties fetches with request 0x3
 * and caches in infoList, filling stackList from the same reply. Other methods send a request code
 * and the job id, flush, and read an int status where zero means success, and some then read a
 * file name.
 */
package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import mvx.os.MvxSocket;

public class AJob extends AGenericVM
{
  /**
   * The four flag values are distinct powers of two.
   */
  public static final int F_INTER = 0x01;
  public static final int F_BATCH = 0x02;
  public static final int F_MIBATCH = 0x04;
  public static final int F_AUTOBATCH = 0x08;

  /**
   * For use where only the id is known: the address is null and the port 0.
   */
  AJob(int id)
  {
    super(null, 0);
    stackList = new Vector();
    infoList = new Vector();
    this.id = id;
  }

  public AJob(String addr, int port, int id)
  {
    super(addr, port);
    stackList = new Vector();
    infoList = new Vector();
    this.id = id;
  }

  AJob(String subsAddr, int subsPort, String name, int id, int type, String owner, String status, int change)
  {
    super(subsAddr, subsPort);
    stackList = new Vector();
    infoList = new Vector();
    this.name = name;
    this.id = id;
    this.type = type;
    this.owner = owner;
    this.status = status;
    this.change = change;
  }

  AJob(String subsAddr, int subsPort, String name, int id, int type, String owner, String status, int change,
       long startTime, boolean isProf, boolean isTrcDebug)
  {
    this(subsAddr, subsPort, name, id, type, owner, status, change);
    this.startTime = startTime;
    this.isProf = isProf;
    this.isTrcDebug = isTrcDebug;
  }

  public boolean isActive() throws IOException
  {
    sock.writeInt(0x11);
    sock.writeInt(id);
    sock.flush();
    // Request 0x11 answers zero when the job is active.
    return sock.readInt() == 0;
  }

  public int getId()
  {
    return id;
  }

  public boolean isProfiling()
  {
    return isProf;
  }

  public boolean isTraceDebugging()
  {
    return isTrcDebug;
  }

  public String getOwner()
  {
    // Cached after the first hit. If no "Owner" property exists, owner stays null and each call
    // searches again, but no new request is sent while infoList is non-empty.
    if (owner == null)
    {
      updateProperties();
      Enumeration e = infoList.elements();
      while (e.hasMoreElements())
      {
        Property p = (Property)e.nextElement();
        if (p.name.equals("Owner"))
        {
          owner = p.value;
          break;
        }
      }
    }
    return owner;
  }

  public String getSessionID()
  {
    if (sessionID == null)
    {
      updateProperties();
      Enumeration e = infoList.elements();
      while (e.hasMoreElements())
      {
        Property p = (Property)e.nextElement();
        if (p.name.equals("SessionID"))
        {
          sessionID = p.value;
          break;
        }
      }
    }
    return sessionID;
  }

  public String getUUID() throws IOException
  {
    // I/O errors are absorbed by updateProperties, which leaves the lists empty, so the result is
    // then null.
    if (uuid == null)
    {
      updateProperties();
      Enumeration e = infoList.elements();
      while (e.hasMoreElements())
      {
        Property p = (Property)e.nextElement();
        if (p.name.equals("JobUUID"))
        {
          uuid = p.value;
          break;
        }
      }
    }
    return uuid;
  }

  public String setFineTrace(int cmd)
  {
    String file = null;
    try
    {
      // Request 0x1a carries the command; a zero reply is followed by a file name. The trailing
      // 0x62 is written whether or not the command succeeded.
      sock.writeInt(0x1a);
      sock.writeInt(id);
      sock.writeInt(cmd);
      sock.flush();
      if (sock.readInt() == 0)
      {
        file = sock.readUTF(); // file name
      }
      sock.writeInt(0x62);
      sock.flush();
    }
    catch (IOException ex)
    {
    }
    return file;
  }

  public String setConceptLog(int cmd, String concept)
  {
    String file = null;
    try
    {
      // Same shape as setFineTrace with the concept name added, but no trailing 0x62; any
      // IOException returns null.
      sock.writeInt(0x1b);
      sock.writeInt(id);
      sock.writeInt(cmd);
      sock.writeUTF(concept);
      sock.flush();
      if (sock.readInt() == 0)
      {
        file = sock.readUTF(); // file name
      }
    }
    catch (IOException ex)
    {
    }
    return file;
  }

  public String startDynaTrace(String statusName, String matchName, boolean eqFlag, String matchValue, boolean postFlag, String varName)
  {
    try
    {
      sock.writeInt(0x1c);
      sock.writeInt(id);
      // Fields go out as statusName, postFlag, matchName, eqFlag, matchValue, varName, which
      // differs from the parameter order.
      sock.writeString(statusName);
      sock.writeBoolean(postFlag);
      sock.writeString(matchName);
      sock.writeBoolean(eqFlag);
      sock.writeString(matchValue);
      sock.writeString(varName);
      sock.flush();
      if (sock.readInt() == 0)
      {
          return sock.readUTF(); // file name
      }
    }
    catch (IOException ex)
    {
    }
    return null;
  }

  public String stopDynaTrace()
  {
    try
    {
      sock.writeInt(0x1d);
      sock.writeInt(id);
      sock.flush();
      if (sock.readInt() == 0)
      {
          return sock.readUTF(); // file name
      }
    }
    catch (IOException ex)
    {
    }
    return null;
  }

  public String getJobStatus()
  {
    return status;
  }

  public void killThread(int delay, boolean bForced) throws IOException
  {
    // Passes this job's id to the inherited killThread.
    killThread(id, delay, bForced);
  }

  public int getChange()
  {
    return change;
  }

  void setInfo(MvxSocket sock) throws IOException
  {
    // Reads two lists, each ended by a value other than 1: first name/value property pairs, then
    // stack entries of a name and an int. Example: 1,"Owner","A",1,"SessionID","S",0,0 gives two
    // properties and an empty stack.
    while (sock.readInt() == 1)
    {
      String name = sock.readUTF();
      String value = sock.readUTF();
      infoList.addElement(new Property(name, value));
    }
    while (sock.readInt() == 1)
      stackList.addElement(new Stack(sock.readUTF(), sock.readInt()));
  }

  public Enumeration getProperties()
  {
    updateProperties();
    return infoList.elements();
  }

  public String getName()
  {
    return name;
  }

  public int getType()
  {
    return type;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public int getCpuUsage()
  {
    return cpu;
  }

  public Enumeration getStack()
  {
    // Returns whatever is cached without contacting the server; getCallStack fetches first if
    // nothing is cached.
    return stackList.elements();
  }

  public Enumeration getCallStack() throws IOException
  {
    updateProperties();
    return stackList.elements();
  }

  public Enumeration getStatusStack() throws IOException
  {
    sock.writeInt(0x10);
    sock.writeInt(id);
    sock.flush();
    // The reply is read as strings by AGenericVM.StringEnumeration.
    return new AGenericVM.StringEnumeration();
  }

  public ADebugger getDebugger()
  {
    // Creates a separate ADebugger on the same address and port for this job id.
    return new ADebugger(addr, port, id);
  }

  private void updateProperties()
  {
    try
    {
      // Fetches only while infoList is empty, so the first successful reply stays cached for the
      // object's lifetime; a non-zero rc leaves both lists empty and the next call asks again.
      if (!infoList.isEmpty())
        return;
      sock.writeInt(0x3);
      sock.writeInt(id);
      sock.flush();
      int rc = sock.readInt();
      if (rc == 0)
        setInfo(sock);
    }
    catch (IOException e)
    {
      // Both lists are cleared on error, so a partly read reply is discarded and the next call
      // retries.
      infoList.removeAllElements();
      stackList.removeAllElements();
    }
  }

  public class Property
  {
    Property(String name, String value)
    {
      this.name = name;
      this.value = value;
    }

    public String name;
    public String value;
  }

  public class Stack
  {
    Stack(String name, int sid)
    {
      this.name = name;
      this.sid = sid;
    }

    public String name;
    public int sid;
  }

  class StatusEnumeration extends AGenericVM.GenericEnumeration
  {
    StatusEnumeration()
    {
      super();
    }

    public Object nextElement()
    {
      try
      {
        // Each status is read as two UTF strings, type then status; an IOException yields null.
        String type = sock.readUTF();
        String status = sock.readUTF();
        return new Status(type, status);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  public class Status
  {
    public Status(String type, String status)
    {
      this.type = type;
      this.status = status;
    }

    String type;
    String status;
  }

  String name;
  String owner;
  String sessionID;
  int type;
  int id;
  String status;
  int change;
  boolean isProf;
  boolean isTrcDebug;
  long startTime;
  Vector stackList;
  Vector infoList;
  int cpu = 0;
  private String uuid;

  static public String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
}
