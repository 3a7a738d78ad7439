package mvx.db.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import mvx.os.IMDS;
import mvx.os.IMvxSocket;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.html.servlet.GenericSView;
import mvx.runtime.FNDMessage;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/**
 * Transaction controller stub class.
 * Used to access the transaction server that handles locks and transactions.
 */

public class TransactionClient
{
 public static int serverPort;
 public static String serverHost;

 private static final String[] p_addr2 = {"transaction","server","addr"};
 private static final String[] p_port = {"transaction","server","port"};

 /**
  * The port defaults to 4269, and the host defaults to the supervisor address when no transaction
  * address is set.
  */
 static
 {
  MvxDirectoryShim mdir = (MvxDirectoryShim)MvxDirectoryProvider.getDirectory(0);
  serverPort = mdir.getParameterInt("Transaction",p_port,4269);
  String host1 = mdir.getSupervisorAddress();
  String host2 = mdir.getParameterString("Transaction",p_addr2,"").trim();
  serverHost = host2.equals("") ? host1 : host2;
  // A loopback name is replaced by this host's address. If that lookup fails, the loopback value
  // stays.
  if(serverHost.equals("127.0.0.1") || serverHost.equals("localhost"))
  {
   try { serverHost = InetAddress.getLocalHost().getHostAddress(); }
   catch(UnknownHostException e) { }
  }
 }
/**
 * Returns a new TransactionClient instance
 * @return the new instance
 */
 public static TransactionClient getServerProxy()
 {
  return(new TransactionClient());
 }

 private TransactionClient()
 {
 }

 private IMvxSocket socket = null;

 private final void init(boolean reconnect) throws IOException
 {
  if(reconnect)
  {
   if(socket != null) { try { socket.close(); } catch(Throwable x) {} }
   socket = null;
  }
  if(socket == null)
  {
   // Up to 10 attempts are made, one second apart. A warning is logged at the second failure, and
   // after the last one a RuntimeException is thrown.
   int tries = 0;
   IOException ex = null;
   do
   {
    try
    {
     if(!TransactionServer.mux)
      socket = new MvxSocket(1,serverHost,serverPort);
     else
     {
      IMDS mds = MDS.getInstance();
      String vmId = null;
      try
      {
       Enumeration en = mds.findServiceProvider("TransactionServer");
       if(en == null) throw new IOException();
       // With several providers only the last one enumerated is used. The MDS client reads its
       // answer while enumerating, so it is released only after that.
       while(en.hasMoreElements())
       {
        vmId = (String)en.nextElement();
       }
      }
      finally { MDS.releaseInstance(mds); }
      if(vmId == null) throw new IOException();
      MUX mux = MUX.getInstance();
      socket = mux.connect(vmId,"TransactionServer");
     }
    }
    catch(IOException e) { ex = e; if(++tries == 2) KQLOG.W("TransactionClient: " + (TransactionServer.mux ? "MUX SERVER":serverHost+":"+serverPort) + " NOT RESPONDING..."); try { Thread.sleep(1000); } catch(InterruptedException ie) { } }
   }
   while(socket == null && tries < 10);
   if(socket == null)
   {
    if(ex != null) KQLOG.EX("TransactionClient: TRANSACTION SERVER NOT RESPONDING",ex);
    throw new RuntimeException(FNDMessage.FND0017());
   }
   KQLOG.D("TransactionClient: " + (reconnect?"RECONNECT":"CONNECT") + " " + serverHost + ":" + serverPort);
   String ident = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
   String type = "";
   int threadId = -1;
   try
   {
    MvxJob job = MvxJob.currentMvxJob();
    type = "Sub" + GenericSView.getFlagsBuf(job.getType());
    byte[] sid = job.getSession().sessionID;
    // The two session ID bytes form a 16-bit number, so the bytes 0x01,0x02 append ":258".
    ident +=":" + (((sid[4] & 0xFF)<<8) + (sid[5] & 0xFF));
    threadId = job.getThreadId();
   }
   catch(Exception e) { }
   // The handshake order is magic int, ident, type, thread id. The server reads the fields in this
   // order.
   socket.writeInt(42424242);
   socket.flush();
   socket.writeUTF(ident);
   socket.writeUTF(type);
   socket.writeInt(threadId);
   socket.flush();
  }
 }

