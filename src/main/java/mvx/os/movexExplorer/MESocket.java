/*
 * Wraps a TCP socket in buffered streams and speaks the ME wire format: ints are 4 bytes
 * big-endian, and data blocks are a length int followed by that many bytes. Every I/O failure goes
 * through closeThrow, which closes the socket and throws ClientLostException; that exception is
 * unchecked, since these methods declare none. At end of stream done is set: readInt then returns
 * 0, while readData also throws through closeThrow. A static count of open sockets is raised in
 * the constructor, lowered once by close or closeThrow, and published to PerfMon. This object also
 * serves as KeyRing's handshake logger.
 */
package mvx.os.movexExplorer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Set;

import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxIntVector;

/*
    An ME protocol socket.
    Responsible for reading and writing of strings/bytes/ints
    from/to the Movex client.
*/

public class MESocket implements
    mvx.util.KeyRing.IHandshakeLogger
{
    static
    {
        // Publishes the number of currently open ME sockets.
        PerfMon.registerCounter("socket.me.count", new PerfMon.ICounter()
        {
            public long getValue()
            {
                return socket_counter;
            }
        });
    }

    private Socket socket;
    private BufferedOutputStream out          = null;
    private BufferedInputStream in            = null;

    public static final int STREAM_BUFFER_SIZE = 2048;

    public static final int ME_BUFFER_SIZE = 128*1024;

    private static final boolean DEBUG =false;

    /**
     * Version number for the ME client; 0 by default.
     */
    private int clientVersion = 0;

    /**
     * What kind of client this is
     */
    private String clientType = "";

    /**
     * Handshake was performed reciprocally with other ME end.
     */
    private boolean trusted = false;

    /**
     * this socket is no longer usable
     * (end of stream was reached while reading)
     */
    private boolean done = false;

    private static final String CONCEPT_Trusted = "fnd.MESocket.Trust";

    /**
     * Counts the isDone checks made after end of stream; hasData uses it.
     */
    private int doneCount = 0;

    private static int socket_counter = 0;
    /**
     * True from construction until the first close or closeThrow, so the counter is lowered only
     * once.
     */
    private boolean inUse = false;


    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/20 $";

    public MESocket (Socket s) throws IOException
    {
        socket = s;
        out = new BufferedOutputStream(socket.getOutputStream(),
                                       STREAM_BUFFER_SIZE);
        in = new BufferedInputStream(socket.getInputStream(), STREAM_BUFFER_SIZE);
        // Disables Nagle's algorithm, so small writes such as acknowledgement ints go out at once.
        socket.setTcpNoDelay(true); // try to write changes asap
        if (!inUse)
        {
            inUse = true;
            synchronized (MESocket.class) { ++socket_counter; }
        }
    }

    /**
     * A socket dropped while still open is logged and closed on finalization.
     */
    public void finalize()
    {
        if (inUse)
        {
            KQLOG.W("Closing MvxSocket on finalize! "+ this);
            close();
        }
    }

    public String toString()
    {
        if (socket != null)
        {
            return
                "LOCAL:"   +               getLocalAddress() +
                ":"        + socket.       getLocalPort() +
                " REMOTE:" +                getInetAddress() +
                ":"        + socket.       getPort();
        }
        return "MESocket: socket is null!!!";
    }

    public void setDone(boolean d)
    {
        done = d;
    }

    public boolean isDone()
    {
        // Every check after end of stream is counted, so hasData can give up after repeated polls.
        if (done) doneCount++;
        return done;
    }

    public void setTrusted(boolean trustMe)
    {
        trusted = trustMe;
    }

    public boolean isTrusted()
    {
        return trusted;
    }

    public void setClientVersion(int version)
    {
        clientVersion = version;
    }

    public int getClientVersion()
    {
        return clientVersion;
    }

    public void setClientType(String type)
    {
        clientType = type;
    }

    public String getClientType() { return clientType; }

    public void flush ()
    {
        try { out.flush(); }
        catch (Exception e)
        {
            closeThrow("Exception during flush in MESocket", e);
        }
    }

    public void close()
    {
        // close may run more than once; only the first call lowers the counter. A failing close
        // throws through closeThrow.
        if (inUse)
        {
            inUse = false;
            synchronized (MESocket.class) { --socket_counter; }
        }
        try { socket.close(); }
        catch (Exception e)
        {
            closeThrow("Exception during close in MESocket", e);
        }
    }

    void closeThrow(String message, Throwable t)
    {
        if (inUse)
        {
            inUse = false;
            synchronized (MESocket.class) { --socket_counter; }
        }
        // The remote address is captured before the close, so the message names the peer, or
        // "<N/A>" if the address cannot be read.
        String remoteAddr = "<N/A>";
        try
        {
            remoteAddr = socket.getInetAddress().toString();
            socket.close();
        }
        catch(Exception e) {}
        throw new ClientLostException
            (remoteAddr,
             FNDMessage.FND0052(message, remoteAddr),
             t);
    }

    public boolean isClosed()
    {
        // Reflects only whether close or closeThrow has run, not the state of the underlying
        // socket.
        return !inUse;
    }

    public Socket getSocket()
    {
        return(socket);
    }

    public InetAddress getLocalAddress()
    {
      return(socket.getLocalAddress());
    }

    public InetAddress getInetAddress()
    {
        return(socket.getInetAddress());
    }

    public byte[] readData (MvxPool pool)
    {
        return ( readData (readInt(), pool) );
    }

    public byte[] readData(int cChars, MvxPool pool)
    {
        // A negative length returns null. The buffer starts at min(cChars, 2048) and doubles up to
        // cChars, so a large length from the peer costs memory only as data arrives. For example,
        // cChars 5000 grows 2048, then 4096, then 5000.
        if (cChars < 0) return null;
        int nrOfBytes = 0;
        int rc;
        // The buffer grows as the bytes arrive, so a length read from the peer allocates no more.
        byte[] buff = pool.getBuff(Math.min(cChars, STREAM_BUFFER_SIZE));
        try
        {
            while (nrOfBytes < cChars)
            {
                if (nrOfBytes == buff.length)
                    buff = Arrays.copyOf(buff, (int) Math.min(cChars, 2L * buff.length));
                // The read is capped at cChars even if the pooled buffer is longer.
                rc = in.read(buff,nrOfBytes,Math.min(cChars, buff.length) - nrOfBytes);
                if (rc == -1)
                {
                    // At end of stream the buffer is released and done set; the EOFException then
                    // becomes a ClientLostException through closeThrow.
                    pool.releaseBuff(buff);
                    setDone(true);
                    throw new EOFException();
                }
                nrOfBytes += rc;
            }
        }
        catch (Exception e)
        {
            closeThrow("Exception during readData in MESocket", e);
        }
        return buff;
    }

    public byte[] readData()
    {
        return (readData (readInt()));
    }

    public byte[] readData(int cChars)
    {
        if (cChars < 0) return null;
        // The buffer grows as the bytes arrive, so a length read from the peer allocates no more.
        byte[] buff = new byte[Math.min(cChars, STREAM_BUFFER_SIZE)];
        int rc;
        int nrOfBytes = 0;
        try
        {
            while (nrOfBytes < cChars)
            {
                if (nrOfBytes == buff.length)
                    buff = Arrays.copyOf(buff, (int) Math.min(cChars, 2L * buff.length));
                rc = in.read(buff,nrOfBytes,buff.length - nrOfBytes);
                if (rc == -1)
                {
                    setDone(true);
                    throw new EOFException();
                }
                nrOfBytes += rc;
            }
        }
        catch (Exception e)
        {
            closeThrow("Exception during readData in MESocket", e);
        }
        return buff;
    }

    public void writeData(byte[] buffer)
    {
        // The length prefix and the body are flushed together once.
        writeIntWithoutFlush(buffer.length);
        try
        {
            out.write(buffer,0,buffer.length);
            out.flush();
        } catch (Exception e)
        {
            closeThrow("Exception during writeData in MESocket", e);
        }
    }

    public void writeRawData(byte[] buffer)
    {
        // Unlike writeData, no length prefix is written.
        try
        {
            out.write(buffer,0,buffer.length);
            out.flush();
        }
        catch (Exception e)
        {
            closeThrow("Exception during writeRawData in MESocket", e);
        }
    }

    public void writeData (byte[] buffer, MvxPool pool, MvxIntVector breakPoints)
    {
        int pointer = 0;
        try
        {
            // For each break offset, writes a 0, the package length and the bytes since the
            // previous offset, flushing each package. Offsets 100008 and 150016 send 100008 bytes,
            // then 50008.
            for (int i=0;i<breakPoints.getNrOfValidElements();i++)
            {
                writeIntWithoutFlush (0);
                writeIntWithoutFlush (breakPoints.get(i)-pointer);
                out.write(buffer,pointer,(breakPoints.get(i)-pointer));
                pointer = breakPoints.get(i);
                out.flush ();
            }
        }
        catch (Exception e)
        {
            closeThrow("Exception during writeData in MESocket", e);
        }
        // On success the send buffer goes back to the pool.
        if (pool != null) pool.releaseBuff (buffer);
    }

    public void writeIntWithoutFlush(int x)
    {
        try
        {
            for (int i=0; i < 4; i++)
            {
                out.write((x >> 8*(4-1-i)) & 0xFF);
            }
        }
        catch (Exception e)
        {
            closeThrow("Exception during writeIntWithoutFlush in MESocket", e);
        }
    }

    public void writeInt (int x)
    {
        writeIntWithoutFlush(x);
        try
        {
            out.flush ();
        }
        catch (Exception e)
        {
            closeThrow("Exception during writeInt in MESocket", e);
        }
    }

    public int readInt()
    {
       int cChars = 0;
       int cCharsTmp = 0;
       for (int i=0; i < 4; i++)
       {
           try
           {
               // in.read yields 0..255, so no sign correction is needed. At end of stream it
               // returns 0 without throwing, which callers see as an ordinary value.
               if ((cCharsTmp = in.read()) < 0)
               {
                   setDone(true);
                   return 0;
               }
               cChars |= (cCharsTmp << 8*(4-1-i));
           }
           catch(Exception e)
           {
               closeThrow("Exception during readInt in MESocket", e);
               return 0;
           }
       }
       return( cChars );
    }

    public boolean hasData(int len) throws IOException
    {
    	// isDone increments doneCount before the comparison, so the 11th check after end of stream
    	// throws.
    	if (isDone() && doneCount > 10)
        {
		throw new IOException(FNDMessage.FND0053());
        }
        // Counts only bytes that can be read without blocking.
        return(in.available() >= len);
    }

    public void serverHandshake(java.util.Set certs)
        throws IOException
    {
        // Runs the inbound handshake over the same buffered streams with the given certificates.
        // On failure the socket is closed and an IOException thrown.
        if (!mvx.util.KeyRing.inHandshake(
                new DataInputStream(in),
                new DataOutputStream(out),
                4,
                certs,
                this))
        {
            KQLOG.E("MNE Handshake failed for incoming connection from " +
                      (socket.getRemoteSocketAddress()));
            close();
            throw new IOException(FNDMessage.FND0054
                (socket.getRemoteSocketAddress().toString()));
        }
        if (KQLOG.debF)
        {
            KQLOG.D("MNE incoming handshake succeeded from " +
                      (socket.getRemoteSocketAddress()));
        }
    }

    public void clientHandshake()
        throws IOException
    {
        // Outgoing counterpart of serverHandshake, with the same close-and-throw handling on
        // failure.
        if (!mvx.util.KeyRing.outHandshake(
                new DataInputStream(in),
                new DataOutputStream(out),
                this))
        {
            KQLOG.E("MNE Handshake failed for outgoing connection to " +
                      (socket.getRemoteSocketAddress()));
            close();
            throw new IOException(FNDMessage.FND0054
                (socket.getRemoteSocketAddress().toString()));
        }
        if (KQLOG.debF)
        {
            KQLOG.D("MNE outgoing handshake succeeded to " +
                      (socket.getRemoteSocketAddress()));
        }
    }

    public void setReadTimeout(int i)
	throws SocketException
    {
        socket.setSoTimeout(i);
	return;
    }

    /**
     * D, E and concept are the handshake-logger callbacks; debug and concept messages appear only
     * when KQLOG.debF is set.
     */
    public void D(String message)
    {
        if (KQLOG.debF)
        {
            KQLOG.D(message);
        }
    }

    public void E(String message)
    {
        KQLOG.E(message);
    }

    public void concept(String message)
    {
        if (KQLOG.debF)
        {
            KQLOG.concept(CONCEPT_Trusted, message);
        }   
    }
}
