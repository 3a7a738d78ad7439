package mvx.db.dal.pool;

import mvx.db.dal.DALTask;
import mvx.util.pool.IFactory;

/**
 * The free resources of a ComplexPool: a queue of envelopes (linked through
 * Envelope.i_prevEnv/i_nextEnv) that are not bound to a session. It also creates new resources
 * through the factory while fewer than maxInPool exist. A free envelope is unreserved; taking it
 * out reserves it.
 */
class FreeQueue {

	private ComplexPool	i_pool;
	private IFactory	i_factory;
	private int			i_maxInPool;
	private int			i_noObjectsCreated	= 0;
	private int			i_noFreeObjects		= 0;
	private int			i_noWaiting			= 0;
	private Envelope	i_first				= null;
	private Envelope	i_last				= null;

	public FreeQueue(ComplexPool pool, IFactory fac, int maxInPool) {
		i_pool = pool;
		i_factory = fac;
		i_maxInPool = maxInPool;
	}

	/**
	 * Takes the oldest free envelope, or creates a new one for the task if the pool is not full.
	 * When the pool is full it waits up to wait milliseconds (0 or less: not at all) for a free
	 * one.
	 *
	 * @return a reserved envelope, or null
	 */
	public Envelope get(long wait, DALTask task) {
		long end = System.currentTimeMillis() + wait;
		synchronized (this) {
			while (true) {
				if (i_first != null) {
					Envelope env = i_first;
					unlink(env);
					env.setReserved();
					return env;
				}
				if (i_noObjectsCreated < i_maxInPool)
					break;
				long left = end - System.currentTimeMillis();
				if (wait <= 0 || left <= 0)
					return null;
				i_noWaiting++;
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				} finally {
					i_noWaiting--;
				}
			}
			// Counted before the (slow) creation so that other threads see the place as taken.
			i_noObjectsCreated++;
		}
		try {
			Envelope env = new Envelope(i_pool, i_factory.createPoolable(null, new Object[] { task }));
			env.setReserved();
			return env;
		} catch (RuntimeException e) {
			reduceValidObjects();
			throw e;
		} catch (Error e) {
			reduceValidObjects();
			throw e;
		}
	}

	/**
	 * Takes the envelope out of the queue if it is still free.
	 *
	 * @return true if it was free and is now reserved for the caller
	 */
	public synchronized boolean requestRemove(Envelope env) {
		if (env.isReserved() || !contains(env))
			return false;
		unlink(env);
		env.setReserved();
		return true;
	}

	/**
	 * Puts a released envelope at the end of the queue.
	 */
	public synchronized void put(Envelope env) {
		if (contains(env))
			return;
		env.i_nextEnv = null;
		env.i_prevEnv = i_last;
		if (i_last != null)
			i_last.i_nextEnv = env;
		else
			i_first = env;
		i_last = env;
		i_noFreeObjects++;
		env.setUnReserved();
		notifyAll();
	}

	/**
	 * A resource of this pool was discarded; a new one may be created instead.
	 */
	public synchronized void reduceValidObjects() {
		if (i_noObjectsCreated > 0)
			i_noObjectsCreated--;
		notifyAll();
	}

	private boolean contains(Envelope env) {
		return env.i_prevEnv != null || env.i_nextEnv != null || i_first == env;
	}

	private void unlink(Envelope env) {
		if (env.i_prevEnv != null)
			env.i_prevEnv.i_nextEnv = env.i_nextEnv;
		else
			i_first = env.i_nextEnv;
		if (env.i_nextEnv != null)
			env.i_nextEnv.i_prevEnv = env.i_prevEnv;
		else
			i_last = env.i_prevEnv;
		env.i_prevEnv = null;
		env.i_nextEnv = null;
		i_noFreeObjects--;
	}

	/**
	 * @return the number of resources that exist (free or in use)
	 */
	public synchronized int getNoObjectsCreated() {
		return i_noObjectsCreated;
	}

	public synchronized int getNoFreeObjects() {
		return i_noFreeObjects;
	}

	/**
	 * @return the number of threads waiting for a free resource
	 */
	public synchronized int getNoWaiting() {
		return i_noWaiting;
	}

	public synchronized int getMaxInPool() {
		return i_maxInPool;
	}

	public synchronized void setMaxInPool(int maxInPool) {
		i_maxInPool = maxInPool;
		notifyAll();
	}
}