 /**
  * Every command starts here with tid, command code and a one-int reply. On an I/O error the
  * socket is reopened and the header resent, repeating until it succeeds or init throws.
  */
 private void verify(long tid, int cmd) throws IOException
 {
  init(false);
  while(true)
  {
   try
   {
    socket.writeLong(tid);
    socket.flush();
    socket.writeInt(cmd);
    socket.flush();
    socket.readInt();
    break;
   }
   catch(IOException e)
   {
    init(true);
   }
  }
 }

 /**
  * Drops the connection so isBad becomes true, and returns the error carrying the stack trace text
  * for the caller to throw.
  */
 private RuntimeException fail(IOException e)
 {
  try { socket.close(); } catch(Exception e2) { }
  socket = null;
  StringWriter swDump = new StringWriter();
  PrintWriter pwDump  = new PrintWriter(swDump);
  e.printStackTrace(pwDump);
  return(new RuntimeException(FNDMessage.FND0018(swDump.toString())));
 }
/**
 * Returns true if the client connection is broken.
 * @return a boolean indicating whether the instance is usable 
 */
 public boolean isBad()
 {
  return(socket == null);
 }

 private int genericCmd(long tid, int cmd, String info)
 {
  try
  {
   verify(tid,cmd);
   socket.writeUTF(info);
   socket.flush();
   return(socket.readInt());
  }
  catch(IOException e) { throw fail(e); }
 }

 private int genericCmd(long tid, int cmd, CString info)
 {
  try
  {
   verify(tid,cmd);
   socket.writeUTF(info);
   socket.flush();
   return(socket.readInt());
  }
  catch(IOException e) { throw fail(e); }
 }

 /**
  * The reply is a count, then time and text pairs, then one trailing int that is read and ignored.
  */
 private TransactionServer.LogEntry[] getLog() throws IOException
 {
  int count = socket.readInt();
  TransactionServer.LogEntry[] log = new TransactionServer.LogEntry[count];
  for(int i = 0;i < count;i++)
  {
   long time   = socket.readLong();
   String info = socket.readUTF();
   log[i] = new TransactionServer.LogEntry(time,info);
  }
  socket.readInt();
  return(log);
 }
/**
 * Returns a snapshot of internal TransactionServer state.
 * @return an array of LogEntry objects describing current internal state
 * @see mvx.db.common.TransactionServer.LogEntry 
 */
 public TransactionServer.LogEntry[] dumpState(long tid, boolean includeClosed)
 {
  // Without a connection a placeholder entry is returned and no connection is attempted.
  if(socket != null)
  {
   try
   {
    verify(tid,4209);
    socket.writeInt(includeClosed ? 1 : 0);
    socket.flush();
    return(getLog());
   }
   catch(IOException e) { throw fail(e); }
  }
  return(new TransactionServer.LogEntry[]{new TransactionServer.LogEntry(-1,"*** NOT AVAILABLE ***")});
 }
/**
 * Returns a snapshot of the transaction server backlog.
 * @return an array of LogEntry objects
 * @see mvx.db.common.TransactionServer.LogEntry 
 */
 public TransactionServer.LogEntry[] getBacklog(long tid)
 {
  if(socket != null)
  {
   try
   {
    verify(tid,4208);
    return(getLog());
   }
   catch(IOException e) { throw fail(e); }
  }
  return(new TransactionServer.LogEntry[]{new TransactionServer.LogEntry(-1,"*** NOT AVAILABLE ***")});
 }
/**
 * Try obtain a group lock.
 * <code>
 * table    A string used for identifying a group of mutually exclusive locks (the table name).
 * key      The binary representation of the lock key.
 * </code>
 * @return true if the lock was obtained
 */

