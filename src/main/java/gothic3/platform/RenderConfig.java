package gothic3.platform;

import gothic3.platform.scene3d.DrawCapture;

/**
 * Render mode, frame cap, pause, game speed, 3D view, capture bounds, warp
 * requests and frame-production telemetry.
 *
 * <p>Mode is {@link #CLASSIC} or {@link #INTERPOLATED}; default
 * {@link #INTERPOLATED} (see {@link #parseMode}).</p>
 *
 * <ul>
 *   <li><b>Frame cap</b> ({@link #maxFps()}, default 0 = off).</li>
 *   <li><b>Speed</b> ({@link #speed()}): clamped to 1..16 (always 1 when
 *       {@code g3.deterministic} is set). Drives game time via a virtual clock
 *       ({@link #gameMillis()}).</li>
 * </ul>
 */
public final class RenderConfig {
    public static final int CLASSIC = 0, INTERPOLATED = 1;
    private RenderConfig() {}

    public static int parseMode(String s) {
        // Anything other than "classic" (trimmed, case-insensitive), including null, selects
        // INTERPOLATED.
        return (s != null && s.trim().equalsIgnoreCase("classic")) ? CLASSIC : INTERPOLATED;
    }

    private static volatile int mode = parseMode(System.getProperty("g3.render.mode", "interpolated"));
    private static volatile int maxFps = Integer.getInteger("g3.render.maxFps", 0);

    public static int mode() { return mode; }
    public static boolean interpolated() { return mode == INTERPOLATED; }
    public static void setMode(int m) { mode = m; }

    public static int maxFps() { return maxFps; }
    /**
     * Negative values clamp to 0, meaning no cap.
     */
    public static void setMaxFps(int f) { maxFps = Math.max(0, f); }

    // Global pause; the paused wall time is accumulated so it can be subtracted from the clock.
    private static volatile boolean paused;
    private static volatile long pauseBeganMs, pausedTotalMs;

    public static boolean paused() { return paused; }
    public static synchronized void setPaused(boolean p) {
        // A repeated call with the same state is ignored, so pauseBeganMs is not reset and no
        // pause is counted twice.
        if (p == paused) return;
        long now = System.currentTimeMillis();
        // Example: pausing at 1000 and resuming at 1600 adds 600 to pausedTotalMs.
        if (p) pauseBeganMs = now; else pausedTotalMs += now - pauseBeganMs;
        paused = p;
        // The pacer is woken so a render thread sleeping toward a deadline notices the change at
        // once.
        Platform.pacer().wake();
    }
    /** Total wall time spent paused, including a pause still in progress. */
    public static synchronized long pauseOffsetMs() {
        return pausedTotalMs + (paused ? System.currentTimeMillis() - pauseBeganMs : 0);
    }

    // Game-time scaler, derived from pause-adjusted wall time.
    private static final boolean DETERMINISTIC = Boolean.getBoolean("g3.deterministic");
    private static volatile int speed = 1;
    /**
     * vWallMs starts at 0, so at speed 1 gameMillis begins as pause-adjusted epoch millis, not 0.
     */
    private static long vWallMs, vGameMs;

    public static int speed() { return speed; }
    public static synchronized void setSpeed(int s) {
        // g3.deterministic pins the speed to 1; otherwise it is clamped to 1..16.
        s = DETERMINISTIC ? 1 : Math.max(1, Math.min(16, s));
        if (s == speed) return;
        // Game time is rebased at the old speed before switching, so it stays continuous. Example:
        // from 0 at speed 1, switching to 4 at w=1000 gives vGameMs=1000. At w=1500 gameMillis is
        // 1000+500*4=3000.
        long w = System.currentTimeMillis() - pauseOffsetMs();
        vGameMs += (w - vWallMs) * speed;
        vWallMs = w;
        speed = s;
    }
    public static synchronized long gameMillis() {
        // While paused, pauseOffsetMs rises as fast as the wall clock, so w and game time stay
        // frozen.
        long w = System.currentTimeMillis() - pauseOffsetMs();
        return vGameMs + (w - vWallMs) * speed;
    }

