/*
 * Runs the generator Main as a separate java process in a temporary folder, using the OUT metadata
 * provider and a small model and template written there. The Java file it writes is then compared
 * with the expected text.
 */
package tools.dev.generator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.GenJobs;

/** The template generator with the OUT metadata provider, run as its README line says. */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
		// The '$' stands for the block character, which is written as a single ISO-8859-1 byte.
		out.write(text.replace('$', '\u00a7').getBytes("ISO-8859-1"));
		out.close();
	}

	@Test
	public void generatesFromOutXml() throws Exception {
		tmp.newFolder("xml");
		tmp.newFolder("gen");
		// One record format with a char field under a visibility and an invisibility indicator,
		// and a packed field.
		write("xml/MMS001PF.xml", "<OutData Name=\"MMS001PF\" Description=\"x\"><RecordFormats>"
				+ "<RecordFormat Name=\"MMS00101\" RecordFormattype=\"H\" Description=\"h\" StreamName=\"S01\"><Fields>"
				+ "<Field Name=\"ITNO\" Datatype=\"Char\" Length=\"15\" Decimals=\"0\" VisibilityIndicators=\"IN91\" InvisibilityIndicators=\"IN92\"/>"
				+ "<Field Name=\"QTY\" Datatype=\"Packed\" Length=\"7\" Decimals=\"2\" EditCode=\"J\"/>"
				+ "</Fields></RecordFormat></RecordFormats></OutData>");
		write("OUT.mdl", "[OUTData]\n<name>\n<fields>[OUTField]\n<recordFormats>[RecordFormat]\n"
				+ "<streamnames>[PageFormat]\n[PageFormat]\n<streamname>\n[RecordFormat]\n<name>\n<fields>[OUTField]\n"
				+ "[OUTField]\n<name>\n<length>\n<visibilityIndicators>\n<javadatatype>\n");
		write("OUT.tpl", "public class @OUTData.name@OUT {\n$foreach f in OUTData.fields$\n"
				+ "$if f.javadatatype=\"MvxString\"$\n\tMvxString @f.name@ = new MvxString(@f.length@); // @f.visibilityIndicators@\n"
				+ "$else$\n\t@f.javadatatype@ @f.name@;\n$end$\n$end$\n}\n");
		GenJobs.run(tmp.getRoot(), "tools.dev.generator.Main",
				"-metadataprovider", "tools.dev.generator.out.v12.MetaDataProvider", "-template", "OUT.tpl",
				"-model", "OUT.mdl", "-outdirectory", "gen", "-xmllib", "xml", "-name", "MMS");
		// The expected text shows the two indicators merged into 91&!92, the packed field typed
		// double, the tab written as four spaces, and no lines left by the block tags.
		assertEquals("public class MMS001PFOUT {\n    MvxString ITNO = new MvxString(15); // 91&!92\n    double QTY;\n}\n",
				GenJobs.read(new File(tmp.getRoot(), "gen/MMS001PF.java")));
	}
}
