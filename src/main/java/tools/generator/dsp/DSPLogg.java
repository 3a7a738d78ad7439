/*
 * Counts errors and, when Const.logg was true at construction, writes errors, warnings and
 * information messages to three log files in the output directory. Error methods raise two
 * counters: a run total and a per-program count that newProgram resets. Apart from these files,
 * newLogg starts an in-memory buffer that printMatrix appends to and writeLoggToFile saves as a
 * separate file. Callers must call newLogg before printMatrix or writeLoggToFile, and must call
 * closeAllFiles at the end so that the log files are written out.
 */
package tools.generator.dsp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** <p>Description: This class is responsable for logging errors in
	the DSPGen.
*/
public class DSPLogg {

	/**
	 * These writers are non-null only when Const.logg was true at construction. Every use checks
	 * the same flag, so the flag must keep its value for the whole life of this object.
	 */
	private PrintWriter loggFileE = null;
	private PrintWriter loggFileW = null;
	private PrintWriter loggFileI = null;
	
	private FileWriter fwE,fwW,fwI;
	/**
	 * Stays null until newLogg runs.
	 */
	private StringBuffer loggBuff = null;
	
	/**
	 * The total runs for the whole run; programErrors counts only since the last newProgram.
	 */
	private int totalErrors = 0;
	private int programErrors = 0;
	
	public DSPLogg() {
	
		if ( Const.logg) {

			try {
				// If a file can't be opened, the JVM exits with status 1.
				fwE = new FileWriter(UserInput.getOutDir() + File.separator + "DSPGen_E.log");
				fwW = new FileWriter(UserInput.getOutDir() + File.separator + "DSPGen_W.log");
				fwI = new FileWriter(UserInput.getOutDir() + File.separator + "DSPGen_I.log");
			
			}
			catch(IOException e) {
				System.out.println("ERROR: File open error: " + e );
				System.exit(1);
			}
			// These PrintWriters do not auto-flush, so log text may reach disk only when
			// closeAllFiles closes them.
			loggFileE = new PrintWriter(fwE);
			loggFileW = new PrintWriter(fwW);
			loggFileI = new PrintWriter(fwI);

		}
		
	}
	
	public int getNrOfTotalErrors() {
		return totalErrors;
	}
	public int getNrOfProgramErrors() {
		return programErrors;
	}
	
	public void closeAllFiles() {
		if ( Const.logg ) {
			loggFileE.close();		
			loggFileW.close();		
			loggFileI.close();		
		}
	}
	
	public void Eprintln(String text){
    	// Errors are counted even when logging is off, so the error getters give the same values
    	// either way.
    	totalErrors++;
    	programErrors++;
    	if ( Const.logg) {
    		loggFileE.println(text);
    	}
	}
	public void Eprintln(String interfacename,String classname,String methodname, String error) {
    	totalErrors++;
    	programErrors++;
    	if ( Const.logg) {
    		// Writes one block per error: Program, Class, Method and Error lines with tab
    		// separators, followed by a blank line.
    		loggFileE.println("Program:\t"+interfacename+"\n"+"Class:\t"+classname+"\n"+"Method:\t"+methodname+"\n"+"Error:\t"+error+"\n");
    	}
	}
	public void Eprintln(String interfacename, String classname,String methodname, Throwable t) {
    	totalErrors++;
    	programErrors++;
    	if ( Const.logg) {

    		loggFileE.println("Program:\t"+interfacename+"\n"+"Class:\t"+classname+"\n"+"Method:\t"+methodname+"\n"+"Error:");
			// The stack trace follows the header and goes to the same error file.
			t.printStackTrace(loggFileE);
		}
	}
	public void Eprintln(String interfacename, String classname,String methodname, String error, Throwable t) {
    	totalErrors++;
    	programErrors++;
    	if ( Const.logg) {
    		loggFileE.println("Program:\t"+interfacename+"\n"+"Class:\t"+classname+"\n"+"Method:\t"+methodname+"\n"+"Error:\t"+error);
			t.printStackTrace(loggFileE);
		}
	}	
	public void Iprintln(String text){
    	if ( Const.logg) {
    		loggFileI.println(text);
    	}
	}
	public void Iprintln(String interfacename,String classname,String methodname, String loggtext) {
    	if ( Const.logg) {
    		// Writes the interface name on one line, then the class, method and message on
    		// tab-indented lines.
    		loggFileI.println(interfacename+":"+"\n\t"+classname+"\n\t"+methodname+"\n\t"+loggtext+"\n");
    	}
	}
	public void Wprintln(String text){
    	if ( Const.logg) {
    		loggFileW.println(text);
    	}
	}
	public void Wprintln(String interfacename,String classname,String methodname, String error,String comment) {
    	if ( Const.logg) {
    		// Warnings are written but never counted.
    		loggFileW.println(interfacename+":"+"\n\t"+classname+"\n\t"+methodname+"\n\t"+error+"\n\t"+comment+"\n");
    	}
	}	
	
