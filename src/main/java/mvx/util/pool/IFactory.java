package mvx.util.pool;

/**
 * Creates the objects of a pool.
 */
public interface IFactory {
	/**
	 * Creates a new object for the pool of key.
	 *
	 * @param key the pool key the object belongs to
	 * @param createParams the parameters the caller of get passed
	 */
	IPoolable createPoolable(Object key, Object[] createParams);
}
