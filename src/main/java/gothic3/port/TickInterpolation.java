package gothic3.port;

/** Between-tick display interpolation of entity positions and the camera.
 *  {@link #capture} records the previous and current tick's positions on side
 *  tables and decides per entity whether the pair may be blended;
 *  {@link #begin}/{@link #end} write the blended positions into the entity rows
 *  for one render and put the originals back afterwards.
 *
 *  Only entities whose kind stayed the same and whose position moved no more
 *  than the limit for their kind are blended; everything else shows its
 *  current-tick value at every alpha. Camera pairs are jump-guarded the same
 *  way against a limit derived from the screen width.
 */
public final class TickInterpolation {
    // Entity flag bits (row word 3).
    public static final int F_FREE_POS   = 0x8;
    public static final int F_PLAYER     = 0x10;
    public static final int F_NPC        = 0x20;
    public static final int F_PROJECTILE = 0x800;
    public static final int F_SPELLCAST  = 0x4000;
    public static final int F_INACTIVE   = 0x10000;
    public static final int F_FX         = 0x40000;

    // Positions jumping further than this between the pair are not blended
    // and show the current position.
    private static final int LIMIT_ACTOR = 4096;
    /**
     * 128 * 256 = 32768.
     */
    private static final int LIMIT_PROJECTILE = 128 * 256;
    private static final int LIMIT_OTHER = 8192;

    private static final int STRIDE = 4; // x, y, x2, y2 per row, packed in a flat array

    // A new table or key starts a new epoch: nothing is blended across it.
    private static Object epochTable;
    private static int epochKey;
    private static int[][] table;   // the per-tick current rows (the render target)

    private static int[] prev = new int[0];   // previous tick's positions
    private static int[] cur = new int[0];    // current tick's positions
    private static int[] curFlags = new int[0];
    private static boolean[] prevValid = new boolean[0];
    private static boolean[] curValid = new boolean[0];
    private static boolean[] blend = new boolean[0];   // blend this entity this tick

    private static int camPrevX, camPrevY, camCurX, camCurY;
    private static boolean camBlend;

    private static float alpha = 1f;

    // begin/end blending state
    private static boolean active;
    private static int[] saved = new int[0];
    private static int[][] savedTable;

    // counters (reported by stats())
    private static long statCaptured, statBlended, statSkippedJump, statCameraJumps, statEpochs;

    private TickInterpolation() {}

    public static String stats() {
        return "captures=" + statCaptured + " blendedEntitiesLastTick=" + statBlended
                + " entityJumpsSkipped=" + statSkippedJump + " cameraJumps=" + statCameraJumps
                + " epochs=" + statEpochs;
    }

    private static boolean isValid(int flags) {
        // Only free-positioned rows are tracked; an inactive projectile or FX
        // row is not.
        if ((flags & F_FREE_POS) == 0) return false;
        if ((flags & (F_PROJECTILE | F_FX)) != 0 && (flags & F_INACTIVE) != 0) return false;
        return true;
    }

    private static int limitFor(int flags) {
        // Actor bits are checked first, so a row with both actor and projectile bits gets the
        // actor limit.
        if ((flags & (F_PLAYER | F_NPC)) != 0) return LIMIT_ACTOR;
        if ((flags & F_PROJECTILE) != 0) return LIMIT_PROJECTILE;
        return LIMIT_OTHER;
    }

    // A change of kind between the two ticks breaks the blend.
    private static int kindOf(int flags) {
        // SPELLCAST is part of the kind, but it does not change the limit.
        return flags & (F_PLAYER | F_NPC | F_PROJECTILE | F_SPELLCAST | F_FX);
    }

