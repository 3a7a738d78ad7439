package mvx.os.wm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The directory: MOVEX.properties on the class path, -D arguments over it, defaults under it. */
public class MvxDirectoryTest {

	@Test
	public void selfTestPrintsTheSettingsAndAnOverride() {
		MvxDirectoryCL.parseArg("-DRuntime.Supervisor.port:7000");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MvxDirectoryRB.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertArrayEquals(new String[] {"Param 7000", "Param 7000", "Param[0] 2047"}, buf.toString().split("\\r?\\n"));
	}

	@Test
	public void listFormsAndDefaults() {
		IMvxDirectory dir = MvxDirectoryProvider.getDirectory(MvxDirectoryProvider.BOOT);
		// A list in the file (name.count, name.N), asked for by user and path.
		assertArrayEquals(new String[] {"2047"}, dir.getParameterList("MOVEX", new String[] {"Boot", "Server", "port"}, null));
		// No bundle of that user, no such name: the default.
		String[] def = {"x"};
		assertSame(def, dir.getParameterListSilent("NOSUCHUSER", "Boot.Server.port", def));
		assertSame(def, dir.getParameterListSilent("dirtest.none", def));
		// A list as -D arguments: an entry that is missing is dropped.
		MvxDirectoryCL.parseArg("-Ddirtest.list.count:3");
		MvxDirectoryCL.parseArg("-Ddirtest.list.0:a");
		MvxDirectoryCL.parseArg("-Ddirtest.list.2:c");
		assertArrayEquals(new String[] {"a", "c"}, dir.getParameterListSilent(new String[] {"dirtest", "list"}, null));
		// An int as -D argument; one that is no number gives the default.
		MvxDirectoryCL.parseArg("-Ddirtest.int:42");
		MvxDirectoryCL.parseArg("-Ddirtest.bad:x");
		assertEquals(42, dir.getParameterInt("dirtest.int", 0));
		assertEquals(5, dir.getParameterIntSilent("dirtest.bad", 5));
	}
}
