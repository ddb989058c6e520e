package gothic3.desktop.render3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.BufferUtils;

import gothic3.desktop.render3d.props.PropLayer;
import gothic3.platform.scene3d.MapSnapshot;
import gothic3.platform.scene3d.Scene3D;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * Translucent ice over floor tiles.
 *
 * Ice tiles are listed in the tile table ({@code ice}, {@code ice.tsN},
 * {@code ice.mapN}). Flat floor cells with those ids get a quad slightly above
 * the floor; a mirrored reflection pass renders the scene into a half-size FBO,
 * and the composite pass draws the quads with that reflection, a sky tint, sun
 * and point-light glints.
 */
final class IceLayer {

    private boolean on = true;                               // atmo.ice gate
    private float strength = 1f;                             // atmo.ice.strength; 0 = off

    /** A build or GL failure turns ice off for the rest of the run. */
    private boolean failed;

    /** Ice shader + the reused reflection target. */
    private ShaderProgram sh;
    private FrameBuffer fbo;
    private int fw, fh;

    /** Ice tile ids: for every tileset, per tileset and per map (see {@link #isIce}). */
    private final BitSet anyTs = new BitSet(256);
    private final Map<Integer, BitSet> byTs = new HashMap<>();
    private final Map<Integer, BitSet> byMap = new HashMap<>();

    /** Rebuild key: the mesh instance and the surround the quads were built for. */
    private MapMesh builtFor;
    private int builtSurround = -1;
    /** Ice quads inside the map, and in the mirrored surround ring. */
    private List<Mesh> meshes = new ArrayList<>();
    private List<Mesh> outerMeshes = new ArrayList<>();
    /** Bounds over all built ice. */
    private final BoundingBox box = new BoundingBox();
    private boolean hasIce;
    /** A successful reflect() this frame; composite() requires it. */
    private boolean reflOk;
    private Texture sheet;

    /** Mirror matrix (y -> -y) for the reflection pass. */
    private final Matrix4 mir = new Matrix4().scl(1f, -1f, 1f);
    private final Matrix4 pv = new Matrix4();
    private PerspectiveCamera mcam;
    /**
     * Holds the glGetIntegerv result when reading the framebuffer binding.
     */
    private final IntBuffer fb = BufferUtils.newIntBuffer(16);
    /**
     * Time base for the shader's animation clock.
     */
    private final long t0 = System.nanoTime();
    /** Point-light positions (xyz + radius) and colours, up to 4 lights. */
    private final float[] lp = new float[16];
    private final float[] lc = new float[12];
    private final Vector3 tmp = new Vector3();

    /** Border inside the tile's UV sub-rect, as a fraction of the tile. */
    private static final float INSET = 0.02f;
    /** Lift of the ice quads above the floor plane. */
    private static final float LIFT = 0.002f;

    /** True when ice should be drawn at all. */
    boolean active() {
        return on && !failed;
    }

    /** Latched failure. */
    boolean failed() {
        return failed;
    }

    /** Read the ice gates: the master switch ({@code atmo.enabled}) and the layer's own ({@code atmo.ice}). */
    void configure(Function<String, String> o) {
        // Absent options must come back as empty strings, not null. atmo.enabled is on unless
        // "false". atmo.ice is on only when empty or "true", so a value such as "1" turns it off.
        boolean master = !o.apply("atmo.enabled").equalsIgnoreCase("false");
        String v = o.apply("atmo.ice");
        on = master && (v.isEmpty() || v.equalsIgnoreCase("true"));
        // Intensity, clamped to 0..2; 0 turns the layer off.
        try {
            // An empty or unparsable value falls back to 1. "3" clamps to 2 and "-1" to 0, which
            // turns the layer off.
            strength = Math.max(0f, Math.min(2f, Float.parseFloat(o.apply("atmo.ice.strength").trim())));
        } catch (NumberFormatException e) {
            strength = 1f;
        }
        if (strength <= 0f) {
            on = false;
        }
    }

