/*
 * Runs the program end to end with the built game and checks each job from its files and output.
 * Three named runs (classic, fullscreen and script) are made lazily through run. run caches each
 * run's home and output in static maps, so tests that share a run pay for it once, whatever order
 * JUnit picks. runIn does the launch itself and also serves a one-off settings run with a prepared
 * config. The other static helpers read PNGs, count matching pixels, and parse perf lines and the
 * frame log.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's jobs run as users run them: the built game in a dev run, one test per job. The few
 * program runs are shared between the tests (each run shows several jobs) and made once.
 */
class ProgramJobsTest {

    /**
     * Static, so one temp directory serves every test method and the cached run homes stay in
     * place between them.
     */
    @TempDir static Path tmp;
    /**
     * Maps a run's name to its home; a null value marks a run that was started and did not finish
     * with status 0.
     */
    private static final Map<String, Path> RUNS = new HashMap<>();
    /**
     * Maps a run's name to its ProgramRun result, for tests that check printed output.
     */
    private static final Map<String, ProgramRun> OUT = new HashMap<>();

    /** Runs the built game once per name in its own home (home/f: frames dir, home/perf.txt: perf log). */
    static synchronized Path run(String name, List<String> jvm, List<String> script, String... args) throws Exception {
        if (!RUNS.containsKey(name)) {
            // With null stored first, a launch that throws stays recorded, and requireNonNull
            // below fails every later caller at once instead of launching again.
            RUNS.put(name, null);                                  // a failed run is not made again
            runIn(Files.createDirectories(tmp.resolve(name)), name, jvm, script, args);
        }
        return java.util.Objects.requireNonNull(RUNS.get(name), "the " + name + " run failed");
    }

    static Path runIn(Path home, String name, List<String> jvm, List<String> script, String... args) throws Exception {
        List<String> j = new ArrayList<>(jvm);
        // The game classpath is added after the caller's JVM options, so every run here uses the
        // built game.
        j.add("-Dg3.game.classpath=" + ProgramRun.builtGame());
        // The frames dir, perf log and script all live in this run's home, and the caller's args
        // follow them.
        List<String> a = new ArrayList<>(List.of("--no-audio", "--frames-dir", home.resolve("f").toString(),
                "--perf-log", home.resolve("perf.txt").toString(),
                "--script", ProgramRun.script(home, script.toArray(new String[0]))));
        a.addAll(List.of(args));
        ProgramRun r = ProgramRun.run(home, j, a.toArray(new String[0]));
        // A nonzero exit throws here, before RUNS gets the home, so the name keeps its null.
        assertEquals(0, r.exit, r.out);
        RUNS.put(name, home);
        OUT.put(name, r);
        return home;
    }

    /** Options run A: windowed, scaled, classic mode, overlay, hidden; ends by --exit-after. */
    static Path classicRun() throws Exception {
        // --frame-every 100000 is longer than the 12000 ms the run lasts.
        return run("classic", List.of(), List.of("waitticks 20", "shot s", "wshot w"),
                "--width", "320", "--height", "200", "--scale", "2", "--render-mode", "classic",
                "--overlay", "--hidden", "--frame-every", "100000", "--exit-after", "12000");
    }

    /** Options run B and the window keys: fullscreen, classic view, interpolated, frame cap; ends by --exit-after-ticks. */
    static Path fullscreenRun() throws Exception {
        // The script walks the window keys in order. F11 leaves fullscreen and window.scale 2
        // resizes the window. F3 turns the status lines on, then off. F8 turns fast forward on for
        // 90 ticks, then off. --exit-after-ticks ends the run at tick 170.
        return run("fullscreen", List.of(), List.of("waitticks 5", "tapticks FIRE", "waitticks 20", "wshot full",
                "opt key F11", "waitticks 5", "wshot windowed", "opt set window.scale 2", "waitticks 5", "wshot scaled",
                "opt key F3", "waitticks 3", "wshot hud", "opt key F3", "opt key F8", "waitticks 90", "wshot ff",
                "opt key F8", "waitticks 30"),
                "--view", "classic", "--fullscreen", "--scale", "1", "--render-mode", "interpolated", "--max-fps", "20",
                "--vsync", "off", "--frame-every", "100000", "--exit-after-ticks", "170");
    }

