/*
 * Resolves each file a generated program refers to against catalogue tables, recording whether it
 * is a data structure, a moppe file or a physical file, and loads physical-file field rows into
 * the referenced-file cache. executeRequests drives the sequence: it turns the request keys into
 * rows of m_RefFileType, runs the file-type queries, calls analysePrefix, in IDS mode fills system
 * id, customer, status and version from fileStatusMatrix, and finally loads field definitions into
 * m_RefFileCacheMatrix. The query builders read m_RefFileType, and the scans over it and over the
 * result matrices stop at the first row whose first column is null. Const.IDS switches each step
 * between two sets of catalogue tables.
 */
package tools.generator.dsp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;

import tools.generator.common.IDSConfig;
import tools.generator.common.Logg;

public class DBRefFileInfo extends RefFileInfo {
	/**
	 * Rows of file, system id, customer and file status, indexed by the fileStatus_ constants;
	 * filled by either table getter and searched by getIndexInFileStatusMatrix.
	 */
	private String[][] fileStatusMatrix;
	private Statement m_Statement;
	private Connection conn;
	private static final int fileStatus_FILE = 0;
	private static final int fileStatus_SYID = 1;
	private static final int fileStatus_CUNO = 2;
	private static final int fileStatus_FILE_STATUS = 3;
	private static final int fileStatus_NR_OF_COLS = 4;
	/**
	 * Column indexes into m_RefFileType; columns 0 to 2 hold the referred file, its type and its
	 * physical file, and this class writes "DS", "MOPPE" or "UNKNOWN" into the type column.
	 */
	private static final int RefFileType_SYID = 3;
	private static final int RefFileType_CUNO = 4;
	private static final int RefFileType_FILE_STATUS = 5;
	private static final int RefFileType_VERSION = 6;
	private static final int RefFileType_NR_OF_COLS = 7;

	/**
	 * Headings for all seven columns, used in IDS mode; the shorter list below covers only the
	 * first three columns.
	 */
	private static final String[] refFileTypeHeadsIDS = {
		"REFERRED|FILE",
		"REFERRED|FILE TYPE", 
		"REFERRED|PHYSICAL|FILE",
		"SYID",
		"CUNO",
		"FILE|STATUS",
		"VERSION"};

	private static final String[] refFileTypeHeads = {
		"REFERRED|FILE",
		"REFERRED|FILE TYPE", 
		"REFERRED|PHYSICAL|FILE"};

	/**
	 * The shared statement runs the plain catalogue queries, while the connection serves the
	 * prepared and separately created statements of the table getters.
	 */
	public DBRefFileInfo(DSPLogg logg,Logg eventLog,Statement statement, Connection conn) {
		super(logg,eventLog);
		this.conn = conn;
		m_Statement=statement;
		this.eventLog=eventLog;
	}

	public void executeRequests() {
		// One extra row is allocated so the last row keeps a null first column, the sentinel every
		// later loop stops on; with no requests the matrix is a single null row and nothing is
		// queried.
		m_RefFileType		= new String[requests.size()+1][RefFileType_NR_OF_COLS];
		
		if (requests.size()== 0) {
			return;
		}
		Enumeration e = requests.keys();
        int refFileTypeRow = 0;
		while(e.hasMoreElements()) {
            m_RefFileType[refFileTypeRow][0]= (String) e.nextElement();
		    // leave rest blank
			for (int i=1;i<RefFileType_NR_OF_COLS;i++) {
			    // Blank strings rather than nulls let the later equals("") checks run without null
			    // tests.
			    m_RefFileType[refFileTypeRow][i] = "";
			}
            refFileTypeRow++;
		}
        // The type query reads only column 0, while the status step and the field query read
        // column 2 and the IDS field query skips rows typed "DS". The boolean results are ignored
        // here, so a failed query just leaves its columns as they were.
        executeRefFileTypeSQL();
		analysePrefix();
		if (Const.IDS) {
			doIDS();
		}
		executePFInfoSQL();
	}

