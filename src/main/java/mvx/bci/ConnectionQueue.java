/*
 * Hands incoming sockets to pooled Connection objects on a single consumer thread. addConnection
 * appends a socket to a growable ring buffer under conQueueLock and wakes the thread; runThread
 * waits while the buffer is empty, takes sockets in arrival order and passes each to a connection
 * from a SynchronizedPool, closing the socket when the pool yields none. The pool size is read
 * from the directory once, during class initialization.
 */
package mvx.bci;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.pool.SynchronizedPool;

public class ConnectionQueue extends MvxThread {

    static final int START_SIZE_OF_SOCKETS = 100;
    
    private MvxSocket  [] conQueue = new MvxSocket[START_SIZE_OF_SOCKETS];
    private final Object conQueueLock = new Object();
    private  int sizeOfSockets = START_SIZE_OF_SOCKETS;

    private int conQueueStartPos = 0;
    private int conQueueEndPos   = 0;
    private SynchronizedPool pool = null;

    /**
     * Starts at 1 and is replaced by initParameters when the class is initialized.
     */
    private static int sizeOfConnectionPool = 1;
    
    public ConnectionQueue() {
      
    }

    public void runThread() {

        setName("ConnectionQueue");                  
        
        pool = new SynchronizedPool(
                new ConFactory(),
                sizeOfConnectionPool, 
                sizeOfConnectionPool, 
                0L);

        MvxSocket sock = null;
        // Runloop till entire server is stopped.
        synchronized (conQueueLock) {

            while (!isCondemned()) {
                // Equal positions mean empty, never full, because ensureSizeSockets grows the
                // buffer before the end can reach the start.
                if (conQueueStartPos == conQueueEndPos) {
                    KQLOG.C(
                        128,
                        "Suspend BCI queue!"); //$NON-NLS-1$

                    try {
                        conQueueLock.wait();
                    }
                    catch (InterruptedException ie) {
                        KQLOG.W("BCI ConnectionQueue.runThread() wait was interrupted " + ie);
                    }
                    // Rechecks both the stop flag and emptiness after any wakeup, including
                    // spurious ones.
                    continue;
                }

                    sock = null;

                sock = conQueue[conQueueStartPos];
                // Clears the slot so the buffer no longer references a socket already handed on.
                conQueue[conQueueStartPos] = null;
                final int old = conQueueStartPos;
                
                    conQueueStartPos++;

                if (conQueueStartPos == sizeOfSockets) {
                    conQueueStartPos = 0;
                }

                Connection con = (Connection) pool.get(pool,null);
                if (con != null)
                {
                    con.init(sock);                
                }
                else
                {   // No connection available from the pool, drop the socket
                   sock.close();
                }
            }
        }
    }

    public void addConnection(MvxSocket socket) {

        synchronized (conQueueLock) {
            
            conQueue[conQueueEndPos] = socket;
            conQueueEndPos++;

            if (conQueueEndPos == sizeOfSockets) {
                conQueueEndPos = 0;
            }

            // Runs after advancing the end so the next add always finds a free slot.
            ensureSizeSockets();

            conQueueLock.notifyAll();
        }
    }

    StringBuffer buf = new StringBuffer();

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $"; 
    
    static {
        initParameters();
    }
    
   
    // Doubles the ring buffer when only one free slot remains.
    private void ensureSizeSockets() {
        
         // Example: with size 100, start 5 and end 4, slots 5..99 are copied to 0..94 and slots
         // 0..4 to 95..99; slot 4 is the free one, so end becomes 99 in a 200-slot buffer.
         if (conQueueStartPos == conQueueEndPos+1) {
             
             MvxSocket[] tempSockets = new MvxSocket[sizeOfSockets*2];
             System.arraycopy(conQueue,conQueueStartPos, tempSockets , 0 , sizeOfSockets-conQueueStartPos);
             System.arraycopy(conQueue,0, tempSockets , sizeOfSockets-conQueueStartPos , conQueueEndPos+1);
             
             conQueue = tempSockets;
             
             conQueueStartPos = 0;
             conQueueEndPos = sizeOfSockets-1;
             
             sizeOfSockets *= 2;
         }
         else if (conQueueStartPos == 0 && conQueueEndPos == sizeOfSockets-1) {
             
             MvxSocket[] tempSockets = new MvxSocket[sizeOfSockets*2];
             System.arraycopy(conQueue,0, tempSockets , 0 , sizeOfSockets);
             
             conQueue = tempSockets;
             
             sizeOfSockets *= 2;
         }
    }  
    
    private static void initParameters() {        

        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

        sizeOfConnectionPool = mdir.getMWSFFeaturesPoolMaxsize();

    }
}
