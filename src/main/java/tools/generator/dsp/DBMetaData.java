package tools.generator.dsp;

import java.sql.Connection;

import tools.generator.common.Logg;

/**
 * Display metadata read from the database over JDBC (ODBC data source mode of DSPGen): fills the
 * DSPData, DSVari and RecFormats matrices with the layouts of Const, using DBRefFileInfo for the
 * referred files.
 */
public class DBMetaData extends MetaData {

	private Connection conn;

	public DBMetaData(DSPLogg logg, Connection conn, Logg eventLogg) {
		super(logg, eventLogg);
		this.conn = conn;
	}

	public boolean loadMeta(Programs programs) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	protected boolean buildDSPDataMatrix() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	protected boolean buildDSVariMatrix() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	protected boolean buildRecFormatsMatrix() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
