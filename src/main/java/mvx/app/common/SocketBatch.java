package mvx.app.common;

/**
 * Base of the batch programs that talk to a client over a socket; the job hands over the port id
 * of the client's socket.
 */
public class SocketBatch extends Batch
{

    /** Port id of the client socket, -1 when none was passed. */
    public int portId = -1;

    public void clearInstance()
    {
        super.clearInstance();
        portId = -1;
    }

}
