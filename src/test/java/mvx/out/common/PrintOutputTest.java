package mvx.out.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mvx.app.common.MvxLang;
import mvx.app.common.Print;
import mvx.db.dta.CCTLSF;
import mvx.db.dta.CSFOUT;
import mvx.runtime.MvxSession;
import mvx.runtime.Sessions;
import mvx.runtime.cLDAZD;
import mvx.runtime.cLDAZZ;
import mvx.util.MvxString;
import mvxout.StreamServer;

/**
 * A print program's output: its printer-file records written as a stream file in the stream file
 * folder, tracked in CCTLSF/CSFOUT and sent to the stream server of CCTLSF.SVRA:PORT.
 */
public class PrintOutputTest {

	static final String BJNO = "PRINTOUT0000000001";

	/** A second job's file of the same printer file. */
	static final String BJNO2 = "PRINTOUT0000000002";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The output class of print program TST001 in the form GenOUT writes it: one format. */
	static class TST001OUT extends GenericOUT {
		MvxString ITNO = new MvxString(15);
		MvxString ITDS = new MvxString(30);
		char STAT;
		int QTY;
		long ORNO;

		TST001OUT(Print caller) {
			init(caller, "TST001PF", false);
		}

		public void WRITE() {
			newLine();
		}

		public void WRITE(String format) {
			if (format.equals("TST00101")) {
				if (streamFile[0] != null) {
					stream = streamFile[0];
					newEvent("TST00101");
					writeInd("01");
					writeField("ITNO", ITNO);
					writeField("ITDS", ITDS);
					writeField("STAT", STAT);
					writeField("QTY", QTY, 5, ' ');
					writeField("ORNO", ORNO, 10, ' ');
					writeField("NOTE", "not sent", false);
				}
			}
		}

		public void clear() {
		}
	}

	/** Print program TST001 as a batch job runs it: job number, local data areas, IN01 on. */
	static Print program(MvxSession s) {
		Print pb = new Print();
		pb.session = s;
		pb.LDAZD = new cLDAZD();
		pb.LDAZD.CONO = 1;
		pb.LDAZD.LANC.moveLeftPad("GB");
		pb.LDAZZ = new cLDAZZ();
		pb.LDAZZ.CONO = 1;
		pb.PXBJNO.move(BJNO);
		pb.IN01 = true;
		return pb;
	}

	/** The control record and one *PRT destination of printer file prtf, status PND. */
	static void control(MvxSession s, String prtf, String save, String svra, int port) {
		control(s, BJNO, prtf, save, svra, port);
	}

	static void control(MvxSession s, String bjno, String prtf, String save, String svra, int port) {
		CCTLSF c = (CCTLSF) s.getMDB("CCTLSF");
		c.clear();
		c.setBJNO().moveLeftPad(bjno);
		c.setPRTF().moveLeftPad(prtf);
		c.setSSTA().moveLeftPad("PND");
		c.setHOLD().moveLeftPad("*NO");
		c.setSAVE().moveLeftPad(save);
		c.setSVRA().moveLeftPad(svra);
		c.setPORT(port);
		c.WRITE("00");
		CSFOUT o = (CSFOUT) s.getMDB("CSFOUT");
		o.clear();
		o.setBJNO().moveLeftPad(bjno);
		o.setPRTF().moveLeftPad(prtf);
		o.setSEQN(1);
		o.setMEDC().moveLeftPad("*PRT");
		o.setDEV().moveLeftPad("PRT01");
		o.WRITE("00");
	}

	static CCTLSF chain(MvxSession s, String prtf) {
		CCTLSF c = (CCTLSF) s.getMDB("CCTLSF");
		c.setBJNO().moveLeftPad(BJNO);
		c.setPRTF().moveLeftPad(prtf);
		return c.CHAIN("00", c.getKey("00")) ? c : null;
	}

