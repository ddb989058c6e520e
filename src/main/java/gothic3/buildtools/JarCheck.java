package gothic3.buildtools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Checks a game jar's identity by SHA-256 and size against the
 * configured supported jar and the known other builds.
 */
public final class JarCheck {

    /**
     * Static helpers only; never instantiated.
     */
    private JarCheck() {}

    /** Verdict about a candidate jar file. */
    public enum Kind { OK, KNOWN_WRONG, UNKNOWN, UNREADABLE }

    /** Result of {@link #inspect}, with the numbers for the message. */
    public static final class Result {
        public Kind kind;
        public String knownName;      // KNOWN_WRONG: name of the known build
        public String sha = "";
        public String expectedSha;
        public String expectedName;
        public long size;
        public long expectedSize;
        public String detail = "";    // UNREADABLE: reason

        /** Human-readable description of the verdict. */
        public String message() {
            return switch (kind) {
                case OK -> "OK";
                case KNOWN_WRONG -> "This is the " + knownName + ", which is not supported. "
                        + found() + "\n" + expected();
                case UNREADABLE -> "Cannot read the file: " + detail;
                default -> "This is not the supported game jar (unknown build). "
                        + found() + "\n" + expected();
            };
        }

        /** "Found: N bytes, SHA-256 ..." */
        public String found() {
            return "Found: " + size + " bytes, SHA-256 " + sha + ".";
        }

        /** "Expected: ... bytes, SHA-256 ..." */
        public String expected() {
            return "Expected: " + expectedName + ", "
                    + String.format(Locale.ROOT, "%,d", expectedSize)
                    + " bytes, SHA-256 " + expectedSha + ".";
        }
    }

    /** Size of the supported jar, from the configuration. */
    public static long expectedSize(Properties cfg) {
        // jar.size must be present and numeric; otherwise parseLong throws NumberFormatException,
        // which inspect does not catch.
        return Long.parseLong(cfg.getProperty("jar.size"));
    }

    /** True for .jar files of the supported size (no hashing). */
    public static boolean plausible(Path f, Properties cfg) {
        try {
            // The ".jar" suffix test ignores case. An I/O error while reading the size counts as
            // not plausible rather than failing.
            return f.getFileName().toString().toLowerCase().endsWith(".jar")
                    && Files.isRegularFile(f)
                    && Files.size(f) == expectedSize(cfg);
        } catch (IOException e) {
            return false;
        }
    }

    /** Full preflight check for an explicitly given jar. */
    public static Result inspect(Path f, Properties cfg) {
        Result r = new Result();
        r.expectedSha = cfg.getProperty("jar.sha256");
        r.expectedSize = expectedSize(cfg);
        r.expectedName = cfg.getProperty("jar.name");
        try {
            r.size = Files.size(f);
            // Do not hash arbitrarily large files.
            long maxSize = 64L * 1024 * 1024;
            // Files over 64 MiB (67,108,864 bytes) are UNKNOWN without a hash. The placeholder
            // text in sha can never equal a configured hash.
            if (r.size > maxSize) {
                r.kind = Kind.UNKNOWN;
                r.sha = "(not computed, file too large)";
                return r;
            }
            r.sha = GamePipeline.sha256(f);
        } catch (IOException e) {
            r.kind = Kind.UNREADABLE;
            r.detail = e.toString();
            return r;
        }
        // Both hash and size must match for OK. Known builds below are matched by hash alone.
        if (r.sha.equals(r.expectedSha) && r.size == r.expectedSize) {
            r.kind = Kind.OK;
            return r;
        }
        // Known builds are numbered known.1, known.2, and so on. The scan stops at the first
        // missing number, so any entry after a gap is ignored.
        for (int i = 1; cfg.getProperty("known." + i + ".sha256") != null; i++) {
            if (r.sha.equals(cfg.getProperty("known." + i + ".sha256"))) {
                r.kind = Kind.KNOWN_WRONG;
                r.knownName = cfg.getProperty("known." + i + ".name");
                return r;
            }
        }
        r.kind = Kind.UNKNOWN;
        return r;
    }
}
