/*
 * Stand-in for sun.jdbc.odbc.JdbcOdbcDriver,
 * the JDBC-ODBC bridge that Java 8 and later no longer ship. The generators of tools.* load it by
 * name and connect to "jdbc:odbc:NAME". Here NAME is not an ODBC data source but a setting: the
 * system property odbc.NAME gives the JDBC URL the connection is handed on to, and
 * odbc.NAME.user and odbc.NAME.password, when set, replace the user and password the caller
 * passes. For example -Dodbc.MVXR2J=jdbc:mariadb://127.0.0.1:3306/CASJDTA -Dodbc.MVXR2J.user=mvx
 * -Dodbc.MVXR2J.password=mvx.
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

	private static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Any URL that starts with jdbc:odbc:, in any letter case. */
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String name = url.substring(PREFIX.length());
		String target = System.getProperty("odbc." + name);
		if (target == null)
			throw new SQLException("No data source " + name + ": set -Dodbc." + name + "=<JDBC URL>");
		Properties props = new Properties();
		if (info != null)
			props.putAll(info);
		String user = System.getProperty("odbc." + name + ".user");
		if (user != null)
			props.setProperty("user", user);
		String password = System.getProperty("odbc." + name + ".password");
		if (password != null)
			props.setProperty("password", password);
		return DriverManager.getConnection(target, props);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
