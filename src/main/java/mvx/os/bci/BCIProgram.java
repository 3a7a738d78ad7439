/*
 * Mirrors an MPDProgram as a tree: the constructor recursively wraps each entry of pg.Programs in
 * a child BCIProgram that links back to its parent. Each node tracks its place in the panel flow
 * with panelCounter, a 1-based index into pgm.Panels used by getActivePanel. It also keeps a
 * sequence of one character per panel, which getBCIMode and getPanel index. setData writes into
 * the panel last returned by getActivePanel. setError files errors into three lists by type bits,
 * and getError joins one category across the node and all its descendants.
 */
package mvx.os.bci;

import com.intentia.movex.mpd.common.MPDField;
import com.intentia.movex.mpd.common.MPDPanel;
import com.intentia.movex.mpd.common.MPDProgram;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxVector;

public class BCIProgram
{
   public static final int INTERACTIVE = 998;
   public static final int INTERACTIVE_ON_ERROR = 999;
   
   /**
    * 0 means no panel has been reached yet, so callers increment before calling getActivePanel.
    */
   private int panelCounter = 0;
   private int formatCounter = 0;
   /**
    * Null until setPanelSequence or the first getPanelSequence call fills it.
    */
   private char[] pseq;
   /**
    * Cached by getActivePanel. setData writes into it, so getActivePanel must have run first.
    */
   private MPDPanel activePanel = null;
   private String name = null;
   private MPDProgram pgm = null;
   private BCIProgram parent = null;
   /**
    * Stays null for a program without children, and getChildProgram and getError check for that.
    */
   private LinkedList programs = null;

   public BCIProgram( MPDProgram pg )
   {
      pgm = pg;
      name = pg.Name;
      if ( programs == null && pg.Programs.size() > 0 ) programs = new LinkedList();
      for ( int i = 0; i < pg.Programs.size(); i++ )
      {
        // Each child gets this node as parent through the second constructor, which runs the same
        // recursion for its own children.
        programs.add(new BCIProgram(this,(MPDProgram)pg.Programs.get(i) ));
      }
   }

   public BCIProgram(BCIProgram parent, MPDProgram pgm)
   {
      this(pgm);
      // The parent is set only after the whole subtree below has been built.
      this.parent = parent;
   }

   public MPDProgram getProgram()
   {
      return pgm;
   }
   public BCIProgram getChildProgram(String pgmName)
   {
   	if ( programs != null ) {
		for ( int i = 0; i < programs.size(); i++ ){
			// Names are compared in full, and the first matching child wins.
			if ( ((BCIProgram)programs.get(i)).name.equals(pgmName)) return (BCIProgram)programs.get(i);
		}
	}
	return null;
   }
   public BCIProgram getParent()
   {
   	return parent;
   }
   public String getName()
   {
      return name;
   }

   public MPDPanel getActivePanel()
   {
      // An out-of-range counter is logged, but the lookup still runs. A counter of 1 selects
      // Panels.get(0).
      if ( panelCounter <= 0 || panelCounter > pgm.Panels.size()){ 
      	  KQLOG.E("Error in BCI panelsequence! (counter="+panelCounter+")");
      }
      activePanel = (MPDPanel)pgm.Panels.get((panelCounter-1));
      return activePanel;
   }

   public int getBCIMode(int panelCount) {
       // Walks the panels with their index and records the Mode of each panel whose first
       // character equals pseq[panelCount], stopping at index panelCount. For panels A, B, A, pseq
       // {A,B,A} and panelCount 2: index 0 matches, index 1 does not, and index 2 matches and
       // stops, returning the third panel's mode. A panelCount at or past pseq's length returns
       // -1, and pseq must be non-null.
       ListIterator i = pgm.Panels.listIterator();
       MPDPanel p = null;
       int pMode = -1;
       int index = 0;
       while ( i.hasNext() ){
            p = ( MPDPanel ) i.next();
            if ( panelCount >= pseq.length ) break;
            if (  p.Name.charAt(0) == pseq[panelCount]){
                pMode = p.Mode;
                if ( index == panelCount ) break;
            }
            index++;
       }
       return pMode;
   }

