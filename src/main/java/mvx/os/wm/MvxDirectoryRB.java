package mvx.os.wm;

import java.io.FileInputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;

import mvx.util.MvxHashtable;

/**
* An MvxDirectory implemented by resource bundle files.
* We adapt here from K4D to 4D needs. 
* Since resource bundles are the kind of parameters
*	that K4D needs to configure -->  Unknown # params
*	we do do so in a different way that CL, which is a immutable
*	set of parameters more readable to read form an ARC, the sysAdmin, etc.
*	So, here we will provide this handling and delegate the
*	CL handling to the CL class (we create it once instead of 
*	at each get param call
* Any resource bundle variable that has nothing to see with 
* CL parameters has to be read directly from memory by getBundle(name)
* If the RB name holds MOVEX CL parameters they may be accesed 
* by getXX().
*/
class MvxDirectoryRB extends MvxDirectoryShim
{
	MvxDirectoryShim refDir;
	
	MvxDirectoryRB(MvxDirectoryShim md)
	{
		refDir = md;
	}

	/**
	*	Gest local parameters from resource bundle
	*/
	public String [] getParameterList(String user, String inParameter, String [] defValue)
	{
		return getParameterList(user,inParameter,defValue,false);
	}
	
	/**
	 *	Get Parameter List
	 * @see MvxDirectoryShim#getParameterListSilent
	 */
	 public  String [] getParameterListSilent(String user, String inParameter, String [] defValue)
	 {
		return getParameterList(user,inParameter,defValue,true);
	 }

	/**
	 *	Get Parameter List
	 * @see MvxDirectoryShim#getParameterListSilent
	 */
	 private String [] getParameterList(String user, String inParameter, String [] defValue, boolean silent)
	 {
		/* When modifying be sure that there is no impact on the
		 * resource bundle parameter retrieval algorithm
		 * (We will end here only if in the RB is not present
		 */
		String [] refVal = refDir.getParameterList(user, inParameter, null);
		if (refVal != null)
			return refVal;

		try
		{
			/* KUDO: If rb changes there well be a deviation in the
	 		 * name processing of both methods
			 */
			ResourceBundle rb = getBundle("mvx.res." + user);
			int count = Integer.parseInt(rb.getString(inParameter+".count").trim());
			if (isUserCached(user))
				rbDir.put(user+":"+inParameter+".count", ""+count);
			if (count==0) return defValue;
			String [] value = new String[count];
			int j=0;
			for (int i=0; i<count; i++)
			{
				String s=null;
				try { s = rb.getString(inParameter+"."+i); }  catch(Exception ne) {/*missing entry!!!*/}
				if (s!=null) {value[j]=s.trim(); j++;
					if (isUserCached(user))
						rbDir.put(user+":"+inParameter+"."+i, value[j-1]);
				}
				else if (!silent)
					System.err.println("Property parameter list "+inParameter+" is corrupt! Missing entry "+i);
			}
			if (j!=count) {
				String np[] = new String[j];
				System.arraycopy(value, 0, np, 0, j);
				value = np;
			}
			return value;
		}
		catch (Exception e) {
			if (!silent)
				System.err.println("Parameter "+user+":"+inParameter+" not found, using default");
		}
		return defValue;
	}
	
    public String [] getParameterList(String inParameter, String [] defValue){
      return getParameterList(SysParms.getSYUSR(), inParameter, defValue);
	}
    public String [] getParameterListSilent(String inParameter, String [] defValue){
      return getParameterListSilent(SysParms.getSYUSR(), inParameter, defValue);
	}
	
	public String getParameterString(String user, String inParameter,
			String defValue)
	{
		return getParameterString(user, inParameter, defValue, false);
	}

	public String getParameterStringSilent(String user, String inParameter,
			String defValue)
	{
		return getParameterString(user, inParameter, defValue, true);
	}
    
	/**
	 * Private one
	 */
	private String getParameterString(String user, String inParameter,
			String defValue, boolean silent)
	{
	 /* When modifying be sure that there is no impact on the
			 * resource bundle parameter retrieval algorithm
			 */
			String refVal = refDir.getParameterString(SysParms.getSYUSR(),
					inParameter, null);
			if (refVal != null)
				return refVal;
			try {
				ResourceBundle rb = getBundle("mvx.res." + user);
				String sval = rb.getString(inParameter).trim();
				if (isUserCached(user))
					rbDir.put(user + ":" + inParameter, sval);
				return sval;
			}
			catch (Exception e) {
				if (!silent)
					System.err.println("Parameter " + user + ":" + inParameter
							+ " not found, default:" + defValue);
			}
			return defValue;
    }
    
	public String getParameterString(String inParameter, String defValue) {
		return getParameterString(SysParms.getSYUSR(),inParameter,defValue);
	}

	public String getParameterStringSilent(String inParameter, String defValue) {
		return getParameterStringSilent(SysParms.getSYUSR(),inParameter,defValue);
	}


	public int getParameterInt(String user, String inParameter, int defValue)
	{
		return getParameterInt(user, inParameter, defValue, false);
	}

	public int getParameterIntSilent(String user, String inParameter, int defValue)
	{
		return getParameterInt(user, inParameter, defValue, true);
	}
    
