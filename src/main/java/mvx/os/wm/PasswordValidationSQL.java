/*
 * Validates a password through DispatcherDBCommands.checkCryptPassword and audits the result, with
 * no domain on success. init needs no properties.
 */
package mvx.os.wm;

import java.util.Map;

import mvx.os.UserAudit;

/**
 * Implementation that validates passwords against the database.
 *
 */

final class PasswordValidationSQL implements IPasswordValidation{

	public static final String version =
	 "$Revision: /main/DEV_12/SP_12.4.6/4 $";

	
	public boolean validatePassword(String user, String password, String source) {
		boolean result = DispatcherDBCommands.checkCryptPassword( user, password);
		if (result) {
			UserAudit.authenticationSucceeded(user, null, source);
		} else {
			UserAudit.authenticationFailed(user, source);
		}
		return result;
	}

	public void init(Map propMap) {
 //nothing to do here
	}


}
