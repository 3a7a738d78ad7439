package mvx.os.wm.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mvx.db.metadata.ConfigData;
import mvx.os.MvxSocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.PersistentCounters;

public class ASupervisor extends AGenericVM {
	/**
	 * Default listening address of supervisor.
	 */
	static String p_addr = "127.0.0.1";
	/**
	 * Default listening port of supervisor.
	 */
	static int p_port = 6500;
	public static String version;
	static {
		// This block runs after the field initializers above, so the directory values replace the
		// defaults. If it were moved above those fields, the defaults would overwrite the
		// directory values.
		initParameters();
		version = "$Revision: /main/DEV_12/SP_12.4.6/FndV1Cleanup/2 $";
	}

	// constructors

	public ASupervisor() {
		super(p_addr, p_port);
	}

	public ASupervisor(String addr, int port) {
		super(addr, port);
	}

	// public methods

	public static String getLocalAddress() {
		return (p_addr);
	}

	public static int getLocalPort() {
		return (p_port);
	}

	public ASubs getSubsystem(int typeFlags, String debugUser, String sysconf, int company, String divi, boolean createIfNotExisting)
		throws IOException {
		sock.writeInt(11);
		sock.writeInt(typeFlags);
		sock.writeUTFN(debugUser);
		sock.writeUTFN(sysconf);
		sock.writeInt(company);
		sock.writeUTFN(divi);
		sock.writeBoolean(createIfNotExisting);
		sock.flush();

		String addr = sock.readUTF();
		// An empty address means no subsystem. The server then sends no port, so returning here
		// keeps the stream aligned.
		if (addr.length() == 0)
			return null;

		int port = sock.readInt();
		ASubs aSubs = new ASubs(addr, port, typeFlags);
		// A subsystem that the supervisor reports but that does not answer the check is treated as
		// absent.
		aSubs.check();

		if (aSubs.isUp())
			return aSubs;
		else
			return null;
	}

	public String getSysconfFor(int cono, String divi) throws IOException {
		sock.writeInt(12);
		sock.writeInt(cono);
		sock.writeUTF(divi);
		sock.flush();

		return sock.readUTFN();
	}

	/**
	 * @param user User session id.
	 * @param cono Company number to assign the record to.
	 * @param divi Division to assign the record to.
	 * @param name_values Name-value pairs whose values to set.
	 * @throws IOException
	 */
	public void setCacheValues(String user, int cono, String divi, Map name_values) throws IOException {
		// The cache key argument order is cono, divi, user, which differs from this method's
		// parameter order.
		String key = MvxSupervisor.createLDACacheKey(cono, divi, user);
		sock.writeInt(76);
		sock.writeUTF(key);
		// The count is sent before the pairs, so the map must not change while it is written.
		// Every key and value must be a String.
		Set keySet = name_values.keySet();
		int count = keySet.size();
		sock.writeInt(count);
		Iterator it = keySet.iterator();
		while (it.hasNext()) {
			String _key = (String) it.next();
			String _value = (String) name_values.get(_key);
			sock.writeUTF(_key);
			sock.writeUTF(_value);
		}
		// No reply is read for request 76.
		sock.flush();
	}

	/**
	 * @param user User session id.
	 * @param cono Company number to assign the record to.
	 * @param divi Division to assign the record to.
	 * @return Map of name-value pairs of cached data for supplied user-cono-divi.
	 * @throws IOException
	 */
	public Map getCacheValues(String user, int cono, String divi) throws IOException {
		String key = MvxSupervisor.createLDACacheKey(cono, divi, user);
		sock.writeInt(77);
		sock.writeUTF(key);
		sock.flush();
		// A count of 0 yields an empty map, not null.
		int count = sock.readInt();
		HashMap map = new HashMap();
		for (int i = 0; i < count; i++) {
			String _key = sock.readUTF();
			String _value = sock.readUTF();
			map.put(_key, _value);
		}
		sock.flush();
		return map;
	}

	public static class ConoDivi extends ConfigData.ConoDivi {

		public ConoDivi(int cono, String divi) {
			super(cono,divi);
		}

		public ConoDivi(int cono, String divi, String sysConf) {
			super(cono, divi, sysConf);
		}

	}

	/** subclass extension that implements abstract method in super class */
	public static class SysConfData extends ConfigData.SysConfData {

