package mvx.bci;

import MvxAPI.MvxSockJ;

import com.intentia.movex.mpd.common.MPDMetaField;
import com.intentia.movex.mpd.common.MPDMetaPanel;
import com.intentia.movex.mpd.common.MPDMetaProgram;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxString;
import mvx.util.MvxStruct;
import mvx.util.MvxVector;

/**
 * Reads program, panel and field meta-data from MI over one socket, logging on lazily in each
 * query method.
 */
public class DSPMeta  
{
    
    public static final int GETMETADATA               = 4;
    public static final int GETALLPROGRAMS_DEPRECATED = 5;
    public static final int GETALLPROGRAMS            = 100;
    public static final int GET_VERSION               = 101;
    public static final int GET_MVX_VERSION           = 102;
	private String programName = null;
	private String user=null;
	private String pwd=null;
    
    /**
     * The program name is upper-cased and the credentials trimmed, so a null argument throws
     * NullPointerException. Address and port are re-read from the directory on every construction.
     */
    DSPMeta(String program, String user, String pwd) throws RuntimeException
    {
      programName = program.toUpperCase();
	  this.user = user.trim();
	  this.pwd = pwd.trim();  
      
      initParameters();
    }

    /**
     * Returns the program names found in the mvx/dsp/obj directories on the class path.
     */
    static public Vector getAllPrograms()
    {
        Vector table = new Vector();
        String[] names = null;
        String fileSep = java.io.File.separator;
        String pathSep = java.io.File.pathSeparator;

        StringTokenizer tok =
            new StringTokenizer(System.getProperty("java.class.path"), pathSep);		//$NON-NLS-1$
        
        while (tok.hasMoreElements()) {
            // Class path entries without this directory, such as jar files, give a null list and
            // are skipped.
            File dir = new File((String) tok.nextElement() + fileSep + "mvx" + fileSep + "dsp" + fileSep + "obj");
            names = dir.list();
            if (names != null) {                
                for (int i = 0; i < names.length; i++) {					
                    	// Keeps only the first six characters of each file name, so several files
                    	// can yield the same entry. A name shorter than six characters throws
                    	// StringIndexOutOfBoundsException.
                    	String tmp=names[i].substring(0,6);
                        table.addElement(tmp);
                    }
            }
        }
                
        return table;
    }
	
	
  /**
  * Retreives all meta-data for the program.
  * @return    'programInfo'
  */
  public MPDMetaProgram getProgramInfo() 
  { 
    MPDMetaProgram pgm = new MPDMetaProgram();

    pgm.Name = programName;
    String[] allPanels = getMIPanels(programName);
    if(allPanels == null)
        return null;

    MPDMetaField field = null;
    for(int i=0;i<allPanels.length;i++){ 
		
        MPDMetaPanel panel = new MPDMetaPanel();
        panel.Name=""+allPanels[i].charAt(0);
        MvxVector fieldsvec = getAllMIFieldsForRecordFormat(programName,allPanels[i].charAt(0));
        // Gets the description for all MvxFields
        MvxHashtable fieldTable = getDesc(fieldsvec);
        
        for(int j=0;j<fieldsvec.getNrOfObjects();j++) {

            field = (MPDMetaField)fieldsvec.get(j);
            // Description holds the six-character message id from GetFields until it is replaced
            // here by the text that getDesc returned for it.
            if(field.Description != null) {
                field.Description = (String)fieldTable.get(field.Description);
            }
            panel.Fields.add(field);
        }
        // Panels without fields are left out of the result.
        if(fieldsvec.getNrOfObjects()>0)
            pgm.Panels.add(panel);
    }	
    return pgm;
  }
  
  /**
  * Return a readble display type string.
  * @param c   display type code
  * @return    String DisplayType
  */
  private String getDisplayType(int c) 
  {
    switch ((int)c) 
    {
      case 0: return new String("INPUT"); //$NON-NLS-1$
      case 1: return new String("OUTPUT"); //$NON-NLS-1$
      case 2: return new String("BOTH"); //$NON-NLS-1$
      case 3: return new String("HIDDEN"); //$NON-NLS-1$
      case 4: return new String("PROTECTED"); //$NON-NLS-1$
      case 5: return new String("CONTROL"); //$NON-NLS-1$
    }
      // Unknown codes are still reported as text, e.g. 7 gives "UNKNOWN_7".
      return new String("UNKNOWN_" + c); //$NON-NLS-1$
  }
  
