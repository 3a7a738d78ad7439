/*
 * Holds constant version strings and returns them through two static getters.
 */
package mvx.runtime;

public class Version {
	private final static String int_version = "200905 1.3.0 2009-03-26 (MF_90851)";
	private final static String mvxVersion = "N/A";

	public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/10 $";

	/**
	 * Returns int_version, not the revision text held in the public version field.
	 */
	public final static String getVersion() {
		return int_version;
	}

	public final static String getMvxVersion() {
		return mvxVersion;
	}
}
