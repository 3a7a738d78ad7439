package tools.generator.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a Table from the XML file of one table while the file is parsed (GenMDB's XML mode).
 */
public class DBContentHandler extends DefaultHandler {

	private Table table;

	public DBContentHandler(Table table) {
		this.table = table;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
