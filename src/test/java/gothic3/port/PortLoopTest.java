/*
 * Runs PortLoop against a proxy bridge that logs the start of each updateState call and stalls
 * once, then measures the gaps between tick starts. The stalled tick takes 650 ms, and the loop
 * then runs a short burst back to back. After that it drops the rest of the backlog and keeps the
 * 100 ms schedule from there. running() turns false after ten ticks, which ends the loop.
 */
package gothic3.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.platform.RenderConfig;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Tick pacing: after a stall the loop catches up at most MAX_CATCHUP ticks, then restarts its schedule. */
class PortLoopTest {

    /**
     * Written on the loop thread and read by the test after join.
     */
    private static final List<Long> TICK_STARTS = new CopyOnWriteArrayList<>();

    /** PortLoop keeps the first bridge it sees, so the test JVM has this one: 10 ticks, tick 3 stalls 650 ms. */
    static final GameBridge FAKE = (GameBridge) Proxy.newProxyInstance(GameBridge.class.getClassLoader(),
            new Class<?>[] {GameBridge.class}, (p, m, a) -> {
                // Only running and updateState matter to the loop. hashCode and equals are
                // answered so the proxy behaves as a plain object.
                switch (m.getName()) {
                    // True until updateState has been called ten times.
                    case "running": return TICK_STARTS.size() < 10;
                    case "updateState":
                        TICK_STARTS.add(System.nanoTime());
                        // The fourth call is tick 3, and it sleeps 650 ms, six and a half periods
                        // at 100 ms.
                        if (TICK_STARTS.size() == 4) Thread.sleep(650);
                        return null;
                    case "hashCode": return 0;
                    case "equals": return p == a[0];
                    default:
                        Class<?> r = m.getReturnType();
                        // Every other bridge method answers false, 0 or null.
                        return r == boolean.class ? false : r == int.class ? 0 : null;
                }
            });

    @Test
    void afterAStallAtMostThreeTicksRunBackToBackThenTheScheduleRestarts() throws Exception {
        GameHooks.register(FAKE);
        // The gaps below assume speed 1, which RenderConfigTest leaves set.
        assertEquals(1, RenderConfig.speed());
        long ticksBefore = RenderConfig.ticks();
        Thread loop = new Thread(PortLoop::run, "port-loop");
        loop.start();
        loop.join(10_000);
        assertFalse(loop.isAlive(), "run() ends when running() turns false");
        // The tick counter is global, so only ticks since the start of this test are counted.
        assertEquals(10, RenderConfig.ticks() - ticksBefore);

        long[] gapMs = new long[9];
        // gapMs[i] is the time in ms from the start of tick i to the start of tick i+1.
        for (int i = 0; i < 9; i++) gapMs[i] = (TICK_STARTS.get(i + 1) - TICK_STARTS.get(i)) / 1_000_000;
        String gaps = Arrays.toString(gapMs);
        assertTrue(gapMs[3] >= 640, "the stall in tick 3: " + gaps);
        assertTrue(gapMs[4] < 50, "ticks 4 and 5 catch up at once: " + gaps);
        // The backlog left after tick 5 is dropped: tick 6 waits a full tick, and ticks 6..9 keep 100 ms from tick 5.
        long from5 = (TICK_STARTS.get(9) - TICK_STARTS.get(5)) / 1_000_000;
        // Tick 6 waits nearly a full period (at least 70 ms), and ticks 5 to 9 span four periods,
        // 400 ms, accepted from 360 to 480.
        assertTrue(gapMs[5] >= 70 && from5 >= 360 && from5 < 480, "the schedule starts over: " + gaps);
    }
}
