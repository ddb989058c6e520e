/*
 * Builds the pickable quads of a map snapshot and casts editor rays against them. The constructor
 * runs build, which walks every cell. Visible ground tiles emit quads, the stacked layer-1 run
 * above each cell is decoded into quads, and cells merged into structures are replaced by the
 * structures' own picks. While building, build also records each structure tile's stand depth and
 * counts uses per tile id. pick then tests every quad as two triangles and keeps the nearest hit
 * whose texel is opaque enough.
 */
package gothic3.desktop.render3d.editor;

import com.badlogic.gdx.math.Vector3;

import gothic3.desktop.render3d.TileTable;
import gothic3.desktop.render3d.structures.Settings;
import gothic3.desktop.render3d.structures.Structures;
import gothic3.platform.scene3d.MapSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

/**
 * Per-tile pick geometry of the edited map, in grid coordinates. Cells merged
 * into structures (see {@link Structures#build}) are picked through the
 * structure's own quads.
 */
final class PickGeometry {

    /** Height of decal quads above their base plane. */
    static final float DECAL_Y = 0.004f;

    /**
     * Corners a, b, c and d are stored as x, y, z triples; pick tests triangles (a,b,c) and
     * (a,c,d).
     */
    static final class Quad {
        final float[] p = new float[12]; // a,b,c,d
        int layer;       // 0 ground, 1 structure
        int tile, transform;
        int cx, cy;      // owning cell
        int depth;       // elevation (layer 1), -1 for ground
        int baseRow;     // standing row (layer 1)
        TileTable.Shape shape;
        boolean decal;   // ground tag floats above its cell
        boolean hiddenGhost; // hidden-kind tiles are ghost-only
    }

    static final class Hit {
        Quad quad;
        float t;          // ray parameter
    }

    final MapSnapshot map;
    final TileTable table;
    /**
     * Stored so callers can compare it with the table's current version.
     */
    final int tableVersion; // table version at build time
    final List<Quad> quads = new ArrayList<>();

    /** Stand depth of the structure tile at a cell, -1 if none. */
    final byte[] depth1;
    /** Use counts per tile id, per layer. */
    final int[] used0 = new int[256], used1 = new int[256];

    /**
     * depth1 must be filled with -1 before build, because build only writes depths for visible
     * layer-1 tiles.
     */
    PickGeometry(MapSnapshot m, TileTable table) {
        this.map = m;
        this.table = table;
        this.tableVersion = table.version();
        depth1 = new byte[m.w * m.h];
        Arrays.fill(depth1, (byte) -1);
        build();
    }

    /**
     * The byte cast makes ids 128-255 negative (0xff becomes -1), so callers that check id >= 0
     * treat these as empty.
     */
    int tile0(int x, int y) { return (byte) (map.cells[y * map.w + x] & 0xff); }
    int tile1(int x, int y) { return (byte) ((map.cells[y * map.w + x] >> 16) & 0xff); }

    int transform0(int x, int y) { return map.cells[y * map.w + x] >> 8 & 7; }
    int transform1(int x, int y) { return map.cells[y * map.w + x] >> 24 & 7; }
    int depth(int x, int y) { return depth1[y * map.w + x]; }

    /** True if the tile has any non-transparent pixel. */
    private boolean opaque(int layer, int id) {
        // The tile sits at column id % cols and row id / cols % rows; for example, with 8 columns,
        // id 19 is column 3, row 2. A tile rectangle that runs past the sheet counts as
        // transparent.
        var sh = layer == 0 ? map.sheet0 : map.sheet1;
        if (sh == null || id < 0) return false;
        int cols = layer == 0 ? map.cols0 : map.cols1;
        int rows = layer == 0 ? map.rows0 : map.rows1;
        int sx = id % cols * map.tileW, sy = id / cols % rows * map.tileH;
        if (sx + map.tileW > sh.getWidth() || sy + map.tileH > sh.getHeight()) return false;
        int[] px = sh.getPixelsInternal();
        for (int y = 0; y < map.tileH; y++) {
            for (int x = 0; x < map.tileW; x++) {
                if ((px[(sy + y) * sh.getWidth() + sx + x] >>> 24) != 0) return true;
            }
        }
        return false;
    }

    /**
     * Opacity is computed at most once per layer and id, then read from opq; ids reaching here
     * come from byte casts, so they are at most 127.
     */
    private boolean vis(int layer, int id) {
        if (id < 0) return false;
        if (!opqKnown[layer][id]) { opq[layer][id] = opaque(layer, id); opqKnown[layer][id] = true; }
        return opq[layer][id];
    }

