package mvx.util.pool;

/**
 * Looks at each object of a pool when the pool is garbage collected.
 */
public interface IPoolCleaner {
	/**
	 * @return 0 to keep the object, 1 to remove it once it is not in use, 2 to remove it at once
	 */
	int gc(ObjectEnvelope envelope);
}
