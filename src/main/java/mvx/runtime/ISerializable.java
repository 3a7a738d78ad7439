package mvx.runtime;

/**
 * An object whose state a program saves and restores when it is pooled or suspended.
 */
public interface ISerializable {
	Object getSaveState();

	void setSaveState(Object state);
}
