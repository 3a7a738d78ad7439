/*
 * Drives one test client over a MUX connection. It opens a connection to the "TransServer"
 * service, then waits at a barrier kept in the shared readyCount counter until MAX_CLIENTS workers
 * are connected. After that it exchanges LOOP_COUNT integers, each one written, flushed and echoed
 * back. The counter is raised only after the connection opens and is lowered in the finally block,
 * which lets main wait for all workers to start and to finish.
 */
package mvx.os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class ClientWorker extends Thread
{
	private static final int MAX_CLIENTS = 1000;
	private static final int LOOP_COUNT = 100;
	private final int threadNo;
	private final MUX muxSubs;
	private final int[] readyCount;
	
    ClientWorker(int threadNo, MUX muxSubs, int[] readyCount)
    {
		this.threadNo = threadNo;
		this.muxSubs = muxSubs;
		this.readyCount = readyCount;
     }
	 
	 public void run() {
		setName("out"+threadNo);

		try {
			MUX.ClientConnection connection = muxSubs.openOutPipe(MDS.vmSuper, "TransServer");
			try {
			synchronized (readyCount) {
				readyCount[0]++;
				readyCount.notifyAll();
				while (readyCount[0] < MAX_CLIENTS) {
					MvxThread.waitObject(readyCount);
				}
			}
			InputStream inputStream = connection.getInputStream();
			OutputStream outputStream = connection.getOutputStream();
			DataInputStream dataInput = new DataInputStream(inputStream);
			int b = 0;
			DataOutputStream dataOutput = new DataOutputStream(outputStream);
			for (int i = 0; i < LOOP_COUNT; i++) {
				dataOutput.writeInt(b);
				// Without this flush the four bytes stay in the connection's output buffer, and
				// the readInt below would wait forever.
				dataOutput.flush();
				int b1 = dataInput.readInt();
				if (b1 != b) {
					System.err.println("Mismatch at " + b + " " + b1);
					break;
				}
				if (i % 10000 == 0) {
				}
				b++;
			}
			dataOutput.flush();
			} finally {
				connection.close();
				synchronized (readyCount) {
					readyCount[0]--;
					readyCount.notifyAll();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}

	}

}
