package javax.microedition.lcdui;

import gothic3.platform.Platform;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Bridge between the MIDP UI and the frontend. Holds the currently-displayed
 * {@link Displayable} and receives keyboard intake from the frontend,
 * marshalling each event onto the platform UI thread via
 * {@link Platform#postUi(Runnable)} before delivering it.
 */
public final class DisplayHost {

    /**
     * Volatile because it is written on the caller of Display.setCurrent and read on the UI
     * thread.
     */
    private static volatile Displayable current;

    private DisplayHost() {}

    /** Internal: called by {@link Display#setCurrent(Displayable)}. */
    static void setCurrentInternal(Displayable d) {
        current = d;
    }

    public static Displayable current() {
        return current;
    }

    /** Frontend keyboard intake: a phone-key press/release. */
    public static void postKey(int midpKeyCode, boolean pressed) {
        Platform.postUi(() -> deliverKey(midpKeyCode, pressed));
    }

    private static void deliverKey(int code, boolean pressed) {
        // Read once, so a concurrent setCurrent cannot swap the target between the type check and
        // delivery.
        Displayable d = current;
        if (!(d instanceof Canvas c)) return;
        boolean suppress = false;
        if (c instanceof GameCanvas gc) {
            // Key state is tracked even when events are suppressed, so polling still sees presses.
            gc.trackKey(c.getGameAction(code), pressed);
            suppress = gc.isSuppressingKeyEvents();
        }
        if (!suppress) c.deliverKey(code, pressed);
    }
}