	/**
	 * Private one
	 */
	private int getParameterInt(String user, String inParameter, int defValue, boolean silent)
	{
		String  ret = getParameterString(user, inParameter,Integer.toString(defValue), silent);
		try {
    	    if ( ret == null ) {return defValue; }
            return Integer.parseInt(ret);
	    } catch (NumberFormatException nfe) {
		    System.err.println("Parameter "+user+":"+inParameter+" wrong integer format: "+ret +", Defaulted to :"+ defValue);
    		return defValue;
		}
	}
    
	public int getParameterInt(String inParameter, int defValue) {
		return getParameterInt(SysParms.getSYUSR(),inParameter,defValue);
	}

	public int getParameterIntSilent(String inParameter, int defValue) {
		return getParameterIntSilent(SysParms.getSYUSR(),inParameter,defValue);
	}

	public static void main(String [] Args)
	{
		IMvxDirectory md = new  MvxDirectoryRB(new  MvxDirectoryCL());
		String [] parm=  {"Runtime", "Supervisor", "port"};
		String [] parml= {"Boot", "Server", "port"};
		System.out.println("Param "+md.getParameterString(parm,"6500"));
		System.out.println("Param "+md.getParameterInt(parm,6500));
		
		String [] ret = md.getParameterList(parml,(String[])null);
		if (ret!=null) 
			for (int i=0; i < ret.length; i++) 
				System.out.println("Param["+i+"] "+ret[i]);
	}
	
	//typedParams====================================
	private static Hashtable rbDir = new Hashtable();
	
	public MvxHashtable getParameters()
	{
		MvxHashtable ret = new MvxHashtable(); 
		
		for (Enumeration en=rbDir.keys(); en.hasMoreElements();)
		{
			String key = (String)en.nextElement();
			String tKey = key;
			if (key.indexOf(':')>=0)
				tKey = key.substring(key.indexOf(':')+1); // Remove any prefix
			ret.put(tKey, rbDir.get(key));
		}
		MvxHashtable ref= refDir.getParameters();
		for (Enumeration en=ref.keys(); en.hasMoreElements();)
		{
			String key = (String)en.nextElement();
			ret.put(key, ref.get(key));
		}
		return ret;
	}
	
	/** 
	 *	Return the parameters on Map
	 * parameers are prefixed with their origin code
	 * * ie. SYUSR:<param value>
	 * Order follows the natural string order but:
	 * * Parameter with name MOVEX:*  goes going first
	 * * Putting parameters prefixed by numbers go last
	 */
	public Map getTypedParameters()
	{
		TreeMap ret = new  TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				if (!(o1 instanceof String && o2 instanceof String))
					return 0;
					
				String s1 = (String)o1;
				String s2 = (String)o2;
				String type1="";
				String type2="";
				if (s1.indexOf(':')>=0)
					type1 = s1.substring(0,s1.indexOf(':')); // Remove any prefix
				if (s2.indexOf(':')>=0)
					type2 = s2.substring(0,s2.indexOf(':')); // Remove any prefix

				// Put important parameters first
				if (type1.equals("MOVEX") && !type2.equals("MOVEX"))
					return -1;
				if (!type1.equals("MOVEX") && type2.equals("MOVEX"))
					return 1;
				int len = Math.min(s1.length(),s2.length());
				for (int i=0; i<len; i++)
				{
					//Move numbers to the end
					if (s1.charAt(i)>='0' && s1.charAt(i)<='9' && s2.charAt(i)>'9')
						return 1;
					if (s2.charAt(i)>='0' && s2.charAt(i)<='9' && s1.charAt(i)>'9')
						return -1;
					if (s1.charAt(i)<s2.charAt(i))
						return -1;
					if (s1.charAt(i)>s2.charAt(i))
						return 1;
				}
				// Shorter key first when one is a prefix of the other
				if (s1.length()<s2.length())
					return -1;
				if (s2.length()<s1.length())
					return 1;
				return 0;
			} //compare()
		});
		for (Enumeration en=rbDir.keys(); en.hasMoreElements();)
		{
			String key = (String)en.nextElement();
			ret.put(key, rbDir.get(key));
		}
		MvxHashtable ref= refDir.getParameters();
		String SYUSR = SysParms.getSYUSR();
		for (Enumeration en=ref.keys(); en.hasMoreElements();)
		{
			String key = (String)en.nextElement();
			ret.put(SYUSR+":"+key, ref.get(key));
		}
		return ret;
	}
	
	// RB Cache Handling-----------------------------------------------
	Hashtable bundleCache = new Hashtable();
	
	public synchronized void clearCache() {
		bundleCache.clear();
	}
	private boolean isUserCached( String user )
	{
		return true;// KUDO:change single-user into multiuser
	} 

	synchronized ResourceBundle getBundle (String name) {
	    if (bundleCache.containsKey(name))
				return (ResourceBundle)bundleCache.get(name);

			String fileName = SysInfo.findClassFile(name+".properties");
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileName);
				ResourceBundle rb = new PropertyResourceBundle(fis);
				bundleCache.put(name, rb);
				return rb;
			}
			catch (Exception e1) {}
			finally {
				if (fis != null)
					try { fis.close(); } catch (Exception e2) {}
			}
	    return null;
	}
	
	/**
	 * For information added to the Directory
	 */
	public void setInfoParameter(String name, String value)
	{
		refDir.setInfoParameter(name, value);
	}

  static public String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
	
}
