package gothic3.port;

import gothic3.platform.Platform;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** Optional per-tick trace and in-between-frame checks.
 *
 *  Trace (system property {@code g3.trace.file}): one line per tick with a hash
 *  of the game state fields and of the canonical frame:
 *  <pre>
 *    t=&lt;tick&gt; gs=&lt;mode&gt; s=&lt;state hash&gt; f=&lt;frame hash&gt; a1=&lt;alpha1 hash&gt;
 *  </pre>
 *  With {@code g3.trace.fields} the per-field hashes go to a second file.
 *
 *  Verification ({@code g3.verify}) collects at shutdown:
 *  <ul>
 *    <li>how often the alpha=1 frame equals the canonical frame (pixel diff
 *        count per tick);</li>
 *    <li>which game state fields and entity row words the canonical render
 *        changed ({@link #canonicalBefore()}/{@link #canonicalAfter()});</li>
 *    <li>which game state fields changed across the in-between frames
 *        ({@link #intermediateStateDiff}).</li>
 *  </ul> */
public final class TickTrace {
    private TickTrace() {}

    /**
     * Properties are read once at class load.
     */
    private static final String FILE = System.getProperty("g3.trace.file");
    private static final boolean FIELDS = Boolean.getBoolean("g3.trace.fields");
    /** Parity/diff check; the report goes to stderr and next to the trace file. */
    private static final boolean VERIFY = Boolean.getBoolean("g3.verify");

    private static PrintWriter out;
    private static PrintWriter fieldsOut;
    private static String pendingLine;
    private static long lastTick = -1;
    private static long curState, curFrame, curA1;
    private static int curGs;
    private static boolean haveA1;

    // ---- verification --------------------------------------------------------
    private static long parityTicks, parityIdentical, parityMaxDiff;
    /** state field → {count, first tick} of changes caused by in-between frames */
    private static final TreeMap<String, long[]> intermediateChanged = new TreeMap<>();
    /** state field → {count of frames, first tick} changed by the canonical
     *  render itself */
    private static final TreeMap<String, long[]> canonicalChanged = new TreeMap<>();
    /** entity word index → number of canonical frames that wrote that word */
    private static final TreeMap<Integer, Long> entityWordsChanged = new TreeMap<>();
    private static Map<String, Long> canonBefore;
    private static int[][] entitiesBefore;
    private static long verifyTicks, canonicalFrames;
    private static boolean hookInstalled;
    /** ticks whose canonical/alpha=1 frames are written as canon_NNNNN.png /
     *  alpha1_NNNNN.png into the dump dir */
    private static final Set<Long> DUMP_TICKS = new HashSet<>();
    private static final String DUMP_DIR = System.getProperty("g3.dump.dir");
    /** Per-frame log: one line per frame with the camera and player pixel
     *  position, independent of the trace. */
    private static final String FRAME_LOG = System.getProperty("g3.frame.log");
    private static PrintWriter frameLog;
    static {
        String d = System.getProperty("g3.dump.ticks");
        // Comma-separated tick numbers; a non-numeric entry throws from this static initializer
        // and the class fails to initialise.
        if (d != null) for (String t : d.split(",")) if (!t.trim().isEmpty())
            DUMP_TICKS.add(Long.parseLong(t.trim()));
    }

    private static void dump(String name, int[] px) {
        if (DUMP_DIR == null) return;
        try {
            int w = Platform.getWidth(), h = Platform.getHeight();
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // px must hold at least w*h words in row order; the top byte is dropped by
            // TYPE_INT_RGB.
            bi.setRGB(0, 0, w, h, px, 0, w);
            File dir = new File(DUMP_DIR);
            dir.mkdirs();
            ImageIO.write(bi, "png", new File(dir, name + ".png"));
        } catch (Exception e) { System.err.println("[trace] dump failed: " + e); }
    }

    public static boolean enabled() { return FILE != null; }
    public static boolean frameLogEnabled() { return FRAME_LOG != null; }

    /** One line per presented frame: kind, tick, alpha, camera and player
     *  position in pixels, and the time in milliseconds. */
    public static synchronized void frame(char kind, long tick, float alpha,
                                          int camX, int camY, int playerPxX, int playerPxY) {
        if (FRAME_LOG == null) return;
        try {
            // Opened lazily on the first frame; the hook flushes it at exit.
            if (frameLog == null) {
                frameLog = new PrintWriter(new BufferedWriter(
                        new FileWriter(FRAME_LOG)));
                frameLog.println("kind tick alpha cameraX cameraY playerX playerY t_ms");
                installHook();
            }
            frameLog.println(kind + " " + tick + " " + String.format("%.3f", alpha) + " "
                    + camX + " " + camY + " " + playerPxX + " " + playerPxY
                    + " " + System.nanoTime() / 1_000_000);
        } catch (Exception e) { System.err.println("[trace] frame log: " + e); }
    }

    public static boolean verifyEnabled() { return VERIFY; }

    private static synchronized void open() {
        // If opening fails, out stays null and the next tick tries again.
        if (out != null || FILE == null) return;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(FILE)));
            if (FIELDS) fieldsOut = new PrintWriter(new BufferedWriter(
                    new FileWriter(FILE + ".fields")));
        } catch (Exception e) {
            System.err.println("[trace] cannot open " + FILE + ": " + e);
        }
        installHook();
    }

    private static synchronized void installHook() {
        // One hook, whichever of open, frame or canonicalBefore runs first.
        if (hookInstalled) return;
        hookInstalled = true;
        Runtime.getRuntime().addShutdownHook(new Thread(TickTrace::shutdown, "trace-shutdown"));
    }

    // FNV-1a over the pixel words
    public static long hashPixels(int[] px) {
        // 64-bit FNV-1a offset basis and prime, applied per 32-bit word rather than per byte.
        long h = 0xcbf29ce484222325L;
        // The mask keeps negative pixels from sign-extending into the upper 32 bits.
        for (int v : px) { h ^= v & 0xFFFFFFFFL; h *= 0x100000001b3L; }
        return h;
    }

    public static void tick(long tickNo, int gameState, int[] pixels) {
        if (out == null) open();
        lastTick = tickNo;
        curGs = gameState;
        // Cleared per tick, so a tick without an alpha-1 frame writes no a1 field.
        curA1 = 0; haveA1 = false;
        Map<String, Long> fh = StateHasher.fieldHashes();
        long h = 1125899906842597L;
        for (Map.Entry<String, Long> e : fh.entrySet()) {
            // Keys are mixed in too, so a renamed field changes the hash; the result depends on
            // the map's iteration order.
            h = StateHasher.mix(h, e.getKey().hashCode());
            h = StateHasher.mix(h, e.getValue());
        }
        curState = h;
        curFrame = hashPixels(pixels);
        if (DUMP_TICKS.contains(tickNo))
            dump(String.format("canon_%05d", tickNo), pixels);
        if (fieldsOut != null) for (Map.Entry<String, Long> e : fh.entrySet())
            fieldsOut.println(tickNo + " " + e.getKey() + " " + Long.toHexString(e.getValue()));
    }

    /** Hash of the alpha=1 frame of the current tick. */
    public static void alpha1Hash(int[] px) {
        curA1 = hashPixels(px);
        haveA1 = true;
    }

    public static void commit() {
        if (out == null) return;
        out.println("t=" + lastTick + " gs=" + curGs + " s=" + Long.toHexString(curState)
                + " f=" + Long.toHexString(curFrame)
                + (haveA1 ? " a1=" + Long.toHexString(curA1) : ""));
        // Flushed every line, so the trace is complete up to the last committed tick if the
        // process dies.
        out.flush();
        if (fieldsOut != null) fieldsOut.flush();
    }

    /** State hashes + entity snapshot before the canonical frame, so the
     *  writes of the canonical render can be attributed in
     *  {@link #canonicalAfter()}. */
    public static void canonicalBefore() {
        installHook();
        canonBefore = StateHasher.fieldHashes();
        int[][] ent = GameHooks.bridge().entities();
        entitiesBefore = ent == null ? null : deepCopy(ent);
    }

    public static void canonicalAfter() {
        canonicalFrames++;
        Map<String, Long> after = StateHasher.fieldHashes();
        for (Map.Entry<String, Long> e : after.entrySet()) {
            // canonicalBefore must have run first. Fields that are new after the render count as
            // changed, and fields that disappeared are not seen.
            Long b = canonBefore.get(e.getKey());
            if (b != null && b.equals(e.getValue())) continue;
            long[] c = canonicalChanged.computeIfAbsent(e.getKey(),
                    k -> new long[] { 0, lastTick + 1 });
            c[0]++;
        }
        int[][] ent = GameHooks.bridge().entities();
        // Words are compared only when the row count is unchanged, and only up to the shorter row.
        if (ent != null && entitiesBefore != null && ent.length == entitiesBefore.length) {
            for (int i = 0; i < ent.length; i++) {
                int[] a = entitiesBefore[i], b = ent[i];
                for (int w = 0; w < a.length && w < b.length; w++) {
                    if (a[w] != b[w]) entityWordsChanged.merge(w, 1L, Long::sum);
                }
            }
        }
    }

    private static int[][] deepCopy(int[][] a) {
        int[][] r = new int[a.length][];
        // Rows are cloned because they are written in place; a shallow copy would see the later
        // values.
        for (int i = 0; i < a.length; i++) r[i] = a[i].clone();
        return r;
    }

    /** Frame parity: the alpha=1 frame vs the canonical frame of the same tick. */
    public static void parity(long tick, int[] canonical, int[] alpha1) {
        parityTicks++;
        if (DUMP_TICKS.contains(tick)) dump(String.format("alpha1_%05d", tick), alpha1);
        long diff = 0;
        // alpha1 must be at least as long as canonical.
        for (int i = 0; i < canonical.length; i++) if (canonical[i] != alpha1[i]) diff++;
        if (diff == 0) { parityIdentical++; return; }
        parityMaxDiff = Math.max(parityMaxDiff, diff);
        // only the first three differing ticks are reported
        if (diff > 0 && parityTicks - parityIdentical <= 3)
            System.err.println("[verify] tick " + tick + ": alpha-1 frame differs in "
                    + diff + " pixels");
    }

    /** Game state hashes around the in-between frames: every changed field is
     *  counted. */
    public static void intermediateStateDiff(long tick, Map<String, Long> before,
            Map<String, Long> after) {
        verifyTicks++;
        for (Map.Entry<String, Long> e : after.entrySet()) {
            Long b = before.get(e.getKey());
            if (b != null && b.equals(e.getValue())) continue;
            long[] c = intermediateChanged.computeIfAbsent(e.getKey(), k -> new long[] { 0, tick });
            c[0]++;
        }
    }

    private static synchronized void shutdown() {
        if (VERIFY) {
            StringBuilder sb = new StringBuilder();
            sb.append("verify report\n");
            sb.append("canonical frames seen: ").append(canonicalFrames).append("\n");
            sb.append("ticks with in-between frames verified: ").append(verifyTicks).append("\n");
            sb.append("alpha=1 frame vs canonical frame: ")
                    .append(parityIdentical).append("/").append(parityTicks).append(" identical")
                    .append(" (max differing pixels ").append(parityMaxDiff).append(")\n");
            sb.append("game state fields changed by in-between frames (must be empty): ")
                    .append(intermediateChanged.isEmpty() ? "none" : "").append("\n");
            for (Map.Entry<String, long[]> e : intermediateChanged.entrySet())
                sb.append("   ").append(e.getKey()).append(" changed in ").append(e.getValue()[0])
                        .append(" ticks (first ").append(e.getValue()[1]).append(")\n");
            sb.append("fields changed by the canonical render itself ")
                    .append("(restored/rewound for in-between frames, see RenderMutations):\n");
            for (Map.Entry<String, long[]> e : canonicalChanged.entrySet())
                sb.append("   ").append(e.getKey()).append(" in ").append(e.getValue()[0])
                        .append(" frames (first tick ").append(e.getValue()[1]).append(")\n");
            sb.append("entity row words changed by the canonical render: ")
                    .append(entityWordsChanged).append("\n");
            sb.append("interpolation: ").append(TickInterpolation.stats()).append("\n");
            String r = sb.toString();
            System.err.print(r);
            // The report file is written only next to a trace file, and write errors are ignored.
            if (FILE != null) try (PrintWriter w = new PrintWriter(
                    new FileWriter(FILE + ".verify"))) { w.print(r); } catch (Exception ignored) {}
        }
        // Flushed rather than closed, since other threads may still write during shutdown.
        if (out != null) out.flush();
        if (fieldsOut != null) fieldsOut.flush();
        if (frameLog != null) frameLog.flush();
    }
}
