/*
 * An exception carrying a numeric type and an optional message id alongside the text. Every type
 * from BCI_ERROR to PGMJUMP_ERROR includes bit 8, so a bit test against BCI_ERROR, as
 * BCIProgram.setError does, groups them together. BUSINESS_ERROR and UNKNOWN_ERROR use separate
 * higher bits.
 */
package mvx.os.bci;

public class BCIException extends Exception
{
	public static final int FATAL_ERROR = 1;
	public static final int SCRIPT_SYNTAX = 3;
	public static final int INTERACTIVE_SOCKET = 5;
	public static final int BCI_ERROR        = 8;
	public static final int PANEL_ERROR        = 16+8;
	public static final int MULTIPLE_WARNING        = 32+8;
	public static final int READ_ERROR        = 48+8;
	public static final int WRITE_ERROR = 64 + 8;
	public static final int PXFKEY_ERROR = 80 + 8;
	public static final int PGMJUMP_ERROR = 96 + 8;
	public static final int UNKNOWN_ERROR = 1024;
	public static final int BUSINESS_ERROR = 512;

	private int type=-1;
	private String err=null;
	private String msgId = null;

	public BCIException(String err,int direction,int type, String msgId)
	{
		super(err);
		this.type = type;
		this.err = err;
		this.msgId = msgId;
	}

	public int getType()
	{
		return type;
	}

	public String getError()
	{
		// Null comes back only for type -1. With a message id the text gets it in parentheses, so
		// "Bad value" with id "X1" gives "Bad value (X1)".
		if (type == -1 )
		{
			return null;
		}

		if ( msgId == null ) 
		  return err;
			
	return err + " (" + msgId + ")";	
	}

	public String getFatalError(int fatalErrCode)
	{
		StringBuffer fatalError = new StringBuffer();
		// Only codes 3 and 5 have a text. 3 gives "Fatal:Script syntax error", and any other code
		// yields null.
		if ( fatalErrCode == SCRIPT_SYNTAX ) fatalError.append("Script syntax error");
		if ( fatalErrCode == INTERACTIVE_SOCKET ) fatalError.append("Socket connection to MovexExplorer failed");

		if ( fatalError.length()==0)
		{
			return null;
		}
	return "Fatal:" + fatalError.toString();
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
}
