/*
 * Client for a server connection that lists its subsystems: listSubsystems sends request 3 and
 * returns an enumeration that reads each subsystem's port, flags, key and status, building an
 * ASubs at this server's address.
 */
package mvx.os.wm.api;

import java.io.IOException;
import java.util.Enumeration;

public class AServer extends AGenericVM
{
  public AServer(String addr, int port, int flags)
  {
    super(addr, port);
    this.flags = flags;
  }

  public AServer(String addr, int port)
  {
    // With this constructor flags stays 0.
    super(addr, port);
  }

  public Enumeration listSubsystems() throws IOException
  {
    sock.writeInt(3);   // listSubsystems
    sock.flush();
    return new SubsEnumeration();
  }

  public int getFlags()
  {
    return flags;
  }

  class SubsEnumeration extends AGenericVM.GenericEnumeration
  {
    SubsEnumeration()
    {
      super();
    }

    public Object nextElement()
    {
      try
      {
        int port = sock.readInt();
        int flags = sock.readInt();
        String key = sock.readUTF();
        int status = sock.readInt();

        ASubs aSubs = new ASubs(addr, port, flags, key);
        // A status of 1 calls setDown(true); any other value calls setDown(false).
        aSubs.setDown(status == 1);
        return aSubs;
      }
      catch (IOException ex)
      {
        // An IOException yields null for that element.
        return null;
      }
    }
  }

  int flags;

  static public String version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
}