	private void buildTableGetterSQL2(String configPath) {
		// Fixed 2000 rows; unused rows stay null so getIndexInFileStatusMatrix stops at the first
		// one.
		fileStatusMatrix    = new String[2000][fileStatus_NR_OF_COLS];
		PreparedStatement configPathPrepStat = IDSConfig.prepareConfigQuery(
		conn,
		UserInput.getIDSchema() + ".",
		configPath);
		int fileStatusRow = 0;
		// Only rows with a non-empty physical file and a config entry for it get a status row, so
		// this matrix is keyed by physical file name.
		for (int refRow=0;m_RefFileType[refRow][0]!=null;refRow++) {
			String table = m_RefFileType[refRow][2];
			if (!table.equals("")) {
				IDSConfig idsc = IDSConfig.getConfigFromConfigPath(configPathPrepStat,table,"TABLE");
				if (idsc!=null) {
					fileStatusMatrix[fileStatusRow  ][fileStatus_FILE       ] = table;
					fileStatusMatrix[fileStatusRow  ][fileStatus_SYID       ] = idsc.syid;
					fileStatusMatrix[fileStatusRow  ][fileStatus_CUNO       ] = idsc.cuno;
					fileStatusMatrix[fileStatusRow++][fileStatus_FILE_STATUS] = idsc.fsts;
				}
			}
		}
        // Close failures are ignored; the matrix is already built at this point.
        try {
			configPathPrepStat.close();
		} catch (Throwable t) {
			
		}  
	}
	/**
	 * Prints the referred files before building the meta matrix.
	 */
	public void makeMetaMatrix() {
		// The heading list must match the columns filled: IDS mode adds system id, customer,
		// status and version.
		if (!Const.IDS) {
			eventLog.printMatrix(m_RefFileType,      "REFERRED FILES",    refFileTypeHeads);
		} else {
			eventLog.printMatrix(m_RefFileType,      "REFERRED FILES",    refFileTypeHeadsIDS);			
		}
		super.makeMetaMatrix();
	}

	private void doIDS() {
		String configPath = UserInput.getConfigPath();
		// With a config path, statuses come from the config tables keyed by physical file;
		// otherwise buildTableGetterSQL queries the source tables keyed by referred file name.
		if (configPath!=null) {
			buildTableGetterSQL2(configPath);
		} else {
			buildTableGetterSQL();
		}
		for (int row=0;m_RefFileType[row][0]!=null;row++) {
			if (!m_RefFileType[row][2].equals("")) {
				// The lookup key follows the same switch, column 2 with a config path and column 0
				// without, so each key matches how its matrix was built.
				int index = getIndexInFileStatusMatrix(configPath!=null ? m_RefFileType[row][2] : m_RefFileType[row][0]);
				if (index!=-1) {
					String syid = fileStatusMatrix[index][fileStatus_SYID];
					String cuno = fileStatusMatrix[index][fileStatus_CUNO];
					// Empty ids are shown as "Blank" so a matched row with blank ids reads
					// differently from an unmatched row, which keeps its "" columns.
					if (syid.equals("")) { syid = "Blank"; }
					if (cuno.equals("")) { cuno = "Blank"; }
					m_RefFileType[row][RefFileType_SYID] = syid;
					m_RefFileType[row][RefFileType_CUNO] = cuno;
					m_RefFileType[row][RefFileType_FILE_STATUS] = fileStatusMatrix[index][fileStatus_FILE_STATUS];
					m_RefFileType[row][RefFileType_VERSION    ] = UserInput.getVersion();						
				}
			}		
		}
	}

