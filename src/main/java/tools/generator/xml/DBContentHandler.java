package tools.generator.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tools.generator.db.Constants;

/**
 * Fills a Table from the XML file of one table while the file is parsed (GenMDB's XML mode). The
 * vocabulary: a root element Table with the attributes Comment, TableSpace, TablePctFree,
 * IndexPctFree, DefaultSchema, FileType and FileDescription, holding one element per row of the
 * metadata matrices, its attributes named as the columns:
 * <pre>
 * &lt;Field DHFILE DHFLDI DHFLDT DHFLDB DHFLDD DHFLDP DHRFMT DHSRCL DHFOBO DHRFIL DHRFLD DHMAST FGMSI5 DHDFT DHECDE DHRFLD_REAL/&gt;
 * &lt;View APFILE APKEYF APKSEQ APUNIQ APKEYN APJOIN APNSCO/&gt;
 * &lt;Join JNFILE JNDNAM JNJFNM JNJFD1 JNJTNM JNJFD2/&gt;
 * &lt;SelectOmit SOFILE SOPJVL SORULE SOCOMP SOVALU SOFLD/&gt;
 * &lt;FunctionPrograms FIPRGB FIPRGA FIPRGD FIMSID/&gt;
 * </pre>
 * Fields in record order, one View per key field of a logical file. A missing attribute leaves its
 * cell null.
 */
public class DBContentHandler extends DefaultHandler {

	/** The columns of each row element, by index; null for the columns filled in later. */
	private static final String[] FIELD = { "DHFILE", "DHFLDI", "DHFLDT", "DHFLDB", "DHFLDD", "DHFLDP",
		"DHRFMT", "DHSRCL", "DHFOBO", "DHRFIL", "DHRFLD", null, null, "DHMAST", "FGMSI5", "DHDFT", "DHECDE",
		"DHRFLD_REAL" };

	private static final String[] VIEW = { "APFILE", "APKEYF", "APKSEQ", "APUNIQ", "APKEYN", "APJOIN",
		"APNSCO" };

	private static final String[] JOIN = { "JNFILE", "JNDNAM", "JNJFNM", "JNJFD1", "JNJTNM", "JNJFD2" };

	private static final String[] SELECT_OMIT = { "SOFILE", "SOPJVL", "SORULE", "SOCOMP", "SOVALU", "SOFLD" };

	private static final String[] FUNCTION_PROGRAMS = { "FIPRGB", "FIPRGA", "FIPRGD", "FIMSID" };

	private Table table;

	private ArrayList fields = new ArrayList();

	private ArrayList views = new ArrayList();

	private ArrayList joins = new ArrayList();

	private ArrayList selectOmits = new ArrayList();

	public DBContentHandler(Table table) {
		this.table = table;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		String name = qName == null || qName.length() == 0 ? localName : qName;
		if (name.equals("Table")) {
			table.comment = value(attributes, "Comment", "");
			table.tableSpace = value(attributes, "TableSpace", "");
			table.tablePctFree = value(attributes, "TablePctFree", "0");
			table.indexPctFree = value(attributes, "IndexPctFree", "0");
			table.defaultSchema = value(attributes, "DefaultSchema", "");
			table.fileType = value(attributes, "FileType", null);
			table.fileDescription = value(attributes, "FileDescription", null);
		} else if (name.equals("Field")) {
			fields.add(row(attributes, FIELD));
		} else if (name.equals("View")) {
			views.add(row(attributes, VIEW));
		} else if (name.equals("Join")) {
			joins.add(row(attributes, JOIN));
		} else if (name.equals("SelectOmit")) {
			selectOmits.add(row(attributes, SELECT_OMIT));
		} else if (name.equals("FunctionPrograms")) {
			table.functionProgramsMetadata = row(attributes, FUNCTION_PROGRAMS);
		}
	}

	/**
	 * Sizes the matrices as MetaDataXML works on them: the fields in Constants.MAXROWS rows (it adds
	 * a timestamp row after the last); the views with as many spare null rows as rows, as the RR
	 * file it may put on top takes the rows of one logical file (null when there are no views);
	 * joins and select/omit rules as they are (select/omit null when there are none).
	 */
	public void endDocument() throws SAXException {
		table.fieldMetaData = new String[Math.max(Constants.MAXROWS, fields.size() + 2)][Constants.noColPF];
		for (int i = 0; i < fields.size(); i++)
			table.fieldMetaData[i] = (String[]) fields.get(i);
		if (!views.isEmpty()) {
			table.viewMetaData = new String[2 * views.size() + 1][];
			views.toArray(table.viewMetaData);
		}
		table.joinMetaData = (String[][]) joins.toArray(new String[joins.size()][]);
		if (!selectOmits.isEmpty())
			table.selectOmitMetaData = (String[][]) selectOmits.toArray(new String[selectOmits.size()][]);
	}

	private static String value(Attributes attributes, String name, String otherwise) {
		String v = attributes.getValue(name);
		return v == null ? otherwise : v;
	}

	private static String[] row(Attributes attributes, String[] columns) {
		String[] row = new String[columns.length];
		for (int i = 0; i < columns.length; i++)
			if (columns[i] != null)
				row[i] = attributes.getValue(columns[i]);
		return row;
	}
}
