/*
 * Drives a scripted program through its panels while a user is watching. Records come from the
 * program side through `read`, and screens go out through `write` to the server buffer.
 * `addReadFormats` decides for each panel whether control stays interactive (1) or goes to batch
 * (3). Shared state in `bciEnv` ties the methods together. The panel counter is advanced or
 * stepped back by `addReadFormats`, `setPromptMode` and `onlyAllowScriptPXFKEY`. The format
 * counter follows `readFormats`, which `addReadFormats` fills and `read` drains from the head.
 */
package mvx.os.bci.filter;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.os.bci.BCIProgram;
import mvx.os.bci.BCISession;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

public class InteractiveFilter extends MEFilter {
	/**
	 * Queue that `read` takes its records from; it is filled while `bciSession` runs.
	 */
	private MvxVector rpgBuffer;
	private boolean promptMode=false;
	/**
	 * Kept by `init` so `addReadFormats` can start the program later when `init` returned early.
	 */
	private MvxSession nextPgmSession=null;

public InteractiveFilter(MvxVector readFormats,BCIEnv bciEnv,MvxVector serverBuffer,MvxVector rpgBuffer,BCISession bciSession){
	super(readFormats,bciEnv,bciSession);
	this.serverBuffer=serverBuffer;
	this.rpgBuffer=rpgBuffer;
}
/**
 * Leaving prompt mode steps the panel counter back one, so the next panel check uses the same
 * scripted panel again.
 */
public void setPromptMode(boolean mode){
	if (!mode){
		bciEnv.decrementPanelCounter();
	}
	KQLOG.C(128,"interactive - set prompt mode = "+mode+" panelCounter="+bciEnv.getPanelCounter());
	promptMode=mode;
}
/**
 * Does real setup only when the running program is the one the script names; otherwise it just
 * remembers the session. Setup marks the first scripted panel with "I" in PICC and "BCI" in FPNM,
 * then replaces the program list with this one program.
 */
public void init(MvxSession mvxSession) throws BCIException {
	nextPgmSession=mvxSession;
	if (!MvxSession.getCurrentPgmName().equals(bciEnv.getDataHolder().getProgramName())){
		return;
	}
	newProgram(mvxSession);
	
	bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());

	bciEnv.getProgramInstance().LDAZZ.PICC.moveLeftPad(bciEnv.getPanel(0)+"I");
	bciEnv.getProgramInstance().LDAZZ.FPNM.moveLeftPad("BCI");
	KQLOG.C(128,"mvx.os.bci.InteractiveFilter.init()-Setting panelSequence='"+new String(bciEnv.getPanelSequence())+"'");	
	
	bciEnv.removeAllPrograms();
	bciEnv.addProgram();	
	if (bciEnv.getProgramInstance()!=null&&bciEnv.getProgramInstance().LDAZZ!=null){
		KQLOG.C(128,"LDAZZ.PICC="+bciEnv.getProgramInstance().LDAZZ.PICC);
	}	
}
/**
 * Prompt mode or interactive-to-end returns 1 at once, so no formats are queued and no panel
 * checks run.
 */