    /** Read the ice tile ids from the tile table: {@code ice} (any tileset),
     *  {@code ice.tsN} (tileset N) and {@code ice.mapN} (map N). Values are ids
     *  and ranges separated by commas, semicolons or spaces; '#' starts a comment.
     *
     *  @param tableFile the external tile table, or null to use the resource default
     */
    void loadTable(File tableFile) {
        // A reload starts from scratch and forces a rebuild.
        anyTs.clear();
        byTs.clear();
        byMap.clear();
        // Clearing builtFor makes the next prepare() rebuild with the new table.
        builtFor = null;
        Properties p = new Properties();
        try {
            if (tableFile != null && tableFile.isFile()) {
                try (Reader r = Files.newBufferedReader(tableFile.toPath(), StandardCharsets.UTF_8)) {
                    p.load(r);
                }
            } else {
                try (InputStream in = IceLayer.class.getClassLoader().getResourceAsStream("render3d/tiles.properties")) {
                    if (in != null) {
                        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            p.load(r);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A read failure is only logged. Entries read before it still count, and an empty
            // table yields no ice.
            System.err.println("[render3d] ice table not readable: " + e);
        }
        for (String k : p.stringPropertyNames()) {
            k = k.trim();
            if (!k.equals("ice") && !k.startsWith("ice.")) continue;
            String v = p.getProperty(k);
            int c = v.indexOf('#');
            if (c >= 0) v = v.substring(0, c);
            BitSet bs = new BitSet(256);
            try {
                // "1-4, 7;9" yields {1,2,3,4,7,9}. A part that is not a number throws and drops
                // the whole line.
                for (String part : v.trim().split("[,; ]+")) {
                    if (part.isEmpty()) continue;
                    int dash = part.indexOf('-');
                    int lo = Integer.parseInt(dash > 0 ? part.substring(0, dash) : part);
                    int hi = dash > 0 ? Integer.parseInt(part.substring(dash + 1)) : lo;
                    // Bounds are clipped to 0..255, and a reversed range such as 9-3 sets nothing.
                    // "-3" has its dash at index 0, so it parses as the single id -3 and also sets
                    // nothing.
                    for (int i = Math.max(0, lo); i <= Math.min(255, hi); i++) bs.set(i);
                }
                // A key starting ice.ts or ice.map with a non-numeric suffix throws here and is
                // reported as a bad line. Other ice.* keys are ignored.
                if (k.equals("ice")) anyTs.or(bs);
                else if (k.startsWith("ice.ts")) byTs.computeIfAbsent(Integer.parseInt(k.substring(6)), x -> new BitSet(256)).or(bs);
                else if (k.startsWith("ice.map")) byMap.computeIfAbsent(Integer.parseInt(k.substring(7)), x -> new BitSet(256)).or(bs);
            } catch (RuntimeException e) {
                // One bad line must not void the rest of the table.
                System.err.println("[render3d] ice: bad table line " + k + " = " + v);
            }
        }
    }

    /** Ice membership: listed for any tileset, for the map's tileset, or for the map. */
    private boolean isIce(MapSnapshot m, int id) {
        if (id < 0) return false;
        if (anyTs.get(id)) return true;
        BitSet b = byTs.get(m.tileset0);
        if (b != null && b.get(id)) return true;
        b = byMap.get(m.mapId);
        return b != null && b.get(id);
    }

    /** Map an out-of-grid cell coord to a real cell by mirroring at the edge,
     *  then clamping into the grid. */
    private static int mirrorIdx(int v, int n) {
        // Mirroring repeats the edge cell: with n = 10, -1 → 0, -3 → 2, 10 → 9 and 12 → 7.
        // A surround wider than the grid overshoots (-25 → 24), and the clamp pins that to 9.
        if (v < 0) v = -v - 1;
        else if (v >= n) v = 2 * n - 1 - v;
        return Math.max(0, Math.min(n - 1, v));
    }

    /** Alpha for a corner: 1 inside or at the map edge, falling off as
     *  (1-d)^1.4 to 0 at n cells out. */
    private static float fade(int px, int pz, int w, int h, int n) {
        // This is the distance of a corner outside the [0,w]×[0,h] rectangle. Corners sit on
        // integer coords, so a corner at px = w lies on the edge and gets 1. With n = 4, a corner
        // 2 cells out has d = 0.5 and alpha 0.5^1.4 ≈ 0.38.
        float dx = Math.max(0, Math.max(-px, px - w));
        float dz = Math.max(0, Math.max(-pz, pz - h));
        float d = (float) Math.sqrt(dx * dx + dz * dz) / (float) n;
        return d >= 1f ? 0f : (float) Math.pow(1f - d, 1.4);
    }

    /** Packed white vertex colour with the given alpha. */
    private static float alpha(float v) {
        return new Color(1f, 1f, 1f, v).toFloatBits();
    }

    /** Atlas UV for cell-local (a,b) in [0,1] under orientation t, inset by
     *  INSET inside the tile's source sub-rect; written into out. */
    private void uvc(MapSnapshot m, int id, int t, float a, float b, float[] out) {
        float u, v;
        // Bit 2 swaps the axes, then bit 1 mirrors u and bit 0 mirrors v; for example, 5 means
        // swap, then mirror v.
        switch (t & 7) {
            case 1: u = a;           v = 1f - b; break;
            case 2: u = 1f - a;      v = b;      break;
            case 3: u = 1f - a;      v = 1f - b; break;
            case 4: u = b;           v = a;      break;
            case 5: u = b;           v = 1f - a; break;
            case 6: u = 1f - b;      v = a;      break;
            case 7: u = 1f - b;      v = 1f - a; break;
            default: u = a;          v = b;      break;
        }
        // The inset maps 0 to 0.02 and 1 to 0.98, keeping samples off neighbouring tiles in the
        // atlas.
        u = INSET + u * (1f - 2 * INSET);
        v = INSET + v * (1f - 2 * INSET);
        // Ids run row-major over the sheet, and the row wraps by rows0. With cols0 = 8, id 19 is
        // column 3, row 2 % rows0.
        int sx = (id % m.cols0) * m.tileW;
        int sy = (id / m.cols0 % m.rows0) * m.tileH;
        out[0] = (sx + u * m.tileW) / (float) m.sheet0.getWidth();
        out[1] = (sy + v * m.tileH) / (float) m.sheet0.getHeight();
    }

    /** Build the ice quads for the map and a mirrored surround ring of {@code surround} cells. */
    private void build(MapMesh mesh, int surround, TextureCache tc, TileTable table) {
        disposeMesh();
        builtFor = mesh;
        builtSurround = surround;
        hasIce = false;
        MapSnapshot m = mesh.map;
        // No sheet or no ice ids listed = no ice.
        if (m.sheet0 == null || (anyTs.isEmpty() && byTs.isEmpty() && byMap.isEmpty())) return;
        sheet = tc.get(m.sheet0);
        QuadBuilder qIn = new QuadBuilder();
        QuadBuilder qOut = new QuadBuilder();
        float[][] c = new float[4][2];
        int w = m.w, h = m.h, n = Math.max(0, surround);
        float minX = 1e9f, maxX = -1e9f, minZ = 1e9f, maxZ = -1e9f;
        int cnt = 0;
        // Rows and columns run from -n to the far edge + n, covering the map plus a ring of n
        // cells on every side. y here is world z.
        for (int y = -n; y < h + n; y++) for (int x = -n; x < w + n; x++) {
            boolean inside = x >= 0 && x < w && y >= 0 && y < h;
            int mx = inside ? x : mirrorIdx(x, w);
            int my = inside ? y : mirrorIdx(y, h);
            // Out-of-grid cells read the mirrored cell, so the ring repeats the map's edge ice.
            int cell = m.cells[my * w + mx];
            // Casting to byte sign-extends the low 8 bits. 0x00..0x7F give 0..127 and 0x80..0xFF
            // give -128..-1, which isIce rejects, so only ids 0..127 can become ice here.
            int id = (byte) (cell & 0xFF);
            if (!isIce(m, id)) continue;
            TileTable.Shape s = table.get(m.mapId, 0, m.tileset0, id, -1, mx, my);
            // Only FLOOR shapes whose param is 0 or less qualify.
            if (s.kind != TileTable.Kind.FLOOR || (s.param > 0f)) continue;
            // Only cells on flat ground at height 0.
            if (mesh.groundHeight(mx + 0.5f, my + 0.5f) != 0f) continue;
            // Surround cells fade per corner; skip only if every corner is gone.
            float a0 = 1f, a1 = 1f, a2 = 1f, a3 = 1f;
            if (!inside) {
                a0 = fade(x, y, w, h, n);
                a1 = fade(x + 1, y, w, h, n);
                a2 = fade(x + 1, y + 1, w, h, n);
                a3 = fade(x, y + 1, w, h, n);
                // fade() never returns a negative, so a zero sum means all four corners are
                // transparent.
                if (a0 + a1 + a2 + a3 <= 0f) continue;
            }
            // Orientation comes from bits 8..10 of the cell.
            int t = (cell >> 8) & 7;
            uvc(m, id, t, 0f, 0f, c[0]);   // corner (x,y)
            uvc(m, id, t, 1f, 0f, c[1]);   // corner (x+1,y)
            uvc(m, id, t, 1f, 1f, c[2]);   // corner (x+1,y+1)
            uvc(m, id, t, 0f, 1f, c[3]);   // corner (x,y+1)
            // Flat quad with an up normal (0,1,0).
            (inside ? qIn : qOut).quad(
                    x, LIFT, y,             c[0][0], c[0][1],
                    x + 1, LIFT, y,         c[1][0], c[1][1],
                    x + 1, LIFT, y + 1,     c[2][0], c[2][1],
                    x, LIFT, y + 1,         c[3][0], c[3][1],
                    alpha(a0), alpha(a1), alpha(a2), alpha(a3), 0f, 1f, 0f);
            // Bounds include the surround, so they can be negative or exceed w and h.
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x + 1);
            minZ = Math.min(minZ, y);
            maxZ = Math.max(maxZ, y + 1);
            cnt++;
        }
        // With no qualifying cells, hasIce stays false and both mesh lists stay empty from
        // disposeMesh().
        if (cnt == 0) return;
        if (!qIn.isEmpty()) meshes = qIn.build();
        if (!qOut.isEmpty()) outerMeshes = qOut.build();
        // Padded in y so the frustum test never rejects the thin slab.
        box.set(new Vector3(minX, -0.5f, minZ), new Vector3(maxX, 0.5f, maxZ));
        hasIce = true;
        System.err.println("[render3d] ice: " + cnt + " cells");
    }

    /** Drop the ice meshes. */
    private void disposeMesh() {
        for (Mesh x : meshes) x.dispose();
        for (Mesh x : outerMeshes) x.dispose();
        meshes = new ArrayList<>();
        outerMeshes = new ArrayList<>();
    }

    /** Rebuild if the mesh or surround changed and say whether any ice is in the
     *  view frustum this frame. A build failure turns the layer off. */
    boolean prepare(MapMesh mesh, int surround, Camera cam, TextureCache tc, TileTable table) {
        if (!active()) return false;
        try {
            // The rebuild key compares the mesh by identity. A failed build latches the failure,
            // and prepare() returns false from then on.
            if (mesh != builtFor || surround != builtSurround) build(mesh, surround, tc, table);
        } catch (Throwable t) {
            fail("build", t);
            return false;
        }
        return hasIce && cam.frustum.boundsInFrustum(box);
    }

    /** Turn the layer off, log why, and unbind any framebuffer. */
    private void fail(String what, Throwable t) {
        System.err.println("[render3d] ice " + what + " failed, ice reflections off: " + t);
        failed = true;
        reflOk = false;
        // The unbind can itself throw on a lost context; it must not escape.
        try {
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
        } catch (Throwable ignored) {}
    }

    /**
     * Reflection pass: render the standing geometry, props and sprites mirrored
     * in y into {@link #fbo} at half the view size, then restore the previous
     * framebuffer, viewport and shader state. Any failure turns the layer off.
     */
    void reflect(Scene3D s, ShaderProgram shader, Camera cam, MapMesh mesh, TextureCache tc, SpriteLayer sprites, PropLayer pl, float vscale, float lean, int ox, int oy, int vw, int vh, float fogStart, float fogEnd) {
        reflOk = false;
        if (failed) return;
        try {
            // Reflections are soft, so half the view size is enough.
            int w = Math.max(64, vw / 2), h = Math.max(64, vh / 2);
            if (fbo == null || fw != w || fh != h) {
                if (fbo != null) fbo.dispose();
                // The target has a depth attachment so the depth test in the mirrored pass has a
                // buffer to work against.
                fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
                fbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                fbo.getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                fw = w;
                fh = h;
            }
            if (mcam == null) mcam = new PerspectiveCamera();
            // Mirrored camera: frustum for culling, projection for drawing.
            mcam.invProjectionView.set(cam.invProjectionView).mulLeft(mir);
            mcam.frustum.update(mcam.invProjectionView);
            pv.set(cam.combined).mul(mir);

            fb.clear();
            // Read the binding before fbo.begin(). fbo.end() binds the default framebuffer, not
            // necessarily the one that was active, so the earlier binding is restored explicitly
            // after the pass.
            Gdx.gl.glGetIntegerv(GL20.GL_FRAMEBUFFER_BINDING, fb);
            int prev = fb.get(0);
            fbo.begin();
            Gdx.gl.glViewport(0, 0, w, h);
            // Cleared to alpha 0 so pixels no geometry covers keep r.a = 0 in the ice shader. skyW
            // scales by (1 - r.a), so the sky tint fills exactly those gaps.
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
            // The y mirror flips triangle winding, so back-face culling would drop the faces that
            // should show.
            Gdx.gl.glDisable(GL20.GL_CULL_FACE);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // Alpha blends with ONE, ONE_MINUS_SRC_ALPHA, so the target's alpha accumulates
            // coverage instead of being squared by SRC_ALPHA. The ice shader reads that alpha as
            // reflection opacity.
            Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);

            shader.bind();
            shader.setUniformMatrix("u_projView", pv);
            shader.setUniformf("u_refl", 0.14f);
            shader.setUniformf("u_ofP", 0f, 0f, 0f, 0f);
            shader.setUniformf("u_rim", 0f);
            shader.setUniformf("u_dropBlack", 0f);
            shader.setUniformf("u_fog", fogStart, fogEnd);
            shader.setUniformf("u_cut", 0.5f);
            // Standing geometry and props write depth.
            Gdx.gl.glDepthMask(true);
            mesh.drawStanding(shader, mcam, tc);
            if (pl != null && sprites.skip != null) pl.draw(s, shader, vscale, lean, false);
            // Sprites only test depth, with a low alpha cut and no rim side.
            Gdx.gl.glDepthMask(false);
            shader.setUniformf("u_cut", 0.02f);
            // The rim side is zeroed for the mirrored sprites and put back right after their draw.
            int rs = sprites.rimSide;
            sprites.rimSide = 0;
            sprites.draw(s, Scene3D.PASS_UPRIGHT, vscale, lean);
            sprites.rimSide = rs;
            fbo.end();

            // Restore the caller's framebuffer and full viewport before the main pass continues.
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, prev);
            Gdx.gl.glViewport(ox, oy, vw, vh);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gdx.gl.glDepthMask(true);
            // The shared shader goes back to the unmirrored matrix with no reflection term.
            shader.setUniformMatrix("u_projView", cam.combined);
            shader.setUniformf("u_refl", 0f);
            // GL errors raised anywhere in the pass surface here. A non-zero code is thrown so the
            // catch latches the failure and restores state.
            int err = Gdx.gl.glGetError();
            if (err != 0) throw new IllegalStateException("GL error 0x" + Integer.toHexString(err));
            reflOk = true;
        } catch (Throwable t) {
            fail("reflection pass", t);
            // Restore the main shader's unmirrored matrix and the GL state.
            shader.bind();
            shader.setUniformMatrix("u_projView", cam.combined);
            shader.setUniformf("u_refl", 0f);
            Gdx.gl.glViewport(ox, oy, vw, vh);
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /** Ice shader: screen-space refraction of the reflection target, Fresnel, sky tint and glints. */
    private static final String VERT =
            "attribute vec3 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projView;\nvarying vec2 v_uv;\nvarying vec4 v_color;\nvarying vec3 v_wp;\n"
            + "void main() {\n  gl_Position = u_projView * vec4(a_position, 1.0);\n"
            + "  v_uv = a_texCoord0;\n  v_color = a_color;\n  v_wp = a_position;\n}\n";
    /**
     * Output is premultiplied: colour is already scaled by mask and weights, and alpha is
     * reflection alpha times weight plus the sky weight. This matches the ONE, ONE_MINUS_SRC_ALPHA
     * blend in composite(). The 4-step light loop must stay in step with u_lp[4] and u_lc[4].
     */
    private static final String FRAG =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_uv;\nvarying vec4 v_color;\nvarying vec3 v_wp;\n"
            + "uniform sampler2D u_tex;\nuniform sampler2D u_rtex;\nuniform vec2 u_texSz;\nuniform vec2 u_rp;\nuniform vec4 u_vp;\n"
            + "uniform vec3 u_cam;\nuniform vec3 u_sun;\nuniform vec3 u_sunCol;\n"
            + "uniform vec3 u_sky;\nuniform vec4 u_k;\n"          // u_k: strength,scale,time,reflection weight
            + "uniform vec4 u_lp[4];\nuniform vec3 u_lc[4];\nuniform float u_nl;\n"   // point-light specular glints
            + "float h21(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }\n"
            + "float lumOf(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "void main() {\n"
            // Ice mask: darker, bluish texels of the tile, times vertex alpha.
            + "  vec4 t = texture2D(u_tex, v_uv);\n"
            + "  float lum = lumOf(t.rgb);\n"
            + "  float mask = (1.0 - smoothstep(0.42, 0.60, lum))"
            + " * smoothstep(0.02, 0.08, t.b - t.r)"
            + " * t.a * v_color.a;\n"
            + "  if (mask < 0.004) discard;\n"
            // Fresnel from an upward normal.
            + "  vec3 V = normalize(u_cam - v_wp);\n"
            + "  float cosT = clamp(V.y, 0.05, 1.0);\n"
            + "  float fr = pow(1.0 - cosT, 3.0);\n"
            + "  float kR = clamp(u_k.x * (0.62 + 2.4 * fr), 0.0, 0.92);\n"
            // Screen-space refraction offset from the texture's luminance gradient.
            + "  float lx = lumOf(texture2D(u_tex, v_uv + vec2(u_texSz.x, 0.0)).rgb), ly = lumOf(texture2D(u_tex, v_uv + vec2(0.0, u_texSz.y)).rgb);\n"
            + "  vec2 suv = (gl_FragCoord.xy - u_vp.xy) * u_vp.zw + vec2(lx - lum, ly - lum) * 0.045;\n"
            + "  vec2 o = u_rp * vec2(1.4, 1.9);\n"                       // soft 9-tap around suv
            + "  vec4 r = texture2D(u_rtex, suv) * 0.25;\n"
            + "  r += (texture2D(u_rtex, suv + vec2(o.x, 0.0)) + texture2D(u_rtex, suv - vec2(o.x, 0.0)) + texture2D(u_rtex, suv + vec2(0.0, o.y)) + texture2D(u_rtex, suv - vec2(0.0, o.y))) * 0.125;\n"
            + "  r += (texture2D(u_rtex, suv + o) + texture2D(u_rtex, suv - o) + texture2D(u_rtex, suv + vec2(o.x, -o.y)) + texture2D(u_rtex, suv + vec2(-o.x, o.y))) * 0.0625;\n"
            + "  float kk = mask * kR;\n"
            + "  vec3 outC = r.rgb * kk * u_k.w;\n"
            + "  float outA = r.a * kk * u_k.w;\n"      // premultiplied output
            // Additive sky tint, sun glint and point-light glints.
            + "  vec3 R = vec3(-V.x, V.y, -V.z);\n"
            + "  float skyW = mask * u_k.x * (0.10 + 0.85 * fr) * (1.0 - r.a);\n"
            + "  vec3 add = u_sky * (0.75 + 0.55 * (1.0 - R.y)) * skyW;\n"
            + "  vec2 rh = normalize(R.xz + vec2(1e-4)), sh2 = normalize(u_sun.xz + vec2(1e-4));\n"
            + "  float azA = max(dot(rh, sh2), 0.0);\n"
            + "  float de = R.y - u_sun.y;\n"
            + "  float shim = 0.8 + 0.2 * sin(dot(v_wp.xz, vec2(2.3, 1.1)) + u_k.z * 1.1) * sin(dot(v_wp.xz, vec2(-1.2, 2.6)) - u_k.z * 0.8);\n"
            + "  vec3 g = u_sunCol * (pow(azA, 40.0) * exp(-de * de * 12.0) * 0.75 + pow(max(dot(R, u_sun), 0.0), 6.0) * 0.06) * shim * (1.5 - u_sun.y);\n"
            + "  for (int i = 0; i < 4; i++) {\n    if (float(i) >= u_nl) break;\n"
            + "    vec3 d = u_lp[i].xyz - v_wp;\n"
            + "    float dist = length(d) + 1e-4;\n"
            + "    float a = clamp(1.0 - dist / (u_lp[i].w * 1.5), 0.0, 1.0);\n"
            + "    float s = max(dot(R, d / dist), 0.0);\n"
            + "    g += u_lc[i] * (a * a) * (pow(s, 14.0) * 0.55 + pow(s, 4.0) * 0.12) * (0.8 + 0.2 * sin(u_k.z * 7.0 + float(i) * 2.1 + v_wp.x * 1.7));\n"
            + "  }\n"
            // Sparse sparkles.
            + "  float sp = step(0.9935, h21(floor(v_wp.xz * 11.0) + floor(u_k.z * 1.7))) * (0.25 + 0.75 * h21(floor(v_wp.xz * 11.0) + 3.7));\n"
            + "  g += (u_sunCol + vec3(0.05)) * sp * 0.55 * smoothstep(0.1, 0.5, u_sunCol.g + u_nl * 0.2);\n"
            + "  add += g * mask * u_k.x;\n"
            + "  gl_FragColor = vec4(outC + add * u_k.y, outA + skyW);\n"
            + "}\n";

    /**
     * Composite pass: draw the inner or outer ice quads with the ice shader over
     * the main pass, blended premultiplied, reading but not writing depth. Needs a
     * successful {@link #reflect} this frame; any failure turns the layer off and
     * restores the main shader and blend state.
     */
    void composite(ShaderProgram main, Camera cam, float outScale, int ox, int oy, int vw, int vh, Vector3 sunDir, float[] sunCol, float[] light, float[] fogRgb, PropLayer pl, boolean outer) {
        List<Mesh> ms = outer ? outerMeshes : meshes;
        // Drawing is skipped unless this frame's reflect() succeeded and there are meshes, a sheet
        // and a target.
        if (!(reflOk && !failed && !ms.isEmpty() && sheet != null && fbo != null)) {
            return;
        }
        try {
        // The shader is compiled once, on first use; a compile error throws and turns the layer
        // off.
        if (sh == null) {
            sh = new ShaderProgram(VERT, FRAG);
            if (!sh.isCompiled()) throw new IllegalStateException("shader: " + sh.getLog());
        }
        sh.bind();
        sh.setUniformMatrix("u_projView", cam.combined);
        sheet.bind(0);
        sh.setUniformi("u_tex", 0);
        // Texture.bind(unit) leaves that unit active. The sheet sits on unit 0 and the reflection
        // on unit 2, and unit 0 is made active again so later binds land there.
        fbo.getColorBufferTexture().bind(2);          // reflection on its own texture unit
        sh.setUniformi("u_rtex", 2);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        sh.setUniformf("u_texSz", 1f / sheet.getWidth(), 1f / sheet.getHeight());
        // One reflection-target texel sets the step of the 9-tap blur. The target is half-size, so
        // it is sampled with normalised coordinates built from u_vp.
        sh.setUniformf("u_rp", 1f / fw, 1f / fh);                 // fbo texel
        sh.setUniformf("u_vp", ox, oy, 1f / vw, 1f / vh);         // viewport origin + 1/size
        sh.setUniformf("u_cam", cam.position.x, cam.position.y, cam.position.z);
        sh.setUniformf("u_sun", sunDir.x, sunDir.y, sunDir.z);
        sh.setUniformf("u_sunCol", sunCol[0], sunCol[1], sunCol[2]);
        // Sky tint from the ambient light and fog colour.
        float k = 0.9f;
        sh.setUniformf("u_sky", (light[0] * 0.55f + fogRgb[0] * 1.2f) * 0.75f * k, (light[1] * 0.62f + fogRgb[1] * 1.2f) * 0.8f * k, (light[2] * 0.8f + fogRgb[2] * 1.2f) * k);
        // Nanoseconds become whole milliseconds, wrapped every 1,000,000 ms, then seconds:
        // 1,234,567 ms gives 234.567. The wrap keeps the value small enough for float precision in
        // the shader's sin terms.
        float time = (System.nanoTime() - t0) / 1000000 % 1000000 / 1000f;
        sh.setUniformf("u_k", strength, outScale, time, 1f);       // x=strength, y=scale, z=time, w=reflection weight
        // Up to 4 point lights from the prop layer.
        int nl = pl == null ? 0 : Math.min(4, pl.lightCount);
        sh.setUniformf("u_nl", nl);
        if (nl > 0) {
            System.arraycopy(pl.lightPos, 0, lp, 0, nl * 4);
            System.arraycopy(pl.lightCol, 0, lc, 0, nl * 3);
            // With nl = 0 the arrays are not uploaded; the shader loop breaks before reading them.
            sh.setUniform4fv("u_lp", lp, 0, nl * 4);
            sh.setUniform3fv("u_lc", lc, 0, nl * 3);
        }
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(false);    // test depth, never write
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);       // premultiplied (frag emits premultiplied)
        for (Mesh m : ms) m.render(sh, GL20.GL_TRIANGLES);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);  // restore the renderer default
        Gdx.gl.glDepthMask(true);
        main.bind();                                                         // re-bind the renderer's main shader
        int err = Gdx.gl.glGetError();
        if (err != 0) throw new IllegalStateException("GL error 0x" + Integer.toHexString(err));
        } catch (Throwable t) {
            fail("composite", t);
            // Leave the shared GL state as the renderer expects it.
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gdx.gl.glDepthMask(true);
            main.bind();
        }
    }

    void dispose() {
        // Clearing builtFor forces a rebuild if the layer is used again; a latched failure stays.
        disposeMesh();
        if (fbo != null) fbo.dispose();
        fbo = null;
        if (sh != null) sh.dispose();
        sh = null;
        builtFor = null;
    }
}
