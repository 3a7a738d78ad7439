package mvx.db.dal;

import java.sql.Connection;

import mvx.util.KQLOG;

/**
 * Creates the MvxConnection of a DBResource. A database vendor may extend it
 * (mvx.db.dal.&lt;vendor&gt;.MvxConnectionFactory&lt;vendor&gt;, see DALObjectFactory).
 */
public class MvxConnectionFactory {

	/**
	 * Opens a connection for the task's connection type. SHARED connections commit each statement
	 * themselves; DEDICATED and TRANSACTOR connections (one pool) are committed and rolled back
	 * by the COMMIT and ROLLBACK tasks.
	 */
	public MvxConnection createMvxConnection(DALTask task) {
		MvxConnection con = new MvxConnection();
		int type = task.getConnectionType();
		con.setType(type);
		try {
			con.getConnection().setAutoCommit(type == MvxConnection.SHARED);
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.MvxConnectionFactory.createMvxConnection:" + t.getMessage());
			con.close();
			throw new DALException(t);
		}
		return con;
	}

	/**
	 * Opens a connection with the configured settings, checks it and closes it again.
	 *
	 * @return true if the database answered
	 * @throws DALException if the connection could not be opened; its message names the
	 *         settings used (db.con.url, db.con.user)
	 */
	public static boolean verifyConnection() {
		MvxConnection con = null;
		try {
			con = new MvxConnection();
			Connection c = con.getConnection();
			return c != null && c.isValid(30);
		} catch (Throwable t) {
			throw new DALException("Cannot connect to the database of db.con.url "
					+ DALProperties.getDriverProtocol() + ":" + DALProperties.getDriverSubProtocol() + ":"
					+ DALProperties.getSource() + " as db.con.user " + DALProperties.getUser() + ": "
					+ t.getMessage(), t);
		} finally {
			if (con != null)
				con.close();
		}
	}
}
