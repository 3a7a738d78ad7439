/*
 * Reads company, division, user and system-configuration records from database tables and returns
 * them as small value objects, some of which can be written to and read back from data streams.
 * Public lookups build SQL that names bare tables, then call executePreparedStatement or
 * execQuery. Those helpers find each table's schema along the library list, qualify the SQL, and
 * return a PCRS pairing the pooled connection with its result set. Each caller reads the rows and
 * passes the PCRS to release, which closes what is needed and returns the connection to the pool.
 * Schema names found are kept in a shared synchronized cache keyed by table name, and the database
 * type is read once at class load.
 */
package mvx.db.metadata;

import com.lorrovia.m3.torsatix.SysInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mvx.os.MvxStarter;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

public class ConfigData {

  /**
   * Library list from the directory shim, passed as the search path to every schema lookup.
   */
  private static String schemaPath;
  /**
   * Maps a bare table name to the schema it was found in; filled lazily by both query helpers and
   * shared by all threads, hence the synchronized wrapper.
   */
  private static Map schemaCache = Collections.synchronizedMap(new HashMap());
  /**
   * Set once at class load; it makes rTrim return a single blank instead of an empty string,
   * because Oracle treats a zero-length string as NULL and an equality test against NULL matches
   * no row.
   */
  private static boolean oracleNoEmptyString;

  /**
   * Logging concept name; log writes a message only when this concept is enabled in KQLOG.
   */
  private static final String concept = "fnd.ConfigData";
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";
  
  static { // determine dbtype
  	MvxDirectoryShim dirShim = MvxDirectoryProvider.getDirectory();
  	String dbType = dirShim.getDbType();
    // The type comparison is case-insensitive, so "oracle" and "Oracle" both set the flag.
    if(dbType.toUpperCase().equals("ORACLE"))
    	oracleNoEmptyString = true;
    else
    	oracleNoEmptyString = false;
  }

  static { // get schema list from shim
    MvxDirectoryShim schemaShim = MvxDirectoryProvider.getDirectory();
    // Read once here and reused for the life of the class.
    schemaPath = schemaShim.getDbLibraryList();
  }

  private static void log(String msg) {
    if (KQLOG.isConceptEnabled(concept)) KQLOG.concept(concept, msg);
  }

  /**
   * Returns true when the joined query yields at least one row for the user, company and division.
   * Returns false when it yields none, when the query could not be run, or when reading rows
   * fails.
   */
  public static boolean userHasConoDivi(String uid, int cono, String divi) {

    log("userHasConoDivi uid="+uid+" cono="+cono+" divi="+divi);

    // Each listed name is qualified with its schema at its first occurrence in the query before
    // preparing.
    String[] tables = { "CSYUSR", "CMNCMP", "CMNDIV" };

    String query = "select CRCONO from CSYUSR, CMNCMP, CMNDIV "+
				"where CRCONO=? and CRDIVI=? and CRRESP = ? "+
	    		"and JICONO=? and CCCONO=? and CCDIVI=?";	    	
            
    // Order must follow the placeholders: company, division, user, then company twice and division
    // again; every value is bound as a string.
    String params[] = { String.valueOf(cono), divi, uid, String.valueOf(cono), String.valueOf(cono), divi };

    PCRS pcrs = executePreparedStatement(tables, query, params);
    boolean ok = false;
    if (pcrs != null) {
	ResultSet rs = pcrs.rs;
      try {
        // Drains all rows, though one is enough to set the result.
        while (rs.next()) {
	  ok = true;
        }
      } catch (SQLException sqle) {
        log("userHasConoDivi exception while looping through resultset: "+sqle);
      } finally { 
        // Runs whether or not reading failed, so the connection always goes back to the pool.
        release(pcrs);
      }
    }
    log("userHasConoDivi returned "+ok);
    return ok;
  }

