package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import gothic3.platform.scene3d.Scene3D;

import java.util.BitSet;

import javax.microedition.lcdui.Image;

/**
 * draws the sprite records of a scene as quads, batched per texture: pass 0
 * records lie flat on the ground, the other passes stand as billboards leaning
 * back by the given ratio.
 */
final class SpriteLayer {

    /**
     * 2048 quads are 8192 vertices, which stays within the 16-bit index range the mesh uses.
     */
    private static final int MAX_QUADS = 2048;
    private final Mesh mesh = new Mesh(false, MAX_QUADS * 4, MAX_QUADS * 6,
            QuadBuilder.ATTRS);
    /**
     * 9 floats per vertex in the order vert() writes them: pos(3), color, uv(2), normal(3).
     */
    private final float[] v = new float[MAX_QUADS * 4 * QuadBuilder.FLOATS];
    private int quads;
    private Texture cur;
    //drop pass-0 16x8 blob sprites
    boolean skipBlob;
    //records left out of passes 0 and 1
    BitSet skip;
    //sign of the rim direction; 0 disables the rim uniforms
    int rimSide;
    //rim orientation of the current batch, -1 = none
    private int rimState = -1;
    //per-record y lift (pass 1 only)
    float[] lift;
    //per-record z recession (pass 1 only)
    float[] back;
    //extra per-record lift, applied in every pass
    float[] liftAdd;
    //per-record sway amount (pass 1 only)
    float[] sway;
    float iconLift;        //pass-2 only: vertical offset of icon records
    float iconScale = 1f;                     //pass-2 only: icon scale about its centre
    private float swayCur;    //sway uniform currently bound - flushed on change
    private final TextureCache tc;
    private ShaderProgram sh;
    private float nx, ny = 1, nz;   //normal written into each vertex
    int drawn;                                //records submitted

    SpriteLayer(ShaderProgram sh, TextureCache tc) {
        this.sh = sh;
        this.tc = tc;
        // the index buffer is filled once for full capacity; each flush renders only its first
        // quads*6 entries.
        mesh.setIndices(QuadBuilder.QUAD_IDX, 0, MAX_QUADS * 6);
    }

    /**
     * draw the records of one pass; vscale scales the billboard heights.
     * output: quads x {pos(3), color(1), uv(2), normal(3)}
     * @param lean z recession per unit of billboard height
     */
    void draw(Scene3D s, int pass, float vscale, float lean) {
        draw(s, pass, vscale, lean, false);
    }

    /** depth-only redraw of the pass-1 records with the given shader (shadow
     *  map); flat-colour quads are left out */
    void drawCasters(ShaderProgram depth, Scene3D s, float vscale, float lean) {
        // the shader is swapped only for this call; finally restores it even if drawing throws.
        ShaderProgram old = sh;
        sh = depth;
        try {
            draw(s, Scene3D.PASS_UPRIGHT, vscale, lean, true);
        } finally {
            sh = old;
        }
    }

