package mvx.dsp.common;

import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;

/**
 * The byte channel between a running program and its client (MEBuffer for ME clients, BCIBuffer
 * for BCI). Programs write display records and read the client's replies through it.
 * serverRead() is not declared here: the two subclasses return different types.
 */
public abstract class BLComm {

	/** A program of the session starts on the channel with its display (GenericDSP.initDSP). */
	public abstract void init(MvxSession session);

	/** Version of the client at the other end; 0 when unknown. */
	public abstract int getClientVersion();

	/** Queue a display record for the client. */
	public abstract void write(byte[] buffer);

	/** Queue a control record for the client. */
	public abstract void writeControl(byte[] buffer);

	/** Next record from the client; blocks, and returns null once the channel is finished. */
	public abstract byte[] read();

	public abstract void startProgram();

	public abstract void endProgram();

	public abstract void startSession();

	public abstract void endSession();

	public abstract void setPool(MvxPool pool);

	public abstract MvxPool getPool();
}
