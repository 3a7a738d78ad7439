/*
 * Listening socket that returns MvxSocket instances carrying the socket type and optional
 * certificate set given at construction, with their streams opened before accept returns.
 */
package mvx.os;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

public class MvxServerSocket extends ServerSocket {

	private Set certs = null;
	private int serverSocketType;

	public MvxServerSocket(int socketType, int port) throws IOException {
		super(port);
		this.serverSocketType = socketType;
	}

	public MvxServerSocket(int socketType, int port, int backlog) throws IOException {
		super(port, backlog);
		this.serverSocketType = socketType;
	}

	public MvxServerSocket(int socketType, Set certs, int port, int backlog)
			throws IOException {
		super(port, backlog);
		this.serverSocketType = socketType;
		this.certs = certs;
	}

	/**
	 * implAccept binds the incoming connection to the prepared MvxSocket; if its streams fail to
	 * open, the socket is closed and the error rethrown, so callers get no half-opened socket.
	 */
	public Socket accept() throws IOException {

		MvxSocket s = new MvxSocket(serverSocketType, certs);
		implAccept(s);
		try {
			s.openStreams();
		} catch (IOException e) {
			s.close();
			throw e;
		}


		return s;
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

}
