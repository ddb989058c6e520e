/*
 * Gives games a screen-sized mutable image to draw into. On flush, that image is published as a
 * frame, passing the pixel array itself together with DrawCapture.pending(). Key input arrives
 * through trackKey and is polled with getKeyStates, which merges held keys with presses latched
 * since the last poll.
 */
package javax.microedition.lcdui.game;

import gothic3.platform.Platform;
import gothic3.platform.scene3d.DrawCapture;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas with an off-screen buffer and polled key states.
public abstract class GameCanvas extends Canvas {

    /**
     * Each flag is 1 shifted left by the Canvas game-action code, matching the bit that trackKey
     * sets for that action.
     */
    public static final int UP_PRESSED = 1 << Canvas.UP;
    public static final int DOWN_PRESSED = 1 << Canvas.DOWN;
    public static final int LEFT_PRESSED = 1 << Canvas.LEFT;
    public static final int RIGHT_PRESSED = 1 << Canvas.RIGHT;
    public static final int FIRE_PRESSED = 1 << Canvas.FIRE;
    public static final int GAME_A_PRESSED = 1 << Canvas.GAME_A;
    public static final int GAME_B_PRESSED = 1 << Canvas.GAME_B;
    public static final int GAME_C_PRESSED = 1 << Canvas.GAME_C;
    public static final int GAME_D_PRESSED = 1 << Canvas.GAME_D;

    private final Image buffer;
    private final boolean suppress;

    private int pressedBits;
    private int latchedBits;

    protected GameCanvas(boolean suppressKeyEvents) {
        this.suppress = suppressKeyEvents;
        this.buffer = Image.createImage(Platform.getWidth(), Platform.getHeight());
    }

    protected Graphics getGraphics() {
        return buffer.getGraphics();
    }

    public void flushGraphics() {
        publishCurrent();
    }

    public void flushGraphics(int x, int y, int w, int h) {
        // The region is ignored; the whole buffer is published.
        publishCurrent();
    }

    public void publishCurrent() {
        Platform.frames().publish(
            buffer.getPixelsInternal(), buffer.getWidth(), buffer.getHeight(), DrawCapture.pending());
    }

    public int[] pixelsInternal() {
        return buffer.getPixelsInternal();
    }

    public synchronized int getKeyStates() {
        // Example: FIRE pressed and released between polls leaves its bit only in latchedBits.
        // This poll reports FIRE, and the next poll does not.
        int r = pressedBits | latchedBits;
        latchedBits = 0;
        return r;
    }

    public boolean isSuppressingKeyEvents() {
        return suppress;
    }

    public synchronized void trackKey(int gameAction, boolean down) {
        // Zero means the key has no game action, so nothing is tracked.
        if (gameAction == 0) return;
        int bit = 1 << gameAction;
        if (down) {
            pressedBits |= bit;
            latchedBits |= bit; // lets fast press+release still register one poll
        } else {
            pressedBits &= ~bit;
        }
    }

    @Override
    public void paint(Graphics g) {
        // Draws the off-screen buffer.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
