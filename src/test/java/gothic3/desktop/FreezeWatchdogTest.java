/*
 * Checks the freeze watchdog on its own: it records one completed tick, starts the watchdog, and
 * polls the config directory for up to 15 seconds for a file whose name starts with freeze-. The
 * report must begin with the no-progress line for 5000 ms with one tick counted, and must hold a
 * thread dump that includes the watchdog's own thread.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.platform.RenderConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The freeze watchdog reports ticks that stop while the game is not paused. No program run offers a way to
 * stall the game's ticks, so the watchdog runs here on its own, after one tick.
 */
class FreezeWatchdogTest {

    @Test
    void stalledTicksWriteAThreadDumpToTheConfigDir() throws Exception {
        File dir = Config.configDir();
        File[] old = dir.listFiles((d, n) -> n.startsWith("freeze-"));
        // Old reports are removed first, so the single report found later must come from this run.
        if (old != null) for (File f : old) f.delete();
        RenderConfig.tickDone(0);
        FreezeWatchdog.start();
        File[] found = null;
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            found = dir.listFiles((d, n) -> n.startsWith("freeze-"));
            if (found != null && found.length > 0) break;
        }
        assertTrue(found != null && found.length == 1, "no freeze report in " + dir);
        Thread.sleep(500);                                         // let the dump finish
        String report = Files.readString(found[0].toPath());
        assertTrue(report.startsWith("Game logic made no progress for 5000 ms (ticks completed: 1)"), report);
        assertTrue(report.contains("\"freeze-watchdog\" RUNNABLE"), report);
    }
}
