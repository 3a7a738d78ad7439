/*
 * Defines the common base for batch-side screen filters, which read records, write output and
 * queue read formats for a program. Subclasses supply the I/O. Beyond the shared clear step, the
 * base adds only a helper that stamps a function-key value into the PXFKEY field of a record.
 */
package mvx.os.bci.filter;

import mvx.dsp.common.GenericDSP;
import mvx.os.bci.BCIEnv;
import mvx.os.bci.BCIException;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

public abstract class BatchFilter extends BCIFilter {
	protected boolean subFilePositioning = true;
	char[] panelSequence = null;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

public BatchFilter(MvxVector readFormats, BCIEnv bciEnv) {
	super(readFormats,bciEnv);
}
public abstract void        init( MvxSession mvxSession ) throws BCIException;
public abstract byte[]      read() throws BCIException;
public abstract void        write( String recordFormat, byte[] data );
public abstract void        writeControl( String recordFormat, byte[] data );

public void setPromptMode(boolean promptMode) {
}
public void setSFLFormatName(String recFormat) {
}
public void endProgram() {
}
public abstract int addReadFormats(MvxString[] formats,char panel,String msgNbr, String msgId, int msgSev) throws BCIException;

/**
 * Walks the fields of record format `index` until the first one named PXFKEY, sets it to `pxfkey`
 * through the DSP and stops. If no field has that name, the record comes back trimmed but
 * otherwise untouched.
 */
public byte[] setPXFKEY(byte[] data,char pxfkey,int index){
	GenericDSP dsp=bciEnv.getDSP();	
	String name=null;   
	MvxRecord mvxRecord = new MvxRecord(data);
	mvxRecord.setCharMode(GenericDSP.charMode);	 
	int nrFields=dsp.getNrOfFieldsInRecFormat(index);
 	for(int i=0;i<nrFields;i++){
		int fidx = dsp.getFieldIndex( index, i );
		name=dsp.getFieldName( fidx );
		if(name.equals("PXFKEY")){
			KQLOG.C(128,"set PXFKEY='"+pxfkey+"'");
			dsp.setPXFKEY(mvxRecord,pxfkey,index,i);
			break;
		}
	}
   return mvxRecord.trim();   	
}

/**
 * Turns subfile positioning off before the shared clear runs, so a reused filter starts without
 * it.
 */
public void clear() {
	subFilePositioning=false;
	super.clear();
}

}
