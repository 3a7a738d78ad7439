/*
 * Runs the XML data-structure generator as a separate process on one XML description, checks the
 * generated class, and compiles it against target/classes.
 */
package tools.dev.generator.ds.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.GenJobs;

/** The data-structure generator from XML, with its shipped model and template. */
public class MetaDataProviderV12Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesDataStructure() throws Exception {
		tmp.newFolder("XML");
		tmp.newFolder("OUT");
		FileWriter xml = new FileWriter(new File(tmp.getRoot(), "XML/XMMS001MIRGet.xml"));
		// TX1 and TX2 are elements 1 and 2 of array TX, which the generated class reads through
		// getTX(int i).
		xml.write("<Root ClassName=\"XMMS001MIRGet\" Version=\"1\"><Field name=\"ITNO\" type=\"A\" length=\"15\"/>"
				+ "<Field name=\"TX1\" type=\"A\" length=\"5\" Array=\"TX,1\"/><Field name=\"TX2\" type=\"A\" length=\"5\" Array=\"TX,2\"/>"
				+ "<Field name=\"QT1\" type=\"P\" length=\"7\" decimals=\"2\" Array=\"QT,1\"/><Field name=\"CNT\" type=\"S\" length=\"3\"/></Root>");
		xml.close();
		// The class name is the last argument; OUT and XML are the folders made above under the
		// temporary root.
		GenJobs.run(tmp.getRoot(), "tools.dev.generator.ds.xml.MetaDataProviderV12",
				"-o", "OUT", "-xml", "XML", "XMMS001MIRGet");
		File src = new File(tmp.getRoot(), "OUT/XMMS001MIRGet.java");
		String text = GenJobs.read(src);
		assertTrue(text, text.contains("NAME=\"Get\"") && text.contains("MvxString getTX(int i)")
				&& text.contains("CNT = MMS001MIRGet.getLong(3,32);"));
		// An empty result means the generated source compiled with no messages.
		assertEquals("", GenJobs.compile(src));
	}
}