	private boolean executeRefFileTypeSQL() {
        ResultSet refFileTypeRes = null;
		String DS = 
		(!Const.IDS)?getRefFileType()
		             :getRefFileTypeIDS();
		// A null query means there were no rows to look up, so only the moppe step below can still
		// run.
		if (DS == null) {
			// nothing to look up
		} else {
			try {
				refFileTypeRes = m_Statement.executeQuery(DS);
				int noCols = refFileTypeRes.getMetaData().getColumnCount();
				boolean found    =   false;
				String  refFile = null;
				String refType  = null;
				while (refFileTypeRes.next()) {
					int row = 0;
					// Values are trimmed and upper-cased before matching column 0, so padding in
					// the catalogue doesn't stop a match.
					refFile = refFileTypeRes.getString(1).trim().toUpperCase();
					refType = refFileTypeRes.getString(2).trim().toUpperCase();
					// find row where refFile is regiseterd
					found = false;
					// Linear search from row 0; if no row matches, row stops on the null sentinel
					// row.
					while (m_RefFileType[row][0] != null && !found){
						if (refFile.equals(m_RefFileType[row][0])) {
							found = true;
						} else {
							++row;
						}	
					}
					// Outside IDS an ATNOMB of "0" marks a data structure; in IDS a FITX03 of "DS"
					// does. Any other value leaves the type column unchanged, so a file with
					// several result rows is marked DS if any of them qualifies.
					if (!Const.IDS) {
					// refType is an ds if contains is '0'
							if (refType.equals("0")) {
								m_RefFileType[row][1]= "DS";
							}						
					} else {
						if (refType.equals("DS")) {
							m_RefFileType[row][1]= "DS";
						}
					}
				}					
			} catch(SQLException e) {
				System.out.println(m_CurrentPgmName+"RefFileinfo:executeRefFileType"+e.toString());
				m_Logg.Eprintln(m_CurrentPgmName,"RefFileinfo","executeRefFileType",e.toString());
				eventLog.exception(e);
				return false;
			} finally {
				try {
					if (refFileTypeRes != null) { refFileTypeRes.close(); }
				} catch (SQLException e){
					eventLog.exception(e);
					return false ;
				}
			}
		}
		// If referred files types not found, look in the moppe file
		String moppe = null;
		// The moppe lookup runs only outside IDS mode; getMoppe selects only rows whose type is
		// still empty, so files already marked "DS" are not queried again.
		if (!Const.IDS) {
			moppe = getMoppe();
		}
		if (moppe != null) {
            ResultSet moppeRes = null;
			try {
				moppeRes = m_Statement.executeQuery(moppe);
				int noCols = moppeRes.getMetaData().getColumnCount();
				// The loop reads two columns, so a result with fewer is treated as a failure.
				if (noCols < 2) {
					m_Logg.Eprintln(m_CurrentPgmName,"MetaData","checkForReFilesInfo","getRefFileType: SQL failure");
					return false;
				}
				boolean found    =   false;
				String  refFile = null;
				String refType  = null;
				String prevRefFile = null;
	
				while (moppeRes.next()) {
					int row = 0;
					refFile = moppeRes.getString(1).trim().toUpperCase();	
					// A row whose file equals the immediately preceding row's file is skipped, so
					// only the first of adjacent duplicate rows counts.
					if (prevRefFile != null) {
						if (prevRefFile.equals(refFile)) {
							continue;
						}
					}
					prevRefFile = refFile;
					refType = moppeRes.getString(2).trim().toUpperCase();
					// find row where refFile is regiseterd
					found = false;
					while (m_RefFileType[row][0] != null && !found) {
						if (refFile.equals(m_RefFileType[row][0])) {
							found = true;
						} else {
							++row;
						}	
					}
					if (!Const.IDS) {
						// Any APNSCO value other than "0" or "1" marks the file as a moppe file.
						if (!refType.equals("0") && !refType.equals("1")) {
							m_RefFileType[row][1]= "MOPPE";
						}						
					}
				}				
			} catch(SQLException e) {
				System.out.println(m_CurrentPgmName+":getMoppe()"+e.toString());
				m_Logg.Eprintln(m_CurrentPgmName,"RefFileInfo","getMoppe()",e.toString());
				eventLog.exception(e);
				return false;
			} finally {
				try {
					if (moppeRes != null) { moppeRes.close();}
				} catch (SQLException e){
					eventLog.exception(e);
					return false;
				}
			}
		}
		return true;
	}			

