/*
 * Routes formatted byte buffers between the caller and the current filter, which is either an
 * AutoFilter or an InteractiveFilter. The constructor builds both filters over the same
 * readFormats, bciEnv and serverBuffer, and gives the interactive one rpgBuffer and the session as
 * well. addReadFormat lets the current filter choose the next one through the mode it returns.
 * write, read, writeControl and the dialog calls delegate to that filter. A caught BCIException is
 * recorded by setError instead of rethrown. bciFilter must be set, through setFilter or the public
 * field, before any delegating call.
 */
package mvx.os.bci;

import mvx.dsp.common.BLComm;
import mvx.dsp.common.GenericDSP;
import mvx.os.bci.filter.AutoFilter;
import mvx.os.bci.filter.BCIFilter;
import mvx.os.bci.filter.InteractiveFilter;
import mvx.os.bci.filter.MEFilter;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import mvx.util.MvxVector;

/**
 * The BCIBuffer handles the communication with the server.It has the filter BCIFiler
 */
public class BCIBuffer extends BLComm
{
	/**
	 * Stays -1 until setFilter records a mode, and clear puts it back to -1.
	 */
	private int filterType = -1;
	public static final int INTERACTIVE_FILTER = 1;
	public static final int AUTO_FILTER       = 3;		
	private MvxPool pool = null;
	private MvxVector serverBuffer = new MvxVector(5,5);
	private MvxVector rpgBuffer = new MvxVector(5,5);
	private MvxVector readFormats = new MvxVector(5,5);
	private BCISession bciSession;
	public  BCIFilter bciFilter;
	private AutoFilter autoFilter;
	private InteractiveFilter interactiveFilter;
	private BCIEnv bciEnv = new BCIEnv();

	public static final String version="$Revision: /main/DEV_12/SP_12.4.6/7 $";

	/**
	 * Both filters are created up front over shared vectors and environment, so switching between
	 * them keeps pending formats and server output.
	 */
	public BCIBuffer(BCISession bciSession){
		this.bciSession = bciSession;
		autoFilter = new AutoFilter( readFormats, bciEnv, serverBuffer );
		interactiveFilter = new InteractiveFilter( readFormats, bciEnv, serverBuffer, rpgBuffer, bciSession );
	}

	public int getClientVersion(){
		return 0;
	}
	public void init(MvxSession session){
		try {
			bciFilter.init(session);
		} catch (BCIException e) {
			setError( e );
		}
	}

	public void setDataHolder(BCIDataHolder dataHolder){
		bciEnv.setDataHolder(dataHolder);
	}

	/**
	 * The current filter takes the formats and returns the mode of the filter that should handle
	 * them, which setFilter then installs. On failure the error is logged and recorded, and the
	 * filter stays unchanged.
	 */
	public void addReadFormat(MvxString[] formats,char panel, String msg, String msgId, int errorLevl){
		try {
			setFilter(bciFilter.addReadFormats(formats,panel,msg, msgId, errorLevl));
		} catch (BCIException e) {
			KQLOG.E("BCI:error="+e);
			setError( e);
		}
	}

	/**
	 * Only 1 and 3 swap the filter. Any other mode, such as 2, leaves bciFilter as it was but is
	 * still stored as filterType.
	 */
	public void setFilter(int mode)
	{
		switch (mode)
		{
			case INTERACTIVE_FILTER:
				bciFilter = interactiveFilter;
				break;
			case AUTO_FILTER:
				bciFilter = autoFilter;
				break;
			default:
				break;
		}
		filterType = mode;
	}

	public String getFocusField(String defaultField){
		return defaultField;
	}

	public int getFilterType() {
		return filterType;
	}

	public BCIFilter getFilter(){
	    return bciFilter;
	}

	public void setMode(int mode) {
		bciEnv.setMode(mode);
	}

	public int getMode(){
	    return bciEnv.getMode();
	}

