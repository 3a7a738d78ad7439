package tools.generator.dsp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import tools.generator.common.Logg;

/**
 * Display metadata read from the database over JDBC (ODBC data source mode of DSPGen): fills the
 * DSPData, DSVari and RecFormats matrices with the layouts of Const, using DBRefFileInfo for the
 * referred files.
 * <p>
 * The rows of a program (DxPGNM) for the system id, customer, version and file status of
 * UserInput, in the tables of the IDS schema or, in CASE mode, unqualified: TVDFLD the fields of
 * the record formats (DV*, DVFIOB the usage: B both, O output, I input, H hidden ...), TVSFLD the
 * fields of the subfiles (DS*), TVRECF the record formats (DW*: DWFLDI the row type field of a
 * subfile, DWSFIL the subfile of a control format).
 */
public class DBMetaData extends MetaData {

	private Connection conn;

	public DBMetaData(DSPLogg logg, Connection conn, Logg eventLogg) {
		super(logg, eventLogg);
		this.conn = conn;
		try {
			m_RefInfo = new DBRefFileInfo(logg, eventLogg, conn.createStatement(), conn);
		} catch (SQLException e) {
			logg.Eprintln("DBMetaData: " + e);
			eventLogg.exception(e);
		}
	}

	public boolean loadMeta(Programs programs) {
		m_CurrentPgmName = programs.getCurrPpmName();
		m_CurrentPgmID = programs.getCurrPgmID();
		m_RefInfo.reset(m_CurrentPgmName);
		GULT = null;
		foundGULT = false;
		if (!buildDSPDataMatrix() || !buildDSVariMatrix() || !buildRecFormatsMatrix())
			return false;
		m_RefInfo.executeRequests();
		insRefFileInfoInDSPData();
		return insRefFileInfoInDSVari();
	}

	/**
	 * Columns 0 to 12 from TVDFLD, 13 the Java type; the referred-file columns are left to
	 * insRefFileInfoInDSPData.
	 */
	protected boolean buildDSPDataMatrix() {
		m_DSPDataMatrix = read("DVRFMT, DVFLDI, DVFLDT, DVFLDB, DVFLDD, DVFLDP, DVPOS1, DVFIOB, DVRFIL, DVRFLD,"
				+ " DVMSID, DVARRN, DVARRI", "TVDFLD", "DV", "DVRFMT, DVPOS1", Const.DSPData_Nr_Of_Cols,
				Const.dSPDataSQL);
		if (m_DSPDataMatrix == null)
			return false;
		for (int row = 0; m_DSPDataMatrix[row][0] != null; row++) {
			String[] r = m_DSPDataMatrix[row];
			char javaType = getJavaType(r[Const.DSPData_DVFLDT], r[Const.DSPData_DVFLDB], r[Const.DSPData_DVFLDD],
					r[Const.DSPData_DVFLDP], r[Const.DSPData_DVFLDI]);
			if (javaType == Const.NOTYPE)
				return false;
			r[Const.DSPData_JAVA_TYPE] = "" + javaType;
			request(r[Const.DSPData_DVRFIL]);
		}
		return true;
	}

	/**
	 * Columns 0 to 11 from TVSFLD, ordered by subfile, indicator, line type, field and position;
	 * insRefFileInfoInDSVari adds the Java types and referred-file columns.
	 */
	protected boolean buildDSVariMatrix() {
		m_DSVariMatrix = read("DSRFMT, DSFLDQ, DSFLDI, DSFLDT, DSFLDB, DSPOS1, DSFLIN, DSGULT, DSBRFT, DSBFLD, DSRFIL,"
				+ " DSRFLD", "TVSFLD", "DS", "DSRFMT, DSFLIN, DSGULT, DSFLDQ, DSPOS1", Const.DSVari_Nr_Of_Cols,
				Const.dsVariSQL);
		if (m_DSVariMatrix == null)
			return false;
		for (int row = 0; m_DSVariMatrix[row][0] != null; row++) {
			m_DSVariMatrix[row][Const.DSVari_RPG_ARR] = "";
			m_DSVariMatrix[row][Const.DSVari_RPG_ARR_IN] = "";
			request(m_DSVariMatrix[row][Const.DSVari_DSRFIL]);
		}
		return true;
	}

	/**
	 * The record formats from TVRECF; a subfile with a row type field gives GULT.
	 */
	protected boolean buildRecFormatsMatrix() {
		m_RecFormatsMatrix = read("DWRFMT, DWFLDI, DWSFIL", "TVRECF", "DW", "DWRFMT", Const.RecFormats_NR_OF_COLS,
				Const.recFormatsSQL);
		if (m_RecFormatsMatrix == null)
			return false;
		for (int row = 0; m_RecFormatsMatrix[row][0] != null; row++) {
			String[] r = m_RecFormatsMatrix[row];
			// Blank columns are null here, as the builders of the other modes leave them.
			for (int c = 1; c < r.length; c++)
				if (r[c].equals(""))
					r[c] = null;
			if (r[Const.RecFormats_DWFLDI] != null) {
				GULT = r[Const.RecFormats_DWFLDI];
				foundGULT = true;
			}
		}
		return true;
	}

	/** Asks for the fields of a referred file, unless it is the field reference file. */
	private void request(String refFile) {
		if (!refFile.equals("") && !isMVXFRF(refFile))
			m_RefInfo.addRequest(refFile);
	}

	/**
	 * The columns of the program's rows of table, trimmed ("" for null), in a matrix of Const.MAXROWS
	 * rows of nrOfCols columns that ends with a row whose column 0 is null; null on failure.
	 */
	private String[][] read(String columns, String table, String prefix, String order, int nrOfCols, String label) {
		String schema = Const.IDS ? UserInput.getIDSchema() + "." : "";
		String sql = "SELECT " + columns + " FROM " + schema + table + " WHERE " + prefix + "PGNM = ? AND " + prefix
				+ "SYID = ? AND " + prefix + "CUNO = ? AND " + prefix + "VERS = ? AND " + prefix + "FSTS LIKE ? ORDER BY "
				+ order;
		eventLogg.addSQLQuestion(sql, label);
		String[][] m = new String[Const.MAXROWS][nrOfCols];
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, m_CurrentPgmName);
			ps.setString(2, UserInput.getSyid());
			ps.setString(3, UserInput.getCuno());
			ps.setInt(4, Integer.parseInt(UserInput.getVersion()));
			ps.setString(5, UserInput.getFileStatus() + "%");
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			for (int row = 0; rs.next(); row++) {
				if (row == Const.MAXROWS - 1) {
					m_Logg.Eprintln(m_CurrentPgmName, "DBMetaData", "read", label + ": more than " + row + " rows");
					ps.close();
					return null;
				}
				for (int c = 0; c < n; c++) {
					String v = rs.getString(c + 1);
					m[row][c] = v == null ? "" : v.trim();
				}
			}
			ps.close();
		} catch (SQLException e) {
			m_Logg.Eprintln(m_CurrentPgmName, "DBMetaData", "read", label + ": " + e);
			eventLogg.exception(e);
			return null;
		}
		return m;
	}
}
