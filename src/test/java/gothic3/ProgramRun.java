/*
 * Test helper that builds a game jar once per JVM and runs the desktop program as a child process.
 * builtGame names a cache folder after a hash of the patch, mapping and port source trees and
 * builds only when that jar is missing. run assembles a java command on the test classpath, points
 * XDG_CONFIG_HOME and XDG_DATA_HOME into home, and collects stdout and stderr in one log. The
 * resulting ProgramRun holds the exit code and the whole log for assertions.
 */
package gothic3;

import static org.junit.jupiter.api.Assertions.fail;

import gothic3.buildtools.GameBuild;
import gothic3.buildtools.GamePipeline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program (DesktopLauncher) in a JVM of its own, as a user does, with its settings and data
 * under {@code home} (XDG_CONFIG_HOME = home/config, XDG_DATA_HOME = home/data). Needs a display (Xvfb).
 */
public final class ProgramRun {

    /** The repository root: the tests' working folder. */
    public static final Path ROOT = Paths.get("").toAbsolutePath();
    /** The stand-in game jar (stubs/game). */
    public static final Path STANDIN = ROOT.resolve("stubs/game/standin-game.jar");

    /**
     * Cached across calls; builtGame is synchronized, so tests running in parallel share one build
     * per JVM.
     */
    private static Path game;

    /**
     * The stand-in built into a playable game jar by the program's own GameBuild; kept under target/
     * for as long as the patch set, mapping and port sources stay the same.
     */
    public static synchronized Path builtGame() throws Exception {
        if (game == null) {
            // The first 12 characters of the hash name the folder, so editing any of the three
            // trees leads to a new folder and a fresh build, while unchanged trees reuse a jar
            // built by an earlier JVM.
            String key = GamePipeline.hashTrees(ROOT, "game-patches", "docs/mapping", "game/src/port/java");
            game = ROOT.resolve("target/test-game/" + key.substring(0, 12) + "/game.jar");
            // Only the file's presence is checked: a jar already in a matching folder is reused
            // without looking at its contents.
            if (!Files.isRegularFile(game)) {
                // Builds from the jar at STANDIN with the test classpath, audio optional, and a
                // callback that ignores its two arguments.
                GameBuild.build(ROOT, STANDIN, game, System.getProperty("java.class.path"),
                        GamePipeline.Audio.OPTIONAL, (s, d) -> { });
            }
        }
        return game;
    }

    public final int exit;
    public final String out;

    private ProgramRun(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    /** Writes a script file into {@code home} and returns its path. */
    public static String script(Path home, String... lines) throws IOException {
        Path f = home.resolve("script.txt");
        // Always home/script.txt, so a second call replaces the first script; the path comes back
        // as a string ready to pass as a program option.
        Files.write(f, Arrays.asList(lines), StandardCharsets.UTF_8);
        return f.toString();
    }

    /** Runs the program with the JVM options {@code jvm} (e.g. -Dx=y) and the program options {@code args}. */
    public static ProgramRun run(Path home, Path workDir, List<String> jvm, String... args) throws Exception {
        // The java binary of the running JVM and the test classpath, so the child sees the same
        // classes; JVM options go before the main class and program options after it.
        List<String> cmd = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(jvm);
        cmd.add("gothic3.desktop.DesktopLauncher");
        cmd.addAll(List.of(args));
        Path log = home.resolve("program.log");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile());
        pb.environment().put("XDG_CONFIG_HOME", home.resolve("config").toString());
        pb.environment().put("XDG_DATA_HOME", home.resolve("data").toString());
        Process p = pb.start();
        // After 180 s the child is killed and the test fails with the log so far; fail throws, so
        // no ProgramRun is returned after a timeout.
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("the program did not end within 180 s:\n" + Files.readString(log));
        }
        return new ProgramRun(p.exitValue(), Files.readString(log));
    }

    /**
     * Same as run with the repository root as working folder.
     */
    public static ProgramRun run(Path home, List<String> jvm, String... args) throws Exception {
        return run(home, ROOT, jvm, args);
    }
}
