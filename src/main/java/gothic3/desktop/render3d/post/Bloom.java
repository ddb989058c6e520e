/*
 * Computes a bloom texture from a source texture in three GPU passes. A bright pass writes
 * thresholded, linearised colour into the first level. A downsample chain fills each smaller level
 * from the one above it. An upsample chain then adds each coarser level back onto the next finer
 * one, so the summed result ends in level zero. Shaders are compiled once on first use, and the
 * level chain is rebuilt whenever the size or HDR format changes.
 */
package gothic3.desktop.render3d.post;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/** Bloom: bright-pass prefilter, downsample chain, then an additive upsample chain back to the
 *  first level. Returns the bloom texture; each upsampled level is weighted by the bloom radius. */
public final class Bloom {
    /**
     * Caps the chain length; at 1920x1080 the six levels run down to 60x33.
     */
    private static final int MAX_LEVELS = 6;
    private final Gfx.Fbo[] lv = new Gfx.Fbo[MAX_LEVELS];
    /**
     * n counts the live levels in lv; bw, bh and hdr record the size and format they were built
     * for.
     */
    private int n, bw, bh; private boolean hdr;
    private ShaderProgram bright, down, up;
    /**
     * tried makes init run only once per shader set; failed stays set after any shader fails to
     * compile, and run then returns 0 at once.
     */
    private boolean tried, failed;

    public boolean failed() { return failed; }

