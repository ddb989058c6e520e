/*
 * Checks the command line two ways. Options.parse is called directly with every option, so each
 * field can be compared with the value given. A bad option goes to the real program through
 * ProgramRun, because parse ends the JVM there.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line: every option of --help reaches its field; a bad option ends the program with 2. */
class OptionsTest {

    @Test
    void everyHelpOptionSetsItsField() {
        Options o = Options.parse(new String[] {
            "--frames-dir", "fr", "--frame-every", "250", "--script", "s.txt", "--exit-after", "9000",
            "--scale", "3", "--fullscreen", "--width", "800", "--height", "450", "--view", "tight",
            "--midlet", "M", "--no-audio", "--jar", "g.jar", "--rebuild-game",
            "--render-view", "2d", "--view3d", "--render-mode", "classic", "--max-fps", "75",
            "--vsync", "off", "--overlay", "--perf-log", "stderr", "--hidden", "--window-frames",
            "--trace-ticks", "t.log", "--trace-fields", "--fixed-seed", "42", "--verify",
            "--dump-ticks", "100,200", "--dump-dir", "dd", "--frame-log", "fl.log", "--exit-after-ticks", "77",
            "--burst", "bd", "5", "--burst-after-tick", "12"});
        // The fields are compared as three lists in the same order as the options above, so a
        // failure shows which group differs.
        assertEquals(List.of("fr", 250L, "s.txt", 9000L, 3, true, 800, 450, "tight", "M", true, "g.jar", true),
                List.of(o.framesDir, o.frameEveryMs, o.script, o.exitAfterMs, o.scale, o.fullscreen, o.width,
                        o.height, o.view, o.midlet, o.noAudio, o.jar, o.rebuildGame));
        // --view3d after --render-view 2d wins.
        assertEquals(List.of("3d", "classic", 75, "off", true, "stderr", true, true),
                List.of(o.renderView, o.renderMode, o.maxFps, o.vsync, o.overlay, o.perfLog, o.hidden, o.windowFrames));
        // --trace-ticks implies --deterministic.
        assertEquals(List.of("t.log", true, true, "42", true, "100,200", "dd", "fl.log", 77L, "bd", 5, 12L),
                List.of(o.traceTicks, o.deterministic, o.traceFields, o.fixedSeed, o.verify, o.dumpTicks, o.dumpDir,
                        o.frameLog, o.exitAfterTicks, o.burstDir, o.burstCount, o.burstAfterTick));
        // A lone --deterministic shows the values parse leaves otherwise: -1 for scale and
        // exitAfterTicks, and noAudio false.
        Options d = Options.parse(new String[] {"--deterministic"});
        assertEquals(List.of(true, -1, -1L, false), List.of(d.deterministic, d.scale, d.exitAfterTicks, d.noAudio));
    }

    @Test
    void unknownOptionEndsTheProgramWithStatus2(@TempDir Path home) throws Exception {
        // parse calls System.exit, so the program runs in a JVM of its own; it ends before any window opens.
        ProgramRun r = ProgramRun.run(home, List.of(), "--no-audio", "--bogus");
        // r.out holds the program's printed text and doubles as the failure message.
        assertEquals(2, r.exit, r.out);
        assertTrue(r.out.contains("Unknown option: --bogus"), r.out);
    }
}