    private void draw(Scene3D s, int pass, float vscale, float lean,
            boolean casters) {
        // pixel units become world units by dividing by the tile width, e.g. a 32 px offset with T
        // = 16 is 2 units.
        float T = s.map != null ? s.map.tileW : 16f;
        // a fresh batch per call, so the first record always sets texture, rim and sway state.
        cur = null;
        quads = 0;
        rimState = -1;
        swayCur = 0;
        float[] uv = new float[8];
        for (int i = 0; i < s.count; i++) {
            // records are 12 ints: head, src x/y, w, h, transform, x/y offset, anchor x/z, fill
            // colour, icon flag.
            int o = i * Scene3D.STRIDE;
            int head = s.d[o];
            // the head holds the pass above bit 8 and the kind in the low byte.
            if ((head >> 8) != pass) continue;
            if (skip != null && (pass == Scene3D.PASS_UPRIGHT || pass == Scene3D.PASS_FLAT) && skip.get(i)) continue;
            int kind = head & 0xff;
            Image im = s.img[i];
            float color = Color.WHITE.toFloatBits();
            int w = s.d[o + 3], h = s.d[o + 4];
            int tr = s.d[o + 5];
            // transforms 4..7 turn the image a quarter, so the quad swaps sides, e.g. w 16, h 8
            // gives a quad 8 wide and 16 tall.
            int tw = tr >= 4 ? h : w, th = tr >= 4 ? w : h;
            Texture t;
            if (kind == Scene3D.KIND_RECT) {
                //untextured flat-colour quad: unit white texture stretched
                //to the size carried in w,h
                if (casters) continue;
                t = tc.white();
                // e.g. 0x80FF0000 gives red at alpha 128/255.
                int argb = s.d[o + 10];        //fill colour as ARGB
                color = new Color(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f,
                        (argb & 0xff) / 255f, (argb >>> 24) / 255f).toFloatBits();
                tw = w;
                th = h;
                // corners TL, TR, BR, BL map to the whole unit texture.
                uv[0] = uv[1] = 0f;
                uv[2] = 1f;
                uv[3] = 0f;
                uv[4] = 1f;
                uv[5] = 1f;
                uv[6] = 0f;
                uv[7] = 1f;
            } else {
                // a textured record without an image is dropped and not counted in drawn.
                if (im == null) continue;
                if (skipBlob && pass == Scene3D.PASS_FLAT && w == 16 && h == 8
                        && im.getWidth() == 16 && im.getHeight() == 8) continue;
                t = tc.get(im);
                int sw = im.getWidth(), ih = im.getHeight();
                //small inset keeps sampling off the neighbouring atlas texels
                float inset = 0.02f;
                int xs = s.d[o + 1], ys = s.d[o + 2];
                for (int k = 0; k < 4; k++) {
                    // a and b are the corner's x and y: (0,0), (1,0), (1,1), (0,1).
                    float a = (k == 1 || k == 2) ? 1f : 0f;
                    float b = k >= 2 ? 1f : 0f;
                    float uu, vv;
                    //corner order is TL,TR,BR,BL; tr selects the flip/rotation
                    switch (tr) {
                        case 1: uu = a;      vv = 1 - b; break;
                        case 2: uu = 1 - a;  vv = b;     break;
                        case 3: uu = 1 - a;  vv = 1 - b; break;
                        case 4: uu = b;      vv = a;     break;
                        case 5: uu = b;      vv = 1 - a; break;
                        case 6: uu = 1 - b;  vv = a;     break;
                        case 7: uu = 1 - b;  vv = 1 - a; break;
                        default: uu = a;     vv = b;     break;
                    }
                    // the inset is in source pixels, e.g. w 16 samples xs+0.02 to xs+15.98 before
                    // dividing by the image width.
                    uu = inset + uu * (w - 2 * inset);
                    vv = inset + vv * (h - 2 * inset);
                    uv[k * 2] = (xs + uu) / sw;
                    uv[k * 2 + 1] = (ys + vv) / ih;
                }
            }
            float ax = s.d[o + 8] / T, az = s.d[o + 9] / T;
            float x0, x1, y0, y1, z0, z1;
            x0 = ax + s.d[o + 6] / T;
            x1 = x0 + tw / T;
            float oy = s.d[o + 7] / T;
            float hh = th / T;
            //rim orientation depends on the record's transform; a change
            //starts a new batch
            if (rimSide != 0 && pass == Scene3D.PASS_UPRIGHT && !casters) {
                // st packs the rim direction: low two bits pick x (1 = +rimSide, 2 = -rimSide, 0 =
                // none), the upper bits y (2 = +1, else -1); tr 1 gives 9, i.e. (rimSide, +1).
                int st = tr == 0 ? 5 : tr == 1 ? 9 : tr == 2 ? 6 : tr == 3 ? 10 : 4;
                if (st != rimState) {
                    flush();
                    rimState = st;
                }
            }
            float sa = (sway != null && pass == Scene3D.PASS_UPRIGHT && i < sway.length) ? sway[i] : 0;
            // sway is one uniform per batch, so pending quads must be rendered before the value
            // changes.
            if (sa != swayCur) {
                flush();
                swayCur = sa;
                sh.setUniformf("u_swayAmt", sa);
            }
            // use() may flush again on a texture change or a full batch.
            use(t);
            if (pass == Scene3D.PASS_FLAT) {
                nx = 0;
                ny = 1;
                nz = 0;
                //floor decal: flat on the ground, tiny per-record offsets
                //against z-fighting
                float y = 0.006f + (i & 3) * 0.0004f;
                // liftAdd moves decals the same direction it moves billboards.
                if (liftAdd != null && i < liftAdd.length) y -= liftAdd[i] * vscale;
                float z0f = az + oy, z1f = z0f + hh;
                vert(0, x0, y, z0f, color, uv[0], uv[1]);
                vert(1, x1, y, z0f, color, uv[2], uv[3]);
                vert(2, x1, y, z1f, color, uv[4], uv[5]);
                vert(3, x0, y, z1f, color, uv[6], uv[7]);
            } else {
                //billboard leaning back by lean per unit of height
                nx = 0;
                // fixed unit normal (sin 30°, cos 30°), independent of lean.
                ny = MapMesh.CARD_NY;
                nz = MapMesh.CARD_NZ;
                float lf = (lift != null && pass == Scene3D.PASS_UPRIGHT && i < lift.length) ? lift[i] : 0;
                if (liftAdd != null && i < liftAdd.length) lf += liftAdd[i];
                y0 = (-oy - lf) * vscale;
                y1 = (-(oy + hh) - lf) * vscale;
                if (pass == Scene3D.PASS_OVERLAY && s.d[o + 11] == 1) {
                    //icons scale about their horizontal centre and bottom,
                    //then get lifted
                    float cxm = (x0 + x1) * 0.5f, half = (x1 - x0) * 0.5f * iconScale;
                    x0 = cxm - half;
                    x1 = cxm + half;
                    // y1 stays fixed and the extent y0 - y1 is scaled, e.g. iconScale 2 doubles
                    // the height.
                    y0 = y1 + (y0 - y1) * iconScale + iconLift;
                    y1 += iconLift;
                }
                float bk = (back != null && pass == Scene3D.PASS_UPRIGHT && i < back.length) ? back[i] : 0;
                // z recedes with height, e.g. lean 0.5 and y0 = -2 move that edge by -1 in z.
                z0 = az - bk + y0 * lean;
                z1 = az - bk + y1 * lean;
                if (sa > 0) {
                    //swaying records are split into horizontal strips so the
                    //shader can bend them
                    int n = Math.max(2, Math.min(10, (int) Math.ceil((y0 - y1) * 3)));
                    // all strips of one record go into one batch; n ≤ 10 always fits after a
                    // flush.
                    if (quads + n > MAX_QUADS) flush();
                    for (int k2 = 0; k2 < n; k2++) {
                        float fa = k2 / (float) n, fb = (k2 + 1) / (float) n;
                        float ya = y0 + (y1 - y0) * fa, yb = y0 + (y1 - y0) * fb;
                        float za = z0 + (z1 - z0) * fa, zb = z0 + (z1 - z0) * fb;
                        // uv is interpolated down the left (TL to BL) and right (TR to BR) edges,
                        // so flipped or rotated uv still follow.
                        vert(0, x0, ya, za, color, uv[0] + (uv[6] - uv[0]) * fa, uv[1] + (uv[7] - uv[1]) * fa);
                        vert(1, x1, ya, za, color, uv[2] + (uv[4] - uv[2]) * fa, uv[3] + (uv[5] - uv[3]) * fa);
                        vert(2, x1, yb, zb, color, uv[2] + (uv[4] - uv[2]) * fb, uv[3] + (uv[5] - uv[3]) * fb);
                        vert(3, x0, yb, zb, color, uv[0] + (uv[6] - uv[0]) * fb, uv[1] + (uv[7] - uv[1]) * fb);
                        quads++;
                    }
                    drawn++;
                    // the strips are already counted, so the shared quads++ below is skipped.
                    continue;
                }
                vert(0, x0, y0, z0, color, uv[0], uv[1]);
                vert(1, x1, y0, z0, color, uv[2], uv[3]);
                vert(2, x1, y1, z1, color, uv[4], uv[5]);
                vert(3, x0, y1, z1, color, uv[6], uv[7]);
            }
            quads++;
            drawn++;
        }
        flush();
        // the next draw assumes the uniform is 0, matching the reset of swayCur at its start.
        if (swayCur != 0) {   //leave the shader unswayed
            sh.setUniformf("u_swayAmt", 0f);
            swayCur = 0;
        }
    }

