/*
 * Checks a user's sign-on against the server named by the dir.logon.as400.server property through
 * the AS400 class, and records the outcome with UserAudit. init must run first, because it builds
 * the single AS400 object that validatePassword synchronizes on, so only one sign-on check runs on
 * it at a time. Any exception leaves the result false and is logged, and return codes 8 and 32 are
 * logged as a wrong password and an unknown user.
 */
package mvx.os.wm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import mvx.os.UserAudit;
import mvx.util.KQLOG;

final class PasswordValidationAS400 implements IPasswordValidation 
{
    public AS400            as400     = null;
    public String           IP        = "";
    
    /**
     * Every call ends in exactly one audit record: succeeded when validateSignon returned true,
     * and failed otherwise, including after any exception.
     */
    public boolean validatePassword(String user, String password, String source) 
    { 
      boolean result = false;
      
    	// Validate the signon request
			// Only one signon check per AS400 object at a time.

			synchronized( as400 )
			{
        try
        {
        	result = as400.validateSignon( user, password );
        }
        catch (AS400SecurityException securityExcp)
        {
          
             switch(securityExcp.getReturnCode())
             {
             case 8 :  //Incorrect Password
             	   KQLOG.E("Password incorrect for user " + user);
                 break;
             case 32 :   //User ID incorrect
                 KQLOG.E("User identity " + user + " incorrect");
             	   break;
             default:
             	   KQLOG.EX("",securityExcp);              	
             }
        }
        catch(UnknownHostException unknownExcp)
        {
        	KQLOG.E("The AS400 with IP=" + IP + " is unknown :"+unknownExcp.toString());
            
        }
        catch(IOException ioExcp)
        {
		      KQLOG.E("Could not make a connection to the AS400 with IP=" + IP + " :"+ioExcp.toString());
            
	      }
        catch(Throwable t)
	      {
          KQLOG.EX("Uncaught Exception during AS400 validations for user " + user, t);
	      }
      }
        
    	// Authentication audit
    	if (result)
    	  UserAudit.authenticationSucceeded(user, null, source); 
       	else
      	  UserAudit.authenticationFailed(user, source); 
       	
     	return result;     	
    }

    public void init(Map propMap)
    {
	    // IP is the host for the AS400 object, which is built with the database user and password,
	    // and it also appears in the connection error messages.
	    IP = (String)propMap.get("dir.logon.as400.server");
	    
	    //The as400 object is shared by all validations
    	as400    = new AS400(IP, (String)propMap.get("db.con.user"), (String)propMap.get("db.con.password") );
    	
    }
    	    
  public static String version="$Revision: /main/DEV_12/SP_12.4.6/7 $";       	    
}
