/*
 * Hands out one display object shared by every MIDlet and switches which Displayable is shown.
 * setCurrent records the new screen under a lock, passes it to DisplayHost, and then runs hide and
 * show notifications outside the lock. A new Canvas is then either published, if it is a
 * GameCanvas, or repainted. callSerially posts work to the platform UI queue, and the capability
 * queries return fixed values.
 */
package javax.microedition.lcdui;

import gothic3.platform.Platform;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Central LCDUI manager: current-Displayable management, event marshalling onto
 * the platform UI thread, and Displayable lifecycle (hide/show notifications).
 * There is one logical display shared by every caller.
 */
public class Display {

    public static final int LIST_ELEMENT = 1;
    public static final int CHOICE_GROUP_ELEMENT = 2;
    public static final int ALERT = 3;

    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_FOREGROUND = 1;
    public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
    public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
    public static final int COLOR_BORDER = 4;
    public static final int COLOR_HIGHLIGHTED_BORDER = 5;

    /**
     * Created lazily inside the synchronized getDisplay and never replaced.
     */
    private static Display instance;

    private Displayable current;

    private Display() {}

    public static synchronized Display getDisplay(MIDlet m) {
        // The MIDlet is only checked for null; it does not select a different display.
        if (m == null) throw new NullPointerException();
        if (instance == null) instance = new Display();
        return instance;
    }

    public Displayable getCurrent() { return current; }

    public void setCurrent(Displayable d) {
        // A null argument is ignored, so the current screen stays as it was.
        if (d == null) return;
        Displayable old;
        // Old and new are swapped as a pair under the lock; notifications run afterwards, outside
        // it.
        synchronized (this) {
            old = current;
            current = d;
        }
        DisplayHost.setCurrentInternal(d);
        // Re-setting the same Displayable still updates DisplayHost but sends no hide or show.
        if (old != d) {
            if (old instanceof Canvas) ((Canvas) old).deliverHide();
            if (d instanceof Canvas c) {
                c.deliverShow();
                if (c instanceof GameCanvas gc) {
                    gc.publishCurrent();
                } else {
                    c.repaint();
                }
            }
        }
    }

    public void setCurrentItem(Item i) {
        // no-op
    }

    /** Marshal a task onto the platform UI thread (the event-dispatch analogue). */
    public void callSerially(Runnable r) {
        Platform.postUi(r);
    }

    public boolean isColor() { return true; }

    /**
     * 1 << 24 is 16777216, the count of 24-bit RGB values.
     */
    public int numColors() { return 1 << 24; }

    public int numAlphaLevels() { return 256; }

    public int getColor(int ix) {
        // Only the background index yields white (0xFFFFFF); every other index, including
        // out-of-range ones, yields black.
        return ix == COLOR_BACKGROUND ? 0xFFFFFF : 0x000000;
    }

    public int getBorderStyle(boolean highlighted) {
        return 0;
    }

    public boolean flashBacklight(int duration) { return false; }

    public boolean vibrate(int duration) { return false; }
}
