/*
 * Checks that a SynchronizedPool caller beyond its limit waits: with -1 as the last argument it
 * gets the object another caller releases, and with 100 it gets null.
 */
package mvx.util.pool;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A caller past maxConcurrent waits in the PoolQueue of the key. */
public class SynchronizedPoolTest {

	/**
	 * Every Item has key "k" and stays alive, so a released item can be handed out again.
	 */
	static class Item implements IPoolable {
		public Object getPoolKey() {
			return "k";
		}

		public boolean isAlive() {
			return true;
		}

		public void disposePoolable() {
		}
	}

	private final IFactory factory = new IFactory() {
		public IPoolable createPoolable(Object key, Object[] params) {
			return new Item();
		}
	};

	@Test(timeout = 5000)
	public void waiterGetsTheReleasedObject() throws Exception {
		final SynchronizedPool pool = new SynchronizedPool(factory, 1, 1, -1);
		final IPoolable first = pool.get("k", null);
		final IPoolable[] got = new IPoolable[1];
		Thread t = new Thread() {
			public void run() {
				got[0] = pool.get("k", null);
			}
		};
		t.start();
		// Polls until the statistics show a caller queued on the key, so the release happens while
		// the second thread waits rather than before it asks.
		while (pool.exportStatistics().getPoolObjects().size() == 0
				|| ((PoolStatistic.PoolObject) pool.exportStatistics().getPoolObjects().get(0)).getQueueLength() == 0)
			Thread.sleep(10);
		pool.release(first);
		t.join();
		assertSame(first, got[0]);
	}

	@Test(timeout = 5000)
	public void waitEndsAfterMaxWaitTime() {
		SynchronizedPool pool = new SynchronizedPool(factory, 1, 1, 100);
		pool.get("k", null);
		assertNull(pool.get("k", null));
	}
}
