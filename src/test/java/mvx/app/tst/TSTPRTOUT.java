/*
version 3.11
Output class of the test print program TSTPRT, as tools.generator.out.GenOUT writes it (-s TST -v 12
-f WORK) from the design rows of printer file TSTPRTPF, format TSTPRT01 (TORECF, type H) with the
fields (TORFLD) ITNO A 15, STAT A 1, QTY P 7,2 edit code 1, ORNO P 10, AMNT P 9,2 edit code J; in
the package of the test programs instead of mvx.out.obj.
*/
package mvx.app.tst;

import mvx.out.common.GenericOUT;
import mvx.util.MvxString;
import mvx.app.common.Print;
import mvx.db.dta.*;

public class TSTPRTOUT extends GenericOUT {

	public TSTPRTOUT(Print caller){
		this(caller, false);
	}
	//Working constructor
	public TSTPRTOUT(Print caller, boolean explicitOpen){
		init(caller, "TSTPRTPF", explicitOpen);
	}
	//private variables
	private boolean initmdb=false;

	public void initMDB_dir(){
		initmdb=true;
	}
	public char STAT=' ';
	public MvxString ITNO=new MvxString(15);
	public long ORNO;
	public double QTY,AMNT;
	public void OPEN(String prtFile, MvxString BJNO){
		int no = 0;
		if( prtFile.equals( "TSTPRTPF")){
			no = 0;
		}
		super.OPEN(BJNO + prtFile, no);
	}
	public void OPEN(String prtFile){
		OPEN(prtFile, PB.getBatchBJNO());
	}
	public void CLOSE(String prtFile){
		int no = 0;
		if( prtFile.equals( "TSTPRTPF")){
			no = 0;
		}
		super.CLOSE(PB.getBatchBJNO() + prtFile, no);
	}

	// Write blank line
	public void WRITE() {
		newLine();
	}

	public void WRITE(String format) {

		if( format.equals( "TSTPRT01")) {
			if( streamFile[0] != null){
				stream = streamFile[0];
				writePFTSTPRT01();
			}
		}
	}
	public void writePFTSTPRT01()
	{
		newLine("TSTPRT01");
		writeInd("01");
		writeField( "ITNO", ITNO);
		writeField( "STAT", STAT);
		writeField( "QTY", QTY, 2, 7, '1', 20, 9);
		writeField( "ORNO", ORNO, 10);
		writeField( "AMNT", AMNT, 2, 9, 'J', 16, 13);
	}
	public void clear()
	{
		super.closeAll();
		initmdb=false;
		ITNO.clear();
		STAT=' ';
		QTY=0;
		ORNO=0;
		AMNT=0;
	}
	public String getVer(){
		return "3.11";
	}
}// END CLASS