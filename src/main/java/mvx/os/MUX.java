/*
 * Carries many two-way byte-stream connections between VMs over a pair of sockets per peer VM, or
 * routes buffers in memory when the peer id is this VM's own. pipeTable holds one MuxPipe per peer
 * id. A MuxPipe sends command frames on its out socket, and an InThread reads the peer's commands
 * on its in socket; each reply goes back on the socket that carried the request. Incoming sockets
 * arrive through an AcceptThread started by the first registerService. A ClientConnection queues
 * received 4096-byte buffers for its MuxInputStream, while MuxOutputStream fills a buffer and
 * sends it on flush; buffers are reused through a small shared pool.
 */
package mvx.os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * This class works like a multiplexer so several connections can be 
 * made over a socket. There is a special case if both endpoints are
 * in the same VM. Then the buffers are routed directly without a socket.
 */
@SuppressWarnings("unchecked")
public class MUX {
	
	private static final boolean SINGLE_SOCKET = false;	
	/**
	 * 0x1000 is 4096 bytes: it is both the output buffer size and the largest DATA frame the
	 * InThread accepts.
	 */
	private static final int BUFFER_SIZE = 0x1000;
	private static final int TABLE_SIZE = 1024;
	/**
	 * 0x64 is 100: it limits both the pool and each connection's ring queue, and since the queue
	 * keeps one slot free it holds at most 99 buffers.
	 */
	private static final int MAX_BUFFERS = 0x64;
	private byte buffers[][];
	private int bufferCount;
	private AcceptThread acceptThread;
	final static boolean DEBUG = false;
	
	/**
	 * Codes are written as ints: OPEN_IN, OPEN_OUT and OPEN_INOUT start a socket handshake read by
	 * AcceptThread, and the others are frames read by InThread.
	 */
	private static final byte OPEN_IN = 91;
	private static final byte OPEN_OUT = 92;
	private static final byte OPEN_INOUT = 93;
	private static final byte OPEN_MUX = 94;
	private static final byte CLOSE_MUX = 95;
	private static final byte DATA = 96;
	private static final byte CLOSE_REMOTE = 97;
	private static final byte CLOSE_LOCAL = 98;
	int serviceCounter;
	/**
	 * pipeTable maps a peer VM id to its MuxPipe, and serviceTable maps a service id to the
	 * IService that accepts connections for it; each put and remove is done under the table's own
	 * lock.
	 */
	private Hashtable pipeTable;
	private Hashtable serviceTable;
	private String vmId;
	/**
	 * Set by createInstance and returned by getInstance; it is null until createInstance runs.
	 */
	static MUX singleInstance;
	public static final String version =
				"$Revision: /main/DEV_12/SP_12.4.6/8 $";
	


	/**
	 * Method getInstance.
	 * @return MUX
	 */
	public static MUX getInstance() {
		return singleInstance;
	}
	
	/**
	 * Method createInstance.
	 * @param vmId
	 */
	public static void createInstance(String vmId) {
		singleInstance = new MUX(vmId);
	}

	public MUX(String vmId) {	
		buffers = new byte[MAX_BUFFERS][];
		bufferCount = 0;
		acceptThread = null;
		serviceCounter = 0;
		pipeTable = new Hashtable(TABLE_SIZE);
		serviceTable = new Hashtable(TABLE_SIZE);
		this.vmId = vmId;
	}
	
	public String getVMId() {
		return vmId;
	}
	
	public MuxSocket connect(String vmId, String serviceId) throws IOException {
		return new MuxSocket(openOutPipe(vmId, serviceId));
	}

	/**
	 * Method openOutPipe.
	 * @param vmId
	 * @param serviceId
	 * @return ClientConnection
	 * @throws IOException
	 */
	public ClientConnection openOutPipe(String vmId, String serviceId)
		throws IOException {
			
			MuxPipe pipe = null;
			synchronized(pipeTable) {
				pipe = (MuxPipe)pipeTable.get(vmId);
				// The pipe for this VM is reused unless none exists or the old one has closed; the
				// table lock makes two threads opening to the same VM share one pipe.
				if(pipe == null || pipe.isClosed) {
					pipe = new MuxPipe(vmId);
					pipeTable.put(vmId, pipe);
				}
			}
			// A pipe to this VM's own id is marked local and opens no sockets. For any other VM,
			// createStreams opens only the sockets not already set up by an incoming handshake.
			if(vmId.equals(this.vmId)) {
				pipe.setLocal();
			}
			else {
				pipe.createStreams();
			}
			return pipe.openOutConnection(serviceId);
		
	}

