/*
 * Turns a tile map snapshot into chunked 3D meshes and draws them. The constructor runs a fixed
 * pipeline: optional structure faces, plateau lifts behind flights of steps, per-cell geometry for
 * the ground layer and the stacked layer-1 tiles, structure quads, skirts under raised areas, the
 * background colour and an optional faded surround. It then turns each 16×16 chunk's QuadBuilders
 * into meshes and feeds the non-decal ones to an AoField. Geometry is sorted into seven buckets
 * per chunk by texture and pass, and the draw methods pick buckets and frustum-cull chunks. The
 * shared corner array and curLift carry state between helpers, so corners() and curLift must be
 * set before quads are added.
 */
package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import gothic3.desktop.render3d.structures.Settings;
import gothic3.desktop.render3d.structures.StructureDump;
import gothic3.desktop.render3d.structures.Structures;
import gothic3.platform.scene3d.MapSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

final class MapMesh {

    final MapSnapshot map;
    private final TileTable table;
    /**
     * Chunk grid size, rounded up: a 40-cell-wide map gives (40 + 15) / 16 = 3 chunk columns, the
     * last one 8 cells wide.
     */
    private final int ncx;
    private final int ncy;
    /**
     * Indexed cy * ncx + cx; filled only at the end of the constructor, from builders.
     */
    private final Chunk[] chunks;

    static final int CH = 16;
    /**
     * Height dropped by each tread of a STEPS tile; a tile with n treads sinks to -n * STEP_H.
     */
    static final float STEP_H = 0.09f;
    /**
     * Components of the unit normal (0, 0.5, 0.866) shared by both quads of a CROSS tile, tilted
     * 30 degrees from +z toward +y.
     */
    static final float CARD_NY = 0.5f;
    static final float CARD_NZ = 0.866f;

    /**
     * Textures of the two tile sheets; null when the snapshot has no such sheet, in which case
     * drawBucket skips every bucket that uses it.
     */
    private final Texture tex0;
    private final Texture tex1;

    private final boolean[][] opaqueCache = new boolean[2][];

    private final byte[][] opaqueKnown = new byte[2][];

    /**
     * Per chunk, one lazily created QuadBuilder per bucket: 0 layer-0 floors, 1 layer-1 geometry,
     * 2 layer-1 flat decals, 3 coloured block caps, 4 layer-0 flat decals, 5 layer-0 standing
     * geometry and skirts, 6 structure faces. Each row is set to null once its meshes are built.
     */
    private final QuadBuilder[][] builders;

    /**
     * Built from every non-decal bucket mesh; stays null if there is no such mesh.
     */
    AoField aoField;


    /**
     * Fraction of a tile trimmed from each edge in uv(), so texture coordinates stay 0.02 of a
     * tile inside the tile's own pixels instead of touching the neighbouring tile in the sheet.
     */
    private static final float INSET = 0.02f;

    private static final float WHITE = Color.WHITE.toFloatBits();

    /**
     * Darker vertex colour for the front face of a deck, which is textured with the unturned tile.
     */
    private static final float FACE = new Color(0.72f, 0.7f, 0.68f, 1f).toFloatBits();

    /**
     * Height of flat decals and layer-1 floors above layer-0 floors, keeping the two coplanar
     * surfaces apart in the depth buffer.
     */
    private static final float DECAL_Y = 0.004f;
    /**
     * Extra depth in cells added behind each chunk's bounding box, so geometry that reaches back
     * from the chunk's rows, such as block sides and caps spanning zc - depth, stays inside the
     * box used for culling.
     */
    private static final float DEPTH_PAD = 8f;

    /**
     * Meshes of the faded surround built by buildSurround; drawn by drawDecals without culling.
     */
    private List<Mesh> skirt = new ArrayList<Mesh>();

    /**
     * Packed 0xRRGGBB colour from computeBackground; 0 when there is no ground sheet or no tile
     * has opaque pixels.
     */
    int bgRgb;

    /**
     * Per cell, set from the structure result; a layer-1 tile whose row is marked here is not
     * emitted by build(). Null when structures are off or failed.
     */
    private boolean[] structCovered;


    /**
     * Target height of a vertical run of layer-0 UPRIGHT tiles, or 0 to draw each such tile one
     * unit tall. Set in buildStructures before any early return, so it applies even when
     * structures are disabled.
     */
    private float l0WallH;

    /**
     * Structure atlas texture; null leaves bucket 6 undrawn.
     */
    private Texture texS;

    /**
     * Same as the four-argument constructor with no surround.
     */
    MapMesh(MapSnapshot m, TileTable table, TextureCache tc) {
        this(m, table, tc, 0);
    }

    MapMesh(MapSnapshot m, TileTable table, TextureCache tc, int surround) {
        this.map = m;
        this.table = table;
        tex0 = m.sheet0 == null ? null : tc.get(m.sheet0);
        tex1 = m.sheet1 == null ? null : tc.get(m.sheet1);
        ncx = (m.w + CH - 1) / CH;
        ncy = (m.h + CH - 1) / CH;
        chunks = new Chunk[ncx * ncy];
        builders = new QuadBuilder[chunks.length][7];
        // Must run before build(): it sets l0WallH and structCovered, which emit() and build()
        // read.
        Structures.Result st = buildStructures(tc);

        // Plateau lifts must exist before build() and emitStructures(), which raise each quad by
        // cellLift through curLift.
        computePlateaus();
        build();
        if (st != null) emitStructures(st);

        // Skirt quads carry absolute heights, so the lift left over from the last built cell must
        // not be added to them.
        curLift = 0f;
        emitSkirts();

        computeBackground();
        // The surround uses its own QuadBuilder, so curLift does not affect it and it stays out of
        // the chunks.
        if (surround > 0) buildSurround(surround);

        for (int i = 0; i < chunks.length; i++) {
            Chunk c = new Chunk();
            int cx = i % ncx;
            int cy = i / ncx;
            // The box spans the chunk's cells in x, from just below ground to 10 units above the
            // highest plateau in y, and in z from DEPTH_PAD behind the chunk to one cell past its
            // last row, because a row's front faces sit at row + 1. Example: chunk (1, 2) of a 40
            // × 40 map covers x 16..32 and z 24..41.
            c.box.set(new Vector3(cx * CH, -0.6f, cy * CH - DEPTH_PAD),
                    new Vector3(Math.min(m.w, (cx + 1) * CH), 10f + maxLift,
                            Math.min(m.h, (cy + 1) * CH) + 1));
            for (int b = 0; b < 7; b++) {
                QuadBuilder qb = builders[i][b];
                if (qb != null && !qb.isEmpty()) {
                    // Each build() yields a list of meshes; a chunk counts as non-empty once any
                    // bucket has quads.
                    c.meshes[b] = qb.build();
                    c.empty = false;

                    // decal buckets (2, 4) do not contribute to ambient occlusion
                    if (b != 2 && b != 4) {
                        // An AO failure is only logged; the chunk keeps its meshes and the
                        // constructor goes on.
                        try {
                            if (aoField == null) aoField = new AoField(m.w, m.h);
                            for (Mesh am : c.meshes[b])
                                aoField.addMesh(am);
                        } catch (RuntimeException e) {
                            System.err.println("[render3d] AO field failed: " + e);
                        }
                    }
                }
            }
            chunks[i] = c;
            // Releases this chunk's builders once its meshes exist.
            builders[i] = null;
        }
    }


    private Structures.Result buildStructures(TextureCache tc) {
        try {
            Settings cfg = Settings.load();

            // When this system property names a file, the structure data for the map is dumped
            // there before any other check.
            String sd = System.getProperty("g3.render3d.structdump");
            if (sd != null) StructureDump.dump(map, new File(sd));

            // Uniform wall height applies only when configured above 0 and either tileset of the
            // map is listed for it.
            l0WallH = cfg.uniformWall > 0 && (cfg.uniformWallTilesets.contains(map.tileset0)
                    || cfg.uniformWallTilesets.contains(map.tileset1))
                    ? cfg.uniformWall : 0f;
            // Structures need the layer-1 sheet; without it, or when disabled, tiles are drawn one
            // by one.
            if (!cfg.enabled || map.sheet1 == null) return null;

            // Maps using a cave tileset always fall back to per-tile geometry.
            if (cfg.caveTilesets.contains(map.tileset0) || cfg.caveTilesets.contains(map.tileset1))
                return null;
            Structures.Result st = Structures.build(map, table, cfg);
            // An empty result is handled like a failure: structCovered stays null and no layer-1
            // tile is hidden.
            if (st.atlas == null || st.faces.isEmpty()) return null;
            texS = tc.get(st.atlas);
            structCovered = st.covered;
            System.err.println("[render3d] structures: " + st.summary);
            return st;
        } catch (RuntimeException e) {
            System.err.println("[render3d] structures failed, per-tile fallback: " + e);
            structCovered = null;
            return null;
        }
    }

