/*
 * Tests RenderConfig's global game speed and game clock. setSpeed clamps to 1..16, and gameMillis
 * advances at speed times wall time without jumping when the speed changes. Pausing freezes
 * gameMillis while pauseOffsetMs adds up the paused wall time. Both tests change static state and
 * put back speed 1 or unpaused in finally, because other tests in the same JVM expect speed 1.
 */
package gothic3.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Game speed and the game clock (F8 fast forward, pause). The test JVM runs without g3.deterministic. */
class RenderConfigTest {

    @Test
    void speedIsClampedAndTheGameClockRunsOnWithoutAJump() throws Exception {
        try {
            // 99 is clamped down to 16 and -2 up to 1.
            RenderConfig.setSpeed(99);
            assertEquals(16, RenderConfig.speed());
            RenderConfig.setSpeed(-2);
            assertEquals(1, RenderConfig.speed());

            long before = RenderConfig.gameMillis();
            RenderConfig.setSpeed(4);
            long at = RenderConfig.gameMillis(), wall = System.currentTimeMillis();
            // The switch may only cost the time between the two reads, well under 50 ms.
            assertTrue(at - before >= 0 && at - before < 50, "no jump on the switch to 4: " + (at - before));
            Thread.sleep(200);
            long ran = RenderConfig.gameMillis() - at, wallRan = System.currentTimeMillis() - wall;
            // At speed 4 the game clock runs four times faster. With 203 wall ms, for example, ran
            // must lie within 40 of 812.
            assertTrue(Math.abs(ran - 4 * wallRan) <= 40, ran + " game ms in " + wallRan + " wall ms");
            before = RenderConfig.gameMillis();
            RenderConfig.setSpeed(1);
            at = RenderConfig.gameMillis();
            assertTrue(at - before >= 0 && at - before < 50, "no jump on the switch back to 1: " + (at - before));
        } finally {
            RenderConfig.setSpeed(1);
        }
    }

    @Test
    void pausedTimeIsLeftOutOfTheGameClock() throws Exception {
        long offset = RenderConfig.pauseOffsetMs();
        long before;
        try {
            RenderConfig.setPaused(true);
            before = RenderConfig.gameMillis();
            Thread.sleep(200);
            // A second pause while paused must keep the first start time, or pauseOffsetMs would
            // lose the first 200 ms.
            RenderConfig.setPaused(true);   // again: the pause does not start over
            Thread.sleep(100);
            assertTrue(RenderConfig.gameMillis() - before < 10, "frozen while paused");
        } finally {
            RenderConfig.setPaused(false);
        }
        long paused = RenderConfig.pauseOffsetMs() - offset;
        // 200 + 100 ms were slept while paused, so the offset grows by 300 to 400.
        assertTrue(paused >= 300 && paused < 400, "pause counted: " + paused);
        Thread.sleep(100);
        // before was read just as the pause began, so only the roughly 100 ms after unpausing
        // counts here, hence 90 to 180.
        long ran = RenderConfig.gameMillis() - before;
        assertTrue(ran >= 90 && ran < 180, "only the unpaused time counts: " + ran);
    }
}
