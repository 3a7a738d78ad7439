/*
 * Checks the trusted handshake of MvxSocket. A throwaway RSA keystore is made with keytool and
 * registered with KeyRing, and socket type TYPE is put in secure-trust mode. A client and a server
 * of that type then connect over loopback. A server that trusts the certificate's name accepts the
 * client, and data passes between them. A server trusting another name, or a plain server
 * answering as an ME socket, makes the handshake fail with SSLHandshakeException on the client's
 * side.
 */
package mvx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLHandshakeException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.movexExplorer.MESocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The trust handshake of MvxSocket, as MvxStarter sets it up (keystore, mode per socket type). */
public class KeyRingTest {
	private static final String DN = "cn=mvx,o=test";
	private static final int TYPE = 5;
	private static File keystore;

	/**
	 * Discards every handshake message.
	 */
	private static final KeyRing.IHandshakeLogger LOG = new KeyRing.IHandshakeLogger() {
		public void concept(String m) {
		}

		public void E(String m) {
		}

		public void D(String m) {
		}
	};

	@BeforeClass
	public static void keystore() throws Exception {
		keystore = File.createTempFile("keyring", ".jks");
		// The temp file is deleted so keytool creates the keystore itself instead of opening an
		// empty file.
		keystore.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "mvx_rsa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=mvx,O=test",
				"-validity", "2", "-storetype", "JKS", "-keystore", keystore.getPath(),
				"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		assertTrue(KeyRing.setKeyStore(keystore.getPath(), "secret", "secret", DN, LOG));
		KeyRing.setMode(TYPE, KeyRing.SECURE_TRUST, LOG);
	}

	@AfterClass
	public static void drop() {
		keystore.delete();
	}

	/** A client socket connects to a server that trusts only the given name; gives the accepted socket. */
	private static MvxSocket connect(String trusted) throws Exception {
		final MvxServerSocket server = new MvxServerSocket(TYPE, Collections.singleton(trusted), 0, 1);
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			// The client runs on its own thread because accept and the client's handshake each
			// block until they meet.
			Future<MvxSocket> client = ex.submit(new Callable<MvxSocket>() {
				public MvxSocket call() throws IOException {
					return new MvxSocket(TYPE, InetAddress.getLoopbackAddress(), server.getLocalPort());
				}
			});
			MvxSocket in;
			try {
				in = (MvxSocket) server.accept();
			} catch (SSLHandshakeException e) {
				// A refused handshake must fail on the client too; the server's exception is then
				// rethrown for the tests that expect it.
				try {
					client.get();
					fail("the client passed a refused handshake");
				} catch (ExecutionException e2) {
					assertTrue(e2.getCause() instanceof SSLHandshakeException);
				}
				throw e;
			}
			MvxSocket out = client.get();
			// An int sent after the handshake shows the connection carries data.
			out.writeInt(42);
			out.flush();
			assertEquals(42, in.readInt());
			out.close();
			// The accepted socket is returned open, and the caller closes it.
			return in;
		} finally {
			ex.shutdown();
			server.close();
		}
	}

	@Test(timeout = 30000)
	public void trustedPeerIsAccepted() throws Exception {
		connect(DN).close();
	}

	@Test(timeout = 30000, expected = SSLHandshakeException.class)
	public void untrustedPeerIsRefused() throws Exception {
		connect("cn=other,o=test");
	}

	/** An ME server socket whose type is not trusted answers the handshake with false: it proves no key. */
	@Test(timeout = 30000, expected = SSLHandshakeException.class)
	public void aServerOutOfTrustedModeIsRefused() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					// Failures on the server thread are dropped; only the client's exception
					// matters here.
					new MESocket(server.accept()).serverHandshake(null);
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			new MvxSocket(TYPE, InetAddress.getLoopbackAddress(), server.getLocalPort());
		} finally {
			server.close();
		}
	}
}