		/**
		 * @param dis
		 * @throws IOException
		 */
		public SysConfData(DataInputStream dis) throws IOException {
			super(dis);
		}

		/* (non-Javadoc)
		 * @see mvx.db.metadata.ConfigData.SysConfData#createSubComponent(java.io.DataInputStream)
		 */
		public ConfigData.SysConfComponent createSubComponent(DataInputStream dis) throws IOException {
			// Each sub-component parsed from the stream is built as this file's SysConfComponent
			// subclass.
			return new SysConfComponent(dis);
		}

	}

	public static class SysConfComponent extends ConfigData.SysConfComponent {

		/**
		 * @param dis
		 * @throws IOException
		 */
		public SysConfComponent(DataInputStream dis) throws IOException {
			super(dis);
		}

	}

	/**
	 * List all users logged on to server instances that are connected to the supervisor.
	 * @return Enumeration of {@link User}.
	 */
	public Enumeration listUsers() throws IOException {
		sock.writeInt(15);
		sock.flush();
		// Rows are read from the shared socket as the enumeration is consumed. Issue no other
		// request on this object until it has been read to the end.
		return new UsersEnumeration();
	}

	/**
	 * Server instance will request sysconf.dat server for the sysconf parameters. 
	 * @param sysConf Sysconf server client pool name.
	 * @returns Pre-parsed instance of sysconf xml data file.
	 * @throws IOException
	 */
	public SysConfData getSysConfData(String sysConf) throws IOException {
		// A null pool name returns null without contacting the server.
		if (sysConf == null) return null;
		sock.writeInt(16);
		sock.writeUTF(sysConf);
		sock.flush();
		// SysConfData parses straight from the socket stream. Its whole reply must be read before
		// the next request.
		return new SysConfData(sock.getDataInputStream());
	}

	public Enumeration listConoDivis() throws IOException {
		sock.writeInt(14);
		sock.flush();
		return new ConoDiviEnumeration();
	}

	public ConoDivi getDefaultContextForUser(String user) throws IOException {
		sock.writeInt(13);
		sock.writeUTF(user);
		sock.flush();
		int cono = sock.readInt();
		String divi = sock.readUTFN();

		// The division is read before this test so the reply is fully consumed even when cono is
		// 0, which means no default context.
		if (cono == 0)
			return null;
		return new ConoDivi(cono, divi);
	}

	public int getLockFlags() throws IOException {
		sock.writeInt(8);
		sock.flush();
		return sock.readInt();
	}

	public int getValidationType() throws IOException {
		sock.writeInt(10);
		sock.flush();
		return sock.readInt();
	}

	/**
	 * No reply is read for request 9.
	 */
	public void setLockFlags(int lockFlags) throws IOException {
		sock.writeInt(9);
		sock.writeInt(lockFlags);
		sock.flush();
	}

	public Enumeration listServers() throws IOException {
		sock.writeInt(1);
		sock.flush();
		return new ServersEnumeration();
	}

	public boolean findJob(String owner, String jno, String name, int type) throws IOException {
		sock.writeInt(87);
		sock.writeUTF(owner);
		sock.writeUTF(jno);
		sock.writeUTF(name);
		sock.writeInt(type);

		sock.flush();

		// Reply 1 means found, whereas the debug and trace setters treat 0 as success.
		return sock.readInt() == 1;
	}

	public Enumeration findSubsList(String key, int flags) throws IOException {
		sock.writeInt(78);
		sock.writeUTF(key);
		sock.writeInt(flags);
		sock.flush();
		return new FindSubsEnumeration();
	}

	/**
	 * Searching for SYRIX semi or single jobs list
	 * @param owner MvxSession.getClientID()
	 * @param jno MvxSession.getProgID() (optional, may be null or "")
	 * @param name MvxSession.getUserName() (optional, may be null or "")
	 * @param type MvxSession.GetSubType() (either TYPE_SEMI_SYRIX_JOB or TYPE_REGULAR_JOB, null is not acceptable here)
	 * @return Enumeration of <code>AJob</code>
	 * @throws IOException
	 */
	public Enumeration findJobList(String owner, String jno, String name, int type) throws IOException {
		// A blank batch job number is sent when no batch filter applies.
		return findJobList(owner, jno, name, type, "");
	}

