package mvx.os.wm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;

/**
 * The persistent counters of a system, kept by the supervisor (ASupervisor request 102): rows
 * keyed by type, subtype, parameter and user, with the time of the last add and three sums:
 * SUM1 all values added, SUM2 those added on the day of the last add, SUM3 the number of adds.
 * They are kept in the file PersistentCounters.txt of the log path (one row a line, fields
 * separated by tabs), written at most once a minute while adds come in and when the supervisor
 * or its process ends; backups are copies PersistentCounters-yyyyMMdd-HHmmss.txt with the comment on the
 * first line.
 */
public class PersistentCounters
{
	private static final String FILE = "PersistentCounters";

	private static PersistentCounters instance = null;

	/** Rows (long[] {last, sum1, sum2, sum3}) by "type\tsubtype\tparameter\tuser". */
	private final TreeMap rows = new TreeMap();

	private long saved = System.currentTimeMillis();

	public static synchronized PersistentCounters getInstance()
	{
		if (instance == null) {
			instance = new PersistentCounters();
			instance.read(new File(MvxDirectoryProvider.getDirectory().getLogPath() + FILE + ".txt"));
			// Whichever VM of the process ends it, the counters are written.
			Runtime.getRuntime().addShutdownHook(new Thread("PersistentCounters") {
				public void run()
				{
					instance.save();
				}
			});
		}
		return instance;
	}

	/**
	 * Answers an ASupervisor request 102; the sub-request follows.
	 */
	void serve(MvxSocket sock) throws IOException
	{
		int op = sock.readInt();
		if (op == 1 || op == 2 || op == 3) {
			String[] key = { sock.readUTF(), sock.readUTF(), sock.readUTF(), sock.readUTF() };
			if (op == 1) {
				long value = sock.readLong();
				add(key, value, sock.readLong());
				sock.writeInt(0);
				sock.writeInt(1);
			} else if (op == 2) {
				int n = remove(key, sock.readUTF());
				sock.writeInt(0);
				sock.writeInt(n);
			} else {
				int mask = sock.readInt();
				int[] orderBy = new int[sock.readInt()];
				for (int i = 0; i < orderBy.length; i++)
					orderBy[i] = sock.readInt();
				CounterIterator it = list(key, mask, orderBy, sock.readInt());
				while (it.hasNext()) {
					String[] row = it.nextRow();
					sock.writeInt(1);
					for (int i = 0; i < row.length; i++)
						sock.writeUTF(row[i]);
				}
				sock.writeInt(0);
			}
		} else if (op == 4) {
			String name = backup(sock.readUTF());
			sock.writeInt(name == null ? 1 : 0);
			if (name != null)
				sock.writeUTF(name);
		} else if (op == 5) {
			String[] names = listBackups();
			sock.writeInt(names.length);
			if (names.length > 0) {
				for (int i = 0; i < names.length; i++) {
					sock.writeInt(1);
					sock.writeUTF(names[i]);
				}
				sock.writeInt(0);
			}
		} else if (op == 6) {
			String name = sock.readUTF();
			sock.writeInt(isBackup(name) && new File(dir(), name).delete() ? 0 : 1);
		} else if (op == 7) {
			String name = sock.readUTF();
			sock.writeInt(isBackup(name) && restore(name) ? 0 : 1);
		} else
			throw new IOException("Unknown counters request " + op);
	}

	/**
	 * Adds a value to the row of the key, created when missing.
	 * @param key type, subtype, parameter, user
	 * @param time when it was counted (ms)
	 */
	public synchronized void add(String[] key, long value, long time)
	{
		String k = key[0] + "\t" + key[1] + "\t" + key[2] + "\t" + key[3];
		long[] row = (long[]) rows.get(k);
		if (row == null)
			rows.put(k, row = new long[4]);
		int c = day(time).compareTo(day(row[0]));
		if (c > 0)
			row[2] = 0;
		row[0] = Math.max(row[0], time);
		row[1] += value;
		if (c >= 0)
			row[2] += value;
		row[3]++;
		if (System.currentTimeMillis() - saved > 60000)
			save();
	}