	@After
	public void removeRecords() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				for (String bjno : new String[] { BJNO, BJNO2 }) {
					CCTLSF c = (CCTLSF) s.getMDB("CCTLSF");
					c.setBJNO().moveLeftPad(bjno);
					c.DELET("00", c.getKey("00", 1));
					CSFOUT o = (CSFOUT) s.getMDB("CSFOUT");
					o.setBJNO().moveLeftPad(bjno);
					o.DELET("00", o.getKey("00", 1));
				}
			}
		});
		new File(MvxLang.getParentDir(), BJNO + "TST001PF").delete();
		new File(MvxLang.getParentDir(), BJNO2 + "TST001PF").delete();
	}

	@Test(timeout = 60000)
	public void printJobStreamFileReachesTheStreamServer() throws Exception {
		final StreamServer server = new StreamServer(0, tmp.getRoot());
		server.start();
		final String[] status = new String[1];
		try {
			Sessions.run(new Sessions.Body() {
				public void run(MvxSession s) {
					control(s, "TST001PF", "*YES", "127.0.0.1", server.getPort());
					TST001OUT out = new TST001OUT(program(s));
					out.ITNO.moveLeftPad("A-100");
					out.STAT = '2';
					out.QTY = 42;
					out.ORNO = 1234567L;
					out.WRITE("TST00101");
					out.closeAll();
					status[0] = chain(s, "TST001PF").getSSTA().toStringRTrim();
				}
			});
		} finally {
			server.close();
		}
		File got = new File(tmp.getRoot(), "STMF-1.txt");
		assertTrue(got.exists());
		String text = new String(Files.readAllBytes(got.toPath()), "UTF-8").replace("\r\n", "\n");
		// The time is now's.
		text = text.replaceFirst("\\*TIME\t\\d{14}\n", "*TIME\tnow\n");
		char[] ind = new char[99];
		Arrays.fill(ind, '0');
		ind[0] = '1';
		// The head (the port edited by COMNUM, code M, in 1 + 5 + 4 / 3 places) and destinations;
		// then the record of format TST00101, whose fields take the format's last two characters
		// as prefix, blank fields and fields without metadata left out.
		assertEquals("*SERVER\t127.0.0.1\n*PORT\t " + server.getPort() + "\n*NAME\tTST001PF\n*JOBID\t" + BJNO + "TST001PF\n"
				+ "*PRT\tYES\n*DEVICE1\tPRT01\n*ARCHIVE1\t0\n*LANGUAGE\tGB\n"
				+ "*ZDCONO\t1\n*ZDDIVI\t   \n*ZDFACI\t   \n*ZDWHLO\t   \n"
				+ "BEGINTST00101\n*TIME\tnow\n*LANGUAGE\tGB\n*ZZCONO\t1\n*ZZDIVI\t   \n*ZZFACI\t   \n*ZZWHLO\t   \n"
				+ "01INDCTR\t" + new String(ind) + "\n01ITNO\tA-100\n01STAT\t2\n01QTY\t00042\n01ORNO\t0001234567\n", text);
		assertEquals("SAV", status[0]);
		assertTrue(new File(MvxLang.getParentDir(), BJNO + "TST001PF").exists());
	}

	/**
	 * What the control record says after the close: SAVE *NO removes the records and the file
	 * once sent; a server that can't be reached leaves status MSG, message CR_0025 and the file.
	 * A record that is not PND or SAV is not opened.
	 */
	@Test(timeout = 60000)
	public void controlRecordDecidesAfterTheSend() throws Exception {
		final StreamServer server = new StreamServer(0, tmp.getRoot());
		server.start();
		ServerSocket gone = new ServerSocket(0);
		final int closedPort = gone.getLocalPort();
		gone.close();
		final String[] result = new String[3];
		try {
			Sessions.run(new Sessions.Body() {
				public void run(MvxSession s) {
					control(s, "TST001PF", "*NO", "127.0.0.1", server.getPort());
					TST001OUT out = new TST001OUT(program(s));
					out.WRITE("TST00101");
					out.closeAll();
					CSFOUT o = (CSFOUT) s.getMDB("CSFOUT");
					o.setBJNO().moveLeftPad(BJNO);
					result[0] = chain(s, "TST001PF") + " " + o.CHAIN("00", o.getKey("00", 1)) + " "
							+ new File(MvxLang.getParentDir(), BJNO + "TST001PF").exists();

					control(s, "TST001PF", "*NO", "127.0.0.1", closedPort);
					out = new TST001OUT(program(s));
					out.closeAll();
					CCTLSF c = chain(s, "TST001PF");
					result[1] = c.getSSTA().toStringRTrim() + " " + c.getMSID().toStringRTrim() + " "
							+ new File(MvxLang.getParentDir(), BJNO + "TST001PF").exists();

					try {
						new TST001OUT(program(s));
						fail();
					} catch (RuntimeException e) {
						result[2] = e.getMessage();
					}
				}
			});
		} finally {
			server.close();
		}
		assertEquals("null false false", result[0]);
		assertEquals("MSG CR_0025 true", result[1]);
		assertTrue(result[2], result[2].contains("FND0116"));
	}

	/**
	 * The same printer file opened again on slot 10 takes over slot 0 until closed; a second
	 * close of slot 10 changes nothing, and slot 0's file still gets its record and is sent.
	 */
	@Test(timeout = 60000)
	public void closingSlot10TwiceLeavesSlot0Writing() throws Exception {
		final StreamServer server = new StreamServer(0, tmp.getRoot());
		server.start();
		final String[] status = new String[1];
		try {
			Sessions.run(new Sessions.Body() {
				public void run(MvxSession s) {
					control(s, "TST001PF", "*YES", "127.0.0.1", server.getPort());
					control(s, BJNO2, "TST001PF", "*YES", "127.0.0.1", server.getPort());
					TST001OUT out = new TST001OUT(program(s));
					out.OPEN(BJNO2 + "TST001PF", 10);
					out.CLOSE(BJNO2 + "TST001PF", 10);
					out.CLOSE(BJNO2 + "TST001PF", 10);
					out.ITNO.moveLeftPad("A-100");
					out.WRITE("TST00101");
					out.closeAll();
					status[0] = chain(s, "TST001PF").getSSTA().toStringRTrim();
				}
			});
		} finally {
			server.close();
		}
		String text = new String(Files.readAllBytes(new File(MvxLang.getParentDir(), BJNO + "TST001PF").toPath()), "UTF-8");
		assertTrue(text, text.contains("BEGINTST00101") && text.contains("01ITNO\tA-100"));
		assertEquals("SAV", status[0]);
	}
}
