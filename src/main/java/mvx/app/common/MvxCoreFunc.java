/*
 * Bundles shared routines with a large block of public parameter fields for programs built on
 * Modification. Rounding wrappers forward to static methods of cSRCOMADJ, and the message and date
 * routines forward to helper objects that are each constructed with a reference to this object.
 * Some routines read or write the shared MSGID and MSGDTA fields, so callers set or inspect those
 * fields around the call. clearInstance resets most fields after the superclass reset, and
 * getVarList hands the six helper objects to a vector the caller supplies.
 */
package mvx.app.common;

import java.io.File;
import java.util.Vector;

import mvx.app.plist.cPXAUTCHK;
import mvx.app.util.cSRCOMADJ;
import mvx.app.util.cSRCOMDAT;
import mvx.app.util.cSRCOMDFM;
import mvx.app.util.cSRCOMNUM;
import mvx.app.util.cSRCOMRCM;
import mvx.util.KQLOG;
import mvx.util.MvxString;
import mvx.util.MvxStruct;

public class MvxCoreFunc extends Modification {

	/**
	 * Forwards the value and decimal count unchanged to the static cSRCOMADJ.halfAdjust; the
	 * SRCOMADJ instance field is not used by any of these four rounding wrappers.
	 */
	public double mvxHalfAdjust(double num, int dec) {
		return cSRCOMADJ.halfAdjust(num, dec);
	}

	public int mvxHalfAdjust(int num, int dec) {
		// The int is passed through halfAdjust and the result is narrowed with a cast, which drops
		// any fraction toward zero, so a returned 7.9 would become 7 and -7.9 would become -7.
		return (int) cSRCOMADJ.halfAdjust(num, dec);
	}

	public double mvxUpAdjust(double num, int dec) {
		return cSRCOMADJ.upAdjust(num, dec);
	}

	public double mvxDownAdjust(double num, int dec) {
		return cSRCOMADJ.downAdjust(num, dec);
	}
	
	protected void logTransactionAbort(String trans, String MSGID, String MSGDTA) {
		// String concatenation turns a null MSGID or MSGDTA into the text "null" in the log line,
		// so logging cannot fail on null arguments.
		KQLOG.D("Transaction '" + trans + "' aborted [MSGID=" + MSGID + ", MSGDTA=" + MSGDTA + "]");
		// The MSGID parameter hides the field of the same name, so the shared MSGID field is
		// neither read nor changed here; only a non-null id reaches COMRTM, and it is always sent
		// with an empty MSGF.
		if (MSGID != null) {
			COMRTM(MSGID, "", MSGDTA );
		}
	}
	

	/* ========== SUBROUTINES ===================================================================== */

	public void COMDAT() {
		SRCOMDAT.COMDAT();
	}

	public void COMDFM() {
		SRCOMDFM.COMDFM();
	}

	public void COMPMQ() {
		// The no-argument form takes its id and data from the shared MSGID and MSGDTA fields, so a
		// caller must fill those fields before calling it.
		SRCOMRCM.COMPMQ(MSGID.toString(), MSGDTA.toString());
	}

	public void COMPMQ(String messageID) {
		SRCOMRCM.COMPMQ(messageID);
	}

	public void COMPMQ(MvxString messageID) {
		// Each overload taking an MvxString calls toString on it, so a null MvxString argument
		// throws NullPointerException before the helper is reached.
		SRCOMRCM.COMPMQ(messageID.toString());
	}

	public void COMPMQ(String messageID, String messageData) {
		SRCOMRCM.COMPMQ(messageID, messageData);
	}

	public void COMPMQ(String messageID, MvxString messageData) {
		SRCOMRCM.COMPMQ(messageID, messageData.toString());
	}

	public void COMPMQ(String messageID, MvxString messageData_1, MvxString messageData_2, MvxString messageData_3,
			MvxString messageData_4) {
		SRCOMRCM.COMPMQ(messageID, messageData_1.toString(), messageData_2.toString(), messageData_3.toString(),
				messageData_4.toString());
	}

