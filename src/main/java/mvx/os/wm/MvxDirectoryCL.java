/*
 * Serves directory parameters from one static table that command-line arguments and
 * setInfoParameter fill and that every instance shares. String and list lookups answer only for
 * the SysParms.getSYUSR() user and return the default for any other user; int lookups always
 * return the default.
 */
package mvx.os.wm;

import java.util.Map;

import mvx.util.MvxHashtable;

public class MvxDirectoryCL extends MvxDirectoryShim {
	private static MvxHashtable clDir = new MvxHashtable();

	/**
	 * Drops the first two characters and splits at the first ':', so "-pmailer.sender:x" stores
	 * mailer.sender as x. The colon must be at index 2 or later, and the value may itself contain
	 * colons.
	 */
	public static boolean parseArg(String parameter) {
		int valp = parameter.indexOf(':');
		if (valp < 0) {
			System.out.println("Invalid parameter " + parameter);
			return false;
		}
		String name = parameter.substring(2, valp);
		String value = parameter.substring(valp + 1);
		clDir.put(name, value);
		return true;
	}

	public String[] getParameterListSilent(String user, String inParameter, String[] defValue) {
		return getParameterList(user,inParameter, defValue, true);
	}
	
	public String[] getParameterList(String user, String inParameter, String[] defValue) {
		return getParameterList(user,inParameter, defValue, false);
	}

	/**
	 * A list is stored as name.count plus entries name.0 through name.(count-1). Missing entries
	 * are skipped and the array shrinks, so count 3 with .1 absent gives two elements; a missing
	 * or non-numeric count throws and yields defValue.
	 */
	public String[] getParameterList(String user, String inParameter, String[] defValue, boolean silent) {
		if (!user.equals(SysParms.getSYUSR())) {
			return defValue;
		}
		try {
			int count = Integer.parseInt((String) clDir.get(inParameter + ".count"));
			String[] sa = new String[count];
			int b = 0;
			for (int i = 0; i < count; i++) {
				Object o = clDir.get(inParameter + "." + Integer.toString(i));
				if (o != null) {
					sa[b++] = (String) o;
				} else if (!silent) {
					System.err.println("Property parameter list " + inParameter + " is corrupt! Missing entry " + i);
				}
			}
			if (b != count) {
				String[] tmp = new String[b];
				System.arraycopy(sa, 0, tmp, 0, b);
				sa = tmp;
			}
			return sa;
		} catch (Exception ex) {
			return defValue;
		}
	}
	
	public String[] getParameterListSilent(String inParameter, String[] defValue) {
		return getParameterListSilent(SysParms.getSYUSR(),inParameter,defValue);
	}
	
	public String[] getParameterList(String inParameter, String[] defValue) {
		return getParameterList(SysParms.getSYUSR(),inParameter,defValue);
	}
	
	/**
	 * Silent string and int lookups print nothing in any case, so they return what the plain
	 * lookups return.
	 */
	public String getParameterStringSilent(String user, String inParameter, String defValue) {
		return getParameterString(user,inParameter, defValue);
	}
	
	public String getParameterString(String user, String inParameter, String defValue) {
		if (!user.equals(SysParms.getSYUSR())) {
			return defValue;
		}
		if (clDir.containsKey(inParameter)) {
			return (String) clDir.get(inParameter);
		}
		return defValue;
	}

	public String getParameterStringSilent(String inParameter, String defValue) {
		return getParameterString(inParameter,defValue);
	}
	
	public String getParameterString(String inParameter, String defValue) {
		return getParameterString(SysParms.getSYUSR(),inParameter,defValue);
	}

	public int getParameterIntSilent(String user, String inParameter, int defValue) {
		return getParameterInt(user,inParameter, defValue);
	}	
	
	/**
	 * Both int lookups return the default without reading the table.
	 */
	public int getParameterInt(String user, String inParameter, int defValue) {
		return defValue;
	}

	public int getParameterIntSilent(String inParameter, int defValue) {
		return getParameterInt(inParameter,defValue);
	}
	
	public int getParameterInt(String inParameter, int defValue) {
		return defValue;
	}

	/**
	 * Returns the static table itself, so changes made through it reach every instance.
	 */
	public MvxHashtable getParameters() {
		return clDir;
	}

	public Map getTypedParameters() {
		return null;
	}

	public void clearCache() {		
	};

	public void setInfoParameter(String name, String value) {
		clDir.put(name,value);
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
}