	/**
	 * Removes the rows of the key (blank parts match all) last added to on or before the date
	 * yyyyMMdd (blank: any date).
	 * @return the number of rows removed
	 */
	public synchronized int remove(String[] key, String lastDate)
	{
		int n = 0;
		for (Iterator it = rows.keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			long[] row = (long[]) rows.get(k);
			if (matches(key, k) && (lastDate.length() == 0 || day(row[0]).compareTo(lastDate) <= 0)) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	/**
	 * The rows of the key (blank parts match all), each {type, subtype, parameter, user, last
	 * date yyyyMMdd, last date-time yyyyMMddHHmmss, sum}, the sum being that of the columns in
	 * sumColumns (COL_SUM1 when none).
	 * @param orderBy COL_ values, the first one first; the sum columns order by the sum
	 * @param maxRows at most this many rows; 0 or less for all
	 */
	public synchronized CounterIterator list(String[] key, int sumColumns, final int[] orderBy, int maxRows)
	{
		if ((sumColumns & (CounterIterator.COL_SUM1 | CounterIterator.COL_SUM2 | CounterIterator.COL_SUM3)) == 0)
			sumColumns = CounterIterator.COL_SUM1;
		ArrayList list = new ArrayList();
		for (Iterator it = rows.keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			if (!matches(key, k))
				continue;
			long[] row = (long[]) rows.get(k);
			String[] p = k.split("\t", -1);
			long sum = ((sumColumns & CounterIterator.COL_SUM1) != 0 ? row[1] : 0) + ((sumColumns & CounterIterator.COL_SUM2) != 0 ? row[2] : 0)
					+ ((sumColumns & CounterIterator.COL_SUM3) != 0 ? row[3] : 0);
			list.add(new String[] { p[0], p[1], p[2], p[3], day(row[0]), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(row[0])), Long.toString(sum) });
		}
		Comparator order = new Comparator() {
			public int compare(Object o1, Object o2)
			{
				String[] r1 = (String[]) o1, r2 = (String[]) o2;
				for (int i = 0; orderBy != null && i < orderBy.length; i++) {
					int c;
					switch (orderBy[i]) {
						case CounterIterator.COL_TYPE: c = r1[0].compareTo(r2[0]); break;
						case CounterIterator.COL_SUBTYPE: c = r1[1].compareTo(r2[1]); break;
						case CounterIterator.COL_PARAMETER: c = r1[2].compareTo(r2[2]); break;
						case CounterIterator.COL_LDA: c = r1[4].compareTo(r2[4]); break;
						case CounterIterator.COL_LDATETIME: c = r1[5].compareTo(r2[5]); break;
						default: c = Long.valueOf(r1[6]).compareTo(Long.valueOf(r2[6]));
					}
					if (c != 0)
						return c;
				}
				return 0;
			}
		};
		return new CounterIterator(list, order, maxRows);
	}

	private static boolean matches(String[] key, String k)
	{
		String[] p = k.split("\t", -1);
		for (int i = 0; i < 4; i++) {
			if (key[i].length() > 0 && !key[i].equals(p[i]))
				return false;
		}
		return true;
	}

	private static String day(long time)
	{
		return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
	}

	private static File dir()
	{
		return new File(MvxDirectoryProvider.getDirectory().getLogPath() + ".").getAbsoluteFile().getParentFile();
	}

	private static boolean isBackup(String name)
	{
		return name.startsWith(FILE + "-") && name.indexOf(File.separatorChar) < 0 && name.indexOf('/') < 0;
	}

	/**
	 * Writes the counters to their file.
	 */
	public synchronized void save()
	{
		saved = System.currentTimeMillis();
		write(new File(dir(), FILE + ".txt"), null);
	}

	/**
	 * @return the name of the backup file, or null when it could not be written
	 */
	public synchronized String backup(String comment)
	{
		String name = FILE + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt";
		return write(new File(dir(), name), comment == null ? "" : comment) ? name : null;
	}

	/**
	 * @return the names of the backup files
	 */
	public String[] listBackups()
	{
		ArrayList names = new ArrayList();
		String[] files = dir().list();
		for (int i = 0; files != null && i < files.length; i++) {
			if (isBackup(files[i]))
				names.add(files[i]);
		}
		Collections.sort(names);
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * Replaces the counters by those of a backup.
	 * @return false when the backup could not be read
	 */
	public synchronized boolean restore(String name)
	{
		File f = new File(dir(), name);
		if (!f.isFile())
			return false;
		rows.clear();
		return read(f);
	}

	private boolean write(File f, String comment)
	{
		try {
			PrintWriter out = new PrintWriter(new FileWriter(f));
			try {
				if (comment != null)
					out.println("# " + comment.replace('\n', ' '));
				for (Iterator it = rows.keySet().iterator(); it.hasNext();) {
					String k = (String) it.next();
					long[] row = (long[]) rows.get(k);
					out.println(k + "\t" + row[0] + "\t" + row[1] + "\t" + row[2] + "\t" + row[3]);
				}
			} finally {
				out.close();
			}
			if (out.checkError())
				throw new IOException("Write error on " + f);
			return true;
		} catch (IOException ex) {
			KQLOG.EX("Persistent counters not written to " + f, ex);
			return false;
		}
	}

	private boolean read(File f)
	{
		if (!f.isFile())
			return false;
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] p = line.split("\t", -1);
					if (line.startsWith("#") || p.length != 8)
						continue;
					rows.put(p[0] + "\t" + p[1] + "\t" + p[2] + "\t" + p[3],
							new long[] { Long.parseLong(p[4]), Long.parseLong(p[5]), Long.parseLong(p[6]), Long.parseLong(p[7]) });
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception ex) {
			KQLOG.EX("Persistent counters not read from " + f, ex);
			return false;
		}
	}