    private void emitStructures(Structures.Result st) {
        for (Structures.Face f : st.faces) {
            // Centre of the face in x and z from its four vertices (x at offsets 0, 3, 6, 9, z at
            // 2, 5, 8, 11); e.g. x values 3, 4, 4, 3 give 3.5, so the face takes cell 3's lift and
            // goes to chunk column 0.
            float cxm = (f.p[0] + f.p[3] + f.p[6] + f.p[9]) / 4f;
            float czm = (f.p[2] + f.p[5] + f.p[8] + f.p[11]) / 4f;
            curLift = cellLift((int) Math.floor(cxm), (int) Math.floor(czm));
            // curLift is set first because qb copies it into the builder.
            QuadBuilder q = qb((int) Math.floor(cxm) / CH, (int) Math.floor(czm) / CH, 6);
            q.quad(f.p[0], f.p[1], f.p[2], f.uv[0], f.uv[1],
                    f.p[3], f.p[4], f.p[5], f.uv[2], f.uv[3],
                    f.p[6], f.p[7], f.p[8], f.uv[4], f.uv[5],
                    f.p[9], f.p[10], f.p[11], f.uv[6], f.uv[7],
                    WHITE, f.nx, f.ny, f.nz);
        }
    }


    /**
     * Clamps chunk coordinates so geometry outside the grid lands in the nearest edge chunk, then
     * sets the builder's dy to curLift, so curLift must hold the right value for the quads the
     * caller adds next.
     */
    private QuadBuilder qb(int cx, int cy, int bucket) {
        if (cx < 0) cx = 0;
        if (cy < 0) cy = 0;
        if (cx >= ncx) cx = ncx - 1;
        if (cy >= ncy) cy = ncy - 1;
        int i = cy * ncx + cx;
        QuadBuilder b = builders[i][bucket];
        if (b == null) b = builders[i][bucket] = new QuadBuilder();
        b.dy = curLift;
        return b;
    }


    /**
     * Whether the tile id in the given layer's sheet has any pixel with non-zero alpha, cached per
     * layer in opaqueKnown. Tiles lying outside the sheet count as transparent. id must be 0..255.
     */
    private boolean opaque(int layer, int id) {
        Image sh = layer == 0 ? map.sheet0 : map.sheet1;
        if (sh == null) return false;
        int cols = layer == 0 ? map.cols0 : map.cols1;
        int rows = layer == 0 ? map.rows0 : map.rows1;

        // 0 = unknown, 1 = has visible pixels, 2 = fully transparent
        if (opaqueKnown[layer] == null) opaqueKnown[layer] = new byte[256];
        byte k = opaqueKnown[layer][id];
        if (k == 0) {
            // Tile position in the sheet; rows wrap, so with 8 columns and 4 rows id 37 reads
            // column 5 of row 0.
            int sx = (id % cols) * map.tileW;
            int sy = ((id / cols) % rows) * map.tileH;
            boolean any = false;
            if (sx + map.tileW <= sh.getWidth() && sy + map.tileH <= sh.getHeight()) {
                int[] px = sh.getPixelsInternal();
                outer:
                for (int y = 0; y < map.tileH; y++)
                    for (int x = 0; x < map.tileW; x++)
                        if (px[(sy + y) * sh.getWidth() + sx + x] >>> 24 != 0) {
                            any = true;
                            break outer;
                        }
            }

            opaqueKnown[layer][id] = k = (byte) (any ? 1 : 2);
        }
        return k == 1;
    }

    /**
     * Maps a point (fa, fb) in tile space to sheet texture coordinates after applying the turn t:
     * bit 2 swaps the axes first, then bit 1 flips u and bit 0 flips v.
     */
    private void uv(int layer, int id, int t, float fa, float fb, float[] out) {
        Image sh = layer == 0 ? map.sheet0 : map.sheet1;
        int cols = layer == 0 ? map.cols0 : map.cols1;
        int rows = layer == 0 ? map.rows0 : map.rows1;

        float u, v;
        switch (t & 7) {
            case 1:
                u = fa;
                v = 1 - fb;
                break;
            case 2:
                u = 1 - fa;
                v = fb;
                break;
            case 3:
                u = 1 - fa;
                v = 1 - fb;
                break;
            case 4:
                u = fb;
                v = fa;
                break;
            case 5:
                u = fb;
                v = 1 - fa;
                break;
            case 6:
                u = 1 - fb;
                v = fa;
                break;
            case 7:
                u = 1 - fb;
                v = 1 - fa;
                break;
            default:
                u = fa;
                v = fb;
                break;
        }
        // Example: with 16-pixel tiles, u = 0 becomes 0.02 and u = 1 becomes 0.98, i.e. pixel 0.32
        // to 15.68 within the tile.
        u = INSET + u * (1 - 2 * INSET);
        v = INSET + v * (1 - 2 * INSET);
        int sx = (id % cols) * map.tileW;
        int sy = ((id / cols) % rows) * map.tileH;
        // Normalised by the whole sheet: column 2 of a 128-pixel-wide sheet of 16-pixel tiles at u
        // 0.02 gives (32 + 0.32) / 128 = 0.2525.
        out[0] = (sx + u * map.tileW) / sh.getWidth();
        out[1] = (sy + v * map.tileH) / sh.getHeight();
    }

    /**
     * Texture coordinates of the current tile's four corners, set by corners() and read by floor,
     * piece, cross, tu and tv; each tile must call corners() before emitting.
     */
    private final float[][] corner = new float[4][2];

    /**
     * Per-cell plateau height from computePlateaus, or null when nothing was raised.
     */
    private float[] lift;
    /**
     * Lift applied to the quads added next; qb copies it into the builder.
     */
    private float curLift;
    /**
     * Highest plateau height, added to the top of every chunk box.
     */
    private float maxLift;
    /**
     * A flood fill that would exceed this many cells is treated as open ground and undone.
     */
    private static final int MAX_PLATEAU_CELLS = 3000;


    /**
     * Corner order is tile (0,0), (1,0), (1,1), (0,1), which floor() maps to cell corners (x,z),
     * (x+1,z), (x+1,z+1), (x,z+1).
     */
    private void corners(int layer, int id, int t) {
        uv(layer, id, t, 0, 0, corner[0]);
        uv(layer, id, t, 1, 0, corner[1]);
        uv(layer, id, t, 1, 1, corner[2]);
        uv(layer, id, t, 0, 1, corner[3]);
    }


    private void floor(QuadBuilder q, int x, int z, float y) {
        q.quad(x, y, z, corner[0][0], corner[0][1],
                x + 1, y, z, corner[1][0], corner[1][1],
                x + 1, y, z + 1, corner[2][0], corner[2][1],
                x, y, z + 1, corner[3][0], corner[3][1],
                WHITE, 0, 1, 0);
    }


