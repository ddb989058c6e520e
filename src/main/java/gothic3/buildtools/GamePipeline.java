/*
 * Turns a verified game jar into a generated tree. Its classes are renamed through a mapping by
 * tiny-remapper, turned into Java source by Vineflower, checked file by file against pinned
 * hashes, then copied and patched into gen/src. Non-class entries are extracted to gen/resources,
 * with the manifest in gen/manifest. Tool locations and expected hashes come from
 * build.properties, which the constructor loads once, and each external tool runs as a child
 * process of the current Java runtime. GameBuild drives generate and also uses deleteTree and
 * Failure.
 */
package gothic3.buildtools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * The pipeline that turns the game jar into patched sources plus extracted resources, driven by the pinned tools
 * and hashes in {@code game-patches/build.properties}. Used by {@link GameBuild}.
 */
public final class GamePipeline {

    /** A problem with the pinned inputs or the pipeline itself, not bad user input. */
    public static final class Failure extends RuntimeException {
        public Failure(String m) {
            super(m);
        }
    }

    /** Receives the stages reported by {@link #generate}. */
    public interface Progress {
        /**
         * Called with a phase and a detail, e.g. ("patching", "applying game-patches"); the same
         * phase may repeat with different details.
         */
        void stage(String phase, String detail);
    }

    /** What to do when audio can't be converted: {@link #OPTIONAL} skips audio, {@link #REQUIRED} fails. */
    public enum Audio {
        REQUIRED, OPTIONAL
    }

    /**
     * Filled by generate: patchFiles from applyPatches, audioConverted from the audio conversion
     * result.
     */
    public static final class Result {
        public boolean audioConverted;   // false -> audio skipped
        public int patchFiles;           // patch files applied
    }

    public final Path root;     // the project root (build.properties' tool paths are relative to it)
    public final Path patches;
    /**
     * Loaded once by the constructor; read by tool() and handed to JarCheck.inspect.
     */
    public final Properties cfg = new Properties();

    /**
     * The root is made absolute and normalized so tool paths and game-patches resolve the same
     * whatever the working directory; a missing build.properties throws here.
     */
    public GamePipeline(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.patches = this.root.resolve("game-patches");
        try (InputStream in = Files.newInputStream(patches.resolve("build.properties"))) {
            cfg.load(in);
        }
    }

    /**
     * Verifies {@code jar}, decompiles it with the pinned tools (hash-checking the Vineflower output against
     * decompile.sha256), applies the patches and extracts game resources into {@code gen/}. The raw decompile is
     * deleted unless {@code keepPristine}.
     */
    public Result generate(Path jar, Path gen, boolean keepPristine, Audio audio, Progress prog) throws Exception {
        // A null listener becomes a no-op so every later stage call can go through unchecked.
        if (prog == null) prog = (s, d) -> {};

        prog.stage("verifying", "game jar");
        JarCheck.Result jr = JarCheck.inspect(jar, cfg);
        // A jar that JarCheck does not classify as OK stops the run before any tool is checked or
        // gen is touched.
        if (jr.kind != JarCheck.Kind.OK) throw new Failure(jr.message());

        // Both tools are located and hash-checked before gen is wiped, so a bad tool fails without
        // deleting earlier output.
        final Path remapper = tool("tiny-remapper");
        final Path vineflower = tool("vineflower");
        final Path work = Files.createTempDirectory("g3-setup");
        final Result res = new Result();

        try {
            // gen is cleared completely so no file from an earlier run survives into the new tree.
            deleteTree(gen);
            Files.createDirectories(gen);
            // With keepPristine the unmodified sources stay in gen/pristine; otherwise they sit in
            // work and go when work is deleted.
            Path pristine = keepPristine ? gen.resolve("pristine") : work.resolve("pristine");
            decompile(jar, remapper, vineflower, work, pristine, prog);

            prog.stage("verifying", "decompiled sources");
            checkDecompile(pristine);

            prog.stage("patching", "applying game-patches");
            Path src = gen.resolve("src");
            // Patches edit a copy in gen/src, leaving pristine exactly as it was hash-checked.
            copyTree(pristine, src);
            res.patchFiles = applyPatches(src);

            prog.stage("extracting", "game data");
            res.audioConverted = extractResources(jar, gen.resolve("resources"), gen.resolve("manifest"), audio, prog);
        } finally {
            deleteTree(work);
        }
        return res;
    }

