/*
 * Holds the context of one BCI run: program and flow names, company, division, language, user id,
 * and the ME port and address. It also keeps a tree of BCIProgram objects through two references:
 * startProgram, fixed by setPrograms, and activeProgram, a cursor that hasChild and moveToProgram
 * move between parents and children. getValue, isReturn and getBCIMode all read from the active
 * program, so the cursor must be positioned first. clear resets the context and the cursor but
 * keeps startProgram.
 */
package mvx.os.bci;

import mvx.util.KQLOG;

public class BCIDataHolder
{
	BCIProgram activeProgram;
	BCIProgram startProgram;

	private String programName;
	private String recordDescription;
	private String flowName;

	/**
	 * Defaults are fixed-width: three characters for company and division, two for language.
	 */
	private String cono="000";
	private String divi="   ";
	private String lang="  ";

	private String uid;

	/**
	 * -1 and null mean no ME connection, and getBCIMode then answers AUTO.
	 */
	private int portNr = -1;
	private String ip = null;

	public static final int AUTO = 0; 

	public void setProgramName(String programName) {
		this.programName = programName;
    }
    
	public void setFlowName(String flowName) {
    	this.flowName = flowName;
    }

	public String getProgramName(){
		return programName;
    }
	public String getFlowName(){
		return flowName;
    }

	public void setDescription(String desc){
	    recordDescription = desc;
	}

	public String getDescription(){
	    return recordDescription;
	}


    public void setCONO(String cono){
		// Left-pads with zeros to three characters, so "7" gives "007" and "12" gives "012".
		// Longer values are stored unchanged, and cono must not be null.
		if ( cono.length() < 3)  {
			String conoTemp = "";
			for ( int i = 0; i < (3-cono.length()); i++ ){
				conoTemp = conoTemp + "0";
			}
			cono = conoTemp + cono;
		}
        this.cono = cono;
    }

    public String getCONO(){
        return cono;
    }

    public void setDIVI(String divi){
			// Left-pads with spaces instead, so "A" becomes "  A".
			if ( divi.length() < 3)  {
			String diviTemp = "";
			for ( int i = 0; i < (3-divi.length()); i++ ){
				diviTemp = diviTemp + " ";
			}
			divi = diviTemp + divi;
		}

        this.divi = divi;
    }

    public String getDIVI(){
        return divi;
    }


    public void setLang(String lang){
        this.lang = lang;
    }

    public String getLang(){
        return lang;
    }

	public String getUID()
	{
		return uid;
	}
	public void setUID(String uid)
	{
		this.uid = uid;
	}

	public void setMEPort(int port)
	{
		portNr = port;
	}

	public int getMEPort()
	{
		return portNr;
	}

	public void setMEIP(String ip)
	{
		this.ip = ip;
	}

	public String getMEIP()
	{
		return ip;
	}
	
	public int getBCIMode(int panel) {
	    // The active program's mode is used only when both port and IP are set. Otherwise the
	    // result is AUTO (0).
	    if ( portNr >= 0 && ip != null )
	        return activeProgram.getBCIMode(panel);
	    else 
	        return AUTO;
	}		

	public void setBCIType(int type){
	}

	public boolean MEExists()
	{
		return true;
	}

	public void setPrograms(BCIProgram startProgram){
		// Both references start at the same root, and only activeProgram moves afterwards.
		this.startProgram = startProgram;
		activeProgram = startProgram;
	}

	public BCIProgram getStartProgram(){
		return startProgram;
	}
	public BCIProgram getActiveProgram(){
		return activeProgram;
	}

	public void setActiveProgram(BCIProgram program) {
		activeProgram = program;	
	}

	public boolean hasChild(String progName) {
		// Only the first six characters are compared, so progName needs at least six. Only direct
		// children are searched, and a match becomes the active program.
		progName = progName.substring(0,6);
		BCIProgram temp = activeProgram.getChildProgram(progName);
		if ( temp != null ) {
			activeProgram = temp;
			return true;
		}
		return false;
	}  

	/**
	 * Returns true if the program is the active one or could be made active
	 * (child, parent or a child of the parent).
	  */
	public boolean moveToProgram(String progName){
		progName = progName.substring(0,6);
		if ( progName.equals(activeProgram.getName())) return true;
	    BCIProgram temp = activeProgram.getChildProgram(progName);
		if ( temp != null ) {
			activeProgram = temp;
			return true;
		}
		// A program without a parent ends the search after its own children.
		temp = activeProgram.getParent();
		if ( temp == null ) return false;
		if ( progName.equals(temp.getName())) { 
			activeProgram = temp;
			return true;
		}
		// The parent's panel counter is raised before the sibling lookup and stays raised even
		// when no sibling matches.
		temp.incrementPanelCounter();
		temp = temp.getChildProgram(progName);
		if ( temp != null ) {
			activeProgram = temp;
			return true;
		}
		return false;
	}

	
	
	public String getValue(String program,String variable){
		program = program.substring(0,6);
		// A mismatch with the active program, or having no active program, is only logged (without
		// a log for MNS920). The value is still read from activeProgram.
		if ( activeProgram == null || !( activeProgram.getName().equals(program) )){
			if ( activeProgram != null) {
				if (!program.equals("MNS920")){
					KQLOG.E(" WRONG PROGRAM, use moveToProgram() to check if correct program, "+
					        "current program:"+activeProgram.getName()+", get value from program:"+program);
				}
			} else {
					KQLOG.E(" WRONG PROGRAM, use moveToProgram() to check if correct program, "+
					        "get value from program:"+program);
			}
		}
		return activeProgram.getFieldValue(variable);
	}

	public boolean isReturn(String panel){
		// Only the first character of panel counts. The result is true when any panel of the
		// active program has a name starting with it.
		return activeProgram.isReturnFormat(panel.charAt(0));
	}

	public void dump(){
	}

	public void clear(){
	    // startProgram is kept. cono becomes three spaces rather than its "000" default.
	    activeProgram = null;
	    programName = null;
		recordDescription = null;
		flowName = null;
		cono = "   ";
		divi = "   ";
		lang = "  ";
		portNr = -1;
		ip = null;
	}
	
	public static String version="$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
