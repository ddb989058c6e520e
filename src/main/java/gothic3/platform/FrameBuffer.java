package gothic3.platform;

import gothic3.platform.scene3d.Scene3D;

/**
 * Hand-off of one full software-rendered frame between a producer and a consumer.
 *
 * <p>The producer renders a complete frame into its own buffer, then
 * {@link #publish(int[], int, int)} copies it into the internal {@code front}
 * buffer under the lock. The consumer copies {@code front} out under the same
 * lock and never touches the producer's buffer.</p>
 *
 * <p>{@code serial} counts publishes so the consumer can skip an unchanged
 * frame cheaply (and detect "nothing new yet" at startup).</p>
 */
public final class FrameBuffer {

    private final Object lock = new Object();

    /** Last completed frame (ARGB, row-major, {@code w*h}). */
    private int[] front = new int[0];
    private int w, h;
    private long serial;
    /** The 3D scene matching {@code front}, or null if that frame has none. */
    private Scene3D scene;

    /**
     * Publish a finished frame. The ARGB ints are copied into the internal
     * {@code front} buffer so the producer is free to overwrite its buffer for
     * the next frame immediately.
     *
     * @param argb working buffer, {@code w*h} ints are read and copied.
     * @param w  frame width.
     * @param h frame height.
     */
    public void publish(int[] argb, int w, int h) {
        // A frame published this way carries no scene, so it clears any scene left by an earlier
        // publish.
        publish(argb, w, h, null);
    }

    /** As {@link #publish(int[], int, int)} but also stores the frame's 3D scene
     *  snapshot (may be null) so it always matches the frame it belongs to. */
    public void publish(int[] argb, int w, int h, Scene3D scene) {
        synchronized (lock) {
            // The scene is stored under the same lock as the pixels, so a reader never pairs one
            // frame's pixels with another frame's scene.
            this.scene = scene;
            int n = w * h;
            // The buffer is reallocated only when the size changes. Same-size frames reuse it, and
            // readers copy it only under the lock.
            if (front.length != n) front = new int[n];
            System.arraycopy(argb, 0, front, 0, n);
            this.w = w;
            this.h = h;
            // The serial grows on every publish, even if the pixels are identical. It starts at 0,
            // so a consumer passing 0 gets nothing until the first publish.
            serial++;
        }
    }

    /** Width of the most recently published frame (0 before the first). */
    public int width()  { synchronized (lock) { return w; } }

    /** Height of the most recently published frame (0 before the first). */
    public int height() { synchronized (lock) { return h; } }

    /** Monotonic counter of publishes; 0 while no frame has been published yet. */
    public long serial() { synchronized (lock) { return serial; } }

    /**
     * If a frame newer than {@code lastSerial} is available, copy it into
     * {@code dst} (which must be at least {@code w*h}) and return its serial.
     * Otherwise return {@code lastSerial} unchanged and leave {@code dst}
     * alone. Cheap no-op when nothing changed.
     *
     * @param lastSerial serial of the frame the caller already has.
     * @param dst  destination buffer (already sized by the caller).
     * @return the serial now held by {@code dst}; equal to {@code lastSerial}
     *         when no new frame was available.
     */
    public long copyIfNewer(long lastSerial, int[] dst) {
        synchronized (lock) {
            // If dst is too small, the frame is skipped silently and the serial stays the same.
            // The next call with a large enough buffer still picks it up.
            if (serial == lastSerial || dst.length < front.length) return lastSerial;
            System.arraycopy(front, 0, dst, 0, front.length);
            return serial;
        }
    }

    /** As {@link #copyIfNewer(long, int[])} but also hands back the frame's 3D
     *  scene snapshot in {@code sceneOut[0]} (null when that frame had none). */
    public long copyIfNewer(long lastSerial, int[] dst, Scene3D[] sceneOut) {
        synchronized (lock) {
            if (serial == lastSerial || dst.length < front.length) return lastSerial;
            System.arraycopy(front, 0, dst, 0, front.length);
            // sceneOut is written only when a new frame was copied; otherwise it keeps whatever
            // the caller had.
            sceneOut[0] = scene;
            return serial;
        }
    }

    /** Snapshot of the current front frame metadata (w, h, serial) for diagnostics. */
    public long[] info() {
        // The int width and height are widened to long so all three values fit one array.
        synchronized (lock) { return new long[]{ w, h, serial }; }
    }
}
