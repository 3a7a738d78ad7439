package mvx.os.wm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import mvx.os.UserAudit;
import mvx.util.KQLOG;

/**
 * Validates the password provided at authentication by binding to LDAP
 *
 */
final class PasswordValidationLDAP
	implements IPasswordValidation {

	/** Context factory for the LDAP connection */
	private static final String DEFAULT_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	/** Authentication flag */
	private static final String DEFAULT_SECURITY_AUTHENTICATION = "simple";

	/** Base name for the users */
	String suffix = "";

	/** LDAP provider port */
	private int providerPort;

	/** Providers that should be used */
	private ArrayList validProviderUrls;

	 /** the setting to log on without password; logged only, as a blank password can't be bound */
	private boolean acceptBlankPassword = false;

	/** concept variable */
	private boolean isConcept = false;

	/** Version string. */
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

    /**
	 * Validate the Password
	 *
	 * @param user user name
	 * @param password (entered)
	 * @param source host the logon is originating from
     *
	 * @return True if the bind succeeded else false
	 */
	public boolean validatePassword(String user, String password, String source) {

		if ( validProviderUrls.size()==0 ) {
			KQLOG.E("No valid authentication domain was found, unable to validate password!");
			return false;
		}

		// Check for empty user
		if (user == null || user.length() == 0) {
			return false;
		}

		isConcept = KQLOG.isConceptEnabled("fnd.UserAuthentication");

		// check for empty password: LDAP takes a simple bind with an empty password as an
		// anonymous bind, which any user name passes, so it is refused whatever the setting
		if ( password == null || password.length() == 0 ) {
			if (isConcept) log( "Logon with blank password is not accepted for user "+user+" from "+source);
			return false;
		}
		if ( password == null ) {
			password = "";
		}

		//use ldap to validate the password
		int bindresult = bindAs(user, password);
		if(bindresult == 0){
			if (isConcept) log( "Authentication successful for user "+user+" from "+source);
			UserAudit.authenticationSucceeded( user, null, source );
			return true;
		}

		if (isConcept) log( "Authentication failed for user "+user+" from "+source);
  		UserAudit.authenticationFailed( user, source );

		return false;

	}// validate_password




	public void init(Map propMap){
		String provider=null;
        String top = "";
        String prefix = "";

		String port = (String)propMap.get("dir.logon.ldap.port");
		String domains = (String)propMap.get("dir.logon.ldap.server");
		String domain2 = (String)propMap.get("dir.logon.ldap.server2");
		if ( domain2!=null ) {
			domains = ( domains==null ) ? domain2 : domains + ";" + domain2;
		}

		validProviderUrls = new ArrayList();

        providerPort = toPortNumber(port);

        top = (String)propMap.get("dir.logon.ldap.top");
        prefix = (String)propMap.get("dir.logon.ldap.prefix");
        // the property may be spelled either "suffix" or "sufix"; try both here.
        suffix = (String)propMap.get("dir.logon.ldap.suffix");
        if ( suffix==null || suffix.length()==0 ) suffix = (String)propMap.get("dir.logon.ldap.sufix");
        if ( suffix==null ) suffix = "";

        String blank = (String)propMap.get("dir.logon.ldap.acceptBlankPassword");
        if ( "1".equals(blank) ) {
        	acceptBlankPassword = true;
        } else {
        	acceptBlankPassword = false;
        }

        if ( validateTopUrl(top) ) {
        	validProviderUrls.add(top);
        }

        if ( domains!=null ) {
        	StringTokenizer domainTokens = new StringTokenizer(domains,";");
        	while(domainTokens.hasMoreTokens()){
        		provider = domainTokens.nextToken();
        		validProviderUrls.add(getUrl(provider,providerPort, prefix));
        	}
        }

		if ( validProviderUrls.size()==0 ) {
			KQLOG.E("No valid authentication domain was found!");
		}


		if ( KQLOG.isConceptEnabled("fnd.UserAuthentication")) {
			log("top: "+top);
			log("prefix: "+prefix);
			log("suffix: "+suffix);
			log("acceptBlankPassword: "+acceptBlankPassword);
			for( int i = 0; i < validProviderUrls.size(); i++ ) {
				log("provider url "+(i+1)+": "+validProviderUrls.get(i));
			}
		}

	}// init


	private int toPortNumber( String port ) {
        int prt = 389;
        try {
            prt = Integer.parseInt(port);
        } catch (Exception e) {
			KQLOG.E("Invalid port number "+port+" - using 389");
        }
        return prt;
	}
	/**
     * Validate the top url
	 *
	 * @param top url for the AD controller
	 *
	 */
	private boolean validateTopUrl( String top ) {

		if( top != null ) {
			if ( top.startsWith("ldap:///")) {
				return true;
			} else {
				KQLOG.W("dir.logon.ldap.top must start with ldap:/// to be used");
			}
		}
		return false;
    	
	}

	/**
	 * Create domain controller url from the domainValue and the port number
	 *
	 * @param server IP address/hostname of server
     * @param port number for the LDAP provider
	 * 
	 */
	private String getUrl(String server, int port, String prefix) {
		return "ldap://" + server + ":" + providerPort + "/" + prefix;
	}

	/**
	 * Try to bind a user
	 *
	 * @param principal user id/distinguished name to bind with
	 * @param credentials for the user to bind with
	 * 
	 */
	private int bindAs(String principal, String credentials) {
		int result      = -1;
		int i;
		// Set up the environment for creating the initial context
		Hashtable ldapEnv = new Hashtable(11);
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_CONTEXT_FACTORY);
		ldapEnv.put(Context.SECURITY_AUTHENTICATION, DEFAULT_SECURITY_AUTHENTICATION);
		if ( suffix.length()>0 ) {
			ldapEnv.put(Context.SECURITY_PRINCIPAL, principal + suffix );
		}else{
			ldapEnv.put(Context.SECURITY_PRINCIPAL, principal);
		}
		ldapEnv.put(Context.SECURITY_CREDENTIALS, credentials);

		// Set timeout from the property com.sun.jndi.ldap.connect.timeout, if given
		String timeout = System.getProperty("com.sun.jndi.ldap.connect.timeout", null );
		if ( timeout!=null ) {
			ldapEnv.put("com.sun.jndi.ldap.connect.timeout", timeout);
		}

		for( i = 0; i < validProviderUrls.size(); i++ ) {
			ldapEnv.put(Context.PROVIDER_URL, validProviderUrls.get(i));
			try {
				if (isConcept) {
					log("Host: " + ldapEnv.get(Context.PROVIDER_URL));
					log("User: " + ldapEnv.get(Context.SECURITY_PRINCIPAL));
				}
				// Create the initial context
				DirContext ldapContext = new InitialDirContext(ldapEnv);
				ldapContext.close();
				result = 0;
				break;

			} catch (AuthenticationException aex) {
				String message = "Invalid userid or password for " + principal;
				if (isConcept) log(message + ":" + aex.toString());
				result = 1;
				break;
			} catch (Exception ex) {
				// Other failure, try the next provider
				KQLOG.E("Failed to authenticate "+principal+" "+ex.getClass()+":"+ex.getMessage());
				result = -1;
			}
		} // for
		ldapEnv.clear();
		return result;
	}

	/* this method handles the concept logging */
	private void log(String logString){
		KQLOG.concept( "fnd.UserAuthentication", "LDAP: " + logString );
	}

}  // PasswordValidationLDAP
