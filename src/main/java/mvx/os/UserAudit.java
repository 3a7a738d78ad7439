package mvx.os;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

/**
 * Wrapper class to expose our audit counts
 *
 */
public class UserAudit {
	
	/**
	 * AsyncCounter object of our own
	 */
	private static AsyncCounter asyncCounter;
	
	/**
	 * Flag to say user audits are recorded
	 */
	private static boolean enableUserAuditCount = false;
	
	/**
	 * Static method to record a successful authentication
	 */
	public static void authenticationSucceeded(String user, String possibleDomain, String source) {
		// The user is upper-cased, so counts do not depend on case. A null user throws
		// NullPointerException when counting is on.
		if (enableUserAuditCount)
			asyncCounter.countAuth(user.toUpperCase(), source, true);
	}
	
	/**
	 * Static method to record a failed authentication
	 */
	public static void authenticationFailed(String user, String source) {
		// asyncCounter is only set when counting is enabled, so the flag must be checked before
		// any use.
		if (enableUserAuditCount)
			asyncCounter.countAuth(user.toUpperCase(), source, false);
	}
	/**
	 * Static method to init object
	 */
	static { 
		// Use our directory shim to find the right config setting
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		// Use the appropriate shim
		enableUserAuditCount = mdir.getPersistentCountersCountUserAudit();
		// If we are indeed counting user audits in our async counter
		if (enableUserAuditCount)
			//create ref to our async counter
			asyncCounter = AsyncCounter.getInstance();
	}
	/**
	 * Version ID
	 */
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
