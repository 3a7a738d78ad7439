/*
 * Sends debugger commands for one job over the socket inherited through AJob. Every request writes
 * 14, the job id and a subcommand number, flushes, then reads a reply: either an int where zero
 * means success, or an enumeration that reads further items from the same socket. The exec methods
 * add a second int after subcommand 7 to choose run, wait, step or step-in. Enumeration results
 * read their items from the same stream that carries later replies.
 */
package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

public class ADebugger extends AJob
{
  public ADebugger(String addr, int port, int id)
  {
    // AJob keeps the id, which goes into every request header below.
    super(addr, port, id);
  }

  public boolean startDebug() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(1);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean stopDebug() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(2);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean getDebug() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(8);
    sock.flush();
    // Here the reply is the flag itself rather than a status: 1 means debugging is on, and any
    // other value gives false.
    return sock.readInt() == 1; // 1=true, 0=false
  }

  public Enumeration getWatchVars() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(4);
    sock.flush();
    // Items are read lazily by WatchEnumeration, three strings each.
    return new WatchEnumeration();
  }

  public Enumeration getWatches() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(9);
    sock.flush();
    // The reply is read as plain strings by the enumeration from AGenericVM.
    return new AGenericVM.StringEnumeration();
  }

  public boolean addWatch(String pattern) throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(3);
    sock.writeUTF(pattern);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean setBreakpoint(String pattern) throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(5);
    sock.writeUTF(pattern);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean removeBreakpoint(String pattern) throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(10);
    sock.writeUTF(pattern);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean removeWatch(String name) throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(11);
    sock.writeUTF(name);
    sock.flush();
    return sock.readInt() == 0;
  }

  public Enumeration getBreakpoints() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(6);
    sock.flush();
    // Breakpoints come back as name and integer pairs, read by AGenericVM.NameIntValueEnumeration.
    return new AGenericVM.NameIntValueEnumeration();
  }

  public boolean execRun() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(7);
    // Subcommand 7 with mode 1 runs; execWait sends 5, execStep 2 and execStepIn 3.
    sock.writeInt(1);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean execWait() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(7);
    sock.writeInt(5);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean execStep() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(7);
    sock.writeInt(2);
    sock.flush();
    return sock.readInt() == 0;
  }

  public boolean execStepIn() throws IOException
  {
    sock.writeInt(14);
    sock.writeInt(id);
    sock.writeInt(7);
    sock.writeInt(3);
    sock.flush();
    return sock.readInt() == 0;
  }

  class WatchEnumeration extends AGenericVM.GenericEnumeration
  {
    WatchEnumeration()
    {
      super();
    }

    public Object nextElement()
    {
      try
      {
        // Each watch is read as name, value and pattern in that order; an IOException yields null
        // for the element instead of throwing.
        String name = sock.readString();
        String value = sock.readString();
        String pattern = sock.readString();
        return new Watch(name, value, pattern);
      }
      catch (IOException ex)
      {
        return null;
      }
    }
  }

  /**
   * Plain holder with public fields, created here only by WatchEnumeration.
   */
  public class Watch
  {
    Watch(String name, String value, String pattern)
    {
      this.name = name;
      this.value = value;
      this.pattern = pattern;
    }

    public String name;
    public String value;
    public String pattern;
  }
}
