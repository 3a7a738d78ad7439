package mvx.os;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.PerfMon;
import mvx.os.wm.SysEntry;
import mvx.runtime.FNDMessage;
import mvx.util.CString;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxString;

/**
 * Socket implementation that adds buffered input/output and send/receive
 * of primitive data types and strings.
 * <p> 
 * For trusted socket types the connection is authorized via the KeyRing
 * classes, by a handshake during which both participants
 * reveal their credentials.
 */
public  class MvxSocket extends Socket implements IMvxSocket, KeyRing.IHandshakeLogger {
    private DataInputStream in;
    private DataOutputStream out;
	private static boolean conceptTrustLogging = false;
	private static final String CONCEPT_Trusted="fnd.MvxSocket.Trust";

    private static int BUFFER_SIZE = 10 * 1024;
    private static int socket_counter = 0;

    private boolean inUse = false;
    private boolean isServer = false;
    
    private Set certs = null;
    private boolean isSecure = true;
    private int socketType;

    /** Create MvxSocket to be attached to ServerSocket. No streams are
     opened by this constructor.
     @param certs the Set of valid certificates to use for handshaking, or null for a non-secure socket */
    public MvxSocket(int socketType, Set certs) {
        this.socketType = socketType;
        this.certs = certs;
        isServer = true;
        if (certs==null) {
        	isSecure = false;        	
        }
    }

	/**
	 * Create MvxSocket
	 */
	public MvxSocket(String host, int port) throws UnknownHostException,IOException {
		// Uses socket type 0.
		this (0, host, port);
	}

    /**
     * Create MvxSocket
     */
    public MvxSocket(int socketType, String host, int port) throws UnknownHostException,IOException {
        super(host, port);
        this.socketType = socketType;
        openStreams();
    }

    /**
     * Create MvxSocket
     */
    public MvxSocket(int socketType, String host, int port, boolean isSecure) throws UnknownHostException,IOException {
        super(host, port);
        this.socketType = socketType;
        // isSecure must be set before openStreams, because it decides whether the outgoing
        // handshake runs.
        this.isSecure = isSecure;
        openStreams();
    }

    /**
     * Create MvxSocket
     */
    public MvxSocket(int socketType, String host, int port, InetAddress localAddr, int localPor) throws UnknownHostException,IOException {
        super(host, port, localAddr, localPor);
        this.socketType = socketType;
        openStreams();
    }

    /**
     * Creates MvxSocket.
     */
    public MvxSocket(int socketType, InetAddress address, int port) throws IOException {
        super(address, port);
        this.socketType = socketType;
        openStreams();
    }
    
    /**
     * Create MvxSocket.
     */
    public MvxSocket(int socketType, InetAddress address, int port, InetAddress localAddr, int localPor) throws IOException {
        super(address, port, localAddr, localPor);

        this.socketType = socketType;
        openStreams();
    }

	public static final void setBufferSize(int s) {
		BUFFER_SIZE = s;
	}

    /** used internally to initialize the streams and, for trusted
     * socket types, perform the handshake
     * @throws IOException */
    public void openStreams() throws IOException {
    	if ( isSecure) {
    		conceptTrustLogging = KQLOG.isConceptEnabled(CONCEPT_Trusted);
    	}
    	// Nagle is turned off because the buffered output stream already groups bytes, and each
    	// flush should go out at once.
    	setTcpNoDelay(true);
        in = new DataInputStream(new MvxInputStream(getInputStream(), BUFFER_SIZE));
        out = new DataOutputStream(new BufferedOutputStream(getOutputStream(), BUFFER_SIZE));
        try {
        if (KeyRing.getMode_Trusted(socketType)) {
	        if (isServer && certs!=null) {
	   			int timeout = getSoTimeout();
	   			// The handshake runs under PING_TIMEOUT so a silent peer cannot block it forever.
	   			// The caller's timeout is put back only after the handshake succeeds.
	   			setSoTimeout(PING_TIMEOUT);	   			
	        	if (!KeyRing.inHandshake(in, out, socketType, certs, this))  {
	        		KQLOG.E("Handshake failed for incoming connection from " + getRemoteSocketAddress());
	        		// The socket is closed before throwing, so a failed handshake never leaves an
	        		// open connection. inUse is still false here, so the counter is not changed.
	        		close();
		        	throw new SSLHandshakeException(FNDMessage.FND0054(getRemoteSocketAddress().toString()));
	        	} else {
	    			if ( conceptTrustLogging ) {
	    				KQLOG.concept(CONCEPT_Trusted, "Incoming handshake succeeded from " + getRemoteSocketAddress());
	    			}
	        	}
	        	setSoTimeout(timeout);
	        } else if (isSecure ) {
	   			int timeout = getSoTimeout();
	   			setSoTimeout(PING_TIMEOUT);
	        	if (!KeyRing.outHandshake(in, out, this)) {
	        		KQLOG.E("Handshake failed for outgoing connection to " + getRemoteSocketAddress());
	        		close();
		        	throw new SSLHandshakeException(FNDMessage.FND0132(getRemoteSocketAddress().toString()));
	        	} else {
	    			if ( conceptTrustLogging ) {
	    				KQLOG.concept(CONCEPT_Trusted, "Outgoing handshake succeeded to " + getRemoteSocketAddress());
	    			}
	        	}
	        	setSoTimeout(timeout);
	        }
        }
        } catch (IOException e) {
            close();
            throw e;
        }

	    if ( !inUse ) {
	        synchronized (MvxSocket.class) { socket_counter++; }
	        inUse = true;
        }
    }
    