  /**
  * Return a readable data type string.
  * @param c   data type code
  * @return    String DataType
  */
  private String getDataType(int c) 
  {
    switch((int)c) 
    {
      case 0: return new String("CHAR"); //$NON-NLS-1$
      case 1: return new String("STRING"); //$NON-NLS-1$
      case 2: return new String("INT"); //$NON-NLS-1$
      case 3: return new String("LONG"); //$NON-NLS-1$
      case 4: return new String("DOUBLE"); //$NON-NLS-1$
    }
    return new String("UNKNOWN_" + c); //$NON-NLS-1$
  }  

	public boolean logonMI() {
    int useCrypt = 0;
    String cryptKey = ""; //$NON-NLS-1$
	// Connect to MI. 
		mSock.mvxSetup(p_addr,p_port,"MI-MWSF",useCrypt,cryptKey); //$NON-NLS-1$
		// A nonzero return code means the logon failed. Callers store the result in LOGGED_ON, so
		// a failed logon is retried on the next query.
		int rc=mSock.mvxInit(p_addr, user, pwd,"BCIDSPMI"); //$NON-NLS-1$
		if (rc!=0)
		{
			KQLOG.E(mSock.mvxGetLastError());
            return false;
		}

        return true;
	
	};

	long time = 0;
	boolean LOGGED_ON=false;
	
	/**
	*	Retreives all MI panel programs.
	*/
	public MvxVector getMIAllPrograms() {
		
		MvxVector vec = new MvxVector(10,10);
		
		if(!LOGGED_ON) LOGGED_ON=logonMI();
	
		if(LOGGED_ON)
		{
			// Connected to MI. 
			MSGCMD.moveLeft("GetAllPrograms"); //$NON-NLS-1$
			String r = mSock.mvxTrans(MSGSND.toString());
			MSGREC.clear();
			MSGREC.moveLeft(r);

			do	// while More transactions
			{	
				// Error handling, if null, means ERROR
				if(r==null)
				{
					KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}

				int getPos = 0;
                String pgm = null;
                    // Each reply record carries 15 program names of six characters, 90 characters
                    // in all. All 15 slots are read whatever the record holds.
                    for (int i=0;i<15;i++)
					    {
						pgm = MSGMSG.substring(getPos,getPos+6).toStringRTrim();
						getPos += 6;
						vec.addElement(pgm);						
                        }
				// Further records are read while the status field says REP.
				r = mSock.mvxRecv();
				MSGREC.clear();
				MSGREC.moveLeft(r);
			}
			while(MSGSTS.EQ("REP")); //$NON-NLS-1$

			return vec; //-- success
		}
		
		
		return null; //-- Could not log on.
	}
    
    /**
    *   Returns the version of a specified pgm
    */
    public String getVersion(String pgm)
    { String version = "";
      if(!LOGGED_ON) LOGGED_ON=logonMI();
    	
      if(LOGGED_ON)
      {
        MSGREC.clear();
        MSGSND.clear();
        MSGCMD.clear();
        MSGCMD.moveLeft("GetVersion"); //$NON-NLS-1$
        MSGPGM.moveLeft(pgm);
        String r = mSock.mvxTrans(MSGSND.toString());
    		if(r==null)
    			{	KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    				return null;
    			}
        
        MSGREC.moveLeft(r);
        version = MSGMSG.substring(0).toStringRTrim();
        return version;
      }
      return null;
    }
	

