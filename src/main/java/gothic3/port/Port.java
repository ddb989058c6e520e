/*
 * Supplies the game's clock, random sources and loader startup, each switched to a reproducible
 * form when the g3.deterministic property is set: millis then advances 100 ms per tick index set
 * by the loop, random seeds are fixed, and loader tasks wait in a queue until runPendingLoaders
 * instead of starting threads.
 */
package gothic3.port;

import gothic3.platform.RenderConfig;

import java.util.ArrayList;
import java.util.Random;

public final class Port {
    private Port() {}

    public static final boolean DETERMINISTIC =
            Boolean.getBoolean("g3.deterministic");

    private static final String SEED_PROP = System.getProperty("g3.fixedSeed");

    private static volatile long tickIndex;

    public static void setTickIndex(long tick) { tickIndex = tick; }

    /**
     * Base of the virtual clock; at tick index 3, millis returns this value plus 300.
     */
    private static final long VIRTUAL_EPOCH_MS = 1_700_000_000_000L;

    public static long millis() {
        return DETERMINISTIC
                ? VIRTUAL_EPOCH_MS + tickIndex * 100L
                : RenderConfig.gameMillis();
    }

    public static Random newGameRandom() {
        if (SEED_PROP != null) {
            // A g3.fixedSeed value takes precedence over deterministic mode; a non-numeric value
            // throws NumberFormatException.
            return new SnapshotRandom(Long.parseLong(SEED_PROP.trim()));
        }
        if (DETERMINISTIC) return new SnapshotRandom(20080101L);
        return new SnapshotRandom(System.nanoTime() ^ 0x5deece66dL
                ^ System.identityHashCode(new Object()));
    }

    /**
     * Only filled in deterministic mode, and drained by PortLoop.afterLogic.
     */
    private static final ArrayList<Runnable> pendingLoaders =
            new ArrayList<Runnable>();

    public static void startLoader(Runnable task) {
        if (DETERMINISTIC) {
            pendingLoaders.add(task);
        } else {
            new Thread(task).start();
        }
    }

    /** Runs the loaders queued by {@link #startLoader} in deterministic mode, in order. */
    public static void runPendingLoaders() {
        while (!pendingLoaders.isEmpty()) pendingLoaders.remove(0).run();
    }
}