    private Texture softTex;

    /**
     * soft dark ground quads under the given feet: foot holds x, z and
     * half-width per entry, (sx, sz) is the stretch direction, strength the
     * alpha; draws maps each entry to its record for the liftAdd lookup
     */
    void drawFoot(Scene3D s, float[] foot, int[] draws, int n, float sx, float sz,
            float strength, float vscale) {
        // nothing to draw; batch state is left as it is.
        if (n == 0 || strength <= 0f) return;
        cur = null;
        quads = 0;
        use(soft());
        float col = new Color(0.05f, 0.07f, 0.17f, strength).toFloatBits();
        nx = 0;
        ny = 1;
        nz = 0;
        //perpendicular of the stretch direction
        float px = -sz, pz = sx;
        for (int k = 0; k < n; k++) {
            float cx = foot[k * 3], cz = foot[k * 3 + 1];
            // e.g. half-width 0.5 gives hw 0.6, L = min(1.6, 0.55+0.78) = 1.33 and W = 0.69.
            float hw = Math.max(0.34f, foot[k * 3 + 2] * 1.2f);
            // draws must hold n entries; a record outside liftAdd gets no lift.
            float lift = (liftAdd != null && draws[k] < liftAdd.length)
                    ? -liftAdd[draws[k]] * vscale : 0f;
            float L = Math.min(1.6f, 0.55f + hw * 1.3f);
            float W = hw * 1.15f;
            //quad centre shifted forward of the foot along the stretch
            float mx = cx + sx * L * 0.85f, mz = cz + sz * L * 0.85f;
            // same texture every time, so this flushes only when the batch is full.
            use(softTex);
            float sx0 = mx - sx * L - px * W, sz0 = mz - sz * L - pz * W;
            float sx1 = mx - sx * L + px * W, sz1 = mz - sz * L + pz * W;
            float sx2 = mx + sx * L + px * W, sz2 = mz + sz * L + pz * W;
            float sx3 = mx + sx * L - px * W, sz3 = mz + sz * L - pz * W;
            // 0.030 sits above the highest floor decal (0.0072).
            float y = 0.030f + lift;
            vert(0, sx0, y, sz0, col, 0, 0);
            vert(1, sx1, y, sz1, col, 1, 0);
            vert(2, sx2, y, sz2, col, 1, 1);
            vert(3, sx3, y, sz3, col, 0, 1);
            quads++;
        }
        flush();
    }