   public String getFieldValue(String variable){
       return pgm.getFieldValue(variable);
   }


   public void setData( MvxHashtable table )
   {
      String fName = null;
      String fValue = null;
      Enumeration e = table.keys();
      // Every entry is copied, and keys and values must be Strings.
      while ( e.hasMoreElements() )
      {
        fName = (String)e.nextElement();
        fValue = (String)table.get(fName);
        activePanel.setFieldValue(fName,fValue);
      }
   }

   public boolean isReturnFormat(char panel)
   {
      ListIterator i = pgm.Panels.listIterator();
      MPDPanel p = null;
      while ( i.hasNext() )
      {
            p = ( MPDPanel ) i.next();
            // True when any panel's name starts with panel, wherever that panel sits in the list.
            if ( p.Name.charAt(0) == panel )
            {
               return true;
            }

      }
      return false;
   }

   public boolean isReturnFormat()
   {
      // A panel with at least one field counts as a return format.
      return ( getActivePanel().Fields.size() > 0 );
   }


   public boolean isReturnField(String fieldName )
   {
      ListIterator i = getActivePanel().Fields.listIterator();
      MPDField f = null;
      while ( i.hasNext() )
      {
            f = ( MPDField ) i.next();
            // An exact, case-sensitive match against the fields of the current panel only.
            if ( f.Name.equals( fieldName ) )
            {
               return true;
            }

      }
      return false;
   }


   public void setPanelSequence(char[] seq ){
      pseq = seq;
   }

    public char[] getPanelSequence(){
        // Built once from the first character of each panel name and cached. A later
        // setPanelSequence replaces it.
        if ( pseq != null )
          return pseq;

        char[] temp = new char[pgm.Panels.size()];
        int i = 0;
        for ( i = 0; i < pgm.Panels.size(); i++ )
        {
            temp[i] = ((MPDPanel)pgm.Panels.get(i)).Name.charAt(0);
        }
        pseq = new char[i];
        System.arraycopy(temp,0,pseq,0,i);
        return pseq;
    }

  public char getPanel(int i ){
    // Only a root program wraps an index past the end back to 0, so with three panels getPanel(3)
    // returns pseq[0]. Child programs index directly.
    if (  i>= pseq.length && parent == null ) i = 0;
    return pseq[i];
  }


  public int getPanelCounter()
  {
      return panelCounter;
  }

  public void resetPanelCounter()
  {
      panelCounter = 0;
  }

  public void incrementPanelCounter(){
     panelCounter++;
  }

  public void decrementPanelCounter(){
  	panelCounter--;
  }

  public int getFormatCounter()
  {
      return formatCounter;
  }

  public void resetFormatCounter()
  {
      formatCounter = 0;
  }

  public void incrementFormatCounter(){
        formatCounter++;
  }

