package tools.generator.xml;

/**
 * The metadata of one table as read from its XML file by DBContentHandler, for GenMDB's XML mode
 * (tools.generator.db.MetaDataXML). The matrices have the column layouts of
 * tools.generator.db.Constants; the rows end where the array ends or at a row that is null or
 * whose column 0 is null.
 */
public class Table {

	String comment;

	String tableSpace;

	/**
	 * Numeric, as text; 0 as in DBContentHandler until the root element is read.
	 */
	String tablePctFree = "0";

	/**
	 * Numeric, as text; 0 as in DBContentHandler until the root element is read.
	 */
	String indexPctFree = "0";

	String defaultSchema;

	/**
	 * For example "MF".
	 */
	String fileType;

	String fileDescription;

	/**
	 * FIPRGB, FIPRGA, FIPRGD and FIMSID, or null.
	 */
	String[] functionProgramsMetadata;

	/**
	 * One row per field (Constants.noColPF columns), ordered by file and DHFOBO.
	 */
	String[][] fieldMetaData;

	/**
	 * One row per key field of a view (Constants.noColLF columns), or null.
	 */
	String[][] viewMetaData;

	/**
	 * One row per join field pair (Constants.noColJF columns).
	 */
	String[][] joinMetaData;

	/**
	 * One row per select/omit rule (Constants.noColSO columns), or null.
	 */
	String[][] selectOmitMetaData;

	public Table() {
	}

	public String getComment() {
		return comment;
	}

	public String getTableSpace() {
		return tableSpace;
	}

	public String getTablePctFree() {
		return tablePctFree;
	}

	public String getIndexPctFree() {
		return indexPctFree;
	}

	public String getDefaultSchema() {
		return defaultSchema;
	}

	public String getFileType() {
		return fileType;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public String[] getFunctionProgramsMetadata() {
		return functionProgramsMetadata;
	}

	public String[][] getFieldMetaData() {
		return fieldMetaData;
	}

	public String[][] getViewMetaData() {
		return viewMetaData;
	}

	public String[][] getJoinMetaData() {
		return joinMetaData;
	}

	public String[][] getSelectOmitMetaData() {
		return selectOmitMetaData;
	}
}
