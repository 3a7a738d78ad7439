package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.MvxSocket;
import mvx.os.wm.Warning;

/**
 * Client of a VM of the system (supervisor, server, subsystem; a job through its subsystem):
 * the connection to the VM's port and the requests every VM answers. Nothing is connected
 * until check() or connect().
 */
public class AGenericVM
{
  protected MvxSocket sock = null;
  protected String addr;
  protected int port;
  private boolean bUp = false;

  public AGenericVM(String addr, int port)
  {
    this.addr = addr;
    this.port = port;
  }

  /**
   * Opens the connection. A VM that can't be reached is marked down; no exception is thrown
   * for it.
   */
  public void connect() throws IOException
  {
    close();
    try
    {
      sock = new MvxSocket(1, addr, port);
      bUp = true;
    }
    catch (IOException ex)
    {
      sock = null;
      bUp = false;
    }
  }

  /**
   * Connects if not connected and pings the VM; isUp() tells the result. A VM that can't be
   * reached is marked down; no exception is thrown for it.
   */
  public void check() throws IOException
  {
    if (sock == null)
      connect();
    if (sock != null)
    {
      bUp = sock.ping();
      if (!bUp)
        close();
    }
  }

  public boolean isUp()
  {
    return bUp;
  }

  public void setDown(boolean bDown)
  {
    bUp = !bDown;
  }

  /**
   * Ends the conversation (request 98) and closes the connection.
   */
  public void release()
  {
    if (sock == null)
      return;
    try
    {
      sock.writeInt(98);
      sock.flush();
    }
    catch (IOException ex)
    {
      // closed below anyway
    }
    close();
  }

  /**
   * Closes the connection without ending the conversation.
   */
  public void close()
  {
    if (sock == null)
      return;
    sock.close();
    sock = null;
  }

  public String getAddr()
  {
    return addr;
  }

  public int getPort()
  {
    return port;
  }

  public String toString()
  {
    return addr + ":" + port;
  }

  // -------------------------------------------------------------------------------------------
  // Requests every VM answers

  /**
   * The VM's status: 0 normal, 1 suspended, 2 shutdown, 3 condemned, 4 idle, 5 lost,
   * 6 critical, 7 locked, 8 override, 9 stale.
   */
  public int getStatus() throws IOException
  {
    return request(40);
  }

  /**
   * Sets the VM's status (request 39, no reply): 7 locked, no new jobs as when suspended;
   * 8 override; 0 normal again, which also calls off a shutdown while its grace runs.
   */
  public void setStatus(int status) throws IOException
  {
    sock.writeInt(39);
    sock.writeInt(status);
    sock.flush();
  }

  /**
   * Shuts the VM down once grace seconds are over (request 99, no reply).
   */
  public void shutdown(int grace) throws IOException
  {
    sock.writeInt(99);
    sock.writeInt(grace);
    sock.flush();
  }

  /**
   * Resumes a suspended VM (request 84 and a grace, no reply).
   */
  public void resume() throws IOException
  {
    sock.writeInt(84);
    sock.writeInt(2);
    sock.flush();
  }

  /**
   * The kind of VM: 0 supervisor, 1 server, 2 subsystem, 3 transaction server.
   */
  public int getVMType() throws IOException
  {
    return request(41);
  }

  public String getVMName() throws IOException
  {
    sock.writeInt(42);
    sock.flush();
    return sock.readUTF();
  }

  /**
   * Stops the thread (job) id after delay seconds; forced kills it without waiting for it.
   */
  public void killThread(int id, int delay, boolean forced) throws IOException
  {
    sock.writeInt(43);
    sock.writeInt(id);
    sock.writeInt(delay);
    sock.writeBoolean(forced);
    sock.flush();
    if (sock.readInt() != 0)
      throw new IOException("No thread " + id + " in " + this);
  }

  /**
   * @return the warnings of the VM (mvx.os.wm.Warning)
   */
  public Enumeration listWarnings() throws IOException
  {
    sock.writeInt(44);
    sock.flush();
    return new GenericEnumeration()
    {
      public Object nextElement()
      {
        try
        {
          return new Warning(sock);
        }
        catch (IOException ex)
        {
          return null;
        }
      }
    };
  }