  /**
   * Lists every division row ordered by company then division, each with its trimmed system
   * configuration name; returns an empty list when the query cannot be run.
   */
  public static ArrayList listConoDiviSysconfs() {
    log("listConoDiviSysconfs");
    ArrayList conoDivis = new ArrayList();
    String sql = "select CCCONO, CCDIVI, CCLLID from CMNDIV order by CCCONO, CCDIVI";

    PCRS pcrs = execQuery("CMNDIV", sql);
    if (pcrs != null) {
      ResultSet rs = pcrs.rs;
      try {
        while (rs.next()) {
	  int cono = rs.getInt(1);
	  String divi = rs.getString(2);
	  // Only the configuration name is trimmed; the division keeps any padding from the column.
	  String sysConf = rs.getString(3).trim();
	  conoDivis.add(new ConoDivi(cono, divi, sysConf));
        }
      } catch (SQLException sqle) {
        log("listConoDiviSysconfs exception while looping through resultset: "+sqle);
      } finally { 
        release(pcrs);
      }
    }
    log("listConoDiviSysconfs returned "+conoDivis.size()+" cono/divis");
    return conoDivis;
  }

  /**
   * Never returns null: an unknown name gives a SysConfData with found set to false.
   */
  public static SysConfData getSysConfData(String sysConf) {

    log("getSysConfData sysConf="+sysConf);
    // Trailing blanks are dropped before binding, so "PROD  " looks up "PROD".
    sysConf = rTrim(sysConf);

    String sql = "select SYENCO, SYTX40, SYCOC1, SYCOC2, SYCOC3, SYCOC4, SYCOC5 from "+
	    	 "CMNSYC where SYENCO = ?";

    SysConfData scd = new SysConfData(sysConf);

    PCRS pcrs = executePreparedStatement("CMNSYC", sql, new String[] { sysConf });
    if (pcrs != null) {
      ResultSet rs = pcrs.rs;
      try {
        if (rs != null && rs.next()) {
	    sysConf = rs.getString(1).trim();
            scd.description = rs.getString(2).trim();

	    // Up to five component names come from columns 3 to 7, and blank slots are skipped, so a
	    // row with names only in slots 1 and 4 yields two components.
	    ArrayList compNames = new ArrayList();

	    for (int i = 0; i < 5; i++) {
	      String comp = rs.getString(3+i).trim();
	      if (comp.length() > 0) compNames.add(comp);
	    }

            rs = null; // done with this result set;

	    for (int i = 0; i < compNames.size(); i++) {
	      // Each component is fetched with its own query before the outer PCRS is released in the
	      // finally block.
	      SysConfComponent scc = getSysConfComponent((String)compNames.get(i));
	      scd.components.add(scc);
	    }
        } else {
	    scd.found = false;
        }
      } catch (SQLException sqle) {
        log("getSysConfData exception while looping through resultset: "+sqle);
      } finally { 
        release(pcrs);
      }
    }

    log("getSysConfData returned "+scd);
    return scd;
  }

  /**
   * Fills the component's lists from one CMNCOC row; a missing row leaves found false and the
   * lists empty.
   */
  public static SysConfComponent getSysConfComponent(String sysConfComponent) {

    log("getSysConfComponent sysConfComponent="+sysConfComponent);
    sysConfComponent = rTrim(sysConfComponent);

    SysConfComponent scc = new SysConfComponent(sysConfComponent);

    String sql = "select COCOCO, COTX40, COSP01, COSP02, COSP03, COSP04, COSP05, "+
	    	 "CODBL1, CODBL2, CODBL3, CODBL4, CODBL5, COVP01, COVP02, COVP03, COVP04, COVP05 "+
		 "from CMNCOC where COCOCO=?";

    PCRS pcrs = executePreparedStatement("CMNCOC", sql, new String[] { sysConfComponent });
    if (pcrs != null) {
      ResultSet rs = pcrs.rs;
      try {
        if (rs != null && rs.next()) {
            sysConfComponent = rs.getString(1).trim(); 
            scc.description = rs.getString(2).trim(); 

	    // Columns 3 to 7 hold class path entries, 8 to 12 database schemas and 13 to 17 view path
	    // entries; each group is read as five slots, leaving out blank ones.
	    for (int i = 0; i < 5; i++) {
	      String comp = rs.getString(3+i).trim();
	      if (comp.length() > 0) scc.classPathElements.add(comp);
	    }

	    for (int i = 0; i < 5; i++) {
	      String comp = rs.getString(8+i).trim();
	      if (comp.length() > 0) scc.dbSchemas.add(comp);
	    }

	    for (int i = 0; i < 5; i++) {
	      String comp = rs.getString(13+i).trim();
	      if (comp.length() > 0) scc.viewPathElements.add(comp);
	    }

            rs = null; // done with this result set;

        } else {
	    scc.found = false;
        }
      } catch (SQLException sqle) {
        log("getSysConfComponent exception while looping through resultset: "+sqle);
      } finally { 
        release(pcrs);
      }
    }

    log("getSysConfComponent returned "+scc);
    return scc;
  }

