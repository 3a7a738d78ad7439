/*
 * Keeps the process-wide directory objects and lazily chooses how passwords are checked.
 * validatePassword triggers setPasswordValidation on first use, which reads the validation type
 * from a supervisor connection when MvxSupervisor.getLocal() is null, or from SysParms otherwise.
 * It then loads the matching class by reflection, passes it settings read from the boot directory
 * and publishes it in pswValid. Only after that does it set the volatile flag, so later calls skip
 * the synchronized setup.
 */
package mvx.os.wm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
*	Directory provider singleton,
* Provides the default directory used.
* Allows to change runtime parameters
* TODO: All local CL getXX methods should be local to this provider,
*/
public class MvxDirectoryProvider
{
	/**
	 * The boot directory is an MvxDirectoryRB around an MvxDirectoryCL, so each lookup asks the CL
	 * layer first and falls back to resource bundles only when that returns null.
	 */
	static MvxDirectoryShim  idirBoot    = new MvxDirectoryRB(new MvxDirectoryCL());
	/**
	 * Starts as the very same object as idirBoot, so getDirectory(BOOT) and getDirectory(RUNTIME)
	 * return one instance until this field is reassigned.
	 */
	static MvxDirectoryShim  idirRuntime = idirBoot;

	/**
	*	Set password validation types 
	*/
	public static final int DUMMY_PSW_VALIDATION    = 0;
	/**
	 * Each type value is also an index into validationClasses, so the array order must match these
	 * numbers; MDS_PSW_VALIDATION = 5 picks the sixth entry, PasswordValidationMDS.
	 */
	public static final int AS400_PSW_VALIDATION    = 1;
	public static final int SQL_PSW_VALIDATION      = 2;
	public static final int NT_PSW_VALIDATION       = 3;
	public static final int LDAP_PSW_VALIDATION     = 4;
	public static final int MDS_PSW_VALIDATION      = 5;
	public static final int LDAPv2_PSW_VALIDATION   = 6;
	
	/**
	*	The classes for each kind of password validation
	*/
	public static final String[] validationClasses = {	"mvx.os.wm.PasswordValidationDummy",
														"mvx.os.wm.PasswordValidationAS400",
														"mvx.os.wm.PasswordValidationSQL",
														"mvx.os.wm.PasswordValidationNT",
														"mvx.os.wm.PasswordValidationLDAP",
														"mvx.os.wm.PasswordValidationMDS",
														"mvx.os.wm.PasswordValidationLDAPv2"
													 };

	/**
	 * Read without a lock on the fast path; being volatile, its write after pswValid is assigned
	 * makes that assignment visible to threads that see true.
	 */
	private static volatile boolean initPSWValidType=false;

	
    /**
     * These strings are the keys of the map handed to each validator's init, paired with the value
     * read from idirBoot for that setting.
     */
    final static String AS400user            ="db.con.user";
    final static String AS400password        ="db.con.password";
    final static String AS400Server          ="dir.logon.as400.server";
    final static String NTDomain1            ="dir.logon.nt.domainController1";
    final static String NTDomain2            ="dir.logon.nt.domainController2";
    final static String LDAPServer1          = "dir.logon.ldap.server";
    final static String LDAPServer2          = "dir.logon.ldap.server2";
    final static String LDAPPort             = "dir.logon.ldap.port";
    final static String LDAPTop              = "dir.logon.ldap.top";
    final static String LDAPPrefix           = "dir.logon.ldap.prefix";
    final static String LDAPSuffix           = "dir.logon.ldap.suffix";
    /**
     * Both suffix spellings are filled: LDAPSuffix from getLogonLdapSuffix and this key from
     * getLogonLdapSufix.
     */
    final static String LDAPOldSuffix        = "dir.logon.ldap.sufix";
    final static String LDAPAcceptBlankPassword = "dir.logon.ldap.acceptBlankPassword";
    final static String LDAPv2Queries        = "dir.logon.ldapv2.queries";
    final static String LDAPv2BindUsers       = "dir.logon.ldapv2.bindusers";
    final static String LDAPv2BindPasswords   = "dir.logon.ldapv2.bindpasswords";
    
    final static String AuthConcept          = "fnd.UserAuthentication";

	
	/**
	 * Stays null until setPasswordValidation completes; validatePassword only dereferences it once
	 * initPSWValidType is true.
	 */
	static IPasswordValidation pswValid= null;	
	
	/**
	 * One shared instance, used both for DUMMY_PSW_VALIDATION and as the fallback for unknown
	 * types.
	 */
	static IPasswordValidation dummyValid = new PasswordValidationDummy();
	
	/** Indicate boot phase CL Parameter provider
	  */
	public static final int BOOT=0;
	
	/** Indicate Runtime phase CL Parameter provider
	  */
	public static final int RUNTIME=1;
		
	public static  final String version = "$Revision: /main/DEV_12/SP_12.4.6/14 $";
		

	
	/** 
	  *	@param which Provider to get (Boot or Runtime)
	  * @return The directory desired by which parameter
	  */
	public static IMvxDirectory getDirectory(int which)
	{
		// Any value other than BOOT (0) or RUNTIME (1), for example 2, falls through to return
		// null.
		switch (which) {
		case BOOT:
			return idirBoot; 
		case RUNTIME:
			return idirRuntime;
		default:
		}
		return null;
	}
	
	/** 
	  * @return The boot directory
	  */
	public static MvxDirectoryShim getDirectory()
	{
		return idirBoot;
	}
	
