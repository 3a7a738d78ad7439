/*
 * Checks the Generate template language against a small in-memory model, and the boolean minimiser
 * of Indicator. The model text declares type R with attributes a, b, c and a list items of type I.
 * gen fills one R with three items, turns the template into code with createTemplate and runs it
 * over R.
 */
package tools.dev.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.apache.commons.logging.LogFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/** The template language of Generate and the indicator minimiser the OUT generator uses. */
public class GenerateTest {

	private static Model model;

	@BeforeClass
	public static void setUp() {
		Main.log = LogFactory.getLog("GenerateTest");
		model = new Model();
		model.buildStructure(new ByteArrayInputStream(
				"// test model\n[R]\n<a>\n<b>\n<c>\n<items>[I]\n[I]\n<n>\n<k>\n".getBytes()));
	}

	/** Generates from the template, with '$' standing for the block character. */
	private static String gen(String template) throws Exception {
		Model.Type r = model.getType("R");
		r.putAttrib("a", "x");
		r.putAttrib("b", "y");
		String[][] items = { { "p", "y" }, { "q", "n" }, { "s", "y" } };
		for (int i = 0; i < items.length; i++) {
			Model.Type item = model.getType("I");
			item.putAttrib("n", items[i][0]);
			item.putAttrib("k", items[i][1]);
			r.putAttrib("items", item);
		}
		String t = Generate.createTemplate(new ByteArrayInputStream(
				template.replace('$', '\u00a7').getBytes("ISO-8859-1")));
		StringWriter out = new StringWriter();
		Generate.generate(t, r, new GenWriter(out));
		return out.toString().trim();
	}

	@Test
	public void foreachFiltersAndCounts() throws Exception {
		// Only p and s have k="y": they print index 0 and 1, and both print 1 for v_end.
		assertEquals("p0/1 s1/1", gen("$foreach v in R.items if v.k=\"y\"$@v.n@@v_index@/@v_end@ $end$"));
		// With no match the loop prints nothing, and "@@" prints one "@".
		assertEquals("@", gen("$foreach v in R.items if v.k=\"z\"$@v.n@$end$@@"));
	}

	@Test
	public void ifElseChains() throws Exception {
		assertEquals("AC", gen("$if R.a=\"x\"$A$else$B$end$$if R.b=\"y\"$C$else$D$end$"));
		assertEquals("BE", gen("$if R.a=\"q\"$A$else if R.b=\"y\"$B$else$C$end$$if R.a!=\"q\"$E$end$"));
		// R.c is never set, and the test expects it to compare equal to "null".
		assertEquals("unset", gen("$if R.c=\"null\"$unset$else$set$end$"));
	}

	@Test
	public void indicatorParse() {
		// The negation moves inside the brackets, and the result drops the IN prefix and writes &
		// and |.
		assertEquals("91&!92&!93&!94&!95", Indicator.parse("(IN91 && !IN92) && !(IN93 |IN94 | IN95)"));
		assertEquals("01", Indicator.parse("IN01&&IN02||IN01&&!IN02"));
		assertEquals("01&03|02&03", Indicator.parse("(IN01||IN02)&&IN03"));
		// A condition that always holds gives null; one that never holds gives "".
		assertNull(Indicator.parse("IN01||!IN01"));
		assertEquals("", Indicator.parse("IN01&&!IN01"));
	}
}
