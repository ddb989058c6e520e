package gothic3.buildtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GameSetup on the stand-in jar, run as its users run it, in a copy of the root files it needs. */
class GameSetupTest {

    static final Path REPO = Paths.get("").toAbsolutePath();
    static final String STANDIN = REPO.resolve("stubs/game/standin-game.jar").toString();

    @TempDir
    Path root;

    @BeforeEach
    void copyRoot() throws Exception {
        GamePipeline.copyTree(REPO.resolve("game-patches"), root.resolve("game-patches"));
        GamePipeline.copyTree(REPO.resolve("docs/mapping"), root.resolve("docs/mapping"));
        // Files.copy fails the set-up if either jar is missing from the repository, so both have
        // to exist there before the tests run.
        for (String tool : new String[] {"stubs/tiny-remapper/tiny-remapper.jar", "target/tools/vineflower.jar"}) {
            Files.createDirectories(root.resolve(tool).getParent());
            Files.copy(REPO.resolve(tool), root.resolve(tool));
        }
    }

    record Run(int code, String out) {}

    /** GameSetup keeps static state and exits 1 on a failure, so each run gets its own JVM. */
    Run gameSetup(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(GamePipeline.java(), "-cp", System.getProperty("java.class.path"),
                GameSetup.class.getName()));
        cmd.addAll(List.of(args));
        // --root goes after the caller's arguments and the working folder is set to the copy, so
        // no run touches the repository itself.
        cmd.addAll(List.of("--root", root.toString()));
        Process p = new ProcessBuilder(cmd).directory(root.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never stalls on a full pipe; the text
        // doubles as the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        return new Run(p.exitValue(), out);
    }

    @Test
    void setupIsThenUpToDateAndAnEditBecomesAPatchThatForceReproduces() throws Exception {
        Run r = gameSetup("setup", "--jar", STANDIN);
        assertEquals(0, r.code, r.out);
        assertTrue(r.out.contains("decompile output matches pinned hashes") && r.out.contains("generated"), r.out);
        Path engine = root.resolve("game/gen/src/g3/GameEngine.java");
        assertTrue(Files.isRegularFile(engine), r.out);
        Path audio = root.resolve("game/gen/resources/audio");
        // The audio index maps a key to audio/fx.wav, and a WAV longer than its 44-byte header
        // holds at least some sample data.
        assertTrue(Files.readString(audio.resolve("index.properties")).contains("=audio/fx.wav"));
        assertTrue(Files.size(audio.resolve("fx.wav")) > 44);

        r = gameSetup("setup", "--jar", STANDIN);
        assertTrue(r.code == 0 && r.out.contains("up to date"), r.out);

        List<String> edited = Patcher.readLines(engine);
        // Index 1 puts the note right after the first line, inside the generated file.
        edited.add(1, "// a local note");
        Patcher.writeLines(engine, edited);
        r = gameSetup("makepatches");
        assertEquals(0, r.code, r.out);
        assertTrue(Files.readString(root.resolve("game-patches/g3/GameEngine.java.patch")).contains("\n+// a local note\n"));

        // --force regenerates despite being up to date, and the result equals the edited file, so
        // the patch from makepatches is applied on generation.
        r = gameSetup("setup", "--force", "--jar", STANDIN);
        assertEquals(0, r.code, r.out);
        assertEquals(edited, Patcher.readLines(engine));
    }

    @Test
    void refusesAnotherJarAndAChangedDecompileByName() throws Exception {
        Properties cfg = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve("game-patches/build.properties"))) {
            cfg.load(in);
        }
        byte[] bytes = Files.readAllBytes(Paths.get(STANDIN));
        // Flipping one bit of byte 100 keeps the size but changes the hash, so the refusal has to
        // come from the hash comparison.
        bytes[100] ^= 1;
        Path other = Files.write(root.resolve("other.jar"), bytes);
        Run r = gameSetup("setup", "--jar", other.toString());
        assertEquals(1, r.code, r.out);
        assertTrue(r.out.contains("Found: " + bytes.length + " bytes, SHA-256 " + GamePipeline.sha256(other))
                && r.out.contains("Expected: standin-game.jar") && r.out.contains(cfg.getProperty("jar.sha256")), r.out);
        assertFalse(Files.exists(root.resolve("game/gen")), "refused before generating");

        Path sums = root.resolve("game-patches/decompile.sha256");
        // The lookahead limits the replacement to the hash pinned for g3/LoadTask.java; every
        // other entry keeps its value.
        Files.writeString(sums, Files.readString(sums).replaceFirst("\\p{XDigit}{64}(?=  g3/LoadTask.java)", "0".repeat(64)));
        r = gameSetup("setup", "--jar", STANDIN);
        assertEquals(1, r.code, r.out);
        assertTrue(r.out.contains("differs:    g3/LoadTask.java"), r.out);
        // Only the file whose pin changed is named; GameEngine.java still matches and is absent
        // from the output.
        assertFalse(r.out.contains("GameEngine.java"), r.out);
    }
}
