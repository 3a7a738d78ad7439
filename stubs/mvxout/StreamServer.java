/*
 * Stand-in for the MvxOut stream server, the output server outside the product that takes the
 * stream files of the print programs and prints, faxes or mails them; it can't be had here.
 * This one takes the stream files as mvx.out.common.CSNDSTMF sends them and stores each in a
 * folder, nothing more:
 *     java mvxout.StreamServer PORT FOLDER
 * Protocol, one file a connection: the client sends the size (int, big endian), the server echoes
 * it, the client sends that many bytes and the server answers 0 once the file is stored (1 if it
 * could not be).
 */
package mvxout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;


/**
 * Listens on a port of this machine (loopback) and stores each stream file received as
 * STMF-&lt;n&gt;.txt in its folder, n counting from 1.
 */
public class StreamServer extends Thread {

	private ServerSocket server;
	private File folder;
	private int count;

	/**
	 * @param port the port, 0 for any free one
	 */
	public StreamServer(int port, File folder) throws IOException {
		super("StreamServer");
		this.folder = folder;
		folder.mkdirs();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				try {
					receive(s);
				} finally {
					s.close();
				}
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("StreamServer: " + e);
			}
		}
	}

	private void receive(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		int size = in.readInt();
		out.writeInt(size);
		out.flush();
		byte[] data = new byte[size];
		in.readFully(data);
		File f;
		synchronized (this) {
			f = new File(folder, "STMF-" + (++count) + ".txt");
		}
		int reply = 0;
		try {
			OutputStream os = new FileOutputStream(f);
			try {
				os.write(data);
			} finally {
				os.close();
			}
			System.out.println("StreamServer: stored " + f + " (" + size + " bytes)");
		} catch (IOException e) {
			System.err.println("StreamServer: " + f + " not stored: " + e);
			reply = 1;
		}
		out.writeInt(reply);
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("Usage: java mvxout.StreamServer PORT FOLDER");
			return;
		}
		StreamServer server = new StreamServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("StreamServer: listening on 127.0.0.1:" + server.getPort() + ", storing in "
				+ server.folder);
		server.setDaemon(false);
		server.start();
	}
}