    /**
     * 32px soft-disc texture: RGB white, A = smooth circular falloff
     */
    private Texture soft() {
        if (softTex == null) {
            Pixmap pm = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            for (int y = 0; y < 32; y++)
                for (int x = 0; x < 32; x++) {
                    // pixel-centre distance from the middle, normalised to the 16 px radius;
                    // corners exceed 1 and get alpha 0.
                    float dx = (x + .5f - 16) / 16, dy = (y + .5f - 16) / 16;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    float a = Math.max(0, Math.min(1, 1 - d));
                    // smoothstep softens the edge of the linear falloff.
                    a = a * a * (3 - 2 * a);
                    // RGBA8888 ints are 0xRRGGBBAA, so alpha goes in the low byte.
                    pm.drawPixel(x, y, 0xffffff00 | Math.round(a * 255));
                }
            softTex = new Texture(pm);
            softTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            softTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            pm.dispose();
        }
        return softTex;
    }

    private void use(Texture t) {
        // a texture change or a full buffer ends the batch.
        if (t != cur || quads == MAX_QUADS) {
            flush();
            cur = t;
        }
    }

    private void flush() {
        // count is reset even when no texture is bound, so stale vertices are never rendered.
        if (quads == 0 || cur == null) {
            quads = 0;
            return;
        }
        cur.bind(0);
        sh.setUniformi("u_tex", 0);
        NormalMaps.page(sh, cur, 0, 0);
        if (rimSide != 0 && rimState >= 0) {
            int fx = rimState & 3, fy = rimState >> 2;
            // e.g. rimState 6 decodes to (-rimSide, -1).
            sh.setUniformf("u_rimDir", fx == 0 ? 0 : fx == 1 ? rimSide : -rimSide, fy == 2 ? 1 : -1);
            sh.setUniformf("u_texSz", 1f / cur.getWidth(), 1f / cur.getHeight());
        }
        // only the used part of v is uploaded.
        mesh.setVertices(v, 0, quads * 4 * QuadBuilder.FLOATS);
        mesh.render(sh, GL20.GL_TRIANGLES, 0, quads * 6);
        quads = 0;
    }

    private void vert(int i, float x, float y, float z, float c, float u, float tv) {
        int o = (quads * 4 + i) * QuadBuilder.FLOATS;
        v[o] = x;
        v[o + 1] = y;
        v[o + 2] = z;
        v[o + 3] = c;
        v[o + 4] = u;
        v[o + 5] = tv;
        v[o + 6] = nx;
        v[o + 7] = ny;
        v[o + 8] = nz;
    }

    void dispose() {
        mesh.dispose();
        if (softTex != null) softTex.dispose();
    }
}