	/**
	 * Searching for batch (shell script) jobs list
	 * @param owner MvxSession.getClientID()
	 * @param jno MvxSession.getProgID() (optional, may be null or "")
	 * @param name MvxSession.getUserName() (optional, may be null or "")
	 * @param BJNO MvxSession.GetBatJobNo() (Batch job no to filter list for, null is not acceptable here)
	 * @return Enumeration of <code>AJob</code>
	 * @throws IOException
	 */
	public Enumeration findJobList(String owner, String jno, String name, String BJNO) throws IOException {
		// Type 2 selects batch jobs.
		return findJobList(owner, jno, name, 2, BJNO); // batch job type
	}

	/**
	 * Searching for batch (or all) jobs list
	 * @param BJNO MvxSession.GetBatJobNo() (Batch job no to filter list for, null is not acceptable here)
	 * @param type MvxSession.GetSubType() (either TYPE_BATCH_JOB or TYPE_ALL, null is not acceptable here)
	 * @return Enumeration of <code>AJob</code>
	 * @throws IOException
	 */
	public Enumeration findJobList(String BJNO, int type) throws IOException {
		// Blank owner, program and user leave only the type and batch job number as filters.
		return findJobList("", "", "", type, BJNO);
	}

	/**
	 * @param owner MvxSession.getClientID()
	 * @param jno MvxSession.getProgID() (optional, may be null or "")
	 * @param name MvxSession.getUserName() (optional, may be null or "")
	 * @param type MvxSession.GetSubType() (either TYPE_BATCH_JOB or TYPE_ALL, null is not acceptable here)
	 * @param BJNO MvxSession.GetBatJobNo() (Batch job no to filter list for, null is not acceptable here)
	 * @return Enumeration of <code>AJob</code>
	 * @throws IOException
	 */
	private Enumeration findJobList(String owner, String jno, String name, int type, String BJNO) throws IOException {
		sock.writeInt(82);
		sock.writeUTF(owner);
		sock.writeUTF(jno);
		sock.writeUTF(name);
		sock.writeInt(type);
		sock.writeUTF(BJNO);
		sock.flush();
		return new FindJobsEnumeration();
	}

	public boolean setDebugUser(String userName, boolean bSet) throws IOException {
		sock.writeInt(5);
		sock.writeUTF(userName);
		// The flag is sent as an int, 1 to set and 0 to clear.
		sock.writeInt(bSet ? 1 : 0);
		sock.flush();
		// Reply 0 means success.
		return sock.readInt() == 0;
	}

	public Enumeration listDebugUsers() throws IOException {
		sock.writeInt(6);
		sock.flush();
		return new StringEnumeration();
	}

	public boolean setTraceUser(String userName, boolean bSet) throws IOException {
		sock.writeInt(17);
		sock.writeUTF(userName);
		sock.writeInt(bSet ? 1 : 0);
		sock.flush();
		return sock.readInt() == 0;
	}

	public Enumeration listTraceUsers() throws IOException {
		sock.writeInt(18);
		sock.flush();
		return new StringEnumeration();
	}

	public Enumeration listJobQueue(String owner) throws IOException {
		sock.writeInt(3);
		sock.writeUTF(owner);
		sock.flush();
		return new JobQEnumeration();
	}

	class FindJobsEnumeration extends GenericEnumeration {
		FindJobsEnumeration() {
		}

		public Object nextElement() {

			try {
				String addr = sock.readUTF();
				int port = sock.readInt();
				String name = sock.readUTF();
				int id = sock.readInt();
				String uid = sock.readUTF();
				int type = sock.readInt();
				String status = sock.readUTF();
				int load = sock.readInt();
				// The wire order is uid then type, but AJob takes type before uid.
				return new AJob(addr, port, name, id, type, uid, status, load);
			} catch (IOException ex) {
				return null;
			}
		}
	}

	class FindSubsEnumeration extends GenericEnumeration {
		FindSubsEnumeration() {
		}

		public Object nextElement() {

			try {
				String addr = sock.readUTF();
				int port = sock.readInt();
				String key = sock.readUTF();
				int flags = sock.readInt();
				return new ASubs(addr, port, flags, key);
			} catch (IOException ex) {
				return null;
			}
		}
	}

	class ServersEnumeration extends GenericEnumeration {
		ServersEnumeration() {
		}

