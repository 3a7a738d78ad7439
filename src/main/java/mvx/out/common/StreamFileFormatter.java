/*
 * Writes a line-oriented, tab-separated key/value stream to the shared GenericOUT, which must be
 * set with setOutWriter before any other call. open emits header lines from CTLSF, then walks the
 * SFOUT records that match the job and printer file and writes one block of routing fields per
 * record, chosen by its media code. Each event starts with a BEGIN line followed by time,
 * language, company-context, layout and overlay lines, and writeField adds the data lines in
 * between. Date format, time display and sendAllVars are static, read once from directory settings
 * and shared by every instance.
 */
package mvx.out.common;

import mvx.app.common.MvxLang;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxString;

public class StreamFileFormatter implements OUTFormatter {
	private GenericOUT gOut;

	public void setOutWriter(GenericOUT gOut){
		this.gOut = gOut;
	}

	/**
	 * The *JOBID line carries stmfName, not BJNO, and appears only when CTLSF has a non-blank
	 * BJNO.
	 */
	public void open( String stmfName){
		this.gOut.writeField( "*SERVER", this.gOut.CTLSF.getSVRA());
		if( this.gOut.CTLSF.getPORT() > 0){
			this.gOut.writeField( "*PORT", this.gOut.CTLSF.getPORT(), 5);
		}
		this.gOut.writeField( "*NAME", this.gOut.CTLSF.getPRTF());
		if( !this.gOut.CTLSF.getRESP().isBlank())
			this.gOut.writeField( "*USER", this.gOut.CTLSF.getRESP());
		if( !this.gOut.CTLSF.getBJNO().isBlank())
			this.gOut.writeField( "*JOBID", stmfName);

		// BJNO and PRTF are loaded into the SFOUT buffer before SETLL and READE call getKey, so
		// positioning and reading see the current job and printer file.
		this.gOut.SFOUT.setBJNO().moveLeftPad( this.gOut.CTLSF.getBJNO());
		this.gOut.SFOUT.setPRTF().moveLeftPad( this.gOut.CTLSF.getPRTF());
		this.gOut.SFOUT.SETLL( "00", this.gOut.SFOUT.getKey( "00", 2));
		boolean endReached = false;
		// The loop runs while READE returns true; endReached holds the negated result but is not
		// read after the loop.
		while( !( endReached = !this.gOut.SFOUT.READE( "00", this.gOut.SFOUT.getKey( "00", 2)))){
			// switch(0) with only a default label always runs its block.
			switch( 0){
			default:
				// SEQN is appended to per-destination field names, so two *FAX records with
				// sequence 1 and 2 yield *TOFAX1 and *TOFAX2, while flags such as *FAX repeat
				// without a suffix.
				if( this.gOut.SFOUT.getMEDC().EQ( "*FAX")){
					this.gOut.writeField( "*FAX", "YES");
					this.gOut.writeField( "*TOFAX" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getTFNO());
					if( !this.gOut.SFOUT.getOUTP().isBlank())
						this.gOut.writeField( "*FAXPRIO" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getOUTP());
					if( this.gOut.SFOUT.getFAXT() > 0)
						this.gOut.writeField( "*SENDTIME", this.gOut.SFOUT.getFAXT(), 6);
					if( !this.gOut.SFOUT.getUDTA().isBlank())
						this.gOut.writeField( "*COMMENTA" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getUDTA());
					if( !this.gOut.SFOUT.getUDTA().isBlank())
						this.gOut.writeField( "*COMMENTB" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getUDTA());
					if( !this.gOut.SFOUT.getTFT1().isBlank())
						this.gOut.writeField( "*COMMENTC" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getTFT1());
					this.gOut.writeField( "*ARCHIVE" + this.gOut.SFOUT.getSEQN(), ""+this.gOut.SFOUT.getARCH());
				}
				else if( this.gOut.SFOUT.getMEDC().EQ( "*FILE")){
					this.gOut.writeField( "*FILE", "YES");
					this.gOut.writeField( "*FILEDEST" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getFDES());
					this.gOut.writeField( "*FILETYPE" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getFSUX());
					this.gOut.writeField( "*ARCHIVE" + this.gOut.SFOUT.getSEQN(), ""+this.gOut.SFOUT.getARCH());
				}
				else if( this.gOut.SFOUT.getMEDC().EQ( "*PRT")){
					this.gOut.writeField( "*PRT", "YES");
					this.gOut.writeField( "*DEVICE" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getDEV());
					if( !this.gOut.SFOUT.getFOVR().isBlank())
						this.gOut.writeField( "*OVERLAY" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getFOVR());
					if( !this.gOut.SFOUT.getTRAY().isBlank())
						this.gOut.writeField( "*TRAY" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getTRAY());
					if( !this.gOut.SFOUT.getFMTP().isBlank())
						this.gOut.writeField( "*PAPERSIZE" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getFMTP());
					if( !this.gOut.SFOUT.getBINX().isBlank())
						this.gOut.writeField( "*BIN" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getBINX());
					if( this.gOut.SFOUT.getCOPY() > 0)
						this.gOut.writeField( "*COPIES" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getCOPY(), 3);
					this.gOut.writeField( "*ARCHIVE" + this.gOut.SFOUT.getSEQN(), ""+this.gOut.SFOUT.getARCH());
				}
				else if( this.gOut.SFOUT.getMEDC().EQ( "*MAIL")){
					this.gOut.writeField( "*MAIL", "YES");
					this.gOut.writeField( "*TOMAIL" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getTOMA());
					this.gOut.writeField( "*FRMAIL" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getFRMA());
					if( !this.gOut.SFOUT.getCCMA().isBlank())
						this.gOut.writeField( "*CCMAIL" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getCCMA());
					if( !this.gOut.SFOUT.getSUBJ().isBlank())
						this.gOut.writeField( "*SUBJECT" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getSUBJ());
					if( !this.gOut.SFOUT.getNOTE().isBlank())
						this.gOut.writeField( "*NOTE" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getNOTE());
					if( !this.gOut.SFOUT.getTFT1().isBlank())
						this.gOut.writeField( "*MAILTEXT" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getTFT1());
					if( !this.gOut.SFOUT.getFLRN().isBlank())
						this.gOut.writeField( "*ATTACH" + this.gOut.SFOUT.getSEQN(), this.gOut.SFOUT.getFLRN());
					this.gOut.writeField( "*ARCHIVE" + this.gOut.SFOUT.getSEQN(), ""+this.gOut.SFOUT.getARCH());
				}
				// Runs for every record, including media codes that match none of the four
				// branches, so *LANGUAGE and the LDAZD lines repeat once per SFOUT record.
				if( !this.gOut.SFOUT.getLAYC().isBlank())
					this.gOut.writeField( "*COUNTRY", this.gOut.SFOUT.getLAYC());
				if( !this.gOut.SFOUT.getMARI().isBlank())
					this.gOut.writeField( "*MODIFICATION", this.gOut.SFOUT.getMARI());
				this.gOut.writeField( "*LANGUAGE", this.gOut.PB.LDAZD.LANC);
				writeLDAZD();
			}
		}
	}