public int addReadFormats(MvxString[] formats,char panel,String msgNbr,String msgId, int msgSev) throws BCIException {		
	KQLOG.C(128,"mvx.os.bci.InteractiveFilter.addReadFormats "+bciEnv.getProgramName());
	// 1 = interactive, 3 = batch
	int go2Mode=1;	
	if (promptMode||bciEnv.interactiveToEnd()){
		KQLOG.C(128,"mvx.os.bci.InteractiveFilter.addReadFormats - prompting");
		return 1;
	}	
	KQLOG.C(128,"mvx.os.bci.InteractiveFilter.addReadFormats - panel="+panel);
		// The first panel of a program not yet added starts it here with the session saved by
		// `init`. MNS920 without a message number is rejected.
		if (!bciEnv.isProgramAdded()&&!promptMode){
			bciEnv.incrementPanelCounter();
	if (MvxSession.getCurrentPgmName().equals("MNS920")&&msgNbr.equals("")){
		throw new BCIException(FNDMessage.FND0075(),8,1024,null);
	}
	newProgram(nextPgmSession);
	bciEnv.setPanelSequence(bciEnv.getDataHolder().getActiveProgram().getPanelSequence());
	bciEnv.addProgram();			
	}						
	// Formats are copied up to the first blank entry. The panel counter does not change inside the
	// loop, so every format gets the same mode: 1 switches to interactive-to-end, 998 leaves the
	// result alone, and any other value sends control to batch (3).
	for (int i=0;i<formats.length;i++){
		if (formats[i].isBlank()){
			break;
		}			
		String format=formats[i].toStringRTrim();
			if (bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter())==1){
				bciEnv.setInteractiveToEnd();	
			}else if (bciEnv.getDataHolder().getBCIMode(bciEnv.getPanelCounter())!=998){
				go2Mode=3;
			}
		KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - "+format+" go to "+((go2Mode==3)?"BATCH":"INTERACTIVE"));				
		readFormats.addElement(format);
	}
	if (!promptMode){
	  	bciEnv.resetFormatCounter();		
			// message severity: 0 = error, 1 = warning, 2 = info
			if (programEnd()&&evaluateMessage(msgNbr,msgId,msgSev)==2){
				BCIProgram parent=bciEnv.getDataHolder().getActiveProgram().getParent();				
				if (parent==null){
					bciEnv.setMode(3);
					bciEnv.restoreCSYSTR();
					KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - script finished (panel="+panel+")\n"+bciEnv.getDataHolder().getStartProgram().toString());
					return go2Mode;
				}else {
					bciEnv.getDataHolder().setActiveProgram(parent);	
					KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - panelsequence finished move to preivious program (panel="+panel+")\n"+bciEnv.getDataHolder().getStartProgram().toString());	
				}			
			}
		// Stepping back first lets `correctPanel` compare against the earlier panel the user
		// returned to.
		if (previuosPanel(panel)){
			bciEnv.decrementPanelCounter();
		}
		
		if (!correctPanel(panel)){			
			throw new BCIException(FNDMessage.FND0076(panel,bciEnv.getPanel(bciEnv.getPanelCounter())),8,24,null);			
		}	
		// Errors and warnings force interactive mode so the user sees the message. For example, a
		// warning after a batch decision returns 1. Severities 0, 1 and 2 all advance the panel
		// counter; any other value leaves it alone.
		switch(evaluateMessage(msgNbr,msgId,msgSev)){
			case 0:
				KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - ERROR:"+msgNbr);
				go2Mode=1;
				bciEnv.incrementPanelCounter();
				
				break;
			case 1:
				KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - WARNING:"+msgNbr);			
				go2Mode=1;
				bciEnv.incrementPanelCounter();
				break;
			case 2:
				bciEnv.incrementPanelCounter();				
				break;			
		}
	}		
	KQLOG.C(128,"mvx.os.bc.InteractivFilter.addReadFormats - go to "+((go2Mode==0)?"BATCH":"INTERACTIVE"));	
	return go2Mode;
}		

/**
 * Returns null only when the session has finished with nothing buffered. Each call consumes the
 * head of `readFormats` when there is one and counts it in the format counter.
 */
