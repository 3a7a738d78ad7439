/*
 * Builds poolable Connection objects, handing each one the SynchronizedPool given as the creation
 * key.
 */
package mvx.bci;

import mvx.util.pool.IFactory;
import mvx.util.pool.IPoolable;
import mvx.util.pool.SynchronizedPool;

public class ConFactory implements IFactory {
    
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
    
    @Override
    public IPoolable createPoolable(Object key, Object[] createParams) {
        // The key must be a SynchronizedPool or the cast throws ClassCastException; createParams
        // is ignored.
        return new Connection((SynchronizedPool)key);
    }
}