	private boolean executePFInfoSQL() {
		// An empty buffer means that when no query is built, the grouping loop below sees a null
		// first row and copies nothing.
		String[][] tempBuffer = new String[2000][10];
		String SQL = (!Const.IDS)?getPFInfo()
		                         :getPFInfoIDS();
		ResultSet refPFInfoRes = null;
		if (SQL != null) {
			try {
				refPFInfoRes = m_Statement.executeQuery(SQL);
				if (refPFInfoRes != null) {
					// Width 12 pads the ten selected columns with two empty ones; a null return
					// means the row limit was hit, and the method gives up before touching the
					// cache.
					tempBuffer = insertResInMatrix(refPFInfoRes, 12);
					if (tempBuffer == null) {
						m_Logg.Eprintln(m_CurrentPgmName,"MetaData","checkForRefFilesInfo","pFInfoMatrix exceeded 2000 rows");
						return false;
					}
				}else {
					m_Logg.Eprintln(m_CurrentPgmName,"MetaData","checkForRefFilesInfo","Didn't get asked Pysical File Information from DataBase");
				}
			} catch(SQLException e) {
				System.out.println(m_CurrentPgmName+"MetaData:checkForRefFilesInfo"+"checkForRefFilesInfo "+e.toString());
				m_Logg.Eprintln(m_CurrentPgmName,"MetaData","checkForRefFilesInfo","checkForRefFilesInfo: "+e.toString());
				eventLog.exception(e);
				return false;
			} finally {
				try {
					if (refPFInfoRes != null) { refPFInfoRes.close(); }
				} catch (SQLException e){
					eventLog.exception(e);
					return false;
				}
			}
		}
		// Store references in the cache only while the FIOB index
		// doesn't decline
		int refRow   = 0;
		int tempRow  = 0; 
		String prevRefFile =null;
		int FIOBint=0;
		int TEMP_FIOB =7;
		int TEMP_FILE =0;
		// Grouping pass using column 7 (DHFOBO or FLMSEQ) as a sequence number. Rows of one file
		// are copied while the number doesn't fall; the first row where it falls is skipped, and
		// the scan restarts at the next row with that row's number as the baseline. Example for
		// one file with 1,2,3,1,2: copies 1,2,3, skips the second 1, then copies 2. Cache rows are
		// the same arrays as in tempBuffer.
		while (tempBuffer[tempRow][0]!= null) {
			prevRefFile =tempBuffer[tempRow][TEMP_FILE];
			FIOBint = Integer.parseInt(tempBuffer[tempRow][TEMP_FIOB]);
			while (tempBuffer[tempRow][TEMP_FILE] != null &&
				tempBuffer[tempRow][TEMP_FILE].equals(prevRefFile) && 
				Integer.parseInt(tempBuffer[tempRow][TEMP_FIOB])>= FIOBint) {
                  FIOBint = Integer.parseInt(tempBuffer[tempRow][TEMP_FIOB]);
                  m_RefFileCacheMatrix[refRow++] = tempBuffer[tempRow++];
				}
			if (tempBuffer[tempRow][TEMP_FILE] != null && tempBuffer[tempRow][TEMP_FILE].equals(prevRefFile)) {
				++tempRow;
			}
		}
		// Each physical-file group takes the first two characters of the field identifier in its
		// first row as its prefix, stored in column 8, and column 9 becomes "PF"; both overwrite
		// the system id and customer values selected by the query.
		int cacheRow = 0;
		String prePF     =null;
		String pFIndex  =null;
		while (m_RefFileCacheMatrix[cacheRow][0] != null){
			if (prePF == null || !prePF.equals(m_RefFileCacheMatrix[cacheRow][0])) {
				prePF = m_RefFileCacheMatrix[cacheRow][0];
				pFIndex = m_RefFileCacheMatrix[cacheRow][1].substring(0,2);				
			}
			m_RefFileCacheMatrix[cacheRow][8] = pFIndex;
			m_RefFileCacheMatrix[cacheRow][9] = "PF";

			// A column 6 value of the form "A,B" is split into columns 6 and 7, replacing the
			// sequence number in column 7; other non-empty values stay and column 7 keeps its
			// number, while an empty value sets both columns to null.
			if (m_RefFileCacheMatrix[cacheRow][6] != null) {
				if (!m_RefFileCacheMatrix[cacheRow][6].equals("")) {
					StringTokenizer st = new StringTokenizer(m_RefFileCacheMatrix[cacheRow][6],",");
					if (st.countTokens() == 2) {
						m_RefFileCacheMatrix[cacheRow][6] = (String) st.nextElement();
						m_RefFileCacheMatrix[cacheRow][7] = (String) st.nextElement();
					}
				} else {
					m_RefFileCacheMatrix[cacheRow][6] = null;
					m_RefFileCacheMatrix[cacheRow][7] = null;
				} 
			} else {
				m_RefFileCacheMatrix[cacheRow][7] = null;
			}
			++cacheRow;
		}
		// Any referred row with a physical file that has no cache rows is marked "UNKNOWN",
		// overriding whatever type it had.
		boolean found = false;
		for (refRow =0; m_RefFileType[refRow][0]!= null; ++refRow) {
			found    = false;
			cacheRow = 0;
			if (!m_RefFileType[refRow][2].equals("")) {
				while (m_RefFileCacheMatrix[cacheRow][0]!= null && !found) {
					if (m_RefFileType[refRow][2].equals(m_RefFileCacheMatrix[cacheRow][0])) {
						found = true;
					}
					++cacheRow;
				}
				if (!found) { m_RefFileType[refRow][1] = "UNKNOWN";}
			}
		}
		return true;
	}	