	/**
	 * Method openInPipe.
	 * @param vmId
	 * @throws IOException
	 */
	void openInPipe(String vmId) throws IOException {
		
			MuxPipe pipe = null;
			synchronized(pipeTable) {
				pipe = (MuxPipe)pipeTable.get(vmId);
				// An entry is created only when none exists, and no streams are opened.
				if(pipe == null) {
					pipe = new MuxPipe(vmId);
					pipeTable.put(vmId, pipe);
				}
			}
		
	}
	/**
	 * Method removePipe.
	 * @param vmId
	 */
	void removePipe(String vmId) throws IOException {
		
		synchronized(pipeTable) {
			pipeTable.remove(vmId);
		}
	}
	
	/**
	 * Method shutDown.
	 * @throws IOException
	 */
	public void shutDown() throws IOException{
			
			// Each pipe runs the CLOSE_REMOTE handshake, which waits for the peer's reply, before
			// it is dropped from the table. A pipe with no out socket, such as a local one, only
			// prints a note in close.
			Enumeration en = pipeTable.elements();
			while(en.hasMoreElements()) {
				MuxPipe pipe = (MuxPipe)en.nextElement();
				pipe.close();
				removePipe(pipe.vmId);
			}
			
	}
	

	/**
	 * Method registerService.
	 * @param service
	 */
	public void registerService(IService service) throws IOException {
		synchronized (serviceTable) {
			// The accept thread is started once, on the first registration, and the serviceTable
			// lock keeps two registrations from starting two. A later service with the same id
			// replaces the earlier one.
			if (acceptThread == null) {
				acceptThread = new AcceptThread(this);
				acceptThread.start();
			}
			serviceTable.put(service.getServiceId(), service);
		}
	}

	/**
	 * Method removeService.
	 * @param service
	 */
	public void removeService(IService service) {
			
			synchronized (serviceTable) {
				serviceTable.remove(service.getServiceId());
			}
	}
	/**
	 * Pops a pooled buffer when one is there; otherwise it allocates a new 4096-byte one outside
	 * the lock.
	 */
	byte[] getBuffer() {
		synchronized (buffers) {
			if (bufferCount > 0) {
				return buffers[--bufferCount];
			}
		}
		return new byte[BUFFER_SIZE];
	}
	/**
	 * Pushes the buffer back for reuse while the pool holds fewer than 100; past that it is left
	 * to the garbage collector. Null is ignored, so callers may pass a stream's empty buffer.
	 */
	void releaseBuffer(byte[] buffer) {
		if (buffer == null) {
			return;
		}
		synchronized (buffers) {
			if (bufferCount < MAX_BUFFERS) {
				buffers[bufferCount++] = buffer;
			}
		}
	}

	public interface IService {
		String getServiceId();
		/**
		 * Called once for each connection opened to getServiceId, after the connection has its
		 * remote id and before the opening side can send anything on it.
		 */
		void clientConnected(MuxSocket sock);
	}
	

	/**
	 * Listens on this VM's address and port, and turns each accepted socket into one direction, or
	 * both, of the MuxPipe for the VM id the client names.
	 */
	private static class AcceptThread extends MvxThread {
		ServerSocket sockServer;
		private final MUX mux;

	
		private AcceptThread(MUX mux) {
			this.mux = mux;
			sockServer = null;
		}
	