    /**
     * Draws a layer-0 tile as n treads descending toward +z: tread i sits at -i * STEP_H and a
     * riser at its +z edge drops to the next tread. With n = 3 the treads are at 0, -0.09, -0.18
     * and the side walls run down to -0.27. Side walls are left out toward a neighbour with the
     * same layer-0 id.
     */
    private void steps(QuadBuilder q, int id, int x, int z, int n) {
        final float dh = STEP_H;
        boolean sameW = x > 0 && (byte) (map.cells[z * map.w + x - 1] & 0xFF) == id;
        boolean sameE = x + 1 < map.w && (byte) (map.cells[z * map.w + x + 1] & 0xFF) == id;
        float bottom = -n * dh;
        for (int i = 0; i < n; i++) {
            float za = z + (float) i / n;
            float zb = z + (float) (i + 1) / n;
            float y = -i * dh;
            float ta = (float) i / n;
            float tb = (float) (i + 1) / n;

            // Texture is sampled at the tread's fraction of the cell, so the treads together show
            // the tile once.
            q.quad(x, y, za, tu(ta, 0), tv(ta, 0), x + 1, y, za, tu(ta, 1), tv(ta, 1),
                    x + 1, y, zb, tu(tb, 1), tv(tb, 1), x, y, zb, tu(tb, 0), tv(tb, 0), WHITE, 0, 1, 0);

            float ytr = -(i + 1) * dh;
            q.quad(x, y, zb, tu(tb, 0), tv(tb, 0), x + 1, y, zb, tu(tb, 1), tv(tb, 1),
                    x + 1, ytr, zb, tu(tb, 1), tv(tb, 1), x, ytr, zb, tu(tb, 0), tv(tb, 0), WHITE, 0, 0, 1);
            if (!sameW)
                q.quad(x, y, za, tu(ta, 0), tv(ta, 0), x, y, zb, tu(tb, 0), tv(tb, 0),
                        x, bottom, zb, tu(tb, 0), tv(tb, 0), x, bottom, za, tu(ta, 0), tv(ta, 0), WHITE, -1, 0, 0);
            if (!sameE)
                q.quad(x + 1, y, zb, tu(tb, 1), tv(tb, 1), x + 1, y, za, tu(ta, 1), tv(ta, 1),
                        x + 1, bottom, za, tu(ta, 1), tv(ta, 1), x + 1, bottom, zb, tu(tb, 1), tv(tb, 1), WHITE, 1, 0, 0);
        }
    }


    /**
     * Shape of the layer-0 tile at (x, z), or null when the cell is off the map, there is no
     * ground sheet, the cell is void or the tile is fully transparent.
     */
    private TileTable.Shape layer0Shape(int x, int z) {
        if (x < 0 || z < 0 || x >= map.w || z >= map.h || map.sheet0 == null) return null;
        int id = (byte) (map.cells[z * map.w + x] & 0xFF);
        if (id < 0 || !opaque(0, id)) return null;
        return table.get(map.mapId, 0, map.tileset0, id, -1, x, z);
    }

    /**
     * Height of the walking surface at a point: decks give their fixed height, flights and stairs
     * rise linearly across the cell, anything else gives the plateau lift.
     */
    float groundHeight(float x, float z) {
        int cx = (int) Math.floor(x);
        int cz = (int) Math.floor(z);
        TileTable.Shape s = layer0Shape(cx, cz);
        if (s != null && s.kind == TileTable.Kind.DECK) return s.param;
        if (s != null && s.kind == TileTable.Kind.FLIGHT) {
            boolean south = ((map.cells[cz * map.w + cx] >> 8) & 1) == 1;
            float f = Math.min(1f, Math.max(0f, z - cz));
            // Example: rise 0.5 per cell, two flight cells below, heading south, z 0.25 into the
            // cell: 0.5 * (2 + 0.25) = 1.125. Heading north the fraction is measured from the far
            // edge.
            return s.param2 * (flightIndex(cx, cz, south) + (south ? f : 1f - f));
        }
        if (s != null && s.kind == TileTable.Kind.STAIRS) {
            boolean south = ((map.cells[cz * map.w + cx] >> 8) & 1) == 1;
            float f = Math.min(1f, Math.max(0f, z - cz));
            // Stairs rise within one cell only, from 0 to param2.
            return s.param2 * (south ? f : 1f - f);
        }
        return cellLift(cx, cz);
    }


    /**
     * Plateau lift of a cell; 0 off the map or when no plateau exists.
     */
    float cellLift(int x, int z) {
        return (lift == null || x < 0 || z < 0 || x >= map.w || z >= map.h) ? 0f : lift[z * map.w + x];
    }

    /**
     * Bit 15 of a cell marks it walkable.
     */
    private boolean walkable(int x, int z) {
        return x >= 0 && z >= 0 && x < map.w && z < map.h && (map.cells[z * map.w + x] & 0x8000) != 0;
    }

    /**
     * Cells with their own height shape; plateau fills stop at them.
     */
    private boolean isSpecial(int x, int z) {
        TileTable.Shape sh = layer0Shape(x, z);
        return sh != null && (sh.kind == TileTable.Kind.FLIGHT || sh.kind == TileTable.Kind.DECK
                || sh.kind == TileTable.Kind.STAIRS || sh.kind == TileTable.Kind.STEPS);
    }

    // Raises the walkable area reached from the top of each flight to the flight's height,
    // unless the flood fill grows past MAX_PLATEAU_CELLS.
    private void computePlateaus() {
        // Setting this system property turns plateaus off.
        if (Boolean.getBoolean("g3.render3d.noplateau")) return;
        int w = map.w, h = map.h;
        float[] pl = null;
        int[] queue = null;
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            TileTable.Shape sh = layer0Shape(x, z);
            if (sh == null || sh.kind != TileTable.Kind.FLIGHT) continue;
            // Bit 8, the low turn bit, gives the flight's direction; a south flight climbs toward
            // +z, so its top borders the cell at z + 1.
            boolean south = ((map.cells[z * w + x] >> 8) & 1) == 1;

            int dz = south ? 1 : -1;
            // Only the topmost cell of a run of same-direction flights seeds a plateau.
            if (isFlight(x, z + dz) && ((map.cells[(z + dz) * w + x] >> 8) & 1) == 1 == south) continue;
            // Height of the run's top: rise 0.5 with two flight cells below gives 0.5 * 3 = 1.5.
            float top = sh.param2 * (flightIndex(x, z, south) + 1);
            int sx = x, sz = z + dz;
            // The seed is the cell just past the top; it must be walkable ground without its own
            // shape.
            if (!walkable(sx, sz) || isSpecial(sx, sz)) continue;
            if (pl == null) {
                pl = new float[w * h];
                queue = new int[MAX_PLATEAU_CELLS + 8];
            }
            // Already raised by another flight; a cell keeps the first height it gets.
            if (pl[sz * w + sx] != 0) continue;
            // Breadth-first fill over four neighbours; the queue also records every filled cell so
            // an oversized fill can be undone.
            int head = 0, tail = 0;
            queue[tail++] = sz * w + sx;
            pl[sz * w + sx] = top;
            boolean over = false;
            while (head < tail && !over) {
                int c = queue[head++];
                int cx = c % w, cz = c / w;
                for (int d = 0; d < 4; d++) {
                    int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int nz = cz + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (!walkable(nx, nz) || isSpecial(nx, nz) || pl[nz * w + nx] != 0) continue;
                    // Checked before adding, so tail never passes MAX_PLATEAU_CELLS and stays
                    // within the queue.
                    if (tail >= MAX_PLATEAU_CELLS) {
                        over = true;
                        break;
                    }
                    pl[nz * w + nx] = top;
                    queue[tail++] = nz * w + nx;
                }
            }
            if (over) {
                // Resets only the cells this fill marked; cells raised by earlier fills keep their
                // height.
                for (int i = 0; i < tail; i++) pl[queue[i]] = 0f;
                System.err.println("[render3d] plateau behind flight at " + x + "," + z
                        + " is not enclosed, not raised");
            }
        }
        if (pl == null) return;

