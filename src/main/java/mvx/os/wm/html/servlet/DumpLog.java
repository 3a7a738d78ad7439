package mvx.os.wm.html.servlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import mvx.util.KQLOG;

/**
 * A dump log or other log of runtime.log.path (aliases showlog, dumplogs): the file that p2
 * names; without p2, the files of the log path, each linked to its text.
 */
public class DumpLog extends GenericSView {

	void doShow() {
		String name = req.getParameter("p2");
		File dir = new File(dumpLogPath);
		if (name == null || name.length() == 0) {
			String[] names = dir.list();
			if (names == null)
				names = new String[0];
			Arrays.sort(names);
			startTableBorder();
			newRow();
			printColHeads(new String[] {"Log", "Size", "Changed"});
			endRow();
			for (int i = 0; i < names.length; i++) {
				File f = new File(dir, names[i]);
				if (!f.isFile())
					continue;
				newRow();
				printCol(cmdLink("dumplogs", escape(names[i]), "", names[i]));
				printCol(Long.toString(f.length()));
				printCol(ymd8.format(new Date(f.lastModified())));
				endRow();
			}
			endTable();
			return;
		}
		// The name alone: no file outside the log path.
		File f = new File(dir, new File(name).getName());
		try {
			String text = new String(Files.readAllBytes(f.toPath()));
			printb(escape(f.getName()));
			println("<pre>" + escape(text) + "</pre>");
		} catch (IOException ex) {
			KQLOG.W("ServerView: no log " + f + ": " + ex);
			printp("No log " + escape(f.getName()));
		}
	}
}
