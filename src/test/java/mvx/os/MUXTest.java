package mvx.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mvx.os.wm.MvxDirectoryProvider;

import org.junit.Test;

/** The multiplexer: its self-test, and its frames between two VMs and within one. */
public class MUXTest {

	/** Starts a main class in a new JVM with this class path, its output (both streams) to out. */
	static Process java(File out, String... args) throws IOException {
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
	}

	@Test(timeout = 120000)
	public void selfTestRunsServerAndClient() throws Exception {
		File srvOut = File.createTempFile("mux-server", ".txt"), cliOut = File.createTempFile("mux-client", ".txt");
		Process server = java(srvOut, "mvx.os.MUX");
		try {
			Thread.sleep(1000);
			// Two arguments make the client; the second names the server's address.
			Process client = java(cliOut, "mvx.os.MUX", "client", MvxDirectoryProvider.getDirectory().getSupervisorAddress());
			assertEquals(read(cliOut), 0, client.waitFor());
			String out = read(cliOut);
			assertTrue(out, out.contains("All clients ready"));
			assertFalse(out, out.contains("Mismatch") || out.contains("Exception"));
			while (!(out = read(srvOut)).contains("All servers ready"))
				Thread.sleep(100);
			assertFalse(out, out.contains("Mismatch") || out.contains("Exception"));
		} finally {
			server.destroy();
			srvOut.delete();
			cliOut.delete();
		}
	}

	/** On connect it sends 1 and 2 as two frames, then sends back one block (int length, bytes). */
	private static final MUX.IService SERVICE = new MUX.IService() {
		public String getServiceId() {
			return "Echo";
		}

		public void clientConnected(final MuxSocket sock) {
			try {
				sock.writeInt(1);
				sock.flush();
				sock.writeInt(2);
				sock.flush();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			new Thread() {
				public void run() {
					try {
						byte[] b = new byte[sock.readInt()];
						sock.readSafeBytes(b, 0, b.length);
						sock.writeInt(b.length);
						sock.write(b, 0, b.length);
						sock.flush();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}.start();
		}
	};

	private static String vmId() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return MDS.getVMId(MvxDirectoryProvider.getDirectory().getSupervisorAddress(), s.getLocalPort());
	}

	/** A block over the 4096 bytes of one frame, different for each seed. */
	private static byte[] block(int seed) {
		byte[] b = new byte[10000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * seed);
		return b;
	}

	/** Reads the two greeting frames, then sends a block. */
	private static void send(MuxSocket s, int seed) throws IOException {
		assertEquals(1, s.readInt());
		assertEquals(2, s.readInt());
		byte[] b = block(seed);
		s.writeInt(b.length);
		s.write(b, 0, b.length);
		s.flush();
	}

	private static void receive(MuxSocket s, int seed) throws IOException {
		byte[] b = new byte[s.readInt()];
		s.readSafeBytes(b, 0, b.length);
		assertArrayEquals(block(seed), b);
		s.close();
	}

	/** Connects to a service of another VM, waiting until that VM's accept thread listens. */
	private static MuxSocket connect(MUX from, MUX to, String serviceId) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				return from.connect(to.getVMId(), serviceId);
			} catch (IOException ex) {
				// the accept thread is not listening yet
				if (tries == 100) throw ex;
				Thread.sleep(50);
			}
		}
	}

	@Test(timeout = 30000)
	public void framesAcrossTwoVMsAndWithinOne() throws Exception {
		MUX supervisor = new MUX(vmId()), subsystem = new MUX(vmId());
		supervisor.registerService(SERVICE);
		MuxSocket[] socks = new MuxSocket[3];
		socks[0] = connect(subsystem, supervisor, "Echo");
		// Several connections over the one pair of sockets, their frames interleaved.
		for (int i = 1; i < socks.length; i++)
			socks[i] = subsystem.connect(supervisor.getVMId(), "Echo");
		for (int i = 0; i < socks.length; i++)
			send(socks[i], i + 1);
		for (int i = 0; i < socks.length; i++)
			receive(socks[i], i + 1);
		subsystem.shutDown();

		// Within one VM the frames go straight to the reader, who reads both only after both are sent.
		MuxSocket local = supervisor.connect(supervisor.getVMId(), "Echo");
		send(local, 7);
		receive(local, 7);
	}

	/** Registers the service Hold, which hands each connection to the test. */
	private static BlockingQueue<MuxSocket> hold(MUX mux) throws IOException {
		final BlockingQueue<MuxSocket> served = new LinkedBlockingQueue<MuxSocket>();
		mux.registerService(new MUX.IService() {
			public String getServiceId() {
				return "Hold";
			}

			public void clientConnected(MuxSocket sock) {
				served.add(sock);
			}
		});
		return served;
	}

	@Test(timeout = 30000)
	public void serviceReadEndsWhenTheClientCloses() throws Exception {
		MUX supervisor = new MUX(vmId()), subsystem = new MUX(vmId());
		BlockingQueue<MuxSocket> served = hold(supervisor);
		final MuxSocket client = connect(subsystem, supervisor, "Hold");
		MuxSocket service = served.take();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200); // let the service wait in its read first
				} catch (InterruptedException ex) {
				}
				client.close();
			}
		}.start();
		try {
			service.readInt();
			fail("read past the close");
		} catch (IOException expected) {
			// EOFException: the client is gone
		}
		subsystem.shutDown();
	}

	@Test(timeout = 30000)
	public void aReaderFarBehindItsSenderGetsEveryFrame() throws Exception {
		MUX supervisor = new MUX(vmId()), subsystem = new MUX(vmId());
		BlockingQueue<MuxSocket> served = hold(supervisor);
		final MuxSocket client = connect(subsystem, supervisor, "Hold");
		MuxSocket service = served.take();
		// 150 frames of 4096 bytes, more than a connection queues, sent before the first is read
		final byte[] b = new byte[150 * 4096];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7);
		new Thread() {
			public void run() {
				try {
					client.write(b, 0, b.length);
					client.flush();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}.start();
		Thread.sleep(500);
		byte[] got = new byte[b.length];
		service.readSafeBytes(got, 0, got.length);
		assertArrayEquals(b, got);
		subsystem.shutDown();
	}

	@Test(timeout = 30000)
	public void connectsAgainAfterTheSocketsBreak() throws Exception {
		MUX supervisor = new MUX(vmId()), subsystem = new MUX(vmId());
		supervisor.registerService(SERVICE);
		MuxSocket sock = connect(subsystem, supervisor, "Echo");
		send(sock, 1);
		receive(sock, 1);
		Field table = MUX.class.getDeclaredField("pipeTable");
		table.setAccessible(true);
		MUX.MuxPipe pipe = (MUX.MuxPipe) ((Map<?, ?>) table.get(subsystem)).get(supervisor.getVMId());
		pipe.out.close();
		pipe.in.close();
		while (!pipe.isClosed)
			Thread.sleep(10);
		sock = subsystem.connect(supervisor.getVMId(), "Echo");
		send(sock, 2);
		receive(sock, 2);
		subsystem.shutDown();
	}
}