		public void runThread() {
			setName("Accept");
			if (!isCondemned()) {
				
					try {
						IMDS.VMAddr vma = MDS.getVMAddress(mux.vmId);
						// Backlog 100; the address and port come from the VM address lookup for
						// mux.vmId.
						sockServer = new ServerSocket(vma.port,100,InetAddress.getByName(vma.addr));
						while (true) {
							Socket s = sockServer.accept();
							try {
							s.setTcpNoDelay(true);
							DataInputStream inStream = new DataInputStream(s.getInputStream());
							DataOutputStream outStream = new DataOutputStream(s.getOutputStream());
							// Handshake: the client sends a command int and its own VM id, and
							// gets an int 0 back once the socket is attached; createStreams treats
							// any other reply as failure.
							int cmd = inStream.readInt();
							String vmIdRemote = inStream.readUTF();
							MuxPipe pipe = null;
							synchronized (mux.pipeTable) {
								pipe = (MuxPipe)mux.pipeTable.get(vmIdRemote);
								if(pipe == null || pipe.isClosed) {
									pipe = mux.new MuxPipe(vmIdRemote);
									mux.pipeTable.put(vmIdRemote, pipe);
								}
							}
							// The remote in socket is the local out socket and vice versa
							switch (cmd) {
								case OPEN_IN :
									pipe.setOutStreams(s,inStream,outStream);
									outStream.writeInt(0);
									break;
								case OPEN_OUT :
									pipe.setInStreams(s,inStream,outStream);
									outStream.writeInt(0);
									break;
								case OPEN_INOUT :
									pipe.setInStreams(s,inStream,outStream);
									pipe.setOutStreams(s,inStream,outStream);
									outStream.writeInt(0);
									break;
								// An unknown command closes only this socket, and the loop keeps
								// accepting.
								default :
									System.err.println("Invalid open cmd" + cmd);
									s.close();
									continue;
							}
							} catch (IOException ex) {
								System.err.println("MUX handshake failed " + ex);
								try {
									s.close();
								} catch (IOException e) {
								}
							}
						}
					}
				 catch (Exception ex) {
					System.err.println("Could not create MUX Server"+ex);
						
			} 
		}
					
		}
	