	public char getPXFKEY(){
		// Maps the active panel's key name to a char code. Any other name falls back to 51, the
		// same code as F03, and PXFKey must not be null.
		String pxfkey = getActivePanel().PXFKey;
		if ( pxfkey.equals("ENTER")) return 241 ;
		if ( pxfkey.equals("ROLLU")) return 245 ;
		if ( pxfkey.equals("ROLLD")) return 244 ;
		if ( pxfkey.equals("HELP")) return 243 ;
		if ( pxfkey.equals("PRINT")) return 246 ;
		if ( pxfkey.equals("BSPACE")) return 248 ;
		if ( pxfkey.equals("CLEAR")) return 189 ;
		if ( pxfkey.equals("F01")) return 49 ;
		if ( pxfkey.equals("F02")) return 50 ;
		if ( pxfkey.equals("F03")) return 51 ;
		if ( pxfkey.equals("F04")) return 52 ;
		if ( pxfkey.equals("F05")) return 53 ;
		if ( pxfkey.equals("F06")) return 54 ;
		if ( pxfkey.equals("F07")) return 55 ;
		if ( pxfkey.equals("F08")) return 56 ;
		if ( pxfkey.equals("F09")) return 57 ;
		if ( pxfkey.equals("F10")) return 58 ;
		if ( pxfkey.equals("F11")) return 59 ;
		if ( pxfkey.equals("F12")) return 60 ;
		if ( pxfkey.equals("F13")) return 177 ;
		if ( pxfkey.equals("F14")) return 178 ;
		if ( pxfkey.equals("F15")) return 179 ;
		if ( pxfkey.equals("F16")) return 180 ;
		if ( pxfkey.equals("F17")) return 181 ;
		if ( pxfkey.equals("F18")) return 182 ;
		if ( pxfkey.equals("F19")) return 183 ;
		if ( pxfkey.equals("F20")) return 184 ;
		if ( pxfkey.equals("F21")) return 185 ;
		if ( pxfkey.equals("F22")) return 186 ;
		if ( pxfkey.equals("F23")) return 187 ;
		if ( pxfkey.equals("F24")) return 188 ;
		return 51;
	}

    // Errors of this program, by category; getError also collects those of the child programs.
    private MvxVector scriptErr = null;
    private MvxVector businessErr = null;
    private MvxVector unknownErr = null;
    
    /**
     * Only BCI_ERROR, BUSINESS_ERROR and UNKNOWN_ERROR select one of this node's lists, and other
     * types still collect the children's results. This node's own messages are joined with no
     * separator. Each non-empty child result is added after "; " when text precedes it. An empty
     * string means nothing was found in the whole subtree.
     */
    public String getError(int type)
    {
    	StringBuffer buff = null;
    	MvxVector err = null;
    	Enumeration e;
    	String errStr = null;
    	switch ( type ){
    		case BCIException.BCI_ERROR:
    			err = scriptErr;
    			break;
    		case BCIException.BUSINESS_ERROR:
    			err = businessErr;
    			break;
    		case BCIException.UNKNOWN_ERROR:
    			err = unknownErr;
    			break;
    	}
    	if ( err != null){
    		e = err.elements();
	    	while (e.hasMoreElements()){
	    		if (buff == null ) buff = new StringBuffer();
    			buff.append(((BCIException)e.nextElement()).getError());
    		}
    	}	
    	if ( programs != null ) {
    		for ( int i = 0; i < programs.size(); i++ ){
    	    	String errorS = ((BCIProgram)programs.get(i)).getError(type);
    	    	if ( !errorS.equals("")) {
    	    		if (buff == null ) 
    	    			buff = new StringBuffer();
    	    		else
    	    			buff.append("; ");
    				buff.append(errorS);
    			}
    		}
    	}
    	if ( buff == null ) 
    		errStr = ""; 
    	else
    		errStr = buff.toString();
    	
    	return errStr;
    }
        

    public void setError(BCIException error)
    {
    	// Bit tests decide the list. READ_ERROR (56) has bit 8 and goes to scriptErr, and a type
    	// with both bit 8 and bit 512 also lands there. UNKNOWN_ERROR (1024) has neither bit and
    	// goes to unknownErr.
    	if ( (error.getType() & BCIException.BCI_ERROR) != 0 ){
    		if ( scriptErr == null ) scriptErr = new MvxVector(5,5);
    		scriptErr.addElement(error);
    	} else if ( (error.getType() & BCIException.BUSINESS_ERROR) != 0 ) {
    		if ( businessErr == null ) businessErr = new MvxVector(5,5);
    		businessErr.addElement(error);
    	} else {
    		if ( unknownErr == null ) unknownErr = new MvxVector(5,5);
    		unknownErr.addElement(error);
    	}
    }
    
    
   public static String version="$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
