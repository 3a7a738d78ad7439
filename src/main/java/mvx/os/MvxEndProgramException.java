package mvx.os;

/**
 * Ends a program on purpose: the job logs the end as abnormal but writes no dump.
 */
public class MvxEndProgramException extends RuntimeException {

	public MvxEndProgramException() {
		super();
	}

	public MvxEndProgramException(String message) {
		super(message);
	}
}
