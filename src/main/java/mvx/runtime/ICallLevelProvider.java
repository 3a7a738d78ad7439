package mvx.runtime;

/**
 * Something that knows the current program call level (MvxSession).
 */
public interface ICallLevelProvider {
	int getCallLevel();
}