	public void newLogg() {
		// Replaces any earlier buffer, so matrix dumps that were not yet saved are lost.
		loggBuff = new StringBuffer();	
	}
	
	public void newProgram() {
		programErrors = 0;
	}
	
	public void writeLoggToFile(String name) {
		FileWriter fw = null;
		PrintWriter pw = null;
		
		try {
			// The file name is the given name plus "DSP.err"; for example, "PGM1" becomes
			// "PGM1DSP.err", and an existing file is overwritten. Exceptions go to standard error
			// and are not counted as errors.
			fw = new FileWriter(UserInput.getOutDir() + File.separator + name + "DSP.err");
			pw = new PrintWriter(fw);
			pw.println(loggBuff.toString());	
		}
		catch(Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
		finally {
				try {
				    if (fw != null) {
						fw.close();
				    }
				    if (pw != null) {
						pw.close();
    				} 				      
				} 
				catch(Exception e) {
	   		  		e.printStackTrace();
				}
			}
	 }

	/**
	 * Formats a table as text, appends it to the buffer started by newLogg, and returns the same
	 * text. The column count is taken from row 0.
	 */
	public String printMatrix(String[][] matrix,String matrixName) {
		StringBuffer buf = new StringBuffer();
		int nrOfCols = 0;
		int col = 0;
		int row = 0;
		if (matrix != null) {
			nrOfCols =matrix[0].length;
			buf.append("+++++++++++++++++++++++++++++++++++++++++++++++++"+Const.LF);
			buf.append(matrixName+Const.LF);
			buf.append("Nr of columns:"+nrOfCols+Const.LF);
			buf.append("------------------------------------------------"+Const.LF);
			 // Row 0 is always printed. After each row, its first cell is checked, so printing
			 // stops after the first row whose column 0 is null, and that row is included. For
			 // example, with rows 0 and 1 filled and row 2 starting with null, rows 0, 1 and 2 are
			 // printed.
			 do {
				for (col=0;col<nrOfCols;col++) {
					if(matrix[row][col] != null) {
						// pad each cell to a width of ten characters
						switch (matrix[row][col].length()) {
							case 0: 	buf.append(matrix[row][col]);
										// An empty string is shown as "blank" padded to ten
										// characters.
										buf.append("blank     ");
										break;
							case 1: buf.append(matrix[row][col]); 
									buf.append("         ");
									break;
							case 2: buf.append(matrix[row][col]);
									buf.append("        ");
									break;
							// For example, "ABC" (length 3) gets seven spaces and fills ten
							// characters.
							case 3: buf.append(matrix[row][col]);
									buf.append("       ");
									break;
							case 4:buf.append(matrix[row][col]);
									buf.append("      ");
								   	break;
							case 5: buf.append(matrix[row][col]);
									buf.append("     "); 
									break;
							case 6: buf.append(matrix[row][col]);
									buf.append("    "); 
									break;
							case 7: buf.append(matrix[row][col]);
									buf.append("   "); 
								   	break;
							case 8: buf.append(matrix[row][col]);
									buf.append("  "); 
									break;
							case 9: buf.append(matrix[row][col]);
									buf.append(" "); 
								   break;
							// Values of ten or more characters are not cut; they just get one
							// trailing space.
							default: buf.append(matrix[row][col]);
									buf.append(" ");
									break;
							}
					}
					else { 
						// A null cell is shown as "null" padded to ten characters.
						buf.append("null      ");
					}
				}
				buf.append(""+Const.LF);
			} while (matrix[row++][0] != null);
			
			buf.append("+++++++++++++++++++++++++++++++++++++++++++"+Const.LF);
		}
		else {
			buf.append("+++++++++++++++++++++++++++++++++++++++++++++++++"+Const.LF);
			// A null matrix produces only a framed line naming it, with the same buffer append and
			// return as a real table.
			buf.append(matrixName+"=NULLLLLLLLLLLLLLLLLLLLLLLL"+Const.LF);
			buf.append("+++++++++++++++++++++++++++++++++++++++++++"+Const.LF);
		}
		loggBuff.append(buf);
		return buf.toString();
	}
}
