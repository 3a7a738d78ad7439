/*
 * Holds a warning message with first-seen and last-seen times and an occurrence count, plus a
 * severity parsed from the message. Instances travel over an MvxSocket: write sends message,
 * firstSeen, lastSeen and count in that order, and the socket constructor reads the same order
 * back. Severity is recomputed on arrival rather than sent.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;

// make Warnings sortable on severity and time last seen
public class Warning implements Comparable
{
  public Object clone()
  {
    // Severity needs no copy because the constructor recomputes it from the same message.
    Warning warning = new Warning(message);
    warning.firstSeen = firstSeen;
    warning.lastSeen = lastSeen;
    warning.count = count;
    return warning;
  }

  public Warning(String message)
  {
    // lastSeen and count stay zero until setSeen is called.
    this.message = message;
    this.firstSeen = System.currentTimeMillis();
    calcSeverity();
  }

  public Warning(MvxSocket sock) throws IOException
  {
    message = sock.readUTF();
    firstSeen = sock.readLong();
    lastSeen = sock.readLong();
    count = sock.readInt();
    calcSeverity();
  }

  private void calcSeverity()
  {
    // Defaults to 5 without a numeric prefix: "2;Disk low" gives 2, while "x;text" or a message
    // starting with ';' keeps 5.
    severity = 5;
    // convention - warning is delivered with leading <severity>;
    int ix = message.indexOf(';');
    if (ix > 0)
    {
      String s = message.substring(0, ix);
      try { severity = Integer.parseInt(s); }
      catch (NumberFormatException nfe) {}
    }
  }

  public int getSeverity()
  {
    return severity;
  }

  /**
   * Sort after severity, then by lastSeen backwards in time (more recent ones first)
   *
   */
  public int compareTo(Object o)
  {
    // Lower severity numbers sort first; ties on lastSeen return 1, so the result is never 0.
    Warning w = (Warning)o;
    if (severity < w.severity)
      return -1;
    else if (severity > w.severity)
      return 1;
    else if (lastSeen > w.lastSeen)
      return -1;
    else
      return 1;
  }

  void write(MvxSocket sock) throws IOException
  {
    sock.writeUTF(message);
    sock.writeLong(firstSeen);
    sock.writeLong(lastSeen);
    sock.writeInt(count);
  }

  public long getFirstSeen()
  {
    return firstSeen;
  }

  public String getMessage()
  {
    return message;
  }

  public long getLastSeen()
  {
    return lastSeen;
  }

  public int getCount()
  {
    return count;
  }

  public void setSeen()
  {
    // Each call adds one to count and moves lastSeen to now; firstSeen is unchanged.
    count++;
    lastSeen = System.currentTimeMillis();
  }

  public String toString()
  {
    return message;
  }

  private String message;
  private long firstSeen;
  private long lastSeen;
  private int count;
  private int severity;

  static public String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
