/*
 * Plays a line-based text script of input, timing, rendering and debug commands, reading the whole
 * file once at construction. run executes the lines in order, sending key presses to the shared
 * InputState, screenshots to the FrameDumper, and view, speed and warp requests to RenderConfig;
 * it blocks in sleeps and tick waits until the script ends. The hooks for 3D reload, editor and
 * option commands must be attached with the chained setters before run. A repl command keeps
 * polling a file and runs each newly appended batch through a fresh runner with the same hooks.
 */
package gothic3.desktop;

import gothic3.platform.RenderConfig;
import gothic3.port.GameHooks;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ScriptRunner implements Runnable {

    private final List<String> lines;
    private final InputState input;
    private final FrameDumper dumper;
    private final Runnable exit;
    /**
     * The hooks default to no-ops, so "reload3d", "ed" and "opt" lines do nothing unless the
     * matching setter was called.
     */
    private Runnable reload3d = () -> {};
    private Consumer<String> editor = l -> {};
    private Consumer<String> options = l -> {};
    /**
     * The tick from which tick offsets count: zero for a runner built directly, the current tick
     * for a repl batch.
     */
    private long startCursor;

    public ScriptRunner(File f, InputState input, FrameDumper dumper, Runnable exit) throws Exception {
        this.lines   = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        this.input   = input;
        this.dumper  = dumper;
        this.exit    = exit;
    }

    public ScriptRunner reload3d(Runnable r) { this.reload3d = r; return this; }
    public ScriptRunner editor(Consumer<String> c) { this.editor = c; return this; }
    public ScriptRunner options(Consumer<String> c) { this.options = c; return this; }

    @Override
    public void run() {
        int n = 0;
        // The cursor accumulates every offset, so the targets are absolute: starting from 0,
        // "waitticks 10" waits for tick 10, and a following tapticks with hold 2 and gap 1
        // releases at tick 12 and waits until tick 13.
        long cursor = startCursor;
        try {
            for (String raw : lines) {
                n++;
                String line = raw.trim();
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash).trim();
                if (line.isEmpty()) continue;
                String[] t = line.split("\\s+");
                switch (t[0].toLowerCase()) {
                    case "wait":
                        Thread.sleep(Long.parseLong(t[1]));
                        break;
                    case "press":
                        input.press("script", MidpKey.parse(t[1]));
                        break;
                    case "release":
                        input.release("script", MidpKey.parse(t[1]));
                        break;
                    case "tap": {
                        int code = MidpKey.parse(t[1]);
                        // The wall-clock variant holds for 150 by default, and a fixed 150 pause
                        // follows the release.
                        long hold = t.length > 2 ? Long.parseLong(t[2]) : 150;

                        input.press("script", code);
                        Thread.sleep(hold);
                        input.release("script", code);
                        Thread.sleep(150);
                        break;
                    }
                    case "waitticks":
                        cursor += Long.parseLong(t[1]);
                        waitTicks(cursor);
                        break;
                    case "tapticks": {
                        int code = MidpKey.parse(t[1]);
                        long hold = t.length > 2 ? Long.parseLong(t[2]) : 2;
                        long gap  = t.length > 3 ? Long.parseLong(t[3]) : 1;
                        input.press("script", code);
                        cursor += hold;  waitTicks(cursor);
                        input.release("script", code);
                        cursor += gap;   waitTicks(cursor);
                        break;
                    }
                    case "shot":
                        if (dumper != null) dumper.shot(t.length > 1 ? t[1] : ("shot" + n));
                        break;

                    case "view":
                        RenderConfig.setView3d(t[1].equalsIgnoreCase("3d"));
                        break;
                    case "reload3d":
                        reload3d.run();
                        break;
                    case "ed":
                        // Passes everything after the two-letter command unsplit, keeping its
                        // original spacing.
                        editor.accept(line.substring(2).trim());
                        break;
                    case "opt":
                        options.accept(line.substring(3).trim());
                        break;
                    case "wshot":
                        if (dumper != null) dumper.windowShotNamed(t.length > 1 ? t[1] : ("w" + n));
                        break;
                    case "speed":
                        RenderConfig.setSpeed(Integer.parseInt(t[1]));
                        break;
                    case "bench":
                        Bench.run(Integer.parseInt(t[1]), t.length > 2 ? t[2] : "bench");
                        break;
                    case "warp":
                        RenderConfig.requestWarp(Integer.parseInt(t[1]),
                                Integer.parseInt(t[2]), Integer.parseInt(t[3]));
                        break;


                    case "objstate": {
                        // Patches an object state mask inside the game engine via reflection (index, hex value).
                        Field f = Class.forName("g3.GameEngine", true, GameHooks.bridge().gameClassLoader())
                                .getDeclaredField("objectStateMasks");
                        f.setAccessible(true);
                        int[] m = (int[]) f.get(null);
                        // The value is parsed as a Long so that eight hex digits fit before the
                        // cast; "ffffffff" stores -1.
                        if (m != null) m[Integer.parseInt(t[1])] = (int) Long.parseLong(t[2], 16);
                        else System.err.println("[script] objstate: no masks yet");
                        break;
                    }

                    case "repl":
                        repl(new File(t[1]), cursor);
                        break;
                    case "exit":
                        exit.run();
                        return;
                    default:
                        System.err.println("[script] line " + n + ": unknown command: " + line);
                }
            }
            System.err.println("[script] finished");
        } catch (Exception e) {
            System.err.println("[script] error at line " + n + ": " + e);
        }
    }

    // Polls the file and runs every newly appended line as a batch until a batch contains "exit".
    private void repl(File f, long cursor) throws Exception {
        if (!f.exists()) f.createNewFile();
        int done = 0;
        while (true) {
            List<String> l = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            if (l.size() > done) {
                List<String> batch = new ArrayList<>(l.subList(done, l.size()));
                done = l.size();
                File tmp = File.createTempFile("repl", ".script");
                Files.write(tmp.toPath(), batch, StandardCharsets.UTF_8);
                tmp.deleteOnExit();
                new ScriptRunner(tmp, input, dumper, exit)
                    .reload3d(reload3d).editor(editor).options(options).runBatch(RenderConfig.ticks());
                // The nested runner has already run the exit callback; this return ends the
                // polling, matching only a trimmed line that is exactly "exit".
                for (String s : batch) if (s.trim().equals("exit")) return;
            }
            Thread.sleep(200);
        }
    }

    private void runBatch(long cursor) { this.startCursor = cursor; run(); }

    private static void waitTicks(long target) {
        long left = target - RenderConfig.ticks();
        // The timeout is at least 30 000 and grows by 400 per remaining tick, so 100 ticks left
        // gives 40 000.
        if (!RenderConfig.awaitTicks(target, Math.max(30_000, left * 400)))
            throw new IllegalStateException("timeout waiting for tick " + target
                    + " (at " + RenderConfig.ticks() + ")");
    }
}