    /** Every script command, the captures and the 3D dumps; ended by `exit` in a `repl` file (or after 600 ticks). */
    static Path scriptRun() throws Exception {
        Path home = Files.createDirectories(tmp.resolve("script"));
        Path repl = home.resolve("repl.txt");
        // The repl file is written before the run, so the script's last line can read it; its exit
        // is meant to end the run before tick 600.
        Files.write(repl, List.of("warp 3 5 5", "waitticks 30", "shot snow", "opt get render.mode", "exit"));
        String d = "-Dg3.render3d.";
        // Each property turns on a 3D dump into its own directory under home, or a log line that
        // the diagnostics test looks for.
        return run("script", List.of("-Dg3.debug=true", d + "dump=" + home.resolve("tiles"),
                d + "structdump=" + home.resolve("struct"), d + "propdump=" + home.resolve("props"),
                d + "occlog=1", d + "fpslog=1", d + "lightlog=true"),
                List.of("waitticks 5", "tapticks FIRE", "waitticks 20", "objstate 0 1", "press UP", "waitticks 16",
                        "release UP", "waitticks 15", "press RIGHT", "waitticks 8", "release RIGHT", "tap LEFT 250",
                        "wait 400", "shot moved", "wshot wmoved", "frobnicate 7", "speed 4", "waitticks 100", "speed 1",
                        "view 3d", "wait 2500", "reload3d", "bench 70 b", "ed open", "ed info", "ed close", "view 2d",
                        "repl " + repl),
                "--width", "320", "--height", "240", "--scale", "1", "--frame-every", "700", "--window-frames",
                "--burst", home.resolve("burst").toString(), "3", "--burst-after-tick", "30",
                "--frame-log", home.resolve("frames.txt").toString(), "--exit-after-ticks", "600");
    }

    static BufferedImage png(Path home, String name) throws Exception {
        // Reads home/f/<name>.png and fails with the path if the file is missing, before ImageIO
        // is asked to read it.
        File f = home.resolve("f/" + name + ".png").toFile();
        assertTrue(f.isFile(), "no " + f);
        return ImageIO.read(f);
    }

    static void assertSize(BufferedImage im, int w, int h) {
        // Compares one WxH string, so a failure shows both sizes together.
        assertEquals(w + "x" + h, im.getWidth() + "x" + im.getHeight());
    }