    private void init() {
        tried = true;
        // For LDR sources, ld undoes a c/(1+c) tone curve; pow 2.2 then linearises. Four 2x2 taps
        // weighted by 1/(1+luma) keep single hot pixels from dominating. The soft knee is thr*0.5:
        // with thr=1 and br=1.2, soft=0.7²/2.0=0.245 and k=max(0.245,0.2)/1.2≈0.20.
        bright = Gfx.compile("bloom.bright", "",
                "#ifdef GL_ES\nprecision highp float;\n#endif\n"
                + "varying vec2 v_uv;\n"
                + "uniform float u_ldr;\n"
                + "vec3 ld(vec3 e) { return u_ldr > 0.5 ? e / max(vec3(1.0) - e, vec3(0.02)) : e; }\n"
                + "vec3 st(vec3 c) { return u_ldr > 0.5 ? c / (vec3(1.0) + c) : c; }\n"
                + "uniform vec4 u_proj;\n"
                + "float linz(float d) { float z = d * 2.0 - 1.0; return 2.0 * u_proj.z * u_proj.w / (u_proj.w + u_proj.z - z * (u_proj.w - u_proj.z)); }\n"
                + "uniform sampler2D u_src;\nuniform vec2 u_texel;\nuniform vec3 u_th;\nuniform float u_flip;\n"
                + "vec3 smp(vec2 uv) { if (u_flip > 0.5) uv.y = 1.0 - uv.y; return pow(max(ld(texture2D(u_src, uv).rgb), vec3(0.0)), vec3(2.2)); }\n"
                + "void main() {\n"
                + "  vec3 acc = vec3(0.0);\n"
                + "  float ws = 0.0;\n"
                + "  for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {\n"   // anti-fireflies
                + "    vec3 c = smp(v_uv + (vec2(float(i), float(j)) - 0.5) * u_texel);\n"
                + "    float w = 1.0 / (1.0 + dot(c, vec3(0.3, 0.5, 0.2)));\n"
                + "    acc += c * w;\n"
                + "    ws += w;\n"
                + "  }\n"
                + "  vec3 c = acc / ws;\n"
                + "  float br = max(c.r, max(c.g, c.b));\n"
                + "  float knee = u_th.x * u_th.y + 1e-4;\n"
                + "  float soft = clamp(br - u_th.x + knee, 0.0, 2.0 * knee);\n"
                + "  soft = soft * soft / (4.0 * knee);\n"
                + "  float k = max(soft, br - u_th.x) / max(br, 1e-4);\n"
                + "  gl_FragColor = vec4(min(c * k, vec3(64.0)), 1.0);\n"
                + "}\n");
        // A centre tap weighted 4 plus four diagonal taps weighted 1 give a total weight of 8, so
        // the division keeps brightness unchanged.
        down = Gfx.compile("bloom.down", "",
                "#ifdef GL_ES\nprecision highp float;\n#endif\n"
                + "varying vec2 v_uv;\n"
                + "uniform float u_ldr;\n"
                + "vec3 ld(vec3 e) { return u_ldr > 0.5 ? e / max(vec3(1.0) - e, vec3(0.02)) : e; }\n"
                + "vec3 st(vec3 c) { return u_ldr > 0.5 ? c / (vec3(1.0) + c) : c; }\n"
                + "uniform vec4 u_proj;\n"
                + "float linz(float d) { float z = d * 2.0 - 1.0; return 2.0 * u_proj.z * u_proj.w / (u_proj.w + u_proj.z - z * (u_proj.w - u_proj.z)); }\n"
                + "uniform sampler2D u_src;\nuniform vec2 u_texel;\n"
                + "void main() {\n"
                + "  vec3 s = texture2D(u_src, v_uv).rgb * 4.0;\n"
                + "  s += texture2D(u_src, v_uv + vec2(-1.0, -1.0) * u_texel).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(1.0, -1.0) * u_texel).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(-1.0, 1.0) * u_texel).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(1.0, 1.0) * u_texel).rgb;\n"
                + "  gl_FragColor = vec4(s / 8.0, 1.0);\n"
                + "}\n");
        // Eight tent taps with weights summing to 12 are normalised, then scaled by the level
        // weight u_w.
        up = Gfx.compile("bloom.up", "",
                "#ifdef GL_ES\nprecision highp float;\n#endif\n"
                + "varying vec2 v_uv;\n"
                + "uniform float u_ldr;\n"
                + "vec3 ld(vec3 e) { return u_ldr > 0.5 ? e / max(vec3(1.0) - e, vec3(0.02)) : e; }\n"
                + "vec3 st(vec3 c) { return u_ldr > 0.5 ? c / (vec3(1.0) + c) : c; }\n"
                + "uniform vec4 u_proj;\n"
                + "float linz(float d) { float z = d * 2.0 - 1.0; return 2.0 * u_proj.z * u_proj.w / (u_proj.w + u_proj.z - z * (u_proj.w - u_proj.z)); }\n"
                + "uniform sampler2D u_src;\nuniform vec2 u_texel;\nuniform float u_w;\n"   // u_w = level weight from radius
                + "void main() {\n"
                + "  vec2 t = u_texel;\n"
                + "  vec3 s = texture2D(u_src, v_uv + vec2(-2.0 * t.x, 0.0)).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(-t.x, t.y)).rgb * 2.0;\n"
                + "  s += texture2D(u_src, v_uv + vec2(0.0, 2.0 * t.y)).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(t.x, t.y)).rgb * 2.0;\n"
                + "  s += texture2D(u_src, v_uv + vec2(2.0 * t.x, 0.0)).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(t.x, -t.y)).rgb * 2.0;\n"
                + "  s += texture2D(u_src, v_uv + vec2(0.0, -2.0 * t.y)).rgb;\n"
                + "  s += texture2D(u_src, v_uv + vec2(-t.x, -t.y)).rgb * 2.0;\n"
                + "  gl_FragColor = vec4(s / 12.0 * u_w, 1.0);\n"
                + "}\n");
        failed = bright == null || down == null || up == null;
    }

