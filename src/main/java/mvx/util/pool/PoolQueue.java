package mvx.util.pool;

import java.util.LinkedList;

/**
 * The callers waiting for an object of a pool, oldest first. The list queue is also the monitor
 * they wait on, so a caller may hold it around its check for a free object and its wait.
 */
public class PoolQueue {

	/** The waiting callers; its size is the length of the queue. */
	public LinkedList queue = new LinkedList();

	private static class Waiter {
		final long start = System.currentTimeMillis();
		IPoolable object;
	}

	/** The capacity is a hint only: the queue grows as callers come. */
	public PoolQueue(int capacity) {
	}

	/**
	 * Waits until releaseQueue hands this caller an object.
	 *
	 * @param maxWait the longest wait in ms; below 0 waits for ever, 0 not at all
	 * @return the object, or null when the time ran out
	 */
	public IPoolable queueForObject(long maxWait) {
		synchronized (queue) {
			Waiter w = new Waiter();
			queue.addLast(w);
			long end = w.start + maxWait;
			try {
				while (w.object == null) {
					long left = end - System.currentTimeMillis();
					if (maxWait >= 0 && left <= 0)
						break;
					queue.wait(maxWait < 0 ? 0 : left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			queue.remove(w);
			return w.object;
		}
	}

	/**
	 * Hands the object to the oldest waiting caller.
	 *
	 * @return how long, in ms, that caller waited (0 when none waits)
	 */
	public long releaseQueue(IPoolable object) {
		synchronized (queue) {
			if (queue.isEmpty())
				return 0;
			Waiter w = (Waiter) queue.removeFirst();
			w.object = object;
			queue.notifyAll();
			return System.currentTimeMillis() - w.start;
		}
	}
}
