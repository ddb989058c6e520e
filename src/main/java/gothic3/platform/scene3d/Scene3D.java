package gothic3.platform.scene3d;

import javax.microedition.lcdui.Image;

/**
 * One game frame's worth of captured draw commands, in submission order.
 */
public final class Scene3D {

    /** Region describes a textured blit from a source image. */
    public static final int KIND_IMAGE = 0;
    /** Region describes a solid-color fill. */
    public static final int KIND_RECT = 1;

    /** The pass a region was drawn in. */
    public static final int PASS_FLAT = 0;
    /**
     * Pass values are stored shifted left by 8 in word 0 of each region.
     */
    public static final int PASS_UPRIGHT = 1;
    public static final int PASS_OVERLAY = 2;

    /**
     * Ints per region: 0 kind | pass << 8, 1-4 source x, y, w, h, 5 transform, 6-7 offset from the
     * anchor, 8-9 anchor plus camera, 10 fill color, 11 icon mark.
     */
    public static final int STRIDE = 12;

    public final long frameNo;
    public final int screenW, screenH;
    public final int camX, camY;
    public final float focusX, focusY;
    public final boolean hasFocus;
    public final MapSnapshot map;
    public final int count;        // number of regions
    /**
     * When built by DrawCapture.finish, this is exactly count * STRIDE long.
     */
    public final int[] d;          // count * STRIDE fields
    public final Image[] img;      // one slot per region, null for KIND_RECT

    public Scene3D(long frameNo, int screenW, int screenH,
                   int camX, int camY, boolean hasFocus, float focusX, float focusY,
                   MapSnapshot map,
                   int count, int[] d, Image[] img) {
        this.frameNo = frameNo; this.screenW = screenW; this.screenH = screenH;
        this.camX = camX; this.camY = camY;
        this.hasFocus = hasFocus; this.focusX = focusX; this.focusY = focusY;
        this.map = map; this.count = count; this.d = d; this.img = img;
    }
}
