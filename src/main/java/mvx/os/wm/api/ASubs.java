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
    throw new UnsupportedOperationException("NOT WRITTEN YET");
  }

  /**
   * The number of jobs running in the subsystem.
   */
  public int getJobCount() throws IOException
  {
    throw new UnsupportedOperationException("NOT WRITTEN YET");
  }

  /**
   * @return the jobs of the subsystem (AJob, with their properties and call stacks)
   */
  public Enumeration listJobs() throws IOException
  {
    throw new UnsupportedOperationException("NOT WRITTEN YET");
  }
}
