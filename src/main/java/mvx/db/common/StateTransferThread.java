package mvx.db.common;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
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
            ObjectInputStream ois = new ObjectInputStream(bis);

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