		public Object nextElement() {

			try {
				String addr = sock.readUTF();
				int port = sock.readInt();
				int flags = sock.readInt();
				int status = sock.readInt();
				AServer aServer = new AServer(addr, port, flags);
				// Status 1 marks the server as down. Any other value leaves it up.
				aServer.setDown(status == 1);
				return aServer;
			} catch (IOException ex) {
				return null;
			}
		}
	}

	class ConoDiviEnumeration extends GenericEnumeration {

		ConoDiviEnumeration() {
			super();
		}

		public Object nextElement() {

			try {
				int cono = sock.readInt();
				String divi = sock.readUTF();
				String sysconf = sock.readUTF();
				return new ConoDivi(cono, divi, sysconf);
			} catch (IOException ex) {
				return null;
			}
		}
	}

	class UsersEnumeration extends GenericEnumeration {

		UsersEnumeration() {
			super();
		}

		public Object nextElement() {

			try {
				String user = sock.readUTF();
				int cono = sock.readInt();
				String divi = sock.readUTF();
				return new User(user, cono, divi);
			} catch (IOException ex) {
				return null;
			}
		}
	}

	public static class User {
		public String usid;
		public int cono;
		public String divi;

		public User(String usid, int cono, String divi) {
			this.usid = usid;
			this.cono = cono;
			this.divi = divi;
		}
	}

	class JobQEnumeration extends GenericEnumeration {

		JobQEnumeration() {
			super();
		}

		public Object nextElement() {

			try {
				QueueJob j = new QueueJob();
				// Every field of a queued job is read with readString, in this fixed order.
				j.CONO = sock.readString();
				j.DIVI = sock.readString();
				j.SVRA = sock.readString();
				j.CLIA = sock.readString();
				j.JOBQ = sock.readString();
				j.JBPR = sock.readString();
				j.STAT = sock.readString();
				j.BJNO = sock.readString();
				j.JNA = sock.readString();
				j.JNU = sock.readString();
				j.RGDT = sock.readString();
				j.RGTM = sock.readString();
				j.LMDT = sock.readString();
				j.CHNO = sock.readString();
				j.CHID = sock.readString();

				return j;
			} catch (IOException ex) {
				return null;
			}
		}
	}

	public class QueueJob {
		public String CONO;
		public String DIVI;
		public String SVRA;
		public String CLIA;
		public String JOBQ;
		public String JBPR;
		public String STAT;
		public String BJNO;
		public String JNA;
		public String JNU;
		public String RGDT;
		public String RGTM;
		public String LMDT;
		public String CHNO;
		public String CHID;
	}

	/**
	 * Adds a warning "severity;id;text;..." of another VM to the supervisor's warnings (request
	 * 103, no reply).
	 */
	public void addWarning(String message) throws IOException {
		sock.writeInt(103);
		sock.writeUTF(message);
		sock.flush();
	}

	/**
	* Method that will add a value to the sum column of the counters table. Values that are not positive are ignored.
	* @param typeOptional The row's key type column.
	* @param subtypeOptional The row's key subtype column.
	* @param paramOptional The row's key parameter column value.
	* @param usidOptional The row's key user session id column value.
	* @param addValue The value to add to the last existing sum column value. If the row doesn't exists it will be created.
	* @param timestamp A timestamp that the modification must be performed at.
	* @throws IOException
	*/
	public void addCounter(String typeOptional, String subtypeOptional, String paramOptional, String usidOptional, long addValue, long timestamp)
		throws IOException {
		// Zero and negative values are dropped here. A negative value would otherwise reach
		// addRemoveCounter and be sent as a remove request.
		if (addValue > 0) addRemoveCounter(typeOptional, subtypeOptional, paramOptional, usidOptional, null, addValue, timestamp);
	}

	/**
	 * Method that will remove counters with the supplied key values. All field values of the key are optional.
	 * @param typeOptional The row's key type column.
	 * @param subtypeOptional The row's key subtype column.
	 * @param paramOptional The row's key parameter column value.
	 * @param usidOptional The row's key user session id column value.
	 * @return The number of deleted rows.
	 * @throws IOException
	 */
	public int removeCounters(String typeOptional, String subtypeOptional, String paramOptional, String usidOptional) throws IOException {
		// A negative addValue selects removal. The -1 timestamp is not sent.
		return addRemoveCounter(typeOptional, subtypeOptional, paramOptional, usidOptional, null, -1, -1);
	}

