package mvx.os;

/**
 * Supplies the thread id that MvxThread records when a thread starts. MvxThread loads an
 * implementation by reflection from the class "ThreadIdProvider" in the default package, if one is
 * on the class path; otherwise the native or hash ids are used.
 */
public interface IThreadIdProvider {
	/**
	 * Called on the thread being started.
	 * @return the id of the calling thread
	 */
	int getThreadId();
}
