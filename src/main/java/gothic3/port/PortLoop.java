/*
 * Drives the game at a fixed tick rate through the registered GameBridge, optionally rendering
 * interpolated frames between ticks. The run loop schedules ticks of TICK_NS divided by the speed,
 * catching up at most three at a time. Each tick calls beginTick, input and state updates,
 * afterLogic, renderCanonical and endTick in that order. When interpolation is possible, the
 * canonical frame is withheld, and frames at a fraction alpha of the tick are rendered under the
 * loader lock. Those frames restore camera, tick counter and entity state afterwards.
 */
package gothic3.port;

import gothic3.platform.FramePacer;
import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;

import java.util.Map;

/** Fixed-rate game tick loop with optional interpolated frames between ticks. */
public final class PortLoop {

    private static GameBridge B;
    /**
     * Resolves the bridge on first use and caches it; GameHooks.bridge throws if no game has
     * registered.
     */
    private static GameBridge b() { GameBridge x = B; if (x == null) B = x = GameHooks.bridge(); return x; }



    /**
     * One tick is 100 ms at speed 1; at speed 2, run uses 50 ms.
     */
    static final long TICK_NS = 100_000_000L;
    /**
     * Limits how many ticks run back to back when the loop has fallen behind.
     */
    static final int  MAX_CATCHUP = 3;

    private static long tickNo;
    private static long tickStartNs;

    private static int canonicalTickCounter;

    private PortLoop() {}

    /**
     * Integer division: speed 1 gives 100 ms, speed 3 gives 33 ms.
     */
    public static long classicFrameMs() { return 100L / RenderConfig.speed(); }

    private static final boolean TRACE  = TickTrace.enabled();
    private static final boolean VERIFY = TickTrace.verifyEnabled();
    private static final boolean INTERP = RenderConfig.interpolated();
    /**
     * Entity snapshots and render mutation records are only needed when intermediate frames are
     * rendered or verified.
     */
    private static final boolean SWAP   = INTERP || VERIFY;

    /** Start of a tick: waits out a pause when not interpolating, then records the tick start. */
    public static void beginTick() {
        final GameBridge B = b();
        // Without interpolation, a pause blocks the tick here, polling every 50 ms.
        if (!INTERP) while (B.running() && RenderConfig.paused()) {
            Platform.pacer().sleepUntil(System.nanoTime() + 50_000_000L);
        }
        if (Render3DHook.DEBUG) Render3DHook.debugWarp(B);
        tickStartNs = System.nanoTime();
        // In deterministic mode, Port.millis follows this index, so time advances exactly once per
        // tick.
        Port.setTickIndex(tickNo);
    }

    public static void afterLogic() {
        // Deterministic-mode loaders run at this fixed point of every tick, before the
        // interpolation snapshot.
        Port.runPendingLoaders();
        if (SWAP) capture();
    }

    private static void capture() {
        final GameBridge B = b();
        // renderIntermediate synchronizes on the same lock object, so a capture is not taken in
        // the middle of an intermediate render.
        Object lock = B.loaderLock();
        if (lock != null) {
            synchronized (lock) { doCapture(B); }
        } else {
            doCapture(B);
        }
    }

    private static void doCapture(GameBridge B) {
        int[] player = B.player();
        // Snapshot key: with player[11] = 2 on a 10 x 8 map, 2*1000003 + 10*4099 + 8 = 2041004; 0
        // when there is no player.
        int key = player == null ? 0 : player[11] * 1000003 + B.mapWidth() * 4099 + B.mapHeight();
        TickInterpolation.capture(B.entities(), key, B.cameraX(), B.cameraY(), B.screenWidth());
    }

    /** The canonical frame of a tick. */
    public static void renderCanonical() {
        final GameBridge B = b();
        B.setIntermediateFrame(false);
        long renderStart = System.nanoTime();

        if (VERIFY) TickTrace.canonicalBefore();
        // The pre and post records taken around this render are replayed by applyPre and applyPost
        // around each intermediate render.
        if (SWAP) RenderMutations.capturePre(B.entities());
        B.render();
        if (TickTrace.frameLogEnabled()) {
            if (interpolatable()) logFrame('C', 1.0f);
        }
        if (SWAP) RenderMutations.capturePost(B.entities());
        if (VERIFY) TickTrace.canonicalAfter();
        // Intermediate frames render with the tick counter as it was after this frame.
        canonicalTickCounter = B.tickCounter();

        RenderConfig.frameDone(false, System.nanoTime() - renderStart);
    }