   	/**
   	 * Obtain a DataOutputStream for writing on this socket.
   	 */
	public DataOutputStream getDataOutputStream( ) {
		return out;
	}
	
   	/**
   	 * Obtain a DataInputStream for reading from this socket.
   	 */
	public DataInputStream getDataInputStream( ) {
		return in;
	}
	
   	/**
   	 * Flush the output on this socket.
   	 * @exception IOException
   	 */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Close socket
     */
    public void close() {
        /* sanity check to not lose socket count */
        if ( inUse ) {
            inUse = false;
            synchronized (MvxSocket.class) { socket_counter--; }
        }
        try {
            super.close();
        } catch ( Exception ioe) {
            ioe.printStackTrace();
        }
	}

    /**
     * Close socket upon object destruction
     */
    public void finalize() {
        // Only a socket still counted as in use is logged and closed here.
        if ( inUse ) {
            KQLOG.W("Closing MvxSocket on finalize! LOCAL:" + 
                     getLocalAddress() + ":" + getLocalPort() +
                     " REMOTE:" + getInetAddress() + ":" + getPort());
            close();
        }
    }

    /** 
     * read buffered. */
    public int read(byte b[]) throws IOException {
        return in.read(b);
    }

	/** read buffered, up to len bytes. If b is null the read
	    data is thrown away. */
	public int readx(byte b[], int off, int len) throws IOException {
	    if (len <= 0) {
            return 0;
        }

	    int c = in.read();
	    if (c == -1) {
            return -1;
        }

        if (b!=null) {
            b[off] = (byte)c;
        }

        int i = 1;
        for (; i<len; i++) {
            c = in.read();
            if (c == -1) break;
            if (b!=null) {
                b[off + i] = (byte)c;
            }
        }

        return i;
	}

	/**
	 * This method reads as much data as needed to fill the buffer.
	 * @param b the buffer to be filled in
	 * @param off the begging offset of the buffer
     * @param len the size of the data to be readed
	 * @exception EOFException
	 * @exception IOException 
	 */
    public void readSafeBytes(byte b[], int off, int len) throws IOException
    {
        int nrRead = 0;
        while (nrRead < len)
        {
            int count = in.read(b, off + nrRead, len - nrRead);
            if (count < 0)
            {
                throw new EOFException(FNDMessage.FND0084(nrRead));
            }
            nrRead += count;
        }
    }

