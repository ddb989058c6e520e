/*
 * Unit tests that call the build tools directly on small inputs: Patcher's diff and apply as a
 * round trip and against originals they don't fit, TinyMapping's error messages, JarCheck's three
 * verdicts, and AmrConverter's frame count. Every case writes its files into the per-test TempDir
 * dir, so no test sees another's files.
 */
package gothic3.buildtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules inside the build tools: patches, the mapping files, the jar check and the AMR frame count. */
class BuildRulesTest {

    @TempDir
    Path dir;

    @Test
    void patchesRoundTripAndRefuseAnOriginalTheyDoNotFit() throws IOException {
        List<String> a = List.of("a", "b", "c", "d", "e", "f", "g");
        List<String> b = List.of("new", "a", "B", "c", "d", "x", "y", "e", "g");
        List<String> patch = Patcher.diff(a, b, "g3/T.java");
        assertEquals(List.of("--- a/g3/T.java", "+++ b/g3/T.java", "@@ -0,0 +1 @@", "+new", "@@ -2 +3 @@", "-b", "+B",
                "@@ -4,0 +6,2 @@", "+x", "+y", "@@ -6 +8,0 @@", "-f"), patch);
        assertEquals(b, Patcher.apply(a, patch, "T.java"));
        // Identical inputs give an empty list, not even the two header lines.
        assertEquals(List.of(), Patcher.diff(a, a, "g3/T.java"));

        List<String> changed = new ArrayList<>(a);
        changed.set(1, "b2");
        IOException e = assertThrows(IOException.class, () -> Patcher.apply(changed, patch, "T.java"));
        assertTrue(e.getMessage().contains("removed line does not match at original line 2"), e.getMessage());
        e = assertThrows(IOException.class, () -> Patcher.apply(a.subList(0, 5), patch, "T.java"));
        assertTrue(e.getMessage().contains("hunk out of range: @@ -6 +8,0 @@"), e.getMessage());
    }

    @Test
    void mappingErrorsNameTheFileAndLineOrTheUnknownClasses() throws IOException {
        Files.writeString(dir.resolve("a.map"), "# names\nclass Engine GameEngine\n");
        Files.writeString(dir.resolve("b.map"), "\nmethod Engine run ()V tick\nfield Engine x I\n");
        Path out = dir.resolve("out.tiny");
        IOException e = assertThrows(IOException.class, () -> TinyMapping.build(dir, out, List.of("Engine")));
        assertTrue(e.getMessage().startsWith("b.map:3: cannot parse: field Engine x I"), e.getMessage());

        // Both lines now parse, but Ghost and World are neither in the given list nor in a.map;
        // both come in one message instead of stopping at the first.
        Files.writeString(dir.resolve("b.map"), "method Ghost run ()V tick\nfield World x I posX\n");
        e = assertThrows(IOException.class, () -> TinyMapping.build(dir, out, List.of("Engine", "Midlet")));
        assertEquals("mapping refers to unknown classes: [Ghost, World]", e.getMessage());
    }

    @Test
    void jarCheckTellsTheSupportedJarAKnownOtherBuildAndAnUnknownOne() throws IOException {
        // Plain text files serve as jars, since only their bytes count: "the supported one" is 17
        // bytes and "never seen" 10.
        Path good = Files.writeString(dir.resolve("good.jar"), "the supported one");
        Path known = Files.writeString(dir.resolve("known.jar"), "a known other build");
        Path unknown = Files.writeString(dir.resolve("unknown.jar"), "never seen");
        Properties cfg = new Properties();
        cfg.setProperty("jar.name", "game.jar");
        cfg.setProperty("jar.size", "" + Files.size(good));
        cfg.setProperty("jar.sha256", GamePipeline.sha256(good));
        // known.N entries pair a name with a hash; a file matching one of them is KNOWN_WRONG and
        // the message carries that name.
        cfg.setProperty("known.1.name", "demo build");
        cfg.setProperty("known.1.sha256", "0".repeat(64));
        cfg.setProperty("known.2.name", "other language build");
        cfg.setProperty("known.2.sha256", GamePipeline.sha256(known));

        assertEquals(JarCheck.Kind.OK, JarCheck.inspect(good, cfg).kind);
        JarCheck.Result r = JarCheck.inspect(known, cfg);
        assertEquals(JarCheck.Kind.KNOWN_WRONG, r.kind);
        assertTrue(r.message().startsWith("This is the other language build, which is not supported."), r.message());
        r = JarCheck.inspect(unknown, cfg);
        assertEquals(JarCheck.Kind.UNKNOWN, r.kind);
        // An unknown file's message gives both sides: its own size and hash, and the expected
        // name, size (17) and hash from cfg.
        assertTrue(r.message().contains("Found: 10 bytes, SHA-256 " + GamePipeline.sha256(unknown)), r.message());
        assertTrue(r.message().contains("Expected: game.jar, 17 bytes, SHA-256 " + cfg.getProperty("jar.sha256")));
    }

    @Test
    void amrFramesFollowTheFrameTypeSizes() throws IOException {
        // After the six-byte "#!AMR\n" magic, each frame's length follows from the frame type in
        // its header byte; five frames of 32, 13, 6, 1 and 32 bytes make 84 bytes of frames.
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.writeBytes("#!AMR\n".getBytes());
        amr.writeBytes(frame(0x3C, 32));   // 12.2 kbit/s
        amr.writeBytes(frame(0x04, 13));   // 4.75 kbit/s
        amr.writeBytes(frame(0x44, 6));    // comfort noise
        amr.writeBytes(frame(0x7C, 1));    // no data
        amr.writeBytes(frame(0x3C, 32));
        assertEquals(5, AmrConverter.amrFrames(Files.write(dir.resolve("fx.amr"), amr.toByteArray())));
    }

    /** A frame of {@code size} bytes, header included; a miscount lands in 0xFF payload, each byte a frame. */
    private static byte[] frame(int header, int size) {
        byte[] f = new byte[size];
        Arrays.fill(f, (byte) 0xFF);
        f[0] = (byte) header;
        return f;
    }
}
