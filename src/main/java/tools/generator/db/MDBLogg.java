/*
 * Collects log text in memory in three buffers, for errors, status and metadata, and writes them
 * out as one report. writeError builds the report, keeps the error text in the error field and
 * empties all three buffers. Each report therefore covers only what was logged since the previous
 * call. writeErrorToFile sends the report to a .err file. The constructor, closeAllFiles and the
 * print methods do nothing.
 */
package tools.generator.db;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MDBLogg {

	StringBuffer loggBuff= new StringBuffer();
	StringBuffer loggBuff2= new StringBuffer();
	StringBuffer loggBuff3= new StringBuffer();
	
	String error=null;

	
	public void closeAllFiles() {
	}

	
	public MDBLogg(String outDir) {
	}



	public void loggError(String loggtext) {
		loggBuff.append(loggtext+"\n");
	}
	
	public void loggStatus(String loggtext) {
		loggBuff2.append(loggtext+"\n");	
	}
	
	/**
	 * Unlike the other two log methods, this one adds no newline, so callers must supply their own
	 * line breaks.
	 */
	public void loggMetaData(String loggtext) {
		loggBuff3.append(loggtext);	
	}
	
	public String writeError(boolean all) {
		
		StringBuffer err= new StringBuffer();
		if (all){
			err.append("*************ERROR REPORT*****************\n");
			err.append(loggBuff.toString());
			err.append("\n***************STATUS*********************\n");
			err.append(loggBuff2.toString());
			err.append("***************METADATA*********************\n");
			err.append(loggBuff3.toString());
			err.append("*******************************************\n");
		}
		// The buffers are replaced even when all is false. In that case the logged text is
		// dropped, and only the error text survives in the error field.
		error= loggBuff.toString();
		loggBuff=new StringBuffer();
		loggBuff2=new StringBuffer();
		loggBuff3=new StringBuffer();
		return err.toString(); 
	}
	
	
	public void writeErrorToFile(String mdbName, String outdir) {
		FileWriter EF=null;
		PrintWriter file= null; 
		
		try {
			// The report goes in a DTA directory. A path ending in \DEF has that ending replaced,
			// so gen\DEF becomes gen\DTA. Any other path that does not already end in \DTA gets
			// \DTA appended. If the file cannot be opened, the report is printed to standard
			// output instead, and the buffers are still emptied.
			if(outdir.endsWith("\\DEF")){
				outdir=(outdir.substring(0,outdir.length()-4)+"\\DTA");
			}
			if(!outdir.endsWith("\\DTA")){
				outdir= (outdir+"\\DTA");
			}
				
			EF= new FileWriter(outdir+"\\"+mdbName+".err"); 
		} catch (IOException e) {
			System.out.println("ERROR: File open error: "+e);
			System.out.print(writeError(true));
			return;
		}
		
		file = new PrintWriter(EF);
		file.print(writeError(true)); 
		file.close();
		
	}
       
	public void Eprintln(String level) {
    	
	}
    
	public void Wprintln(String level) {
    	
	}
    
	public void Iprintln(String level) {
    	
	}
	
	public void Eprintln(String intrfcal, String classnamm, String methodnamm, String level) {
    	
	}

	public void Wprintln(String intrfcal, String classnamm, String methodnamm, String level,
            String string) {
    	
	}
	
	public void Iprintln(String intrfcal, String classnamm, String methodnamm, String level) {
    	
	}
   
	
	
}// END CLASS MDBLogg
