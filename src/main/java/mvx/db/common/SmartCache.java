/*
 * Caches table records in memory per table, under the master key of file 0, and maps
 * position-based queries on other logical files to those master keys. getRecord and setRecord form
 * the read path. PUSH applies local write, update, delete and reset entries to this cache and,
 * when synchronization is on, queues them on a SendThread that forwards them to other JVMs. On
 * each JVM a RecvThread applies incoming entries through INVALIDATE or RESET. The shared state is
 * the root map of tables, the per-table Info entries and static PerfMon counters. checkSize trims
 * the cache by aging usage masks once the approximate byte size passes the configured limit.
 */
package mvx.db.common;

import com.lorrovia.m3.torsatix.SysInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mvx.os.MvxJob;
import mvx.os.MvxThread;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.PerfMon;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxDBProvider;
import mvx.util.KQLOG;

/**
 * Read cache for table records. Records are stored per table under their unique (master) key; position based
 * queries on logical files map to master keys. Tables to cache are configured in the "readonly" list: a leading
 * "-" disables a table, an entry in parentheses is cached locally only, other entries are cached globally. Global
 * caching is synchronized between JVMs through a send and a receive thread.
 */
public class SmartCache {
	/**
	 * Built once by jvmId() and passed with every connect call, so both threads and the server
	 * connection carry the same identity.
	 */
	private String jvmId = null;
	/**
	 * Qualified table name to Info, guarded by its own monitor; getInfo creates entries only when
	 * a GenericDef is supplied.
	 */
	private HashMap nfo = new HashMap();
	/**
	 * Qualified table name to lfMap. Under key null an lfMap holds master key to Record; under
	 * each logical file name it holds a position key from createDmpKey to a master key. Lookups
	 * lock root briefly, and each lfMap is then locked on its own.
	 */
	private HashMap root = new HashMap();
	/**
	 * Lets only one thread trim at a time; checkSize returns at once for any other thread that
	 * finds this set.
	 */
	private boolean checkSizeInProgress = false;
	/**
	 * Shared empty array that marks a cached "no record" result; code tests it by identity (data
	 * != miss), so a caller gets this same zero-length array back for a cached miss, not null.
	 */
	private static byte[] miss = new byte[0];
	private static Record missRecord = new Record(miss, true);
	/**
	 * Master key stored for position queries whose result was a miss; getRecord recognises it by
	 * identity and answers with missRecord.
	 */
	private static Key missKey = new Key(miss);
	private static boolean detailedCounters = false;
	private SendThread sendThread = null;
	private boolean enabled = true;
	/**
	 * Monitor for the send queue, and a count of PUSH calls since the last drain; it is static, so
	 * every SmartCache instance shares it.
	 */
	private static final int[] sendThreadSyncCounter = new int[1];
	final static String ALL_TABLES = "<ALL>";

	/**
	 * Bytes, from maxSizeKb times 1024; the default of 1024 gives 1048576. When this is 0 the
	 * readonly list is not read, so isCached is false for every table.
	 */
	private static int maxByteSize = 0;
	/**
	 * Process-wide statistics exposed only through the PerfMon counters registered below; the
	 * sizeReduction values add up over checkSize runs to give averages.
	 */
	private static volatile long readRequests = 0;
	private static volatile long readRequestHits = 0;
	private static volatile int recordCount = 0;
	private static volatile int approxByteSize = 0;
	private static volatile int sizeReductionCount = 0;
	private static volatile long sizeReductionTime = 0;
	private static volatile long sizeReductionSize = 0;

	/**
	 * Chooses the native microsecond timer and process id over the JDK fallbacks in checkSize and
	 * jvmId.
	 */
	static boolean sys = SysInfo.isLibraryLoaded();

	private static final String p_maxSize[] = { "transaction", "cache", "maxSizeKb" };
	private static final String p_cached[] = { "transaction", "cache", "readonly" };
	private static ArrayList defaultNotCached = new ArrayList();
	private static ArrayList defaultCached = new ArrayList();

	private static ArrayList localCached = new ArrayList();
	private static boolean sync = true;

