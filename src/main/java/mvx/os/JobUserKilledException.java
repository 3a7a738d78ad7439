package mvx.os;

/**
 * Thrown in a job whose end a user asked for (MvxJob kill flag), at its next status change.
 */
public class JobUserKilledException extends RuntimeException {

	public JobUserKilledException(String message) {
		super(message);
	}
}
