/*
 * Receives another server's state over the server's transferSocket and installs it into the
 * TransactionServer. It reads a length-prefixed byte block and deserializes, in a fixed order, the
 * transaction counter, stats map, stats flag, stats start time, lock map and transaction map. It
 * then acknowledges with an int 0 and closes the socket. Finally it resets the server's shutdown
 * field and wakes every thread waiting on server.transfer.
 */
package mvx.db.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

import mvx.util.KQLOG;

class StateTransferThread extends Thread
{

    private final TransactionServer server;

    StateTransferThread(TransactionServer server)
    {
        this.server = server;
    }

    public void run()
    {
        try {
            KQLOG.D("TransactionServer: Awaiting remote server response");

            int len = server.transferSocket.readInt();

            KQLOG.D("TransactionServer: Reading remote server state");
            byte[] ser = new byte[len];
            server.transferSocket.readSafeBytes(ser, 0, len);

            ByteArrayInputStream bis = new ByteArrayInputStream(ser);
            ObjectInputStream ois = new ObjectInputStream(bis) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    // Strips leading array brackets and the object-array L, so
                    // "[[Ljava.lang.String;" becomes "java.lang.String;" and "[I" becomes "I". A
                    // one-character remainder marks a primitive array.
                    String n = name.replaceFirst("^\\[+L?", "");
                    boolean primArray = name.startsWith("[") && n.length() == 1;
                    // Only primitive arrays and classes whose names start with java. or mvx.
                    // resolve. Any other class aborts the whole read with InvalidClassException.
                    if (!primArray && !n.startsWith("java.") && !n.startsWith("mvx.")) {
                        throw new InvalidClassException(name, "Class not permitted in state transfer");
                    }
                    return super.resolveClass(desc);
                }
            };

            // Object stream reads must follow the exact order in which the sender wrote these
            // values.
            server.tc = ois.readInt();
            server.statsmap = ((HashMap)ois.readObject());
            TransactionServer.stats = ois.readBoolean();
            server.stats_start = ois.readLong();
            server.locks = ((HashMap)ois.readObject());
            server.trans = ((HashMap)ois.readObject());

            server.transferSocket.writeInt(0);
            server.transferSocket.flush();
            server.transferSocket.close();
        }
        catch (Exception e) {
            // Any failure ends the process, so the reset and notify below run only after a
            // complete transfer.
            KQLOG.EX("TransactionServer: Transfer failed", e);
            System.exit(0);
        }
        server.shutdown = 0;
        synchronized (server.transfer)
        {
            server.transfer.notifyAll();
        }
        KQLOG.D("TransactionServer: Transfer complete");
    }
}