	private String getPFInfoIDS() {
		String SQL = null;
		boolean firstTime = true;
		StringBuffer FILEs = new StringBuffer();
		int row = 0;
		if (m_RefFileType != null) {
			FILEs.append("(");
			boolean foundFile = false;
			while (m_RefFileType[row][0] != null) {
				// Only non-DS rows whose physical file has a status row are queried, each adding a
				// term that matches file, system id, customer and status. Because AND binds
				// tighter than OR, "(A AND B or C AND D)" keeps each file's conditions together.
				if (!m_RefFileType[row][1].equals("DS")) {
					// dont look for DS, only PF
					 if (!m_RefFileType[row][2].equals("")) {
					 	int index = getIndexInFileStatusMatrix(m_RefFileType[row][2]);
					 	if (index != -1) {
							if (firstTime) {
								firstTime = false;					
							}else {
								FILEs.append(" or");
							}
							FILEs.append(" FLDEFS.FLFILE='");
							FILEs.append(escapeLiteral(m_RefFileType[row][2]));
							FILEs.append("'");
							FILEs.append("AND FLDEFS.FLSYID='");
							FILEs.append(escapeLiteral(fileStatusMatrix[index][fileStatus_SYID]));
							FILEs.append("'");
							FILEs.append("AND FLDEFS.FLCUNO='");
							FILEs.append(escapeLiteral(fileStatusMatrix[index][fileStatus_CUNO]));
							FILEs.append("'");
							FILEs.append("AND FLDEFS.FLFSTS='");
							FILEs.append(escapeLiteral(fileStatusMatrix[index][fileStatus_FILE_STATUS]));
							FILEs.append("'");
							foundFile = true;		
					 	}		
					}				
				}
				++row;		
			}
			FILEs.append(") ");
			// With no qualifying file the query is skipped and null is returned, which
			// executePFInfoSQL treats as nothing to load.
			if (!foundFile) { return null; }

			// The ORDER BY groups rows per file, puts non-blank system ids and customers before
			// blank ones and then orders by FLMSEQ, which the grouping pass relies on.
			// Integer.parseInt throws NumberFormatException if the version isn't numeric.
			SQL = 	"SELECT FLDEFS.FLFILE, " +
					"FLDEFS.FLFLDI, " +
					"FLDEFS.FLFLDT, " +
					"FLDEFS.FLFLDB, " +
					"FLDEFS.FLFLDD, " +
					"FLDEFS.FLFLDP, " +
					"FLDEFS.FLMAST, " +
					"FLDEFS.FLMSEQ, " +
					"FLDEFS.FLSYID, " +
					"FLDEFS.FLCUNO  " +
					"FROM " + UserInput.getIDSchema() + ".FLDEFS FLDEFS " +
					"WHERE "+
					FILEs.toString()+
					"AND (FLDEFS.FLVERS="+Integer.parseInt(UserInput.getVersion())+") "+
					"order by FLDEFS.FLFILE, FLDEFS.FLSYID DESC, FLDEFS.FLCUNO DESC, FLDEFS.FLMSEQ";
			eventLog.addSQLQuestion(SQL,"Referred file info");					
		}
		return SQL;
	}

	private String getPFInfo() {
		String SQL = null;
		StringBuffer DHFILEs = new StringBuffer();
		int row = 0;
		boolean firstTime = true;
		if (m_RefFileType != null) {
			boolean foundFile = false;
			DHFILEs.append("(");
			while (m_RefFileType[row][0] != null) {
				// Each row with a non-null type column adds its physical file from column 2, empty
				// or not; unlike the IDS builder, DS rows are not excluded.
				if (m_RefFileType[row][1] != null && m_RefFileType[row][0] != null) {
					if (firstTime) {
						firstTime = false;					
					}else {
						DHFILEs.append(" or");
					}
					DHFILEs.append(" TDOCHL.DHFILE='");
					DHFILEs.append(escapeLiteral(m_RefFileType[row][2]));
					DHFILEs.append("'");
					foundFile = true;
				}
				++row;		
			}
			DHFILEs.append(") ");
			if (!foundFile) { return null; }
			// syid - cuno
			SQL = "SELECT TDOCHL.DHFILE, " +
				"TDOCHL.DHFLDI, " +
				"TDOCHL.DHFLDT, " +
				"TDOCHL.DHFLDB, " +
				"TDOCHL.DHFLDD, " +
				"TDOCHL.DHFLDP, " +
				"TDOCHL.DHMAST, " +
				"TDOCHL.DHFOBO, " +
				"TDOCHL.DHSYID, " +
				"TDOCHL.DHCUNO " +
				"FROM TDOCHL " +
   				"where ((TDOCHL.DHSYID = '"+escapeLiteral(UserInput.getSyid())+"' "+
     			      "and TDOCHL.DHCUNO = '"+escapeLiteral(UserInput.getCuno())+"' )"+ 
				 "or (TDOCHL.DHSYID = '"+escapeLiteral(UserInput.getSyid())+"' "+
     			      "and TDOCHL.DHCUNO = '' )"+
     			 "or (TDOCHL.DHSYID = '' "+
     			      "and TDOCHL.DHCUNO = '"+escapeLiteral(UserInput.getCuno())+"' )"+
     			 "or (TDOCHL.DHSYID = '' "+
     			      "and TDOCHL.DHCUNO = '' ))"+
     			"and TDOCHL.DHFTYP = 'F' "+
				"and "+
				DHFILEs.toString()+
				" order by TDOCHL.DHFILE, TDOCHL.DHSYID DESC, TDOCHL.DHCUNO DESC, TDOCHL.DHFOBO";
			eventLog.addSQLQuestion(SQL,"Referred file info");					
		}
		return SQL;
	}	

