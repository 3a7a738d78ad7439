/*
 * Reads one int command from a freshly accepted socket and hands the socket to the server. A
 * failed read starts a ServerConnection, 69696969 starts a state transfer, and any other value
 * starts a VMProxyConnection that carries the command.
 */
package mvx.db.common;

import java.io.IOException;

import mvx.os.IMvxSocket;

class ConnectionThread extends Thread
{

    private final IMvxSocket socket;
    private final TransactionServer server;

    ConnectionThread(TransactionServer server, IMvxSocket socket)
    {
        this.server = server;
        this.socket = socket;
    }

    public void run()
    {
        // The value stays unchanged when readInt throws, so a failed read takes the
        // ServerConnection branch, as a read value of 42424242 would.
        int icmd = 42424242;

        try
        {
            icmd = socket.readInt();
        }
        catch (IOException e)
        {
        }

        if (icmd != 42424242)
            if (icmd == 69696969)
                server.transfer(socket, true);
            else {
                server.new VMProxyConnection(socket, icmd).start();
            }
        else

            new TransactionServer.ServerConnection(server, socket).start();
    }
}
