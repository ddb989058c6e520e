package gothic3.platform;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shared state of the pre-game setup screens (sound, graphics) and the
 * callbacks used to confirm them.
 */
public final class StartupPrefs {
    private StartupPrefs() {}

    /** Current value of each setup choice. */
    public static volatile boolean soundEnabled = true;
    public static volatile boolean askGraphics = true;

    /** True while the setup UI is active. */
    public static volatile boolean active;
    /** True once setup is complete. */
    public static volatile boolean done;

    public static volatile boolean gfxPhase;

    /** Whether a setup menu is currently visible. */
    public static volatile BooleanSupplier settingsMenuVisible = () -> false;
    /** Music to start when setup finishes; -1 = none. */
    public static volatile int pendingMusicId = -1;
    /** Callbacks to confirm the sound and graphics screens. */
    public static volatile Consumer<Boolean> onSound = b -> {};
    /**
     * The no-op defaults let these be invoked before anything is installed.
     */
    public static volatile Consumer<Boolean> onGraphics = b -> {};
    /** Called when setup completes. */
    public static volatile Runnable onFinished = () -> {};

}
