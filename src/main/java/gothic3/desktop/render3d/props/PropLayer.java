/*
 * Turns image records of a Scene3D into 3D prop models and batches them into one shared quad mesh.
 * prepare walks every record, picks a rule by image id, and fills per-record lift, push-back,
 * squash, sway, foot spots and light emitters. It then builds or reuses a cached model for each
 * record and sorts the drawable records by image. draw must follow prepare for the same scene
 * object; it writes transformed vertices into a staging buffer and flushes on texture change, sway
 * change or a full batch. selectLights turns the emitters from prepare into the public
 * lightPos/lightCol arrays, and configure, reloadRules and refresh force the next prepare to
 * rebuild.
 */
package gothic3.desktop.render3d.props;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import gothic3.desktop.render3d.NormalMaps;
import gothic3.desktop.render3d.TexSource;
import gothic3.platform.scene3d.Scene3D;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

public final class PropLayer {

    /**
     * Both buf and PropModel.v use this layout; draw rewrites the first three floats (position)
     * and copies the other six unchanged.
     */
    private static final int F = 9;   // floats per vertex
    /**
     * Batch capacity in quads; the mesh holds 4 vertices and 6 indices per quad, and draw flushes
     * before a batch would exceed this.
     */
    private static final int MAXQ = 16000;
    /**
     * Cached in place of a model whose build failed or returned null, so the build is not retried
     * on every prepare; prepare compares against it by identity.
     */
    private static final PropModel NONE = new PropModel(new float[0], 0, 0, 0);

    /** Prop sub-modes. */
    public static final int OFF = 0;
    public static final int VOXEL = 1;
    public static final int FULL = 2;

    /** Receives the bounds of each drawn model for ambient occlusion. */
    public interface AoSink {
        /**
         * hiW and loW are the model's top and bottom heights already multiplied by draw's vscale.
         */
        void box(float x0, float x1, float z0, float z1, float hiW, float loW);
    }

    /**
     * Null disables reporting; draw calls it only in the non-caster pass.
     */
    public AoSink aoSink;

    /**
     * Identifies a sprite region of an image by reference plus transform and a signature; footSpan
     * and bottomGap reuse it with signatures 98 and 99 in their own maps.
     */
    private static final class Key {
        final Image im;
        final int xs, ys, w, h, tr, sig;

        Key(Image im, int xs, int ys, int w, int h, int tr, int sig) {
            this.im = im; this.xs = xs; this.ys = ys;
            this.w = w; this.h = h; this.tr = tr; this.sig = sig;
        }

        @Override
        public boolean equals(Object o) {
            // The image is compared by reference, matching the identity hash in hashCode.
            if (!(o instanceof Key k)) return false;
            return k.im == im && k.xs == xs && k.ys == ys && k.w == w && k.h == h
                    && k.tr == tr && k.sig == sig;
        }

        @Override
        public int hashCode() {
            return ((System.identityHashCode(im) * 31 + xs) * 31 + ys) * 31
                    + (w * 7 + h * 13 + tr * 17 + sig);
        }
    }