	private String getRefFileType() {
		String SQL = null;
		boolean firstTime = true;
		StringBuffer atFile = new StringBuffer();
		int row = 0;
		// Returns null when there are no requests; otherwise every referred file is queried,
		// whatever its type.
		if (m_RefFileType[row][0] != null) {
			atFile.append("(");
			while (m_RefFileType[row][0] != null) {
				if (firstTime) {
					firstTime = false;					
				}else {
					atFile.append(" or");
				}
				atFile.append(" TFDBAS.ATFILE ='");
				atFile.append(escapeLiteral(m_RefFileType[row][0]));
				atFile.append("'");
				++row;		
			}
			atFile.append(")");
			if (atFile.toString().equals("()")) { return null; }

			// DISTINCT removes repeated file/type pairs, but a file with several ATNOMB values
			// still yields several rows.
			SQL = " SELECT DISTINCT TFDBAS.ATFILE, TFDBAS.ATNOMB "+
				" FROM TFDBAS WHERE"+
				atFile.toString();
			eventLog.addSQLQuestion(SQL,"Referred file types");
				
		}
		return SQL;
	}

	private String getMoppe() {
		String SQL = null;
		boolean firstTime = true;
		StringBuffer apFile = new StringBuffer();
		int row = 0;
		if (m_RefFileType[row][0] != null) {
			apFile.append("(");
			while (m_RefFileType[row][0] != null) {
				// Only files the type query left untyped are looked up; "()" means no term was
				// added, and null is returned.
				if (m_RefFileType[row][1].equals("")) {
					if (firstTime) {
						firstTime = false;					
					}else {
						apFile.append(" or");
					}
					apFile.append(" TFDACP.APFILE ='");
					apFile.append(escapeLiteral(m_RefFileType[row][0]));
					apFile.append("'");
				}
				++row;		
			}
			apFile.append(")");
			if (apFile.toString().equals("()")) { return null; }
			// The caller reads only APFILE and APNSCO; the four OR groups accept the same exact,
			// partial and blank system and customer combinations as getPFInfo.
			SQL = "SELECT TFDACP.APFILE, "+
				"TFDACP.APNSCO,\t"+
				"TFDACP.APSYID,\t"+
				"TFDACP.APCUNO\t"+
				"FROM TFDACP "+
			    "WHERE((("+
				"TFDACP.APSYID='"+escapeLiteral(UserInput.getSyid())+"')"+
				" AND "+
				"(TFDACP.APCUNO='"+escapeLiteral(UserInput.getCuno())+"'))"+
			    " OR"+
			    "((TFDACP.APSYID='')"+
				" AND "+
				"(TFDACP.APCUNO='"+escapeLiteral(UserInput.getCuno())+"'))"+
			    " OR"+
				"((TFDACP.APSYID='"+escapeLiteral(UserInput.getSyid())+"')"+
				" AND "+
				"(TFDACP.APCUNO=''))"+
			    " OR"+
				"((TFDACP.APSYID='')"+
				" AND "+
				"(TFDACP.APCUNO='')))"+
				" AND "+
				apFile.toString()+
				" ORDER BY TFDACP.APSYID DESC, TFDACP.APCUNO DESC";
			eventLog.addSQLQuestion(SQL,"Mopp file");	
		}
		return SQL;
	}

	private String getRefFileTypeIDS() {
		String SQL = null;
		boolean firstTime = true;
		StringBuffer atFile = new StringBuffer();
		int row = 0;
		if (m_RefFileType[row][0] != null) {
			atFile.append("(");
			while (m_RefFileType[row][0] != null) {
				if (firstTime) {
					firstTime = false;					
				}else {
					atFile.append(" or");
				}
				atFile.append(" TFINAM.FIFILE ='");
				atFile.append(escapeLiteral(m_RefFileType[row][0]));
				atFile.append("'");
				++row;		
			}
			atFile.append(") ");
			// IDS variant of the type query: only the given version's rows match, and the caller
			// reads just FIFILE and FITX03.
			SQL = "SELECT DISTINCT TFINAM.FIFILE, TFINAM.FITX03, TFINAM.FICUNO,"+
			      "\tTFINAM.FISYID"+
			      "\tFROM " + UserInput.getIDSchema() + ".TFINAM TFINAM " +
			      "WHERE " +
			      atFile.toString() +
			      " AND (TFINAM.FIVERS=" + Integer.parseInt(UserInput.getVersion()) + ") ";
			eventLog.addSQLQuestion(SQL,"Referred file types");				
		}
		return SQL;
	}

