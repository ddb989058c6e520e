/*
 * Runs the built game twice through ProgramRun in deterministic mode, with a fixed seed and the
 * same scripted input, once starting with `speed 1` and once with `speed 4`. It then compares what
 * both runs wrote: the per-tick trace, the per-field hashes, the canonical frame log, a dumped
 * frame and the verify report. The perf log of the speed-4 run shows that ticks were not run
 * faster. tracedRun gives each run its own home folder, and ticks keeps only lines for ticks below
 * 80, which both runs surely reached.
 */
package gothic3.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    /**
     * Input after the speed line: wait, tap FIRE, then hold RIGHT and DOWN for 12 ticks each.
     */
    static final String[] PLAY = {"waitticks 5", "tapticks FIRE", "waitticks 25", "press RIGHT", "waitticks 12",
        "release RIGHT", "press DOWN", "waitticks 12", "release DOWN"};

    static Path tracedRun(Path home, String first) throws Exception {
        Files.createDirectories(home);
        // The first script line is the speed command, and PLAY follows it unchanged.
        String[] lines = new String[PLAY.length + 1];
        lines[0] = first;
        System.arraycopy(PLAY, 0, lines, 1, PLAY.length);
        Path trace = home.resolve("trace.txt");
        // The run stops after 80 ticks, dumps frames at tick 40 into dump, and writes the trace,
        // the fields, the verify report, the frame log and the perf log under home.
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame()),
                "--deterministic", "--no-audio", "--trace-ticks", trace.toString(), "--exit-after-ticks", "80",
                "--fixed-seed", "7", "--trace-fields", "--verify", "--dump-ticks", "40", "--dump-dir",
                home.resolve("dump").toString(), "--frame-log", home.resolve("frames.txt").toString(),
                "--perf-log", home.resolve("perf.txt").toString(), "--script", ProgramRun.script(home, lines));
        assertEquals(0, r.exit, r.out);
        return home;
    }

    /** The lines of a file whose first word (after {@code kind}, when given) is a tick below 80, less the last word when {@code timed}. */
    static List<String> ticks(Path f, String kind, boolean timed) throws Exception {
        List<String> l = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            String[] t = line.split(" ");
            // When kind is given, a line must start with it, and the tick is then the second word.
            if (kind != null && !t[0].equals(kind)) continue;
            // "t=12" becomes "12". First words that are not numbers fail the next check and are
            // skipped.
            String tick = t[kind == null ? 0 : 1].replace("t=", "");
            // When timed, the last word is cut off, so only the words before it are compared
            // between runs.
            if (tick.matches("[0-9]+") && Long.parseLong(tick) < 80)
                l.add(timed ? line.substring(0, line.lastIndexOf(' ')) : line);
        }
        return l;
    }

    /** The same script twice gives the same traces and dumps, and `speed 4` neither speeds a deterministic run up nor changes it. */
    @Test
    void tracedRunsAgreeAndSpeedStaysOne(@TempDir Path home) throws Exception {
        Path a = tracedRun(home.resolve("a"), "speed 1");
        Path b = tracedRun(home.resolve("b"), "speed 4");
        // The trace, the per-field hashes, the canonical frames' log and the dumped frames agree; the
        // exit may come a tick or two after the 80th, so what follows it is not compared.
        List<String> ta = ticks(a.resolve("trace.txt"), null, false);
        // One line per tick 0..79.
        assertEquals(80, ta.size());
        // Each line holds tick, game state, state hash, frame hash and, on some ticks, an alpha-1
        // hash.
        for (String l : ta) assertTrue(l.matches("t=[0-9]+ gs=[0-9]+ s=[0-9a-f]+ f=[0-9a-f]+( a1=[0-9a-f]+)?"), l);
        assertEquals(ta, ticks(b.resolve("trace.txt"), null, false));
        List<String> fa = ticks(a.resolve("trace.txt.fields"), null, false);
        // The tick-0 hash of the game random equals that of a fresh SnapshotRandom seeded with 7,
        // the seed given by --fixed-seed.
        assertTrue(fa.contains("0 GameEngine.rnd " + Long.toHexString(StateHasher.hashValue(new SnapshotRandom(7)))));
        assertEquals(fa, ticks(b.resolve("trace.txt.fields"), null, false));
        List<String> ca = ticks(a.resolve("frames.txt"), "C", true);
        assertTrue(ca.size() > 30, "canonical frames logged: " + ca.size());
        assertEquals(ca, ticks(b.resolve("frames.txt"), "C", true));
        // Tick 40 was dumped both as an alpha-1 frame and as a canonical frame, and the canonical
        // PNGs of both runs are byte-identical.
        assertTrue(Files.isRegularFile(a.resolve("dump/alpha1_00040.png")));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(a.resolve("dump/canon_00040.png")),
                Files.readAllBytes(b.resolve("dump/canon_00040.png"))));
        // The verify report of each run must list no field changed between ticks.
        for (Path run : List.of(a, b)) assertTrue(Files.readString(run.resolve("trace.txt.verify"))
                .contains("game state fields changed by in-between frames (must be empty): none\n"));
        Matcher m = Pattern.compile("ticks=([0-9.]+)/s").matcher(Files.readString(b.resolve("perf.txt")));
        assertTrue(m.find(), "no perf lines");
        // At speed 1 a tick is 100 ms, so about 10 ticks/s. Speed 4 would give about 40, so every
        // sample below 15 shows the speed was ignored.
        do assertTrue(Double.parseDouble(m.group(1)) < 15, "ticks " + m.group(1) + "/s at speed 4");
        while (m.find());
    }
}