 public boolean try_lock(long tid, String table, byte[] key, String info, String details)
 {
  try
  {
   verify(tid,4200);
   socket.writeUTF(table);
   socket.writeUTF(info);
   socket.writeUTF(details);
   socket.writeInt(key.length);
   socket.write(key,0,key.length);
   socket.flush();
   // A reply of 1 means the lock was obtained; any other value means it was not.
   return(socket.readInt()==1);
  }
  catch(IOException e) { throw fail(e); }
 }

 public boolean try_lock(long tid, String table, byte[] key, CString info, MvxString details)
 {
  try
  {
   verify(tid,4200);
   socket.writeUTF(table);
   socket.writeUTF(info);
   socket.writeUTF(details);
   socket.writeInt(key.length);
   socket.write(key,0,key.length);
   socket.flush();
   return(socket.readInt()==1);
  }
  catch(IOException e) { throw fail(e); }
 }

 public int lock(long tid, String table, byte[] key, String info, String details, int type)
 {
  return(lock(tid,table,key,null,info,details,type));
 }
/**
 * Obtain a group lock.
 * <code>
 * table    A string used for identifying a group of mutually exclusive locks (the table name).
 * key      The binary representation of the lock key
 * mask     An optional key mask. If null, this argument is ignored.
 * type     The lock type.
 * result   The status returned by the server.
 * </code>
 * The request is repeated while the server answers 4 or the connection ends.
 */

 public int lock(long tid, String table, byte[] key, byte[] mask, String info, String details, int type)
 {
  int status;
  try
  {
   do
   {
    verify(tid,4201);
    socket.writeUTF(table);
    socket.writeUTF(info);
    socket.writeUTF(details);
    socket.writeInt(type);
    socket.writeInt(key.length);
    socket.write(key,0,key.length);
    if(mask != null)
    {
     socket.writeInt(mask.length);
     socket.write(mask,0,mask.length);
    }
    else
    {
     // Length 0 stands for no mask.
     socket.writeInt(0);
    }
    socket.flush();
    try { status = socket.readInt(); }
    catch(EOFException e) { status = 4;}
   }
   while(status == 4);
   return(status);
  }
  catch(IOException e) { throw fail(e); }
 }

 public int lock(long tid, String table, byte[] key, CString info, MvxString details, int type)
 {
  return(lock(tid,table,key,null,info,details,type));
 }
/**
 * Obtain a group lock.
 * <code>
 * table    A string used for identifying a group of mutually exclusive locks (the table name).
 * key      The binary representation of the lock key
 * mask     An optional key mask. If null, this argument is ignored.
 * type     The lock type.
 * result   The status returned by the server.
 * </code>
 * The request is repeated while the server answers 4 or the connection ends.
 */

 public int lock(long tid, String table, byte[] key, byte[] mask, CString info, MvxString details, int type)
 {
  int status;
  try
  {
   do
   {
    verify(tid,4201);
    socket.writeUTF(table);
    socket.writeUTF(info);
    socket.writeUTF(details);
    socket.writeInt(type);
    socket.writeInt(key.length);
    socket.write(key,0,key.length);
    if(mask != null)
    {
     socket.writeInt(mask.length);
     socket.write(mask,0,mask.length);
    }
    else
    {
     socket.writeInt(0);
    }
    socket.flush();
    try { status = socket.readInt(); }
    catch(EOFException e) { status = 4;}
   }
   while(status == 4);
   return(status);
  }
  catch(IOException e) { throw fail(e); }
 }
/**
 * Register a transaction with a specified priority.
 * @param   info    information about the transaction
 * @param   prio    TX priority
 * @return  the server's answer
 */

 public int beginTransaction(long tid, CString info, int prio)
 {
  try
  {
   verify(tid,4203);
   socket.writeUTF(info);
   socket.writeInt(prio);
   socket.flush();
   return(socket.readInt());
  }
  catch(IOException e) { throw fail(e); }
 }
/**
 * Quickly close physical server connection without notifying the server.
 * @see #endSession(long, CString)
 */

 void closeQuick()
 {
  if(socket != null) socket.close();
  socket = null;
 }
/**
 * Session termination.
 * Notifies the server and closes the connection.
 * @see #closeQuick()
 */