    /** Records the current tick's entity positions and camera, shifting the
     *  previous ones, and decides per entity whether the pair may be blended.
     */
    public static void capture(int[][] entities, int key, int camX, int camY, int screenW) {
        statCaptured++;
        // Identity comparison: a new array object or a different key starts a new epoch, even if
        // the contents are equal.
        boolean newEpoch = entities != epochTable || key != epochKey;
        if (newEpoch) {
            statEpochs++;
            epochTable = entities;
            epochKey = key;
            int n = entities == null ? 0 : entities.length;
            // Side tables are resized only here; a given array object always has the same length,
            // so every index below the row count stays in range.
            prev = new int[n * STRIDE]; cur = new int[n * STRIDE];
            curFlags = new int[n];
            prevValid = new boolean[n]; curValid = new boolean[n]; blend = new boolean[n];
            saved = new int[n * STRIDE];
        }
        table = entities;
        int n = entities == null ? 0 : entities.length;

        // shift current -> previous
        System.arraycopy(cur, 0, prev, 0, cur.length);
        // Swapping avoids a copy; the loop below overwrites every curValid entry for the current
        // rows.
        boolean[] tv = prevValid; prevValid = curValid; curValid = tv;
        // Cloned before the loop overwrites curFlags, so the kind comparison sees the previous
        // tick's flags.
        int[] prevFlags = curFlags.clone();

        int blended = 0;
        for (int i = 0; i < n; i++) {
            int[] e = entities[i];
            int flags = e[3];
            boolean v = isValid(flags);
            curValid[i] = v; curFlags[i] = flags;
            if (v) {
                // Row words 4/5 hold the position; words 6/7 hold a projectile's end point.
                cur[i * STRIDE] = e[4]; cur[i * STRIDE + 1] = e[5];
                if ((flags & F_PROJECTILE) != 0) {   // only projectiles keep a second endpoint
                    cur[i * STRIDE + 2] = e[6]; cur[i * STRIDE + 3] = e[7];
                } else {
                    // Non-projectiles keep their end slots at zero, so the end-point check never
                    // reads old values.
                    cur[i * STRIDE + 2] = cur[i * STRIDE + 3] = 0;
                }
            } else {
                cur[i * STRIDE] = cur[i * STRIDE + 1] =
                        cur[i * STRIDE + 2] = cur[i * STRIDE + 3] = 0;
            }
            boolean b = false;
            // A pair blends only inside one epoch, with both ticks tracked and the kind unchanged;
            // a new epoch never blends, so its stale prev values go unused.
            if (!newEpoch && v && prevValid[i] && kindOf(flags) == kindOf(prevFlags[i])) {
                int lim = limitFor(flags);
                // Each axis is checked on its own: an actor moving 5000 on x fails the 4096 limit
                // and shows the current position.
                b = Math.abs(cur[i * STRIDE] - prev[i * STRIDE]) <= lim
                        && Math.abs(cur[i * STRIDE + 1] - prev[i * STRIDE + 1]) <= lim;
                if (b && (flags & F_PROJECTILE) != 0) {
                    b = Math.abs(cur[i * STRIDE + 2] - prev[i * STRIDE + 2]) <= lim
                            && Math.abs(cur[i * STRIDE + 3] - prev[i * STRIDE + 3]) <= lim;
                }
                if (!b) statSkippedJump++;
            }
            blend[i] = b;
            if (b) blended++;
        }
        statBlended = blended;

        // camera: jumps degrade to the current value
        camPrevX = camCurX; camPrevY = camCurY;
        camCurX = camX; camCurY = camY;
        // Jump limit is the screen width, but at least 64: width 320 allows 320, width 0 allows
        // 64.
        int jump = Math.max(screenW, 64);
        camBlend = !newEpoch && Math.abs(camCurX - camPrevX) <= jump
                && Math.abs(camCurY - camPrevY) <= jump;
        // The first capture of an epoch never blends and is not counted as a jump.
        if (!newEpoch && !camBlend) statCameraJumps++;
    }

    public static void setAlpha(float a) { alpha = a < 0 ? 0 : a > 1 ? 1 : a; }
    public static float alpha() { return alpha; }

    /**
     * Rounded offset from a: lerp(100, 200, 0.25f) = 125; t=0 gives a and t=1 gives exactly b.
     */
    private static int lerp(int a, int b, float t) { return a + Math.round((b - a) * t); }

    /** Interpolated coordinate of entity {@code i} at the current alpha; the
     *  row's own value when the entity is not blended. */
    public static int interpolatedX(int i) { return coord(i, 0); }
    public static int interpolatedY(int i) { return coord(i, 1); }
    /** Same for any of the four tracked coordinates (k=2/3: projectile end point). */
    public static int interpolatedCoord(int i, int k) { return coord(i, k); }
    private static int coord(int i, int k) {
        if (table == null || i < 0 || i >= table.length) return 0;
        // During begin/end an unblended row is never rewritten, so its own value is the
        // current-tick value.
        if (!blend[i]) return table[i][4 + k];
        return lerp(prev[i * STRIDE + k], cur[i * STRIDE + k], alpha);
    }

    /** Whether entity {@code i} is blended this tick. */
    public static boolean entityInterpolated(int i) {
        return table != null && i >= 0 && i < blend.length && blend[i];
    }

    /** Camera position at the current alpha. */
    public static int cameraX() { return camBlend ? lerp(camPrevX, camCurX, alpha) : camCurX; }
    public static int cameraY() { return camBlend ? lerp(camPrevY, camCurY, alpha) : camCurY; }
    public static boolean cameraInterpolated() { return camBlend; }

    /** Writes the blended positions into the entity rows for one render; the
     *  originals are put back by {@link #end}.
     */
    public static void begin(float a, int[][] entities) {
        // begin and end must be strictly paired.
        if (active) throw new IllegalStateException("TickInterpolation.begin without end");
        setAlpha(a);
        // A table other than the captured one is left untouched, and the matching end is then a
        // no-op.
        if (entities != table || entities == null) { active = false; savedTable = null; return; }
        active = true; savedTable = entities;
        for (int i = 0; i < entities.length; i++) {
            if (!blend[i]) continue;
            int[] e = entities[i];
            int o = i * STRIDE;
            // Originals are saved before overwriting so end can restore them.
            saved[o] = e[4]; saved[o + 1] = e[5];
            e[4] = lerp(prev[o], cur[o], alpha);
            e[5] = lerp(prev[o + 1], cur[o + 1], alpha);
            if ((curFlags[i] & F_PROJECTILE) != 0) {
                saved[o + 2] = e[6]; saved[o + 3] = e[7];
                e[6] = lerp(prev[o + 2], cur[o + 2], alpha);
                e[7] = lerp(prev[o + 3], cur[o + 3], alpha);
            }
        }
    }

    public static void end() {
        if (!active) return;
        active = false;
        int[][] entities = savedTable; savedTable = null;
        // Restores exactly the words begin wrote, using the same blend and curFlags; capture must
        // not run between begin and end.
        for (int i = 0; i < entities.length; i++) {
            if (!blend[i]) continue;
            int[] e = entities[i];
            int o = i * STRIDE;
            e[4] = saved[o]; e[5] = saved[o + 1];
            if ((curFlags[i] & F_PROJECTILE) != 0) { e[6] = saved[o + 2]; e[7] = saved[o + 3]; }
        }
    }

    public static boolean isActive() { return active; }

    /** True when {@code entities} is the table captured last. */
    public static boolean matches(int[][] entities) { return entities != null && entities == table; }
}
