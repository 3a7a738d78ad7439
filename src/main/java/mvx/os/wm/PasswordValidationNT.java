/*
 * Validates a user's password by NTLM logon against each configured domain controller in turn,
 * succeeding on the first one that accepts it. init must run before validatePassword, because init
 * builds the domains array from the two controller properties. A success is audited with the
 * accepting domain. Concept logging, when enabled, goes through log with an NTLM prefix.
 */
package mvx.os.wm;

import java.net.UnknownHostException;
import java.util.Map;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;

import mvx.os.UserAudit;
import mvx.util.KQLOG;

/**
 * Implementation to use Windows NT (NTLM) authentication.
 */

final class PasswordValidationNT implements IPasswordValidation{

	public static String version =
	 "$Revision: /main/DEV_12/SP_12.4.6/7 $";

	private String[] domains;

	public boolean validatePassword(String user, String password, String source) {
		// Checked before the user name, so even an empty name is audited as failed when no
		// controller is configured.
		if (domains.length == 0) {
			KQLOG.E("NTLM: No domains defined. User authentication impossible.");
			UserAudit.authenticationFailed(user, source);
			return false;
		}

		boolean isConcept = KQLOG.isConceptEnabled("fnd.UserAuthentication");

		// An empty name returns without an audit entry, unlike an empty password.
		if (user == null || user.length()==0) {
			if (isConcept) { log("Not authenticating user with no name."); }
			return false; //no anonymous
		}
		if (password == null || password.length()==0) {
			if (isConcept) { log("Not authenticating user '" + user + "' with no password."); }
			UserAudit.authenticationFailed(user, source);
			return false; //no guest
		}
		
		if (isConcept) { log("Authenticating user: " + user);	}
		// Counts lookup and SMB errors, as opposed to rejected passwords; it only chooses the
		// final concept message.
		int otherErrors = 0;
		
		for (int i=0; i<domains.length; i++) {
			String domain = domains[i];
			
			try { 
				// An unresolvable controller name throws UnknownHostException, and the loop then
				// tries the next domain.
				UniAddress addr = UniAddress.getByName(domain);
				NtlmPasswordAuthentication auth;
				auth = new NtlmPasswordAuthentication(domain, user, password);
				if (isConcept) { log("Authenticating '" + user + "' against domain: '" + domain + "' from " + source); }
				// Throws when the credentials are rejected or the server fails; a normal return
				// means the logon was accepted.
				SmbSession.logon(addr, auth);
				if (isConcept) { log("Authentication succeeded for '" + user + "' on '" + domain + "' from " + source); }
				UserAudit.authenticationSucceeded(user,domain,source);
				return true;
			}
			catch (UnknownHostException e) {
				otherErrors++; 
				KQLOG.E( "NTLM: Domain: '" + domain + "' was not found. " + e.getClass() + ":" + e.getMessage());
			}
			catch (SmbAuthException e) {
				//an ordinary failed login; it is reported to the audit log after all domains were tried
				if (isConcept) { log("Authentication failed for '" + user + "' on '" + domain + "'.");}
			}
			catch (SmbException e) {
				// Reached only for an SmbException that is not an SmbAuthException, since the
				// earlier catch takes those.
				otherErrors++; 
				KQLOG.E( "NTLM: Other authentication error for '" + user + "' on '" + domain + "'. " + e.getClass() + ":" + e.getMessage());
			}
		}
		
		if (isConcept) {
			if (otherErrors > 0) {
				log("Authentication failed for '" + user + "' from " + source + ". However, one or more non-auth errors occurred.");
			} else {
				log("All authentication attempts failed for user '" + user + "' from " + source);
			}
		}
		
		// Audited once after all domains failed, however many were tried.
		UserAudit.authenticationFailed(user, source);	
		return false;
	}

	/**
	 * Prefix concept logging for best readablity.
	 * @param logString
	 */
	private void log(String logString) {
		KQLOG.concept("fnd.UserAuthentication", " NTLM: " + logString);
	}

	public void init(Map propMap) {
		// Example: controller1 "DC1" and controller2 "DC2" join to "DC1;DC2", giving
		// {"DC1","DC2"}. If controller1 is missing, controller2 "DC2" alone gives {"DC2"}.
		String domain1 = (String)propMap.get("dir.logon.nt.domainController1");
		if (domain1 == null) {
			domain1 = "";
		}
		String domain2 = (String)propMap.get("dir.logon.nt.domainController2");
		if(domain2 != null && domain2.length() > 0){
			if (domain1.length() > 0) {
				domain1 += ";";
			}
			domain1 += domain2;
		}
		//no defined domain controller leaves an empty list
		this.domains = domain1.length() == 0 ? new String[0] : domain1.split(";");
		
		// Only logged, so validatePassword then rejects every user.
		if (domains.length == 0) {
			KQLOG.E("PSWVALID is NT, but no domains were specified.");
		}

	}	
	
}
