/*
 * Measures frame times. run arms a recording of a given number of frames and blocks its caller. A
 * frame loop calls begin and end around each frame until the buffer is full. end then sorts the
 * samples, prints the stats to stderr and releases the waiting caller. All state is static and
 * shared between the two threads under the class lock; active is volatile so the frame loop can
 * poll it without locking.
 */
package gothic3.desktop;

/**
 * Frame-time benchmark: records a number of frames and prints avg/p50/p95/max and fps to stderr.
 */
public final class Bench {

    public static final int BATCH = 6;

    private static volatile boolean active;
    private static long[] t;
    private static int n;
    private static int want;
    private static String label = "";

    private static java.util.concurrent.CountDownLatch done;

    private Bench() {}

    public static void run(int frames, String name) throws InterruptedException {
        // The latch is created before the lock is taken and awaited after it is released, so end
        // can take the lock and count it down while this thread waits.
        var d = new java.util.concurrent.CountDownLatch(1);
        synchronized (Bench.class) {
            t = new long[frames];
            n = 0;
            want = frames;
            label = name;
            done = d;
            active = true;
        }
        d.await();
    }

    public static boolean active() {
        return active;
    }

    public static long begin() {
        return System.nanoTime();
    }

    /** @param record whether this frame counts toward the measurement */
    public static void end(long t0, boolean record) {
        long dt = System.nanoTime() - t0;
        synchronized (Bench.class) {
            // Frames passed with record false, or arriving when no run is armed, are timed but
            // dropped.
            if (!active || !record) return;
            t[n++] = dt;
            if (n < want) return;
            active = false;
            long[] s = t.clone();
            java.util.Arrays.sort(s);
            double sum = 0;
            for (long v : s) sum += v;
            double avg = sum / want / 1e6;
            // Nearest-rank percentiles on the sorted copy. For 100 frames, p95 is s[95] and p50 is
            // s[50]. For 10 frames, index 9 is clamped to 9 and so equals the maximum.
            double p95 = s[Math.min(want - 1, (int) (want * 0.95))] / 1e6;
            double p50 = s[want / 2] / 1e6;
            System.err.println(String.format(java.util.Locale.ROOT,
                    "[bench] %s frames=%d avg_ms=%.3f p50_ms=%.3f p95_ms=%.3f max_ms=%.3f fps=%.0f", label, want, avg, p50, p95, s[want - 1] / 1e6, 1000.0 / avg));
            done.countDown();
        }
    }
}
