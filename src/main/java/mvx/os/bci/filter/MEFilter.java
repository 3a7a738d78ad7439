/*
 * Abstract base for filters that run alongside a `BCISession` and hand that session to subclasses.
 * Subclasses supply reading, writing and format queuing. Control records are the one case handled
 * here: they go straight into the server buffer without any script processing.
 */
package mvx.os.bci.filter;

import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.os.bci.BCISession;
import mvx.runtime.MvxSession;
import mvx.util.MvxString;
import mvx.util.MvxVector;

public abstract class MEFilter extends BCIFilter {
	protected BCISession bciSession;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

public MEFilter(MvxVector readFormats, BCIEnv bciEnv,BCISession bciSession) {
	super(readFormats,bciEnv);
	this.bciSession=bciSession;
}
public abstract void        init( MvxSession mvxSession ) throws BCIException;
public abstract byte[]      read() throws BCIException;
public abstract void        write( String recordFormat, byte[] data ) throws BCIException;
/**
 * Appends control data as is, with no format lookup or field filling.
 */
public void                 writeControl( String recordFormat, byte[] data ) {
	serverBuffer.addElement(data);
	}
public abstract int         addReadFormats( MvxString[] formats,char panelOnScreen,String msgNbr,String msgId,int msgSev)throws BCIException;

public void clear(){
}
public abstract void endProgram();
}