    /** read buffered */
    public int read(byte b[], int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readUnsignedShort() throws IOException {
        return in.readUnsignedShort();
    }

    public char readChar() throws IOException {
        
        return in.readChar();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    /** read a "nullable" UTF string. This will be either a byte with value -1
        if it's a null string, or a byte value 0 followed by a UTF string.
        Symmetric with writeUTFN.
        @exception IOException
        */
    public String readUTFN() throws IOException {
        // Any marker byte from 0x80 to 0xFF casts to a negative value and yields null. End of
        // stream (-1) also yields null instead of an EOFException.
        int b = (byte)in.read();
        return (b<0) ? null : in.readUTF();
    }

    /** @returns the String that has a {@link DataOutputStream#writeUTF} 
        representation to be found in this stream.
		Use readUTFN() for variants on string [null, 0+string]
		@exception IOException
		*/
	public String readUTF() throws IOException {
        return in.readUTF();
    }

    /**
	 * Obtain a string that was sent using writeString()
	 * @return String
	 * @exception IOException
	 */
    public String readString() throws IOException {
        return in.readUTF();
    }

    /**
	 * Write byte array to output stream.	 
     * @param data the data to be writen in the stream
     * @exception IOException
     */
    public void write(byte[] data) throws IOException {
        out.write(data);
    }

    /**
	 * Write part of byte array to output stream.
     * @param data the data to be writen in the stream     
	 * @param offset 
	 * @param size 
	 * @exception IOException
	 */
    public void write(byte[] data, int offset, int size) throws IOException {
        out.write(data, offset, size);
    }

    /**
	 * Write byte to output stream.
     * @param datum the integer representing the data to be written in the stream
     * @exception IOException
     */
    public void write(int datum) throws IOException {
        out.write(datum);
    }

    /**
	 * Write boolean to output stream.
     * @exception IOException
     */
    public void writeBoolean(boolean datum) throws IOException {
        out.writeBoolean( datum );
    }

    /**
	 * Write byte to output stream.
     * @exception IOException
     */
    public void writeByte(byte datum) throws IOException {
        out.writeByte(datum);
    }

    /**
	 * Write char to output stream.
     * @exception IOException
     */
    public void writeChar(char datum) throws IOException {
        out.writeChar(datum);
    }

    /**
	 * Write chars to output stream.
     * @exception IOException
     */
    public void writeChars(String datum) throws IOException {
        out.writeChars(datum);
    }

    /**
	 * Write double to output stream.
     * @exception IOException
     */
    public void writeDouble(double datum) throws IOException {
        out.writeDouble(datum);
    }

    /**
	 * Write float to output stream.
     * @exception IOException
     */
    public void writeFloat(float datum) throws IOException {
        out.writeFloat(datum);
    }

    /**
	 * Write int to output stream.
     * @exception IOException
     */
    public void writeInt(int datum) throws IOException {
        out.writeInt(datum);
    }

    /**
	 * Write long to output stream.
     * @exception IOException
     */
    public void writeLong(long datum) throws IOException {
        out.writeLong(datum);
    }

    /**
	 * Write short to output stream.
     * @exception IOException
     */
    public void writeShort(short datum) throws IOException {
        out.writeShort(datum);
    }

	private int BUF_LEN = 128;
	private byte buf[] = new byte[BUF_LEN]; 

	public static int PING_TIMEOUT = 10000;
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/26 $";

    static {
        // The counter reports socket_counter, which changes only through inUse in openStreams and
        // close.
        PerfMon.registerCounter("socket.mvx.count", new PerfMon.ICounter() { public long getValue() { return socket_counter; } });
        // This runs after the PING_TIMEOUT initializer above, so the directory value replaces
        // 10000.
        initParameters();
    }

	/** writeUTF for a MvxString that writes out through a small buffer.
		Strings whose UTF length exceeds 0xFFFF are rejected.
 		@exception IOException
        */
	public void writeUTF(MvxString s) throws IOException {
		int i,strLen = s.getAppendPos();
		int c;
		int utfLen = 0;
		for ( i = 0 ; i < strLen ; ++i ) {
			c = s.charAt(i);
			// U+0000 falls through to the two-byte branch and becomes 0xC0 0x80, as in
			// DataOutputStream's modified UTF-8. Example: "a", U+00E9, U+20AC gives utfLen 1+2+3 =
			// 6 and a header of 0x00 0x06.
			if ( c >= 0x01 && c <= 0x7F ) { // most common is going to be first:
				++utfLen; 
			}
			else if ( c > 0x07FF ) {
				utfLen += 3;
			}
			else {
				utfLen += 2;
			}
		}
		if ( utfLen > 0xFFFF) {
			throw new UTFDataFormatException(FNDMessage.FND0085());
		}
		
		// This is a two-byte big-endian length header. buf is shared by all writeUTF calls on this
		// socket, so such calls must not overlap.
		buf[0] = (byte)((utfLen >>> 8) & 0xFF);
		buf[1] = (byte)((utfLen >>> 0) & 0xFF);

        int  bufp = 2; // inc with two
	    
        loop:
		for (i = 0 ; i < strLen ; ++i ) {	// most common is going to be first:
			c = s.charAt(i);
			if  ((c >= 0x01) && (c <= 0x7F)) { 
				if ( bufp >= BUF_LEN ) {
					out.write(buf,0,bufp); bufp=0;
				}
				buf[bufp++] = (byte)c; 
				continue loop;
			} // else 
			if ( c>0x07FF ) { 
				// Flushing at bufp >= 126 leaves room for all three bytes. This needs BUF_LEN of
				// at least 3.
				if ( bufp+2 >= BUF_LEN ) {
					out.write(buf,0,bufp); bufp=0;
				}
				// A surrogate code unit is above 0x7FF, so each half of a pair is written as its
				// own three-byte sequence.
				buf[bufp++] = (byte)(0xE0 |((c >> 12) & 0xF)); 
				buf[bufp++] = (byte)(0x80 |((c >>  6) & 0x3F));				  
				buf[bufp++] = (byte)(0x80 |((c >>  0) & 0x3F));				  				
			} 
			else { // elseif (c > 0x7F)
				if ( bufp+1 >= BUF_LEN ) {
					out.write(buf,0,bufp); bufp=0;
				}
				// Example: U+00E9 gives 0xC3 0xA9.
				buf[bufp++] = (byte)(0xC0 |((c >>  6) & 0x1F));				  
				buf[bufp++] = (byte)(0x80 |((c >>  0) & 0x3F));								  
			}
		} // endfor i 

		// write string in write through buffered shape:
		out.write(buf,0,bufp);
	}
    
    /**
	Write a nullable UTF string. Read with readUTFN
    @param s the string; if null, a single byte -1 is written.
	@exception IOException
	*/
    public void writeUTFN(String s) throws IOException {
        if (s == null) {
            // write(int) sends only the low 8 bits, so this puts the single byte 0xFF on the
            // stream, which readUTFN sees as negative.
            write(0xFFFFFFFF); // NULL
        } else {
            write(0x0);    // 0 = non-null
            writeUTF(s);
        }
    }

    /** Same format as DataOutputStream.writeUTF(), written through a small
     * buffer; strings whose UTF length exceeds 0xFFFF are rejected.
    @exception IOException
	*/
	public void writeUTF(CString s) throws IOException {
		int i,strLen = s.strlen();
		int c;
		int utfLen = 0;
		for ( i = 0 ; i < strLen ; ++i ) {
			c = s.charAt(i);
			if ( c >= 0x01 && c <= 0x7F ) { // most common is going to be first:
				++utfLen; 
			}
			else if ( c > 0x07FF ) {
				utfLen += 3;
			}
			else {
				utfLen += 2;
			}
		}
		if ( utfLen > 0xFFFF) {
			throw new UTFDataFormatException(FNDMessage.FND0085());
		}
		
		buf[0] = (byte)((utfLen >>> 8) & 0xFF);
		buf[1] = (byte)((utfLen >>> 0) & 0xFF);

        int  bufp = 2; // inc as we go.
	    
        loop:
		for (i = 0 ; i < strLen ; ++i ) {	// most common is going to be first:
			c = s.charAt(i);
			if  ((c >= 0x01) && (c <= 0x7F)) { 
                                if ( bufp >= BUF_LEN ) {
                                    out.write(buf,0,bufp); bufp=0;
                                }
				buf[bufp++] = (byte)c; 
				continue loop;
			} // else 
			if ( c>0x07FF ) { 
                                if ( bufp+2 >= BUF_LEN ) {
                                    out.write(buf,0,bufp); bufp=0;
                                }
				buf[bufp++] = (byte)(0xE0 |((c >> 12) & 0xF)); 
				buf[bufp++] = (byte)(0x80 |((c >>  6) & 0x3F));                               
				buf[bufp++] = (byte)(0x80 |((c >>  0) & 0x3F));                               
			} 
			else { // elseif (c > 0x7F)
                                if ( bufp+1 >= BUF_LEN ) {
                                        out.write(buf,0,bufp); bufp=0;
                                }

				buf[bufp++] = (byte)(0xC0 |((c >>  6) & 0x1F));                               
				buf[bufp++] = (byte)(0x80 |((c >>  0) & 0x3F));                                                               
			}
		} // end for 1,strLen ()

		// write string in write through buffered shape:
		out.write(buf,0,bufp);
    }


	/** Writes a String in the modified UTF-8 format of
		DataOutputStream.writeUTF(), written through a small buffer.
		If you only have a MvxString, use writeUTF(MvxString).
		@exception IOException
		*/
	public void writeUTF(String s) throws IOException {
		int i;
		int strLen = s.length();
		int c;
		int utfLen = 0;
		for ( i = 0 ; i < strLen ; ++i ) {
			c = s.charAt(i);
			if ( c >= 0x01 && c <= 0x7F ) { // most common is going to be first:
				++utfLen; 
			}
			else if ( c > 0x07FF ) {
				utfLen += 3;
			}
			else {
				utfLen += 2;
			}
		}
		if ( utfLen > 0xFFFF) {
			throw new UTFDataFormatException(FNDMessage.FND0085());
		}
		
		buf[0] = (byte)((utfLen >>> 8) & 0xFF);
		buf[1] = (byte)((utfLen >>> 0) & 0xFF);

        int  bufp = 2; // inc as we go.
	    
        loop:
		for (i = 0 ; i < strLen ; ++i ) {	// most common is going to be first:
			c = s.charAt(i);
			if  ((c >= 0x01) && (c <= 0x7F)) { 
                                if ( bufp >= BUF_LEN ) {
                                    out.write(buf,0,bufp); bufp=0;
                                }
				buf[bufp++] = (byte)c; 
				continue loop;
			} // else 
			if ( c>0x07FF ) { 
                                if ( bufp+2 >= BUF_LEN ) {
                                    out.write(buf,0,bufp); bufp=0;
                                }
				buf[bufp++] = (byte)(0xE0 |((c >> 12) & 0xF)); 
				buf[bufp++] = (byte)(0x80 |((c >>  6) & 0x3F));                               
				buf[bufp++] = (byte)(0x80 |((c >>  0) & 0x3F));                               
			} 
			else { // elseif (c > 0x7F)
                                if ( bufp+1 >= BUF_LEN ) {
                                        out.write(buf,0,bufp); bufp=0;
                                }

				buf[bufp++] = (byte)(0xC0 |((c >>  6) & 0x1F));                               
				buf[bufp++] = (byte)(0x80 |((c >>  0) & 0x3F));                                                               
			}
		} // end for 1,strLen ()

		// write string in write through buffered shape:
		out.write(buf,0,bufp);
	}

	/** @return true if the endpoint is alive, trying to talk on the other side. */
	public boolean ping() throws IOException {
	    int to = getSoTimeout();
	    try {
            setSoTimeout(SysEntry.PING_TIMEOUT);
            writeInt(0x61);
            flush();
            if (readInt() == 0) {
                setSoTimeout(to);
                return true;
            }
	    } catch (IOException ex) {
	        // ignore
	    } finally {
	        try { setSoTimeout(to); } catch (IOException ex) { }
	    }
	    return false;
	}
    
    public void writeString(String s) throws IOException {
        out.writeUTF(s);
}

/**
 * The count is written as an int, followed by each element in writeUTF form. A null array throws
 * before anything is written, so this never produces the -1 count that readStringArray maps to
 * null.
 */
public void writeStringArray(String[] s) throws IOException {
        out.writeInt(s.length);
        for (int i = 0; i < s.length; i++) {
            out.writeUTF(s[i]);
        }
    }

public String[] readStringArray() throws IOException {
        int len = in.readInt();
        String[] str = null;
        // -1 means a null array and 0 an empty one. Anything below -1 is rejected before any
        // string is read.
        if (len < -1) {
            throw new IOException("Invalid string array length: " + len);
        }
        if (len != -1) {
            List list = new ArrayList();
            for (int i = 0; i < len; i++) {
                list.add(in.readUTF());
            }
            str = (String[]) list.toArray(new String[list.size()]);
        }
        return str;
    }
            
    private static void initParameters() {    
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    
        PING_TIMEOUT = mdir.getSysEntryPingTimeout();
    }
    
    public  int getSocketType() {
    	return socketType ;
    }
	
	/**
	 * This and the two methods below are the KeyRing.IHandshakeLogger callbacks, passed to KeyRing
	 * as "this" during the handshake.
	 */
	public void D(String message) {
		KQLOG.D(message);
	}
	
	public void E(String message) {
		KQLOG.E(message);
	}
    public void concept(String message) {
        KQLOG.concept(CONCEPT_Trusted, message);
    }

}
