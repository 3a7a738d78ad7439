/*
 * Pools SysEntry objects in bins, one Stack per bin, keyed by the entry's key followed by its
 * flags, so key "X" with flags 3 uses bin "X3". A second table indexes entries by addr followed by
 * port, and size and elements report that index. addEntry pushes onto a bin and wakes threads
 * waiting in findEntry, which takes an entry out, waits up to a timeout on an empty bin, and
 * consults the optional IVerify hook. binTable keeps a separate integer per bin that callers read
 * and set.
 */
package mvx.os.wm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import mvx.util.MvxIntHashtable;

public class SysPool {

    private MvxIntHashtable binTable = new MvxIntHashtable();
    
    private Hashtable pool;

    private Hashtable addrPortIndex;

    private IVerify verify;

    public SysPool() {
        pool = new Hashtable();
        addrPortIndex = new Hashtable();
        verify = null;
    }

    /**
     * Once a hook is set, findEntry no longer pops the top entry; it hands out the first entry the
     * hook accepts, starting with the oldest.
     */
    void setVerify(IVerify verify) {
        this.verify = verify;
    }

    public int size() {
        return addrPortIndex.size();
    }

    public Enumeration elements() {
        return addrPortIndex.elements();
    }

    public void addEntry(SysEntry se) {
        // Locks the bin table and then the bin, in the same order findEntry uses, but not the
        // SysPool monitor, so it can push while another thread holds that monitor and waits inside
        // findEntry.
        synchronized (pool) {
            String skey = se.key + se.flags;
            Stack s = (Stack) pool.get(skey);
            if (s == null) {
                s = new Stack();
                pool.put(skey, s);
            }
            synchronized (s) {
                s.push(se);
                s.notifyAll();
            }
        }
        addrPortIndex.put(se.addr + se.port, se);
    }

    public synchronized void removeEntry(SysEntry se) {
        String skey = se.key + se.flags;
        Stack s = (Stack) pool.get(skey);
        if (s == null)
            return;
        // Removal is by identity. The index entry for this addr and port is removed even if this
        // exact object was not in the bin.
        removeEntry(s, se);
        addrPortIndex.remove(se.addr + se.port);
    }

    public synchronized SysEntry findEntry(String key, int flags) {
        return findEntry(key, flags, 1000);
    }

    public synchronized Vector findBin(String key, int flags) {
        String skey = key + flags;
        // Returns the live bin, or null if no bin exists yet for this key and flags; the cast
        // holds because Stack extends Vector.
        return (Vector) pool.get(skey);
    }

    public synchronized int findBinPtr(String key, int flags) {
        String skey = key + flags;
        return binTable.getInt(skey);
    }

    public synchronized void setBinPtr(String key, int flags, int ptr) {
        String skey = key + flags;
        binTable.put(skey, ptr);
    }