 public void endSession(long tid, CString info)
 {
  // If genericCmd throws, fail has already closed the socket.
  if(socket != null)
  {
   genericCmd(tid,4207,info);
   socket.close();
   socket = null;
  }
 }
/**
 * Unlocks all locks registered to the client key.
 * @return result   the server's answer
 */

 public int unlock(long tid, String info)
 {
  return(genericCmd(tid,4202,info));
 }

 public int unlock(long tid, CString info)
 {
  return(genericCmd(tid,4202,info));
 }
/**
 * Add a checkpoint to active transaction.
 */

 public int addCheckpoint(long tid, CString info)
 {
  return(genericCmd(tid,4212,info));
 }
/**
 * Restore to last checkpoint.
 * @return result   the server's answer
 */

 public int restoreCheckpoint(long tid, CString info)
 {
  return(genericCmd(tid,4213,info));
 }
/**
 * Restart the current transaction.
 * @return result   the server's answer
 */

 public int restartTransaction(long tid, CString info)
 {
  return(genericCmd(tid,4204,info));
 }
/**
 * Renew the current transaction.
 * @return result   the server's answer
 */

 public int renewTransaction(long tid, CString info)
 {
  return(genericCmd(tid,4205,info));
 }
/**
 * De-register a transaction.
 * @return result   the server's answer, or 0 without a connection
 */

 public int endTransaction(long tid, CString info)
 {
  // Without a connection, no connection is opened and 0 is returned.
  if(socket != null) return(genericCmd(tid,4206,info));
  return(0);
 }

 void connectCacheSender(String jvmId, int seqno)
 {
  try
  {
   // Cache channel setup uses tid 0 and reads no reply beyond the one in verify.
   verify(0,4211);
   socket.writeUTF(jvmId);
   socket.writeInt(seqno);
   socket.flush();
  }
  catch(IOException e) { throw fail(e); }
 }

 void connectCacheReceiver(String jvmId)
 {
  try
  {
   verify(0,4210);
   socket.writeUTF(jvmId);
   socket.flush();
  }
  catch(IOException e) { throw fail(e); }
 }

 void closeCacheComm(String jvmId, int seqno)
 {
  try
  {
   verify(0,4214);
   socket.writeUTF(jvmId);
   socket.writeInt(seqno);

   socket.flush();
   socket.readInt();
  }
  catch(IOException e) { throw fail(e); }
 }

 boolean cacheSend(ArrayList smartCacheEntries)
 {
  int cnt = smartCacheEntries.size();
  try
  {
   // Entries whose mdb is local are skipped. Each sent entry is flushed separately, and an empty
   // list returns true.
   if(cnt > 0)
    for(int i = 0;i < cnt;i++)
    {
     Transactor.SmartCacheEntry e = (Transactor.SmartCacheEntry)smartCacheEntries.get(i);
     if(!SmartCache.isLocal(e.mdb))
     {
      socket.writeInt(e.lfn);
      socket.writeUTF(e.defName);
      socket.writeUTF(e.qualifiedTable);
      if(e.key == null || e.key.length == 0) socket.writeInt(0);
      else
      {
       socket.writeInt(e.key.length);
       socket.write(e.key,0,e.key.length);
      }
      socket.flush();
     }
    }
   return(true);
  }
  catch(IOException e)
  {
   try { socket.close(); } catch(Exception ex) {}
   socket = null;
  }
  return(false);
 }

 Transactor.SmartCacheEntry cacheReceive()
 {
  try
  {
   int lfn = socket.readInt();
   String defName   = socket.readUTF();
   String qualifiedTable = socket.readUTF();
   // "<ALL>" stands for every table and is returned as null. A length of 0 leaves data null.
   if(qualifiedTable.equals("<ALL>")) qualifiedTable = null;
   int length = socket.readInt();
   byte[] data = null;
   if(length > 0)
   {
    data = new byte[length];
    socket.readSafeBytes(data,0,length);
   }
   return(new Transactor.SmartCacheEntry(defName,qualifiedTable,data,lfn));
  }
  catch(IOException e) { throw fail(e); }
 }
/**
 * Version string
 */
 static public String version = "$Revision: /main/DEV_12/SP_12.4.6/20 $";
}
