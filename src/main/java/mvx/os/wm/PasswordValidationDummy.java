/*
 * Accepts every user and password without checking, records a successful authentication audit and
 * always returns true; init ignores its map.
 */
package mvx.os.wm;

import java.util.Map;

import mvx.os.UserAudit;

final class PasswordValidationDummy implements IPasswordValidation
{
    public static final String version="$Revision: /main/DEV_12/SP_12.4.6/4 $"; 	

  	public boolean validatePassword(String user, String password, String source)
    {
      // Authentication audit
      UserAudit.authenticationSucceeded(user, null, source); 
      return true;      
    }

	public void init(Map propMap)
    {
    }
	
}
