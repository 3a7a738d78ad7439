package mvx.db.common;

/**
 * Thrown when a transaction cannot go on. status tells why: 2 lock wait timeout, 6 transaction
 * aborted by the program, any other value a deadlock (as returned by the transaction server).
 */
public class TransactionException extends RuntimeException
{
	public int status;

	public TransactionException(String message, int status)
	{
		super(message);
		this.status = status;
	}
}
