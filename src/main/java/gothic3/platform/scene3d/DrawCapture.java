package gothic3.platform.scene3d;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draw-call capture for the 3D renderer.
 *
 * While a capturing {@link Graphics} is active, every image region and solid fill it draws is
 * recorded into a flat int array ({@link Scene3D#STRIDE} ints per region) with a parallel image
 * slot. {@link #finish} publishes the recorded list as a {@link Scene3D}, picked up through
 * {@link #pending}.
 */
public final class DrawCapture {
    private DrawCapture() {}

    /** Capture only starts in {@link #beginWorld} while this is set. */
    public static volatile boolean enabled = false;

    /** No pass is active: regions and fills are not recorded. */
    public static final int PASS_IGNORE = -1;
    private static int pass = PASS_IGNORE;

    private static boolean hasAnchor;
    private static boolean anchorLocked;
    private static boolean iconFlag;

    private static Graphics target;

    /** Anchor point (screen pixels) for the regions that follow, used while {@code hasAnchor} is set. */
    private static int anchorX, anchorY;
    private static int camX, camY, screenW, screenH;
    /**
     * Room for 512 regions at 12 ints each (512 * 12 = 6144); slot() doubles it when full.
     */
    private static int[] buf = new int[6144];   // 512 regions
    /**
     * One image slot per region, kept at buf.length / STRIDE by slot() so both arrays index the
     * same region.
     */
    private static Image[] imgs = new Image[512];
    private static int n;
    private static long frameNo;
    private static volatile Scene3D pending;    // last published frame
    private static boolean hasFocus;
    private static float focusX, focusY;

    /** Sets the focus point stored with the next published frame. */
    public static void focus(boolean has, float x, float y) {
        hasFocus = has; focusX = x; focusY = y;
    }

    /** Frame boundary: drops any unconsumed frame and stops a capture still in progress. */
    public static void beginFrame() {
        pending = null;
        n = 0;
        // Turns capture off on a Graphics left over from an unfinished frame, so it does not keep
        // recording into the next one.
        if (target != null) { target.setCapture(false); target = null; }
        pass = PASS_IGNORE;
        hasAnchor = false;
    }

    /** Start capturing the world pass into {@code g}. Returns false when capture is disabled. */
    public static boolean beginWorld(Graphics g, int camXpx, int camYpx, int sw, int sh) {
        if (!enabled) return false;
        g.clearTransparent();
        g.setCapture(true);
        target = g;
        camX = camXpx;
        camY = camYpx;
        screenW = sw;
        screenH = sh;
        // Starts with no pass, so nothing is recorded until pass() or resume() picks one. A
        // focus() call made before this point is discarded.
        n = 0; hasFocus = false; pass = PASS_IGNORE; hasAnchor = false;
        return true;
    }

    /** Temporarily stop capturing without finishing the frame. */
    public static void suspend() {
        if (target != null) target.setCapture(false);
        pass = PASS_IGNORE; hasAnchor = false;
    }

    /** Resume capturing after a {@link #suspend}, in the given pass. */
    public static void resume(int newPass) {
        if (target == null) return;
        target.setCapture(true);
        pass = newPass; hasAnchor = false;
    }

    /** Anchor the following regions to the marker's feet and lock the anchor until
     *  {@link #markerEnd}. Only applies while capturing the overlay pass. */
    public static void markerAnchor(int sx, int sy, boolean icon) {
        if (target == null || pass != Scene3D.PASS_OVERLAY) return;
        // anchor() refuses while locked, so the lock is dropped first to let a new marker replace
        // the previous marker's anchor.
        anchorLocked = false;
        anchor(sx, sy);
        anchorLocked = true;
        iconFlag = icon;
    }

    /** Release the marker's anchor and icon mark. */
    public static void markerEnd() { anchorLocked = false; iconFlag = false; hasAnchor = false; }

    public static boolean active() { return target != null; }

    /**
     * A pass change also drops the anchor, its lock and the icon mark.
     */
    public static void pass(int p) { pass = p; hasAnchor = false; anchorLocked = false; iconFlag = false; }

    public static void anchor(int x, int y) {
        // A locked marker anchor is not overridden.
        if (anchorLocked) return;
        hasAnchor = true; anchorX = x; anchorY = y;
    }

    public static void finish(MapSnapshot map) {
        if (target == null) return;
        target.setCapture(false);
        target = null;
        pass = PASS_IGNORE; hasAnchor = false;
        // frameNo is incremented before use, so the first published frame is 1. Only the first n
        // regions are copied, so later writes to buf do not reach the published frame.
        pending = new Scene3D(++frameNo, screenW, screenH, camX, camY, hasFocus, focusX, focusY, map,
                n, Arrays.copyOf(buf, n * Scene3D.STRIDE), Arrays.copyOf(imgs, n));
        n = 0;
    }

    /** Publish the given frame as the pending one. */
    public static void hold(Scene3D s) {
        pending = s;
    }

    public static Scene3D pending() {
        return pending;
    }

    /**
     * Grows both arrays together to keep them aligned. The 513th region needs 513 * 12 = 6156 >
     * 6144 ints, so buf grows to 12288 and imgs to 1024.
     */
    private static int slot() {
        if ((n + 1) * Scene3D.STRIDE > buf.length) {
            buf = Arrays.copyOf(buf, buf.length * 2);
            imgs = Arrays.copyOf(imgs, imgs.length * 2);
        }
        return n++;
    }

    public static void region(Image src, int sx, int sy, int sw, int sh, int t, int dx, int dy, int rw, int rh) {
        // n is checked before slot() increments it, so a frame holds at most 20001 regions. Later
        // draws are dropped silently.
        if (pass == PASS_IGNORE || n > 20000) return;
        int o = slot() * Scene3D.STRIDE;
        imgs[o / Scene3D.STRIDE] = src;
        // Word 0 holds the kind in the low 8 bits and the pass above them; PASS_IGNORE never
        // reaches here.
        buf[o] = Scene3D.KIND_IMAGE | (pass << 8);
        /* source rect */
        buf[o + 1] = sx; buf[o + 2] = sy; buf[o + 3] = sw; buf[o + 4] = sh;
        buf[o + 5] = t;                                       // transform
        place(o, dx, dy, rw, rh);
        buf[o + 10] = 0; buf[o + 11] = iconFlag ? 1 : 0;      // rect color / icon mark
    }

    /** Records a solid fill. */
    public static void rect(int argb, int dx, int dy, int rw, int rh) {
        if (pass == PASS_IGNORE || n > 20000) return;
        int o = slot() * Scene3D.STRIDE;
        imgs[o / Scene3D.STRIDE] = null;
        buf[o] = Scene3D.KIND_RECT | (pass << 8);
        buf[o + 1] = 0;
        buf[o + 2] = 0;
        buf[o + 3] = rw;
        buf[o + 4] = rh;
        buf[o + 5] = 0;
        place(o, dx, dy, rw, rh);
        buf[o + 10] = argb;
        buf[o + 11] = 0;
    }

    /**
     * Without an anchor, a 16x24 draw at (100, 50) gets anchor (108, 74) and offset (-8, -24).
     * With camX 320 the stored anchor x is 428.
     */
    private static void place(int o, int dx, int dy, int rw, int rh) {
        // The anchor if one is set, otherwise the bottom-center of the drawn area.
        int px = hasAnchor ? anchorX : dx + rw / 2;
        int py = hasAnchor ? anchorY : dy + rh;
        buf[o + 6] = dx - px; buf[o + 7] = dy - py;     // offset from the anchor
        buf[o + 8] = px + camX; buf[o + 9] = py + camY; // anchor plus camera offset
    }
}
