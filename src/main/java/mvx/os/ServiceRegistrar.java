/*
 * Server side of the MUX echo test. startService registers a "TransServer" service on the given
 * MUX, and each connection it reports gets its own ConnectionHandler thread. Every handler joins
 * the barrier in the shared readyCount counter, waiting until MAX_CLIENTS handlers are counted. It
 * then reads LOOP_COUNT integers and answers each with its own running count, so a client sending
 * 0, 1, 2 gets the same values back, and it lowers the counter when done.
 */
package mvx.os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ServiceRegistrar {
	
	private static final int MAX_CLIENTS = 1000;
	private static final int LOOP_COUNT = 100;
	private final int[] readyCount;
	private final MUX muxSuper;
	
	
        static class ConnectionHandler extends Thread {
        MuxSocket sock;
        private final ServiceRegistrar starter;

		ConnectionHandler(ServiceRegistrar starter,MuxSocket sock) {
            this.starter = starter;
        	 this.sock = null;
             this.sock = sock;
        }
        public void run() {
            synchronized (starter.readyCount) {
                starter.readyCount[0]++;
                starter.readyCount.notifyAll();
                while (starter.readyCount[0] < MAX_CLIENTS) {
                    MvxThread.waitObject(starter.readyCount);
                }
            }
            DataInputStream dataInput = sock.getInputStream();
            DataOutputStream dataOutput = sock.getOutputStream();
            try {
                int b = 0;
                for (int i = 0; i < LOOP_COUNT; i++) {
                    // The value is read before the reply is written, matching the client, which
                    // writes first and then reads.
                    int b1 = dataInput.readInt();
                    dataOutput.writeInt(b);
                    dataOutput.flush();
                    if (b != b1) {
                        System.err.println("Mismatch at " + b + " " + b1);
                        break;
                    }
                    if (i%10000 == 0) {
                    }
                    b++;
                }   
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            } finally {
                synchronized (starter.readyCount) {
                    starter.readyCount[0]--;
                    starter.readyCount.notifyAll();
                }
            }
        }
    }
      ServiceRegistrar(int[] readyCount, MUX muxSuper)
	{
		this.readyCount = readyCount;
		this.muxSuper = muxSuper;
	}
      void startService(){
    	  try {
          	muxSuper.registerService(new MUX.IService() {
              	public String getServiceId() {
                  return "TransServer";
              }
              public void clientConnected(MuxSocket sock) {
              	// A thread per connection keeps clientConnected short; for a remote pipe MUX calls
              	// it from the thread reading that pipe's commands, so blocking here would stall
              	// every connection on the pipe.
              	new ConnectionHandler(ServiceRegistrar.this,sock).start();
              }
          });
      	} catch (IOException ex) {
          	ex.printStackTrace(System.err);
      }
      }
}