    public static void endTick() {
        final GameBridge B = b();
        if (TRACE) TickTrace.tick(tickNo, B.gameState(), B.pixelsInternal());
        if (VERIFY && interpolatable()) verify();
        if (TRACE) TickTrace.commit();

        // Incremented after the trace commit, so the trace records the index this tick began with.
        tickNo += 1;

        RenderConfig.tickDone(System.nanoTime() - tickStartNs);
    }

    /* ---------------- intermediate-frame pacing ---------------- */

    static boolean interpolatable() {
        // Interpolation needs game state 6, with no pause, menu, dialogue, message box or
        // lockpicking, plus a loader lock and an entity list.
        final GameBridge B = b();
        return B.gameState() == 6
                && !B.paused()
                && !B.menuInputEnabled() && B.menuViewFlags() == 0
                && !(B.dialogueOpen() || B.messageBoxOpen() || B.lockpickingActive())
                && B.loaderLock() != null
                && B.entities() != null;
    }

    /** Renders an intermediate frame at {@code alpha} between the last two ticks, under the loader
     *  lock, and restores camera, tick counter and entity state afterwards. Returns false when no
     *  intermediate frame can be rendered. */
    static boolean renderIntermediate(float alpha, boolean publish) {
        final GameBridge B = b();
        Object lock = B.loaderLock();
        if (lock == null) return false;

        long intermediateStart = System.nanoTime();
        synchronized (lock) {
            // Rechecked inside the lock because the state can change before it is taken; matches
            // also requires the captured snapshot to fit the current entities.
            if (!interpolatable() || !TickInterpolation.matches(B.entities())) return false;

            // Saved so that the finally block restores them whether or not render throws.
            int cx = B.cameraX(), cy = B.cameraY();
            int tc = B.tickCounter();

            RenderMutations.applyPre(B.entities());
            TickInterpolation.begin(alpha, B.entities());
            B.setIntermediateFrame(true);
            try {
                if (TickInterpolation.cameraInterpolated()) {
                    B.setCamera(TickInterpolation.cameraX(), TickInterpolation.cameraY());
                }
                // Every intermediate frame uses the counter as it stood after the canonical
                // render, not the value tick() incremented afterwards.
                B.setTickCounter(canonicalTickCounter);
                if (TickTrace.frameLogEnabled()) logFrame('I', alpha);
                B.render();
            } finally {
                B.setIntermediateFrame(false);
                TickInterpolation.end();
                RenderMutations.applyPost(B.entities());
                B.setCamera(cx, cy);
                B.setTickCounter(tc);
            }
        }

        // Outside the lock.
        if (publish) B.flushGraphics();
        RenderConfig.frameDone(true, System.nanoTime() - intermediateStart);
        return true;
    }

    /* ---------------- debug dumps ----------------------------------------- */

    private static void logFrame(char kind, float alpha) {
        GameBridge B = b();
        int[] p = B.player();
        // Entity coordinates are scaled by the tile width and shifted down 12 bits; p[4] = 8192
        // with 16-pixel tiles gives 32.
        TickTrace.frame(kind, tickNo, alpha, B.cameraX(), B.cameraY(),
                p[4] * B.tileWidth() >> 12, p[5] * B.tileWidth() >> 12);
    }

    /** Interpolation check:
     *
     * 1. An intermediate frame at alpha 1.0 is compared against the canonical pixels.
     *
     * 2. Intermediate frames at alpha 0.0 and 0.5 are rendered and the game state hashes before
     *    and after are compared.
     *
     * The canonical pixels are restored afterwards. */
    private static void verify() {
        int[] px = b().pixelsInternal();
        // The intermediate renders overwrite the engine's pixel buffer, so the canonical frame is
        // copied here and written back at the end.
        int[] canon = px.clone();
        Map<String, Long> before = StateHasher.fieldHashes();

        if (renderIntermediate(1f, false)) {
            TickTrace.parity(tickNo, canon, px);
            TickTrace.alpha1Hash(px);
        }
        // Alpha 0.0 and 0.5 renders must leave the hashed game fields unchanged; any difference is
        // reported.
        if (renderIntermediate(0f, false) && renderIntermediate(0.5f, false)) {
            Map<String, Long> after = StateHasher.fieldHashes();
            TickTrace.intermediateStateDiff(tickNo, before, after);
        }
        System.arraycopy(canon, 0, px, 0, canon.length);
    }

    /* ---------------- the loop ---------------- */

