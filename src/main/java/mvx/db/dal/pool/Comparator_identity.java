package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.PHashTable;

/**
 * 
 *  This class is used when removing or replacing entries in the lookup tables of the pool.
 *  An entry matches when its key equals args[0] and its envelope holds the object args[1].
 *
 */

final class Comparator_identity implements PHashTable.IComparator {

	public boolean equals(Object key, Object value, Object[] args) {
		// The envelope's object is compared by reference, so only the entry for the exact resource
		// in args[1] matches, not one that is merely equal.
		return key.equals(args[0]) && ((Envelope)value).getObjectRef()==args[1];
	}
  
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
  
    static {
      DALObjectFactory.registerClass( "mvx.db.dal.pool.Comparator_identity", version);
    }

}