	/**
	 * These four methods have no effect in this formatter.
	 */
	public void closeActive(){}
	public void clear(){}

	public void swapStreams( int stream1, int stream2){}
	public void setStream( int stream){}

	/**
	 * Unlike newEvent(String), this leaves fieldPrefix unchanged and prints gOut.data as the event
	 * header.
	 */
	public void newEvent(){
		this.gOut.print( eventBegin );
		this.gOut.println(this.gOut.data.toString());
		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.newEvent checkError = TRUE!");
		}
		this.writeTime();
		this.writeLang();
		this.writeLDAZZ();
		this.writeLayout();
		this.writeGOVERLAY();
	}

		/** New event start for streaming file */
	public void newEvent( String format){
		this.gOut.print( eventBegin);
		// The last two characters of format become the prefix for later non-star field names, e.g.
		// "ABC01" gives "01"; a format shorter than two characters makes substring throw.
		this.fieldPrefix.move( format.substring( format.length() -2));
		this.gOut.println( format);

		this.writeTime();
		this.writeLang();
		this.writeLDAZZ();
		this.writeLayout();
		this.writeGOVERLAY();

		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT. newEvent(String format) checkError = TRUE!");
		}
	}


	public void newLine(){
		this.gOut.println();
		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.newLine checkError = TRUE!");
		}
	}

	/**
	 * Prints format, "INDCTR", a tab and ind as one line without a field prefix.
	 */
	public void writeInd( String format, String ind){
		this.gOut.println(format + "INDCTR" +'\t'+ ind);
	}

	public void newLine( String format){
		this.fieldPrefix.move( format.substring( format.length()-2));
		this.gOut.println();
		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.newLine(String format) checkError = TRUE!");
		}
	}

	public void writeField( String fieldname, String dat, boolean metaSend){
		// A field is written when sendAllVars is on, or when metaSend is true and dat is not
		// blank; with sendAllVars on and metaSend false only the name and a tab are printed,
		// leaving the value empty.
		if( sendAllVars || (metaSend && dat.trim().length() > 0)) {
			// Names starting with '*' are control keys and get no prefix.
			if( fieldname.charAt( 0) != '*'){
				this.gOut.print( this.fieldPrefix.toString());
			}
			this.gOut.print( fieldname);
			this.gOut.print( '\t');
			if( sendAllVars && !metaSend){
				this.gOut.println();
			}
			else{
				this.gOut.println(dat);
			}
			// Write failures are only logged at debug level, never thrown, so callers continue
			// after a failed print.
			if( this.gOut.checkError()){
				KQLOG.D( "GenericOUT.writeField(String fieldname, String dat) checkError = TRUE!");
			}
		}
	}


	public void writeLayout(){
		if( !this.gOut.CTLSF.getFMTP().isBlank()){
			this.gOut.print( "*LAYOUT");
			this.gOut.print( '\t');
			this.gOut.println( this.gOut.CTLSF.getFMTP());
			if( this.gOut.checkError()){
				KQLOG.D( "GenericOUT.writeLayout() checkError = TRUE!");
			}
		}
	}


	public void writeGOVERLAY(){
		// A negative index means the CTLSF definition has no OSOLAY field, and no *GOVERLAY line
		// is written.
		int overlayIndex = this.gOut.CTLSF.getDefinition().getFieldIndex("OSOLAY", 0);
		if (overlayIndex >= 0)
		{
			MvxString ovrl = this.gOut.CTLSF.getFieldAsMvxString( overlayIndex, 0);
			if (!ovrl.isBlank())
			{
				this.gOut.print("*GOVERLAY");
				this.gOut.print('\t');
				this.gOut.println(ovrl);
				if (this.gOut.checkError()) {
					KQLOG.D("GenericOUT.writeLayout() checkError = TRUE!");
				}
			}
		}
	}


	/**
	 * Two characters wide, set by newEvent(String) and newLine(String).
	 */
	protected MvxString fieldPrefix = new MvxString( 2);

	public void writeTime()
	{
		this.gOut.print( "*TIME");
		this.gOut.print('\t');

		// The date's digits are read as year, month and day, and are reordered arithmetically for
		// DMY and MDY.
		int md = MvxLang.movexDate();
		if (dateFormat.equals("DMY")) //Day Month Year
		{
			// For md = 12340506, DMY gives 6*1000000 + 5*10000 + 1234 = 6051234, which
			// addLeadingZeros pads to "06051234".
			md = (md % 100) * 1000000 + ((md / 100) % 100) * 10000 + md / 10000;
		}
		else if (dateFormat.equals("MDY")) //Month Day Year
		{
			md = ((md / 100) % 100) * 1000000 + (md % 100) * 10000 + md / 10000;
		}
		String date = addLeadingZeros(Integer.toString(md), 8);
		if (showTime)
		{
			String time = addLeadingZeros(Integer.toString(MvxLang.movexTime()), 6);
			this.gOut.println( date + time);
		}
		else
		{
			this.gOut.println( date);
		}

		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.writeTime() checkError = TRUE!");
		}
	}


	public static final String zeros = "0000000000";
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";


	/**
	 * Left-pads arg with zeros to len; for ("42", 6) diff is 4 and the result is "000042". arg at
	 * or above len is returned unchanged, and diff above 10, the length of zeros, makes substring
	 * throw.
	 */
	public static final String addLeadingZeros( String arg, int len)
	{
		int diff = len - arg.length();
		if( diff <= 0)
			return arg;

		return zeros.substring( 0, diff) + arg;
	}


	public void writeLang()
	{
		this.gOut.print( "*LANGUAGE");
		this.gOut.print('\t');

		// The language falls back from gOut.LNRE to the SYDOH LNRE, then to LDAZD.LANC.
		if (!this.gOut.LNRE.isBlank())
			this.gOut.println(this.gOut.LNRE);
		else if (!this.gOut.SYDOH.getLNRE().isBlank()) {
			this.gOut.println(this.gOut.SYDOH.getLNRE());
		}
		else {
			this.gOut.println(this.gOut.PB.LDAZD.LANC);
		}
		
		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.writeLang() checkError = TRUE!");
		}
	}


	public void writeLDAZZ(){

		// Writes the LDAZZ company, division, facility and warehouse context; writeLDAZD does the
		// same for LDAZD with *ZD keys.
		this.gOut.println( "*ZZCONO" +'\t'+ this.gOut.PB.LDAZZ.CONO);
		this.gOut.println( "*ZZDIVI" +'\t'+ this.gOut.PB.LDAZZ.DIVI);
		this.gOut.println( "*ZZFACI" +'\t'+ this.gOut.PB.LDAZZ.FACI);
		this.gOut.println( "*ZZWHLO" +'\t'+ this.gOut.PB.LDAZZ.WHLO);

		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.writeLDAZZ() checkError = TRUE!");
		}
	}

	
	public void writeLDAZD(){

		this.gOut.println( "*ZDCONO" +'\t'+ this.gOut.PB.LDAZD.CONO);
		this.gOut.println( "*ZDDIVI" +'\t'+ this.gOut.PB.LDAZD.DIVI);
		this.gOut.println( "*ZDFACI" +'\t'+ this.gOut.PB.LDAZD.FACI);
		this.gOut.println( "*ZDWHLO" +'\t'+ this.gOut.PB.LDAZD.WHLO);

		if( this.gOut.checkError()){
			KQLOG.D( "GenericOUT.writeLDAZD() checkError = TRUE!");
		}
	}

	/**
	 * Public and static, so changing it affects every formatter instance.
	 */
	public static boolean sendAllVars = false;

	private static final String eventBegin = "BEGIN";
	private static final String timeFieldName = "*TIME";
	private static String dateFormat = "YMD"; //Default
	private static boolean showTime = true;
	private static final String[] supportedDateFormats = {"YMD", "DMY", "MDY"};

	static
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		boolean found = false;
		// The current default is passed in as the fallback, and the value is uppercased before
		// comparing, so "dmy" is accepted as DMY.
		String _dateFormat = mdir.getMvxOutDateFormat(dateFormat).toUpperCase();
		for (int i = 0; i < supportedDateFormats.length; i++)
		{
			if (_dateFormat.equals(supportedDateFormats[i]))
			{
				dateFormat = _dateFormat;
				found = true;
				break;
			}
		}

		// An unsupported value keeps the default YMD and logs an error that lists the accepted
		// formats as "YMD,DMY,MDY".
		if (!found)
		{
			String formats = "";
			for (int i = 0; i < supportedDateFormats.length; i++)
			{
				if (i != 0) formats += ",";
				formats += supportedDateFormats[i];
			}
			KQLOG.E("mvx.out.common.GenericOUT: Unsupported runtime.mvxout.dateformat:" + _dateFormat +
					". Using " + dateFormat + ". Supported formats: " + formats);
		}

		showTime = mdir.getMvxOutShowTime();
		sendAllVars = mdir.getMvxOutStreamAllVars();
	}

}