public byte[] read() {
	KQLOG.C(128,"mvx.os.bc.InteractivFilter.read - panelCounter="+bciEnv.getPanelCounter());
	byte[] arr=null;
	String format=null;	
	if (!rpgBuffer.isEmpty()){
		arr=(byte[])rpgBuffer.firstElement();
		if (!promptMode&&!bciEnv.interactiveToEnd()){
			format=(String) readFormats.elementAt(0);
			if (format!=null){	
				// The record format name starts after the first six characters, so "ABCDEFGH12"
				// gives "GH12".
				String subfile=format.substring(6);
				onlyAllowScriptPXFKEY(arr,subfile);
				KQLOG.C(128,"mvx.os.bci.InteractiveFilter.read - read format from client: "+format);
			}
		}
	}else { // run the session until data arrives in the rpg buffer
		// Runs the session step by step until the program side buffers a record or the environment
		// reports it is finished.
		while(!bciEnv.bFinished&&rpgBuffer.isEmpty()){
			bciSession.run();
		}
		if (bciEnv.bFinished){	
			KQLOG.C(128,"INTER.AREAD PANELCOUNTER="+bciEnv.getPanelCounter()+" format:"+format);
			return null;
		}	
		arr=(byte[])rpgBuffer.firstElement();
		if (!promptMode&&!bciEnv.interactiveToEnd()){
			format=(String) readFormats.elementAt(0);
			if (format!=null){	
				String subfile=format.substring(6);
				KQLOG.C(128,KQLOG.toHex(arr));
				onlyAllowScriptPXFKEY(arr,subfile);
				KQLOG.C(128,"mvx.os.bci.InteractiveFilter.read - read format from client: "+format);
			}
		}
	}
	if (!readFormats.isEmpty()){	
		bciEnv.incrementFormatCounter();
		readFormats.removeElementAt(0);
	}	
	return arr;
  }

/**
 * ICFCMD formats and prompt mode skip script filling; everything else gets script values before it
 * is queued.
 */
public void write(String format,byte[] arr) throws BCIException {
	if (!format.startsWith("ICFCMD")&&!promptMode){		
		modifyFormat(format,arr);
	}		
	KQLOG.C(128,"mvx.os.bci.InteractiveFilter.write()- format to send:"+format);
 	serverBuffer.addElement(arr);		
}
public void setSFLFormatName(String format){
}
public void endProgram(){
	
}
/**
 * Only the first PXFKEY field is examined. The script's own key and '4' (prompt) pass unchanged.
 * '3' switches the environment to batch so the program finishes. Any other key is replaced with
 * '5'. With no PXFKEY field, the record is returned trimmed.
 */
public byte[] onlyAllowScriptPXFKEY( byte[] servBuf,String subfile){
	String  name=null;
	MvxRecord mvxRecord = new MvxRecord( servBuf );
	mvxRecord.setCharMode( GenericDSP.charMode );
	GenericDSP dsp=bciEnv.getDSP();		
	int index = dsp.getRecFormatIndex( subfile );
   	int nrFields=dsp.getNrOfFieldsInRecFormat(index);
 	for(int i=0;i<nrFields;i++){
		int fidx = dsp.getFieldIndex( index, i );
		name=dsp.getFieldName( fidx );
		if(!name.equals("PXFKEY")){
			continue;
		}
		char pxfkey=dsp.getPXFKEY(mvxRecord,index,i);
		KQLOG.C(128,"******PXFKEY panelCounter="+bciEnv.getDataHolder().getActiveProgram().getPanelCounter()+" panel="+bciEnv.getDataHolder().getActiveProgram().getPanelSequence().length);
		char ch=bciEnv.getDataHolder().getActiveProgram().getPXFKEY();
		
		if (pxfkey==ch){
			KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - PXFKEY as in script.");				
			return servBuf;
		}
		if (pxfkey=='4'){
			KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - PXFKEY=PROMPT");				
			return servBuf;
		}
		if	(pxfkey=='<'){
			// filter type 1 = interactive
			if(bciEnv.getFilterType(bciEnv.getPanelCounter()-2)==1){
				KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - Panel "+bciEnv.getPanel(bciEnv.getPanelCounter()-2)+" should run INTERACTIVE");	
				KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - BACK...");
				bciEnv.decrementPanelCounter();
				bciEnv.decrementPanelCounter();					
				return servBuf;
			}else{
				KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - Panel "+bciEnv.getPanel(bciEnv.getPanelCounter()-2)+" should run in BATCH");
				KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - REFRESH...");				
				dsp.setPXFKEY( mvxRecord,'5',index,i  );				
				bciEnv.decrementPanelCounter();
			}			
		}
		else if(pxfkey=='3'){
			KQLOG.C(128,"mvx.os.bci.InteractiveFilter.onlyAllowScriptPXFKEY - FINISH...");
//			set BCI to batch mode to finish current program
			bciEnv.setMode(3);
			dsp.setPXFKEY( mvxRecord,pxfkey,index,i  );
		}else{
			dsp.setPXFKEY( mvxRecord,'5',index,i  );			
			
		}			
		break;	
	}
	return mvxRecord.trim();
}
/**
 * Fills a record with script values only when a DSP exists and the active script program is the
 * environment's program; a null record then raises FND0077.
 */
