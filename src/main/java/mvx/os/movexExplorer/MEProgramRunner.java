/*
 * Serves one client connection that asks the server to run programs. The constructor connects out
 * to the client, loads terminal settings for the user and starts a thread that reads commands.
 * Each execute command carries a program name and a list of parameter slots. The slots are packed
 * into one record, the program is handled in-process for some names or run through PGC otherwise,
 * and the output slots are sent back. terminalSettings is shared by later calls, and the MES030
 * and MES040 handlers keep fields from one call to the next.
 */
package mvx.os.movexExplorer;

import java.net.InetAddress;
import java.util.StringTokenizer;

import mvx.os.MvxThread;
import mvx.os.PGC;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.runtime.cLDAZD;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class MEProgramRunner extends MvxThread {
	
	private MESocket socket;
	private String uid;
	private cLDAZD terminalSettings;
	public static int charMode = MEConstants.MECHARMODE;

	public MEProgramRunner(InetAddress ip, int port, String uid, boolean hb, boolean isTrusted, int clientVersion) {
		try {
			KQLOG.D ("MEProgramRunner start: " + ip + ":" + port);
			socket = new MESocket (MEPGC.createSocket(ip, port));
			socket.setClientVersion(clientVersion);
			if (hb)
				socket.getSocket().setSoTimeout(MEConstants.ME_HB_TIMEOUT_MS);
			socket.writeInt(0);
			if(isTrusted)
				socket.serverHandshake(MEPGC.getCertificates());
		} catch (Exception e) {
			KQLOG.EX("Failed to negotiate a connection to a client", e);
			if (socket != null)
				socket.close();
			// Returning here leaves the thread unstarted, so no commands are ever read.
			return;
		}
		this.uid = uid;
		setName("MEProgramRunner");
		setUid(this.uid);
		// The client names no environment: the user's default company and division.
		String env = MvxSupervisor.getDefaultConoDivi(uid);
		// A non-null environment is padded or cut to exactly 8 characters, so "100AAA" gains two
		// trailing spaces.
		PGC pgc = new PGC(null, "CSETLDA", uid, env == null ? null : (env + "        ").substring(0, 8));
		try {
			pgc.join();
			terminalSettings = pgc.getLDAZD();
		} catch (Exception e){
			KQLOG.EX(e);
		}
		start();
	}
	
	/**
	 * Reads and dispatches commands from the client until told to stop.
	 */	
	public void runThread() {
		boolean done = false;

		try {
			while(!done && !isCondemned()) {
				int cmd = socket.readInt();
				switch(cmd) {
				case MEConstants.MVXHEARTBEAT:
					break;
				case MEConstants.MVXENDPGMSVR:
				case MEConstants.MVXKILLSERVER:
					socket.close();
					done = true;
					break;
				case MEConstants.MVXEXECUTE:
					execute();
					break;
				default:
					KQLOG.E("MEProgramRunner: bad command: "+cmd);
					socket.close();
					done = true;	
				}
			}
		} 
		catch(ClientLostException cle) {
			KQLOG.E("MEProgramRunner ended abnormally: " + cle.getMessage());
		}
	}
	
	public void execute() {
		byte[] buffer = socket.readData();
		MvxString pgm = new MvxString(10);
		MvxString lib = new MvxString(10);
		MvxRecord mr = new MvxRecord(buffer);
		mr.setCharMode(charMode);
		mr.reset();
		// Message layout: a skipped 2-digit zoned field, a 10-char program, a 10-char library and
		// a 2-digit parameter count. Each parameter then has a 4-digit length and a 1-digit type,
		// and the input data follows.
		mr.getIntZoned(2);
		mr.getStringAlfa(pgm);
		mr.getStringAlfa(lib);
		int params = mr.getIntZoned(2);
		if (params < 0)
			throw badRequest("invalid parameter count: " + params);
		int pgmLen = 0;
		int outputLen = 0;
		int nrOut = 0;
		int inPtr = 0;
		int []pgmOffs = new int[params];
		int []pgmLens = new int[params];
		int []pgmTypes = new int[params];
		int []inOffs = new int[params];
		int []outIndex = new int[params];
		// Example: slots (5,IN),(3,OUT),(4,IN/OUT) give program offsets 0, 5 and 8, pgmLen 12,
		// input offsets 0 and 5 for slots 0 and 2, inPtr 9, outputLen 7 and outIndex 1, 2.
		for (int i=0;i<params;i++) {
			int pLen = mr.getIntZoned(4);
			int pType = mr.getIntZoned(1);
			if (pLen < 0)
				throw badRequest("invalid parameter length: " + pLen);
			String[] types = {"IN","OUT","IN/OUT"};
			pgmLens[i] = pLen;
			pgmOffs[i] = pgmLen;
			pgmLen += pLen;
			pgmTypes[i] = pType;
			// Type 0 is input only, 1 is output only and 2 is both. Types 1 and above are
			// returned, and every type other than 1 takes bytes from the request.
			if (pType>=1) {
				outIndex[nrOut++] = i;
				outputLen += pLen;
			}
			if (pType!=1) {
				inOffs[i] = inPtr;
				inPtr += pLen;
			}
		}
		int parameterBlockStart = mr.bufferPointer;
		// Rejects a request whose declared input bytes run past the end of the message, before any
		// copy reads them.
		if (parameterBlockStart < 0 || parameterBlockStart > buffer.length
				|| inPtr > buffer.length - parameterBlockStart)
			throw badRequest("parameter data exceeds message length");
		MvxRecord inRecord = null;
		if (pgmLen>0) {
			byte[] in = new byte[pgmLen];
			int ptr = 0;
			for (int i=0;i<params;i++) {
				// Output-only slots stay zero-filled but still advance ptr, so every slot keeps
				// its program offset.
				if (pgmTypes[i] == 0 || pgmTypes[i] == 2)
					System.arraycopy(buffer, inOffs[i]+parameterBlockStart, in, ptr, pgmLens[i]);
				ptr += pgmLens[i];
			}
			inRecord = new MvxRecord(in);
			inRecord.setCharMode(charMode);
			inRecord.reset();
		}
		// Some names are answered in-process, and any other name is run as a program through PGC.
		// The three MES10x names share one handler with a growing field list.
		if (pgm.EQ("MES100"))
			doMES100(inRecord, 0);
		else if (pgm.EQ("MES101"))
			doMES100(inRecord, 1);
		else if (pgm.EQ("MES102"))
			doMES100(inRecord, 2);
		else if (pgm.EQ("CGETLBL"))
			doCGETLXX(inRecord, 25, 11);
		else if (pgm.EQ("CGETL30"))
			doCGETLXX(inRecord, 25, 30);
		else if (pgm.EQ("CGETL50"))
			doCGETLXX(inRecord, 50, 30);
		else if (pgm.EQ("CGETL80"))
			doCGETLXX(inRecord, 80, 30);
		else if (pgm.EQ("CSETLBL"))
			doCSETLBL(inRecord);
		else if (pgm.EQ("MES020"))
			doMES020(inRecord);
		else if (pgm.EQ("MES030"))
			doMES030(inRecord);
		else if (pgm.EQ("MES040"))
			doMES040(inRecord);
		else if (pgm.EQ("CSETLDA")) {
			// Only logged; the reply below is still sent, with the output slots as they came in
			// the request.
			KQLOG.E("Can't run CSETLDA directly in MEProgramRunner!"); 
		} else
			call(pgm, inRecord);
		// The first 2 bytes stay zero, and output slots follow in request order. In the example,
		// outputLen 7 differs from pgmLen 12, so record bytes 5-7 and 8-11 land at positions 2-4
		// and 5-8.
		byte[] outRecord = new byte[2+outputLen];
		if (outputLen != 0 && inRecord != null) {
			if (outputLen == pgmLen)
				System.arraycopy(inRecord.trim(), 0, outRecord, 2, inRecord.trim().length);
			else {
				int ptr = 2;
				for (int i=0;i<nrOut;i++) {
					System.arraycopy(inRecord.trim(), pgmOffs[outIndex[i]], outRecord, ptr, pgmLens[outIndex[i]]);
					ptr += pgmLens[outIndex[i]];
				}
			}
		}
		
		socket.writeInt(0);
		socket.writeData(outRecord);
	}
	
	private void call(MvxString pgm, MvxRecord params) {
		call(pgm.toStringRTrim(), params);
	}

	private ClientLostException badRequest(String error) {
		return new ClientLostException(String.valueOf(socket.getSocket().getInetAddress()), error, null);
	}
	
	private void call(String pgm, MvxRecord params) {
		PGC pgc = new PGC(pgm, params, terminalSettings);
		// join waits for the program to end; any failure is only logged, and the reply is still
		// built from the record.
		try{
			pgc.join();
		} catch (Exception e){
			KQLOG.EX(e);
		}
	}
/**
 * Fills the parameter record with 15 blank fields followed by
 * count library names of the given length taken from the MEX view path.
 */	
	public void doCGETLXX (MvxRecord params, int count, int length) {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		String libs = mdir.getMexViewPath();
		MvxString ms = new MvxString(length);

		for (int i=0;i<15;i++)
			params.setAlfa(ms);
		// Library names are split on spaces, commas and tabs. Names beyond count are dropped, and
		// slots left without a name are cleared.
		StringTokenizer st = new StringTokenizer(libs, " ,\t");
		for (int i=0;i<count;i++) {
			if (st.hasMoreTokens())
				ms.moveLeftPad(st.nextToken());
			else
				ms.clear();
			params.setAlfa(ms);
		}
	}
	
	public void doCSETLBL(MvxRecord param) {
		MvxString cono = new MvxString(3);
		MvxString divi = new MvxString(3);
		char erpv = ' ';
		MvxString lanc = new MvxString(2);
		
		// Request layout: one skipped char, a 3-digit company, a 3-char division, one char and a
		// 2-char language.
		param.getCharAlfa();
		int cono_ = param.getInt(3);
		cono.append(cono_, 3);
		
		param.getStringAlfa(divi);
		erpv = param.getCharAlfa();
		param.getStringAlfa(lanc);
			
		// Up to three leading '0' characters become spaces, so "001" becomes two spaces followed
		// by "1".
		for (int i = 0;i<3 && cono.charAt(i) == '0';i++)
			cono.setCharAt(i, ' ');
		
		String env = cono.toString() + divi + lanc + erpv;
		PGC pgc = new PGC(null, "CSETLDA", uid, env);
		try{
			pgc.join();
			terminalSettings = pgc.getLDAZD();
		} catch (Exception e){
			KQLOG.EX(e);
		}		
	}
	
	public void doMES020(MvxRecord param) {
		KQLOG.W("MES020 not implemented");
	}

	boolean bLANC = false;
	MvxString keyLANC = new MvxString(2);

	public void doMES030(MvxRecord params) {
		// Writes back the language key saved by the previous MES030 call; its offset depends on
		// the character mode.
		if (bLANC) {
			if (params.getCharMode() == 1)
				params.bufferPointer = 12;
			else
				params.bufferPointer = 22;
			params.setAlfa(keyLANC);
		}
		
		call("MES030", params);
		
		int nrOfKeys;
		if (params.getCharMode() == 1){
			params.bufferPointer = 10;
			nrOfKeys = params.getInt(3);
			params.bufferPointer = 480;
		} else {
			params.bufferPointer = 20;
			nrOfKeys = params.getInt(3);				
			params.bufferPointer = 958;
		}
		// A key is kept for the next call only when the program reports exactly 10 keys.
		if (nrOfKeys == 10) {
			params.getStringAlfa(keyLANC);
			bLANC = true;
		} else {
			bLANC = false;
		}
	}
	
	boolean key = false;
	MvxString PAD = new MvxString(9);
	MvxString RESP = new MvxString(10);
	int CONO;
	MvxString TX40 = new MvxString(40);
	MvxString DIVI = new MvxString(3);
	
	public void doMES040(MvxRecord params) {
		if (key) {
			if (params.getCharMode() == 1)
				params.bufferPointer = 12;
			else
				params.bufferPointer = 22;
			
			params.setAlfa(PAD);
			params.setAlfa(RESP);
			params.setZoned(CONO, 3);
			params.setAlfa(TX40);
			params.setAlfa(DIVI);
		}		
		
		call("MES040", params);
		
		int nrOfKeys;
		int mlen;
		if (params.getCharMode() == 1){
			params.bufferPointer = 10;	
			nrOfKeys = params.getInt(3);
			// Points at the last key entry: 50 keys in mode 1 give 12+101*49 = 4961, and 40 keys
			// in the other mode give 22+199*39 = 7783.
			params.bufferPointer = 12+101*(nrOfKeys-1);
			mlen = 50;
		} else {
			params.bufferPointer = 20;
			nrOfKeys = params.getInt(3);
			params.bufferPointer = 22 + 199*(nrOfKeys-1);
			mlen = 40;
		}
		// The five fields are saved only when the key count is 50 in mode 1 or 40 otherwise; the
		// next call writes them back.
		if (nrOfKeys == mlen) {
			params.getStringAlfa(PAD);
			params.getStringAlfa(RESP);
			CONO = params.getIntZoned(3);
			params.getStringAlfa(TX40);
			params.getStringAlfa(DIVI);
			key = true;
		} else {
			key = false;
		}
	}
	
	public void doMES100(MvxRecord params, int mes10v) {
		params.set(terminalSettings.CONO,3);
		params.setAlfa(terminalSettings.DIVI);
		MvxString ms = new MvxString(3);
		params.setAlfa(ms);
		params.setAlfa(terminalSettings.LANC);
		params.setAlfa(terminalSettings.COFN);
		params.setAlfa(terminalSettings.DIFN);
		params.setAlfa(terminalSettings.WHLO);
		params.setAlfa(terminalSettings.USFN);
		params.setAlfa(terminalSettings.DFMN);
		params.setAlfa(terminalSettings.MNVR);
		params.set(terminalSettings.MNLC,1);
		params.set(terminalSettings.MNMN,1);
		if (mes10v >= 1)
			params.set(terminalSettings.TLVA, 2);
		if (mes10v >= 2) {
			if (terminalSettings.DCFM == '\0') {
				KQLOG.E("mvx.os.movexExplorer.doMES100(): LDA.ZDDCFM is corrupt. Bad configuration.");
				// The replacement is stored in terminalSettings, so later calls with the same
				// settings do not log the error again.
				terminalSettings.DCFM = '.';
			}
			params.setAlfa(terminalSettings.DCFM);
		}
	}
	
	
	public void finalCleanup() {
		socket.close();
	}
	
	public static String version="$Revision: /main/DEV_12/SP_12.4.6/16 $";
}