  /**
   * Returns the name and description of every configuration ordered by name; these entries carry
   * no components.
   */
  public static ArrayList listSysConfs() {

    log("listSysConfs");
    ArrayList sysConfs = new ArrayList();

    String sql = "select SYENCO, SYTX40 from CMNSYC order by SYENCO";

    PCRS pcrs = execQuery("CMNSYC", sql);
    if (pcrs != null) {
      ResultSet rs = pcrs.rs;
      try {
        while (rs != null && rs.next()) {
	  String sysConf = rs.getString(1).trim();
	  String desc = rs.getString(2).trim();
	  sysConfs.add(new SysConfData(sysConf, desc));
        }
      } catch (SQLException sqle) {
        log("listSysConfs exception while looping through resultset: "+sqle);
      } 
      // Called only after the loop and its catch, so the connection is returned also when reading
      // fails.
      release(pcrs);
    }

    log("listSysConfs returned "+sysConfs.size()+" sysConfs");
    return sysConfs;
  }

  /**
   * If several rows match, the last one read wins; no match or a failed query gives null.
   */
  public static User getUser(String usid) {
    log("getUser usid="+usid);
    // The trimmed id is also what goes into the returned User.
    usid = rTrim(usid);

    User user = null;

    SysInfo.getTimeMicros();

    PCRS pcrs = executePreparedStatement("CMNUSR", "select JUDFCO, JUDFDI from CMNUSR where JUUSID = ?", new String[] {usid});

    if (pcrs != null) {
      try {
        while (pcrs.rs.next()) {
	  int cono = pcrs.rs.getInt(1);
	  String divi = pcrs.rs.getString(2);
	  user = new User(usid, cono, divi);
        }
        SysInfo.getTimeMicros();

      } catch (SQLException sqle) {
        log("getUser exception while looping through resultset: "+sqle);
      } finally { 
        release(pcrs);
      }
    }
    log("getUser returned "+user);
    return user;
  }

  /**
   * Lists every user ordered by id; the id is trimmed but the default division is kept as read.
   */
  public static ArrayList listUsers() {
    log("listUsers");
    ArrayList users = new ArrayList();

    String sql = "select JUUSID, JUDFCO, JUDFDI from CMNUSR order by JUUSID";

    PCRS pcrs = execQuery("CMNUSR", sql);
    if (pcrs != null) {
      ResultSet rs = pcrs.rs;
      try {
        while (rs.next()) {
	  String user = rs.getString(1).trim();
	  int cono = rs.getInt(2);
	  String divi = rs.getString(3);
	  users.add(new User(user, cono, divi));
        }
      } catch (SQLException sqle) {
        log("listUsers exception while looping through resultset: "+sqle);
      } 
      release(pcrs);
    }

    log("listUsers returned "+users.size()+" users");
    return users;
  }

  /**
   * Strips trailing spaces only, leaving leading ones. For example, "AB  " becomes "AB", while "
   * " or "" becomes " " on Oracle and "" elsewhere. A string without trailing spaces is returned
   * as the same object.
   */
  private static String rTrim(String s) {
    if (s == null) return null;
    int len = s.length();
    while ((len > 0) && (s.charAt(len-1) == ' ')) len--;
    if (len == 0) if (oracleNoEmptyString) return " ";	
		  else return "";
    if (len != s.length()) return s.substring(0, len);
    else return s;
  }