	/**
	 * Copies a result into a new 2000-row matrix whose width is the larger of nrOfCols and the
	 * result's column count; SQL nulls become "", values are trimmed and columns beyond the result
	 * are "". Example: nrOfCols 12 with 10 result columns fills indexes 10 and 11 with "".
	 */
	private String[][] insertResInMatrix(ResultSet result, int nrOfCols) throws SQLException {
		int noCols = result.getMetaData().getColumnCount();
		if (noCols > nrOfCols) {
			nrOfCols = noCols;
		}
		String[][] matrix = new String[2000][nrOfCols];
		int row;
		// Reading stops at 1999 rows so row 1999 stays null as the sentinel; reaching that limit
		// returns null, so a result of exactly 1999 rows is also treated as full.
		for (row = 0; result.next() && row < 1999; row++) {
			for (int i = 1; i <= nrOfCols; i++) {
				if (i<=noCols) {
					matrix[row][i-1] = result.getString(i);
					if (matrix[row][i-1] == null) {
						matrix[row][i-1] = "";
					} else {
						matrix[row][i-1] = matrix[row][i-1].trim();
					}
				}else {
					matrix[row][i-1] = "";
				}
			}
		}

		if (row == 1999) {
			return null; // matrix is full
		}
		return matrix;
	}

	/**
	 * Capacity of the SYID, CUNO and VERS arrays in buildTableGetterSQL, that is the longest
	 * version-inheritance chain they hold.
	 */
	int maxInheritanceLvl = 30;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

