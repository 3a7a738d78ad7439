package mvx.os;

import java.io.IOException;

import mvx.util.CString;
import mvx.util.MvxString;

/**
 * The typed stream operations shared by a TCP MvxSocket and a MuxSocket (a connection multiplexed
 * over MUX), so a client such as TransactionClient can use either.
 */
public interface IMvxSocket {
	/** Closes the connection. Errors are swallowed, so callers need no handler. */
	void close();

	void flush() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	String readUTF() throws IOException;

	/** Reads exactly len bytes into b at off; throws EOFException if the stream ends first. */
	void readSafeBytes(byte[] b, int off, int len) throws IOException;

	void write(byte[] data, int offset, int size) throws IOException;

	void writeInt(int datum) throws IOException;

	void writeLong(long datum) throws IOException;

	void writeUTF(String s) throws IOException;

	/** Writes the characters up to the terminating NUL, in the format of writeUTF(String). */
	void writeUTF(CString s) throws IOException;

	/** Writes the characters up to the append position, in the format of writeUTF(String). */
	void writeUTF(MvxString s) throws IOException;
}