public void modifyFormat(String format,byte[] arr) throws BCIException {
	KQLOG.C(128,"mvx.os.bci.InteractiveFilter.modifyFormat - "+format);
	GenericDSP dsp=bciEnv.getDSP();
	if (dsp==null){
		return;
	}	
	BCIProgram bciProgram;
	String value;
	MvxRecord mvxRecord = null;
	String name=null;
	String subfile=format.substring(6);
	int index = dsp.getRecFormatIndex( subfile );
	dsp.getSubFileExt(subfile);
	String program=bciEnv.getProgramName();
	bciProgram = bciEnv.getDataHolder().getActiveProgram();
	if (bciProgram==null||!bciProgram.getName().equals(program)){
		return;
	}
	if (arr==null){
		throw new BCIException(FNDMessage.FND0077(format),8,72,null);
	}
	mvxRecord = new MvxRecord( arr );
	mvxRecord.setCharMode( GenericDSP.charMode );	
	KQLOG.C(128,"mvx.os.bci.InteractiveFilter.modifyFormat - Found '"+format+"' with length="+arr.length);
	int nrFields=dsp.getNrOfFieldsInRecFormat(index);
 	// Each field name is filled at most once while it stays in `initValues`, so later writes of
 	// the same field keep the user's input.
 	for(int i=0;i<nrFields;i++){
		// only display field types 2 and 0 are filled from the script
		if (dsp.getDisplayFieldType(index,i)!=2&&
			dsp.getDisplayFieldType(index,i)!=0){
			continue;
		}
		int type=dsp.getJavaDataType( index, i );
		int fidx = dsp.getFieldIndex( index, i );
		name=dsp.getFieldName( fidx );
		int len=dsp.getLength(fidx);
		value=bciEnv.getDataHolder().getValue(program,name);
		KQLOG.C(128,"mvx.os.bci.InteractiveFilter.modifyFormat - "+name+"="+value);
		if (value==null||initValues.contains(name)){
			continue;
		}
		initValues.put(name,name);
		switch (type){
			case 0: // char
				// An empty script value becomes a blank char, and an empty value for an int, long
				// or double field becomes zero. A non-numeric value makes the parse throw
				// NumberFormatException.
				if (value.length()!=0){
					dsp.set(mvxRecord,value.charAt(0),index,i);		
				}else{
					dsp.set(mvxRecord,' ',index,i);		
				}
				break;
			case 1: // MvxString
					// The value is placed left-aligned in a string of the field's length.
					MvxString mvxStr = new MvxString( len );						
					mvxStr.moveLeftPad( value );		
					dsp.set(mvxRecord,mvxStr,index,i);		
					break;
			case 2: // int
				if (value.length()!=0){
					dsp.set(mvxRecord,Integer.parseInt(value),index,i);			
				}else{
					dsp.set(mvxRecord,0,index,i);			
				}
				break;
			case 3: // long
				if (value.length()!=0){
					dsp.set(mvxRecord,Long.parseLong(value),index,i);			
				}else{
					dsp.set(mvxRecord,0.0d,index,i);			
				}				
				break;
			case 4: // double
				if (value.length()!=0){
					dsp.set(mvxRecord,((Double)Double.valueOf(value)).doubleValue(),index,i);
				}else{
					dsp.set(mvxRecord,0d,index,i);										
				}				
				break;			
		}
	}
}
public void clear() {
	super.clear();
}
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