    /** Cached opacity per layer and tile id, each decided once. */
    private final boolean[][] opq = new boolean[2][256], opqKnown = new boolean[2][256];

    /**
     * Each quad made here is appended to quads, which is the pool pick scans.
     */
    private Quad make(int layer, int tile, int transform, int cx, int cy, int depth, int base,
                      TileTable.Shape s, boolean decal) {
        Quad q = new Quad();
        q.layer = layer; q.tile = tile; q.transform = transform; q.cx = cx; q.cy = cy;
        q.depth = depth; q.baseRow = base; q.shape = s; q.decal = decal;
        q.hiddenGhost = s.kind == TileTable.Kind.HIDDEN;
        quads.add(q);
        return q;
    }

    private static void set(Quad q, float... v) { System.arraycopy(v, 0, q.p, 0, 12); }

    /**
     * Horizontal unit square at height y, spanning x..x+1 and grid row z..z+1.
     */
    private void floor(Quad q, int x, int z, float y) {
        set(q, x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1);
    }

    /**
     * Quad from a top edge at (zt, yt) down to a bottom edge at (zb, yb), one unit wide along x.
     */
    private void stand(Quad q, int x, float zb, float yb, float zt, float yt) {
        set(q, x, yt, zt, x + 1, yt, zt, x + 1, yb, zb, x, yb, zb);
    }

    /**
     * Chooses geometry by shape kind. Ground floors lie at 0 and layer-1 floors float at DECAL_Y.
     * A ground DECK is raised by param, and ground STAIRS by half of param2. CROSS makes two
     * diagonal vertical quads over rows base..base+1. SLOPE tilts to (z2, y2), and any other kind
     * stands upright at zc from yc to yc+1.
     */
    private void emit(int layer, int id, int t, int x, int r, int base, int depth,
                      TileTable.Shape s, float zc, float yc, float z2, float y2) {
        switch (s.kind) {
            case FLOOR -> floor(make(layer, id, t, x, r, depth, base, s, layer == 1), x, r, layer == 0 ? 0 : DECAL_Y);
            case FLAT -> floor(make(layer, id, t, x, r, depth, base, s, true), x, r, DECAL_Y);
            case DECK ->
                    floor(make(layer, id, t, x, r, depth, base, s, false), x, r, layer == 0 ? s.param : DECAL_Y);
            case STEPS, FLIGHT ->
                    floor(make(layer, id, t, x, r, depth, base, s, false), x, r, layer == 0 ? 0 : DECAL_Y);
            case STAIRS ->
                    floor(make(layer, id, t, x, r, depth, base, s, false), x, r, layer == 0 ? 0.5f * s.param2 : DECAL_Y);
            case CROSS -> {
                float y0 = yc;
                set(make(layer, id, t, x, r, depth, base, s, false),
                        x, y0 + 1, base + 1, x + 1, y0 + 1, base, x + 1, y0, base, x, y0, base + 1);
                set(make(layer, id, t, x, r, depth, base, s, false),
                        x, y0 + 1, base, x + 1, y0 + 1, base + 1, x + 1, y0, base + 1, x, y0, base);
            }
            case SLOPE -> stand(make(layer, id, t, x, r, depth, base, s, false), x, zc, yc, z2, y2);
            default -> stand(make(layer, id, t, x, r, depth, base, s, false), x, zc, yc, zc, yc + 1);
        }
    }