        // non-walkable cells take the lift of the nearest walkable cell below them
        float[] out = pl.clone();
        boolean any = false;
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            if (pl[z * w + x] != 0) {
                any = true;
                maxLift = Math.max(maxLift, pl[z * w + x]);
            } else if (!walkable(x, z)) {
                // Looks up to 12 rows toward +z and takes the first walkable cell's value, which
                // is 0 when that cell was not raised.
                for (int zz = z + 1; zz < Math.min(h, z + 13); zz++) {
                    if (walkable(x, zz)) {
                        out[z * w + x] = pl[zz * w + x];
                        break;
                    }
                }
            }
        }
        // lift stays null when every fill was undone, so cellLift then returns 0 everywhere.
        if (any) lift = out;
    }


    /**
     * Vertical faces along the edges of raised walkable cells, down to the neighbour's lower lift
     * (0 off the map). Edges toward a flight cell get no face.
     */
    private void emitSkirts() {
        if (lift == null) return;
        int w = map.w, h = map.h;
        float[] u0 = new float[2], u1 = new float[2];
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            float hy = lift[z * w + x];
            if (hy <= 0 || !walkable(x, z)) continue;
            int cell = map.cells[z * w + x];
            int id = (byte) (cell & 0xFF);
            if (id < 0 || map.sheet0 == null || !opaque(0, id)) continue;
            int t = (cell >> 8) & 7;
            for (int d = 0; d < 4; d++) {
                // Directions: 0 toward +z, 1 toward -x, 2 toward +x, 3 toward -z.
                int nx = x + (d == 1 ? -1 : d == 2 ? 1 : 0);
                int nz = z + (d == 0 ? 1 : d == 3 ? -1 : 0);
                if (nx >= 0 && nz >= 0 && nx < w && nz < h && isFlight(nx, nz)) continue;
                float nl = cellLift(nx, nz);
                // A neighbour within 0.01 of this height needs no face.
                if (nl >= hy - 0.01f) continue;
                QuadBuilder q = qb(x / CH, z / CH, 5);
                float px = d == 1 ? x : x + 1, pz = d == 3 ? z : z + 1;
                // Each face stretches the tile's edge line on that side downward: the bottom row
                // for d = 0, the top row for d = 3, the left column for d = 1, the right column
                // for d = 2, all after the tile's turn.
                uv(0, id, t, (d == 0 || d == 3) ? 0f : (d == 1 ? 0f : 1f),
                        (d == 0 || d == 3) ? (d == 0 ? 1f : 0f) : 0f, u0);
                uv(0, id, t, (d == 0 || d == 3) ? 1f : (d == 1 ? 0f : 1f),
                        (d == 0 || d == 3) ? (d == 0 ? 1f : 0f) : 1f, u1);
                if (d == 0 || d == 3) {
                    q.quad(x, hy, pz, u0[0], u0[1], x + 1, hy, pz, u1[0], u1[1],
                            x + 1, nl, pz, u1[0], u1[1], x, nl, pz, u0[0], u0[1],
                            WHITE, 0, 0, d == 0 ? 1 : -1);
                } else {
                    q.quad(px, hy, z, u0[0], u0[1], px, hy, z + 1, u1[0], u1[1],
                            px, nl, z + 1, u1[0], u1[1], px, nl, z, u0[0], u0[1],
                            WHITE, d == 1 ? -1 : 1, 0, 0);
                }
            }
        }
    }


    /**
     * -1 until hasPlatforms first runs, then 0 or 1.
     */
    private int platformState = -1;


    /**
     * True when a plateau exists or any layer-0 tile is a deck, stairs or flight; the scan stops
     * at the first hit and the result is cached. STEPS tiles do not count.
     */
    boolean hasPlatforms() {
        if (platformState < 0) {
            int n = lift != null ? 1 : 0;
            for (int z = 0; z < map.h && n == 0; z++) for (int x = 0; x < map.w && n == 0; x++) {
                TileTable.Shape sh = layer0Shape(x, z);
                if (sh != null && (sh.kind == TileTable.Kind.DECK || sh.kind == TileTable.Kind.STAIRS
                        || sh.kind == TileTable.Kind.FLIGHT)) n = 1;
            }
            platformState = n;
        }
        return platformState > 0;
    }


    private boolean isDeck(int x, int z) {
        TileTable.Shape s = layer0Shape(x, z);
        return s != null && s.kind == TileTable.Kind.DECK;
    }


    /**
     * Draws a deck as a top at height h, a front face at z + 1 when the cell toward +z is not a
     * deck, and a side face toward each non-deck neighbour in x, each face reaching down to 0.
     */
    private void deck(QuadBuilder q, int id, int t, int x, int z, float h) {
        corners(0, id, t);
        q.quad(x, h, z, corner[0][0], corner[0][1], x + 1, h, z, corner[1][0], corner[1][1],
                x + 1, h, z + 1, corner[2][0], corner[2][1], x, h, z + 1, corner[3][0], corner[3][1],
                WHITE, 0, 1, 0);

        if (!isDeck(x, z + 1)) {
            // The front face uses the unturned tile, flipped in u only for turns 2 and 3; turns
            // that swap axes are not followed.
            boolean fx = (t & 7) == 2 || (t & 7) == 3;
            float[] uvA = new float[2], uvB = new float[2], uvC = new float[2], uvD = new float[2];
            uv(0, id, 0, fx ? 1f : 0f, 0f, uvA);
            uv(0, id, 0, fx ? 0f : 1f, 0f, uvB);
            uv(0, id, 0, fx ? 0f : 1f, 1f, uvC);
            uv(0, id, 0, fx ? 1f : 0f, 1f, uvD);
            q.quad(x, h, z + 1, uvA[0], uvA[1], x + 1, h, z + 1, uvB[0], uvB[1],
                    x + 1, 0f, z + 1, uvC[0], uvC[1], x, 0f, z + 1, uvD[0], uvD[1],
                    FACE, 0, 0, 1);
        }

        float[] u0 = new float[2], u1 = new float[2];
        for (int side = 0; side < 2; side++) {
            if (isDeck(side == 0 ? x - 1 : x + 1, z)) continue;
            // Side faces stretch the tile's left or right column, after the turn, from top to
            // ground.
            uv(0, id, t, side, 0f, u0);
            uv(0, id, t, side, 1f, u1);
            float px = x + side;
            q.quad(px, h, z, u0[0], u0[1], px, h, z + 1, u0[0], u0[1],
                    px, 0f, z + 1, u1[0], u1[1], px, 0f, z, u1[0], u1[1],
                    WHITE, side == 0 ? -1 : 1, 0, 0);
        }
    }


    /**
     * Draws n treads across one cell, each step rise / (n + 1): with n = 3 and rise 1 they sit at
     * 0.25, 0.5, 0.75 climbing toward +z when bit 0 of t is set, or 0.75, 0.5, 0.25 otherwise.
     * Risers are drawn only in the second case, at each tread's +z edge down to the next tread;
     * side walls go to 0 unless the neighbour has the same layer-0 id.
     */
    private void stairs(QuadBuilder q, int id, int t, int x, int z, int n, float rise) {
        boolean south = (t & 1) == 1;
        boolean sameW = x > 0 && (byte) (map.cells[z * map.w + x - 1] & 0xFF) == id;
        boolean sameE = x + 1 < map.w && (byte) (map.cells[z * map.w + x + 1] & 0xFF) == id;
        for (int i = 0; i < n; i++) {
            float za = z + (float) i / n;
            float zb = z + (float) (i + 1) / n;
            float y = rise * (south ? (i + 1) : (n - i)) / (n + 1);
            float yn = rise * (south ? i : (n - i - 1)) / (n + 1);
            float ta = (float) i / n, tb = (float) (i + 1) / n;
            q.quad(x, y, za, tu(ta, 0), tv(ta, 0), x + 1, y, za, tu(ta, 1), tv(ta, 1),
                    x + 1, y, zb, tu(tb, 1), tv(tb, 1), x, y, zb, tu(tb, 0), tv(tb, 0), WHITE, 0, 1, 0);

            if (!south) q.quad(x, y, zb, tu(tb, 0), tv(tb, 0), x + 1, y, zb, tu(tb, 1), tv(tb, 1),
                    x + 1, yn, zb, tu(tb, 1), tv(tb, 1), x, yn, zb, tu(tb, 0), tv(tb, 0), WHITE, 0, 0, 1);
            if (!sameW) q.quad(x, y, za, tu(ta, 0), tv(ta, 0), x, y, zb, tu(tb, 0), tv(tb, 0),
                    x, 0, zb, tu(tb, 0), tv(tb, 0), x, 0, za, tu(ta, 0), tv(ta, 0), WHITE, -1, 0, 0);
            if (!sameE) q.quad(x + 1, y, zb, tu(tb, 1), tv(tb, 1), x + 1, y, za, tu(ta, 1), tv(ta, 1),
                    x + 1, 0, za, tu(ta, 1), tv(ta, 1), x + 1, 0, zb, tu(tb, 1), tv(tb, 1), WHITE, 1, 0, 0);
        }
    }


    // Number of consecutive flight cells of the same direction below this one.
    private int flightIndex(int x, int z, boolean south) {
        // Walks from the neighbouring cell against the climb direction; the count stops at 64.
        int k = 0, zz = z + (south ? -1 : 1);
        while (k < 64) {
            TileTable.Shape sh = layer0Shape(x, zz);
            if (sh == null || sh.kind != TileTable.Kind.FLIGHT
                    || ((map.cells[zz * map.w + x] >> 8) & 1) == 1 != south) break;
            k++;
            zz += south ? -1 : 1;
        }
        return k;
    }


    /**
     * Draws one cell of a flight as n treads starting at the height already climbed by the flight
     * cells below it. Example: rise 0.5, n = 2, one cell below, south: base 0.5, treads at 0.75
     * over z..z+0.5 and 1.0 over z+0.5..z+1. A north flight lays its treads from z + 1 toward z.
     * Side walls go to 0 unless the neighbour is any flight cell.
     */
    private void flight(QuadBuilder q, int id, int t, int x, int z, int n, float rise) {
        boolean south = (t & 1) == 1;
        float base = rise * flightIndex(x, z, south);
        boolean sameW = isFlight(x - 1, z), sameE = isFlight(x + 1, z);
        for (int j = 0; j < n; j++) {
            float za = south ? z + (float) j / n : z + 1 - (float) (j + 1) / n;
            float zb = za + 1f / n;
            float y = base + rise * (j + 1) / n;
            float yp = base + rise * j / n;
            // Texture fractions come from the tread's place in the cell, so the tile is not
            // mirrored for north flights.
            float ta = za - z, tb = zb - z;
            q.quad(x, y, za, tu(ta, 0), tv(ta, 0), x + 1, y, za, tu(ta, 1), tv(ta, 1),
                    x + 1, y, zb, tu(tb, 1), tv(tb, 1), x, y, zb, tu(tb, 0), tv(tb, 0), WHITE, 0, 1, 0);
            if (!south) q.quad(x, y, zb, tu(tb, 0), tv(tb, 0), x + 1, y, zb, tu(tb, 1), tv(tb, 1),
                    x + 1, yp, zb, tu(tb, 1), tv(tb, 1), x, yp, zb, tu(tb, 0), tv(tb, 0), WHITE, 0, 0, 1);
            if (!sameW) q.quad(x, y, za, tu(ta, 0), tv(ta, 0), x, y, zb, tu(tb, 0), tv(tb, 0),
                    x, 0, zb, tu(tb, 0), tv(tb, 0), x, 0, za, tu(ta, 0), tv(ta, 0), WHITE, -1, 0, 0);
            if (!sameE) q.quad(x + 1, y, zb, tu(tb, 1), tv(tb, 1), x + 1, y, za, tu(ta, 1), tv(ta, 1),
                    x + 1, 0, za, tu(ta, 1), tv(ta, 1), x + 1, 0, zb, tu(tb, 1), tv(tb, 1), WHITE, 1, 0, 0);
        }
    }

    private boolean isFlight(int x, int z) {
        TileTable.Shape s = layer0Shape(x, z);
        return s != null && s.kind == TileTable.Kind.FLIGHT;
    }


    // Bilinear texture coordinate inside the current corner set.
    private float tu(float fz, float fx) {
        // Exact for every corner set from uv(), since that mapping is affine, so corner[2] is
        // implied by the other three. fz moves from corner 0 toward corner 3, fx toward corner 1.
        return corner[0][0] + fx * (corner[1][0] - corner[0][0]) + fz * (corner[3][0] - corner[0][0]);
    }

    private float tv(float fz, float fx) {
        return corner[0][1] + fx * (corner[1][1] - corner[0][1]) + fz * (corner[3][1] - corner[0][1]);
    }


    private void upright(QuadBuilder q, int x, float zPlane, float y0) {
        q.quad(x, y0 + 1, zPlane, corner[0][0], corner[0][1], x + 1, y0 + 1, zPlane, corner[1][0], corner[1][1],
                x + 1, y0, zPlane, corner[2][0], corner[2][1], x, y0, zPlane, corner[3][0], corner[3][1],
                WHITE, 0, 0, 1);
    }


    /**
     * Two crossed quads along the cell's diagonals, one unit tall from y0, both given the same
     * tilted normal.
     */
    private void cross(QuadBuilder q, int x, int zBase, float y0) {
        q.quad(x, y0 + 1, zBase + 1, corner[0][0], corner[0][1],
                x + 1, y0 + 1, zBase, corner[1][0], corner[1][1],
                x + 1, y0, zBase, corner[2][0], corner[2][1],
                x, y0, zBase + 1, corner[3][0], corner[3][1], WHITE, 0, CARD_NY, CARD_NZ);
        q.quad(x, y0 + 1, zBase, corner[0][0], corner[0][1],
                x + 1, y0 + 1, zBase + 1, corner[1][0], corner[1][1],
                x + 1, y0, zBase + 1, corner[2][0], corner[2][1],
                x, y0, zBase, corner[3][0], corner[3][1], WHITE, 0, CARD_NY, CARD_NZ);
    }


    /**
     * Flat coloured lid of the given depth on top of a block, at 90% of the tile's top colour on
     * the white texture in bucket 3; nothing is drawn if the tile has no opaque top row. The chunk
     * row is taken from zPlane - 1, the cell whose front edge lies on zPlane.
     */
    private void cap(int layer, int id, int t, int x, float zPlane, float yTop, float depth) {
        int cx = x / CH, cy = (int) (zPlane - 1) / CH;
        int sheetPx = topColor(layer, id);
        if (sheetPx == 0) return;
        // Example: top colour (200, 100, 50) becomes (180, 90, 45).
        float col = new Color(((sheetPx >> 16) & 0xFF) * 0.9f / 255, ((sheetPx >> 8) & 0xFF) * 0.9f / 255,
                (sheetPx & 0xFF) * 0.9f / 255, 1f).toFloatBits();
        qb(cx, cy, 3).quad(x, yTop, zPlane - depth, 0, 0, x + 1, yTop, zPlane - depth, 1, 0,
                x + 1, yTop, zPlane, 1, 1, x, yTop, zPlane, 0, 1, col, 0, 1, 0);
    }


    // Average colour of the first tile row that has mostly opaque pixels; 0 if none.
    private int topColor(int layer, int id) {
        Image sh = layer == 0 ? map.sheet0 : map.sheet1;
        int cols = layer == 0 ? map.cols0 : map.cols1;
        int rows = layer == 0 ? map.rows0 : map.rows1;
        int sx = (id % cols) * map.tileW;
        int sy = ((id / cols) % rows) * map.tileH;
        if (sh == null || sx + map.tileW > sh.getWidth() || sy + map.tileH > sh.getHeight()) return 0;
        int[] px = sh.getPixelsInternal();

        // Scans rows from the top; in the first row holding any pixel with alpha above 127, those
        // pixels' RGB is averaged and returned with alpha 0xFF, so a found colour is never 0.
        for (int y = 0; y < map.tileH; y++) {
            long r = 0, g = 0, b = 0, n = 0;
            for (int x = 0; x < map.tileW; x++) {
                int p = px[(sy + y) * sh.getWidth() + sx + x];
                if ((p >>> 24) > 0x7F) {
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
            }
            if (n > 0) return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        }
        return 0;
    }


    /**
     * Scratch arrays for the chain of up to eight layer-1 tiles stacked over one cell, refilled by
     * build() for each cell.
     */
    private final int[] edgeRow = new int[8];
    private final int[] edgeId = new int[8];
    private final int[] edgeTurn = new int[8];
    private final int[] edgeDepth = new int[8];

    private final TileTable.Shape[] edgeShape = new TileTable.Shape[8];
    private final boolean[] edgeVisible = new boolean[8];

    /**
     * Visible and total chunk counts from the last bucket 0 draw.
     */
    int drawnChunks, totalChunks;

    private void build() {
        int w = map.w, h = map.h;
        int[] cells = map.cells;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int cell = cells[y * w + x];
            // Every quad emitted for this cell, on either layer, is raised by this cell's lift.
            curLift = cellLift(x, y);

            int id = (byte) (cell & 0xFF);
            // A void ground cell shows the tileset's void tile, if it has one and it is visible,
            // as a plain floor.
            if (id < 0 && map.sheet0 != null) {
                int vt = table.voidTile(map.tileset0);
                if (vt >= 0 && opaque(0, vt)) {
                    corners(0, vt, 0);
                    floor(qb(x / CH, y / CH, 0), x, y, 0);
                }
            } else if (id >= 0 && map.sheet0 != null && opaque(0, id)) {
                TileTable.Shape s = table.get(map.mapId, 0, map.tileset0, id, -1, x, y);
                corners(0, id, (cell >> 8) & 7);
                // A ground tile stands on its own row: base row y, front edge at y + 1, bottom at
                // height 0.
                emit(0, id, (cell >> 8) & 7, x, y, y, s, y + 1f, 0f, false);
            }

            if (map.sheet1 == null) continue;
            // follow the chain of layer-1 tiles stacked above this cell
            int n = 0;
            int guard = 0;
            // Bits 12-14 give the row offset to the first layer-1 tile drawn over this cell, and
            // bits 28-30 of that tile's cell the offset to the next; 7 ends the chain, and at most
            // eight links are followed. The tile id lives in bits 16-23 and its turn in bits 24-26
            // of the row it belongs to.
            for (int o = (cell >> 12) & 7; o != 7 && guard < 8; guard++) {
                int r = y - o;
                if (r < 0) break;
                int rc = cells[r * w + x];
                int tid = (byte) ((rc >> 16) & 0xFF);
                edgeRow[n] = r;
                edgeId[n] = tid;
                edgeTurn[n] = (rc >> 24) & 7;
                edgeDepth[n] = o;
                edgeVisible[n] = tid >= 0 && opaque(1, tid);
                edgeShape[n] = edgeVisible[n]
                        ? table.get(map.mapId, 1, map.tileset1, tid, o, x, r) : null;
                n++;
                o = (rc >> 28) & 7;
            }
            // Stacking starts at this cell's front edge on the ground. Each offset level is one
            // unit of height; a slope tile leans back by its angle and the next tile continues
            // from its top.
            float zc = y + 1f, yc = 0f;
            int level = 0;
            for (int i = 0; i < n; i++) {
                // Fills gaps: with offsets 0 and 2, the first tile spans 0..1, level becomes 1,
                // and the second is raised to 2..3.
                for (; level < edgeDepth[i]; level++) yc += 1f;
                TileTable.Shape s = edgeShape[i];
                float z2 = zc, y2 = yc + 1f;
                if (s != null && s.kind == TileTable.Kind.SLOPE) {
                    double a = Math.toRadians(s.param);
                    // Example: 30 degrees puts the top edge 0.5 back and 0.866 up.
                    z2 = zc - (float) Math.sin(a);
                    y2 = yc + (float) Math.cos(a);
                }
                // Tiles replaced by a structure face are skipped, but the stack still advances
                // past them.
                if (s != null && (structCovered == null || !structCovered[edgeRow[i] * w + x])) {
                    corners(1, edgeId[i], edgeTurn[i]);
                    // Only the last tile of the chain is flagged as the top, which lets a block
                    // there get a cap.
                    emit(1, edgeId[i], edgeTurn[i], x, edgeRow[i], y, s, zc, yc, i == n - 1, z2, y2);
                }
                zc = z2;
                yc = y2;
                level = edgeDepth[i] + 1;
            }
        }
    }

    /**
     * Standard one-unit upright from (zc, yc) to (zc, yc + 1).
     */
    private void emit(int layer, int id, int t, int x, int r, int base, TileTable.Shape s, float zc, float yc, boolean top) {
        emit(layer, id, t, x, r, base, s, zc, yc, top, zc, yc + 1f);
    }

    /**
     * Dispatches a tile to its geometry by shape kind. Layer 0 uses bucket 0 for floors, 4 for
     * flat decals and 5 for everything standing; layer 1 uses 1, 2 and 1. Height shapes on layer 1
     * are drawn as raised floors, and crosses, blocks, slopes and uprights go to the chunk of the
     * base row rather than the tile's own row r.
     */
    private void emit(int layer, int id, int t, int x, int r, int base, TileTable.Shape s, float zc, float yc, boolean top, float z2, float y2) {
        int sheetBucket = layer == 0 ? 0 : 1;
        int standBucket = layer == 0 ? 5 : 1;
        switch (s.kind) {
            case HIDDEN:
                return;
            case FLOOR:
                // On layer 0 a positive param names another tile id to draw in place of this one,
                // unturned.
                if (s.param > 0 && layer == 0) {
                    id = (int) s.param;
                    corners(layer, id, 0);
                }
                floor(qb(x / CH, r / CH, sheetBucket), x, r, layer == 0 ? 0 : DECAL_Y);
                return;
            case FLAT:
                // FLAT tiles on either layer are decals just above the ground.
                floor(qb(x / CH, r / CH, layer == 0 ? 4 : 2), x, r, DECAL_Y);
                return;
            case STEPS:
                if (layer == 0) {
                    steps(qb(x / CH, r / CH, standBucket), id, x, r, Math.max(1, Math.round(s.param)));
                    return;
                }
                floor(qb(x / CH, r / CH, sheetBucket), x, r, DECAL_Y);
                return;
            case DECK:
                if (layer == 0) {
                    deck(qb(x / CH, r / CH, standBucket), id, t, x, r, s.param);
                    return;
                }
                floor(qb(x / CH, r / CH, sheetBucket), x, r, DECAL_Y);
                return;
            case STAIRS:
                if (layer == 0) {
                    stairs(qb(x / CH, r / CH, standBucket), id, t, x, r, Math.max(1, Math.round(s.param)), s.param2);
                    return;
                }
                floor(qb(x / CH, r / CH, sheetBucket), x, r, DECAL_Y);
                return;
            case FLIGHT:
                if (layer == 0) {
                    flight(qb(x / CH, r / CH, standBucket), id, t, x, r, Math.max(1, Math.round(s.param)), s.param2);
                    return;
                }
                floor(qb(x / CH, r / CH, sheetBucket), x, r, DECAL_Y);
                return;
            case CROSS:
                cross(qb(x / CH, base / CH, standBucket), x, base, yc);
                return;
            case BLOCK:
                block(layer, id, t, x, r, base, zc, yc, s.param, top);
                return;
            case SLOPE:
                piece(qb(x / CH, base / CH, standBucket), x, zc, yc, z2, y2);
                return;
            default:
                // a vertical run of layer-0 uprights is stretched to the uniform wall height
                if (layer == 0 && l0WallH > 0 && s.kind == TileTable.Kind.UPRIGHT) {
                    // A ground upright that also carries a layer-1 tile draws nothing here.
                    if (!l0Upright(x, r)) return;
                    int yb = r, yt = r;
                    while (yb + 1 < map.h && l0Upright(x, yb + 1)) yb++;
                    while (yt - 1 >= 0 && l0Upright(x, yt - 1)) yt--;
                    int n = yb - yt + 1;
                    // The run of n cells is spread over l0WallH, each cell taking one n-th, lowest
                    // at the bottom row yb; a lone upright stays one unit tall. Example: rows 5..7
                    // with l0WallH 2.4 give k 0.8, so row 7 spans 0..0.8, row 6 0.8..1.6 and row 5
                    // 1.6..2.4, all in the plane z = 8.
                    float k = n >= 2 ? l0WallH / n : 1f;
                    piece(qb(x / CH, yb / CH, standBucket), x, yb + 1f, (yb - r) * k,
                            yb + 1f, (yb - r + 1) * k);
                    return;
                }
                piece(qb(x / CH, base / CH, standBucket), x, zc, yc, zc, yc + 1f);
        }
    }


    /**
     * A layer-0 upright counts only where the cell has no layer-1 tile, i.e. bits 16-23 read as a
     * negative byte.
     */
    private boolean l0Upright(int x, int y) {
        int id = (byte) (map.cells[y * map.w + x] & 0xFF);
        if (id < 0 || map.sheet0 == null || !opaque(0, id)) return false;
        if ((byte) ((map.cells[y * map.w + x] >> 16) & 0xFF) >= 0) return false;
        TileTable.Shape s = table.get(map.mapId, 0, map.tileset0, id, -1, x, y);
        return s != null && s.kind == TileTable.Kind.UPRIGHT;
    }


    /**
     * Quad from a bottom edge at (zb, yb) to a top edge at (zt, yt) across the cell's width. The
     * normal is the edge direction turned a quarter toward +z: an upright gets (0, 0, 1), a face
     * leaning back gets a positive y part, and a zero-length edge falls back to (0, 0, 1).
     */
    private void piece(QuadBuilder q, int x, float zb, float yb, float zt, float yt) {
        float dy = yt - yb, dz = zt - zb;
        float len = (float) Math.sqrt(dy * dy + dz * dz);
        float ny = len > 1e-6f ? -dz / len : 0f, nz = len > 1e-6f ? dy / len : 1f;
        q.quad(x, yt, zt, corner[0][0], corner[0][1], x + 1, yt, zt, corner[1][0], corner[1][1],
                x + 1, yb, zb, corner[2][0], corner[2][1], x, yb, zb, corner[3][0], corner[3][1],
                WHITE, 0, ny, nz);
    }


    /**
     * Upright front face plus, for positive depth, side faces reaching depth cells back toward -z
     * and, for ground tiles or the top of a stack, a cap.
     */
    private void block(int layer, int id, int t, int x, int r, int base, float zc, float yc, float depth, boolean top) {
        int standBucket = layer == 0 ? 5 : 1;
        int cx = x / CH, cy = base / CH;

        piece(qb(cx, cy, standBucket), x, zc, yc, zc, yc + 1f);
        if (depth <= 0) return;
        // Row offset of this tile above its base row, equal to its layer-1 chain offset.
        int lvl = base - r;

        // side faces are skipped where an equally deep block sits next to this one
        boolean plain = layer == 0 || Math.abs(yc - lvl) < 0.001f;
        float[] u0 = new float[2], u1 = new float[2];
        for (int side = 0; side < 2; side++) {
            int nx = side == 0 ? x - 1 : x + 1;
            if (plain && neighbourBlockDepth(layer, nx, base, lvl) >= depth - 0.0001f) continue;
            uv(layer, id, t, side, 0f, u0);
            uv(layer, id, t, side, 1f, u1);
            float px = x + side, nxn = side == 0 ? -1 : 1;
            qb(cx, cy, standBucket).quad(px, yc + 1f, zc - depth, u0[0], u0[1], px, yc + 1f, zc, u0[0], u0[1],
                    px, yc, zc, u1[0], u1[1], px, yc, zc - depth, u1[0], u1[1], WHITE, nxn, 0, 0);
        }

        if (top || layer == 0) cap(layer, id, t, x, zc, yc + 1f, depth);
    }

    /**
     * Depth of a BLOCK in column nx at the same base row and offset, or -1. For layer 1 it walks
     * the neighbour's chain for the entry with offset lvl.
     */
    private float neighbourBlockDepth(int layer, int nx, int row, int lvl) {
        if (nx < 0 || nx >= map.w) return -1;
        int cell = map.cells[row * map.w + nx];
        if (layer == 0) {
            int id = (byte) (cell & 0xFF);
            if (id < 0 || !opaque(0, id)) return -1;
            TileTable.Shape s = table.get(map.mapId, 0, map.tileset0, id, -1, nx, row);
            return s.kind == TileTable.Kind.BLOCK ? s.param : -1;
        }
        int guard = 0;
        for (int o = (cell >> 12) & 7; o != 7 && guard < 8; guard++) {
            int rr = row - o;
            if (rr < 0) break;
            int rc = map.cells[rr * map.w + nx];
            if (o == lvl) {
                int tid = (byte) ((rc >> 16) & 0xFF);
                if (tid < 0 || !opaque(1, tid)) return -1;
                TileTable.Shape s = table.get(map.mapId, 1, map.tileset1, tid, o, nx, rr);
                return s.kind == TileTable.Kind.BLOCK ? s.param : -1;
            }
            o = (rc >> 28) & 7;
        }
        return -1;
    }


    // Darkened average colour of the layer-0 tiles, used as clear colour.
    private void computeBackground() {
        long r = 0, g = 0, b = 0, n = 0;
        // Per tile id average colour, filled on first use.
        int[] cache = new int[256];
        Image sh = map.sheet0;
        if (sh == null) {
            bgRgb = 0;
            return;
        }
        int[] px = sh.getPixelsInternal();
        // Each cell adds its tile's average, so common tiles weigh more.
        for (int cell : map.cells) {
            int id = (byte) (cell & 0xFF);
            if (id < 0) continue;
            if (cache[id] == 0) {
                int sx = (id % map.cols0) * map.tileW;
                int sy = ((id / map.cols0) % map.rows0) * map.tileH;
                long tr = 0, tg = 0, tb = 0, tn = 0;
                if (sx + map.tileW <= sh.getWidth() && sy + map.tileH <= sh.getHeight()) {
                    // Every second pixel in both directions is sampled; only pixels with alpha
                    // above 127 count.
                    for (int y = 0; y < map.tileH; y += 2) for (int x = 0; x < map.tileW; x += 2) {
                        int p = px[(sy + y) * sh.getWidth() + sx + x];
                        if ((p >>> 24) > 0x7F) {
                            tr += (p >> 16) & 0xFF;
                            tg += (p >> 8) & 0xFF;
                            tb += p & 0xFF;
                            tn++;
                        }
                    }
                }
                // 1 marks a tile without opaque pixels; 0x1000000 keeps black distinct from "not cached"
                cache[id] = tn == 0 ? 1 : 0x1000000 | (int) (tr / tn) << 16 | (int) (tg / tn) << 8 | (int) (tb / tn);
            }
            int c = cache[id];
            if (c == 1) continue;
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
            n++;
        }
        if (n == 0) {
            bgRgb = 0;
            return;
        }
        // Darkened to about a third per channel, blue slightly less; an average of (200, 180, 160)
        // gives (60, 55, 54).
        int rr = (int) Math.min(255, r / n * 0.30);
        int gg = (int) Math.min(255, g / n * 0.31);
        int bb = (int) Math.min(255, b / n * 0.34);
        bgRgb = rr << 16 | gg << 8 | bb;
    }


    /**
     * Reflects an index back into 0..n-1 across the nearest edge, repeating the edge cell: with n
     * = 10, -1 gives 0, -3 gives 2, 10 gives 9, 12 gives 7. Indices more than n outside are
     * clamped.
     */
    private static int mirror(int v, int n) {
        if (v < 0) v = -v - 1; else if (v >= n) v = 2 * n - 1 - v;
        return Math.max(0, Math.min(n - 1, v));
    }

    // Mirrored ground tiles around the map that fade out over n cells.
    private void buildSurround(int n) {
        if (map.sheet0 == null) return;
        QuadBuilder q = new QuadBuilder();
        int w = map.w, h = map.h;
        // Visits every cell in a band n wide around the map, skipping the map itself.
        for (int y = -n; y < h + n; y++) for (int x = -n; x < w + n; x++) {
            if (x >= 0 && x < w && y >= 0 && y < h) continue;
            // Ground tiles are mirrored across the edge so patterns continue outward.
            int mx = mirror(x, w), my = mirror(y, h);
            int cell = map.cells[my * w + mx];

            int id = (byte) (cell & 0xFF), t = (cell >> 8) & 7;
            if (id < 0) {
                id = table.voidTile(map.tileset0);
                t = 0;
                if (id < 0) continue;
            } else {
                TileTable.Shape s = table.get(map.mapId, 0, map.tileset0, id, -1, mx, my);
                if (s.kind == TileTable.Kind.HIDDEN) continue;

                // In uniform-wall mode a floor cell carrying a layer-1 tile is replaced by the
                // map's most common floor tile.
                if (l0WallH > 0 && (byte) ((cell >> 16) & 0xFF) >= 0 && s.kind == TileTable.Kind.FLOOR) {
                    int fid = commonFloor();
                    if (fid >= 0) {
                        id = fid;
                        t = 0;
                        s = table.get(map.mapId, 0, map.tileset0, fid, -1, 0, 0);
                    }
                }
                // Shapes other than FLOOR and FLAT fall back to the nearest edge cell instead of
                // the mirrored one; if that is not flat either, the common floor is used in
                // uniform-wall mode and the cell is skipped otherwise.
                if (s.kind != TileTable.Kind.FLOOR && s.kind != TileTable.Kind.FLAT) {
                    mx = Math.max(0, Math.min(w - 1, x));
                    my = Math.max(0, Math.min(h - 1, y));
                    cell = map.cells[my * w + mx];
                    id = (byte) (cell & 0xFF);
                    t = (cell >> 8) & 7;
                    if (id < 0) continue;
                    s = table.get(map.mapId, 0, map.tileset0, id, -1, mx, my);
                    if (s.kind != TileTable.Kind.FLOOR && s.kind != TileTable.Kind.FLAT) {
                        if (l0WallH <= 0) continue;

                        int best = commonFloor();
                        boolean found = best >= 0;
                        if (found) {
                            id = best;
                            t = 0;
                            s = table.get(map.mapId, 0, map.tileset0, best, -1, 0, 0);
                        }
                        if (!found) continue;
                    }
                }
                if (s.kind == TileTable.Kind.FLOOR && s.param > 0) id = (int) s.param;
            }
            if (!opaque(0, id)) continue;

            // Alpha per corner from its distance to the map, so the band fades smoothly; quads
            // with all corners at 0 are dropped.
            float a0 = fade(x, y, w, h, n), a1 = fade(x + 1, y, w, h, n);
            float a2 = fade(x + 1, y + 1, w, h, n), a3 = fade(x, y + 1, w, h, n);
            if (a0 + a1 + a2 + a3 <= 0) continue;
            corners(0, id, t);
            q.quad(x, 0, y, corner[0][0], corner[0][1], x + 1, 0, y, corner[1][0], corner[1][1],
                    x + 1, 0, y + 1, corner[2][0], corner[2][1], x, 0, y + 1, corner[3][0], corner[3][1],
                    alphaBits(a0), alphaBits(a1), alphaBits(a2), alphaBits(a3),
                    0, 1, 0);
        }
        if (!q.isEmpty()) skirt = q.build();
    }


    // Most frequent layer-0 tile id whose shape is FLOOR, or -1.
    private int commonFloor() {
        // Keeps a running leader: a FLOOR id replaces best when its count passes best's, which
        // ends with the most frequent FLOOR id, ties going to the one that reached the count
        // first. Recounts the whole map on each call.
        int[] cnt = new int[256];
        int best = -1;
        for (int cc : map.cells) {
            int cid = (byte) (cc & 0xFF);
            if (cid >= 0 && ++cnt[cid] > (best < 0 ? 0 : cnt[best])
                    && table.get(map.mapId, 0, map.tileset0, cid, -1, 0, 0).kind == TileTable.Kind.FLOOR)
                best = cid;
        }
        return best;
    }

    private static float alphaBits(float v) {
        return new Color(1, 1, 1, v).toFloatBits();
    }


    /**
     * Distance of grid point (px, pz) from the map rectangle in units of n, eased as (1 - d)^1.4;
     * 1 at and inside the edge, 0 from n cells away. Example: n = 8, 4 cells out gives d = 0.5 and
     * alpha about 0.38.
     */
    private static float fade(int px, int pz, int w, int h, int n) {
        float dx = Math.max(0, Math.max(-px, px - w)), dz = Math.max(0, Math.max(-pz, pz - h));
        float d = (float) Math.sqrt(dx * dx + dz * dz) / n;
        return d >= 1 ? 0 : (float) Math.pow(1 - d, 1.4);
    }

    /**
     * Full opaque pass: ground floors, layer-0 standing geometry, layer-1 geometry, structures,
     * then caps, each bucket culled per chunk against cam.
     */
    void drawSolid(ShaderProgram sh, Camera cam, TextureCache tc) {
        drawBucket(sh, cam, 0, tex0);
        drawBucket(sh, cam, 5, tex0);

        drawBucket(sh, cam, 1, tex1);
        drawBucket(sh, cam, 6, texS);

        drawBucket(sh, cam, 3, tc.white());
    }


    /**
     * Same as drawSolid without the bucket 0 floors.
     */
    void drawStanding(ShaderProgram sh, Camera cam, TextureCache tc) {
        drawBucket(sh, cam, 5, tex0);
        drawBucket(sh, cam, 1, tex1);
        drawBucket(sh, cam, 6, texS);
        drawBucket(sh, cam, 3, tc.white());
    }


    /**
     * Draws the standing buckets culled against the light camera's frustum; ground floors are left
     * out.
     */
    void drawCasters(ShaderProgram sh, Camera lightCam, TextureCache tc) {
        drawBucket(sh, lightCam, 5, tex0);
        drawBucket(sh, lightCam, 1, tex1);
        drawBucket(sh, lightCam, 6, texS);
        drawBucket(sh, lightCam, 3, tc.white());
    }

    /**
     * Draws the surround band first, without culling, then the layer-0 and layer-1 flat decals.
     */
    void drawDecals(ShaderProgram sh, Camera cam) {
        if (!skirt.isEmpty() && tex0 != null) {
            tex0.bind(0);
            sh.setUniformi("u_tex", 0);
            NormalMaps.page(sh, tex0, map.tileW, map.tileH);
            // Snow sparkle is switched off again only if page switched it on.
            boolean snow = SnowSparkle.page(sh, map, 0, tex0);
            for (Mesh m : skirt) m.render(sh, GL20.GL_TRIANGLES);
            if (snow) SnowSparkle.off(sh);
        }
        drawBucket(sh, cam, 4, tex0);
        drawBucket(sh, cam, 2, tex1);
    }

    /**
     * Draws one bucket of every chunk inside cam's frustum. The texture and its shader setup are
     * bound only when the first visible chunk is found, so a bucket with nothing visible changes
     * no state. A null texture skips the bucket.
     */
    private void drawBucket(ShaderProgram sh, Camera cam, int bucket, Texture t) {
        if (t == null) return;
        boolean bound = false, snow = false;
        int drawn = 0;
        for (Chunk ch : chunks) {
            if (ch.empty || ch.meshes[bucket] == null || !cam.frustum.boundsInFrustum(ch.box)) continue;
            if (!bound) {
                t.bind(0);
                sh.setUniformi("u_tex", 0);
                // Tile sheets get normal-map and snow settings with the tile size; the atlas and
                // the white texture get size 0, and only the atlas is asked for snow.
                if (t == tex0 || t == tex1) NormalMaps.page(sh, t, map.tileW, map.tileH);
                else NormalMaps.page(sh, t, 0, 0);

                if (t == tex0 || t == tex1) snow = SnowSparkle.page(sh, map, t == tex0 ? 0 : 1, t);
                else if (t == texS) snow = SnowSparkle.atlas(sh, t);
                bound = true;
            }
            for (Mesh m : ch.meshes[bucket]) m.render(sh, GL20.GL_TRIANGLES);
            drawn++;
        }
        if (snow) SnowSparkle.off(sh);
        // Chunk statistics come from bucket 0 only.
        if (bucket == 0) {
            drawnChunks = drawn;
            totalChunks = chunks.length;
        }
    }

    /**
     * Frees the AO field, the surround meshes and every chunk mesh; textures are not disposed
     * here.
     */
    void dispose() {
        if (aoField != null) aoField.dispose();
        for (Mesh m : skirt) m.dispose();
        for (Chunk c : chunks) if (c != null) for (List<Mesh> l : c.meshes) if (l != null)
            for (Mesh m : l) m.dispose();
    }

    /**
     * One 16×16 cell area: a mesh list per bucket, null where the bucket is empty, the culling
     * box, and whether any bucket has meshes.
     */
    private static final class Chunk {
        @SuppressWarnings("unchecked") final List<Mesh>[] meshes = new List[7];
        final BoundingBox box = new BoundingBox();
        boolean empty = true;
    }
}