	/**
	 * Walks the rows of a counters listing; each row is a String[7].
	 */
	public static class CounterIterator implements Iterator
	{
		/** Column flags, for the order of a listing and (the sums) for the summed columns. */
		public static final int COL_TYPE = 0x01;
		public static final int COL_SUBTYPE = 0x02;
		public static final int COL_PARAMETER = 0x04;
		public static final int COL_LDA = 0x08;
		public static final int COL_LDATETIME = 0x10;
		public static final int COL_SUM1 = 0x20;
		public static final int COL_SUM2 = 0x40;
		public static final int COL_SUM3 = 0x80;

		/** The row last returned. */
		protected String[] currentObject;

		private Iterator rows;
		private int left;

		/**
		 * @param rows the rows (String[]), or null for none
		 * @param order the order of the rows, or null to keep theirs
		 * @param maxRows at most this many rows; 0 or less for all
		 */
		public CounterIterator(List rows, Comparator order, int maxRows)
		{
			List list = rows == null ? new ArrayList() : new ArrayList(rows);
			if (order != null) Collections.sort(list, order);
			this.rows = list.iterator();
			left = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
		}

		public boolean hasNext()
		{
			return left > 0 && rows.hasNext();
		}

		/**
		 * @return the next row, or null at the end
		 */
		public String[] nextRow()
		{
			if (!hasNext()) return null;
			left--;
			currentObject = (String[]) rows.next();
			return currentObject;
		}

		public Object next()
		{
			String[] row = nextRow();
			if (row == null) throw new NoSuchElementException();
			return row;
		}

		/**
		 * Ends the walk; later calls find no more rows.
		 */
		public void close()
		{
			left = 0;
		}
	}
}
