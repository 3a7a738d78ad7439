package mvx.os.wm;

import java.util.Map;

import mvx.util.MvxHashtable;

/**
 * A directory of named configuration parameters. A parameter is read from the bundle of a user
 * (the forms without a user read the SYUSR bundle) by its name, or by a path whose parts are
 * joined with '.', so {"runtime","log","path"} names "runtime.log.path". Every getter returns the
 * given default when the parameter is not set. The Silent forms write no message for a missing
 * parameter.
 */
public interface IMvxDirectory
{
	String getParameterString(String name, String defValue);
	String getParameterString(String user, String name, String defValue);
	String getParameterString(String[] path, String defValue);
	String getParameterString(String user, String[] path, String defValue);

	String getParameterStringSilent(String name, String defValue);
	String getParameterStringSilent(String user, String name, String defValue);
	String getParameterStringSilent(String[] path, String defValue);
	String getParameterStringSilent(String user, String[] path, String defValue);

	int getParameterInt(String name, int defValue);
	int getParameterInt(String user, String name, int defValue);
	int getParameterInt(String[] path, int defValue);
	int getParameterInt(String user, String[] path, int defValue);

	int getParameterIntSilent(String name, int defValue);
	int getParameterIntSilent(String user, String name, int defValue);
	int getParameterIntSilent(String[] path, int defValue);
	int getParameterIntSilent(String user, String[] path, int defValue);

	/**
	 * A list is stored as name.count plus name.0 to name.(count-1).
	 */
	String[] getParameterList(String name, String[] defValue);
	String[] getParameterList(String user, String name, String[] defValue);
	String[] getParameterList(String[] path, String[] defValue);
	String[] getParameterList(String user, String[] path, String[] defValue);

	String[] getParameterListSilent(String name, String[] defValue);
	String[] getParameterListSilent(String user, String name, String[] defValue);
	String[] getParameterListSilent(String[] path, String[] defValue);
	String[] getParameterListSilent(String user, String[] path, String[] defValue);

	/**
	 * The parameters read or set so far, by name.
	 */
	MvxHashtable getParameters();

	/**
	 * The parameters read or set so far, keyed "user:name".
	 */
	Map getTypedParameters();

	/**
	 * Adds an information parameter (version, process, system flags) to the directory.
	 */
	void setInfoParameter(String name, String value);

	/**
	 * Drops cached bundles, so the next read sees changed files.
	 */
	void clearCache();
}
