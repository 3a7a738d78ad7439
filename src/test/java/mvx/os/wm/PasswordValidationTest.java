/*
 * Starts an in-memory LDAP directory on a loopback port, passes its address, search query and bind
 * credentials to the directory as -D settings, and then boots a supervisor in this process so that
 * MvxDirectoryProvider.validatePassword can be tried under each validation type. validation
 * switches the type by setting the PSWVALID parameter and clearing the provider's initialisation
 * flag. Each test selects its own type first, so the tests do not depend on their order.
 * MIJobsTest also calls validation, to select SQL and DUMMY around its own supervisor.
 */
package mvx.os.wm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The password validations as the supervisor of this process is set (-dPSWVALID:…). An LDAP
 * server of this test knows the user ldapuser (password ldap-secret) under ou=people,dc=example,
 * dc=com and the bind user cn=admin,dc=example,dc=com; like Active Directory it takes a bind as
 * user@example.com for that user, and with an empty password as an anonymous bind.
 */
public class PasswordValidationTest {

	/**
	 * Booted only after the settings are parsed, so it starts with them; ended in end.
	 */
	static MvxSupervisor sv;
	static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-secret");
		// Port 0 lets the listener take any free port, which is read back with getListenPort once
		// it is listening.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
				String dn = r.getRequest().getBindDN();
				byte[] password = r.getRequest().getPassword().getValue();
				if (dn.endsWith("@example.com"))
					r.setRequest(password.length == 0 ? new SimpleBindRequest()
							: new SimpleBindRequest("uid=" + dn.substring(0, dn.indexOf('@')) + ",ou=people,dc=example,dc=com", password));
			}
		});
		ldap = new InMemoryDirectoryServer(cfg);
		// The parent entries are added before the entries under them, as the directory requires.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=ldapuser,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ldapuser", "cn: LDAP user", "sn: LDAP",
				"userPassword: ldap-secret");
		ldap.startListening();
		String url = "ldap://127.0.0.1:" + ldap.getListenPort() + "/";
		// The ldap.* settings point the simple validation at this server with the suffix appended
		// to the user name; the ldapv2.* lists, in name.count and name.N form, give one search URL
		// and one bind user and password; the NT and AS400 hosts are set to loopback.
		String[] settings = { "dir.logon.ldap.server:127.0.0.1", "dir.logon.ldap.port:" + ldap.getListenPort(),
				"dir.logon.ldap.suffix:@example.com", "dir.logon.ldap.acceptBlankPassword:1", "dir.logon.ldapv2.queries.count:1",
				"dir.logon.ldapv2.queries.0:" + url + "ou=people,dc=example,dc=com?uid?sub?(objectClass=inetOrgPerson)",
				"dir.logon.ldapv2.bindusers.count:1", "dir.logon.ldapv2.bindusers.0:cn=admin,dc=example,dc=com",
				"dir.logon.ldapv2.bindpasswords.count:1", "dir.logon.ldapv2.bindpasswords.0:admin-secret",
				"dir.logon.nt.domainController1:127.0.0.1", "dir.logon.as400.server:127.0.0.1" };
		for (int i = 0; i < settings.length; i++)
			MvxDirectoryCL.parseArg("-D" + settings[i]);
		// The supervisor's own ports must be free before construct reads them.
		VMTest.freePorts();
		sv = MvxSupervisor.construct();
		sv.start();
		sv.waitStart();
	}

	@AfterClass
	public static void end() throws Exception {
		// DUMMY is restored before the directory stops, so a later class in this VM does not
		// validate against this class's server.
		validation("DUMMY");
		sv.endVM();
		ldap.shutDown(true);
	}

	/** The supervisor's validation becomes type; the next check takes it up. */
	static void validation(String type) throws Exception {
		SysParms.parseArg("PSWVALID:" + type);
		// Setting PSWVALID alone is not enough, because the provider keeps its chosen validation;
		// clearing the private static initPSWValidType makes the next validatePassword read the
		// type again.
		Field f = MvxDirectoryProvider.class.getDeclaredField("initPSWValidType");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}

	@Test
	public void ldapAcceptsAndRefusesByBindingAsTheUser() throws Exception {
		validation("LDAP");
		// The user name is passed in upper case while the entry's uid is lower case, and the bind
		// must still succeed.
		assertTrue(MvxDirectoryProvider.validatePassword("LDAPUSER", "ldap-secret", "Test"));
		assertFalse(MvxDirectoryProvider.validatePassword("LDAPUSER", "wrong", "Test"));
		assertFalse(MvxDirectoryProvider.validatePassword("NOSUCH", "ldap-secret", "Test"));
		// acceptBlankPassword is 1, and the interceptor turns an empty password into an anonymous
		// bind, which the directory accepts; the check must still refuse it.
		assertFalse("a blank password, accepted by the settings", MvxDirectoryProvider.validatePassword("NOSUCH", "", "Test"));
	}

	@Test
	public void ldapV2FindsTheUserAndBindsAsIt() throws Exception {
		validation("LDAPV2");
		assertTrue(MvxDirectoryProvider.validatePassword("LDAPUSER", "ldap-secret", "Test"));
		assertFalse(MvxDirectoryProvider.validatePassword("LDAPUSER", "wrong", "Test"));
		assertFalse(MvxDirectoryProvider.validatePassword("NOSUCH", "ldap-secret", "Test"));
	}

	/** Dummy takes anyone; NT and AS400 (no host here) and MDS refuse. */
	@Test
	public void theOtherValidationsLoadAndAnswer() throws Exception {
		validation("DUMMY");
		assertTrue(MvxDirectoryProvider.validatePassword("ANY", "any", "Test"));
		String[] types = { "NT", "AS400", "MDS" };
		for (int i = 0; i < types.length; i++) {
			validation(types[i]);
			assertFalse(types[i], MvxDirectoryProvider.validatePassword("LDAPUSER", "ldap-secret", "Test"));
			// All three types refuse, so this also checks that pswValid holds the implementation
			// named by the type.
			assertTrue(types[i], MvxDirectoryProvider.pswValid.getClass().getName().endsWith(types[i]));
		}
	}
}