	static {
		// Parses the readonly list. Example: "ABC", "(DEF)", "-GHI" and "(-JKL)" give ABC in
		// defaultCached with global set, DEF in both localCached and defaultCached, and GHI and
		// JKL in defaultNotCached.
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		maxByteSize = mdir.getParameterInt("Transaction", p_maxSize, 1024) * 1024;
		if (maxByteSize != 0 && maxByteSize < 512 * 1024)
			KQLOG.E("WARNING! Max cache size is lower than 512kb, recommended setting is at least 1024kb");
		String tmp[] = mdir.getParameterList("Transaction", p_cached, null);
		boolean global = false;
		if (maxByteSize != 0 && tmp != null)
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i].length() > 0) {
					if (tmp[i].charAt(0) == '(' && tmp[i].endsWith(")")) {
						tmp[i] = tmp[i].substring(1, tmp[i].length() - 1);
						if (tmp[i].charAt(0) == '-')
							defaultNotCached.add(tmp[i].substring(1));
						else {
							localCached.add(tmp[i]);
							defaultCached.add(tmp[i]);
						}
					} else if (tmp[i].charAt(0) == '-')
						defaultNotCached.add(tmp[i].substring(1));
					else {
						defaultCached.add(tmp[i]);
						global = true;
					}
				}
			}
		// Send and receive threads are only wanted if some table is cached globally and
		// DB_STRATEGY is 4; in any other case sync stays off.
		if (!global || MvxDBProvider.DB_STRATEGY != 4)
			sync = false;

		// Each counter reads the volatile statistics when polled. Averages return 0 until a
		// reduction has run, and the hit rate with 200 requests and 150 hits reports 75.
		PerfMon.registerCounter("SmartCache.approxSize (kb)", new PerfMon.ICounter() {
			public long getValue() {
				return approxByteSize / 1024;
			}
		});
		PerfMon.registerCounter("SmartCache.sizeReductionAverage (ms)", new PerfMon.ICounter() {
			public long getValue() {
				return sizeReductionCount > 0 ? (int) (sizeReductionTime / sizeReductionCount) : 0;
			}
		});
		PerfMon.registerCounter("SmartCache.sizeReductionAverage (kb)", new PerfMon.ICounter() {
			public long getValue() {
				return sizeReductionCount > 0 ? (int) (sizeReductionSize / sizeReductionCount) : 0;
			}
		});
		PerfMon.registerCounter("SmartCache.sizeReductionCount", new PerfMon.ICounter() {
			public long getValue() {
				return sizeReductionCount;
			}
		});
		PerfMon.registerCounter("SmartCache.recordCount", new PerfMon.ICounter() {
			public long getValue() {
				return recordCount;
			}
		});
		PerfMon.registerCounter("SmartCache.readRequests", new PerfMon.ICounter() {
			public long getValue() {
				return (int) readRequests;
			}
		});
		PerfMon.registerCounter("SmartCache.hitRate (%)", new PerfMon.ICounter() {
			public long getValue() {
				return (int) (readRequests > 0 ? (readRequestHits * 100) / readRequests : 0);
			}
		});
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";

	SmartCache() {
		// Starts with sequence 0, so this first sender does not queue a full reset entry ahead of
		// real changes.
		if (sync) {
			sendThread = new SendThread(this, 0);
			sendThread.start();
			new RecvThread(this).start();
		}
	}

	ArrayList getSetting(boolean enabled) {
		// Returns the static list itself, so a caller that changes it changes the configuration
		// that isCached reads.
		return enabled ? defaultCached : defaultNotCached;
	}

	int getMaxSize() {
		return maxByteSize;
	}

	void reset() {
		// Clears every table and the global totals here only; nothing goes to the send thread.
		RESET(null);
	}

	void disable() {
		enabled = false;
	}

	void enable() {
		enabled = true;
	}

	boolean isEnabled() {
		return enabled;
	}

	static boolean isCached(String mdb) {
		// Cached if listed (or "*" is listed), unless explicitly disabled.
		boolean cacheIt = false;
		// An explicit "-" entry wins over "*": with "*" and "-ABC" configured, ABC is not cached.
		if (!defaultNotCached.contains(mdb)) {
			if (defaultCached.contains("*") || defaultCached.contains(mdb))
				cacheIt = true;
		}
		return cacheIt;
	}

	static boolean isLocal(String mdb) {
		// Only checks the parenthesised entries, so "(*)" marks every table as local whatever the
		// other lists say.
		return localCached.contains(mdb) || localCached.contains("*");
	}

	/**
	 * The single consumer of the send queue. PUSH appends under sendThreadSyncCounter and wakes
	 * runThread, which drains the queue and sends outside the lock. A thread that has died, is
	 * condemned or looks stuck gets replaced by one with the next sequence number, whose queue
	 * starts with Transactor.fullResetEntry.
	 */
	private static class SendThread extends MvxThread {
		TransactionClient client;
		private ArrayList pushList;
		private int seqno;
		long lastExitForTheLost;
		private final SmartCache cache;

		SendThread(SmartCache cache, int seqno) {
			this.cache = cache;
			client = TransactionClient.getServerProxy();
			pushList = new ArrayList();
			lastExitForTheLost = 0;
			this.seqno = seqno;
			setName("SmartCache.SendThread:" + cache.jvmId() + "#" + seqno);
			client.connectCacheSender(cache.jvmId(), seqno);
			if (seqno != 0) {
				pushList.add(Transactor.fullResetEntry);
			}
		}

		void PUSH(ArrayList changeList, TransactionClient tc) {
			synchronized (sendThreadSyncCounter) {
				// A caller holding a superseded thread is redirected to the current one, so
				// changes never land in a queue nobody drains.
				if (cache.sendThread != this) {
					cache.sendThread.PUSH(changeList, tc);
					return;
				}

				boolean restart = false;
				// runThread sets this when it leaves the lock to send and clears it when it comes
				// back, so a value older than 30000 ms means one cacheSend has been running for
				// over 30 seconds.
				if (lastExitForTheLost > 0 && (System.currentTimeMillis() - lastExitForTheLost) > 30000)
					restart = true;

				if (restart || !cache.sendThread.isAlive() || cache.sendThread.isCondemned()) {
					// The old sequence is closed before the replacement connects with seqno + 1;
					// the old thread then stops because cache.sendThread no longer points to it.
					tc.closeCacheComm(cache.jvmId(), seqno);
					cache.sendThread = new SendThread(cache, seqno + 1);
					cache.sendThread.start();
					cache.sendThread.PUSH(changeList, tc);
					return;
				}

				pushList.addAll(changeList);
				// Acts as a "work pending" flag: any value above 0 ends the wait in runThread,
				// which resets it to 0 when draining.
				sendThreadSyncCounter[0]++;
				sendThreadSyncCounter.notifyAll();
			}
		}

		/**
		 * Sends one drained batch at a time with the monitor released, so PUSH callers never wait
		 * on the network. A failed send ends the thread and drops that batch; the next PUSH sees
		 * the thread is not alive and starts a replacement.
		 */
		public void runThread() {
			ArrayList listCopy = new ArrayList();
			while (!isCondemned() && cache.sendThread == this) {
				synchronized (sendThreadSyncCounter) {
					if (cache.sendThread != this)
						break;
					lastExitForTheLost = 0;
					while (sendThreadSyncCounter[0] == 0) {
						try {
							sendThreadSyncCounter.wait();
						} catch (InterruptedException ie) {
						}
					}
					// Checked again after waking, because the notifyAll from a replacement's PUSH
					// also wakes this superseded thread.
					if (cache.sendThread != this)
						break;
					sendThreadSyncCounter[0] = 0;
					listCopy.addAll(pushList);
					pushList.clear();
					lastExitForTheLost = System.currentTimeMillis();
				}
				if (!client.cacheSend(listCopy)) {
					// send failed
					break;
				}
				listCopy.clear();
			}
			// Reached on every exit from the loop, including a replacement and a failed send.
			client.closeQuick();
		}
	}

	/**
	 * Blocks in cacheReceive for entries from other JVMs. An lfn of -2 resets the named table, or
	 * every table when the name is null; other entries go to INVALIDATE.
	 */
	private static class RecvThread extends MvxThread {
		TransactionClient client;
		private final SmartCache cache;

		RecvThread(SmartCache cache) {
			this.cache = cache;
			client = TransactionClient.getServerProxy();
			setName("SmartCache.RecvThread:" + cache.jvmId());
			client.connectCacheReceiver(cache.jvmId());
		}

		public void runThread() {
			// Working key reused for every invalidation; only this thread touches it.
			Key wk = new Key();
			while (!isCondemned()) {
				try {
					Transactor.SmartCacheEntry e = client.cacheReceive();
					if (e.lfn == -2) {
						cache.RESET(e.qualifiedTable);
						continue;
					}
					cache.INVALIDATE(e.def, e.qualifiedTable, e.data, e.lfn, wk);
				} catch (Throwable tw) {
					// Any failure clears the whole cache, because an invalidation may have been
					// lost; a bad client is reconnected unless the thread is being stopped.
					cache.RESET(null);
					if (client.isBad()) {
						if (isCondemned())
							break;
						client.connectCacheReceiver(cache.jvmId());
					}
				}
			}
		}
	}

	private final void trace(int level, String message) {
		KQLOG.C(level, "SmartCache " + message);
	}

	/**
	 * Per-table hit-rate counter, created only when detailedCounters is set; with 40 reads and 10
	 * hits it reports 25.
	 */
	private class Counter implements PerfMon.ICounter {
		Info nfo;

		Counter(String name, Info nfo) {
			this.nfo = nfo;
			PerfMon.registerCounter("SmartCache." + name, this);
		}

		public long getValue() {
			return nfo.readRequests > 0 ? ((nfo.readRequestHits * 100) / nfo.readRequests) : 0;
		}
	}

	/**
	 * recordSize comes from def.getRecordSize(0) and turns count changes into byte estimates;
	 * recordCount mirrors the size of the table's master map.
	 */
	private class Info {
		String qualifiedTable;
		int recordSize = 0;
		volatile int recordCount = 0;
		int readRequests = 0;
		int readRequestHits = 0;

		Info(String qualifiedTable, int recordSize) {
			this.qualifiedTable = qualifiedTable;
			this.recordSize = recordSize;
			if (detailedCounters)
				new Counter("hitRate." + qualifiedTable + " (%)", this);
		}
	}

	// Removal algorithm: every pass shifts each record's usage mask right (reads shift a 1 in from the left);
	// records whose mask drops to zero are removed, until the size is below 70% of the limit.
	private void checkSize() {
		// Called after every store. Example with the default limit: trimming starts above 1048576
		// bytes and repeats full passes until the size is at most 734003.2.
		if (approxByteSize > maxByteSize) {
			synchronized (this) {
				if (checkSizeInProgress)
					return;
				checkSizeInProgress = true;
			}
			try {
				MvxJob.currentMvxJob().setStatus("MDB", "CACHE CLEAN-UP");
				int beforeSize = approxByteSize / 1024;
				if (KQLOG.isLoggingC(8))
					trace(8, "size is over defined limit (" + beforeSize + "kb): working on it...");
				long timestamp = (sys ? SysInfo.getTimeMicros() : System.currentTimeMillis());
				while (approxByteSize > maxByteSize * 0.7) {
					ArrayList tables = new ArrayList();
					// Table names are copied under root so that each lfMap is then locked alone,
					// never while root is held.
					synchronized (root) {
						tables.addAll(root.keySet());
					}
					int cnt = tables.size();
					for (int i = 0; i < cnt; i++) {
						HashMap lfMap = null;
						synchronized (root) {
							lfMap = (HashMap) root.get(tables.get(i));
						}
						if (lfMap != null) {
							boolean removed = false;
							synchronized (lfMap) {
								HashMap masterKeyMap = (HashMap) lfMap.get(null);
								if (masterKeyMap != null) {
									for (Iterator it = masterKeyMap.values().iterator(); it.hasNext();) {
										Record r = (Record) it.next();
										// A record never read since it was stored has mask 1 and
										// goes in the first pass. One read after storing makes it
										// 3, so it survives one pass and goes in the second.
										// Because the mask is a long, a record never lasts more
										// than 64 passes without a read.
										r.umask >>>= 1;
										if (r.umask == 0) {
											removed = true;
											it.remove();
										}
									}
									if (removed) {
										// Position maps are emptied because they may point to
										// removed master keys; setRecordCount lowers
										// approxByteSize, which is what ends the while loop.
										clearLFMaps(lfMap);
										setRecordCount(null, (String) tables.get(i), masterKeyMap.size());
									}
								}
							}
						}
					}
				}
				// Milliseconds either way: the native timer gives microseconds, which are divided
				// by 1000.
				long tm = (sys ? (SysInfo.getTimeMicros() - timestamp) / 1000 : System.currentTimeMillis() - timestamp);
				sizeReductionTime += tm;
				sizeReductionCount++;
				int afterSize = approxByteSize / 1024;
				sizeReductionSize += (beforeSize - afterSize);
				if (KQLOG.isLoggingC(8))
					trace(8, "size reduced to " + afterSize + "kb [" + tm + " ms]");
				MvxJob.currentMvxJob().resetStatus();
			} finally {
				synchronized (this) {
					checkSizeInProgress = false;
				}
			}
		}
	}

	private void setRecordCount(GenericDef def, String qualifiedTable, int recordCount) {
		// Works by delta against the Info's last count. Example: count 10, recordSize 200 and new
		// count 7 give a delta of -3, so approxByteSize drops by 600. With no Info and a null def
		// nothing changes.
		Info i = getInfo(def, qualifiedTable);
		if (i != null) {
			int delta;
			synchronized (i) {
				delta = recordCount - i.recordCount;
				i.recordCount = recordCount;
			}
			synchronized (this) {
				SmartCache.recordCount += delta;
				approxByteSize += delta * i.recordSize;
			}
		}
	}

	private Info getInfo(GenericDef def, String qualifiedTable) {
		Info i = null;
		synchronized (nfo) {
			i = (Info) nfo.get(qualifiedTable);
			if (i == null && def != null) {
				// The record size of file 0 is read once, when the table is first seen with a def.
				nfo.put(qualifiedTable, i = new Info(qualifiedTable, def.getRecordSize(0)));
			}
		}
		return i;
	}

	public String jvmId() {
		// Computed once under this monitor. With process id 4321 and a local host name that
		// resolves as "node1" the result is "4321 node1"; if resolution fails it is just "4321".
		synchronized (this) {
			if (jvmId == null) {
				long pid;
				if (sys)
					pid = SysInfo.getCurrentProcessId();
				else {
					try {
						MvxJob job = MvxJob.currentMvxJob();
						byte[] sid = job.getSession().sessionID;
						// Takes two session id bytes as an unsigned big-endian value in 0..65535.
						pid = ((sid[4] & 0xff) << 8) + (sid[5] & 0xff);
					} catch (Exception e) {
						pid = System.currentTimeMillis();
					}
				}
				String ident = "";
				try {
					// use DNS to map to some friendly name
					ident = " "
							+ InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
				} catch (UnknownHostException e) {
				}
				jvmId = String.valueOf(pid) + ident;
				KQLOG.D("SmartCache.jvmId = " + jvmId);
			}
			return jvmId;
		}
	}

	/**
	 * Returns null when the answer is not cached and miss for a cached absence. A request covering
	 * every master field is looked up directly by master key. Any other request needs a logical
	 * file name and goes through that file's position map to a master key. Every hit marks the
	 * record as used for checkSize.
	 */
	public byte[] getRecord(GenericDef def, String qualifiedTable, String lf, int lfn, byte[] matchKey, byte[] posKey, boolean forward,
			int pos, Key wk) {
		++readRequests;
		Info i = null;
		if (detailedCounters) {
			i = getInfo(def, qualifiedTable);
			i.readRequests++;
		}
		HashMap lfMap;
		synchronized (root) {
			lfMap = (HashMap) root.get(qualifiedTable);
		}
		if (lfMap == null)
			return null;
		Key masterKey = null;
		Key dmpKey = null;
		// Normalises the caller's matchKey in place, so it hashes the same way as the keys
		// setRecord stored.
		fixPackedDecimalSignNibble(def, matchKey, lfn);
		boolean checkAgainstKey = false;
		boolean checkAgainstSelectOmit = false;
		if (isUniqueKey(def, matchKey, lfn)) {
			// The master key is built in wk's own buffer, so set adopts it without copying; wk
			// must not be a key already stored in a map, or set throws.
			wk.set(getUniqueKeyFromKey(def, matchKey, lfn, wk.key), def.getFullKeyLength(0), true);
			masterKey = wk;
			// the request key has more fields than the master key, so the record must also match the request key
			if (def.getNrOfKeyFields(matchKey.length, lfn) > def.getNrOfKeysInLF(0))
				checkAgainstKey = true;
			// check select/omit only for unique key
			checkAgainstSelectOmit = true;
		} else {
			if (lf == null)
				return null; // cannot recognize query
			fixPackedDecimalSignNibble(def, posKey, lfn);
			// Position 0 without a position key means "at the match key", the same substitution
			// setRecord makes.
			if (pos == 0 && posKey == null)
				posKey = matchKey;
			dmpKey = createDmpKey(def, lfn, matchKey, posKey, forward, isBefore(pos, forward), wk);
		}
		synchronized (lfMap) {
			HashMap masterKeyMap = (HashMap) lfMap.get(null);
			if (masterKeyMap == null)
				return null;
			if (masterKey == null) {
				HashMap keyMap = (HashMap) lfMap.get(lf);
				if (keyMap == null)
					return null;
				masterKey = (Key) keyMap.get(dmpKey);
				if (masterKey == null)
					return null;
			}
			Record record = null;
			// Compared by identity: setRecord stores the shared missKey as the value for position
			// queries that found nothing.
			if (masterKey == missKey)
				record = missRecord;
			else {
				record = (Record) masterKeyMap.get(masterKey);
				if (record != null) {
					// Miss entries have no data to compare, so they skip both checks.
					if (checkAgainstKey && record.data != miss) {
						if (GenericDef.compKey(record.data, matchKey, lfn, def) != 0)
							record = null;
					}
					if (record != null) {
						if (checkAgainstSelectOmit && record.data != miss) {
							if (!GenericDef.checkSelectOmitValues(lfn, record.data, def))
								record = null;
						}
						if (record != null) 
						{
							// Shifts a 1 in from the right, so reads keep low bits set and the
							// record survives more checkSize passes.
							record.umask <<= 1;
							record.umask |= 1;
						}
					}
				}
			}
			if (record != null) {
				++readRequestHits;
				if (detailedCounters)
					i.readRequestHits++;
				return record.data;
			}
			return null;
		}
	}
	
	/**
	 * Stores a read result. A real record is stored under its own master key; a miss gets a master
	 * key only for a full unique key on a file without select/omit. Non-unique queries also map
	 * their position key to that master key, or to missKey.
	 */
	public void setRecord(GenericDef def, String qualifiedTable, String lf, int lfn, byte[] record, byte[] matchKey, byte[] posKey,
			boolean forward, int pos, Key wk) {
		if (record == null)
			record = miss;
		HashMap lfMap;
		synchronized (root) {
			lfMap = (HashMap) root.get(qualifiedTable);
			if (lfMap == null) {
				root.put(qualifiedTable, lfMap = new HashMap());
			}
		}
		Key masterKey = missKey;
		if (record != miss) {
			// The master key is built from the record itself, not from the request key, so any
			// file's query lands on the same entry.
			byte[] mKey = getUniqueKeyFromRecord(def, record, wk.key);
			int fkl = def.getFullKeyLength(0);
			fixPackedDecimalSignNibble(def, mKey, 0, fkl);
			wk.set(mKey, fkl, true);
			masterKey = wk;
		} else {
			// a miss is stored under the master key only for a full unique key without select/omit
			if (isUniqueKey(def, matchKey, lfn) && def.getFullKeyLength(0) == matchKey.length && !def.isSelectOmit(lfn)) {
				byte[] mKey = getUniqueKeyFromKey(def, matchKey, lfn, wk.key);
				int fkl = def.getFullKeyLength(0);
				fixPackedDecimalSignNibble(def, mKey, 0, fkl);
				wk.set(mKey, fkl, true);
				masterKey = wk;
			}
		}
		Key dmpKey = null;
		// non-unique queries are mapped position based per logical file
		if (!isUniqueKey(def, matchKey, lfn)) {
			if (lf != null) {
				fixPackedDecimalSignNibble(def, posKey, lfn);
				fixPackedDecimalSignNibble(def, matchKey, lfn);
				if (pos == 0 && posKey == null)
					posKey = matchKey;
				dmpKey = createDmpKey(def, lfn, matchKey, posKey, forward, isBefore(pos, forward), null);
			}
		}

		synchronized (lfMap) {
			HashMap masterKeyMap = (HashMap) lfMap.get(null);
			if (masterKeyMap == null)
				lfMap.put(null, masterKeyMap = new HashMap());
			if (masterKey != missKey) {
				int rcnt = -1;
				Record prevRec = (Record) masterKeyMap.get(masterKey);
				if (prevRec != null) {
					// A record read from the database is refreshed. A record put there by a local
					// write (wasRead false) keeps its data, and no position mapping is added for
					// it.
					if (prevRec.wasRead) {
						prevRec.data = record;
						if (dmpKey != null)
							masterKey = masterKey.cloneTrim();
					} else
						dmpKey = null;
				} else {
					// Stored keys are trimmed copies marked immutable, so later set calls on them
					// throw instead of changing a hash already in the map.
					masterKeyMap.put(masterKey = masterKey.cloneTrim().immute(), new Record(record, true));
					rcnt = masterKeyMap.size();
				}
				if (rcnt > 0)
					setRecordCount(def, qualifiedTable, rcnt);
			}
			if (dmpKey != null) {
				HashMap keyMap = (HashMap) lfMap.get(lf);
				if (keyMap == null)
					lfMap.put(lf, keyMap = new HashMap());
				keyMap.put(dmpKey.immute(), masterKey.immute());
			}
		}
		// Runs after the table lock is released, since checkSize takes table locks one by one.
		checkSize();
	}

	// whether the position lies before the key, depending on the read direction
	private boolean isBefore(int pos, boolean forward) {
		// Position 0 follows the direction, 2 the opposite one, and 1 is always before; any other
		// value counts as not before.
		if (pos == 0)
			return forward;
		else
			if (pos == 2)
				return !forward;
			else
				return pos == 1;
	}

	/**
	 * Applies a local write. It only touches tables that already have a master map, and it empties
	 * the table's position maps first, since the write can change what position queries return.
	 * The record is marked as not read so a later read cannot replace its data.
	 */
	private void setMasterRecord(GenericDef def, String qualifiedTable, Key masterKey, byte[] record) {
		HashMap lfMap = null;
		synchronized (root) {
			lfMap = (HashMap) root.get(qualifiedTable);
		}
		if (lfMap != null) {
			synchronized (lfMap) {
				HashMap masterKeyMap = (HashMap) lfMap.get(null);
				if (masterKeyMap != null) {
					// clear out from all pos based maps.
					clearLFMaps(lfMap);
					int rcnt = -1;
					Record prevRec = (Record) masterKeyMap.get(masterKey);
					if (prevRec != null) {
						prevRec.data = record;
						prevRec.wasRead = false;
					} else {
						masterKeyMap.put(masterKey.cloneTrim().immute(), new Record(record, false));
						rcnt = masterKeyMap.size();
					}
					if (rcnt > 0)
						setRecordCount(def, qualifiedTable, rcnt);
				}
			}
			checkSize();
		}
	}

	// Forwards the changes to other JVMs when synchronized and applies them to this cache.
	public void PUSH(ArrayList list, Key wk, TransactionClient tc) {
		if (sync)
			sendThread.PUSH(list, tc);
		// flush through our own cache and thus make sure the following queries will refill the cache.
		int scc = list.size();
		// Entries apply in list order: -2 resets the table, -1 stores the written record, and any
		// other lfn is a delete keyed by that file.
		for (int i = 0; i < scc; i++) {
			Transactor.SmartCacheEntry e = (Transactor.SmartCacheEntry) list.get(i);
			if (e.lfn == -2)
				RESET(e.qualifiedTable);
			else
				if (e.lfn == -1) {
					// write/update entry: refill cache
					WUPDATE(e.def, e.qualifiedTable, e.data, wk);
				} else {
					DELETE(e.def, e.lfn, e.qualifiedTable, e.data, wk);
				}
		}
	}

	private void RESET(String qualifiedTable) {
		// A null name empties every table and root itself. Global totals are zeroed directly,
		// since setRecordCount with a null def only corrects tables that already have an Info.
		if (qualifiedTable == null) {
			synchronized (root) {
				for (Iterator it = root.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					String table = (String) e.getKey();
					HashMap lfMap = (HashMap) e.getValue();
					synchronized (lfMap) {
						lfMap.clear();
						setRecordCount(null, table, 0);
					}
				}
				root.clear();
			}
			synchronized (this) {
				recordCount = 0;
				approxByteSize = 0;
			}
		} else {
			HashMap lfMap = null;
			synchronized (root) {
				lfMap = (HashMap) root.get(qualifiedTable);
			}
			if (lfMap != null) {
				synchronized (lfMap) {
					// A single table is emptied but stays in root, so its lfMap object is reused
					// by later reads.
					lfMap.clear();
					setRecordCount(null, qualifiedTable, 0);
				}
			}
		}
	}

	// Applies an invalidation received from another JVM: a master key removes one record,
	// any other logical file clears the whole table.
	private void INVALIDATE(GenericDef def, String qualifiedTable, byte[] keyn, int lfn, Key wk) {
		HashMap lfMap = null;
		synchronized (root) {
			lfMap = (HashMap) root.get(qualifiedTable);
		}
		int rcnt = -1;
		if (lfMap != null) {
			synchronized (lfMap) {
				HashMap masterKeyMap = (HashMap) lfMap.get(null);
				if (masterKeyMap != null) {
					// lfn below 1 means keyn is a master key, or with -1 a record giving one, so one
					// record goes. Any other file's key cannot be mapped, so the table is cleared.
					if (lfn < 1) {
						clearLFMaps(lfMap);
						if (lfn == -1) {
							byte[] mKey = getUniqueKeyFromRecord(def, keyn, wk.key);
							int fkl = def.getFullKeyLength(0);
							fixPackedDecimalSignNibble(def, mKey, 0, fkl);
							wk.set(mKey, fkl, true);
						} else {
							fixPackedDecimalSignNibble(def, keyn, 0);
							wk.set(keyn, keyn.length, false);
						}
						// The count is only updated when a record was actually removed.
						if (masterKeyMap.remove(wk) != null)
							rcnt = masterKeyMap.size();
					} else {
						lfMap.clear();
						rcnt = 0;
					}
				}
				if (rcnt >= 0)
					setRecordCount(def, qualifiedTable, rcnt);
			}
		}
	}

	/**
	 * Derives the master key from the written record into wk, then lets setMasterRecord store it
	 * and empty the position maps.
	 */
	private void WUPDATE(GenericDef def, String qualifiedTable, byte[] record, Key wk) {
		if (KQLOG.isLoggingC(8))
			trace(8, "WRITE/UPDATE " + qualifiedTable);

		byte[] mKey = getUniqueKeyFromRecord(def, record, wk.key);
		int fkl = def.getFullKeyLength(0);
		fixPackedDecimalSignNibble(def, mKey, 0, fkl);
		wk.set(mKey, fkl, true);
		setMasterRecord(def, qualifiedTable, wk, record);
	}

	private void DELETE(GenericDef def, int lfn, String qualifiedTable, byte[] matchKey, Key wk) {
		if (KQLOG.isLoggingC(8))
			trace(8, "DELETE " + qualifiedTable);

		// A unique delete caches a miss under the master key, so later unique reads of it return
		// miss; a non-unique key cannot be mapped, so the whole table is reset.
		if (isUniqueKey(def, matchKey, lfn)) {
			byte[] mKey = getUniqueKeyFromKey(def, matchKey, lfn, wk.key);
			int fkl = def.getFullKeyLength(0);
			fixPackedDecimalSignNibble(def, mKey, 0, fkl);
			wk.set(mKey, fkl, true);
			setMasterRecord(def, qualifiedTable, wk, miss);
		} else {
			// only if non-unique key is in use
			RESET(qualifiedTable);
		}
	}

	/**
	 * Empties each logical file's map but keeps the map itself; the null key, the master map, is
	 * left alone.
	 */
	private void clearLFMaps(HashMap lfMap) {
		for (Iterator it = lfMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getKey() != null) {
				HashMap hm = (HashMap) e.getValue();
				hm.clear();
			}
		}
	}

	// posKey is exact key in case of equality
	// matchKey is ambig or exact key in case of equality
	private Key createDmpKey(GenericDef def, int lfn, byte[] matchKey, byte[] posKey, boolean forward, boolean before, Key wk) {
		// Layout: byte 0 holds the flags, then matchKey from byte 1, then posKey from byte
		// lfKeySize + 1. With a key size of 10 the key is 21 bytes; forward and before give flag
		// 0, backward and not before give 3.
		int lfKeySize = def.getFullKeyLength(lfn);
		int nl = lfKeySize * 2 + 1;
		byte[] dmpKey = (wk == null ? null : wk.key);
		// wk's buffer is reused when large enough and zero filled, so shorter keys do not carry
		// stale bytes; a null wk (from setRecord) gets a fresh array that can be stored.
		if (wk == null || wk.getCapacity() < nl)
			dmpKey = new byte[nl];
		else
			Arrays.fill(dmpKey, (byte) 0);
		dmpKey[0] = (byte) ((forward ? 0 : 1 /* bit1 */) + (before ? 0 : 2 /* bit2 */));
		if (matchKey != null)
			System.arraycopy(matchKey, 0, dmpKey, 1, matchKey.length);
		if (posKey != null)
			System.arraycopy(posKey, 0, dmpKey, lfKeySize + 1, posKey.length);
		if (wk != null)
			wk.set(dmpKey, nl, true);
		else
			wk = new Key(dmpKey);
		return wk;
	}

	/**
	 * The mask starts at 1, so a record never read is removed in the first checkSize pass. wasRead
	 * is true for records loaded by reads and false for records set by local writes.
	 */
	private static class Record {
		byte[] data;
		long umask = 0x00000001;
		boolean wasRead = true;

		Record(byte[] data, boolean wasRead) {
			this.data = data;
			this.wasRead = wasRead;
		}
	}

	// Warning. Internal use only!!! Not fool proof!
	static class Key {
		/**
		 * The buffer may be longer than keyLen; only the first keyLen bytes feed the hash, and
		 * equals compares only those bytes when the two buffers differ in length.
		 */
		byte[] key = null;
		int keyLen = 0;
		int hashCode = 0;
		boolean immutable = false;

		Key() {
		}

		Key(byte[] key) {
			this.key = key;
			keyLen = key.length;
			calcHashCode();
		}

		/**
		 * Example: bytes {1, 2} with keyLen 2 give 0*37+1 = 1, then 1*37+2 = 39.
		 */
		private void calcHashCode() {
			hashCode = 0;
			int i, ix;
			for (i = keyLen, ix = 0; --i >= 0;)
				hashCode = hashCode * 37 + key[ix++];
		}

		public int getCapacity() {
			return key == null ? 0 : key.length;
		}

		public Key immute() {
			immutable = true;
			return this;
		}

		/**
		 * Exact-length copy that is mutable again; callers mark it immutable before storing it.
		 */
		public Key cloneTrim() {
			byte[] cp = new byte[keyLen];
			System.arraycopy(key, 0, cp, 0, keyLen);
			return new Key(cp);
		}

		/**
		 * Copies into the current buffer when the source array fits in it; otherwise it adopts the
		 * caller's array, which is then shared.
		 */
		public void set(byte[] key, int keyLen, boolean copy) {
			if (immutable)
				throw new RuntimeException(FNDMessage.FND0019());
			if (copy && this.key != null && key != this.key && key.length <= this.key.length) {
				System.arraycopy(key, 0, this.key, 0, keyLen);
			} else
				this.key = key;
			this.keyLen = keyLen;
			calcHashCode();
		}

		/**
		 * Buffers of equal length are compared in full, including bytes past keyLen; only buffers
		 * of different length are compared over keyLen bytes.
		 */
		public boolean equals(Object o) {
			Key f = (Key) o;
			if (keyLen != f.keyLen)
				return false;
			else
				if (key.length == f.key.length)
					return Arrays.equals(key, f.key);
				else {
					for (int i = 0; i < keyLen; i++) {
						if (key[i] != f.key[i])
							return false;
					}
					return true;
				}
		}

		public int hashCode() {
			return hashCode;
		}
	}

	// modifies the key in place
	private void fixPackedDecimalSignNibble(GenericDef def, byte[] key, int lfn) {
		fixPackedDecimalSignNibble(def, key, lfn, key == null ? 0 : key.length);
	}

	/**
	 * Looks only at fields that fit within keyLen. For each packed key field (type 1) it takes the
	 * field's last byte: a sign nibble of 13 stays, anything else becomes 0xF. So 0x1C becomes
	 * 0x1F, while 0x1D is unchanged.
	 */
	private void fixPackedDecimalSignNibble(GenericDef def, byte[] key, int lfn, int keyLen) {
		if (key != null) {
			int fields = def.getNrOfKeyFields(keyLen, lfn);
			for (int i = 0; i < fields; i++) {
				if (def.getKeyType(lfn, i) == 1) {
					int offset = def.getKeyOffset(lfn, i) + def.getFieldByteLength(lfn, def.getKeyPtr(lfn, i)) - 1;
					if ((key[offset] & 0xf) != 13)
						key[offset] |= 0xf;
				}
			}
		}
	}

	// these two methods build the master key (key of file 0) from a record or from a key of another file
	private byte[] getUniqueKeyFromRecord(GenericDef def, byte[] record, byte[] dest) {
		// Writes into dest when it is long enough, which lets callers build the key straight in
		// wk's buffer.
		byte[] key0 = dest;
		int fklen = def.getFullKeyLength(0);
		if (key0 == null || key0.length < fklen)
			key0 = new byte[fklen];
		def.getUniqueKeyFromRec(record, 0, key0);
		return key0;
	}

	private byte[] getUniqueKeyFromKey(GenericDef def, byte[] keyn, int lfn, byte[] dest) {
		byte[] key0 = dest;
		int fklen = def.getFullKeyLength(0);
		if (key0 == null || key0.length < fklen)
			key0 = new byte[fklen];
		int fields0 = def.getNrOfKeysInLF(0);
		int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
		// Fields are matched by key pointer, and each match is copied from its offset in the
		// request key to its offset in the master key.
		for (int i = 0; i < fields0; i++) {
			int pos0 = def.getKeyPtr(0, i);
			for (int j = 0; j < fieldsn; j++) {
				if (def.getKeyPtr(lfn, j) == pos0) {
					int offset0 = def.getKeyOffset(0, i);
					int len = def.getFieldByteLength(0, pos0);
					System.arraycopy(keyn, def.getKeyOffset(lfn, j), key0, offset0, len);
					break;
				}
			}
		}
		return key0;
	}

	private boolean isUniqueKey(GenericDef def, byte[] keyn, int lfn) {
		if (keyn == null)
			return false;
		// A key is unique when it has at least as many fields as file 0 and either belongs to the
		// unique logical file or contains every master field starting within its length.
		int fieldsn = def.getNrOfKeyFields(keyn.length, lfn);
		int fields0 = def.getNrOfKeysInLF(0);
		if (fieldsn < fields0)
			return false;
		String uniqueLF = def.getUniqueLf();
		if (uniqueLF != null && def.getLFName(lfn).equals(uniqueLF))
			return true;
		for (int i = 0; i < fields0; i++) {
			int pos = def.getKeyPtr(0, i);
			int j;
			for (j = 0; j < fieldsn; j++)
				if (def.getKeyPtr(lfn, j) == pos)
					break;
			if (j == fieldsn)
				return false;
			if (def.getKeyOffset(lfn, j) > keyn.length)
				return false;
		}
		return true;
	}
}
