package mvx.os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mvx.util.CString;
import mvx.util.MvxString;

/**
 * A socket-like end of one MUX connection (MUX.ClientConnection): typed reads and writes over the
 * connection's streams. The output of the connection is buffered by MUX itself; data leaves only on
 * flush() (or close()).
 */
public class MuxSocket implements IMvxSocket {
	private final MUX.ClientConnection connection;
	private final DataInputStream in;
	private final DataOutputStream out;
	private boolean closed = false;

	public MuxSocket(MUX.ClientConnection connection) {
		this.connection = connection;
		in = new DataInputStream(connection.getInputStream());
		out = new DataOutputStream(connection.getOutputStream());
	}

	/** @return the data input stream of this connection (the same one for every call) */
	public DataInputStream getInputStream() {
		return in;
	}

	/** @return the data output stream of this connection (the same one for every call) */
	public DataOutputStream getOutputStream() {
		return out;
	}

	/**
	 * Sends what is still buffered, then closes the MUX connection. Only the first call acts; errors
	 * are swallowed.
	 */
	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		try {
			out.flush();
		} catch (IOException ex) {
			// the peer may be gone already
		}
		try {
			connection.close();
		} catch (IOException ex) {
			// nothing left to do
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	public void readSafeBytes(byte[] b, int off, int len) throws IOException {
		in.readFully(b, off, len);
	}

	public void write(byte[] data, int offset, int size) throws IOException {
		out.write(data, offset, size);
	}

	public void writeInt(int datum) throws IOException {
		out.writeInt(datum);
	}

	public void writeLong(long datum) throws IOException {
		out.writeLong(datum);
	}

	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}

	public void writeUTF(CString s) throws IOException {
		out.writeUTF(s.toString());
	}

	public void writeUTF(MvxString s) throws IOException {
		out.writeUTF(s.toStringToApnPos());
	}
}