    private boolean ensure(int w, int h, boolean wantHdr) {
        // Reuses the chain only while the size and format match the last build.
        if (n > 0 && w == bw && h == bh && wantHdr == hdr) return true;
        dispose();
        bw = w; bh = h; hdr = wantHdr;
        int cw = w, ch = h;
        // Halves the size until six levels exist or a side drops below 4; a 10x6 target yields
        // only 10x6, because 5x3 is too small.
        for (int i = 0; i < MAX_LEVELS && cw >= 4 && ch >= 4; i++) {
            lv[i] = Gfx.Fbo.create(cw, ch, wantHdr, 0, true);
            // A failed allocation frees every level already made, so no partial chain is kept.
            if (lv[i] == null) { dispose(); return false; }
            n = i + 1; cw = Math.max(1, cw / 2); ch = Math.max(1, ch / 2);
        }
        // At least two levels are needed so there is something to downsample into and upsample
        // from.
        return n >= 2;
    }

    /** Returns the final bloom texture (lv[0]), onto which the up-chain is additively blended, or 0
     *  on failure. ldrSrc = source holds [0,1] data instead of linear HDR. */
    // radius (clamped to 0..1) scales the weight of each upsampled level.
    public int run(int srcTex, int srcW, int srcH, boolean flip, boolean ldrSrc, int bw, int bh,
                   boolean hdrTargets, float thr, float radius) {
        if (failed) return 0;
        if (!tried) init();
        // Here bw and bh are the parameters, which shadow the fields; ensure compares them with
        // the stored size.
        if (failed || !ensure(bw, bh, hdrTargets)) return 0;
        // Blending stays off so the bright and downsample passes overwrite their targets instead
        // of adding to stale contents.
        GL20 gl = Gdx.gl; gl.glDisable(GL20.GL_BLEND);

        lv[0].bind(); bright.bind(); Gfx.texture(0, srcTex);
        bright.setUniformi("u_src", 0);
        // The texel size comes from the source, which can differ from the level-zero size.
        bright.setUniformf("u_texel", 1f / srcW, 1f / srcH);
        // The second component sets the knee width as half the threshold.
        bright.setUniformf("u_th", thr, 0.5f, 0f);
        bright.setUniformf("u_flip", flip ? 1f : 0f);
        bright.setUniformf("u_ldr", ldrSrc ? 1f : 0f);
        Gfx.drawQuad(bright);

        down.bind(); down.setUniformi("u_src", 0);
        for (int i = 1; i < n; i++) {
            lv[i].bind(); Gfx.texture(0, lv[i - 1].tex);
            down.setUniformf("u_texel", 1f / lv[i - 1].w, 1f / lv[i - 1].h);
            Gfx.drawQuad(down);
        }
        // A radius of 0 gives 0.35, 0.5 gives 0.675, and 1 gives 1.
        float k = 0.35f + 0.65f * Math.max(0f, Math.min(1f, radius)); // level weight: 0.35 .. 1
        // Additive ONE/ONE blending makes each upsample add onto the downsampled image already
        // held in the finer level.
        gl.glEnable(GL20.GL_BLEND); gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
        up.bind(); up.setUniformi("u_src", 0); up.setUniformf("u_w", k);
        // Running from coarse to fine means each level already holds every coarser contribution
        // before it becomes the source for the next finer one.
        for (int i = n - 2; i >= 0; i--) {
            lv[i].bind(); Gfx.texture(0, lv[i + 1].tex);
            up.setUniformf("u_texel", 1f / lv[i + 1].w, 1f / lv[i + 1].h);
            Gfx.drawQuad(up);
        }
        // Blending is switched off again so later passes start in the state this method expects.
        gl.glDisable(GL20.GL_BLEND);
        return lv[0].tex;
    }

    /** Free FBO levels (on resolution change); re-created lazily with the new size. */
    public void dispose() {
        // Nulling each slot lets ensure and a second dispose call treat it as empty.
        for (int i = 0; i < MAX_LEVELS; i++) { if (lv[i] != null) lv[i].dispose(); lv[i] = null; }
        n = 0;
    }

    public void disposeAll() {
        dispose();
        if (bright != null) bright.dispose(); if (down != null) down.dispose(); if (up != null) up.dispose();
        // Clearing tried makes the next run compile the shaders again.
        bright = down = up = null; tried = false;
    }
}
