package mvx.os;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream of an MvxSocket. Unlike BufferedInputStream it takes no locks (a socket
 * is read by one thread at a time) and it does not support mark/reset.
 */
public class MvxInputStream extends FilterInputStream {
	private final byte[] buf;
	/** Index of the next byte to return from buf. */
	private int pos = 0;
	/** Number of valid bytes in buf. */
	private int count = 0;

	/**
	 * @param in the stream to read from
	 * @param bufSize the size of the buffer, at least 1
	 */
	public MvxInputStream(InputStream in, int bufSize) {
		super(in);
		if (bufSize <= 0)
			throw new IllegalArgumentException("Buffer size <= 0");
		buf = new byte[bufSize];
	}

	/** Refills the empty buffer with one read of the underlying stream. @return false at end of stream */
	private boolean fill() throws IOException {
		pos = 0;
		count = 0;
		int n = in.read(buf, 0, buf.length);
		if (n <= 0)
			return false;
		count = n;
		return true;
	}

	public int read() throws IOException {
		if (pos >= count && !fill())
			return -1;
		return buf[pos++] & 0xFF;
	}

	/**
	 * Returns what is buffered; when the buffer is empty, does one read of the underlying stream
	 * (straight into b when len is at least the buffer size).
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;
		int avail = count - pos;
		if (avail <= 0) {
			if (len >= buf.length)
				return in.read(b, off, len);
			if (!fill())
				return -1;
			avail = count;
		}
		int n = avail < len ? avail : len;
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public long skip(long n) throws IOException {
		if (n <= 0)
			return 0;
		int avail = count - pos;
		if (avail > 0) {
			int k = n < avail ? (int) n : avail;
			pos += k;
			return k;
		}
		return in.skip(n);
	}

	public int available() throws IOException {
		long n = (long) (count - pos) + in.available();
		return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
	}

	public boolean markSupported() {
		return false;
	}

	public void mark(int readlimit) {
	}

	public void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
}
