/*
 * Produces the final game jar in one pass. The pipeline first writes patched sources, resources
 * and the game's manifest into a temporary directory. The in-process Java compiler then turns
 * those sources plus the hand-written port sources into classes, and both trees are packed into a
 * jar that is moved onto outJar only at the end. The temporary directory is deleted whether the
 * build succeeds or fails.
 */
package gothic3.buildtools;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Builds {@code game.jar}: runs the {@link GamePipeline}, compiles the generated sources together with
 * {@code game/src/port/java} against {@code classpath}, and packages the classes and the extracted game resources
 * with the game's manifest. Paths are relative to {@code root}.
 */
public final class GameBuild {

    private GameBuild() {
    }

    /** What {@link #build} produced and how it ran. */
    public static final class Result {
        public Path gameJar;
        public boolean audioConverted;   // false -> audio skipped
    }

    /**
     * jar is the input game jar handed to the pipeline, and classpath is passed verbatim to javac.
     * audio decides whether a failed sound conversion aborts the build, and prog is called
     * directly for every stage.
     */
    public static Result build(final Path root, Path jar, Path outJar, final String classpath,
                               final GamePipeline.Audio audio, final GamePipeline.Progress prog) throws Exception {
        final JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null on a runtime without the compiler module, so this is
        // checked before any work directory is made.
        if (jc == null) {
            throw new GamePipeline.Failure("This Java runtime has no compiler (module jdk.compiler is missing).");
        }
        Files.createDirectories(outJar.toAbsolutePath().getParent());
        // The work directory sits beside outJar rather than in the system temp folder, which keeps
        // the final Files.move on the same file system.
        Path work = Files.createTempDirectory(outJar.toAbsolutePath().getParent(), ".build-");
        try {
            GamePipeline pl = new GamePipeline(root);
            Path gen = work.resolve("gen");
            // keepPristine is false, so the raw generated sources live only in the pipeline's own
            // temporary directory and are gone once generate returns.
            GamePipeline.Result gr = pl.generate(jar, gen, false, audio, prog);

            prog.stage("compiling", "game sources");
            final Path classes = work.resolve("classes");
            Files.createDirectories(classes);
            final List<Path> srcs = new ArrayList<>();
            // Generated and port sources go into a single compilation so each set can refer to the
            // other; sorting fixes the order in which the compiler sees them.
            for (Path dir : new Path[]{gen.resolve("src"), root.resolve("game/src/port/java")}) {
                try (Stream<Path> s = Files.walk(dir)) {
                    s.filter(p -> p.toString().endsWith(".java")).sorted().forEach(srcs::add);
                }
            }
            final DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<>();
            try (StandardJavaFileManager fm = jc.getStandardFileManager(diags, null, StandardCharsets.UTF_8)) {
                // Produces Java 17 bytecode with debug info, annotation processing off and
                // warnings suppressed, so only errors matter in the diagnostics collector.
                final List<String> opts = new ArrayList<>(List.of(
                        "-d", classes.toString(),
                        "-classpath", classpath,
                        "-encoding", "UTF-8",
                        "-g", "-proc:none", "-nowarn",
                        "-source", "17", "-target", "17",
                        "-Xlint:-options", "-Xlint:-removal", "-Xlint:-deprecation"));
                final boolean ok = jc.getTask(null, fm, diags, opts, null, fm.getJavaFileObjectsFromPaths(srcs)).call();
                if (!ok) {
                    final StringBuilder sb = new StringBuilder("compiling the game failed:");
                    int n = 0;
                    for (Diagnostic<? extends JavaFileObject> d : diags.getDiagnostics()) {
                        // Only the first 15 errors are listed: n keeps counting past that, so with
                        // 20 errors the 16th through 20th are dropped.
                        if (d.getKind() == Diagnostic.Kind.ERROR && n++ < 15) {
                            // Each line shows only the file name, line number and message, e.g.
                            // Foo.java:12: and the message; a diagnostic without a source gets an
                            // empty name.
                            sb.append("\n  ").append(d.getSource() == null ? "" : Paths.get(d.getSource().getName()).getFileName())
                              .append(':').append(d.getLineNumber()).append(": ").append(d.getMessage(null));
                        }
                    }
                    throw new GamePipeline.Failure(sb.toString());
                }
            }

            prog.stage("packaging", "game.jar");
            Manifest mf = new Manifest();
            final Path mfFile = gen.resolve("manifest/MANIFEST.MF");
            if (Files.isRegularFile(mfFile)) {
                try (InputStream in = Files.newInputStream(mfFile)) {
                    mf = new Manifest(in);
                }
            }
            // The game's manifest is used when one was extracted, otherwise an empty one; either
            // way Manifest-Version 1.0 is added if it is absent.
            if (mf.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null) {
                mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            }
            // The jar is written inside work first, so an interrupted build never leaves a
            // half-written file at outJar.
            final Path tmp = work.resolve("game.jar");
            try (OutputStream os = Files.newOutputStream(tmp);
                 JarOutputStream jos = new JarOutputStream(os, mf)) {
                // Classes come first, then resources; a path present in both trees makes
                // putNextEntry throw a ZipException for the duplicate entry.
                for (Path base : new Path[]{classes, gen.resolve("resources")}) {
                    final List<Path> files;
                    try (Stream<Path> s = Files.walk(base)) {
                        files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                    }
                    for (Path f : files) {
                        // Entry names are relative to their tree and always use forward slashes,
                        // as jar paths require, even when built on Windows.
                        final JarEntry e = new JarEntry(base.relativize(f).toString().replace('\\', '/'));
                        e.setTime(0L);   // zeroed timestamps keep the jar reproducible
                        jos.putNextEntry(e);
                        Files.copy(f, jos);
                        jos.closeEntry();
                    }
                }
            }
            Files.move(tmp, outJar, StandardCopyOption.REPLACE_EXISTING);
            Result r = new Result();
            r.gameJar = outJar;
            r.audioConverted = gr.audioConverted;
            return r;
        } finally {
            GamePipeline.deleteTree(work);
        }
    }
}