	/**
	 * Method that will remove the counters with the supplied key value-conditions. All field values of the key are optional.
	 * @param typeOptional The row's key type column.
	 * @param subtypeOptional The row's key subtype column.
	 * @param paramOptional The row's key parameter column value.
	 * @param usidOptional The row's key user session id column value.
	 * @return The number of deleted rows.
	 * @throws IOException
	 */
	public int removeCounters(String typeOptional, String subtypeOptional, String paramOptional, String usidOptional, String lastDateLessOrEqual)
		throws IOException {
		// A null date is sent as blank.
		return addRemoveCounter(typeOptional, subtypeOptional, paramOptional, usidOptional, lastDateLessOrEqual, -1, -1);
	}

	/**
	 * Method that will add or remove a value to the counters table.
	 * @param typeOptional The row's key type column.
	 * @param subtypeOptional The row's key subtype column.
	 * @param paramOptional The row's key parameter column value.
	 * @param usidOptional The row's key user session id column value.
	 * @param addValue The value to add to the last existing sum column value. If the value here is negative then counters are removed instead.
	 * @param lastDateLessOrEqual Such counters should be deleted whose last date field value is less or equal than supplied value here. This field is ignored when invoking this method with a sum field (addValue) whose value is not negative.
	 * @param timestamp A timestamp that the modification must be performed at. This field is ignored when invoking this method with negative add value field.
	 * @return The count returned by the server, or -1 if the request failed.
	 * @throws IOException
	 */
	private int addRemoveCounter(
		String typeOptional,
		String subtypeOptional,
		String paramOptional,
		String usidOptional,
		String lastDateLessOrEqual,
		long addValue,
		long timestamp)
		throws IOException {
		// Request 102 carries a sub-operation: 1 add, 2 remove, 3 list, 4 back up, 5 list backups,
		// 6 delete backup, 7 restore backup. An addValue of 0 counts as an add.
		sock.writeInt(102);
		if (addValue >= 0)
			sock.writeInt(1); // Add counter
		else
			sock.writeInt(2); // Remove counters

		sock.writeUTF(blankIfNull(typeOptional));
		sock.writeUTF(blankIfNull(subtypeOptional));
		sock.writeUTF(blankIfNull(paramOptional));
		sock.writeUTF(blankIfNull(usidOptional));
		// The add payload is two longs, and the remove payload is one date string. The server must
		// read the form that matches the sub-operation.
		if (addValue >= 0) {
			sock.writeLong(addValue);
			sock.writeLong(timestamp);
		} else
			sock.writeUTF(blankIfNull(lastDateLessOrEqual));
		sock.flush();
		int rc = sock.readInt();
		// The count follows only when rc is 0. On any other rc nothing more is read, and -1 is
		// returned.
		if (rc == 0) return sock.readInt();
		return -1;
	}

	/**
	 * List counters from server instance's PersistentCounters singleton instance. The request may be huge and it can consume alot of resources if the parameters match alot of rows.
	 * @param typeOptional The row's key type column.
	 * @param subtypeOptional The row's key subtype column.
	 * @param paramOptional The row's key parameter column value.
	 * @param usidOptional The row's key user session id column value.
	 * @param sumColumnsBitMask A bitmask flag with values from {@link PersistentCounters.CounterIterator} fields COL_SUM1, COL_SUM2, COL_SUM3.
	 * @param orderBy The order that the result rows should be listed in. This array may contain any or all of the values (or a subset of them) from {@link PersistentCounters.CounterIterator} fields COL_TYPE, COL_SUBTYPE, COL_PARAMETER, COL_LDA, COL_LDATETIME, COL_SUM1, COL_SUM2, COL_SUM3.
	 * @param maxRows The maximum rows to list.
	 * @returns {@link CounterIterator} that implemenents {@link PersistentCounters.CounterIterator}.
	 * @throws IOException
	 */
	public CounterIterator list(
		String typeOptional,
		String subtypeOptional,
		String paramOptional,
		String usidOptional,
		int sumColumnsBitMask,
		int[] orderBy,
		int maxRows)
		throws IOException {
		sock.writeInt(102);
		sock.writeInt(3); // List

		sock.writeUTF(blankIfNull(typeOptional));
		sock.writeUTF(blankIfNull(subtypeOptional));
		sock.writeUTF(blankIfNull(paramOptional));
		sock.writeUTF(blankIfNull(usidOptional));
		sock.writeInt(sumColumnsBitMask);
		// A null orderBy is sent as a count of 0.
		int orderByCount = (orderBy != null ? orderBy.length : 0);
		sock.writeInt(orderByCount);
		for (int i = 0; i < orderByCount; i++)
			sock.writeInt(orderBy[i]);
		sock.writeInt(maxRows);
		sock.flush();

		// Rows are read from the socket as the iterator advances. Drain or close it before the
		// next request.
		return new CounterIterator(sock);
	}

