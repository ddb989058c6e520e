/*
 * Watches for stalled game logic from a daemon thread and writes one thread dump per stall into
 * the config directory. start launches the thread. run samples the tick counter every half second
 * and restarts the progress clock whenever the count changes, is still zero or the game is paused.
 * Once the same nonzero count has lasted past STALL_MS, dump writes any deadlock and every
 * thread's stack to a timestamped text file.
 */
package gothic3.desktop;

import gothic3.platform.RenderConfig;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Watches the game logic from its own thread. When no tick completes for {@link #STALL_MS} while the game
 * has started and is not paused, a thread dump (with any deadlock found) is written to the config directory.
 */
final class FreezeWatchdog {
    /** With no tick finishing for this long, the game logic counts as stalled. */
    private static final long STALL_MS = 5_000;
    /**
     * Sampling interval, so a stall is only noticed on the first poll after STALL_MS has passed.
     */
    private static final long POLL_MS = 500;

    private FreezeWatchdog() {
    }

    /**
     * Each call starts another watchdog thread; as a daemon it never keeps the JVM alive on its
     * own.
     */
    static void start() {
        Thread t = new Thread(FreezeWatchdog::run, "freeze-watchdog");
        t.setDaemon(true);
        t.start();
    }

    private static void run() {
        long lastTicks = RenderConfig.ticks();
        long lastProgress = System.nanoTime();
        boolean reported = false;
        while (true) {
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            long now = System.nanoTime();
            long ticks = RenderConfig.ticks();
            // Zero ticks means the game has not started yet. A pause counts as progress, so paused
            // time never adds up to a stall.
            if (ticks != lastTicks || ticks == 0 || RenderConfig.paused()) {
                lastTicks = ticks;
                lastProgress = now;
                reported = false;
                continue;
            }
            // One dump per stall.
            if (reported || now - lastProgress <= STALL_MS * 1_000_000L) continue;
            reported = true;
            dump(ticks);
        }
    }

    private static void dump(long ticks) {
        File dir = Config.configDir();
        dir.mkdirs();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss");
        File out = new File(dir, "freeze-" + f.format(new Date()) + ".txt");
        try (PrintWriter w = new PrintWriter(out, StandardCharsets.UTF_8)) {
            w.println("Game logic made no progress for " + STALL_MS + " ms (ticks completed: " + ticks + ")");
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            // Returns null when no threads are deadlocked, which selects the else branch.
            long[] deadlocked = mx.findDeadlockedThreads();
            if (deadlocked != null) {
                w.println("DEADLOCK among " + deadlocked.length + " threads:");
                for (ThreadInfo ti : mx.getThreadInfo(deadlocked, true, true)) {
                    w.println("  " + ti.getThreadName() + " waits for " + ti.getLockName()
                        + " held by " + ti.getLockOwnerName());
                }
            } else {
                w.println("No monitor/synchronizer deadlock detected.");
            }
            w.println();
            // Includes locked monitors and synchronizers, with at most 64 stack frames per thread.
            for (ThreadInfo ti : mx.dumpAllThreads(true, true, 64)) {
                w.println("\"" + ti.getThreadName() + "\" " + ti.getThreadState()
                    + (ti.getLockName() != null ? " on " + ti.getLockName() : "")
                    + (ti.getLockOwnerName() != null ? " owned by " + ti.getLockOwnerName() : ""));
                for (StackTraceElement e : ti.getStackTrace()) {
                    w.println("\tat " + e);
                }
                for (LockInfo li : ti.getLockedSynchronizers()) {
                    w.println("\t- holds synchronizer " + li);
                }
                w.println();
            }
        } catch (Exception e) {
            // On failure only this line is printed, and the success message is skipped.
            System.err.println("[watchdog] cannot write " + out + ": " + e);
            return;
        }
        System.err.println("[watchdog] game logic stalled for " + STALL_MS + " ms, thread dump written to " + out);
    }
}