    /** Pixels in the rectangle for which {@code test} holds on (r, g, b). */
    static int count(BufferedImage im, int x0, int y0, int x1, int y1, java.util.function.IntPredicate test) {
        int n = 0;
        // The rectangle is clipped to the image, so callers may pass bounds past its edges; x1 and
        // y1 are exclusive, and the alpha byte is masked off before test.
        for (int y = Math.max(0, y0); y < Math.min(im.getHeight(), y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(im.getWidth(), x1); x++)
                if (test.test(im.getRGB(x, y) & 0xFFFFFF)) n++;
        return n;
    }

    /**
     * Matches one exact RGB value; count has already stripped the alpha.
     */
    static final java.util.function.IntPredicate HUD_YELLOW = c -> c == 0xFFFF66;

    /** The perf lines: mode, presented/s and ticks/s. */
    static List<String[]> perf(Path home) throws Exception {
        // For each [perf] line, group 1 is the mode, group 2 presented frames per second and group
        // 3 ticks per second; find skips lines of any other shape.
        Matcher m = Pattern.compile("\\[perf] mode=(classic|interpolated) presented=([0-9.]+)/s uploaded=[0-9.]+/s "
                + "game-frames=[0-9.]+/s ticks=([0-9.]+)/s frame=[0-9.]+ms tick=[0-9.]+ms")
                .matcher(Files.readString(home.resolve("perf.txt")));
        List<String[]> l = new ArrayList<>();
        while (m.find()) l.add(new String[] {m.group(1), m.group(2), m.group(3)});
        assertTrue(l.size() >= 1, "no perf lines");
        return l;
    }

    static boolean anyTicks(List<String[]> perf, double lo, double hi) {
        // True if any perf line's ticks per second lies in the closed range lo to hi; for example,
        // 10.2 passes for 8 to 12.5.
        return perf.stream().mapToDouble(p -> Double.parseDouble(p[2])).anyMatch(t -> t >= lo && t <= hi);
    }

    static Properties props(Path f) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f)) { p.load(r); }
        return p;
    }

    @Test
    void commandLineOptionsTakeEffect() throws Exception {
        // This run gets no game classpath; status 2 comes from option parsing.
        ProgramRun bad = ProgramRun.run(Files.createDirectories(tmp.resolve("bad")), List.of(), "--bogus");
        assertEquals(2, bad.exit, bad.out);
        assertTrue(bad.out.contains("Unknown option: --bogus"), bad.out);

        // --width/--height give the frame, --scale the window, --overlay the status lines; --exit-after ends it.
        Path a = classicRun();
        // shot writes the game frame at --width by --height, while wshot captures the window at
        // --scale 2, giving 640x400.
        assertSize(png(a, "shot_s"), 320, 200);
        BufferedImage w = png(a, "shot_w");
        assertSize(w, 640, 400);
        // More than 50 status-coloured pixels in the top 50 rows show that --overlay drew the
        // status lines.
        assertTrue(count(w, 0, 0, 640, 50, HUD_YELLOW) > 50, "no status lines");
        // No script line asks for shot_final, so the program writes it without being told to.
        assertTrue(Files.isRegularFile(a.resolve("f/shot_final.png")));
        assertTrue(perf(a).stream().allMatch(p -> p[0].equals("classic")));

        // --view sets the frame, --fullscreen the window; --max-fps caps the frames shown once --vsync is off.
        Path b = fullscreenRun();
        // --view classic gives a 240x320 frame, and the full-screen window must be larger than
        // that frame at scale 2.
        assertSize(png(b, "shot_final"), 240, 320);
        BufferedImage full = png(b, "shot_full");
        assertTrue(full.getWidth() > 480 && full.getHeight() > 640, full.getWidth() + "x" + full.getHeight());
        // This run has no --overlay, so the top rows hold no status colour.
        assertEquals(0, count(full, 0, 0, full.getWidth(), 50, HUD_YELLOW));
        List<String[]> pb = perf(b);
        assertTrue(pb.stream().allMatch(p -> p[0].equals("interpolated")));
        assertTrue(pb.stream().allMatch(p -> Double.parseDouble(p[1]) <= 25), "frames shown above the cap of 20");
    }

    @Test
    void settingsFileHasEveryDefaultKeepsSavedValuesAndMigratesKeys() throws Exception {
        // A fresh config dir gets every default.
        Path cfg = classicRun().resolve("config/gothic3-pc/config.properties");
        Properties fresh = props(cfg);
        // DEFAULTS is private in Config, so it is read by reflection; each entry is a key and
        // value pair.
        java.lang.reflect.Field df = Config.class.getDeclaredField("DEFAULTS");
        df.setAccessible(true);
        String[][] defaults = (String[][]) df.get(null);
        for (String[] kv : defaults) assertEquals(kv[1], fresh.getProperty(kv[0]), kv[0]);
        // Equal sizes rule out keys in the file that have no default.
        assertEquals(defaults.length, fresh.size());

        // Saved values win at the next start; a layout-2 file gets the original key defaults back, less
        // the keys bound elsewhere; the options overlay saves what it sets.
        Path home = tmp.resolve("settings");
        Path saved = home.resolve("config/gothic3-pc/config.properties");
        Files.createDirectories(saved.getParent());
        // The edits set the tight screen preset, scale 1 and classic mode, and mark the file as
        // key layout 2 with E bound to both FIRE and NUM1.
        Map<String, String> edit = Map.of("screen.preset", "tight", "window.scale", "1", "render.mode", "classic",
                "keys.layout", "2", "key.FIRE", "E, SPACE, ENTER, NUMPAD_ENTER",
                "key.SOFT_RIGHT", "ESCAPE, BACKSPACE, F2", "key.NUM1", "E");
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(cfg)) {
            // Lines are matched on the text before the first '=', and lines whose key is not
            // edited are copied unchanged.
            String k = l.split("=")[0].trim();
            lines.add(edit.containsKey(k) ? k + " = " + edit.get(k) : l);
        }
        Files.write(saved, lines);
        runIn(home, "settings", List.of(), List.of("waitticks 10", "shot s", "opt bound ENTER", "opt bound E",
                "opt set render.maxFps 30", "waitticks 5", "exit"));
        String out = OUT.get("settings").out;
        // A 480x270 frame shows that the saved tight preset won at start.
        assertSize(png(home, "shot_s"), 480, 270);
        assertTrue(perf(home).stream().allMatch(p -> p[0].equals("classic")));
        // opt bound prints the MIDP key a desktop key drives: ENTER still reaches FIRE, and E
        // reaches NUM1.
        assertTrue(out.contains("[options] ENTER -> midp " + MidpKey.parse("FIRE")), out);
        assertTrue(out.contains("[options] E -> midp " + MidpKey.parse("NUM1")), out);
        Properties after = props(saved);
        // The layout now reads 3; E has left FIRE because NUM1 keeps it, and FIRE and SOFT_RIGHT
        // are rewritten with the lists below.
        assertEquals("3", after.getProperty("keys.layout"));
        assertEquals("ENTER, SPACE, NUMPAD_ENTER", after.getProperty("key.FIRE"));
        assertEquals("F2, ESCAPE, BACKSPACE", after.getProperty("key.SOFT_RIGHT"));
        assertEquals("E", after.getProperty("key.NUM1"));
        // render.maxFps was set through the overlay during the run and was saved with the rest.
        assertEquals("30", after.getProperty("render.maxFps"));
    }

    /** Every frame pixel is an s x s block (s the largest whole scale that fits), centred, with black around. */
    static void assertWholeScaled(BufferedImage im, int fw, int fh) {
        // s is the largest whole scale that fits both ways, and ox and oy centre the picture. For
        // example, a 1920x1080 screen and a 240x320 frame give s = min(8, 3) = 3, a 720x960
        // picture and offsets of 600 and 60.
        int w = im.getWidth(), h = im.getHeight(), s = Math.min(w / fw, h / fh);
        int ox = (w - fw * s) / 2, oy = (h - fh * s) / 2;
        assertTrue(s >= 1, w + "x" + h);
        // The non-black pixels of the whole image, less those inside the picture, must be zero, so
        // the border is pure black.
        assertEquals(0, count(im, 0, 0, w, h, c -> c != 0) - count(im, ox, oy, ox + fw * s, oy + fh * s, c -> c != 0),
                "pixels outside the centred picture");
        int off = 0;
        for (int y = oy; y < oy + fh * s; y++)
            for (int x = ox; x < ox + fw * s; x++)
                if (im.getRGB(x - (x - ox) % s, y - (y - oy) % s) != im.getRGB(x, y)) off++;
        assertEquals(0, off, "pixels unlike their block at scale " + s);
    }

    @Test
    void windowScalesByWholeStepsTogglesFullscreenFastForwardAndStatusAndTicksTenPerSecond() throws Exception {
        Path b = fullscreenRun();
        assertWholeScaled(png(b, "shot_full"), 240, 320);
        assertSize(png(b, "shot_windowed"), 240, 320);             // F11 back to the window at scale 1
        BufferedImage scaled = png(b, "shot_scaled");             // the window resized by the scale setting
        assertSize(scaled, 480, 640);
        assertWholeScaled(scaled, 240, 320);
        assertTrue(count(png(b, "shot_hud"), 0, 0, 480, 50, HUD_YELLOW) > 50, "F3 shows no status lines");
        // Gold means red above blue by more than 40, looked for in the top-right 80x24 of the
        // 480-wide window.
        java.util.function.IntPredicate gold = c -> (c >> 16 & 255) > (c & 255) + 40;
        assertTrue(count(png(b, "shot_ff"), 400, 0, 480, 24, gold) > 10, "F8 shows no speed indicator");
        // The scaled shot was taken before F8, so gold there would not come from fast forward.
        assertEquals(0, count(scaled, 400, 0, 480, 24, gold));
        List<String[]> pb = perf(b);
        // Ticks per second near 10 in some second show the normal rate; 20 to 40 shows that F8
        // sped the game up.
        assertTrue(anyTicks(pb, 8, 12.5), "interpolated mode: no second at 10 ticks");
        assertTrue(anyTicks(pb, 20, 40), "F8: no second above 20 ticks");
        List<String[]> pa = perf(classicRun());
        // Classic mode must reach about 10 ticks per second and never exceed 13.
        assertTrue(anyTicks(pa, 8, 12.5) && !anyTicks(pa, 13, 1000), "classic mode ticks: " + pa.size());
    }

    /** Canonical-frame player positions (pixels) from the frame log, in order. */
    static List<String> positions(Path home) throws Exception {
        List<String> l = new ArrayList<>();
        for (String line : Files.readAllLines(home.resolve("frames.txt"))) {
            String[] t = line.split(" ");
            // Frame-log lines starting with C carry the player position in fields 5 and 6; a
            // position equal to the last entry is skipped, so each run of equal positions appears
            // once.
            if (t[0].equals("C") && (l.isEmpty() || !l.get(l.size() - 1).equals(t[5] + "," + t[6]))) l.add(t[5] + "," + t[6]);
        }
        return l;
    }

    @Test
    void everyScriptCommandDoesWhatItSays() throws Exception {
        Path s = scriptRun();
        String out = OUT.get("script").out;
        // tapticks FIRE started a game at the village (9,10); objstate opened the cottage door, so UP walked
        // through it into the cottage (10,12); RIGHT (press/release) went 2 tiles, tap LEFT 1 back; warp
        // (from the repl file) took the player to the snowfield (5,5).
        List<String> p = positions(s);
        // Positions are tile coordinates times 16: village (9,10) is 144,160, cottage (10,12) is
        // 160,192, two tiles right is 192,192, one back is 176,192, and snowfield (5,5) is 80,80.
        int village = p.indexOf("144,160"), cottage = p.indexOf("160,192"), right = p.indexOf("192,192");
        assertTrue(village >= 0 && village < cottage && cottage < right && p.lastIndexOf("176,192") > right
                && p.indexOf("80,80") > right, "player positions " + p);
        assertSize(png(s, "shot_moved"), 320, 240);
        assertSize(png(s, "shot_wmoved"), 320, 240);
        BufferedImage snow = png(s, "shot_snow");                 // after `view 2d`, the world drawn in 2D
        // Snow is counted as pixels with blue and green both above 200 below the top 40 rows; more
        // than 20000 of those 64000 pixels must qualify.
        assertTrue(count(snow, 0, 40, 320, 240, c -> (c & 255) > 200 && (c >> 8 & 255) > 200) > 20000, "no snow");
        // An unknown command is reported with its script line number, and the later commands still
        // run.
        assertTrue(out.contains("[script] line 16: unknown command: frobnicate 7"), out);
        List<String> log = Files.readAllLines(s.resolve("frames.txt"));
        // The last frame-log line's second field must be under 590, short of --exit-after-ticks
        // 600, so the repl's exit ended the run.
        assertTrue(Long.parseLong(log.get(log.size() - 1).split(" ")[1]) < 590, "not ended by the script's exit");
        assertTrue(anyTicks(perf(s), 20, 45), "speed 4: no second above 20 ticks");
        for (String said : new String[] {"[render3d] built map", "[render3d] reloaded tile table",
                "[bench] b frames=70 ", "[tile-editor] info: open=true", "[options] render.mode = interpolated"})
            assertTrue(out.contains(said), said + " missing:\n" + out);
    }

    @Test
    void capturesWriteTheirPictures() throws Exception {
        Path s = scriptRun();
        // --frame-every 700 writes frame_ files into f, and --window-frames writes window captures
        // into f/window; at least five of each must exist.
        File[] frames = s.resolve("f").toFile().listFiles((d, n) -> n.startsWith("frame_"));
        File[] window = s.resolve("f/window").toFile().listFiles();
        assertTrue(frames.length >= 5 && window.length >= 5, frames.length + " frames, " + window.length + " window frames");
        assertSize(ImageIO.read(frames[0]), 320, 240);
        assertSize(ImageIO.read(window[0]), 320, 240);
        for (File f : window) {                                   // opaque, as the window shows them
            BufferedImage w = ImageIO.read(f);
            int seeThrough = 0;
            for (int y = 0; y < w.getHeight(); y++)
                for (int x = 0; x < w.getWidth(); x++) if (w.getRGB(x, y) >>> 24 != 0xFF) seeThrough++;
            assertEquals(0, seeThrough, f.getName());
        }
        List<String> csv = Files.readAllLines(s.resolve("burst/burst.csv"));
        // burst.csv has a header and one row per burst frame; --burst asks for 3, so there are 4
        // lines.
        assertEquals(List.of("frame,serial,ms,ticks"), csv.subList(0, 1));
        assertEquals(4, csv.size());
        for (int i = 0; i < 3; i++) {
            // The fourth column, ticks, must be at least 30, in line with --burst-after-tick 30.
            assertTrue(Long.parseLong(csv.get(i + 1).split(",")[3]) >= 30, csv.get(i + 1));
            assertSize(ImageIO.read(s.resolve("burst/burst_000" + i + ".png").toFile()), 320, 240);
        }
    }

    @Test
    void diagnosticsPerfLinesAndRender3dDumps() throws Exception {
        Path s = scriptRun();
        String out = OUT.get("script").out;
        assertTrue(perf(s).size() >= 8);
        // Each pair names a dump directory and a text that one of its file names must contain; the
        // directories come from the render3d properties in scriptRun.
        for (String[] dump : new String[][] {{"tiles", "tiles_map"}, {"tiles", "sheet_ts"}, {"struct", "atlas_map"},
                {"struct", "grid_map"}, {"props", ".png"}}) {
            String[] names = s.resolve(dump[0]).toFile().list();
            assertTrue(names != null && java.util.Arrays.stream(names).anyMatch(n -> n.contains(dump[1])),
                    dump[0] + ": " + java.util.Arrays.toString(names));
        }
        // occlog, fpslog and lightlog each switch on the log line with one of these prefixes.
        for (String log : new String[] {"[occ] amt ", "[fps] ", "[lights] "}) assertTrue(out.contains(log), log + " missing");
    }

    /** The launcher destroys the running MIDlet once when the program ends: by `exit` in a script, --exit-after
     *  or --exit-after-ticks. */
    @Test
    void programEndRunsTheGamesDestroyAppOnce() throws Exception {
        // All three runs are made first; any run an earlier test already made comes from the
        // cache.
        scriptRun();
        classicRun();
        fullscreenRun();
        for (String run : new String[] {"script", "classic", "fullscreen"})
            assertEquals(1, OUT.get(run).out.split("\\[game] destroyApp", -1).length - 1, run + ":\n" + OUT.get(run).out);
    }
}
