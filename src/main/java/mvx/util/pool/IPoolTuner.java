package mvx.util.pool;

/**
 * Tunes the limits of a pool, called for each pool by GenericPool.tune.
 */
public interface IPoolTuner {
	void tune(IPoolObject pool);
}
