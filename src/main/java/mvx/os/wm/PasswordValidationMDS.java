package mvx.os.wm;

import java.util.Map;

import mvx.util.KQLOG;

/**
 * Password validation using MDS server.
 */
final class PasswordValidationMDS implements IPasswordValidation
{
	/** Version string. */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

	/**
	 * @param user
	 * @param password
	 * @param source
	 */
	public boolean validatePassword(String user, String password, String source)
	{
		// Not implemented
		KQLOG.E( "MDS Authentication is not supported." );
		return false;
	}

	public void init(Map propMap)
	{
	}
}