    /** Applies the {@code game-patches/g3/*.patch} files in sorted order. Returns how many were applied. */
    public int applyPatches(Path src) throws IOException {
        Path pdir = patches.resolve("g3");
        int applied = 0;
        if (Files.isDirectory(pdir)) {
            final List<Path> ps;
            try (Stream<Path> s = Files.list(pdir)) {
                ps = s.filter(x -> x.getFileName().toString().endsWith(".patch")).sorted().collect(Collectors.toList());
            }
            for (Path p : ps) {
                // The regex strips only a trailing .patch, so Foo.java.patch targets
                // src/g3/Foo.java.
                String name = p.getFileName().toString().replaceAll("\\.patch$", "");
                Path target = src.resolve("g3").resolve(name);
                // A patch whose target does not exist fails the run rather than being skipped.
                if (!Files.exists(target)) {
                    throw new Failure("patch " + p + " targets missing file " + name);
                }
                // Target and patch are both read as lines, Patcher applies the patch lines to the
                // target lines, and the result is written back over the target.
                Patcher.writeLines(target, Patcher.apply(Patcher.readLines(target), Patcher.readLines(p), name));
                applied++;
            }
        }
        return applied;
    }

    /** A pinned build tool: {@code -Dg3.tools.dir/<file>} if set, else {@code <tool>.path},
     *  verified against {@code <tool>.sha256} either way. */
    public Path tool(String key) throws IOException {
        final String rel = cfg.getProperty(key + ".path");
        final String dir = System.getProperty("g3.tools.dir");
        // With g3.tools.dir set, only the file name of the configured path is kept:
        // tiny-remapper.path = tools/tr.jar and g3.tools.dir = /opt/t give /opt/t/tr.jar; without
        // it the path resolves against root.
        final Path p = dir != null ? Paths.get(dir).resolve(Paths.get(rel).getFileName().toString()) : root.resolve(rel);
        if (!Files.isRegularFile(p)) throw new Failure("missing tool " + p);
        final String want = cfg.getProperty(key + ".sha256");
        // The check is an exact string match against sha256's lowercase hex, so the pinned value
        // must be lowercase too.
        if (!sha256(p).equals(want)) {
            throw new Failure("tool " + p + " has the wrong sha256 (expected " + want + ")");
        }
        return p;
    }

    /**
     * jar -> tiny-remapper (official -> named) -> Vineflower ({@code -dgs=1}). {@code outSrc} receives the pristine
     * {@code *.java}.
     */
    void decompile(Path jar, Path remapper, Path vineflower, Path work, Path outSrc, Progress prog) throws Exception {
        prog.stage("decompiling", "preparing classes");

        // copy only the jar's .class entries, sorted, into classes.jar
        List<String> classNames = new ArrayList<>();
        Path classesJar = work.resolve("classes.jar");
        try (JarFile jf = new JarFile(jar.toFile());
             JarOutputStream jos = new JarOutputStream(Files.newOutputStream(classesJar))) {
            final List<JarEntry> es = Collections.list(jf.entries()).stream()
                    .filter(e -> e.getName().endsWith(".class"))
                    .sorted(Comparator.comparing(ZipEntry::getName)).collect(Collectors.toList());
            for (JarEntry e : es) {
                // Names lose only their .class suffix, e.g. a/B.class becomes a/B; the list is
                // then passed to TinyMapping.build along with the mapping directory.
                classNames.add(e.getName().replaceAll("\\.class$", ""));
                JarEntry ne = new JarEntry(e.getName());
                ne.setTime(0L);   // zeroed timestamps keep intermediates reproducible too
                jos.putNextEntry(ne);
                jf.getInputStream(e).transferTo(jos);
                jos.closeEntry();
            }
        }

        // tiny mapping for these classes, built from docs/mapping
        Path tiny = work.resolve("mappings.tiny");
        TinyMapping.build(root.resolve("docs/mapping"), tiny, classNames);

        prog.stage("decompiling", "remapping names");
        Path remapped = work.resolve("remapped.jar");
        // Both tools run on the current runtime's java with work as their directory; the last two
        // arguments name the source and target namespaces of the mapping.
        run(work, "tiny-remapper", java(), "-jar", remapper.toString(),
                classesJar.toString(), remapped.toString(), tiny.toString(), "official", "named");

        prog.stage("decompiling", "Vineflower");
        Path dec = work.resolve("decompiled");
        Files.createDirectories(dec);
        run(work, "vineflower", java(), "-jar", vineflower.toString(), "-dgs=1", "-log=WARN", remapped.toString(), dec.toString());

        Files.createDirectories(outSrc);
        boolean found = false;
        final List<Path> out;
        try (Stream<Path> s = Files.list(dec)) {
            out = s.collect(Collectors.toList());
        }
        // Vineflower may leave a jar or loose files in dec: every .jar found is unzipped into
        // outSrc, and dec is copied as a tree only when there is none.
        for (Path p : out) {
            if (p.toString().endsWith(".jar")) { unzip(p, outSrc); found = true; }
        }
        if (!found) copyTree(dec, outSrc);
        // Removing META-INF keeps its files out of the hash check, where they would otherwise be
        // reported as unexpected.
        deleteTree(outSrc.resolve("META-INF"));
    }

