package gothic3.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deterministic, traced runs of the built game through the program. */
class DeterminismTest {

    static final String[] PLAY = {"waitticks 5", "tapticks FIRE", "waitticks 25", "press RIGHT", "waitticks 12",
        "release RIGHT", "press DOWN", "waitticks 12", "release DOWN"};

    static Path tracedRun(Path home, String first) throws Exception {
        Files.createDirectories(home);
        String[] lines = new String[PLAY.length + 1];
        lines[0] = first;
        System.arraycopy(PLAY, 0, lines, 1, PLAY.length);
        Path trace = home.resolve("trace.txt");
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame()),
                "--deterministic", "--no-audio", "--trace-ticks", trace.toString(), "--exit-after-ticks", "80",
                "--perf-log", home.resolve("perf.txt").toString(), "--script", ProgramRun.script(home, lines));
        assertEquals(0, r.exit, r.out);
        return home;
    }

    /** The same script twice gives the same trace, and `speed 4` neither speeds a deterministic run up nor changes it. */
    @Test
    void tracedRunsAgreeAndSpeedStaysOne(@TempDir Path home) throws Exception {
        Path a = tracedRun(home.resolve("a"), "speed 1");
        Path b = tracedRun(home.resolve("b"), "speed 4");
        List<String> ta = Files.readAllLines(a.resolve("trace.txt"));
        assertTrue(ta.size() >= 80, "trace lines: " + ta.size());
        List<String> tb = Files.readAllLines(b.resolve("trace.txt"));
        for (int i = 0; i < Math.min(ta.size(), tb.size()); i++) assertEquals(ta.get(i), tb.get(i));
        assertEquals(ta.size(), tb.size());
        Matcher m = Pattern.compile("ticks=([0-9.]+)/s").matcher(Files.readString(b.resolve("perf.txt")));
        assertTrue(m.find(), "no perf lines");
        do assertTrue(Double.parseDouble(m.group(1)) < 15, "ticks " + m.group(1) + "/s at speed 4");
        while (m.find());
        assertFalse(ta.get(ta.size() - 1).isEmpty());
    }
}