    private void build() {
        int w = map.w, h = map.h;
        int[] cells = map.cells;
        // decode a column's stacked run into reused scratch, no garbage
        int[] entryRow = new int[8], entryId = new int[8], entryTransform = new int[8], entryDepth = new int[8];
        TileTable.Shape[] entryShape = new TileTable.Shape[8];

        // Any runtime failure in loading settings or building structures leaves st null, so every
        // layer-1 tile is emitted as a plain quad.
        Structures.Result st = null;
        try {
            Settings cfg = Settings.load();
            if (cfg.enabled && map.sheet1 != null) st = Structures.build(map, table, cfg);
        } catch (RuntimeException ignored) {
            st = null; // fall back to plain tiles
        }
        boolean[] covered = st == null ? null : st.covered;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = cells[y * w + x];

                // ground tile, if it has any visible pixel
                int id = (byte) (cell & 0xff);
                if (id >= 0 && map.sheet0 != null && vis(0, id)) {
                    used0[id]++;
                    TileTable.Shape s = table.get(map.mapId, 0, map.tileset0, id, -1, x, y);
                    // Ground quads use row y as both cell and base row, with depth -1; floor kinds
                    // ignore the zc/yc arguments.
                    emit(0, id, cell >> 8 & 7, x, y, y, -1, s, y + 1, 0, y + 1, 1);
                }

                if (map.sheet1 == null) continue;

                // structure column: decode the stepped run.
                // Next offset: bits 28-30, facing transform: bits 24-26.
                int n = 0;
                // Bits 12-14 give the depth of the first stacked entry, which lies on row y -
                // depth. Each entry's bits 28-30 give the next depth, and 7 ends the run. For
                // example, starting at y = 10 with depth 0 then 1 visits rows 10 and 9. guard caps
                // the run at the 8 scratch slots.
                int o = cell >> 12 & 7, guard = 0;
                while (o != 7 && guard++ < 8) {
                    int r = y - o;
                    // A run reaching above the top map row stops there.
                    if (r < 0) break;
                    int rc = cells[r * w + x];
                    int tid = (byte) (rc >> 16 & 0xff);
                    entryRow[n] = r;
                    entryId[n] = tid;
                    entryTransform[n] = rc >> 24 & 7;
                    entryDepth[n] = o;
                    boolean v = tid >= 0 && vis(1, tid);
                    // Invisible entries keep a null shape: they are not emitted, but they still
                    // advance the stack geometry.
                    entryShape[n] = v ? table.get(map.mapId, 1, map.tileset1, tid, o, x, r) : null;
                    if (v) {
                        depth1[r * w + x] = (byte) o;
                        used1[tid]++;
                    }
                    n++;
                    o = rc >> 28 & 7;
                }
                // Each entry starts where the previous one's top edge ended, beginning at the
                // front edge of the base cell at ground height.
                float zc = y + 1, yc = 0;
                for (int level = 0, i = 0; i < n; i++) {
                    // Skipped depths lift the stack one unit each. For entries at depth 0 and then
                    // 2, the first ends at yc 1 and level 1, and the loop adds 1 more, so the
                    // second starts at yc 2.
                    for (; level < entryDepth[i]; level++) yc += 1;
                    TileTable.Shape s = entryShape[i];
                    float z2 = zc, y2 = yc + 1;
                    if (s != null && s.kind == TileTable.Kind.SLOPE) {
                        // A slope of param degrees bends the top edge back by sin and up by cos;
                        // at 30 degrees, z2 = zc - 0.5 and y2 = yc + 0.866.
                        double a = Math.toRadians(s.param);
                        z2 = zc - (float) Math.sin(a);
                        y2 = yc + (float) Math.cos(a);
                    }
                    // covered cells are picked through the structure picks below
                    if (s != null && (covered == null || !covered[entryRow[i] * w + x]))
                        emit(1, entryId[i], entryTransform[i], x, entryRow[i], y, entryDepth[i], s, zc, yc, z2, y2);
                    zc = z2;
                    yc = y2;
                    // Moves the level counter past this entry's depth, so the next gap is measured
                    // from here.
                    level = entryDepth[i] + 1;
                }
            }
        }

        // tiles merged into structures join the raycast pool so they stay editable
        if (st != null) {
            // A pick's depth comes from depth1 and is clamped to 0 where none was recorded; its
            // corners are copied from the pick's own points.
            for (Structures.Pick p : st.picks) {
                int dep = Math.max(0, depth1[p.y * w + p.x]);
                TileTable.Shape sh = table.get(map.mapId, 1, map.tileset1, p.tile, dep, p.x, p.y);
                set(make(1, p.tile, p.transform, p.x, p.y, dep, p.y + dep, sh, false), p.p);
            }
        }
    }

    // scratch vectors for tri()
    private final Vector3 edge1 = new Vector3(), edge2 = new Vector3(), pvec = new Vector3(), tvec = new Vector3(), qvec = new Vector3();

    /** Moeller-Trumbore against one triangle; returns ray parameter, -1 miss. */
    private float tri(Quad q, int a, int b, int c, Vector3 o, Vector3 d, float[] out) {
        // u and v are the barycentric weights of corners b and c, returned in out[1] and out[2]. A
        // determinant near zero (ray parallel to the triangle) or weights outside the triangle
        // give -1. A returned t can still be zero or negative, and pick rejects those.
        float[] p = q.p;
        edge1.set(p[b * 3] - p[a * 3], p[b * 3 + 1] - p[a * 3 + 1], p[b * 3 + 2] - p[a * 3 + 2]);
        edge2.set(p[c * 3] - p[a * 3], p[c * 3 + 1] - p[a * 3 + 1], p[c * 3 + 2] - p[a * 3 + 2]);
        pvec.set(d).crs(edge2);
        float det = edge1.dot(pvec);
        if (Math.abs(det) < 1e-9f) return -1;
        float inv = 1 / det;
        tvec.set(o.x - p[a * 3], o.y - p[a * 3 + 1], o.z - p[a * 3 + 2]);
        float u = tvec.dot(pvec) * inv;
        if (u < 0 || u > 1) return -1;
        qvec.set(tvec).crs(edge1);
        float v = d.dot(qvec) * inv;
        if (v < 0 || u + v > 1) return -1;
        float t = edge2.dot(qvec) * inv;
        out[1] = u;
        out[2] = v;
        return t;
    }

    /** Texel alpha at a and b on the quad's source sheet, transform-aware. */
    private int alpha(Quad q, float a, float b) {
        // Without a sheet the texel counts as fully opaque (255); a texel past the sheet edge
        // counts as 0.
        var sh = q.layer == 0 ? map.sheet0 : map.sheet1;
        if (sh == null) return 255;
        int cols = q.layer == 0 ? map.cols0 : map.cols1;
        int rows = q.layer == 0 ? map.rows0 : map.rows1;
        float u, v; // across the tile, downward
        // Transforms 1-7 flip and/or swap the axes. For example, transform 2 at a = 0.25, b = 0.5
        // gives u = 0.75, v = 0.5, which is texel (12, 8) on a 16-pixel tile.
        switch (q.transform & 7) {
            case 1 -> {
                u = a;
                v = 1 - b;
            }
            case 2 -> {
                u = 1 - a;
                v = b;
            }
            case 3 -> {
                u = 1 - a;
                v = 1 - b;
            }
            case 4 -> {
                u = b;
                v = a;
            }
            case 5 -> {
                u = b;
                v = 1 - a;
            }
            case 6 -> {
                u = 1 - b;
                v = a;
            }
            case 7 -> {
                u = 1 - b;
                v = 1 - a;
            }
            default -> {
                u = a;
                v = b;
            }
        }
        int px = (int) Math.min(map.tileW - 1, Math.max(0, u * map.tileW));
        int py = (int) Math.min(map.tileH - 1, Math.max(0, v * map.tileH));
        int sx = q.tile % cols * map.tileW + px, sy = q.tile / cols % rows * map.tileH + py;
        return sx < sh.getWidth() && sy < sh.getHeight() ? sh.getPixelsInternal()[sy * sh.getWidth() + sx] >>> 24 : 0;
    }

    /**
     * Closest hit along the ray; quads are two-sided, and hits on texels that
     * are too transparent are skipped.
     */
    Hit pick(Vector3 o, Vector3 d) {
        Hit best = null;
        float[] out = new float[3];
        for (Quad q : quads) {
            // Both branches convert to quad coordinates: a runs along edge a→b and b along edge
            // a→d. On (a,b,c) these are (u+v, v); on (a,c,d) they are (u, u+v).
            float t = tri(q, 0, 1, 2, o, d, out);
            float a = 0, b = 0;
            if (t > 0) {
                a = out[1] + out[2];
                b = out[2];
            } else {
                t = tri(q, 0, 2, 3, o, d, out);
                if (t <= 0) continue;
                a = out[1];
                b = out[1] + out[2];
            }
            // Only a strictly closer hit replaces best, so on ties the earlier quad in the list
            // wins.
            if (best != null && t >= best.t) continue; // depth order
            // transparent under the cursor: what lies behind shows through
            if (alpha(q, a, b) < (q.decal ? 24 : 100)) continue;
            if (best == null) best = new Hit();
            best.quad = q;
            best.t = t;
        }
        return best;
    }

    /** First quad of a specific (layer, cell) pair, null if none. */
    Quad quadAt(int layer, int x, int y) {
        // This is a linear scan in build order; for a CROSS tile it returns the first of its two
        // quads.
        for (Quad q : quads) {
            if (q.layer == layer && q.cx == x && q.cy == y) return q;
        }
        return null;
    }
}
