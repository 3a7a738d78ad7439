package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.mail.Sender;

/**
 * The warnings of a VM mailed by the MailerDaemon to an SMTP server and sent by the SnmpDaemon as
 * traps to an SNMP manager, both receivers on this machine. The daemons wait an interval (minutes)
 * before each scan; the tests interrupt that wait.
 */
public class WarningMailAndTrapTest {

	/** A VM holding warnings, serving nothing. */
	static GenericVM vm() {
		GenericVM vm = new GenericVM("TEST", "127.0.0.1", 0) {
			public int getVMType() {
				return 0;
			}

			protected void startVM() {
			}

			protected boolean serve(int cmd, MvxSocket sock) {
				return false;
			}
		};
		vm.addWarning("2", "320", "Heap over the memory limit of an instance", "Supervisor", "", "127.0.0.1:6500", "", "1");
		vm.addWarning("2", "321", "Subsystem over its memory limit", "Subsystem", "B", "127.0.0.1:6100", "", "1");
		vm.addWarning("5", "320", "Heap over the memory limit of an instance", "Server", "", "127.0.0.1:2047", "", "1");
		return vm;
	}

	/** One scan of the daemon, then it is stopped. */
	static void scan(MvxThread daemon, Thread until) throws InterruptedException {
		daemon.start();
		daemon.interrupt();
		until.join(30000);
		daemon.setCondemned(true);
		daemon.interrupt();
		daemon.join();
	}

	/** An SMTP server on a free port of this machine that takes one mail. */
	static class SmtpReceiver extends Thread {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		StringBuffer mail = new StringBuffer();

		SmtpReceiver() throws IOException {
			start();
		}

		public void run() {
			try {
				Socket s = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				OutputStream out = s.getOutputStream();
				out.write("220 localhost\r\n".getBytes());
				boolean data = false;
				for (String line; (line = in.readLine()) != null;) {
					String reply = "250 OK";
					if (data) {
						data = !line.equals(".");
						if (data) {
							mail.append(line).append('\n');
							continue;
						}
					} else if (line.toUpperCase().startsWith("DATA")) {
						data = true;
						reply = "354 go on";
					} else if (line.toUpperCase().startsWith("QUIT")) {
						out.write("221 bye\r\n".getBytes());
						break;
					}
					out.write((reply + "\r\n").getBytes());
				}
				s.close();
				server.close();
			} catch (IOException e) {
				mail.append(e);
			}
		}
	}

	/**
	 * The mail lists the warnings up to the severity of mailer.maxseverity, and is a problem
	 * report since the worst is within mailer.minseverity (the shipped filter takes every id).
	 */
	@Test(timeout = 60000)
	public void warningsAreMailed() throws Exception {
		SmtpReceiver smtp = new SmtpReceiver();
		Sender.smtphost = "127.0.0.1";
		Sender.smtpport = smtp.server.getLocalPort();
		MailerDaemon.p_recipients = new String[] { "operator@localhost" };
		MailerDaemon.p_sender = "mvx@localhost";
		MailerDaemon.p_minSeverity = 2;
		MailerDaemon.p_maxSeverity = 4;
		try {
			scan(new MailerDaemon(vm()), smtp);
		} finally {
			MailerDaemon.p_recipients = null;
		}
		String mail = smtp.mail.toString();
		assertTrue(mail, mail.contains("To: operator@localhost\n") && mail.contains("From: mvx@localhost\n")
				&& mail.contains("Subject: Movex Java - Movex Problem Report "));
		assertTrue(mail, mail.contains("\n2;320;Heap over the memory limit of an instance;Supervisor;;127.0.0.1:6500;;1;")
				&& mail.contains("\n2;321;Subsystem over its memory limit;Subsystem;B;127.0.0.1:6100;;1;"));
		assertFalse(mail, mail.contains("2047"));
	}

	/**
	 * One trap, with its severity and id, for the one warning both within snmp.maxseverity and in
	 * snmp.filter; it is not sent again within snmp.resendtime.
	 */
	@Test(timeout = 60000)
	public void warningsAreSentAsTraps() throws Exception {
		final LinkedBlockingQueue traps = new LinkedBlockingQueue();
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		Snmp manager = new Snmp(transport);
		manager.addCommandResponder(new CommandResponder() {
			public void processPdu(CommandResponderEvent e) {
				traps.add(e.getPDU());
			}
		});
		manager.listen();
		SnmpDaemon.p_recipients = new String[] { "127.0.0.1:" + transport.getListenAddress().getPort() };
		SnmpDaemon.p_maxSeverity = 4;
		SnmpDaemon.p_resendTime = 60;
		SnmpDaemon.filterTable.clear();
		SnmpDaemon.filterTable.put("320", "320");
		SnmpDaemon.significantTable.clear();
		SnmpDaemon.warningsTable.clear();
		SnmpDaemon daemon = new SnmpDaemon(vm());
		Thread first = new Thread() {
			public void run() {
				while (traps.isEmpty())
					MvxThread.sleepMillis(10);
			}
		};
		first.start();
		try {
			scan(daemon, first);
			PDUv1 trap = (PDUv1) traps.poll(1, TimeUnit.SECONDS);
			assertNotNull(trap);
			assertEquals(PDU.V1TRAP, trap.getType());
			assertEquals(2, trap.getGenericTrap());
			assertEquals("1.3.6.1.4.1.21070.1.3.2.2", trap.get(0).getOid().toString());
			assertTrue(trap.get(0).toValueString(),
					trap.get(0).toValueString().startsWith("2;320;Heap over the memory limit of an instance;Supervisor;"));
			assertEquals(2, trap.get(1).getVariable().toInt());
			assertEquals(320, trap.get(2).getVariable().toInt());
			assertNull(traps.poll(1, TimeUnit.SECONDS));
		} finally {
			SnmpDaemon.p_recipients = null;
			manager.close();
		}
	}
}