    /** The {@code java} executable of the running runtime ({@code java.home}). */
    static String java() {
        // On Windows, detected by os.name containing win, the launcher is java.exe; elsewhere it
        // is java.
        return Paths.get(System.getProperty("java.home"), "bin",
                System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java").toString();
    }

    static void run(Path dir, String what, String... cmd) throws Exception {
        // stderr is merged into stdout and the whole stream is read before waitFor, so the child
        // can't stall on a full pipe; the captured log is shown only on a non-zero exit.
        final Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        p.getInputStream().transferTo(log);
        if (p.waitFor() != 0) {
            throw new Failure(what + " failed:\n" + log.toString(StandardCharsets.UTF_8));
        }
    }

    /** Hashes every decompiled file and compares against decompile.sha256: a changed class fails the build by name. */
    void checkDecompile(Path pristine) throws Exception {
        Map<String, String> want = readHashes(patches.resolve("decompile.sha256"));
        Map<String, String> have = new TreeMap<>();
        final List<Path> files;
        try (Stream<Path> s = Files.walk(pristine)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path p : files) {
            // Keys use forward slashes so they match the pinned file on any platform.
            have.put(pristine.relativize(p).toString().replace('\\', '/'), sha256(p));
        }
        // Both maps are sorted by path, so mismatches are listed in path order: first missing and
        // differing expected files, then unexpected extra ones.
        final List<String> bad = new ArrayList<>();
        for (String k : want.keySet()) {
            if (!have.containsKey(k)) bad.add("missing:    " + k);
            else if (!have.get(k).equals(want.get(k))) {
                bad.add("differs:    " + k + "  (got " + have.get(k) + ")");
            }
        }
        for (String k : have.keySet()) {
            if (!want.containsKey(k)) bad.add("unexpected: " + k);
        }
        // Every mismatch is collected before failing, so one message names all changed files at
        // once.
        if (!bad.isEmpty()) {
            throw new Failure("decompile output does not match the pinned hashes (game-patches/decompile.sha256).\n  "
                    + String.join("\n  ", bad)
                    + "\nThe pipeline is only reproducible with the pinned tools (tiny-remapper, Vineflower) and "
                    + "mapping, and may vary with the JDK (running on " + System.getProperty("java.version")
                    + "). The raw decompile is kept in " + pristine + " for inspection.");
        }
        System.out.println("decompile output matches pinned hashes (" + want.size() + " files)");
    }

    /** Reads {@code sha256  relative/path} lines into a path -> hash map; ignores blank lines and {@code #} comments. */
    static Map<String, String> readHashes(Path f) throws IOException {
        Map<String, String> m = new TreeMap<>();
        for (String l : Files.readAllLines(f)) {
            if (l.isBlank() || l.startsWith("#")) continue;
            // Each line is split at its first double space: "ab12  g3/Foo.java" maps g3/Foo.java
            // to ab12, so paths may themselves contain spaces.
            int sp = l.indexOf("  ");
            m.put(l.substring(sp + 2), l.substring(0, sp));
        }
        return m;
    }

    /** Extracts everything but .class and META-INF into {@code resOut} (converting .amr via {@link AmrConverter}) and the manifest into {@code manifestOut}. */
    static boolean extractResources(Path jar, Path resOut, Path manifestOut, Audio audio, Progress prog) throws Exception {
        Files.createDirectories(resOut);
        Files.createDirectories(manifestOut);
        List<Path> amrs = new ArrayList<>();
        try (JarFile jf = new JarFile(jar.toFile())) {
            for (JarEntry e : Collections.list(jf.entries())) {
                String n = e.getName();
                // Class files are left out here because GameBuild packages freshly compiled
                // classes instead.
                if (e.isDirectory() || n.endsWith(".class")) continue;
                // The jar's manifest goes to manifestOut, where GameBuild reads it; all other
                // META-INF entries are dropped.
                if (n.equals("META-INF/MANIFEST.MF")) {
                    try (InputStream in = jf.getInputStream(e)) {
                        Files.copy(in, manifestOut.resolve("MANIFEST.MF"), StandardCopyOption.REPLACE_EXISTING);
                    }
                    continue;
                }
                if (n.startsWith("META-INF/")) continue;
                // Any name containing .. or starting with / fails the run before it is written,
                // e.g. a/../../x is refused.
                if (n.contains("..") || n.startsWith("/")) {
                    throw new Failure("suspicious jar entry " + n);
                }
                Path t = resOut.resolve(n);
                Files.createDirectories(t.getParent());
                try (InputStream in = jf.getInputStream(e)) {
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                }
                // .amr files are copied as-is and also queued for conversion; sorting them gives
                // the converter a fixed order.
                if (n.endsWith(".amr")) amrs.add(t);
            }
        }
        Collections.sort(amrs);
        prog.stage("converting audio", amrs.size() + " sound effects");
        // REQUIRED passes true to the converter, and the boolean it returns becomes
        // audioConverted.
        return AmrConverter.convert(amrs, resOut.resolve("audio"), audio == Audio.REQUIRED);
    }

    public static String sha256(Path p) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(p)) {
                // Reads in 64 KiB chunks so large jars aren't loaded into memory whole.
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);   // cannot happen: the JDK guarantees SHA-256
        }
    }

    static String sha1(Path p) throws IOException {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(p)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte yields two lowercase digits even for negative values: (byte) -1 gives ff
        // and 10 gives 0a.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** sha256 over the relative paths and contents of all files under each {@code base/<dir>}, in sorted path order. */
    public static String hashTrees(Path base, String... dirs) throws Exception {
        // A single digest runs across all dirs in the given order, so swapping two dirs changes
        // the result.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String d : dirs) hashTree(md, base.resolve(d));
        return hex(md.digest());
    }

    static void hashTree(MessageDigest md, Path dir) throws IOException {
        final List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path p : files) {
            // Each file adds its relative path and a newline before its bytes, so renaming or
            // moving a file changes the hash even when its contents don't.
            md.update((dir.relativize(p).toString().replace('\\', '/') + "\n").getBytes(StandardCharsets.UTF_8));
            md.update(Files.readAllBytes(p));
        }
    }

    public static void deleteTree(Path p) throws IOException {
        // A missing path is a no-op, so callers can clear directories that may not exist yet.
        if (!Files.exists(p)) return;
        final List<Path> all;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse sorted order puts a/b/c before a/b before a, so each directory is already
            // empty when it is deleted.
            all = s.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path q : all) Files.delete(q);
    }

    static void copyTree(Path from, Path to) throws IOException {
        final List<Path> all;
        try (Stream<Path> s = Files.walk(from)) {
            all = s.collect(Collectors.toList());
        }
        for (Path p : all) {
            // The relative path goes through toString so from and to can belong to different file
            // systems; from itself maps to to.
            Path t = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) Files.createDirectories(t);
            else {
                Files.createDirectories(t.getParent());
                Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Extracts a zip into {@code to}, overwriting; entries that would land outside {@code to} are rejected. */
    static void unzip(Path zip, Path to) throws IOException {
        try (JarFile jf = new JarFile(zip.toFile())) {
            for (JarEntry e : Collections.list(jf.entries())) {
                if (e.isDirectory()) continue;
                // The target is normalized before the startsWith test, so an entry like ../x
                // resolves outside to and is refused.
                Path t = to.resolve(e.getName()).normalize();
                if (!t.startsWith(to)) throw new IOException("bad zip entry " + e.getName());
                Files.createDirectories(t.getParent());
                try (InputStream in = jf.getInputStream(e)) {
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