	/**
	 * Reads the leading alpha field of the buffer into an MvxString sized 8, decoding with the
	 * global GenericDSP.charMode, and right-trims it to give the format name passed to the filter.
	 */
	private String getFormatName(byte[] buffer){
	    MvxString format = new MvxString(8);
	    MvxRecord temp = new MvxRecord(buffer);
	    temp.setCharMode(GenericDSP.charMode);
	    temp.reset();
	    temp.getStringAlfa(format);
	    return format.toStringRTrim();
	}

	public void write(byte[] buffer)
	{
		// A null buffer does not reach the filter and sets mode 2, the same mode setError sets.
		if ( buffer == null )
			bciEnv.setMode(2);
		else
		{
			try
			{
				bciFilter.write(getFormatName(buffer),buffer);
			}
			catch ( BCIException error )
			{
				setError( error );
			}
		}
	}

	public void writeControl(byte[] buffer)
	{
		// A null buffer is not special-cased here and goes straight to getFormatName.
		bciFilter.writeControl(getFormatName(buffer),buffer);
	}

	public byte[] read(){
		try{
			// A null result means the read failed and the error has already been stored in bciEnv.
			return bciFilter.read();
		}catch(BCIException e){
			setError( e );
			return null;
		}
	}

	public void setError(BCIException e)
	{
		// The error is stored before the mode changes to 2, so getErrorMessage can report it once
		// the mode is seen.
		bciEnv.setError(e);
		bciEnv.setMode(2);
	}

	public void serverWrite(byte[] buffer){
		// Server output goes to rpgBuffer, the vector the interactive filter received at
		// construction.
		rpgBuffer.addElement(buffer);
	}
	
	public void serverFlush(){
	}

	public MvxVector serverRead() {
		// Returns null when nothing is pending. Otherwise it returns a clone and empties
		// serverBuffer, so a second call straight after returns null.
		if (serverBuffer.isEmpty()) {
			return null;
		} else {
			MvxVector returnValue = (MvxVector) serverBuffer.clone();
			serverBuffer.removeAllElements();
			return returnValue;
		}
	}

	public boolean startDialog(String messageId) {
		return bciFilter.startDialog(messageId);
	}

	public boolean advancedDialog() {
		return bciFilter.advancedDialog();
	}

	public boolean endDialog() {
		return bciFilter.endDialog();
	}

	public void startProgram() {
		bciSession.startProgram();
	}

	public void endProgram() {
		// The session is told before the filter.
		bciSession.endProgram();
		bciFilter.endProgram();
	}
	
	public void startSession() {
	}

	public void endSession()
	{
		bciSession.endSession();
	}

	void stop(){
	    // Package-private. clear sets the flag back to false.
	    bciEnv.bFinished = true;
	}

	public BCIProgram getReturnData(){
		return bciEnv.getDataHolder().getStartProgram();
	}

	public String getErrorMessage(){
		return bciEnv.getError();
	}

	public void setPool(MvxPool pool){
		this.pool = pool;
	}

	public MvxPool getPool(){
		return pool;
	}

	public void setPromptMode(boolean promptMode){
		bciFilter.setPromptMode(promptMode);
	}

	public boolean interactiveSubFile() {
		// True when the current filter is an MEFilter or the environment's interavtiveToEnd flag
		// is set.
		if ( (bciFilter instanceof MEFilter)
			 || bciEnv.interavtiveToEnd ) {
			return true;
		}
		else {
			return false;
		}
	}

	public void clear()
	{
		// Resets the environment, both filters and the shared vectors. bciFilter keeps pointing at
		// whichever filter was last chosen, and that filter is cleared here too.
		bciEnv.clear();
		autoFilter.clear();
		interactiveFilter.clear();
		filterType = -1;
		pool = null;
		bciEnv.bFinished=false;
		
		serverBuffer.removeAllElements();
		rpgBuffer.removeAllElements();
		readFormats.removeAllElements();
	}
	
	public void setSFLFormatName(String name)
	{
		bciFilter.setSFLFormatName(name);
	}

	public boolean isInteractiveToEnd() {
		return bciEnv.interactiveToEnd();
	}
}
