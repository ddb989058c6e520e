/*
 * Checks TickTrace's per-tick trace file and StateHasher's hashes. The first test loads TickTrace
 * and its port classes in a private class loader with g3.trace.file set, registers a bridge with
 * no game, writes three ticks and compares the file after giving each hash a name. The second test
 * shows three things. A SnapshotRandom hashes by its state, and its hash is the array hash of its
 * serialized bytes under the name g3.port.SnapshotRandom. A Hashtable hashes by its entries,
 * whatever its capacity or insertion order.
 */
package gothic3.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --trace-ticks and the state hashes behind it: traces of two runs must compare line by line. */
class TickTraceTest {

    @Test
    void oneFlushedLinePerTickWithTheAlpha1HashOnlyWhereOneWasRendered(@TempDir Path dir) throws Exception {
        // TickTrace reads g3.trace.file once at class init, so it is loaded afresh in a class loader of its own.
        Path file = dir.resolve("trace.txt");
        // The folder or jar the port classes were compiled into, from which the new loader loads
        // fresh copies.
        URL classes = TickTrace.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("g3.trace.file", file.toString());
        // With the platform loader as parent, the port classes do not resolve to the copies
        // already loaded. Their statics start fresh and read the property set just above.
        try (URLClassLoader own = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> bridge = own.loadClass(GameBridge.class.getName());
            // Each call on the proxy returns the loader itself, so gameClassLoader() names a
            // loader that holds no game classes.
            Object noGame = Proxy.newProxyInstance(own, new Class<?>[] {bridge}, (p, m, a) -> own); // gameClassLoader()
            own.loadClass(GameHooks.class.getName()).getMethod("register", bridge).invoke(null, noGame);
            Class<?> tt = own.loadClass(TickTrace.class.getName());
            // tick takes the tick number, the game state and the frame pixels. alpha1Hash adds an
            // a1 hash to the current tick, and commit writes the line.
            Method tick = tt.getMethod("tick", long.class, int.class, int[].class);
            Method alpha1 = tt.getMethod("alpha1Hash", int[].class);
            Method commit = tt.getMethod("commit");
            int[] frame = {0xFF102030, 7, -1}, other = {0xFF112030, 7, -1};   // red differs
            tick.invoke(null, 0L, 6, frame);
            // Only tick 0 gets an alpha-1 hash, and it is given the same pixels as the frame.
            alpha1.invoke(null, frame);
            commit.invoke(null);
            tick.invoke(null, 1L, 6, frame);
            commit.invoke(null);
            tick.invoke(null, 2L, 3, other);
            commit.invoke(null);
        } finally {
            // Cleared in finally so later class loads in this JVM do not trace.
            System.clearProperty("g3.trace.file");
        }
        // Each hash is named by its first appearance, so equal hashes get equal names.
        Map<String, String> names = new HashMap<>();
        // Matches the hex digits after " s=", " f=" or " a1=", leaving the tick and state text
        // alone.
        Matcher m = Pattern.compile("(?<= (?:s|f|a1)=)\\p{XDigit}+").matcher(Files.readString(file));
        StringBuilder trace = new StringBuilder();
        while (m.find()) m.appendReplacement(trace, names.computeIfAbsent(m.group(), h -> "H" + names.size()));
        // Unnamed hashes are numbered in order of first appearance: the state gets H0, the first
        // frame H1, the changed frame H2.
        m.appendTail(trace);
        // The file is still open: every line is flushed. The alpha-1 frame equals the canonical one here;
        // tick 1 rendered none; tick 2's frame differs in one red value; no game classes, so one state.
        assertEquals("t=0 gs=6 s=H0 f=H1 a1=H1\nt=1 gs=6 s=H0 f=H1\nt=2 gs=3 s=H0 f=H2\n", trace.toString());
    }

    @Test
    void theGameRandomAndTablesHashByWhatTheyHold() throws Exception {
        // Two randoms with the same seed hash alike.
        SnapshotRandom a = new SnapshotRandom(20080101L), b = new SnapshotRandom(20080101L);
        long fresh = StateHasher.hashValue(a);
        assertEquals(fresh, StateHasher.hashValue(b));
        long state = a.state();
        a.nextInt();
        assertNotEquals(fresh, StateHasher.hashValue(a), "a draw changes the hash");
        // Restoring the saved state brings back the fresh hash.
        a.state(state);
        assertEquals(fresh, StateHasher.hashValue(a), "rewound, it hashes as before");

        // Hashed as the serialized bytes would be under the name the traces were first made with.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
            oo.writeObject(a);
        }
        String bytes = bo.toString(StandardCharsets.ISO_8859_1);
        // ObjectOutputStream writes a class name as a two-byte length followed by its characters.
        // For names under 256 characters, that is a zero byte and one length byte.
        String now = "\0" + (char) SnapshotRandom.class.getName().length() + SnapshotRandom.class.getName();
        assertTrue(bytes.contains(now));
        String old = bytes.replace(now, "\0\u0016g3.port.SnapshotRandom");
        assertEquals(Arrays.hashCode(old.getBytes(StandardCharsets.ISO_8859_1)), fresh);

        // A table hashes by its entries, whatever their order inside it.
        Hashtable<Object, Object> small = new Hashtable<>(), large = new Hashtable<>(101);
        for (int i = 0; i < 20; i++) small.put("k" + i, new int[] {i});
        for (int i = 19; i >= 0; i--) large.put("k" + i, new int[] {i});
        // The int[] values are separate arrays in each table, so equal hashes mean they are hashed
        // by content.
        assertEquals(StateHasher.hashValue(small), StateHasher.hashValue(large));
        // Changing one value changes the hash.
        large.put("k3", new int[] {4});
        assertNotEquals(StateHasher.hashValue(small), StateHasher.hashValue(large));
    }
}
