package mvx.db.common;

import java.util.HashMap;

import mvx.os.MvxSocket;

/**
 * The lock and transaction server that every Transactor talks to through TransactionClient
 * (TCP on transaction.server.port, default 4269, or the MUX service "TransactionServer" when
 * mux is set). Each accepted socket gets a ConnectionThread, which reads a first int:
 * 42424242 starts a ServerConnection (client session), 69696969 hands the server state over
 * to this server (transfer), any other value starts a VMProxyConnection.
 * The server itself is issue B6.
 */
public class TransactionServer
{
	/** True when clients reach the server through the MUX service instead of TCP. */
	public static boolean mux = false;

	/** True while statistics are being collected. */
	static boolean stats = false;

	/** Transaction counter. */
	int tc = 0;

	/** Statistics per key. */
	HashMap statsmap = new HashMap();

	/** Time (ms) statistics collection started. */
	long stats_start = 0;

	/** Held locks. */
	HashMap locks = new HashMap();

	/** Open transactions. */
	HashMap trans = new HashMap();

	/** Socket of a running state hand-over, null when none. */
	MvxSocket transferSocket = null;

	/** Non-zero while the server is shutting down or waiting for a state hand-over. */
	int shutdown = 0;

	/** Monitor notified when a state hand-over completes. */
	final Object transfer = new Object();

	public static String version = "$Revision: 1 $";

	public TransactionServer()
	{
	}

	/**
	 * Registers the server as MUX service "TransactionServer" and creates its listening interface.
	 */
	public void createMux()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Starts accepting client connections.
	 */
	public void start()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Hands the server state over through socket; incoming is true when this server receives it.
	 */
	void transfer(MvxSocket socket, boolean incoming)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * One line of a server log (backlog or state dump): the time in ms (0 or negative: no time)
	 * and its text.
	 */
	public static class LogEntry
	{
		public long time;

		public String info;

		public LogEntry(long time, String info)
		{
			this.time = time;
			this.info = info;
		}
	}

	/**
	 * Serves one client session (TransactionClient) on its socket.
	 */
	static class ServerConnection extends Thread
	{
		private final TransactionServer server;

		private final MvxSocket socket;

		ServerConnection(TransactionServer server, MvxSocket socket)
		{
			this.server = server;
			this.socket = socket;
		}

		public void run()
		{
			throw new UnsupportedOperationException("NOT WRITTEN YET");
		}
	}

	/**
	 * Serves a connection whose first int was neither a client nor a transfer marker; cmd is that
	 * first int.
	 */
	class VMProxyConnection extends Thread
	{
		private final MvxSocket socket;

		private final int cmd;

		VMProxyConnection(MvxSocket socket, int cmd)
		{
			this.socket = socket;
			this.cmd = cmd;
		}

		public void run()
		{
			throw new UnsupportedOperationException("NOT WRITTEN YET");
		}
	}
}
