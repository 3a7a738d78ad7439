package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Client of a subsystem, the VM that runs the jobs.
 */
public class ASubs extends AGenericVM
{
  /** The subsystem's key (its company and division, or configuration). */
  public String key;

  /**
   * Type bits: 1 interactive, 2 batch, 4 MI, 8 autojobs, 0x20 RLA, 0x40 debug, 0x400 trace.
   */
  int flags;

  public ASubs(String addr, int port)
  {
    super(addr, port);
  }

  public ASubs(String addr, int port, int flags)
  {
    super(addr, port);
    this.flags = flags;
  }

  public ASubs(String addr, int port, int flags, String key)
  {
    super(addr, port);
    this.flags = flags;
    this.key = key;
  }

  public int getFlags()
  {
    return flags;
  }

  /**
   * The class path of the subsystem's VM.
   */
  public String getClassPath() throws IOException
  {
    sock.writeInt(51);
    sock.flush();
    return sock.readUTF();
  }

  /**
   * The number of jobs running in the subsystem.
   */
  public int getJobCount() throws IOException
  {
    return request(52);
  }

  /**
   * @return the jobs of the subsystem (AJob, with their properties and call stacks)
   */
  public Enumeration listJobs() throws IOException
  {
    sock.writeInt(53);
    sock.flush();
    return new GenericEnumeration()
    {
      public Object nextElement()
      {
        try
        {
          String name = sock.readUTF();
          int id = sock.readInt();
          int type = sock.readInt();
          String owner = sock.readUTF();
          String status = sock.readUTF();
          int change = sock.readInt();
          long startTime = sock.readLong();
          boolean isProf = sock.readBoolean();
          boolean isTrcDebug = sock.readBoolean();
          AJob job = new AJob(addr, port, name, id, type, owner, status, change, startTime, isProf, isTrcDebug);
          job.cpu = sock.readInt();
          job.setInfo(sock);
          return job;
        }
        catch (IOException ex)
        {
          return null;
        }
      }
    };
  }
}
