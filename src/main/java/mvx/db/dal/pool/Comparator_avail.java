package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.PHashTable;

/**
 * Matches an entry only when its key equals args[0] and its envelope can still be taken from the
 * free queue, so a hit also claims that envelope from the queue.
 */
final class Comparator_avail
    implements PHashTable.IComparator
{

    public Comparator_avail(FreeQueue freePool)
    {
        i_freePool = freePool;
    }

    /**
     *
     * @param key is either the query key or the session name that is used for the lookup in the hash table.
     * @param value Is an Envelope object stored under the key.
     * @param args args[0] is the key that is looked up.
     * @return true if the key matches and the envelope could be removed from the free queue.
     */
    public boolean equals(Object key, Object value, Object[] args)
    {
        if( key == args[0] || key.equals(args[0]) )
            return i_freePool.requestRemove((Envelope)value);
        return false;
    }

    private FreeQueue i_freePool = null;
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    static
    {
        DALObjectFactory.registerClass("mvx.db.dal.pool.Comparator_avail", version);
    }



}
