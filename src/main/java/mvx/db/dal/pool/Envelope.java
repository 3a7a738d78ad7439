/*
 * Wraps one pooled object, adding links to the previous and next envelope and a reservation flag
 * on top of ObjectEnvelope's checkout and check-in.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.pool.IPoolObject;
import mvx.util.pool.IPoolable;
import mvx.util.pool.ObjectEnvelope;

class Envelope extends ObjectEnvelope
{
    Envelope i_prevEnv = null;
    Envelope i_nextEnv = null;
    boolean i_isReserved = false;

    public Envelope(IPoolObject pool, IPoolable object)
    {
        super(pool, object);
    }

    /**
     * Used to get the object from the envelope
     */
    public IPoolable checkoutObject()
    {
        return getObject();
    }

    /**
     * Used to insert the object back in the pool
     */
    public void checkinObject()
    {
        insertObjectInPool();
    }

    public IPoolable getObjectRef()
    {
    	return super.getObjectRef();
    }

	/**
	 * Test-and-set: returns true only for the first call since the last setUnReserved, and false
	 * while the envelope stays reserved.
	 */
	public boolean setReserved() {
		if (!i_isReserved) {
			i_isReserved = true;
			return true;
		}
		return false;
	}

	public void setUnReserved() {
		i_isReserved = false;
	}
	
	public boolean isReserved() {
		return i_isReserved;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	static {
		DALObjectFactory.registerClass("mvx.db.dal.pool.Envelope", version); //$NON-NLS-1$
	}
}
