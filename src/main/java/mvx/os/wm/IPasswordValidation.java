package mvx.os.wm;

import java.util.Map;

/**
 * A way to check a user's password (dummy, AS/400, SQL, NT domain, LDAP, MDS, LDAPv2). The
 * implementation is built by class name, then given its settings by init().
 */
public interface IPasswordValidation
{
	/**
	 * @param source who asks, e.g. "MovexBE", for the audit
	 * @return true when the password is right
	 */
	boolean validatePassword(String user, String password, String source);

	/**
	 * @param propMap the settings, keyed by directory parameter name
	 */
	void init(Map propMap);
}
