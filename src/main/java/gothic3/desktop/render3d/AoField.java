package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.util.HashSet;

/**
 * World-space AO/contact baker: rasterises occluder heights into a top-down
 * map, then blurs it. The output texture is RGBA8: red = tight blur, green =
 * wide blur.
 */
final class AoField {
    static final int R = 4;                 // texels per world unit
    static final float X0 = -2, Z0 = -4;    // map origin
    static final float MAXH = 2;            // height cap

    private final int w, h;
    private final float[] raw;
    private Texture tex;
    private boolean dirty;
    private final HashSet<Long> boxes = new HashSet<>();   // dedupe repeated boxes
    private float texRadius = -1f;

    AoField(int mapW, int mapH) {
        // Pads 4 units in X and 8 in Z; with origin (-2,-4) that is 2 and 4 units per side. For
        // example, mapW 20, mapH 15 gives 96x92 texels.
        this.w = (mapW + 4) * R;
        this.h = (mapH + 8) * R;
        raw = new float[w * h];
    }

    float sizeX() { return w / (float) R; }
    float sizeZ() { return h / (float) R; }

    /** Add a mesh's quads to the height map (max per cell). */
    void addMesh(Mesh m) {
        // Vertex size is in bytes, so /4 gives floats per vertex. Position must be the first three
        // floats.
        int nv = m.getNumVertices(), stride = m.getVertexSize() / 4;
        float[] v = new float[nv * stride];
        m.getVertices(v);
        // meshes are quads (4 corners per face)
        for (int q = 0; q + 3 < nv; q += 4) addQuad(v, q * stride, stride);
    }

    /**
     * Samples the quad on a 9x9 grid and keeps the highest Y per cell;
     * quads lying entirely below y=0.12 contribute nothing.
     */
    private void addQuad(float[] v, int o, int st) {
        float x0 = v[o], y0 = v[o+1], z0 = v[o+2];
        float x1 = v[o+st], y1 = v[o+st+1], z1 = v[o+st+2];
        float x2 = v[o+2*st], y2 = v[o+2*st+1], z2 = v[o+2*st+2];
        float x3 = v[o+3*st], y3 = v[o+3*st+1], z3 = v[o+3*st+2];
        float ymax = Math.max(Math.max(y0, y1), Math.max(y2, y3));
        if (ymax < 0.12f) return;                     // floor quad → nothing to shadow
        final int N = 8;
        // Sample spacing is edge/8. A 4-unit edge gives 0.5 units, i.e. 2 texels between samples.
        for (int a = 0; a <= N; a++) {
            float s = a / (float) N;
            float ax = x0 + (x1 - x0) * s, ay = y0 + (y1 - y0) * s, az = z0 + (z1 - z0) * s;
            float bx = x3 + (x2 - x3) * s, by = y3 + (y2 - y3) * s, bz = z3 + (z2 - z3) * s;
            for (int b = 0; b <= N; b++) {
                float t = b / (float) N;
                put(ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t);
            }
        }
    }

    private void put(float x, float y, float z) {
        if (y < 0.12f) return;                        // standing level (open floor): no shadow
        // floor, not a cast, so points left of or behind the origin go negative and are rejected
        // instead of landing in column or row 0.
        int ix = (int) Math.floor((x - X0) * R), iz = (int) Math.floor((z - Z0) * R);
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return;
        float hv = Math.min(y, MAXH);                // keep the tallest surface per cell
        int i = iz * w + ix;
        if (hv > raw[i]) raw[i] = hv;
    }