  /**
   * Convenience form for a query that names a single table.
   */
  private static PCRS executePreparedStatement(String table, String sql, String[] params) {
  	return executePreparedStatement(new String[] { table }, sql, params);
  }
  
  /**
   * Tries up to fifteen connections. A prepared statement the connection already holds under the
   * unqualified SQL is reused; otherwise the SQL is schema-qualified and prepared under that same
   * key. On success the returned PCRS holds the connection until release. If a schema cannot be
   * found, null is returned at once. If prepare or execute fails, a connection that still verifies
   * is released and null is returned.
   */
  private static PCRS executePreparedStatement(String[] tables, String sql, String[] params) {
    DatabaseMetaData dmd = DatabaseMetaData.getInstance();
    for (int tjatLoop = 0; tjatLoop < 15; tjatLoop++) {
    	DatabaseMetaData.PooledCon pcon = dmd.getConnection(false);
    	PreparedStatement ps = pcon.getPreparedStatement(sql);
    	if (ps == null) { // not found, do a prepare
	      String sqlQualified = sql;
	      for (int i=0; i<tables.length; i++) {
	        String table = tables[i];
	        // The cache spares a metadata search on later calls for the same table.
	        String schema = (String) schemaCache.get(table); // check cache first
	       	if (schema == null) { // not found, do an expensive schema lookup
	          schema = dmd.getSchemaForTable(schemaPath, table);
	          schemaCache.put(table, schema);
	        }
	        if (schema == null) { // still not found, give up
	          log("execQuery schema lookup failed for table "+table+". Searched schemas: "+schemaPath);
	          dmd.releaseConnection(pcon);
	          return null;
	        }
	        // replaceFirst qualifies only the first occurrence, so each table name must first
	        // appear where it is used as a table.
	        sqlQualified = sqlQualified.replaceFirst(table, schema + "."+ table);
	      }
	      log("executePreparedStatement prepare "+sqlQualified);
	      try { ps = pcon.prepareStatement(sql, sqlQualified);
	      } catch (SQLException sqle) {
	        log("executePreparedStatement failed for query "+sqlQualified+": "+sqle);
	      }
	    }
	    if (ps != null) { // got it
	      log("executePreparedStatement execute "+sql);
	      if (params != null) for (int i=0; i<params.length; i++) log("executePreparedStatement execute param" + (i+1) +": "+params[i]);
	      try {
	   	    // JDBC parameter indexes start at 1, hence i+1.
	   	    for (int i=0; params!=null && i<params.length; i++) ps.setString(i+1, params[i]);
	        ResultSet rs = ps.executeQuery();
	        return new PCRS(pcon, rs);
	      } catch (SQLException sqle) {
	        log("executePreparedStatement failed for query "+sql+": "+sqle);
	      }
	    }
	    // execution failed, let's see if it needs to go to the garbage heap
	    if (pcon.verify()) { // still ok
	      // release back to pool
	   	  dmd.releaseConnection(pcon);
	   	  // A connection that still verifies is back in the pool, and no further attempt is made.
	   	  break;// bail on for loop
	    } else { // failed, close it
	   	  // Closed rather than released, so it does not return to the pool, and the loop starts
	   	  // another attempt.
	   	  pcon.close();
	   	  // loop and try again
	    }
    }
    return null;
  }

  /**
   * Single-attempt path for parameterless SQL, run through a new plain Statement. A failed schema
   * lookup returns null before any connection is taken. An SQLException closes the statement and
   * releases the connection, since no PCRS reaches the caller.
   */
  private static PCRS execQuery(String table, String sql) {

    DatabaseMetaData dmd = DatabaseMetaData.getInstance();
    DatabaseMetaData.PooledCon pcon = null;
    Statement stmt = null;

    try {

      String schema = (String) schemaCache.get(table); // check cache first

      if (schema == null) { // not found, do an expensive schema lookup
        schema = dmd.getSchemaForTable(schemaPath, table);
	schemaCache.put(table, schema);
      }

      if (schema == null) { // still not found, give up
	log("execQuery schema lookup failed for table "+table+". Searched schemas: "+schemaPath);
	return null;
      }

      // Qualifies the first occurrence of the table name; for example, CMNUSR becomes
      // schema.CMNUSR.
      sql = sql.replaceFirst(table, schema + "."+ table);
      pcon = dmd.getConnection();

      stmt = pcon.con.createStatement();
      log("execQuery: "+sql);
      ResultSet rs = stmt.executeQuery(sql);
      return new PCRS(pcon, rs);
    } catch (SQLException sqle) {
      log("execQuery failed for query "+sql+": "+sqle);
      if (stmt != null) {
        try { stmt.close();
        } catch (SQLException closeEx) { /* do nothing */ }
      }
      dmd.releaseConnection(pcon); // release connection on error, PCRS hasn't been returned
      return null;
    }
  }