  /**
   * @return the system properties of the VM (NameValue)
   */
  public Enumeration listMovexInfo() throws IOException
  {
    return listNameValues(45);
  }

  /**
   * @return the properties of the JVM (NameValue)
   */
  public Enumeration listJVMInfo() throws IOException
  {
    return listNameValues(46);
  }

  /**
   * @return the environment variables of the VM's process (NameValue)
   */
  public Enumeration listEnvVars() throws IOException
  {
    return listNameValues(47);
  }

  /**
   * @return the performance counters of the VM (Counter)
   */
  public Enumeration listCounters() throws IOException
  {
    sock.writeInt(48);
    sock.flush();
    return new GenericEnumeration()
    {
      public Object nextElement()
      {
        try
        {
          String name = sock.readUTF();
          return new Counter(name, sock.readLong());
        }
        catch (IOException ex)
        {
          return null;
        }
      }
    };
  }

  public CombinedInfo getCombinedInfo() throws IOException
  {
    sock.writeInt(49);
    sock.flush();
    CombinedInfo info = new CombinedInfo();
    info.threadCount = sock.readInt();
    info.startTime = sock.readLong();
    info.pid = sock.readInt();
    info.machineCpuUsage = sock.readInt();
    info.processCpuUsage = sock.readInt();
    info.heapSize = sock.readLong();
    return info;
  }

  /**
   * Sends a request without arguments and reads its int reply.
   */
  int request(int cmd) throws IOException
  {
    sock.writeInt(cmd);
    sock.flush();
    return sock.readInt();
  }

  private Enumeration listNameValues(int cmd) throws IOException
  {
    sock.writeInt(cmd);
    sock.flush();
    return new GenericEnumeration()
    {
      public Object nextElement()
      {
        try
        {
          String name = sock.readUTF();
          return new NameValue(name, sock.readUTF());
        }
        catch (IOException ex)
        {
          return null;
        }
      }
    };
  }

  // -------------------------------------------------------------------------------------------
  // Values

  public static class NameValue
  {
    public NameValue(String name, String value)
    {
      this.name = name;
      this.value = value;
    }

    public String name;
    public String value;
  }

  public static class NameIntValue
  {
    public NameIntValue(String name, int value)
    {
      this.name = name;
      this.value = value;
    }

    public String name;
    public int value;
  }

  public static class Counter
  {
    public Counter(String name, long value)
    {
      this.name = name;
      this.value = value;
    }

    public String name;
    public long value;
  }

  /**
   * Load figures of a VM: CPU usages in percent, start time in ms, heap size in bytes.
   */
  public static class CombinedInfo
  {
    public int threadCount;
    public long startTime;
    public int pid;
    public int machineCpuUsage;
    public int processCpuUsage;
    public long heapSize;
  }

  // -------------------------------------------------------------------------------------------
  // Lists read from the connection

  /**
   * A list the VM sends as entries each preceded by the int 1; any other int ends it. Call
   * hasMoreElements exactly once before each nextElement: each call reads the marker. Once the
   * list has ended, it returns false without reading.
   */
  public abstract class GenericEnumeration implements Enumeration
  {
    private boolean ended = false;

    public GenericEnumeration()
    {
    }

    public boolean hasMoreElements()
    {
      if (ended)
        return false;
      try
      {
        if (sock.readInt() == 1)
          return true;
      }
      catch (IOException ex)
      {
        // the list ends
      }
      ended = true;
      return false;
    }
  }

  /**
   * Entries of one string each; an IOException gives a null element.
   */
  public class StringEnumeration extends GenericEnumeration
  {
    public StringEnumeration()
    {
    }

    public Object nextElement()
    {
      try
      {
        return sock.readUTF();
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  /**
   * Entries of a string and an int (NameIntValue); an IOException gives a null element.
   */
  public class NameIntValueEnumeration extends GenericEnumeration
  {
    public NameIntValueEnumeration()
    {
    }

    public Object nextElement()
    {
      try
      {
        String name = sock.readUTF();
        int value = sock.readInt();
        return new NameIntValue(name, value);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }
}