	private void buildTableGetterSQL() {
		ResultSet result = null;
		String[][] matrix = null;
		int counter;
		
 		StringBuffer strLookUp = new StringBuffer();
		boolean firstTime = true;
		int row = 0;
		// The lookup list uses column 0 names for rows that have a physical file, so the resulting
		// matrix is keyed by referred file name, matching the key doIDS uses without a config
		// path.
		while ( m_RefFileType[row][0] != null) {  
            if (!m_RefFileType[row][2].equals("")) {
				if (! firstTime) {
				    strLookUp.append("or");
				}else {
				    firstTime = false;
				}
				strLookUp.append(" TSSRCM='"+escapeLiteral(m_RefFileType[row][0])+"'");
			}
			++row;
		}
  		String strSQL =
  			"select TSSRCM, TSSYID, TSCUNO, TDFSTS from "+UserInput.getIDSchema()+".TSRCMA"+
  			" join "+UserInput.getIDSchema()+".TSLOCA on TDSYID = TSSYID"+
  			" and TDCUNO = TSCUNO"+
  			" and TDVERS = TSVERS"+
  			" and TDSRCM = TSSRCM"+
  			" and TDCOTY = TSSRCT"+
  			" and TDCOST = TSSTAT"+
  			" join "+UserInput.getIDSchema()+".TSVPTF"+
  			" on YYSYID = TDSYID"+
  			" and YYCUNO = TDCUNO"+
  			" and YYVERS = TDVERS"+
  			" and YYSTAT = '20'"+
			" and YYPTFS = TDPTFS"+
			" where ";
			

		String	 	 level1SQL =
 		"(TSSYID = '" + escapeLiteral(UserInput.getSyid()) + "'" +
	 		" and TSCUNO = '" + escapeLiteral(UserInput.getCuno()) + "'" +
	 		" and TSVERS = " + Integer.parseInt(UserInput.getVersion()) + "" +
 			" and TSSRCT = 'TABLE'" +
	 		" and (" + strLookUp + ")";

  		String tmpSQL1 = level1SQL;
		String[] SYID = new String[ maxInheritanceLvl];
		String[] CUNO = new String[ maxInheritanceLvl];
		int[] VERS = new int[ maxInheritanceLvl];
		SYID[0] = UserInput.getSyid();
		CUNO[0] = UserInput.getCuno();
		VERS[0] = Integer.parseInt(UserInput.getVersion());

		boolean hasMore = true;
		String negstrSQL = "";
		
		// A TSVERS row with TVIHER '1' names the parent system id, customer and version a level
		// inherits from; starting from the user's values, the loop below stores level n at index n
		// and walks the chain until no parent is found.
		String strSQL2 =
		"select TVSID1, TVCUN1, TVVER1 from "+UserInput.getIDSchema()+".TSVERS"+
		" where TVSYID = ?"+
		" and TVCUNO = ?"+
		" and TVVERS = ?"+
		" and TVIHER = '1'";

		// follow the version inheritance chain
		try {
		PreparedStatement stmt = conn.prepareStatement(strSQL2);
		    counter = 0;
			do {
				try {
					stmt.clearParameters();
					// Empty ids are sent as a single space, and the array slot itself is
					// overwritten, so the literals built below also use " " for that level.
					if (SYID[ counter].equals("")) {
						SYID[ counter] = " ";
					}
					if (CUNO[ counter].equals("")) {
						CUNO[ counter] = " ";
					}
					stmt.setString(1, SYID[ counter]);
					stmt.setString(2, CUNO[ counter]);
					stmt.setInt(3, VERS[ counter]);
					result = stmt.executeQuery();
					matrix = insertResInMatrix(result, 3);
				} catch (SQLException e) {
					matrix = null;
					eventLog.exception(e);
					System.out.println("ERROR in getWhere.\n"+e);
				} finally {
					try {
						if (result != null) {
							result.close();
						}
					} catch (SQLException e) {
						eventLog.exception(e);
					}
				}

				// Only the first parent row is followed; a failed query ends the chain just as a
				// missing parent does.
				if (matrix != null && matrix[0][0] != null) {
					SYID[counter + 1] = matrix[0][0];
					CUNO[counter + 1] = matrix[0][1];
					VERS[counter + 1] = Integer.parseInt(matrix[0][2]);
					hasMore = true;
				} else {
					hasMore = false;
				}
				counter++;
			} while (hasMore);
			stmt.close();
		} catch (SQLException e) {
			eventLog.exception(e);
		}
		// One clause per chain level. Each clause leaves a parenthesis open that the next clause's
		// ") or " or the final ")" closes, and levels above 0 add NOT IN subqueries so tables
		// defined at a nearer level win. Two levels give "where (L0 ... and (lookup)) or (L1 ...
		// and (lookup) and TSSRCM not in (select ... L0))".
		for (counter = 0; CUNO[ counter] != null; counter++) {
						negstrSQL = "";
						for (int i = counter - 1; i >= 0; i--) {

							 negstrSQL += " and TSSRCM not in";
							 negstrSQL += 
							 "(select TSSRCM from "+UserInput.getIDSchema()+".TSRCMA where "+
							 "TSSYID = '"+escapeLiteral(SYID[i])+"'"+
							 " and TSCUNO = '"+escapeLiteral(CUNO[i])+"'"+
							 " and TSVERS = "+VERS[i]+""+
							 " and TSSRCT = 'TABLE')";

						}

			tmpSQL1 =
  
			"(TSSYID = '" + escapeLiteral(SYID[ counter]) + "'" +
				" and TSCUNO = '" + escapeLiteral(CUNO[ counter]) + "'" +
				" and TSVERS = " + VERS[ counter] + "" +
				" and TSSRCT = 'TABLE'" +
				" and (" + strLookUp + ")";

			if (counter > 0) {
				strSQL += ") or ";
			}

			strSQL += (tmpSQL1);

			if (counter > 0) {
				strSQL += (negstrSQL);
			}
		}
		strSQL += ")";
		eventLog.addSQLQuestion(strSQL,"File status");
		counter = 0;
		fileStatusMatrix = new String[1][fileStatus_NR_OF_COLS];
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			result = stmt.executeQuery(strSQL);
			// Columns come back as file, system id, customer and status, matching the fileStatus_
			// indexes. The matrix stays empty when the query fails or returns too many rows.
			String[][] statusMatrix = insertResInMatrix(result, 4);
			if (statusMatrix != null) { fileStatusMatrix = statusMatrix; }
		} catch (SQLException e) {
			System.out.println("ERROR in getCUNO getSYID or getVERS.\n"+e);
			eventLog.exception(e);
		}finally {
			try {
				if (result != null) {
					result.close();
				}
				if (stmt != null) { stmt.close(); }
			} catch (SQLException e){
				eventLog.exception(e);
			}

		}
	}

	/**
	 * Doubles single quotes so a value stays inside its SQL string literal, e.g. AB'C becomes
	 * AB''C; String.valueOf turns null into the text "null".
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns the first row whose file equals the argument, or -1; it stops at the first null row,
	 * so the matrix needs a sentinel row or a match before its end.
	 */
	private int getIndexInFileStatusMatrix(String file) {
		for (int row = 0; fileStatusMatrix[row][0] != null; row++) {
			if (fileStatusMatrix[row][0].equals(file)) {
				return row;
			}
		}
		return -1;
	}	
}