		/**
		 * Closing the server socket makes a blocked accept throw, so the loop ends through the
		 * outer catch.
		 */
		public void finalCleanup() {
			try {
				if (sockServer != null) {
					sockServer.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	
	
	}

	/**
	 * One peer VM's link. The out socket carries this side's commands and their replies, and the
	 * in socket carries the peer's commands, read by an InThread, and their replies. connections
	 * indexes open ClientConnections by local id; DATA and CLOSE_MUX frames name the receiver's
	 * slot.
	 */
	public class MuxPipe {
		/**
		 * Set by closeStreams, or by the InThread's finally; fetchBuffer and storeBuffer check it
		 * after they wake.
		 */
		boolean isClosed;
		Socket out;
		Socket in;
		DataOutputStream inOutStream;
		DataOutputStream outOutStream;
		DataInputStream inInStream;
		DataInputStream outInStream;

		String vmId;
		int connectionCounter;
		ClientConnection connections[];
		/**
		 * For a local pipe both ends of each connection sit in this connections array, and
		 * remoteId names the partner's slot.
		 */
		boolean isLocal;

		MuxPipe(String vmId) throws IOException {
			isClosed = false;
			this.vmId = null;
			connectionCounter = 0;
			connections = new ClientConnection[TABLE_SIZE];
			isLocal = false;

			this.vmId = vmId;

		}

		void setLocal() {
			isLocal = true;
		}
		boolean isLocal() {
			return isLocal;
		}
		/**
		 * Sends CLOSE_REMOTE and waits for the peer's 0. Before replying, the peer's InThread
		 * sends CLOSE_LOCAL on its own out socket, which this side's InThread answers and then
		 * ends. The peer then replies, removes its pipe and closes, after which this side closes
		 * its own streams.
		 */
		synchronized void close() throws IOException {
			
			if(out == null) {
				System.err.println("Out allready closed");
				return;
			}
			synchronized (out) {
				outOutStream.writeInt(CLOSE_REMOTE);
				outOutStream.flush();
				outInStream.readInt();
			}
			closeStreams();
		}
		/**
		 * Closes both sockets and wakes every thread waiting on a connection queue, so blocked
		 * readers throw and blocked senders drop their buffers. The loop walks the array reference
		 * taken at the start.
		 */
		synchronized void closeStreams() throws IOException {
			out.close();
			in.close();
			isClosed = true;
			ClientConnection current[] = connections;
			for (int i = 0; i < current.length; i++) {
				if (current[i] != null) {
					synchronized (current[i].bufferQueue) {
						current[i].bufferQueue.notifyAll();
					}
				}
			}
		}
		/**
		 * Opens the out socket with an OPEN_OUT handshake and the in socket with OPEN_IN, each
		 * only if not yet set; the peer's AcceptThread swaps these roles. An InThread is started
		 * only for a newly opened in socket, and the method lock keeps two openers from creating
		 * duplicate sockets.
		 */
		synchronized void createStreams() throws IOException {
				IMDS.VMAddr vma = MDS.getVMAddress(vmId);
				if (out == null) {
					out = new Socket(vma.addr, vma.port);
					out.setTcpNoDelay(true);
					outInStream = new DataInputStream(out.getInputStream());
					outOutStream = new DataOutputStream(out.getOutputStream());
					outOutStream.writeInt(OPEN_OUT);
					outOutStream.writeUTF(MUX.this.vmId);
					outOutStream.flush();
					if (outInStream.readInt() != 0) {
						throw new IOException(FNDMessage.FND0089());
					}
				}
				if (in == null) {
					in = new Socket(vma.addr, vma.port);
					in.setTcpNoDelay(true);
					inInStream = new DataInputStream(in.getInputStream());
					inOutStream = new DataOutputStream(in.getOutputStream());
					inOutStream.writeInt(OPEN_IN);
					inOutStream.writeUTF(MUX.this.vmId);
					inOutStream.flush();
					if (inInStream.readInt() != 0) {
						throw new IOException(FNDMessage.FND0089());
					}
					new InThread(MUX.this,this).start();
				}
		}
		/**
		 * Called from AcceptThread for an OPEN_OUT or OPEN_INOUT socket; each call starts a new
		 * InThread reading it.
		 */
		synchronized void setInStreams(
			Socket sock,
			DataInputStream inStream,
			DataOutputStream outStream) {
				in = sock;
				inInStream = inStream;
				inOutStream = outStream;
				new InThread(MUX.this,this).start();
		}
		synchronized void setOutStreams(
			Socket sock,
			DataInputStream inStream,
			DataOutputStream outStream) {
				out = sock;
				outInStream = inStream;
				outOutStream = outStream;
		}
		/**
		 * A remote frame is DATA, the peer's slot id, the length and the bytes, written under the
		 * out lock so frames from concurrent connections never interleave. A local pipe hands the
		 * array itself to the partner's queue, which then owns it.
		 */
		void sendBuffer(ClientConnection connection, byte buffer[], int length)
			throws IOException {
		
				if (!isLocal) {
					synchronized(out) {
						outOutStream.writeInt(DATA);
						outOutStream.writeInt(connection.remoteId);
						outOutStream.writeInt(length);
						outOutStream.write(buffer, 0, length);
						outOutStream.flush();
					}
				} else {
					routeBuffer(connection.remoteId, buffer, length);
				}
			
		}
		/**
		 * An id outside the table or on a freed slot is reported and the buffer is not queued.
		 * storeBuffer may block the caller, whether the InThread or a local writer, while the
		 * target queue is full.
		 */
		void routeBuffer(int localId, byte buffer[], int length) {
			
			ClientConnection target[] = connections;
			if(localId < 0 || localId >= target.length || target[localId] == null) {
				System.err.println("Route error "+localId);
				return;
			}	
			target[localId].storeBuffer(buffer, length);
		
		}
		/**
		 * Handles the partner's close: the slot is freed and the connection is marked
		 * remoteClosed, so its reader still drains queued buffers and then sees end of stream.
		 */
		void closeConnection(int localId) {
			ClientConnection closed = null;
			synchronized (connections) {
				if (localId < 0 || localId >= connections.length) {
					System.err.println("Invalid connection id "+localId);
					return;
				}
				closed = connections[localId];
				connections[localId] = null;
			}
			if (closed != null) {
				synchronized (closed.bufferQueue) {
					closed.remoteClosed = true;
					closed.bufferQueue.notifyAll();
				}
			}
		}
		/**
		 * Notifies the partner with a CLOSE_MUX frame, or by a direct call for a local pipe. It
		 * then frees this slot and marks this side closed, so its own reader gets end of stream
		 * after draining and a sender blocked on its full queue drops its buffer.
		 */
		void closeConnection(ClientConnection connection) throws IOException {
			
				if(isClosed) {
					System.err.println("Connection allready closed");
					connections[connection.localId] = null;
					return;
				}
				if (!isLocal) {
					synchronized(out) {
						outOutStream.writeInt(CLOSE_MUX);
						outOutStream.writeInt(connection.remoteId);
						outOutStream.flush();
					}
				} else {
					closeConnection(connection.remoteId);
				}
				synchronized (connections) {
					connections[connection.localId] = null;
				}
				synchronized (connection.bufferQueue) {
					connection.remoteClosed = true;
					connection.bufferQueue.notifyAll();
				}
		
		}
		/**
		 * Takes the lowest free slot; connectionCounter is one past the highest slot used. Only
		 * when no slot is free does the array grow by half, for example from 1024 to 1536, giving
		 * the new connection slot 1024.
		 */
		ClientConnection createClientConnection() {
				ClientConnection connection = new ClientConnection(this);
				synchronized (connections) {
					
						int localId = -1;
						for (int i = 0; i < connections.length; i++) {
							if (connections[i] == null) {
								localId = i;
								if (i >= connectionCounter) {
									connectionCounter = i + 1;
								}
								break;
							}
						}
						if (localId < 0) {
							if (connectionCounter == connections.length) {
								ClientConnection temp[] =
									new ClientConnection[connections.length
										+ connections.length / 2];
								System.arraycopy(
									connections,
									0,
									temp,
									0,
									connections.length);
								connections = temp;
							}
							localId = connectionCounter++;
						}
						connection.setLocalId(localId);
						connections[localId] = connection;
				
				}
			
				return connection;
		}

		/**
		 * Answers an open request. It returns -1 when no service has that id; otherwise it sets
		 * the opener's id as the remote id before handing the connection to the service, and
		 * returns the new local id.
		 */
		int openInConnection(String serviceId, int remoteId) {
			IService service = (IService)serviceTable.get(serviceId);
			if (service == null) {
				return -1;
			}
			ClientConnection connection = createClientConnection();
			connection.setRemoteId(remoteId);
			service.clientConnected(new MuxSocket(connection));
			return connection.getLocalId();
		}
		ClientConnection openOutConnection(String serviceId)
			throws IOException {
			
				ClientConnection connection = createClientConnection();
				int remoteId = -1;
				if (!isLocal) {
					// The OPEN_MUX request and the read of its reply share one out lock, so the id
					// read belongs to this request; a negative id means no such service and
					// becomes an IOException.
					synchronized(out) {
						outOutStream.writeInt(OPEN_MUX);
						outOutStream.writeInt(connection.getLocalId());
						outOutStream.writeUTF(serviceId);
						outOutStream.flush();
						remoteId = outInStream.readInt();
					}
				} else {
					remoteId =
						openInConnection(serviceId, connection.getLocalId());
				}
				if (remoteId < 0) {
					throw new IOException(FNDMessage.FND0090(serviceId));
				}
				connection.setRemoteId(remoteId);
				return connection;
			
		}
	}

	/**
	 * One end of a multiplexed connection. Received buffers wait in a ring queue: queueStart is
	 * the next slot to read, queueEnd the next free slot, and equal values mean empty. The
	 * bufferQueue lock guards the queue and carries every wait and wake-up.
	 */
	public class ClientConnection {
		MuxPipe pipe;
		/**
		 * Read timeout in milliseconds; 0 waits without limit.
		 */
		int timeout;
		int remoteId;
		int localId;
		int queueStart;
		int queueEnd;
		byte bufferQueue[][];
		int bufferLengths[];
		MuxInputStream in;
		MuxOutputStream out;
		boolean remoteClosed;


		ClientConnection(MuxPipe pipe) {
			queueStart = 0;
			queueEnd = 0;
			timeout = 0;
			bufferQueue = new byte[MAX_BUFFERS][];
			bufferLengths = new int[MAX_BUFFERS];
			this.pipe = pipe;
			in = new MuxInputStream(MUX.this, this);
			out = new MuxOutputStream(MUX.this, this);
		}
		int getLocalId() {
			return localId;
		}
		void setLocalId(int localId) {
			this.localId = localId;
		}
		void setRemoteId(int remoteId) {
			this.remoteId = remoteId;
		}
		int getRemoteId() {
			return remoteId;
		}
		public InputStream getInputStream() {
			return (in);
		}
		public OutputStream getOutputStream() {
			return (out);
		}
		public void setTimeout(int millis) {
			timeout = millis;
		}
		public int getTimeout() {
			return timeout;
		}

		void sendBuffer(byte buffer[], int length) throws IOException {
			pipe.sendBuffer(this, buffer, length);
		}
		/**
		 * Blocks until a buffer is queued, then installs it in the input stream after returning
		 * the previous one to the pool. Once the queue is empty and remoteClosed is set, it
		 * installs a null buffer with length -1, which the stream reads as end of stream. With a
		 * timeout, a wait that ends with the queue still empty throws InterruptedIOException; a
		 * closed pipe throws IOException.
		 */
		void fetchBuffer() throws IOException {
			
				byte buffer[] = null;
				int length = 0;
				synchronized (bufferQueue) {
					while (queueStart == queueEnd) {
						if (remoteClosed) {
							releaseBuffer(in.getBuffer());
							in.setBuffer(null, -1);
							return;
						}
						try {
							if (timeout == 0) {
								bufferQueue.wait();
							} else {
								
								bufferQueue.wait(timeout);
							}
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
							throw new InterruptedIOException();
						}
						if (pipe.isClosed) {
							throw new IOException(FNDMessage.FND0091());
						}
						if (timeout != 0) {
							if (queueStart == queueEnd) {
								throw new InterruptedIOException();
							}
						}
					}
					buffer = bufferQueue[queueStart];
					length = bufferLengths[queueStart];
					bufferQueue[queueStart] = null;
					bufferLengths[queueStart] = 0;
					queueStart = (queueStart + 1) % MAX_BUFFERS;
					// Wakes a sender waiting in storeBuffer for a free slot.
					bufferQueue.notifyAll();
				}
				releaseBuffer(in.getBuffer());
				in.setBuffer(buffer, length);
			
		}
		/**
		 * Takes ownership of buffer; a buffer that cannot be queued goes back to the pool.
		 */
		void storeBuffer(byte buffer[], int length) {
			
				synchronized (bufferQueue) {
					// A full queue holds the sender until the reader takes a buffer; once either
					// side has closed, the buffer is dropped
					while ((queueEnd + 1) % MAX_BUFFERS == queueStart) {
						if (remoteClosed || pipe.isClosed) {
							releaseBuffer(buffer);
							return;
						}
						try {
							bufferQueue.wait();
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
							throw new RuntimeException(FNDMessage.FND0092());
						}
					}
						bufferQueue[queueEnd] = buffer;
					bufferLengths[queueEnd] = length;
					// queueEnd 99 advances to 0. With queueStart 0 and queueEnd 99 the queue
					// already counted as full, since one slot always stays free to tell full from
					// empty.
					queueEnd = (queueEnd + 1) % MAX_BUFFERS;
					bufferQueue.notifyAll();
				}
		}
		void close() throws IOException {
			pipe.closeConnection(this);
		}
	}

	/**
	 * Reads the peer's command frames from the pipe's in socket and answers on that same socket.
	 * It ends on CLOSE_REMOTE, CLOSE_LOCAL or any exception, and the finally closes the pipe's
	 * streams.
	 */
	private static class InThread extends MvxThread {
		MuxPipe pipe;
		private final MUX mux;

		InThread(MUX mux,MuxPipe pipe) {
			this.mux = mux;
			this.pipe = pipe;
		}
		public void runThread() {
			setName("inThread");
			try {
				while(!isCondemned()) {
						int cmd = pipe.inInStream.readInt();
						// A code with no case is passed over, and the next int is read as a
						// command.
						switch (cmd) {
							case OPEN_MUX : {
								int remoteId = pipe.inInStream.readInt();
								String serviceId = pipe.inInStream.readUTF();
								// The service callback runs on this thread before the reply
								// carrying the new id is written.
								int localId = pipe.openInConnection(serviceId,remoteId);
								pipe.inOutStream.writeInt(localId);
								pipe.inOutStream.flush();
								break;
							}
							case CLOSE_MUX : {
								int localId = pipe.inInStream.readInt();
								pipe.closeConnection(localId);
								break;
							}
							case DATA : {
								int localId = pipe.inInStream.readInt();
								int size = pipe.inInStream.readInt();
								byte buffer[] = mux.getBuffer();
								// The frame must fit one pooled buffer: a size of 5000 against
								// 4096 bytes ends the thread with an IOException.
								if (size < 0 || size > buffer.length) {
									mux.releaseBuffer(buffer);
									throw new IOException("Invalid data size " + size);
								}
								pipe.inInStream.readFully(buffer, 0, size);
								pipe.routeBuffer(localId,buffer,size);
								break;
							}
							case CLOSE_REMOTE : {
									// The peer is closing: this side first sends CLOSE_LOCAL so
									// the peer's InThread stops, waits for that reply, then
									// answers CLOSE_REMOTE and drops the pipe.
									synchronized(pipe.out) {
										pipe.outOutStream.writeInt(CLOSE_LOCAL);
										pipe.outOutStream.flush();
										pipe.outInStream.readInt();					
									}
									pipe.inOutStream.writeInt(0);
									pipe.inOutStream.flush();
									mux.removePipe(pipe.vmId);
									pipe.closeStreams();
								return;
							}
							// Replies to the CLOSE_LOCAL sent by the peer's InThread, which lets
							// that thread continue, and this thread ends.
							case CLOSE_LOCAL : {
								pipe.inOutStream.writeInt(0);
								pipe.inOutStream.flush();
								return;
							}
						}
					}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			} finally {
				try {
					pipe.closeStreams();
				} catch (IOException e) {
					KQLOG.E("MUX.runThread() - Failed to close streams :"+e);
					// Marks the pipe closed even though a socket failed to close, so waiters that
					// wake later see it.
					pipe.isClosed=true;
				}
			}
		}
		/**
		 * Runs the close handshake only while the pipe is still open.
		 */
		public void finalCleanup() {
			try {
				if (!pipe.isClosed) {
					pipe.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}

	}

	/**
	 * Serves bytes from the buffer that fetchBuffer installed, where length -1 marks end of
	 * stream; close does nothing, and mark, reset and skip throw.
	 */
	private static class MuxInputStream extends InputStream {
		ClientConnection connection;
		byte buffer[];
		int offset;
		int length;
		private final MUX mux;

		MuxInputStream(MUX mux, ClientConnection connection) {
			this.mux = mux;
			buffer = null;
			offset = 0;
			length = 0;
			this.connection = connection;
		}

		void setBuffer(byte buffer[], int length) {
			this.buffer = buffer;
			this.length = length;
			offset = 0;
		}
		byte[] getBuffer() {
			return buffer;
		}
		public int available() {
			// Counts only bytes left in the current buffer, not queued ones, so it never blocks.
			return (buffer == null || offset >= length) ? 0 : length - offset;
		}
		public void close() {
		}
		public void mark(int readlimit) {
			throw new UnsupportedOperationException();
		}
		public boolean markSupported() {
			return false;
		}
		public int read() throws IOException {
			// Loops because an installed buffer can be empty.
			while (buffer == null || offset == length) {
				connection.fetchBuffer();
				if (length < 0) {
					return -1;
				}
			}
			return 0xFF & buffer[offset++];
		}
		public int read(byte b[]) throws IOException {
			return read(b, 0, b.length);
		}
		public int read(byte[] b, int off, int len) throws IOException {
			int bytesRead = 0;
			int count;
			while (bytesRead < len) {
				if (buffer == null || offset == length) {
					// Returns what was already copied rather than blocking for the next buffer:
					// with 10 bytes left and len 25 it returns 10. A len of 0 returns 0 without
					// waiting.
					if (bytesRead > 0) {
						break;
					}
					connection.fetchBuffer();
					if (length < 0) {
						return -1;
					}
				}
				count = (length - offset < len - bytesRead) ? length - offset : (len - bytesRead);
				System.arraycopy(buffer, offset, b, off + bytesRead, count);
				offset += count;
				bytesRead += count;
			}
			return bytesRead;
		}
		public void reset() {
			throw new UnsupportedOperationException();
		}
		public long skip(long n) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Collects bytes in a 4096-byte buffer and sends it as one frame on flush or when full; close
	 * only flushes pending bytes.
	 */
	private static class MuxOutputStream extends OutputStream {
		byte buffer[];
		int offset;
		int client;
		ClientConnection connection;
		private final MUX mux;

		MuxOutputStream(MUX mux, ClientConnection connection) {
			this.mux = mux;
			buffer = new byte[BUFFER_SIZE];
			offset = 0;
			client = -1;
			this.connection = connection;
		}

		public void close() {
			if (offset > 0) {
				try {
					flush();
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
				}
			}
		}
		public void flush() throws IOException {
			// Sends a frame even when offset is 0; for a remote pipe the bytes are already on the
			// socket, so the array is kept.
			connection.sendBuffer(buffer, offset);
			// A local pipe queues this very array at the reader (who later pools it): go on in a fresh one
			if (connection.pipe.isLocal()) buffer = mux.getBuffer();
			offset = 0;
		}
		public void write(byte b[]) throws IOException {
			write(b, 0, b.length);
		}
		public void write(byte[] b, int off, int len) throws IOException {
			int bytesWritten = 0;
			int l;
			while (bytesWritten < len) {
				// l is the smaller of the room left and the bytes left. A chunk that would exactly
				// fill the buffer triggers a flush first: with offset 4000 and 200 bytes, l is 96,
				// and 4000 + 96 reaches 4096. So 4000 bytes are sent, and all 200 go into the
				// empty buffer.
				l = (BUFFER_SIZE - offset > len - bytesWritten) ? len - bytesWritten : BUFFER_SIZE - offset;
				if (offset + l >= BUFFER_SIZE) {
					flush();
					l = (BUFFER_SIZE - offset > len - bytesWritten) ? len - bytesWritten : BUFFER_SIZE - offset;
				}
				System.arraycopy(b, off + bytesWritten, buffer, offset, l);
				offset += l;
				bytesWritten += l;
			}
		}
		public void write(int b) throws IOException {
			 // Single bytes may fill all 4096 bytes; the buffer is sent only when one more byte
			 // arrives.
			 if (offset < BUFFER_SIZE) {
				 buffer[offset++] = (byte)b;
			 }
			else {
				 flush();
				 buffer[offset++] = (byte)b;
			 }
		}

	}
	
	
	/**
	 * Runs the echo test. Without a second argument it registers the service through
	 * ServiceRegistrar and acts as server; with two arguments it starts MAX_CLIENTS ClientWorker
	 * threads. Only whether the second argument is present matters.
	 */
	public static void main(String[] args) {
		
			String serviceId = "TransServer";
			String vmSuper = MDS.vmSuper;
			String vmSubs = "SubsystemVM";
			MUX muxSuper = new MUX(vmSuper);
			MUX muxSubs = new MUX(vmSubs);
			final int MAX_CLIENTS = 1000;
			final int LOOP_COUNT = 100;
			final int[] readyCount = new int[1];
			String _remoteAddr = null;
		 	
			if (args.length==2){ _remoteAddr = args[1];}
			final String remoteAddr = _remoteAddr;
		    if (remoteAddr == null) {
			new ServiceRegistrar(readyCount, muxSuper).startService();
			}
			
			try { Thread.sleep(1000); } catch (Exception ex) { }
			for (int i = 0; remoteAddr != null && i < MAX_CLIENTS; i++) {
				final int threadNo = i;
			new ClientWorker(threadNo, muxSubs, readyCount).start();	 
			}				   
		   // Workers and handlers raise readyCount as they connect; this waits until all
		   // MAX_CLIENTS have, printing the count after each wake-up.
		   synchronized (readyCount) {
			while (readyCount[0] < MAX_CLIENTS) {
				try { readyCount.wait(); } catch (Exception ex) { }
				if (remoteAddr == null) {
					System.err.println("Server started " + readyCount[0]);
				} else {
					System.err.println("Client started " + readyCount[0]);
				}
			}
		} 
		System.err.println("All connected");
		// Each worker or handler lowers the count when its exchange ends, so zero means all are
		// done.
		synchronized (readyCount) {
			while (readyCount[0] > 0) {
				try { readyCount.wait(); } catch (Exception ex) { }
				if (remoteAddr == null) {
					System.err.println("Server finished, left " + readyCount[0]);
				} else {
					System.err.println("Client finished, left " + readyCount[0]);
					
				}
			}
		}
		// The server waits five seconds before exiting, and the client closes its pipes through
		// the handshake so the server side sees them close.
		if (remoteAddr == null) {
			System.err.println("All servers ready");
			try {
				MvxThread.sleepSeconds(5);
			
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		} else {
			System.err.println("All clients ready");
			try {
				muxSubs.shutDown();
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
		System.exit(0);
		
	}
}
