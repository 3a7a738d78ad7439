package mvx.app.common;

/**
 * Base of the interactive programs, the ones with a display.
 */
public class Interactive extends MvxCoreFunc
{

    /**
     * Called by the display adapters before each write to the display, so that a program can
     * copy its fields to the display fields first. Does nothing here.
     */
    public void DSPSyncTo()
    {
    }

}