	/**
	 * Validate user psw against whatever security is installed
	 */
	public static boolean validatePassword(String user, String password, 
	                                       String domain)
		{
		// The flag is checked again after setup because setPasswordValidation returns early
		// without setting it when the supervisor query fails; the call then answers false and the
		// next call retries setup.
		if ( !initPSWValidType) {
			setPasswordValidation();
			if ( !initPSWValidType) {
				return false;
			}
		}
		return pswValid.validatePassword(user, password, domain);
	}

	/**
	 * Validate user psw against whatever security is installed (Movex
	 domain) 
	 */
	public static boolean validatePassword(String user, String password)
		{
		// Uses the fixed domain "MovexBE".
		return validatePassword(user, password, "MovexBE");
	}
	
	/**
	 * Sets actual validation depending on value of control parameter
	 */
	private static synchronized void setPasswordValidation(){
		
		// A second check under the lock: another thread may have finished setup while this one
		// waited to enter.
		if (initPSWValidType) {
			return;
		}
		
		int validationType;
		
		//get validation type
		if( MvxSupervisor.getLocal() == null )
		{
			//on Client side KQLlocal==null
			ASupervisor aSuper = new ASupervisor();
			// The supervisor is released on both the success and the IOException path; on failure
			// the method returns with the flag still false.
			try {
				aSuper.check();
				validationType = aSuper.getValidationType();
			}
			catch (IOException ioe) {
				KQLOG.EX("Failed to retrieve password validation type from Supervisor", ioe);
				aSuper.release();
				return;
			}
			aSuper.release();
		}
		else
		{
			validationType = SysParms.getPSWVALID();
		}
		
		//optional parameters
		Map propMap = new HashMap();
		
		// Each branch creates its validator, fills propMap where needed and calls init before
		// storing it in pswValid; the SQL and MDS branches call no init and get no properties.
		switch ( validationType ) {
		case DUMMY_PSW_VALIDATION:
			pswValid = dummyValid;
			break;
		case AS400_PSW_VALIDATION:
			IPasswordValidation AS400Valid=getValidationClass(validationClasses[AS400_PSW_VALIDATION]);
			propMap.put(AS400Server, idirBoot.getLogonAS400Server());
			propMap.put(AS400user, idirBoot.getDbConUser());
			propMap.put(AS400password, idirBoot.getDbConPassword());
			AS400Valid.init(propMap);
			pswValid=AS400Valid;
			break;
		case SQL_PSW_VALIDATION:
			IPasswordValidation SQLValid=getValidationClass(validationClasses[SQL_PSW_VALIDATION]);
			pswValid=SQLValid;
			break;
		case NT_PSW_VALIDATION:
			IPasswordValidation NTValid=getValidationClass(validationClasses[NT_PSW_VALIDATION]);
			propMap.put(NTDomain1, idirBoot.getLogonNTDC1());
			propMap.put(NTDomain2, idirBoot.getLogonNTDC2());
			NTValid.init(propMap);
			pswValid=NTValid;
			break;
		case LDAP_PSW_VALIDATION:
			IPasswordValidation LDAPValid=getValidationClass(validationClasses[LDAP_PSW_VALIDATION]);
			propMap.put(LDAPServer1, idirBoot.getLogonLdapServer1());
			propMap.put(LDAPServer2, idirBoot.getLogonLdapServer2());
			propMap.put(LDAPPort, idirBoot.getLogonLdapPort());
			propMap.put(LDAPTop, idirBoot.getLogonLdapTop());
			propMap.put(LDAPPrefix, idirBoot.getLogonLdapPrefix());
			propMap.put(LDAPSuffix, idirBoot.getLogonLdapSuffix());
			propMap.put(LDAPOldSuffix, idirBoot.getLogonLdapSufix());
			propMap.put(LDAPAcceptBlankPassword, idirBoot.getLogonLdapAcceptBlankPassword());
			LDAPValid.init(propMap);
			pswValid=LDAPValid;
			break;
		case LDAPv2_PSW_VALIDATION:
			IPasswordValidation LdapV2 = getValidationClass(validationClasses[LDAPv2_PSW_VALIDATION]);
			propMap.put(LDAPv2Queries,idirBoot.getLogonLdapV2Queries());
			propMap.put(LDAPv2BindUsers,idirBoot.getLogonLdapV2BindUsers());
			propMap.put(LDAPv2BindPasswords,idirBoot.getLogonLdapV2BindPasswords());
			LdapV2.init(propMap);
			pswValid = LdapV2;
			break;
		case MDS_PSW_VALIDATION:
			pswValid = getValidationClass(validationClasses[MDS_PSW_VALIDATION]);
			break;
		default:
			// For an unknown type, for example 9, an error is logged and the dummy validator is
			// used, and setup still counts as done.
			KQLOG.E("MvxDirectoryProvider: pswValid has unknown kind: "+validationType+". Defaulting to DUMMY");
			pswValid=dummyValid;
		}
		// Must stay after every pswValid assignment so the volatile write publishes a fully set
		// validator.
		initPSWValidType=true;
	}
	
	/**
	 * Create PasswordValidation object of a given class
	 * @param className name of a class implementing interface IPasswordValidation
	 * @return created instance of specified class
	 */
	private static IPasswordValidation getValidationClass(String className)
	{
		// Stays null if loading, instantiation or the cast throws; the exception is only logged,
		// not rethrown.
		IPasswordValidation ipwrdv = null;
		try {
			// clazz.newInstance needs an accessible no-argument constructor on the named class.
			Class clazz = Class.forName(className);
			ipwrdv = (IPasswordValidation) clazz.newInstance();
		}
		catch (Exception e) {
			KQLOG.E("Password validation class " + className
					+ " not found or unusable:" + e);
		}
		return ipwrdv;
	}
}