	public void COMPMQ(MvxString messageID, String messageData) {
		SRCOMRCM.COMPMQ(messageID.toString(), messageData);
	}

	public void COMPMQ(MvxString messageID, MvxString messageData) {
		SRCOMRCM.COMPMQ(messageID.toString(), messageData.toString());
	}

	public void COMPMQ(String messageID, String messageData_1, MvxString messageData_2) {
		SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2.toString());
	}

	public void COMPMQ(MvxString messageID, String messageData_1, String messageData_2) {
		SRCOMRCM.COMPMQ(messageID.toString(), messageData_1, messageData_2);
	}

	public void COMPMQ(String messageID, String messageData_1, String messageData_2) {
		SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2);
	}

	public void COMPMQ(String messageID, String messageData_1, String messageData_2, String messageData_3) {
		SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2, messageData_3);
	}

	public void COMPMQ(MvxString messageID, String messageData_1, String messageData_2, String messageData_3) {
		SRCOMRCM.COMPMQ(messageID.toString(), messageData_1, messageData_2, messageData_3);
	}

	public void COMPMQ(String messageID, String messageData_1, String messageData_2, String messageData_3,
			String messageData_4) {
		SRCOMRCM.COMPMQ(messageID, messageData_1, messageData_2, messageData_3, messageData_4);
	}

	public void COMPMQ(String messageID, char messageData_1) {
		// Concatenating with "" turns each char into a one-character string, so 'A' is forwarded
		// as "A".
		SRCOMRCM.COMPMQ(messageID, "" + messageData_1);
	}

	public void COMPMQ(String messageID, char messageData_1, char messageData_2) {
		SRCOMRCM.COMPMQ(messageID, "" + messageData_1, "" + messageData_2);
	}

	public void COMPMQ(String messageID, char messageData_1, char messageData_2, char messageData_3) {
		SRCOMRCM.COMPMQ(messageID, "" + messageData_1, "" + messageData_2, "" + messageData_3);
	}

	public void COMPMQ(String messageID, char messageData_1, char messageData_2, char messageData_3, char messageData_4) {
		SRCOMRCM.COMPMQ(messageID, "" + messageData_1, "" + messageData_2, "" + messageData_3, "" + messageData_4);
	}
	
	public void COMPMQ_MSGLVL(String msgNr, String xPRV, String par1) {
	}

	public void COMRCM() {
		SRCOMRCM.COMRCM();
	}

	public void COMRTM() {
		SRCOMRCM.COMRTM();
	}

	public void COMRTM(String MSGID, String MSGF) {
		SRCOMRCM.COMRTM(MSGID, MSGF);
	}

	public void COMRTM(String MSGID, String MSGF, String MSGDTA) {
		SRCOMRCM.COMRTM(MSGID, MSGF, MSGDTA);
	}

	public void COMRTM(String MSGID, String MSGF, MvxString MSGDTA) {
		// Every COMRTM overload converts its MvxString arguments with toString, so the helper only
		// ever receives plain strings.
		SRCOMRCM.COMRTM(MSGID, MSGF, MSGDTA.toString());
	}

	public void COMRTM(MvxString MSGID, String MSGF) {
		SRCOMRCM.COMRTM(MSGID.toString(), MSGF);
	}

	public void COMRTM(MvxString MSGID, MvxString MSGF) {
		SRCOMRCM.COMRTM(MSGID.toString(), MSGF.toString());
	}

	public void COMRTM(MvxString MSGID, MvxString MSGF, String MSGDTA) {
		SRCOMRCM.COMRTM(MSGID.toString(), MSGF.toString(), MSGDTA);
	}

	public void COMRTM(MvxString MSGID, String MSGF, String MSGDTA) {
		SRCOMRCM.COMRTM(MSGID.toString(), MSGF, MSGDTA);
	}

	public void COMRTM(MvxString MSGID, String MSGF, MvxString MSGDTA) {
		SRCOMRCM.COMRTM(MSGID.toString(), MSGF, MSGDTA.toString());
	}

	public void COMRTM(String MSGID, String MSGF, String MSGDT1, String MSGDT2, String MSGDT3) {
		SRCOMRCM.COMRTM(MSGID, MSGF, MSGDT1, MSGDT2, MSGDT3);
	}

	/*****************************************************************************************/
	/* Set PXSTER depending on whether PXPGNM exists in the call stack or not */
	/* ------------------------------------------------------------------------- */
	public void COMSTK() {
		// The trimmed program name is used, so trailing padding in the 10-character PXPGNM field
		// does not affect the lookup.
		if (existsInCallStack(PXPGNM.toStringRTrim())) {
			// PXSTER holds '1' or '0' after this call; it is blank until COMSTK runs, because both
			// its initializer and clearInstance set it to a space.
			PXSTER = '1';
		} else {
			PXSTER = '0';
		}
	}

	/*******************************************************************************************/
	/* Check that the file exists in the parent directory and can be read and written */
	/* ======================================================================= */

	private MvxString COMASFFILE = new MvxString(26);

	/**
	 * Builds the name from BJNO followed by fileName into the 26-character COMASFFILE, then
	 * reports through MSGID: blank when the file exists and is both readable and writable, CR_0027
	 * when it is missing, and CR_0028 when it exists but either permission is lacking.
	 */
	public void COMASF(MvxString BJNO, MvxString fileName) {
		// Clearing and resetting the append position to 0 is needed so a name from an earlier call
		// does not stay in front of the new one.
		COMASFFILE.clear();
		COMASFFILE.setAppendPos(0);
		COMASFFILE.append(BJNO);
		COMASFFILE.append(fileName);

		// Both message fields are cleared first, so a blank MSGID after the call means every check
		// passed.
		MSGID.clear();
		MSGDTA.clear();

		// The name is resolved against getParentDir() rather than the process working directory.
		File f = new File(getParentDir(), COMASFFILE.toString());
		if (!f.exists()) {
			MSGID.moveLeftPad("CR_0027");
		} else {
			if (!f.canRead() || !f.canWrite()) {
				MSGID.moveLeftPad("CR_0028");
			}
		}
	}
	
	/* ========= SUBROUTINE PROCESSORS ============================================================= */

	public cSRCOMNUM SRCOMNUM = new cSRCOMNUM(this);
	/**
	 * These helpers are created in field initializers, so each one holds a reference to this
	 * object before any method of the class is called.
	 */
	public cSRCOMADJ SRCOMADJ = new cSRCOMADJ(this);
	
	public cPXAUTCHK PXAUTCHK = new cPXAUTCHK(this);

	public cSRCOMRCM SRCOMRCM = new cSRCOMRCM(this);
	public cSRCOMDAT SRCOMDAT = new cSRCOMDAT(this);
	public cSRCOMDFM SRCOMDFM = new cSRCOMDFM(this);

	/* ========== MAIN PARAMETERS ================================================================== */

	public char PXFKEY = ' ';
	public MvxString PXFILE = new MvxString(10);
	public MvxString PXMBR = new MvxString(10);

	public char PXOPT = ' ';
	public char PXF11 = ' ';
	public char PXF12 = ' ';
	public MvxString PXTPGM = new MvxString(10);
	public MvxString PXCPOS = new MvxString(3);
	public MvxString PXCLIN = new MvxString(3);
	public MvxString PXMSGF = new MvxString(10);
	public MvxString PXRFMT = new MvxString(10);

	public char PXMUFP = ' ';
	public MvxString PXDALO = new MvxString(10);
	public MvxString PXDALI = new MvxString(10);
	public MvxString PXCALV = new MvxString(6);
	public MvxString PXTIMS = new MvxString(17);

	public int PXCONO;
	public MvxString PXDIVI = new MvxString(3);
	public MvxString PXDFMI = new MvxString(4);
	public int PXDATI;
	public MvxString PXDFMO = new MvxString(4);
	public int PXDATO;
	public int PXDTER;
	public int PXYMD8;
	public int PXUDF8;
	public int PXYMD6;
	public int PXUDF6;
	public int PXDMY6;
	public int PXMDY6;
	public int PXYWD5;
	public int PXCDNO;
	public int PXWDNO;
	public int PXBDNO;
	public int PXYDNO;
	public int PXWDPC;
	public int PXBDAY;
	public int PXCYP1;
	public int PXCYP2;
	public int PXCYP3;
	public int PXCYP4;
	public int PXCYP5;
	public int PXGDAY;
	public int PXGDNO;
	public int PXDDAY;
	public int PXDDNO;
	public MvxString PXDFM1= new MvxString(3);
	public MvxString PXDFM2= new MvxString(3);
	public MvxString PXDFMU= new MvxString(4);

	public MvxString PXALPH = new MvxString(29);
	public double PXNUM = 0.0d;
	public int PXTIME;

	public MvxString PXPGNM = new MvxString(10);
	public char PXSTCL = ' ';
	public char PXSTER = ' ';

	public MvxStruct rMSGDTA = new MvxStruct(256);	
	/**
	 * MSGDTA is obtained from rMSGDTA at offset 0 with length 256, the struct's full size;
	 * clearInstance clears both of them.
	 */
	public MvxString MSGDTA = rMSGDTA.newString(0, 256);
	/**
	 * Seven characters wide, which exactly fits ids such as CR_0027.
	 */
	public MvxString MSGID = new MvxString(7);

	/* ========== EXTENDED PARAMETERS - OPTIONS =================================================== */
	public MvxString PXUOPT = new MvxString(2);
	/**
	 * Without an initializer this starts as '\000', and clearInstance sets it back to '\000'
	 * rather than the space used for the other char fields.
	 */
	public char PXADJC;
	
	public MvxString PXFTXL = new MvxString(10);
	public MvxString PXFTXH = new MvxString(10); 
	public MvxString PXKFLD = new MvxString(30);
	public long PXTXID;
	public MvxString PXTXVR = new MvxString(10);

	public int PXFLDD;
	public int PXDCCD;
	public char PXDCFM = ' ';
	public char PXEDTC = ' ';
	
	public MvxString PXALFK = new MvxString(24);
	public int PXALPG;
	public MvxString PXALOP = new MvxString(99);
	public MvxString PXAUPF = new MvxString(10);

	/* ========== EXTENDED PARAMETERS - AUTHORITY ================================================= */
	public char PXAUER = ' ';
	public char PXPDSE = ' ';
	public MvxString PXPICC = new MvxString(2);
	public MvxString PXOPT2 = new MvxString(2);
	public MvxString PXFNID = new MvxString(10);
	public int CUDATE;

	/* ========== EXTENDED PARAMETERS - TOTAL TABLE =============================================== */
	public MvxString PXTTBL = new MvxString(123);
	public int XI;
	
	/* ========== EXTENDED PARAMETERS - FLD EDIT ================================================== */
	public int PXOPRM;
	public MvxString PXLNCD= new MvxString(2);
	/**
	 * Seven entries of 30 characters each; the numbered fields below refer to the same objects, so
	 * a change through PXKVA1 is visible in PXKVA[0] and the reverse also holds. The same pattern
	 * applies to PXKTY, PXFLD and PXFVA.
	 */
	public MvxString PXKVA[] = MvxLang.newMvxStrings(7,30);
	public MvxString PXKVA1 = PXKVA[0];
	public MvxString PXKVA2 = PXKVA[1];
	public MvxString PXKVA3 = PXKVA[2];
	public MvxString PXKVA4 = PXKVA[3];
	public MvxString PXKVA5 = PXKVA[4];
	public MvxString PXKVA6 = PXKVA[5];
	public MvxString PXKVA7 = PXKVA[6];
	
	public MvxString PXKTY[] = MvxLang.newMvxStrings(7,2);
	public MvxString PXKTY1 = PXKTY[0];
	public MvxString PXKTY2 = PXKTY[1];
	public MvxString PXKTY3 = PXKTY[2];
	public MvxString PXKTY4 = PXKTY[3];
	public MvxString PXKTY5 = PXKTY[4];
	public MvxString PXKTY6 = PXKTY[5];
	public MvxString PXKTY7 = PXKTY[6];
	
	public MvxString PXFLD[] = MvxLang.newMvxStrings(7,10);
	public MvxString PXFLD1 = PXFLD[0];
	public MvxString PXFLD2 = PXFLD[1];
	public MvxString PXFLD3 = PXFLD[2];
	public MvxString PXFLD4 = PXFLD[3];
	public MvxString PXFLD5 = PXFLD[4];
	public MvxString PXFLD6 = PXFLD[5];
	public MvxString PXFLD7 = PXFLD[6];
	
	public MvxString PXFVA[] = MvxLang.newMvxStrings(7,50);
	public MvxString PXFVA1 = PXFVA[0];
	public MvxString PXFVA2 = PXFVA[1];
	public MvxString PXFVA3 = PXFVA[2];
	public MvxString PXFVA4 = PXFVA[3];
	public MvxString PXFVA5 = PXFVA[4];
	public MvxString PXFVA6 = PXFVA[5];
	public MvxString PXFVA7 = PXFVA[6];
	
	/* ========== Definitions with constants ================================================= */
	// Function keys
	public static final char FENTER = 'ñ';
	public static final char FROLLU = 'õ';
	public static final char FROLLD = 'ô';
	public static final char HELP   = 'ó';
	public static final char PRint  = 'ö';
	public static final char BSPACE = 'ø';
	public static final char CLEAR  = '½';
	/**
	 * Together with the seven named keys above, this block defines 31 constants whose character
	 * values are all distinct, so one char can identify any of them.
	 */
	public static final char F01 = '1';
	public static final char F02 = '2';
	public static final char F03 = '3';
	public static final char F04 = '4';
	public static final char F05 = '5';
	public static final char F06 = '6';
	public static final char F07 = '7';
	public static final char F08 = '8';
	public static final char F09 = '9';
	public static final char F10 = ':';
	public static final char F11 = ';';
	public static final char F12 = '<';
	public static final char F13 = '±';
	public static final char F14 = '²';
	public static final char F15 = '³';
	public static final char F16 = '´';
	public static final char F17 = 'µ';
	public static final char F18 = '¶';
	public static final char F19 = '·';
	public static final char F20 = '¸';
	public static final char F21 = '¹';
	public static final char F22 = 'º';
	public static final char F23 = '»';
	public static final char F24 = '¼';
	
	/* ========== Separators ================================================= */
	public char PXDSEP = ' ';
	/**
	 * None of these separator fields is reset by clearInstance.
	 */
	public char PXTSEP = ' ';
	public char PXSUBT = ' ';
	public char PXJOBT = ' ';
	
	public MvxString PADAT = new MvxString(8);
	public int PDATE;
	public int PTIME;
	public MvxString PATIM= new MvxString(8);

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
	
	public void clearInstance() {
		// The superclass state is reset before the fields here, so nothing in this method depends
		// on the order of the superclass reset.
		super.clearInstance();
		PXFKEY = ' ';
		PXFILE.clear();
		PXMBR.clear();

		PXOPT = ' ';
		PXF11 = ' ';
		PXF12 = ' ';
		PXTPGM.clear();
		PXCPOS.clear();
		PXCLIN.clear();
		PXMSGF.clear();
		PXRFMT.clear();

		PXMUFP = ' ';
		PXDALO.clear();
		PXDALI.clear();
		PXCALV.clear();
		PXTIMS.clear();

		PXCONO = 0;
		PXDIVI.clear();
		PXDFMI.clear();
		PXDATI = 0;
		PXDFMO.clear();
		PXDATO = 0;
		PXDTER = 0;
		PXYMD8 = 0;
		PXUDF8 = 0;
		PXYMD6 = 0;
		PXUDF6 = 0;
		PXDMY6 = 0;
		PXMDY6 = 0;
		PXYWD5 = 0;
		PXCDNO = 0;
		PXWDNO = 0;
		PXBDNO = 0;
		PXYDNO = 0;
		PXWDPC = 0;
		PXBDAY = 0;
		PXCYP1 = 0;
		PXCYP2 = 0;
		PXCYP3 = 0;
		PXCYP4 = 0;
		PXCYP5 = 0;
		PXGDAY = 0;
		PXGDNO = 0;
		PXDDAY = 0;
		PXDDNO = 0;
		PXDFM1.clear();
		PXDFM2.clear();
		PXDFMU.clear();
		PXALPH.clear();
		PXNUM = 0.0d;
		PXTIME = 0;

		PXPGNM.clear();
		PXSTCL = ' ';
		PXSTER = ' ';

		MSGID.clear();
		// Both the struct and the string taken from it are cleared, so no stale message data stays
		// in either one.
		rMSGDTA.clear();
		MSGDTA.clear();

		/* ========== EXTENDED PARAMETERS - OPTIONS =================================================== */
		PXUOPT.clear();
		PXADJC='\000';
		PXOPRM = 0;
		PXFTXL.clear();
		PXFTXH.clear(); 
		PXKFLD.clear();
		PXTXID=0; 
		PXPDSE=' ';
		PXLNCD.clear(); 

		PXEDTC=' ';
		PXDCFM=' ';
		PXFLDD=0;
		PXDCCD=0;

		PXALPG = 0;
		PXAUER = ' ';
		PXALOP.clear();
		PXAUPF.clear(); 
		PXTXVR.clear();
		PXPICC.clear();
		PXOPT2.clear();
		PXFNID.clear();

		// Clearing through the numbered aliases also clears the matching array elements, because
		// they are the same objects.
		PXKVA1.clear();
		PXKVA2.clear();
		PXKVA3.clear();
		PXKVA4.clear();
		PXKVA5.clear();
		PXKVA6.clear();
		PXKVA7.clear();
		 
		PXKTY1.clear();
		PXKTY2.clear();
		PXKTY3.clear();
		PXKTY4.clear();
		PXKTY5.clear();
		PXKTY6.clear();
		PXKTY7.clear();
		 
		PXFLD1.clear();
		PXFLD2.clear();
		PXFLD3.clear();
		PXFLD4.clear();
		PXFLD5.clear();
		PXFLD6.clear();
		PXFLD7.clear();
		 
		PXFVA1.clear();
		PXFVA2.clear();
		PXFVA3.clear();
		PXFVA4.clear();
		PXFVA5.clear();
		PXFVA6.clear();
		PXFVA7.clear();	
		
		// This is the last reset step; PXDSEP, PXTSEP, PXSUBT, PXJOBT, PXTTBL, XI, CUDATE and
		// PXALFK are never touched by clearInstance and keep their values, and the helper objects
		// are kept rather than rebuilt.
		PADAT.clear();
		PDATE = 0;
		PTIME = 0;
		PATIM.clear();

	}

	/**
	 * Appends the helper objects to the caller's vector without clearing it first, so entries
	 * already in the vector are kept ahead of them.
	 */
	public String getVarList(Vector v) {
		// The order is fixed: SRCOMNUM, SRCOMADJ, PXAUTCHK, SRCOMRCM, SRCOMDAT and then SRCOMDFM,
		// six entries in all.
		v.addElement(SRCOMNUM);
		v.addElement(SRCOMADJ);
		v.addElement(PXAUTCHK);
		v.addElement(SRCOMRCM);
		v.addElement(SRCOMDAT);
		v.addElement(SRCOMDFM);
		// The return value is always the empty string; the result is delivered only through the
		// vector.
		return "";
	}
}
