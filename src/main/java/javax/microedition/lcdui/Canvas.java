/*
 * Gives the game a MIDP Canvas on top of the platform layer: key codes and game actions convert
 * both ways, host deliveries are forwarded to protected hooks a subclass overrides, and repaint
 * renders into a fresh off-screen Image on the UI thread, then hands its pixels to
 * Platform.frames(). repaint and serviceRepaints share the pendingPaint latch: each repaint
 * replaces it, and serviceRepaints blocks until that latest paint has been published or has
 * failed.
 */
package javax.microedition.lcdui;

import gothic3.platform.Platform;

import java.util.concurrent.CountDownLatch;

/**
 * Low-level drawing surface: maps key codes to game actions, receives key deliveries on the
 * MIDP-UI thread and show/hide deliveries on the thread that calls Display.setCurrent, and
 * publishes {@link #paint} through {@link Platform#frames()}.
 */
public abstract class Canvas extends Displayable {

    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;

    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;

    /** The last repaint posted to the UI thread; serviceRepaints waits for it. */
    private volatile CountDownLatch pendingPaint;

    protected Canvas() {}

    /** The game action of a key code, 0 for a code that has none. */
    public int getGameAction(int keyCode) {
        return switch (keyCode) {
            case -1, KEY_NUM2 -> UP;
            case -2, KEY_NUM8 -> DOWN;
            case -3, KEY_NUM4 -> LEFT;
            case -4, KEY_NUM6 -> RIGHT;
            case -5, KEY_NUM5 -> FIRE;
            case KEY_NUM1 -> GAME_A;
            case KEY_NUM3 -> GAME_B;
            case KEY_NUM7 -> GAME_C;
            case KEY_NUM9 -> GAME_D;
            default -> 0;
        };
    }

    /** The key code of a game action (the inverse of {@link #getGameAction}). */
    public int getKeyCode(int gameAction) {
        return switch (gameAction) {
            case UP -> -1;
            case DOWN -> -2;
            case LEFT -> -3;
            case RIGHT -> -4;
            case FIRE -> -5;
            case GAME_A -> KEY_NUM1;
            case GAME_B -> KEY_NUM3;
            case GAME_C -> KEY_NUM7;
            case GAME_D -> KEY_NUM9;
            default -> throw new IllegalArgumentException("not a game action: " + gameAction);
        };
    }

    /** Called by {@link DisplayHost} on the MIDP-UI thread. */
    public void deliverKey(int code, boolean pressed) {
        if (pressed) keyPressed(code);
        else keyReleased(code);
    }

    public void deliverShow() { showNotify(); }

    public void deliverHide() { hideNotify(); }

    protected void keyPressed(int keyCode) {}

    protected void keyReleased(int keyCode) {}

    protected void showNotify() {}

    protected void hideNotify() {}

    /**
     * In this class it is called only from repaint's UI task, each time with the Graphics of a new
     * image, so nothing drawn in one frame is left in the next.
     */
    protected abstract void paint(Graphics g);

    /** Paints into an off-screen image on the UI thread and publishes its pixels. */
    public void repaint() {
        // A new latch per call, stored before the task is posted, so a serviceRepaints that starts
        // after repaint returns waits for this paint and not an older one.
        CountDownLatch done = new CountDownLatch(1);
        pendingPaint = done;
        Platform.postUi(() -> {
            try {
                // The image is sized to the platform screen at the time the task runs, so a size
                // change shows on the next repaint.
                Image img = Image.createImage(Platform.getWidth(), Platform.getHeight());
                paint(img.getGraphics());
                Platform.frames().publish(img.getPixelsInternal(), img.getWidth(), img.getHeight());
            } finally {
                done.countDown();
            }
        });
    }

    /** Waits until the last requested repaint has been published. */
    public void serviceRepaints() {
        CountDownLatch p = pendingPaint;
        // Returns at once before the first repaint, and on the UI thread, where waiting would
        // block the very thread that has to run the paint.
        if (p == null || Platform.onUiThread()) return;
        try {
            p.await();
        } catch (InterruptedException e) {
            // On interrupt it stops waiting and sets the flag again for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
