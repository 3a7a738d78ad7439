package mvx.os.wm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import mvx.os.UserAudit;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Class used to validate password provided at authentication using LDAP
 * 
 * This should be a generic class that supports other LDAP servers than Active Directory as well.
 *
 */
final class PasswordValidationLDAPv2
	implements IPasswordValidation {
	/** Version string. */
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/2 $"; //$NON-NLS-1$

    /** Number of retries */
    private static final int LDAP_RETRY_COUNT = 5;
    /** Timeout between retries in ms*/
    private static final long LDAP_RETRY_SLEEP = 1000; //millisecond
    
	/** concept variable */
	private boolean isConceptEnabled = false;

	/**
	 * Value structure for search
	 *
	 */
	class AuthValue {
		/* Url for LDAP server */
		String connectionURI;
		/* Name of user to use in the bind to connectionURI */
		String binduser;
		/* Password of the bind user */
		String bindpassword;
		/* Filter on search parameters */
		String filter;
		/* Name of attribute to search for */
		String attribute;

		/* Search range */
		int scope;
		/* If LDAP using ssl connection */
		boolean ssl;

		/* Name of the searchbase */
		Name searchName;

		/* LdapContext */
		Hashtable ldapEnv;

		/* Create the ldapEnv */
		void createLdapEnv(){
			ldapEnv = new Hashtable();
			//SUN JNDI LDAP Context
			ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$
			ldapEnv.put(Context.PROVIDER_URL, connectionURI);
			//Using simple bind
			ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple"); //$NON-NLS-1$
			ldapEnv.put(Context.SECURITY_PRINCIPAL, binduser);
			ldapEnv.put(Context.SECURITY_CREDENTIALS, bindpassword);

			//If we have a referral follow them
			ldapEnv.put(Context.REFERRAL, "follow");  //$NON-NLS-1$

			// Set timeout from the property com.sun.jndi.ldap.connect.timeout, if given
			String timeout = System.getProperty("com.sun.jndi.ldap.connect.timeout", null );  //$NON-NLS-1$
			if ( timeout!=null ) {
				ldapEnv.put("com.sun.jndi.ldap.connect.timeout", timeout);  //$NON-NLS-1$
			}
			//Enable connection pooling
			ldapEnv.put( "com.sun.jndi.ldap.connect.pool", "true" ); //$NON-NLS-1$

		}

		/** @see java.lang.Object#toString()  */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("URI: '"); //$NON-NLS-1$
			buf.append(connectionURI);
			buf.append("' Filter: '");//$NON-NLS-1$
			buf.append(filter);
			buf.append("' Attribute: '"); //$NON-NLS-1$
			buf.append(attribute);
			buf.append("' Name: '");//$NON-NLS-1$
			buf.append(searchName);
			buf.append("'.");
			return buf.toString();
		}
	}

	/** The list of authvalues to try */
	private ArrayList authValues = new ArrayList();

	/** Properties for name constructions */
	private Properties props = null;

	/**
	 * Constructor
	 */
	PasswordValidationLDAPv2() {
		//Syntax for parsing distinguished names
		props = new Properties();
		props.put("jndi.syntax.direction", "right_to_left"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("jndi.syntax.separator", ","); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("jndi.syntax.separator.typeval", "="); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/*
	 * (non-Javadoc)
	 * @see mvx.os.wm.IPasswordValidation#validatePassword(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean validatePassword(String user, String password, String source) {
		isConceptEnabled = KQLOG.isConceptEnabled("fnd.UserAuthentication"); //$NON-NLS-1$
		if (isConceptEnabled)
			log("Authenticating user: '"+user+"'"+" from "+source); //$NON-NLS-1$ //$NON-NLS-2$

		//Empty String is not accepted
		if (password == null || password.length() == 0 ) {
			if (isConceptEnabled) log("Blank password is not allowed for "+user+" from "+source);
			return false;
		}

		for (int i=0; i<authValues.size();i++){
			AuthValue authValue = (AuthValue)authValues.get(i);
			if (isConceptEnabled)
				log("AuthValue: "+authValue);

			try {
				//find searchName and the user
				Name userDn = findUserDN(user, authValue);
				if (userDn != null){
					if ( bindUser(userDn, password, authValue)){
						if (isConceptEnabled)
							log("User '"+userDn+"' from "+source+" is authenticated.");
				  		UserAudit.authenticationSucceeded( user, userDn.toString(), source );
						return true;
					}
				}
			} catch (NamingException e) {
				KQLOG.E("LDAPv2: Error when authenticating user '"+user+"' on '"+authValue.toString()+"' from "+source+" Exception: "+e.getClass()+":"+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}catch (Throwable t) {
				KQLOG.E("LDAPv2: Unexpected exception when authenticating user '"+user+"' on '"+authValue.toString()+"' from "+source+" Exception: "+t.getClass()+":"+t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		if (isConceptEnabled) log("Failed to authenticate user '"+user+"' from "+source);
  		UserAudit.authenticationFailed( user, source );
		return false;
	}

	/**
	 * 
	 * @param userDn The userid, with valid userfilters, on the form: "CN=foo,OU=ABC,DC=example,DC=com"
	 * @param password The password of the user to test against
	 * @param authValue The authValue structure to check at
	 * @return true if user is authenticated
	 */
	private boolean bindUser(Name userDn, String password, AuthValue authValue) {
		Hashtable ldapEnv = new Hashtable(); //$NON-NLS-1$
		//SUN JNDI LDAP Context
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$

		ldapEnv.put(Context.PROVIDER_URL, authValue.connectionURI);
		ldapEnv.put(Context.SECURITY_PRINCIPAL, userDn.toString());
		ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
		//If we have a referral follow them
		ldapEnv.put(Context.REFERRAL, "follow");  //$NON-NLS-1$

		DirContext context = null;
		try {
			context = context_new(ldapEnv);
			return true;
		} catch (AuthenticationException e){
			if (isConceptEnabled)
				log("Wrong password for user '"+userDn+"' in '"+authValue+"'. "+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (NamingException e) {
			KQLOG.E("LDAPv2: Other error in authentication:"+e ); //$NON-NLS-1$
		} finally {
			context_close(context);
		}
		return false;
	}

	/**
	 * Find user matching the user parameter in the searchName from authValue.
	 * return NULL if not found or if the user was not uniquely identified
	 * 
	 * 
	 * @param user The userid named in the external system
	 * @param authValue The authvaluestructure to search on
	 * @return The DN of the matched user
	 * @throws NamingException Naming exception in jndi
	 */
	private Name findUserDN(String user, AuthValue authValue) throws NamingException{
		Name result = null;
		DirContext userLookup = null;
		NamingEnumeration ne = null;
		try {
			//lookup
			userLookup = context_new(authValue.ldapEnv);
			SearchControls sc = new SearchControls(authValue.scope, 0, 0, new String[0], false, false); //timelimit none
			String filter = getFilter(authValue, user);
			
			ne = context_search(userLookup, authValue.searchName, filter, sc);
			SearchResult sr;
			if (ne.hasMoreElements()){
				//Found result
				sr = (SearchResult) ne.nextElement();
				Name userDn = null;
				userDn = getUserDn(sr, authValue.searchName);
				if (isConceptEnabled)
					log("Found user '"+user+"' as '"+userDn+"'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				//Extract the user
				if (ne.hasMoreElements()){
					String user1 = userDn.toString();
					//user2
					sr = (SearchResult) ne.nextElement();
					userDn = getUserDn(sr, authValue.searchName);
					String user2 = userDn.toString();

					//more than one hit, configuration error
					KQLOG.E("LDAPv2: Found more than one match for user '"+user+"' in server '"+authValue.connectionURI+ ". The first two users are '"+user1+"' and '"+user2+"'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					if (isConceptEnabled)
						log("Found also user '"+user+"' as '"+user2+"'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				else{
					result = userDn;
				}
			}else{
				if (isConceptEnabled)
					log("Did not find user '"+user+"'."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}finally{
			//Close the enumeration and the connection
			if (ne != null) {
				try {
					ne.close();
				} catch (NamingException e) {
					//Ignore
				}
			}
			context_close(userLookup);
		}
		return result;
	}

	/**
	 * Get the name from the searchresult SR.
	 * 
	 * @param sr The searchresult to parse
	 * @param searchName the search base
	 * @return the distinguishedname DN for SR
	 * @throws InvalidNameException name from searchresult is incompatible with properties
	 */
	private Name getUserDn(SearchResult sr, Name searchName) throws InvalidNameException{
		Name userDn = null;
		if (sr.isRelative()){
			//we found a relative name, add extra path
			userDn = (Name)searchName.clone();
			userDn.addAll(new CompoundName(sr.getName(), props));
		}else{
			//absolute name is an LDAP URL, take the DN from its path
			try {
				String dn = new URI(sr.getName()).getPath();
				if (dn == null) {
					dn = ""; //$NON-NLS-1$
				}
				userDn = new CompoundName(dn.startsWith("/") ? dn.substring(1) : dn, props); //$NON-NLS-1$
			} catch (URISyntaxException e) {
				throw new InvalidNameException(e.getMessage());
			}
		}
		return userDn;
	}


	/*
	 * (non-Javadoc)
	 * @see mvx.os.wm.IPasswordValidation#init(java.util.Map)
	 */
	public void init(Map propMap) {
		//get property as String[]
		String[] queries = (String[])propMap.get("dir.logon.ldapv2.queries"); //$NON-NLS-1$
		String[] bindusers = (String[])propMap.get("dir.logon.ldapv2.bindusers"); //$NON-NLS-1$
		String[] bindpasswords = (String[])propMap.get("dir.logon.ldapv2.bindpasswords"); //$NON-NLS-1$

		//send error if not equal number of all arrays
		if (queries.length != bindpasswords.length || bindpasswords.length != bindusers.length ){
			KQLOG.E("LDAPv2: The number of queries, bindusers and bindpasswords are not equal."); //$NON-NLS-1$
			return;
		}
		AuthValue authValue;
		//for each query build a Authvalue structure
		for (int i=0; i<queries.length; i++){
			try  {
				authValue = new AuthValue();
				authValue.binduser = bindusers[i];
				authValue.bindpassword = bindpasswords[i];

				URI uriQuery = new URI(queries[i]);
				if (uriQuery.getScheme() == null) {
					KQLOG.E("LDAPv2: Malformed URI("+i+"): "+queries[i]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else {
					//Get the correct port.
					int port = getPort(uriQuery);
					//Build the connection URI
					if (uriQuery.getScheme().equals("ldaps")){ //$NON-NLS-1$
						authValue.ssl = true;
					}
					//Modify Connection information - circumvent special characters
					authValue.connectionURI = new URI(uriQuery.getScheme(), null, uriQuery.getHost(), port, null, null, null).toString();

					//Read the Atrributes and filter condition from query
					parseQueryPart(authValue, uriQuery.getQuery());

					//Get searchName maxRDN
					authValue.searchName = new CompoundName(uriQuery.getPath().substring(1),props);

					// create an instance of LdapContext
					authValue.createLdapEnv();
					authValues.add(authValue);
				}
			} catch (URISyntaxException e) {
				KQLOG.E("LDAPv2: URI Query Syntax error, query("+i+"): "+queries[i]+". "+e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (NoSuchElementException e){
				KQLOG.E("LDAPv2: Malformed Query("+i+") Part: "+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (InvalidNameException e) {
				//Bad basedn...
				KQLOG.E("LDAPv2: Malformed basedn in Query("+i+"): "+ e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Get Port for uri
	 * 
	 * @param uri The URI to get the port for
	 * @return The port value for the uri
	 */
	private int getPort(URI uri){
		int port = uri.getPort();
		if ( port == -1 ){
			//Default port
			if (uri.getScheme().equals("ldaps")){ //$NON-NLS-1$
				//SSL
				port = 636;
			}else if (uri.getScheme().equals("ldap")){ //$NON-NLS-1$
				//ldap
				port = 389;
			}else{
				throw new RuntimeException( FNDMessage.FND0065(uri.toString()) );
			}
		}
		return port;
	}

	/**
	 * Parse the query part of the query
	 * 
	 * @param authValue The authvalue structure where values are converted to
	 * @param query The query part of the url to convert	 
	 */
	private void parseQueryPart(AuthValue authValue, String query){

		StringTokenizer tok = new StringTokenizer(query == null ? "" : query, "?", true); //$NON-NLS-1$ //$NON-NLS-2$
		
		String attribute = tok.nextToken();
		if (attribute.equals("?")){ //$NON-NLS-1$ //$NON-NLS-2$
			throw new NoSuchElementException( FNDMessage.FND0066(query) );
		}
		if (!tok.nextToken().equals("?")){ //$NON-NLS-1$
			throw new NoSuchElementException( FNDMessage.FND0067(query) );
		}
		String scope = tok.nextToken();
		if (scope.equals("?")){ //$NON-NLS-1$
			scope="sub"; //$NON-NLS-1$
		} else {
			if (scope.equals("sub") || scope.equals("one")){ //$NON-NLS-1$ //$NON-NLS-2$
				//read ?
				if (!tok.nextToken().equals("?")){ //$NON-NLS-1$
					throw new NoSuchElementException( FNDMessage.FND0069(query) );
				}
			}else{
				throw new NoSuchElementException( FNDMessage.FND0068(query) );
			}
		}
		//Read filter
		String filter = null;
		if (tok.hasMoreTokens()){
			filter = tok.nextToken();
		}
		if (filter == null){
			filter = "(objectClass=*)"; //$NON-NLS-1$
		}
		//Return result/
		authValue.attribute = attribute;
		authValue.filter = filter;
		authValue.scope = scope.equals("sub") ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE; //$NON-NLS-1$

		return;
	}

	/**
	 * Create a filter from Authvalue and user parameter
	 * 
	 * @param authValue The authvalue to extract data from
	 * @param user the user to include in the filter
	 * @return the valid filter
	 */
	private String getFilter(AuthValue authValue, String user) {
		//Escape the filter special characters in the user name
		String escapedUser = user;
		escapedUser = escapedUser.replaceAll("\\\\", "\\\\5C"); //$NON-NLS-1$ //$NON-NLS-2$
		escapedUser = escapedUser.replaceAll("\\*", "\\\\2A"); //$NON-NLS-1$ //$NON-NLS-2$
		escapedUser = escapedUser.replaceAll("\\(", "\\\\28"); //$NON-NLS-1$ //$NON-NLS-2$
		escapedUser = escapedUser.replaceAll("\\)", "\\\\29"); //$NON-NLS-1$ //$NON-NLS-2$
		escapedUser = escapedUser.replaceAll("\\x00", "\\\\00"); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		StringBuffer buf = new StringBuffer("(&"); //$NON-NLS-1$
		buf.append(authValue.filter);
		buf.append("("); //$NON-NLS-1$
		buf.append(authValue.attribute);
		buf.append("="); //$NON-NLS-1$
		buf.append(escapedUser);
		buf.append("))"); //$NON-NLS-1$
		return buf.toString();
		
	}

	/**
	 * Wrapper for NamingException that implements the retry sequence.
	 * 
	 * @param context The contect to execute on
	 * @param name The name in the context to search in
	 * @param filter The filter to search for
	 * @param sc Rules to search by
	 * @return The enumeration of values that match the rules
	 * @throws NamingException Any naming exeption thrown from context.search
	 */
	protected NamingEnumeration context_search( DirContext context, Name name, String filter, SearchControls sc) throws NamingException {
		int retryCount = 0;
		boolean callStackEmitted = false;
		while (true){
			NamingException retryEx = null;
			try
			{
				return context.search(name, filter, sc);
			}
			catch (ServiceUnavailableException sue)
			{
				retryEx = sue;
			}
			catch (CommunicationException ce)
			{
				KQLOG.EX("LDAPv2: Communication error", ce );
				retryEx = ce;
			}
			if(retryEx != null)
			{
				if ((retryCount++) < LDAP_RETRY_COUNT){
					if (!callStackEmitted) {
						callStackEmitted = true;
						KQLOG.WX("LDAPv2: Communication error, will retry operation", retryEx);
					} else {
						KQLOG.W("LDAPv2: Communication error, will retry operation: "+retryEx );
					}
					try
					{
						Thread.sleep(LDAP_RETRY_SLEEP);
					}
					catch (InterruptedException e1) { }
				}
				else
				{
					throw retryEx;
				}
			}
		}
	}
	
	/**
	 * Wrapper for NamingException that implements the retry sequence.
	 * 
	 * @param env The environment for the InitialDirContext
	 * @throws NamingException Any naming exeption thrown from InitialDirContext()
	 */
	protected DirContext context_new( Hashtable env ) throws NamingException {
		int retryCount = 0;
		boolean callStackEmitted = false;
		while (true){
			NamingException retryEx = null;
			try
			{
				return new InitialDirContext( env );
			}
			catch (AuthenticationException ae)
			{
				// Wrong credentials are not retried
				throw ae;
			}
			catch (NamingException ne)
			{
				retryEx = ne;
			}
			if(retryEx != null)
			{
				if ((retryCount++) < LDAP_RETRY_COUNT){
					if (!callStackEmitted) {
						callStackEmitted = true;
						KQLOG.WX("LDAPv2: Communication error, will retry operation", retryEx);
					} else {
						KQLOG.W("LDAPv2: Communication error, will retry operation: "+retryEx );
					}
					try
					{
						Thread.sleep(LDAP_RETRY_SLEEP);
					}
					catch (InterruptedException e1) { }
				}
				else
				{
					throw retryEx;
				}
			}
		}
	}
	
	/**
	 * Wrapper method execute close on context
	 * 
	 * @param context the context to close
	 */
	protected void context_close( DirContext context ) {
		try {
			if ( context !=null ) {
				context.close();
			}
		} catch (NamingException e) {
			//Ignore
		}
	}

	/* this method handles the concept logging */
	private void log(String logString){
		KQLOG.concept( "fnd.UserAuthentication", " LDAPv2: " + logString );
	}
	
	/**
	 * Test class
	 * 
     * @param args
	 */
	static public void main(String[] args) {
		KQLOG.enableConcept("fnd.UserAuthentication", true);
		//URL is ldap://host:port/DN[? attributes[?scope
		//[?filter]
		HashMap propMap = new HashMap();
		String[] queries=new String[1];
		String[] users = new String[1];
		String[] passwords = new String[1];
		
		PasswordValidationLDAPv2 junk = new PasswordValidationLDAPv2();
		
		queries[0] = "ldaps://dc1.example/dc=example?sAMAccountName?sub?(objectClass=user)"; //$NON-NLS-1$

		users[0] = "testuser1"; //$NON-NLS-1$

		passwords[0]="<bind-password>"; //$NON-NLS-1$

		propMap.put("dir.logon.ldapv2.queries", queries); //$NON-NLS-1$
		propMap.put("dir.logon.ldapv2.bindusers", users); //$NON-NLS-1$
		propMap.put("dir.logon.ldapv2.bindpasswords", passwords); //$NON-NLS-1$

		junk.init(propMap);
		try{
			junk.validatePassword("LDAPS", "test123", "test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}catch(Throwable t){
			System.exit(-1);
		}
	}
}//class PasswordValidationLDAPv2