	/**
	 * Backup the counters to disk. 
	 * @param comment The comment to be added to the backup file.
	 * @return The backup file that was created or null.
	 * @throws IOException
	 */
	public String backupCounters(String comment) throws IOException {
		sock.writeInt(102);
		sock.writeInt(4); // Back up

		sock.writeUTF(comment);
		sock.flush();
		int rc = sock.readInt();
		// The file name follows only when rc is 0.
		if (rc == 0) return (sock.readUTF());
		return null;
	}

	/**
	 * List the backups from disk. 
	 * @returns An enumeration of backup disk file names, or null if there are none.
	 * @throws IOException
	 */
	public Enumeration listBackups() throws IOException {
		sock.writeInt(102);
		sock.writeInt(5); // List
		sock.flush();

		int listSize = sock.readInt();
		// A size of 0 or less returns null rather than an empty enumeration.
		if (listSize > 0) return new StringEnumeration();
		return null;
	}

	/**
	 * Delete a backup file from disk. 
	 * @returns Whether the delete was succesful or not.
	 * @throws IOException
	 */
	public boolean deleteBackup(String backupName) throws IOException {
		sock.writeInt(102);
		sock.writeInt(6); // Delete back up
		sock.writeUTF(backupName);
		sock.flush();

		int rc = sock.readInt();
		return (rc == 0);
	}

	/**
	 * Restore a backup file from disk. 
	 * @returns Whether the restore was succesful or not.
	 * @throws IOException
	 */
	public boolean restoreBackup(String backupName) throws IOException {
		sock.writeInt(102);
		sock.writeInt(7); // Restore back up
		sock.writeUTF(backupName);
		sock.flush();

		int rc = sock.readInt();
		return (rc == 0);
	}

	private static String blankIfNull(String s) {
		// Non-null values are also trimmed, so " A " is sent as "A" and a value of only spaces is
		// sent as blank.
		return s == null ? "" : s.trim();
	}

	public static class CounterIterator extends PersistentCounters.CounterIterator {

		private MvxSocket sock;

		CounterIterator(MvxSocket sock) {
			// The superclass state is unused here, because rows come from the socket instead.
			super(null, null, 0);
			this.sock = sock;
		}

		/**
		 * Each call consumes one int from the socket, and 1 means a row follows. Call it exactly
		 * once before each nextRow, or the stream loses its alignment. Any other value ends the
		 * listing and drops the socket, so later calls return false without reading.
		 */
		public boolean hasNext() {
			if (sock != null)
				try {
					int rc = sock.readInt();
					if (rc == 1) return true;
					sock = null;
				} catch (IOException ioe) {
					sock = null;
					throw new RuntimeException(ioe);
				}
			return false;
		}

		public String[] nextRow() {
			if (sock != null)
				try {
					// The same 7-element array is refilled on every row. A caller that keeps a row
					// past the next call must copy it first.
					if (currentObject == null) currentObject = new String[7];
					for (int i = 0; i < 7; i++)
						currentObject[i] = sock.readUTF();
					return currentObject;
				} catch (IOException ioe) {
					// A read failure ends the iteration and is thrown; later calls return null.
					sock = null;
					throw new RuntimeException(ioe);
				}
			return null;
		}

		public void close() {
			// Draining the remaining rows leaves the shared socket at the start of the next reply.
			// Without this, the next request would read leftover counter rows.
			while (hasNext())
				nextRow();
		}

		public Object next() {
			return nextRow();
		}

	}

	class StringArrayEnumeration extends GenericEnumeration {

		StringArrayEnumeration() {
		}

		public Object nextElement() {

			try {
				return sock.readStringArray();
			} catch (IOException ex) {
				return null;
			}
		}
	}

	private static void initParameters() {
		// The directory supplies the address and port used by the no-argument constructor.
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

		p_addr = mdir.getSupervisorAddress();
		p_port = mdir.getSupervisorPort();
	}
}