  /**
   * Pairs a pooled connection with the result set read from it, so release can return both
   * together.
   */
  private static class PCRS {
    private ResultSet rs;
    private DatabaseMetaData.PooledCon pcon;
    private PreparedStatement ps;
    private PCRS(DatabaseMetaData.PooledCon pcon, ResultSet rs) {
      this.pcon = pcon;
      this.rs = rs;
    }
    private PCRS(DatabaseMetaData.PooledCon pcon, PreparedStatement ps) {
      this.pcon = pcon;
      this.ps = ps;
    }
  }

  /**
   * Expects a non-null PCRS. Closes the result set, then closes its statement only when that is a
   * plain Statement; prepared statements stay open because the connection keeps them for reuse
   * under their SQL. The connection is released last.
   */
  private static void release(PCRS pcrs) {
     ResultSet rs = pcrs.rs;
     Statement stmt = null; // not needed for pre-parsed statements

     if (rs != null) {
       try { Statement rsStmt = rs.getStatement();
             if (!(rsStmt instanceof PreparedStatement))
               stmt = rsStmt;
       } catch (SQLException sqle) { stmt = null; }
     }
     if (rs != null) {
       try { rs.close(); 
       } catch (SQLException sqle) { /* do nothing */ }
     }
     if (stmt != null) {
       try { stmt.close(); 
       } catch (SQLException sqle) { /* do nothing */ }
     }
     DatabaseMetaData.getInstance().releaseConnection(pcrs.pcon);
  }

  public static class SysConfData {
    public String sysConf;
    public String description;
    public boolean found = true;
    public ArrayList components = new ArrayList();

    public SysConfData() {
      this(null, null);
    }

    /**
     * Reads the layout written by write: name, found flag, and only when found the description, a
     * component count and that many components.
     */
    public SysConfData(DataInputStream dis) throws IOException {
      sysConf = dis.readUTF();
      found = dis.readBoolean();
      if (found) {
        description = dis.readUTF();
	int count = dis.readInt();
	for (int i = 0; i < count; i++) {
	  components.add(createSubComponent(dis));
	}
      }
    }

    /**
     * Called once per component while reading; it is public and non-final, so a subclass can
     * return its own component type.
     */
    public SysConfComponent createSubComponent(DataInputStream dis) throws IOException {
      return new SysConfComponent(dis);
    }

    public SysConfData(String sysConf) {
      this(sysConf, null);
    }

    public SysConfData(String sysConf, String desc) {
      this.sysConf = sysConf;
      description = desc;
    }

    public String toString() {
      return "SysConf="+sysConf+" "+(found? "desc="+description+" components="+components: "Not Found!");
    }

    /**
     * writeUTF rejects null, so sysConf must be non-null before writing, and description too when
     * found is set.
     */
    public void write(DataOutputStream dos) throws IOException {
      dos.writeUTF(sysConf);
      dos.writeBoolean(found);
      if (found) {
        dos.writeUTF(description);
        dos.writeInt(components.size());

        for (int i = 0; i < components.size(); i++) {
          SysConfComponent dbsc = (SysConfComponent) components.get(i);
          dbsc.write(dos);
        }
      }
    }
  }

  public static class SysConfComponent {
    public String sysConfComp;
    public String description;
    public ArrayList dbSchemas = new ArrayList();
    public ArrayList viewPathElements = new ArrayList();
    public ArrayList classPathElements = new ArrayList();
    public boolean found = true;