    // 3D view toggle, default off; also switches draw capture.
    private static volatile boolean view3d;
    public static boolean view3d() { return view3d; }
    /**
     * DrawCapture.enabled follows the 3D view flag on every change.
     */
    public static void setView3d(boolean on) { view3d = on; DrawCapture.enabled = on; }
    public static void toggleView3d() { setView3d(!view3d); }

    // Screen-bounds hint for capture; null = full screen.
    private static volatile int[] captureHint;

    /** Set the capture bounds hint. */
    public static void setCaptureHint(int x0, int y0, int x1, int y1) { captureHint = new int[]{x0, y0, x1, y1}; }
    /** Bounds hint {@code {x0,y0,x1,y1}}, or null for full-screen. */
    public static int[] captureHint() { return captureHint; }
    /** Reset the hint to full-screen. */
    public static void clearCaptureHint() { captureHint = null; }

    // Capture insets {w, n, e, s}.
    private static volatile int[] captureMargin = {8, 16, 8, 8};
    public static void setCaptureMargin(int l, int t, int r, int b) { captureMargin = new int[]{l, t, r, b}; }
    public static int[] captureMargin() { return captureMargin; }

    // Pending warp request {area, x, y}; takeWarp() consumes it.
    private static volatile int[] warp;
    public static void requestWarp(int area, int x, int y) { warp = new int[]{area, x, y}; }
    /**
     * This returns null when no warp is pending. A request is returned at most once.
     */
    public static int[] takeWarp() { int[] w = warp; if (w != null) warp = null; return w; }

    // Frame-production telemetry.
    private static volatile long ticks, framesRendered, intermediateFrames, renderNanosAvg, tickNanosAvg;
    /** Lock for tick counting; notified by {@link #tickDone(long)}. */
    private static final Object TICK_LOCK = new Object();

    public static long ticks() { return ticks; }
    public static long framesRendered() { return framesRendered; }
    /** Number of frames reported as intermediate. */
    public static long intermediateFrames() { return intermediateFrames; }
    /** Running average of render duration, nanos. */
    public static long renderNanosAvg() { return renderNanosAvg; }
    /** Running average of tick duration, nanos. */
    public static long tickNanosAvg() { return tickNanosAvg; }

    /** Record a completed tick and wake {@link #awaitTicks} waiters. */
    public static void tickDone(long tickNanos) {
        synchronized (TICK_LOCK) {
            ticks++;
            // This is an exponential average with weight 1/16, seeded by the first sample.
            // Example: avg 1600, sample 3200 gives (24000+3200)/16=1700.
            tickNanosAvg = tickNanosAvg == 0 ? tickNanos : (tickNanosAvg * 15 + tickNanos) / 16;
            TICK_LOCK.notifyAll();
        }
    }

    /** Record a rendered frame. */
    public static void frameDone(boolean intermediate, long renderNanos) {
        framesRendered++;
        if (intermediate) intermediateFrames++;
        renderNanosAvg = renderNanosAvg == 0 ? renderNanos : (renderNanosAvg * 15 + renderNanos) / 16;
    }

    /**
     * Block until at least {@code target} ticks have run (true), or
     * {@code timeoutMs} elapsed or the thread was interrupted (false).
     */
    public static boolean awaitTicks(long target, long timeoutMs) {
        // An absolute deadline keeps spurious wakeups from stretching the total wait.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        synchronized (TICK_LOCK) {
            // If target is already reached, this returns true at once, even with a zero timeout.
            while (ticks < target) {
                long left = end - System.nanoTime();
                if (left <= 0) return false;
                // The +1 keeps a sub-millisecond remainder from becoming wait(0), which would wait
                // with no timeout.
                try { TICK_LOCK.wait(left / 1_000_000 + 1); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            }
            return true;
        }
    }
}