	/**
	*	Retreives the meta-data panels for the specified program
	*/
	public String[] getMIPanels(String pgm) {
		
		MvxVector vec = new MvxVector(10,10);

		if(!LOGGED_ON) LOGGED_ON=logonMI();
	
		if(LOGGED_ON)
		{	
			// Connected to MI. 
			// 1. Get all messages. 
			MSGREC.clear();
			MSGSND.clear();
			MSGCMD.clear();
			MSGCMD.moveLeft("GetAllPanels"); //$NON-NLS-1$
			MSGPGM.moveLeft(pgm);
			String r = mSock.mvxTrans(MSGSND.toString());
			if(r==null)
			{	KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}

			MSGREC.moveLeft(r);
			// The reply starts with a two-digit panel count followed by two-character entries.
			// Only the first letter of each entry is kept.
			int nrPanels = Integer.parseInt(MSGMSG.substring(0,2).toStringRTrim());

			int getPos = 2;
			char firstChar;
			char lastChar=' ';
			String panel = null; //$NON-NLS-1$
			for(int i=0;i<nrPanels;i++)				
			{				
				panel = ""+MSGMSG.substring(getPos,getPos+2).toStringRTrim().charAt(0); //$NON-NLS-1$
				getPos += 2;
		
				/* Get the first char from  the string */
				firstChar = panel.charAt(0);
								
				// Only letters A to Z name a record format.
				if((firstChar<'A')|(firstChar>'Z')) continue;
				
				// Skipping a repeat of the previous letter is a shortcut. The contains check below
				// still keeps the result to distinct letters in first-seen order, e.g. entries A1,
				// A2, B1, A3 give A and B.
				if(i>1 && lastChar==firstChar) continue;
				
				lastChar = firstChar;

				if(!vec.contains(firstChar+"")) //$NON-NLS-1$
				{
					vec.addElement(firstChar+""); //$NON-NLS-1$
				}
				
			}

			String [] panels = new String[vec.getNrOfObjects()];
			for ( int i = 0 ; i < vec.getNrOfObjects() ; i++)
				panels[i] = (String)vec.elementAt(i);
			return panels;
		}
		
		return null; //-- Could not log on. 
	}


	/**
	*	Retreives the field meta-data for one record format of the program.
	*/
	private MvxVector getAllMIFieldsForRecordFormat(String programName, char outputFormat)
	{
		//		Sends a GetFields-message to MI and reads one field per
		//		returned record while the status is REP.

		MvxVector vec = new MvxVector(10,10);

		if(!LOGGED_ON) LOGGED_ON=logonMI();
	
		if(LOGGED_ON)
		{
			// Connected to MI. 
			// 1. Get all messages. 

			MSGSND.clear();
			MSGREC.clear();
			MSGCMD.moveLeft("GetFields"); //$NON-NLS-1$
			MSGPGM.moveLeft(programName);
			MSGNUM.moveLeft(outputFormat);
			String r = mSock.mvxTrans(MSGSND.toString()); 
			do
			{	int getPos = 0;

				if(r==null)
				{
					KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
					// A failed reply returns the fields collected so far, while a failed logon
					// returns null.
					return vec;
				}

				MSGREC.moveLeft(r);
				// A record whose first two characters are blank ends the list.
				if((MSGMSG.substring(getPos,getPos+2).toString()).trim().equals("")) //$NON-NLS-1$
				break;	// No more data

				// 1. Get the number of fields (transmitted, but we dont use this one)
				int noOfFields = Integer.parseInt(MSGMSG.substring(getPos,getPos+2).toString().trim());	
				// Each record is 24 characters: count 2, name 6, message id 6, kind 2, data type
				// 2, length 6.
				getPos += 2;
				
				MPDMetaField field = new MPDMetaField();
				
				// 2. Get field info for the row
				field.Name = MSGMSG.substring(getPos,getPos+6).toString();
				getPos += 6;

				field.Description = MSGMSG.substring(getPos,getPos+6).toString();
				getPos += 6;

				field.Kind = Integer.parseInt(MSGMSG.substring(getPos,getPos+2).toString().trim());
				getPos += 2;

				field.DataType = Integer.parseInt(MSGMSG.substring(getPos,getPos+2).toString().trim());
				getPos += 2;

				field.Length = Integer.parseInt(MSGMSG.substring(getPos,getPos+6).toString().trim());
				getPos += 6;
				vec.addElement(field);

				MSGREC.clear();
				r = mSock.mvxRecv(); // Get next pack
				MSGREC.moveLeft(r);
			}while(MSGSTS.EQ("REP")); //$NON-NLS-1$
			
			return vec;
		}
		
		return null;
	}
	