    /**
     * Solid box shadow volume. Skips low, raised or large boxes; dedupes
     * repeated boxes (up to a cap) before a shrunken max-fill.
     */
    void addBox(float x0, float x1, float z0, float z1, float top, float base) {
        if (top < 0.15f || base > 0.50f || (x1 - x0) > 2.5f || (z1 - z0) > 2.5f) return;
        // Corners and top are rounded to 1/8 unit; boxes that match on those count as one. base is
        // not part of the key.
        long key = Math.round(x0*8f) * 73856093L ^ Math.round(z0*8f) * 19349663L
                 ^ Math.round(x1*8f) * 83492791L ^ Math.round(z1*8f) * 2654435761L
                 ^ ((long)Math.round(top*8f) << 40);
        // Once more than 6000 keys are stored, every further box is ignored, new or not.
        if (boxes.size() > 6000 || !boxes.add(key)) return;
        float hv = Math.min(top, MAXH) * 0.70f;
        // Shrinks each side by 20%, leaving a 60% footprint. For example, a 2-unit box keeps its
        // middle 1.2 units.
        float sx = (x1 - x0) * 0.20f, sz = (z1 - z0) * 0.20f;
        x0 += sx; x1 -= sx; z0 += sz; z1 -= sz;
        int ix0 = (int) Math.floor((x0 - X0) * R), ix1 = (int) Math.floor((x1 - X0) * R);
        int iz0 = (int) Math.floor((z0 - Z0) * R), iz1 = (int) Math.floor((z1 - Z0) * R);
        for (int z = Math.max(0, iz0); z <= Math.min(h - 1, iz1); z++)
            for (int x = Math.max(0, ix0); x <= Math.min(w - 1, ix1); x++) {
                int i = z * w + x; if (hv > raw[i]) raw[i] = hv;
            }
        // Only addBox sets dirty. Heights from addMesh reach the texture on the first bake, or
        // after a later box or radius change.
        dirty = true;
    }

    /** Blurred RGBA: red = tight-radius blur, green = wide-radius blur of the
     *  dilated height map. Returns a cached texture, re-baked only when boxes
     *  were added or the radius changes. */
    Texture texture(float radius) {
        if (tex != null && !dirty && Math.abs(radius - texRadius) < 1e-4f) return tex;
        dirty = false;
        // The previous texture is disposed, so callers must not keep an old reference.
        if (tex != null) tex.dispose();
        float[] d = dilate(raw);                                   // close small gaps
        // Radius is in world units. For example, radius 2 gives tight round(2.4)=2 and wide
        // round(5.2)=5 texels.
        float[] tight = blur(d, Math.max(1, Math.round(radius * R * 0.30f)));
        float[] wide  = blur(d, Math.max(2, Math.round(radius * R * 0.65f)));
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // The 1.8 gain saturates at height MAXH/1.8 ≈ 1.11. Height 0.5 gives
                // round(114.75)=115.
                int r = Math.min(255, Math.round((tight[i] / MAXH) * 255f * 1.80f)); // near
                int g = Math.min(255, Math.round((wide[i]  / MAXH) * 255f * 1.80f)); // far
                // RGBA8888 packing: red in the top byte, then green; blue 0, alpha 255.
                pm.drawPixel(x, y, (r << 24) | (g << 16) | 0xFF);
            }
        tex = new Texture(pm);
        pm.dispose();
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        texRadius = radius;
        return tex;
    }

    /** 3x3 max — grow each contact before blurring. */
    private float[] dilate(float[] src) {
        float[] o = new float[src.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Starts at 0, which works because heights are never negative.
                float m = 0;
                for (int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++)
                    for (int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++)
                        m = Math.max(m, src[j * w + i]);
                o[y * w + x] = m;
            }
        return o;
    }

    // separable box blur (×2 passes ≈ Gaussian), radius in texels
    private float[] blur(float[] src, int r) {
        float[] t = src;
        for (int pass = 0; pass < 2; pass++) { t = box(t, r, true); t = box(t, r, false); }
        return t;
    }

    private float[] box(float[] src, int r, boolean horiz) {
        float[] o = new float[src.length];
        int n = horiz ? w : h, m = horiz ? h : w;
        float inv = 1f / (2 * r + 1);
        for (int k = 0; k < m; k++) {
            float sum = 0;
            // Out-of-range taps clamp to the edge texel, repeating it.
            for (int i = -r; i <= r; i++) sum += at(src, horiz, k, Math.max(0, Math.min(n - 1, i)));
            for (int i = 0; i < n; i++) {
                o[horiz ? k * w + i : i * w + k] = sum * inv;
                // Sliding window: add the entering texel and drop the leaving one. Cost per row
                // does not depend on r.
                sum += at(src, horiz, k, Math.min(n - 1, i + r + 1)) - at(src, horiz, k, Math.max(0, i - r));
            }
        }
        return o;
    }

    private float at(float[] src, boolean horiz, int k, int i) {
        return src[horiz ? k * w + i : i * w + k];
    }

    void dispose() { if (tex != null) tex.dispose(); tex = null; }
}