    public SysConfComponent() {
      this((String) null);
    }

    /**
     * Reads the layout produced by write: name, found flag and, when found, description followed
     * by schemas, view path and class path, each as a count and then that many strings.
     */
    public SysConfComponent(DataInputStream dis) throws IOException {
      this.sysConfComp = dis.readUTF();
      found = dis.readBoolean();
      if (found) {
        description = dis.readUTF();
        // Read the dbSchemas
        int dbCount = dis.readInt();
        for (int i = 0; i < dbCount; i++) {
          dbSchemas.add(dis.readUTF());
        }
        // Read the viewPathElements
        int vpCount = dis.readInt();
        for (int i = 0; i < vpCount; i++) {
          viewPathElements.add(dis.readUTF());
        }
        // Read the classPathElements
        int cpCount = dis.readInt();
        for (int i = 0; i < cpCount; i++) {
          classPathElements.add(dis.readUTF());
        }
      }
    }

    public SysConfComponent(String sysConfComp) {
      this.sysConfComp = sysConfComp;
    }

    public String toString() {
      return "sysConfComp="+sysConfComp+(found? " desc="+description+" CP="+classPathElements+" DB="+dbSchemas+" VP="+viewPathElements: "Not Found!");
    }

    /**
     * Lists are written in the order schemas, view path, class path; the reading constructor
     * depends on that order.
     */
    public void write(DataOutputStream dos) throws IOException {
      dos.writeUTF(sysConfComp);
      dos.writeBoolean(found);
      if (found) {
        dos.writeUTF(description);
        dos.writeInt(dbSchemas.size());
        for (int i=0; i<dbSchemas.size(); i++) dos.writeUTF((String)dbSchemas.get(i));
        dos.writeInt(viewPathElements.size());
        for (int i=0; i<viewPathElements.size(); i++) dos.writeUTF((String)viewPathElements.get(i));
        dos.writeInt(classPathElements.size());
        for (int i=0; i<classPathElements.size(); i++) dos.writeUTF((String)classPathElements.get(i));
      }
    }
  }

  public static class User {
    public String user;
    public int defaultCono;
    public String defaultDivi;
    /**
     * Wall-clock milliseconds when this object was built, not when the row was stored.
     */
    public long creationTimeStamp;

    public User(String user, int cono, String divi) {
      this.user = user;
      defaultCono = cono;
      defaultDivi = divi;
      creationTimeStamp = System.currentTimeMillis();
    }

    public String toString() {
      return "USER "+user+" ["+ "cono="+defaultCono+" divi="+defaultDivi+"]";
    }
  }

  /**
   * Company number, division and system configuration name from one division row.
   */
  public static class ConoDivi {
    public int cono; 
    public String divi;
    public String sysconf;

    public ConoDivi() {
      this(0, null, null);
    }

    public ConoDivi(int cono, String divi) {
      this(cono, divi, null);
    }

    public ConoDivi(int cono, String divi, String sysconf) {
      this.cono = cono;
      this.divi = divi;
      this.sysconf = sysconf;
    }

    public String toString() {
      return "Cono="+cono+" Divi="+divi+" sysConf="+sysconf;
    }
  }

  /**
   * Returns at once; the connection check runs on a new thread and reports through the token.
   */
  public static void checkParameters(final MvxStarter.CheckToken ct) {
    // Do the check on another thread
    new Thread() {
      public void run() {
        check(ct);
      }
    }.start();
  }

  /**
   * Takes one pooled connection and returns it to show the database is reachable. Any Throwable
   * goes to the token's error log, and setDone is called afterwards in every case.
   */
  static void check(MvxStarter.CheckToken ct) {
    try {
      long now = System.currentTimeMillis();
      DatabaseMetaData.PooledCon pcon = DatabaseMetaData.getInstance().getConnection();
      DatabaseMetaData.getInstance().releaseConnection(pcon);
      long timeMS = System.currentTimeMillis() - now;
    } catch (Throwable t) {
      ct.errorLog("mvx.db.metadata.ConfigData " + t.getMessage());
    }
    ct.setDone();
  }
}