    /** Selected point lights: positions as [x,y,z,radius], colours as [r,g,b]. */
    public static final int MAX_LIGHTS = 24;
    /**
     * Filled by selectLights; only the first lightCount entries are valid.
     */
    public final float[] lightPos = new float[4 * MAX_LIGHTS];
    public final float[] lightCol = new float[3 * MAX_LIGHTS];
    public int lightCount;
    private final Mesh mesh;
    /**
     * Staging vertices for one batch, sized for MAXQ quads.
     */
    private final float[] buf = new float[MAXQ * 4 * F];
    private final ImageIds ids;
    private final TexSource tex;
    /**
     * Access-ordered map, so removeEldestEntry drops the least recently used model once more than
     * 2500 are cached.
     */
    private final Map<Key, PropModel> cache = new LinkedHashMap<>(256, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, PropModel> e) {
            return size() > 2500;
        }
    };
    private PropRules rules;
    private int mode = FULL;
    private boolean characters;
    private float charDepth = 0.12f;
    private boolean pointLights = true;
    private int maxLights = 12;
    private float lightIntensity = 1f;
    /**
     * Packs mode*4 + characters*2 + lights; e.g. FULL with characters on and lights off gives
     * 2*4+2 = 10, and prepare reruns when this differs from preparedSig.
     */
    private int sig;
    private Scene3D prepared;
    private int preparedSig = -1;
    private PropModel[] models = new PropModel[0];
    private int[] order = new int[0];
    private int orderN;
    /**
     * Set for records whose flat sprite is replaced, including hidden emitters.
     */
    private final BitSet isModel = new BitSet();
    /**
     * Eight floats per emitter; lcN counts the emitters gathered by the last prepare.
     */
    private float[] lc = new float[0];   // [x,y,z,radius,r,g,b,phase]
    private int lcN;
    /**
     * Both in tiles: draw subtracts lift from the base height and back from the depth.
     */
    public float[] lift = new float[0], back = new float[0];
    private float[] hsq = new float[0];   // height squash ratio per record
    /**
     * Per-record sway amplitude, sent to the shader only while swayOn is set.
     */
    public float[] sway = new float[0];
    public boolean swayOn;
    /**
     * Used only by liftOnTables to convert table heights; draw takes its own vscale argument.
     */
    public float vscale = 1f;
    public int drawnModels, drawnQuads;
    /**
     * Set by fail; draw and modelMask then treat props as off.
     */
    private boolean failed;

    /**
     * quadIdx must hold at least MAXQ*6 indices, since that many are uploaded once for all
     * batches.
     */
    public PropLayer(TexSource tex, ImageIds ids, short[] quadIdx) {
        this.tex = tex;
        this.ids = ids;
        this.rules = PropRules.load();
        this.mesh = new Mesh(false, MAXQ * 4, MAXQ * 6, TexSource.ATTRS);
        this.mesh.setIndices(quadIdx, 0, MAXQ * 6);
    }

    /**
     * "off" or "false" selects OFF, "voxel" selects VOXEL, anything else FULL. The model cache is
     * cleared only when mode, characters or charDepth change, because only these alter built
     * models. maxLights is clamped to 0..MAX_LIGHTS (30 becomes 24, -1 becomes 0).
     */
    public void configure(String propsMode, boolean chars, float charDepth,
                          boolean lights, int maxLights, float intensity) {
        int m = propsMode.equalsIgnoreCase("off") || propsMode.equalsIgnoreCase("false") ? OFF
                : propsMode.equalsIgnoreCase("voxel") ? VOXEL : FULL;
        int s = m * 4 + (chars ? 2 : 0) + (lights ? 1 : 0);
        if (m != mode || chars != characters || charDepth != this.charDepth) cache.clear();
        mode = m;
        characters = chars;
        this.charDepth = charDepth;
        pointLights = lights;
        this.maxLights = Math.max(0, Math.min(MAX_LIGHTS, maxLights));
        lightIntensity = intensity;
        sig = s;
        prepared = null;
    }

    /**
     * Clears the cache because cached models were built from the old rules.
     */
    public void reloadRules() {
        rules = PropRules.load();
        System.err.println("[render3d] props table: " + rules.source());
        cache.clear();
        prepared = null;
    }

    public String source() {
        return rules.source();
    }

    /** True for records that are handled as models (hide the flat sprite). */
    public boolean isModel(int i) {
        return isModel.get(i);
    }

    /**
     * Returns the live bitset, or null while props are off or after fail.
     */
    public BitSet modelMask() {
        return mode == OFF || failed ? null : isModel;
    }

    /**
     * Skipped when the same scene object is passed with an unchanged signature, so changes inside
     * that object need refresh first. Per-record arrays grow with 64 slots of slack and every slot
     * up to s.count is reset before use.
     */
    public void prepare(Scene3D s) {
        if (s == prepared && preparedSig == sig) return;
        prepared = s;
        preparedSig = sig;
        isModel.clear();
        lcN = 0;
        if (fx != null) fx.beginProps();
        orderN = 0;
        if (s.count > models.length) {
            models = new PropModel[s.count + 64];
            order = new int[s.count + 64];
        }
        if (s.count > lift.length) {
            lift = new float[s.count + 64];
            back = new float[s.count + 64];
            hsq = new float[s.count + 64];
            sway = new float[s.count + 64];
        }
        footN = 0;
        tabN = 0;
        if (s.count > tabH.length) {
            tabH = new float[s.count + 64];
            tabCut = new int[s.count + 64];
        }
        // Tile width in pixels (16 without a map); every pixel value below is divided by it to get
        // tiles.
        float T = s.map != null ? s.map.tileW : 16f;
        for (int i = 0; i < s.count; i++) {
            models[i] = null;
            lift[i] = 0f;
            back[i] = 0f;
            hsq[i] = 1f;
            sway[i] = 0f;
            int o = i * Scene3D.STRIDE;
            int head = s.d[o];
            int pass = head >> 8;
            // The low byte of the head is the record kind and the rest is the pass; only image
            // records in the upright or flat pass with an image are handled.
            if ((head & 0xFF) != Scene3D.KIND_IMAGE || (pass != Scene3D.PASS_UPRIGHT && pass != Scene3D.PASS_FLAT) || s.img[i] == null) continue;

            Image im = s.img[i];
            // Offsets 1 to 5 give the source rectangle and transform; 6 and 7 are added to the
            // anchor at 8 and 9 in the placement code below.
            int xs = s.d[o + 1], ys = s.d[o + 2], w = s.d[o + 3], h = s.d[o + 4],
                    tr = s.d[o + 5];
            String id = ids.idOf(im);

            // light sources from the effect table
            if (fx != null && fx.on) fx.propLights(id, s, o, xs, ys, w, h, tr, T);

            // Flat-pass records take only explicit rules; upright records go through lookup.
            PropRules.Rule r = pass == Scene3D.PASS_FLAT
                    ? rules.explicit(id, xs, ys, w, h)
                    : rules.lookup(id, xs, ys, w, h);
            if (r == null) continue;

            // sway amplitude for swaying types in pass 1
            if (pass == Scene3D.PASS_UPRIGHT && r.sway > 0f
                    && (r.type == PropRules.CARD || r.type == PropRules.CROSS)) {
                sway[i] = r.sway;
            }

            // remember tables so that items standing on them can be lifted later
            if (pass == Scene3D.PASS_FLAT && r.type == PropRules.TABLE && ids != null) {
                // Grows the table list by doubling plus 8 when full.
                if (tabN == tabs.length) tabs = Arrays.copyOf(tabs, tabN * 2 + 8);
                tabs[tabN++] = i;
                // A negative rule depth falls back to a table height of 0.45 tiles.
                tabH[i] = r.depth >= 0f ? r.depth : 0.45f;
                tabCut[i] = r.cut;
            }

            // Emitters are collected before the OFF check, so lights still work with props off.
            if (pointLights && r.light) {
                addLight(s, o, r, T, w, h, tr);
            }
            if (mode == OFF) continue;
            if (r.hide) {
                isModel.set(i);   // invisible emitter: only the light source remains
                continue;
            }

            // items resting on a base record take their lift from that base
            boolean perched = r.perch != null && perch(s, i, o, r.perch, h, T);

            // ground rule only for items ('i' ids) that are not floating, tables or type 4
            if (!perched && id != null && id.charAt(0) == 'i' && !r.floating
                    && r.type != PropRules.LIE && r.type != PropRules.TABLE && tr < 4) {
                // gap between the sprite's bottom and its visible pixels
                int hb = -(s.d[o + 7] + h) + bottomGap(im, xs, ys, w, h, tr);
                // vegetation-like types accept a larger gap and are also pushed back
                boolean veg = r.type == PropRules.CARD
                        || r.type == PropRules.CROSS || r.type == PropRules.FENCE_NS;
                // hb counts the transparent bottom rows beyond the record's vertical offset; with
                // offset -h it equals the gap, e.g. a 4-row gap at T=16 gives lift (4+0.6)/16 =
                // 0.2875 tiles, and vegetation also gets back 0.25. Gaps of 0 or beyond 10 (26 for
                // vegetation) leave the item unchanged, as do perched items, non-'i' ids,
                // floating, lying, table or rotated records.
                if (hb > 0 && hb <= (veg ? MAX_GAP_CARD : MAX_GAP)) {
                    if (veg) {
                        back[i] = hb / T;
                        lift[i] = (hb + SINK_PX) / T;
                    } else {
                        lift[i] = (hb + SINK_PX) / T;     // sink slightly into the ground
                    }
                }
            }

            // sheet images (or unknown ids) become thin voxel models when characters are on
            boolean sheet = id == null || id.charAt(0) == 's';
            // The replacement rule also changes the cache key through the sheet term, so these
            // voxel models never share entries with rule-built ones.
            if (sheet && characters) {
                r = new PropRules.Rule();
                r.type = PropRules.VOXEL;
                r.depth = charDepth;
            }

            // ground footprint for standing items
            if (pass == Scene3D.PASS_UPRIGHT && id != null && id.charAt(0) == 'i' && !r.floating
                    && !r.noFoot && (r.type == PropRules.CARD
                    || r.type == PropRules.CROSS) && tr < 4 && h >= 14) {
                // Only standing 'i' items drawn as cards or crosses, unrotated, at least 14 px
                // tall and not floating or marked noFoot get a foot spot.
                addFoot(s, i, o, im, xs, ys, w, h, tr, T);
            }

            // Cards and rotated records keep their flat sprite: no model and no isModel bit.
            if (r.type == PropRules.CARD || tr > 3) continue;
            // voxel mode skips crossed cards and turns lathe models into voxels
            int type = r.type;
            // In voxel mode crossed cards keep their sprite and lathe models become voxels.
            if (mode == VOXEL) {
                if (type == PropRules.CROSS) continue;
                if (type == PropRules.LATHE) type = PropRules.VOXEL;
            }
            // Packs the build inputs into one int; e.g. depth 0.45 adds 45 and 8 sides add 800000
            // to the type term.
            Key k = new Key(im, xs, ys, w, h, tr, type * 1000
                    + (int) (r.depth * 100) + r.sides * 100000 + r.cut * 100000000
                    + (sheet ? 7 : 0));
            PropModel m = cache.get(k);
            if (m == null) {
                // A failing build is logged and cached as NONE like a null result.
                try {
                    m = build(im, xs, ys, w, h, tr, type, r, T);
                } catch (RuntimeException e) {
                    System.err.println("[render3d] prop model failed for " + id + ": " + e);
                    m = null;
                }
                if (m == null) m = NONE;
                cache.put(k, m);
            }
            if (m != NONE) {
                // squash the model to the rule's height in tiles
                if (r.height > 0f && tr < 4 && h > 0 && r.type != PropRules.LIE
                        && r.type != PropRules.TABLE) {
                    // The ratio never exceeds 1, so models only shrink; e.g. height 1.5 tiles at
                    // T=16 on a 32 px sprite gives 24/32 = 0.75.
                    hsq[i] = Math.min(1f, r.height * T / h);
                }
                models[i] = m;
                isModel.set(i);
                order[orderN++] = i;
            }
        }
        // items standing on tables are lifted onto the table top
        if (tabN > 0) liftOnTables(s, T);
        // stable state order (image, record) → fewer texture switches
        Integer[] idx = new Integer[orderN];
        for (int j = 0; j < orderN; j++) idx[j] = order[j];
        // Sorting by image identity hash groups records sharing a texture; ties, including hash
        // collisions between images, fall back to record index.
        Arrays.sort(idx, (a, b) -> {
            int c = Integer.compare(System.identityHashCode(s.img[a]), System.identityHashCode(s.img[b]));
            return c != 0 ? c : Integer.compare(a, b);
        });
        for (int j = 0; j < orderN; j++) order[j] = idx[j];
    }

    /** Foot spots as [x, z, radius] per entry; footDraw holds the record index. */
    public float[] foot = new float[0];
    /**
     * Foot spots are rebuilt on each prepare; footN counts the valid entries.
     */
    public int[] footDraw = new int[0];
    public int footN;

    /** Optional extra lift per record, subtracted from the base height; null = off. */
    public float[] liftAdd;

    /**
     * The centre is the anchor plus offset plus the span midpoint, and the radius is the larger of
     * half the span width and min(0.6, h*0.1/T); e.g. span 10..21 at T=16 adds (10+21+1)*0.5/16 =
     * 1.0 tile and gives half width 0.375, beating 0.2 for h=32.
     */
    private void addFoot(Scene3D s, int i, int o, Image im, int xs, int ys, int w, int h, int tr, float T) {
        int[] sp = footSpan(im, xs, ys, w, h, tr);
        if (sp == null) return;
        // Grows footDraw by doubling plus 32 and keeps foot at three floats per slot.
        if (footN >= footDraw.length) {
            footDraw = Arrays.copyOf(footDraw, footN * 2 + 32);
            foot = Arrays.copyOf(foot, footDraw.length * 3);
        }
        float x0 = s.d[o + 8] / T + s.d[o + 6] / T;
        foot[footN * 3] = x0 + (sp[0] + sp[1] + 1) * 0.5f / T;
        foot[footN * 3 + 1] = s.d[o + 9] / T - back[i];
        foot[footN * 3 + 2] = Math.max((sp[1] - sp[0] + 1) * 0.5f / T,
                Math.min(0.6f, h * 0.1f / T));
        footDraw[footN++] = i;
    }

    /** Cached solid column span of the bottom body rows (respects flip). */
    private int[] footSpan(Image im, int xs, int ys, int w, int h, int tr) {
        // Only the two flip bits go into the key because callers pass unrotated records only.
        Key k = new Key(im, xs, ys, w, h, tr & 3, 98);
        int[] c = footCache.get(k);
        if (c != null) return c.length == 0 ? null : c;
        int[] px = im.getPixelsInternal();
        int sw = im.getWidth();
        int rows = 0, mn = w, mx = -1;
        // Scans upward from the bottom, skipping sparse rows until the first solid row, then takes
        // at most three solid rows; a pixel counts when its top (alpha) byte is at least 0x80.
        for (int dy = h - 1; dy >= 0 && rows < 3; dy--) {
            int sy = (tr & 1) != 0 ? ys + h - 1 - dy : ys + dy;
            int n = 0, a = w, b = -1;
            for (int x = 0; x < w; x++) {
                if (px[sy * sw + xs + x] >>> 24 >= 0x80) {
                    n++;
                    if (x < a) a = x;
                    b = x;
                }
            }
            if (n < Math.min(2, w)) {
                if (rows != 0) break;   // a sparse row after solid rows ends the span
                continue;
            }
            rows++;
            mn = Math.min(mn, a);
            mx = Math.max(mx, b);
        }
        // Bit 2 mirrors the span horizontally: with w=32, mn=4 and mx=10 the result is [21, 27].
        // An empty array marks no solid rows, so that result is cached yet still returned as null.
        int[] r = mx < 0 ? new int[0]
                : (tr & 2) != 0 ? new int[]{w - 1 - mx, w - 1 - mn} : new int[]{mn, mx};
        // The whole cache is dropped past 5000 entries instead of evicting single keys.
        if (footCache.size() > 5000) footCache.clear();
        footCache.put(k, r);
        return r.length == 0 ? null : r;
    }
    private final Map<Key, int[]> footCache = new HashMap<>();

    /** Max gap in pixels between an item and the ground still treated as grounded. */
    private static final int MAX_GAP = 10;

    /**
     * Gap limit for card, cross and north-south fence types.
     */
    private static final int MAX_GAP_CARD = 26;

    /** Extra sink in pixels below the gap. */
    private static final float SINK_PX = 0.6f;

    private final Map<Key, Integer> trimCache = new HashMap<>();

    /** Transparent rows at the bottom of the image (flip-aware). */
    private int bottomGap(Image im, int xs, int ys, int w, int h, int tr) {
        // Only the vertical flip bit is kept because only it changes which rows lie at the bottom.
        Key k = new Key(im, xs, ys, w, h, tr & 1, 99);
        Integer c = trimCache.get(k);
        if (c != null) return c;
        int[] px = im.getPixelsInternal();
        int sw = im.getWidth();
        int gap = 0;
        // Counting stops at the first solid row, so a fully transparent region yields a gap of h.
        for (int dy = h - 1; dy >= 0; dy--) {   // bottom-up, flip-aware
            int sy = (tr & 1) != 0 ? ys + h - 1 - dy : ys + dy;
            int n = 0;
            for (int x = 0; x < w; x++) {
                if (px[sy * sw + xs + x] >>> 24 >= 0x80) n++;
            }
            // a row counts as solid with at least min(2,w) opaque pixels
            if (n >= Math.min(2, w)) break;
            gap++;
        }
        if (trimCache.size() > 5000) trimCache.clear();
        trimCache.put(k, gap);
        return gap;
    }

    /**
     * Voxel depth defaults to 0.45*w/T clamped to 0.12..0.7, e.g. 0.45 for w=16 at T=16 and 0.7
     * for w=64. Types without a case return null, which prepare caches as NONE.
     */
    private PropModel build(Image im, int xs, int ys, int w, int h, int tr,
                            int type, PropRules.Rule r, float T) {
        PropBuilder b = new PropBuilder(im, xs, ys, w, h, tr, T);
        switch (type) {
            case PropRules.VOXEL: {
                float d = r.depth >= 0f ? r.depth : Math.max(0.12f, Math.min(0.7f, 0.45f * w / T));
                b.flame = r.light;
                b.core = r.core;
                return b.voxel(d, 0.02f);
            }
            case PropRules.LATHE:
                return b.lathe(r.sides, 0f);
            case PropRules.CROSS:
                return b.cross(0.02f);
            case PropRules.LIE:
                return b.lie(r.depth >= 0f ? r.depth : 0.35f);
            case PropRules.TABLE:
                return b.table(r.depth >= 0f ? r.depth : 0.45f, r.cut);
            case PropRules.FENCE_NS:
                return b.fenceNS();
            default:
                return null;
        }
    }

    /**
     * lc grows by doubling, at least to 64 floats. For rotated records (tr >= 4) width and height
     * swap, so the centre uses h. Colour channels come from the rule's RGB scaled by its
     * intensity, e.g. 0xFF8000 at intensity 1 gives (1, 0.502, 0).
     */
    private void addLight(Scene3D s, int o, PropRules.Rule r, float T, int w, int h, int tr) {
        if ((lcN + 1) * 8 > lc.length) lc = Arrays.copyOf(lc, Math.max(64, lc.length * 2));
        // anchor at the horizontal centre of the record, slightly in front of it
        int tw = tr >= 4 ? h : w;
        int p = lcN * 8;
        lc[p] = s.d[o + 8] / T + (s.d[o + 6] + tw * 0.5f) / T;
        lc[p + 1] = r.lightHeight;
        lc[p + 2] = s.d[o + 9] / T + 0.3f;
        lc[p + 3] = r.lightRadius;
        lc[p + 4] = ((r.lightRgb >> 16) & 0xff) / 255f * r.lightIntensity;
        lc[p + 5] = ((r.lightRgb >> 8) & 0xff) / 255f * r.lightIntensity;
        lc[p + 6] = (r.lightRgb & 0xff) / 255f * r.lightIntensity;
        // flicker phase from the position (stable per emitter)
        lc[p + 7] = (lc[p] * 7.13f + lc[p + 2] * 3.71f) % 6.283f;
        lcN++;
    }

    /** Nearest emitters → shader arrays. */
    public void selectLights(float cx, float cz, float strength, float timeSec) {
        lightCount = 0;
        emberCount = 0;
        if (fx != null && fx.on && pointLights && maxLights > 0) {
            lightCount = fx.select(lc, lcN, cx, cz, strength, lightIntensity, timeSec,
                    Math.min(MAX_LIGHTS, maxLights + 8), lightPos, lightCol, fireCnt);
            emberCount = fireCnt[0];
            return;
        }
        if (!pointLights || maxLights == 0 || lcN == 0) return;
        int n = lcN;
        float[] dd = new float[n];
        Integer[] ix = new Integer[n];
        for (int i = 0; i < n; i++) {
            float dx = lc[i * 8] - cx, dz = lc[i * 8 + 2] - cz;
            dd[i] = dx * dx + dz * dz;
            ix[i] = i;
        }
        Arrays.sort(ix, (a, b) -> Float.compare(dd[a], dd[b]));
        int c = Math.min(n, maxLights);
        for (int j = 0; j < c; j++) {
            int p = ix[j] * 8, q = j * 4, t = j * 3;
            // fire flicker: sum of sines with a per-emitter phase
            float ph = lc[p + 7];
            // The three sines sum to at most 0.20 in magnitude, so fl stays within 0.8..1.2 and
            // the radius factor within 0.994..1.006.
            float fl = 1f + 0.10f * (float) Math.sin(timeSec * 11.3 + ph)
                    + 0.06f * (float) Math.sin(timeSec * 23.1 + ph * 1.9)
                    + 0.04f * (float) Math.sin(timeSec * 5.3 + ph * 0.6);
            lightPos[q] = lc[p];
            lightPos[q + 1] = lc[p + 1];
            lightPos[q + 2] = lc[p + 2];
            lightPos[q + 3] = lc[p + 3] * (0.97f + 0.03f * fl);   // radius follows the flicker
            float k = strength * lightIntensity * fl;
            lightCol[t] = lc[p + 4] * k;
            lightCol[t + 1] = lc[p + 5] * k;
            lightCol[t + 2] = lc[p + 6] * k;
        }
        lightCount = c;
        // Without the effect table every selected light counts as an ember.
        emberCount = c;
    }

    /** Force a rebuild on the next prepare. */
    public void refresh() {
        prepared = null;
    }
    /**
     * tabs lists the record indices of tables; tabH and tabCut are indexed by record.
     */
    private int[] tabs = new int[8];
    private int tabN;
    private float[] tabH = new float[0];
    private int[] tabCut = new int[0];

    /**
     * Each upright item whose anchor lies inside a table footprint (offset origin, width from
     * offset 3, depth from offset 4 minus the cut rows) is raised by the first match only.
     * Dividing by the vscale field makes the rise after draw's scaling equal tabH when that field
     * matches draw's argument; e.g. 0.45 at vscale 1.5 gives lift -0.3, raised back to 0.45.
     */
    private void liftOnTables(Scene3D s, float T) {
        for (int i = 0; i < s.count; i++) {
            int o = i * Scene3D.STRIDE;
            int head = s.d[o];
            if ((head & 0xFF) != Scene3D.KIND_IMAGE || (head >> 8) != Scene3D.PASS_UPRIGHT || s.img[i] == null) continue;
            String id = ids.idOf(s.img[i]);
            if (id == null || id.charAt(0) != 'i') continue;   // only items
            int ax = s.d[o + 8], ay = s.d[o + 9];
            for (int k = 0; k < tabN; k++) {
                int j = tabs[k], q = j * Scene3D.STRIDE;
                int x0 = s.d[q + 8] + s.d[q + 6], z0 = s.d[q + 9] + s.d[q + 7];
                int tw = s.d[q + 3], th = s.d[q + 4] - tabCut[j];
                if (ax >= x0 && ax <= x0 + tw && ay >= z0 && ay <= z0 + th) {
                    // anchor inside the table's footprint (minus the cut rows)
                    lift[i] -= tabH[j] / vscale;
                    break;
                }
            }
        }
    }

    /** Pixels added to the distance to the base record when perching. */
    private static final float PERCH_FRONT_PX = 1f;

    /**
     * Picks the nearest upright image record with a larger z anchor, within its own height and 16
     * px horizontally, whose id equals base or starts with base plus a dot. The item then moves to
     * that base: e.g. best 5 at T=16 gives d = 0.375, raising it and shifting its z forward by
     * 0.375 tiles.
     */
    private boolean perch(Scene3D s, int i, int o, String base, int h, float T) {
        int ax = s.d[o + 8], ay = s.d[o + 9];
        int best = Integer.MAX_VALUE;
        for (int j = 0; j < s.count; j++) {
            if (j == i) continue;
            int q = j * Scene3D.STRIDE;
            if ((s.d[q] & 0xFF) != Scene3D.KIND_IMAGE || (s.d[q] >> 8) != Scene3D.PASS_UPRIGHT || s.img[j] == null) continue;
            int dy = s.d[q + 9] - ay;
            int dx = Math.abs(s.d[q + 8] - ax);
            if (dy <= 0 || dy > -s.d[q + 7] || dx > 16 || dy >= best) continue;
            String jid = ids.idOf(s.img[j]);
            if (jid == null || !(jid.equals(base) || jid.startsWith(base + "."))) continue;
            best = dy;
        }
        if (best == Integer.MAX_VALUE) return false;
        float d = (best + PERCH_FRONT_PX) / T;
        back[i] = -d;
        lift[i] = -d;
        return true;
    }

    /**
     * Returns 0 so callers can reset their quad count in one step; does nothing when no quads are
     * queued or no texture is current.
     */
    private int flush(ShaderProgram sh, Texture t, int q) {
        if (q == 0 || t == null) return 0;
        t.bind(0);
        sh.setUniformi("u_tex", 0);
        NormalMaps.page(sh, t, 0, 0);
        mesh.setVertices(buf, 0, q * 4 * F);
        mesh.render(sh, GL20.GL_TRIANGLES, 0, q * 6);
        return 0;
    }

    /**
     * Draws only when the last prepare ran for this same scene object. Each model is placed at the
     * record's anchor plus offset in tiles, lifted by lift and liftAdd, and pushed back by back.
     */
    public void draw(Scene3D s, ShaderProgram sh, float vscale, float lean, boolean casters) {
        if (mode == OFF || failed || orderN == 0 || prepared != s) return;
        float T = s.map != null ? s.map.tileW : 16f;

        int q = 0;
        Texture cur = null;
        drawnModels = 0;
        drawnQuads = 0;
        float swayCur = 0f;   // uniform is reset to 0 after each draw
        for (int j = 0; j < orderN; j++) {
            int i = order[j];
            PropModel m = models[i];
            // shadow casters draw all quads, the main pass only the main quads
            int nq = casters ? m.quads : m.mainQuads;
            Texture t = tex.get(s.img[i]);
            // sway amplitude is a uniform: flush and resend when it changes
            float sa = swayOn && i < sway.length ? sway[i] : 0f;
            // The sway amplitude is one uniform per batch, so queued quads must be drawn before it
            // changes.
            if (sa != swayCur) {
                q = flush(sh, cur, q);
                swayCur = sa;
                sh.setUniformf("u_swayAmt", sa);
            }
            if (t != cur || q + nq > MAXQ) {
                q = flush(sh, cur, q);
                cur = t;
            }
            int o = i * Scene3D.STRIDE;
            boolean lie = m.type == PropRules.LIE || m.type == PropRules.TABLE
                    || m.type == PropRules.FENCE_NS;
            float x0 = s.d[o + 8] / T + s.d[o + 6] / T;
            // Lying, table and fence models sit at height 0 rather than on the record's vertical
            // offset.
            float yb = lie ? 0f : -s.d[o + 7] / T - lift[i];
            yb -= liftAdd != null && i < liftAdd.length ? liftAdd[i] : 0f;
            // Lying types are moved in z to the record's bottom edge, using the width instead of
            // the height when rotated.
            float az = s.d[o + 9] / T - back[i] + (lie
                    ? (s.d[o + 7] + (s.d[o + 5] >= 4 ? s.d[o + 3] : s.d[o + 4])) / T : 0f);
            if (aoSink != null && !casters) {
                // box[2] and box[3] are the model's min and max y, giving the bottom and top
                // heights passed as loW and hiW.
                float bt = (yb + m.box[3]) * vscale, bb = (yb + m.box[2]) * vscale;
                aoSink.box(x0 + m.box[0], x0 + m.box[1], az + m.box[4], az + m.box[5], bt, bb);
            }
            float[] v = m.v;
            int dst = q * 4 * F;
            int cnt = nq * 4 * F;
            for (int k = 0; k < cnt; k += F) {
                float yy = yb + v[k + 1];
                // height squash relative to the record's top edge
                if (hsq[i] != 1f && !lie) {
                    // Squashes toward the top edge yf = yb - h/T: with h/T = 2 and ratio 0.75 a
                    // vertex at yb maps to yf + 1.5 = yb - 0.5.
                    float yf = yb - s.d[o + 4] / T;
                    yy = yf + (yy - yf) * hsq[i];
                }
                float y = yy * vscale;
                buf[dst] = x0 + v[k];
                buf[dst + 1] = y;
                buf[dst + 2] = az + v[k + 2] + y * lean;   // lean shifts z with height
                System.arraycopy(v, k + 3, buf, dst + 3, 6);
                dst += F;
            }
            q += nq;
            drawnModels++;
            drawnQuads += nq;
        }
        // Sends the last partial batch, then zeroes the sway uniform for later draws.
        flush(sh, cur, q);
        if (swayCur != 0f) sh.setUniformf("u_swayAmt", 0f);
    }

    /** Disables prop rendering after an error. */
    public void fail(Throwable t) {
        // The flag is never cleared here, so props stay off until a new layer is made.
        System.err.println("[render3d] props disabled after error: " + t);
        failed = true;
    }

    public void dispose() {
        // Releases only the mesh created in the constructor.
        mesh.dispose();
    }

    /** Out-parameter for the ember count from the effect table. */
    private final int[] fireCnt = new int[1];

    /** Tile effect table (optional). */
    public LightSources fx;

    /** Emitters this frame drawn as embers. */
    public int emberCount;
}