	public MvxHashtable getDesc(MvxVector fields) 
  {
		if(!LOGGED_ON) LOGGED_ON=logonMI();
	
		if(LOGGED_ON)
    {
      MSGREC.clear();
      MSGCMD.moveLeft("GetDescription"); //$NON-NLS-1$
      MSGPGM.moveLeft("MVXCON"); //$NON-NLS-1$
      // Each id takes a 15-character slot in MSGFLD, the id followed by "CA". Fifty slots use 750
      // of the 976 characters, so ids go in batches of at most 50, e.g. 120 fields take three
      // transactions of 50, 50 and 20.
      int fieldLength = 15;
      int appendPos   = 0;
      int maxFields   = 50;
      MvxHashtable descs = new MvxHashtable();
      Enumeration enumFields = fields.elements();
      while(enumFields.hasMoreElements()) 
      {
        appendPos = 0;
        //Puts all msid's in a string
        int nrOfFields = 0;
        for(int i=0;i<maxFields && enumFields.hasMoreElements();i++) 
        {
          String mid = ((MPDMetaField)enumFields.nextElement()).Description;

          // Setting position to append string
          MSGFLD.setAppendPos(appendPos);
          nrOfFields++;
          
          MSGFLD.append(mid+"CA"); //$NON-NLS-1$
          appendPos += fieldLength;
        }
        //puts number of MSID's in struct
        MSGNUM.move(nrOfFields);
        //sends to dispatcher
        String r = mSock.mvxTrans(MSGSND.toString());
        // Error handling, if null, means ERROR
        if(r==null)
        {
          KQLOG.E("ERROR: " + mSock.mvxGetLastError() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
          return null;
        }

        MSGREC.moveLeft(r);
        //extracts the data from the return String
        int getPos = 0;
        String msid;
        String desc;
        for(int i=0;i<nrOfFields;i++) 
        {
          // The key is the six-character id at the start of the slot that was sent. The text comes
          // from the matching 15-character slot of MSGMSG.
          msid = MSGFLD.substring(getPos,getPos+6).toString();
          desc = MSGMSG.substring(getPos,getPos+fieldLength).toStringRTrim();
          getPos += fieldLength;
          descs.put(msid,desc);
        }
      }
      // An empty field vector gives an empty table without any transaction.
      return descs;
    }
	return null;
	}

	public void loggOffMI() {
	
		if(LOGGED_ON)
		{mSock.mvxClose();
		// Resetting the flag makes the next query log on again.
		LOGGED_ON=false;}
		
	}

    
    //
    // Connection defaults, replaced in initParameters().
    // 
    static int p_port = 6800;
    static String p_addr = "127.0.0.1"; //$NON-NLS-1$
    static final String pn_addr[] = { "boot", "supervisor", "addr" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String pn_port[] = { "boot", "batchdispatcher", "port" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static void initParameters() {        

        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        p_addr = mdir.getSupervisorAddress();
        p_port = mdir.getBatchDispatcherPort_MI();

    }
    
    // Socket and message structs used for the MI transactions
    private MvxSockJ mSock = new MvxSockJ();
    /**
     * The receive struct is split into overlapping views: MSGREC spans all 999 characters, MSGSTS
     * the first 13, MSGCDE the next 2 and MSGMSG the remaining 984. Moving a reply into MSGREC
     * fills them all.
     */
    private MvxStruct rMSGREC = new MvxStruct(999);	
    private MvxString MSGREC = rMSGREC.newString(0,999);
    private MvxString MSGSTS = rMSGREC.newString(0,13);	

    private MvxString MSGCDE = rMSGREC.newString(13,2);
    private MvxString MSGMSG = rMSGREC.newString(15,984);
 
   /**
    * Send layout: a 15-character command, a 6-character program at offset 15, a two-position
    * number at 21 and field data from 23 to the end, with MSGSND spanning the whole struct. Each
    * instance has its own structs and socket.
    */
   public	MvxStruct rMSGSND = new MvxStruct(999);
    public MvxString MSGSND = rMSGSND.newString(0,999);	
    public MvxString MSGCMD = rMSGSND.newString(0,15);	
    public MvxString MSGPGM = rMSGSND.newString(15,6);	
    public MvxString MSGNUM = rMSGSND.newInt(21,2);	
    public MvxString MSGFLD = rMSGSND.newString(23,976);
    
    public static String version = 
        "$Revision: /main/DEV_12/SP_12.4.6/13 $"; //$NON-NLS-1$
	
}