    public synchronized SysEntry findEntry(String key, int flags, int timeout) {
        String skey = key + flags;
        Stack s = null;
        synchronized (pool) {
            s = (Stack) pool.get(skey);
            // A missing bin is created and null is returned at once, without waiting.
            if (s == null) {
                s = new Stack();
                pool.put(skey, s);
                return null;
            }
        }
        synchronized (s) {
            if (s.isEmpty()) {
                try {
                    // The wait is split into ten slices of timeout/10 ms, so 1000 gives ten waits
                    // of 100 ms that end early once an entry arrives. A timeout below 10 makes
                    // each slice 0, and wait(0) blocks until notifyAll. s.wait releases only the
                    // bin's monitor, so the other synchronized methods of this pool block
                    // meanwhile.
                    for (int i = 0; i < 10 && s.isEmpty(); i++)
                        s.wait(timeout / 10);
                    if (s.isEmpty())
                        return null;
                } catch (Exception ex) {
                    // An interrupt or other failure during the wait counts as no entry available.
                    return null;
                }
            }
            if (verify != null) {
                // Walks a copy, so removeEntry can change the bin during the loop; the copy starts
                // at index 0, the oldest entry.
                Enumeration en = ((Vector) s.clone()).elements();
                while (en.hasMoreElements()) {
                    SysEntry se = (SysEntry) en.nextElement();
                    try {
                        if (verify.verify(se)) {
                            removeEntry(s, se);
                            return se;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // An entry whose check throws is dropped from the bin, while a rejected
                        // one stays; if none is accepted, null is returned.
                        removeEntry(s, se);
                    }
                }
                return null;
            }
            // Without a hook the most recently added entry is handed out. Entries taken out by
            // findEntry stay in addrPortIndex, so size still counts them.
            return (SysEntry) s.pop();
        }
    }

    public synchronized SysEntry findByParent(String key, int flags,
            SysEntry seParent) {
        Stack s = (Stack) pool.get(key + flags);
        if (s == null)
            return null;
        synchronized (s) {
            Enumeration en = s.elements();
            while (en.hasMoreElements()) {
                SysEntry se = (SysEntry) en.nextElement();
                if (se.parentAddr.equals(seParent.addr)
                        && (se.parentPort == seParent.port)) {
                    // The public removeEntry also clears the index entry; returning at once means
                    // the enumeration is not continued after the bin has changed.
                    removeEntry(se);
                    return se;
                }
            }
            return null;
        }
    }

    public synchronized SysEntry findLocation(SysEntry seLoc) {
        return findLocation(seLoc.addr, seLoc.port);
    }

    public synchronized SysEntry findLocation(String addr, int port) {
        Enumeration en = pool.elements();
        while (en.hasMoreElements()) {
            Stack s = (Stack) en.nextElement();
            if (s.isEmpty())
                continue;
            Enumeration ens = s.elements();
            while (ens.hasMoreElements()) {
                SysEntry se = (SysEntry) ens.nextElement();
                if (se.addr.equals(addr) && (se.port == port)) {
                    removeEntry(s, se);
                    addrPortIndex.remove(se.addr + se.port);
                    return se;
                }
            }
        }
        return null;
    }

    public synchronized void removeAll() {
        Enumeration en = pool.elements();
        while (en.hasMoreElements()) {
            Stack s = (Stack) en.nextElement();
            if (s.isEmpty())
                continue;
            Enumeration ens = s.elements();
            while (ens.hasMoreElements()) {
                SysEntry se = (SysEntry) ens.nextElement();
                // Only entries still in a bin are disconnected; both tables are then emptied,
                // while binTable keeps its values.
                se.disconnect();
            }
        }
        addrPortIndex.clear();
        pool.clear();
    }

    /**
     * Removes objects from the pool by matching parent attributes to given ones.
     * Collections affected are the specific finding stacks and the
     * addrPortIndex table.
     * 
     * @param parentAddr
     *            socket parent address
     * @param parentPort
     *            socket parent port
     */
    public synchronized void removeByParent(String parentAddr, int parentPort) {
        Enumeration en = pool.elements();
        while (en.hasMoreElements()) {
            Stack s = (Stack) en.nextElement();
            if (s.isEmpty())
                continue;

            // iterate over a copy so removals do not skip entries
            Enumeration ens = ((Vector) s.clone()).elements();
            while (ens.hasMoreElements()) {
                SysEntry se = (SysEntry) ens.nextElement();

                if (se.parentAddr.equals(parentAddr)
                        && (se.parentPort == parentPort)) {
                    se.disconnect();
                    removeEntry(s, se);
                    addrPortIndex.remove(se.addr + se.port);
                }
            }
        }
    }

    /**
     * Removes objects from the pool by matching addr attributes to given ones.
     * Collections affected are the specific finding stacks and the
     * addrPortIndex table.
     * 
     * @param addr
     *            socket address
     * @param port
     *            socket port
     */
    public synchronized void removeByAddr(String addr, int port) {
        Enumeration en = pool.elements();
        while (en.hasMoreElements()) {
            Stack s = (Stack) en.nextElement();
            if (s.isEmpty())
                continue;
            // iterate over a copy so removals do not skip entries
            Enumeration ens = ((Vector) s.clone()).elements();
            while (ens.hasMoreElements()) {
                SysEntry se = (SysEntry) ens.nextElement();
                if (se.addr.equals(addr) && (se.port == port)) {
                    se.disconnect();
                    removeEntry(s, se);
                    addrPortIndex.remove(se.addr + se.port);
                }
            }
        }
    }

    /**
     * Removes given entry object from a vector.
     */
    synchronized void removeEntry(Vector v, SysEntry se) {
        // Compares references rather than using equals, and removes only the first occurrence.
        int l = v.size();
        for (int i = 0; i < l; i++) {
            SysEntry sev = (SysEntry) v.elementAt(i);
            if (sev == se) {
                v.removeElementAt(i);
                break;
            }
        }
    }

    interface IVerify {

        /**
         * Returning true makes findEntry hand the entry out; throwing makes findEntry drop it from
         * its bin.
         */
        boolean verify(SysEntry se) throws Exception;
    }
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
}
