package mvx.runtime;

/**
 * An object that a program clears as a whole (RPG CLEAR), as MvxEnv does with its fields.
 */
public interface IClearable {
	void clear();
}
