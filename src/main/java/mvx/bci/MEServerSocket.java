package mvx.bci;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.os.movexExplorer.ClientLostException;
import mvx.os.movexExplorer.MESocket;
import mvx.util.KQLOG;

/**
 * A listening socket on a free local port that takes the one connection a subsystem opens back
 * to a BCI entry (the BCI socket, or a program runner) after the port was announced to the ME
 * dispatcher.
 */
public class MEServerSocket {

	private ServerSocket serverSocket;

	private MEServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	/** Opens a listening socket on a free port. */
	public static MEServerSocket createMEServerSocket() {
		try {
			return new MEServerSocket(new ServerSocket(0));
		} catch (IOException e) {
			throw new RuntimeException("MEServerSocket: no free port: " + e, e);
		}
	}

	/** The local port to announce. */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Waits for the connection, stops listening and returns it. The int 0 that the connecting
	 * side writes first is read here. Returns null if the connection fails.
	 */
	public MESocket getSocket() {
		MESocket ms = null;
		try {
			Socket s = serverSocket.accept();
			ms = new MESocket(s);
			ms.readInt();
			return ms;
		} catch (IOException e) {
			KQLOG.E("MEServerSocket.getSocket() - no connection on port " + serverSocket.getLocalPort() + ": " + e);
		} catch (ClientLostException e) {
			KQLOG.E("MEServerSocket.getSocket() - connection lost on port " + serverSocket.getLocalPort() + ": " + e.getMessage());
		} finally {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (ms != null) {
			ms.close();
		}
		return null;
	}
}