    public static void run() {
        final GameBridge B = b();
        FramePacer pacer = Platform.pacer();

        long nextTick  = System.nanoTime();
        long lastTickTime = nextTick;
        int curSpeed = RenderConfig.speed();
        long tickNs = TICK_NS / curSpeed;

        // True while the last canonical frame has not been flushed, because intermediate frames
        // are expected.
        boolean withheld = false;
        int framesThisTick = 0;

        long nextFrame = 0;
        int  curMaxFps = -1;
        long frameInterval = 0;

        while (B.running()) {
            if (RenderConfig.paused()) {
                // Shift the schedule by the time spent paused so no ticks are caught up afterwards.
                long pauseStart = System.nanoTime();
                while (B.running() && RenderConfig.paused()) {
                    pacer.sleepUntil(System.nanoTime() + 50_000_000L);
                }
                long pausedNs = System.nanoTime() - pauseStart;
                nextTick += pausedNs;
                lastTickTime += pausedNs;
                // A nextFrame of 0 means the frame cap has not scheduled anything yet.
                if (nextFrame != 0) nextFrame += pausedNs;
                pacer.clear();
                continue;
            }

            if (RenderConfig.speed() != curSpeed) {
                curSpeed = RenderConfig.speed();
                long newTickNs = TICK_NS / curSpeed;
                // Keep the current fraction of the tick when the tick length changes.
                long n = System.nanoTime();
                // Keeps the current tick phase. With 40 ms of a 100 ms tick elapsed and the speed
                // raised to 2, frac is 0.4. lastTickTime becomes now minus 20 ms, and the next
                // tick is due 30 ms from now.
                double frac = Math.max(0.0, Math.min(1.0, (n - lastTickTime) / (double) tickNs));
                tickNs = newTickNs;
                lastTickTime = n - (long) (frac * newTickNs);
                nextTick = lastTickTime + newTickNs;
            }

            if (RenderConfig.maxFps() != curMaxFps) {
                curMaxFps = RenderConfig.maxFps();
                frameInterval = curMaxFps > 0 ? (1_000_000_000L / curMaxFps) : 0;
                // A new cap restarts frame scheduling from the next frame rendered.
                nextFrame = 0;
            }

            long now = System.nanoTime();

            if (now >= nextTick) {
                // A withheld canonical frame with no intermediate frame after it is flushed now,
                // so it is shown before the next tick renders over it.
                if (withheld && framesThisTick == 0) B.flushGraphics();
                int n = 0;
                do {
                    lastTickTime = nextTick;
                    nextTick += tickNs;
                    n++;
                    withheld = tick();
                    framesThisTick = 0;
                    now = System.nanoTime();
                } while (B.running() && now >= nextTick && n < MAX_CATCHUP);
                // Still behind after MAX_CATCHUP ticks: the missed ticks are dropped and the
                // schedule restarts from now.
                if (now >= nextTick) {
                    lastTickTime = now;
                    nextTick = lastTickTime + tickNs;
                }
                continue;
            }

            if (!withheld) {
                // Nothing to interpolate, so the loop just waits for the next tick.
                pacer.sleepUntil(nextTick);
            } else {
                if (pacer.followDisplay()) {
                    // When await returns false, no frame is rendered, and the loop re-evaluates
                    // from the top.
                    if (!pacer.await(nextTick)) continue;
                } else if (frameInterval > 0) {
                    // Frame rate cap.
                    if (nextFrame > now) {
                        pacer.sleepUntil(Math.min(nextFrame, nextTick));
                        continue;
                    }
                    nextFrame += frameInterval;
                    // After falling more than a frame behind, the cap restarts from now instead of
                    // rendering a burst of frames.
                    if (nextFrame < now) nextFrame = now + frameInterval;
                }
                now = System.nanoTime();
                if (now >= nextTick) continue;

                // Fraction of the tick elapsed: 30 ms into a 100 ms tick gives 0.3.
                float alpha = (float) (now - lastTickTime) / tickNs;
                if (renderIntermediate(alpha, true)) {
                    framesThisTick++;
                } else if (!interpolatable()) {
                    // When interpolation is impossible, the loop sleeps at most 5 ms before
                    // checking again.
                    pacer.sleepUntil(Math.min(nextTick, now + 5_000_000L));
                }
            }
        }
    }

    private static boolean tick() {
        final GameBridge B = b();
        beginTick();
        B.updateInput();
        if (!B.paused()) B.updateState();
        if (B.soundDeferred()) B.playPendingSound();
        afterLogic();
        renderCanonical();

        // When intermediate frames will follow, the canonical frame is not flushed here.
        boolean withhold = interpolatable() && TickInterpolation.matches(B.entities());
        if (!withhold) B.flushGraphics();

        B.setTickCounter(B.tickCounter() + 1);
        // The counter wraps to 0 when it reaches 100000.
        if (B.tickCounter() == 100000) B.setTickCounter(0);

        endTick();
        return withhold;
    }
}
