package gothic3.desktop.render3d.post;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import gothic3.desktop.Config;

/**
 * Orchestrates the enabled stages on the offscreen 3D scene:
 *
 * <pre>
 *   world pass ── scene FBO(HDR RGBA16F + depth tex / LDR RGBA8 encoded + renderbuffer)
 *        │  AO(½ res, bilateral denoise) → combine with scene colour
 *        │  CoC + depth linearisation (DOF)
 *        │  diffusion DOF : half-res procedural blur
 *        │  bloom
 *        ▼
 *  final pass → default framebuffer
 * </pre>
 *
 * If the scene FBO cannot be created as RGBA16F it falls back to an RGBA8 target with
 * encoded colour; the stages decode it through u_ldr and the FinalPass is told via
 * {@code ldr}. Every intermediate texture decodes on-the-fly so the whole chain works in
 * "scene radiance" space regardless of the container format.
 *
 * The chain is allocated lazily and rebuilt on any resolution change. Any failure flips
 * {@link #broken} and disables the chain for the session — it is never retried each frame.
 */
public final class PostChain3D {
    private final Config cfg;
    private PostSettings cachedSettings;
    private int ver = -1;

    private Gfx.Fbo scene;     // full res, HDR attachment-or-encoded-LDR + depth
    private Gfx.Fbo base;      // full res resolve - only when AO is on or the scene is LDR
    private Gfx.Fbo dofPre, dofBlur, dofOut; // DOF chain: pre/blur half res, out full res
    private Gfx.Fbo aoA, aoB;  // half res AO ping-pong
    private final Bloom bloom = new Bloom();
    private final FinalPass fin = new FinalPass(false);

    private boolean hdr = true;      // scene target is float HDR
    private boolean depthOk = true;  // sampleable depth texture available
    private boolean broken;
    private boolean active;
    /** -Dg3.post.rgba8=true forces the encoded LDR path even on HDR-capable GPUs. */
    private final boolean forceLdr  = Boolean.getBoolean("g3.post.rgba8");
    /** -Dg3.post.nodepthtex=true simulates a GPU without sampleable depth textures (exercises fallbacks). */
    private final boolean noDepthTex = Boolean.getBoolean("g3.post.nodepthtex");

    // ------------------------------------------------------------ indexed shaders
    private final ShaderProgram[] sh = new ShaderProgram[8];
    private final boolean[] shTried = new boolean[8];

    private static final int AO = 0, AOBLUR = 1, RESOLVE = 2, DOFPRE = 3, DOFBLUR = 4, DOFCOMP = 5;
    private static final String[] NAMES = {"ao", "aoblur", "resolve", "dofpre", "dofblur", "dofcomp"};

    /**
     * Compiles each stage at most once. A failed compile leaves null cached and is not retried, so
     * every caller must null-check. Optional stages are skipped on null, while a missing resolve
     * shader disables the chain.
     */
    private ShaderProgram sh(int i) {
        if (!shTried[i]) {
            shTried[i] = true;
            sh[i] = Gfx.compile(NAMES[i], "", SRC[i]);
        }
        return sh[i];
    }

    /**
     * An IllegalStateException carries one of this class's own messages, so only the message is
     * printed. dispose() runs with its errors swallowed because the GL state may already be
     * inconsistent. broken stays true, so begin() returns false from then on.
     */
    private void fail(Throwable t) {
        broken = true; active = false;
        System.err.println("[post] chain disabled for this session: " + t);
        if (!(t instanceof IllegalStateException)) t.printStackTrace();
        try { dispose(); } catch (Throwable ignored) {}
    }

    public PostChain3D(Config cfg) { this.cfg = cfg; }

    public PostSettings settings() {
        if (cfg.version() != ver) { ver = cfg.version(); cachedSettings = PostSettings.read(cfg); }
        return cachedSettings;
    }

    /**
     * Returns 0.5 on the RGBA8 path because that target stores scene colour at half scale. The
     * resolve pass multiplies it back by 2 through u_decode.
     */
    public float outScale() { return hdr ? 1f : 0.5f; }

    /** True while rendering into the offscreen scene target (between begin() and end()). */
    public boolean active() { return active; }
    public int sceneFbo()     { return active && scene != null ? scene.fbo : 0;     }

    /** Scene colour texture (0 when inactive). */
    public int sceneColorTex() { return active && scene != null ? scene.tex : 0; }
    /** Scene depth texture (0 when inactive). */
    public int sceneDepthTex() { return active && scene != null ? scene.depthTex : 0; }

    /**
     * Start the frame: makes sure the scene target is allocated at the requested pixel
     * size and binds it. Returns false if the stage should be skipped this frame
     * (everything off, or the chain is permanently disabled). Any failure is caught
     * here and disables the chain for the session.
     */
    public boolean begin(int vw, int vh) {
        // Cleared first so that a skipped or failed begin() leaves sceneFbo() and the texture
        // getters returning 0.
        active = false;
        if (broken) return false;
        try {
            PostSettings ps = settings();
            if (!ps.any3d()) return false;

            // Targets are only reallocated when the size changes. freeTargets() also drops every
            // intermediate and the bloom targets, and fbo() recreates them on next use.
            if (scene == null || scene.w != vw || scene.h != vh) {
                freeTargets();
                // Depth mode 1 (sampleable depth texture) is tried before mode 2 (no depth
                // texture); within each mode HDR is tried before encoded RGBA8.
                boolean[] hdrTry = forceLdr ? new boolean[]{false} : new boolean[]{true, false};
                // The loop tries depth mode 1 (sampleable depth texture) before mode 2, and HDR
                // before RGBA8 within each mode. With no flags set that is at most four attempts:
                // (1, HDR), (1, RGBA8), (2, HDR), (2, RGBA8). The first format the GPU accepts
                // wins.
                int fallbackFrom = noDepthTex ? 2 : 1; // -Dg3.post.nodepthtex skips depth mode 1
                scene = null;
                outer:
                for (int fb = fallbackFrom; fb <= 2; fb++)
                    for (boolean h : hdrTry)
                        if ((scene = Gfx.Fbo.create(vw, vh, h, fb, false)) != null) {
                            // Only depth mode 1 provides a depth texture. Without it, SSAO is
                            // never used and DOF falls back to tilt mode.
                            hdr = h; depthOk = (fb == 1);
                            break outer;
                        }
                // An IllegalStateException is used so that fail() logs only the message.
                if (scene == null) throw new IllegalStateException("no usable framebuffer format");
                System.err.println("[post] scene target " + vw + "x" + vh + (hdr ? " RGBA16F" : " RGBA8 (encoded)")
                        + (depthOk ? " + depth texture" : ", no depth texture (SSAO off, DOF tilt-shift only)"));
            }
            scene.bind();
            active = true;
            return true;
        } catch (Throwable t) {
            fail(t); return false;
        }
    }

    /** Re-bind the scene target after a sub-pass that switched the framebuffer. */
    public void rebind() { if (active && scene != null) scene.bind(); }

    /**
     * Returns cur unchanged when its size and HDR flag already match. Otherwise it replaces cur.
     * Intermediates are created with depth mode 0.
     */
    private Gfx.Fbo fbo(Gfx.Fbo cur, int w, int h, boolean hd, boolean linear) {
        if (cur != null && cur.w == w && cur.h == h && cur.hdr == hd) return cur;
        if (cur != null) cur.dispose();
        Gfx.Fbo f = Gfx.Fbo.create(w, h, hd, 0, linear);
        // Thrown rather than returning null so that run() unwinds into fail().
        if (f == null) throw new IllegalStateException("cannot create " + w + "x" + h + " target");
        return f;
    }

    /** Run the resolve/AO/DOF/bloom chain and composite to the default framebuffer. */
    public void end(int vx, int vy, int vw, int vh, float focusDepth, float fovDeg, float near, float far, float time) {
        if (!active) return;
        active = true; // keep for run(); cleared afterwards
        try {
            run(vx, vy, vw, vh, focusDepth, fovDeg, near, far, time);
        } catch (Throwable t) {
            fail(t); // any GL/shader failure disables the chain for the session
        }
        // Reset framebuffer, viewport and active texture unit for the following rendering.
        Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
        Gdx.gl.glViewport(vx, vy, vw, vh);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        active = false;
    }

    private void run(int vx, int vy, int vw, int vh, float focusDepth, float fovDeg, float near, float far, float time) {
        GL20 gl = Gdx.gl;

        // Relies on begin() having called settings() this frame. end() returns early unless
        // begin() succeeded.
        PostSettings ps = cachedSettings; // read() already ran in begin() this frame

        // Full-viewport passes: no depth test, blending or culling, all colour channels written.
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glDisable(GL20.GL_BLEND);
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glColorMask(true, true, true, true);

        final float ldr = hdr ? 0f : 1f;
        // Tangent of the half vertical field of view. For example, 60° gives tan 30° ≈ 0.577.
        // u_proj.x multiplies it by the aspect ratio to get the horizontal extent.
        float tanH = (float)Math.tan(Math.toRadians(fovDeg) * 0.5f);
        float aspect = vw / (float)vh;

        // Clamped to at least 1 so a 1-pixel-wide viewport still yields a valid target, and 1f /
        // hw stays finite.
        int hw = Math.max(1, vw / 2), hh = Math.max(1, vh / 2);

        // src always names the newest colour result, and each stage that runs replaces it. The
        // final pass reads whatever src holds at the end.
        int src = scene.tex;

        // ---------------- 1. ambient occlusion + resolve ----------------
        boolean useAo = ps.ssao && depthOk && sh(AO) != null && sh(AOBLUR) != null;
        if (useAo) {
            aoA = fbo(aoA, hw, hh, false, true);
            aoB = fbo(aoB, hw, hh, false, true);
            ShaderProgram s0 = sh[AO];
            aoA.bind(); s0.bind();
            Gfx.texture(0, scene.depthTex); s0.setUniformi("u_depth", 0);
            s0.setUniformf("u_texel", 1f / vw, 1f / vh);
            s0.setUniformf("u_proj", tanH * aspect, tanH, near, far);
            // radius and bias in world units
            s0.setUniformf("u_ao", ps.ssaoRadius, 0.03f + 0.03f * ps.ssaoRadius);
            Gfx.drawQuad(s0);

            ShaderProgram s1 = sh[AOBLUR];
            s1.bind();
            s1.setUniformi("u_ao", 0); s1.setUniformi("u_depth", 1);
            s1.setUniformf("u_proj", tanH * aspect, tanH, near, far);
            Gfx.texture(1, scene.depthTex);
            aoB.bind(); Gfx.texture(0, aoA.tex);
            s1.setUniformf("u_dir", 1f / hw, 0f); Gfx.drawQuad(s1);
            aoA.bind(); Gfx.texture(0, aoB.tex);
            s1.setUniformf("u_dir", 0f, 1f / hh); Gfx.drawQuad(s1);
        }

        // resolve+combine whenever we have AO or need an LDR intermediate. On RGBA8 the
        // AO multiplies the decoded colour, not the stored bytes.
        if (useAo || !hdr) {
            ShaderProgram s2 = sh(RESOLVE);
            if (s2 == null) throw new IllegalStateException("resolve shader missing");
            // Uses the same format as the scene target, so the RGBA8 path stays RGBA8 and holds
            // encoded colour.
            base = fbo(base, vw, vh, hdr, false);
            base.bind(); s2.bind();
            Gfx.texture(0, scene.tex); s2.setUniformi("u_scene", 0);
            // With AO off, units 1 and 2 still get a valid texture (the scene colour) as a
            // placeholder. The shader skips sampling them when u_aoStr is 0, and AO can only be on
            // when depthOk is true.
            Gfx.texture(1, useAo ? aoA.tex : scene.tex); s2.setUniformi("u_ao", 1);
            Gfx.texture(2, depthOk ? scene.depthTex : scene.tex); s2.setUniformi("u_depth", 2);
            // After this pass the colour passes through st(), so on the RGBA8 path base holds c /
            // (1 + c). Every later stage must decode it with ld().
            s2.setUniformf("u_decode", hdr ? 1f : 2f); // RGBA8 scene colour is stored at half scale
            s2.setUniformf("u_aoStr", useAo ? ps.ssaoStr : 0f);
            s2.setUniformf("u_aoTexel", 1f / hw, 1f / hh);
            s2.setUniformf("u_ldr", ldr);
            s2.setUniformf("u_proj", tanH * aspect, tanH, near, far);
            Gfx.drawQuad(s2);
            src = base.tex;
        }

        // ------------------------------ 2. depth of field ------------------------------
        float blurPx = ps.dofBlur * vh / 1080f;
        // A missing DOF shader just turns DOF off for the frame.
        boolean useDof = ps.dof && blurPx > 0.5f && sh(DOFPRE) != null && sh(DOFBLUR) != null && sh(DOFCOMP) != null;
        if (useDof) {
            dofPre = fbo(dofPre, hw, hh, hdr, true);
            dofBlur = fbo(dofBlur, hw, hh, hdr, true);
            dofOut = fbo(dofOut, vw, vh, hdr, false);
            // Tilt mode is forced when there is no depth texture, because depth-based CoC needs
            // one.
            boolean tilt = ps.dofTilt || !depthOk;
            // Depth mode: CoC around the focus distance (u_dof). Tilt mode, also used
            // without a depth texture: CoC from a vertical screen-space band (u_dof2).
            float fd = focusDepth + ps.dofFocus;
            // u_dof holds the focus distance, the in-focus half band and the falloff width. The
            // falloff is kept at 3 or more so the coc() divisor is never zero. For example,
            // dofBand 10 gives 5 and 8, while dofBand 2 gives 1 and 3. u_dof2 describes the tilt
            // band in screen uv units, with a fixed falloff of 0.28.
            float[] dof = new float[]{fd, ps.dofBand * 0.5f, Math.max(3f, ps.dofBand * 0.8f), tilt ? 1f : 0f};
            float[] dof2 = new float[]{ps.tsCenter, ps.tsBand * 0.5f, 0.28f, 0f};
            // Without a depth texture, the scene colour is bound in its place. This is sound
            // because tilt is then forced, and tilt mode's coc() ignores z.
            int dtex = depthOk ? scene.depthTex : scene.tex;

            ShaderProgram s3 = sh[DOFPRE];
            dofPre.bind(); s3.bind();
            Gfx.texture(0, src); s3.setUniformi("u_src", 0);
            Gfx.texture(1, dtex); s3.setUniformi("u_depth", 1);
            s3.setUniformf("u_texel", 1f / vw, 1f / vh);
            s3.setUniformf("u_ldr", ldr);
            s3.setUniformf("u_proj", tanH * aspect, tanH, near, far);
            s3.setUniformf("u_dof", dof[0], dof[1], dof[2], dof[3]);
            s3.setUniformf("u_dof2", dof2[0], dof2[1], dof2[2], dof2[3]);
            Gfx.drawQuad(s3);

            ShaderProgram s4 = sh[DOFBLUR];
            dofBlur.bind(); s4.bind();
            Gfx.texture(0, dofPre.tex); s4.setUniformi("u_pre", 0);
            s4.setUniformf("u_texel", 1f / hw, 1f / hh);
            // The blur runs at half resolution, so the radius is halved there, with 0.5 px as the
            // minimum. For example, 5.33 px becomes 2.67.
            s4.setUniformf("u_R", Math.max(0.5f, blurPx * 0.5f));
            s4.setUniformf("u_ldr", ldr);
            Gfx.drawQuad(s4);

            ShaderProgram s5 = sh[DOFCOMP];
            dofOut.bind(); s5.bind();
            Gfx.texture(0, src); s5.setUniformi("u_src", 0);
            Gfx.texture(1, dtex); s5.setUniformi("u_depth", 1);
            Gfx.texture(2, dofPre.tex); s5.setUniformi("u_pre", 2);
            Gfx.texture(3, dofBlur.tex); s5.setUniformi("u_blur", 3);
            s5.setUniformf("u_hTexel", 1f / hw, 1f / hh);
            s5.setUniformf("u_ldr", ldr);
            s5.setUniformf("u_proj", tanH * aspect, tanH, near, far);
            s5.setUniformf("u_dof", dof[0], dof[1], dof[2], dof[3]);
            s5.setUniformf("u_dof2", dof2[0], dof2[1], dof2[2], dof2[3]);
            Gfx.drawQuad(s5);
            src = dofOut.tex;
        }

        // ------------------------------------- 3. bloom ------------------------------------
        int bloomTex = 0;
        if (ps.bloom) bloomTex = bloom.run(src, vw, vh, false, !hdr, hw, hh, hdr, ps.bloomThr, ps.bloomRadius);

        // ------------------------------------- 4. final composite onto the screen ----------
        FinalPass.Params p = new FinalPass.Params();
        p.colorTex = src; p.bloomTex = bloomTex; p.bloomI = ps.bloomI;
        p.exposure = ps.exposure; p.tonemap = ps.tonemap;
        p.contrast = ps.contrast; p.saturation = ps.saturation;
        p.temperature = ps.temperature; p.tint = ps.tint;
        p.grade = ps.grade; p.gradeAmount = ps.gradeAmount; p.lut = ps.lut;
        p.vignette = ps.vignette; p.grain = ps.grain; p.ca = ps.ca;
        p.sharpen = ps.sharpen; p.fxaa = ps.fxaa;
        p.ldr = !hdr; p.time = time;
        p.vx = vx; p.vy = vy; p.vw = vw; p.vh = vh;
        // Goes through fail(), like any other error here, and disables the chain for the session.
        if (!fin.draw(p)) throw new IllegalStateException("final shader failed"); // → fail()
    }

    /**
     * Shaders are kept, so a resize does not recompile them.
     */
    private void freeTargets() {
        for (Gfx.Fbo f : new Gfx.Fbo[]{scene, base, dofPre, dofBlur, dofOut, aoA, aoB})
            if (f != null) f.dispose();
        aoA = aoB = dofOut = dofBlur = dofPre = base = scene = null;
        bloom.dispose();
    }

    /** Releases all GL targets and shaders. */
    public void dispose() {
        freeTargets();
        bloom.disposeAll();
        fin.dispose();
        // shTried is reset as well, so shaders compile again if the chain is used after this call.
        for (int i = 0; i < sh.length; i++) { if (sh[i] != null) sh[i].dispose(); sh[i] = null; shTried[i] = false; }
    }

    // ================================================================= shader sources
    // Stages decode colour through ld() and re-encode through st(): identity on the float
    // path, a c / (1 + c) encoding on the RGBA8 path (u_ldr > 0.5).

    private static final String COMMON =
        "#ifdef GL_ES\nprecision highp float;\n#endif\n"
      + "varying vec2 v_uv;\n"
      + "uniform float u_ldr;\n"
      + "vec3 ld(vec3 e) { return u_ldr > 0.5 ? e / max(vec3(1.0) - e, vec3(0.02)) : e; }\n"
      + "vec3 st(vec3 c) { return u_ldr > 0.5 ? c / (vec3(1.0) + c) : c; }\n"
      + "uniform vec4 u_proj;\n" // tanHalfFov*aspect, tanHalfFov, near, far
      + "float linz(float d) { float z = d * 2.0 - 1.0; return 2.0 * u_proj.z * u_proj.w / (u_proj.w + u_proj.z - z * (u_proj.w - u_proj.z)); }\n";

    /**
     * The entries must stay in the order of the index constants AO..DOFCOMP, because sh(i)
     * compiles NAMES[i] with SRC[i]. In COMMON, ld() undoes st() on the RGBA8 path. For example,
     * 3.0 is stored as 0.75 and decodes as 0.75 / 0.25 = 3.0. The max(…, 0.02) caps a stored value
     * of 1.0 at 50. linz() maps a depth of 0 to near and a depth of 1 to far.
     */
    private static final String SRC[] = {
        // ---------------------------------------------------------------- AO (half res)
        COMMON
      + "uniform sampler2D u_depth;\n"
      + "uniform vec2 u_texel;\n"
      + "uniform vec2 u_ao;\n"  // x = radius (world units), y = bias (world units)
      + "vec3 vpos(vec2 uv) { float z = linz(texture2D(u_depth, uv).r); vec2 nd = uv * 2.0 - 1.0; return vec3(nd.x * u_proj.x * z, nd.y * u_proj.y * z, -z); }\n"
      + "float ign(vec2 p) { return fract(52.9829189 * fract(dot(p, vec2(0.06711056, 0.00583715)))); }\n"
      + "void main() {\n"
      + "  vec2 uv = v_uv;\n"
      + "  vec3 P = vpos(uv);\n"
      + "  vec2 tx = vec2(u_texel.x, 0.0), ty = vec2(0.0, u_texel.y);\n"
      + "  vec3 Pr = vpos(uv + tx), Pl = vpos(uv - tx), Pu = vpos(uv + ty), Pd = vpos(uv - ty);\n"
      + "  vec3 dx = abs(Pr.z - P.z) < abs(P.z - Pl.z) ? Pr - P : P - Pl;\n"
      + "  vec3 dy = abs(Pu.z - P.z) < abs(P.z - Pd.z) ? Pu - P : P - Pd;\n"
      + "  vec3 N = normalize(cross(dx, dy) + vec3(0.0, 0.0, 1e-6));\n"
      + "  if (dot(N, -P) < 0.0) N = -N;\n"
      + "  float rot = ign(gl_FragCoord.xy) * 6.2831853;\n"
      + "  vec3 rv = vec3(cos(rot), sin(rot), 0.0);\n"
      + "  vec3 T = normalize(rv - N * dot(rv, N) + vec3(1e-6));\n"
      + "  vec3 B = cross(N, T);\n"
      + "  float occ = 0.0;\n"
      + "  for (int i = 0; i < 12; i++) {\n"
      + "    float fi = (float(i) + 0.5) / 12.0;\n"
      + "    float a = float(i) * 2.3999632;\n"          // golden angle
      + "    float r = sqrt(fi);\n"
      + "    float h = sqrt(max(1.0 - fi, 0.0));\n"      // cosine hemisphere lobe
      + "    vec3 d = T * (cos(a) * r) + B * (sin(a) * r) + N * h;\n"
      + "    vec3 S = P + d * (u_ao.x * mix(0.3, 1.0, fi));\n"
      + "    vec2 suv = vec2(S.x / (-S.z) / u_proj.x, S.y / (-S.z) / u_proj.y) * 0.5 + 0.5;\n"
      + "    float zs = linz(texture2D(u_depth, suv).r);\n"
      + "    float diff = (-S.z) - zs;\n"          // + = sample is behind surface → occluded
      + "    float rc = smoothstep(0.0, 1.0, u_ao.x / max(abs(-P.z - zs), 1e-3));\n"
      + "    occ += (diff > u_ao.y ? 1.0 : 0.0) * rc;\n"
      + "  }\n"
      + "  float ao = 1.0 - occ / 12.0;\n"
      + "  gl_FragColor = vec4(ao, ao, ao, 1.0);\n"
      + "}\n",

        // ---------------------------------------------------------------- AO denoise (separable, depth-aware)
        COMMON
      + "uniform sampler2D u_ao;\n"
      + "uniform sampler2D u_depth;\n"
      + "uniform vec2 u_dir;\n"
      + "void main() {\n"
      + "  float zc = linz(texture2D(u_depth, v_uv).r);\n"
      + "  float sum = texture2D(u_ao, v_uv).r, wt = 1.0;\n"
      + "  for (int k = 1; k <= 3; k++) {\n"
      + "    for (int s = 0; s < 2; s++) {\n"
      + "      vec2 uv = v_uv + u_dir * (float(k) * (s == 0 ? 1.0 : -1.0));\n"
      + "      float zk = linz(texture2D(u_depth, uv).r);\n"
      + "      float w = (1.0 - 0.2 * float(k)) * clamp(1.0 - abs(zk - zc) / (0.04 * zc + 0.04), 0.0, 1.0);\n"
      + "      sum += texture2D(u_ao, uv).r * w;\n"
      + "      wt += w;\n"
      + "    }\n"
      + "  }\n"
      + "  float a = sum / wt;\n"
      + "  gl_FragColor = vec4(a, a, a, 1.0);\n"
      + "}\n",

        // ---------------------------------------------------------------- resolve (LDR path + AO modulate)
        COMMON
      + "uniform sampler2D u_scene;\n"
      + "uniform sampler2D u_ao;\n"
      + "uniform sampler2D u_depth;\n"
      + "uniform float u_decode;\n"   // 1.0 float src, 2.0 RGBA8 src
      + "uniform float u_aoStr;\n"    // 0 when SSAO is off (depth unused)
      + "uniform vec2 u_aoTexel;\n"   // texel size of the HALF-res AO texture
      + "float aoAt(vec2 uv, float zc) {\n"
      // Depth-aware bilinear upsample of the half-res AO: each of the four taps is weighted
      // by bilinear × depth proximity (same idea as the aoblur stage), so pixels on one side
      // of a depth edge take the AO value of their own surface.
      + "  vec2 q = uv / u_aoTexel - 0.5;\n"
      + "  vec2 b = floor(q), f = q - b;\n"
      + "  float s = 0.0, w = 0.0;\n"
      + "  for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {\n"
      + "    vec2 tuv = (b + vec2(float(i), float(j)) + 0.5) * u_aoTexel;\n"
      + "    float bw = (i == 0 ? 1.0 - f.x : f.x) * (j == 0 ? 1.0 - f.y : f.y);\n"
      + "    float zk = linz(texture2D(u_depth, tuv).r);\n"
      + "    float ww = bw * max(0.001, 1.0 - abs(zk - zc) / (0.05 * zc + 0.05));\n"
      + "    s += texture2D(u_ao, tuv).r * ww;\n"
      + "    w += ww;\n"
      + "  }\n"
      + "  return s / max(w, 1e-5);\n"
      + "}\n"
      + "void main() {\n"
      + "  vec3 c = texture2D(u_scene, v_uv).rgb * u_decode;\n"
      + "  if (u_aoStr > 0.0) {\n"
      + "    float zc = linz(texture2D(u_depth, v_uv).r);\n"
      + "    float ao = aoAt(v_uv, zc);\n"
      + "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n"
      + "    float k = 1.0 - smoothstep(1.0, 1.8, lum);\n"
      + "    c *= mix(1.0, mix(1.0, ao, u_aoStr), k);\n"
      + "  }\n"
      + "  gl_FragColor = vec4(st(c), 1.0);\n"
      + "}\n",

        // ---------------------------------------------------------------- diffusion DOF: prefilter
        COMMON
      + "uniform vec4 u_dof;\n"   // focusDist, s1, s2, mode (0 = depth CoC, 1 = screen-space band)
      + "uniform vec4 u_dof2;\n"  // screen-space band: center, half width, falloff
      + "float coc(float z, vec2 uv) {\n"
      + "  if (u_dof.w > 0.5) {\n"
      + "    float d = uv.y - u_dof2.x;\n"
      + "    float a = clamp((abs(d) - u_dof2.y) / u_dof2.z, 0.0, 1.0);\n"
      + "    a = a * a * (3.0 - 2.0 * a);\n"
      + "    return d > 0.0 ? a : -a;\n"
      + "  }\n"
      + "  float d = z - u_dof.x;\n"
      + "  float a = clamp((abs(d) - u_dof.y) / u_dof.z, 0.0, 1.0);\n"
      + "  a = a * a * (3.0 - 2.0 * a);\n"
      + "  return d > 0.0 ? a : -a;\n"
      + "}\n"
      + "uniform sampler2D u_src;\n"
      + "uniform sampler2D u_depth;\n"
      + "uniform vec2 u_texel;\n"
      + "void main() {\n"
      + "  vec3 acc = vec3(0.0);\n"
      + "  float ws = 0.0, cs = 0.0;\n"
      + "  for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {\n"
      + "    vec2 uv = v_uv + (vec2(float(i), float(j)) - 0.5) * u_texel;\n"
      + "    vec3 c = ld(texture2D(u_src, uv).rgb);\n"
      + "    float z = linz(texture2D(u_depth, uv).r);\n"
      // luminance weight damps bright outliers in the 4-tap prefilter
      + "    float w = 1.0 / (1.0 + dot(c, vec3(0.3, 0.5, 0.2)));\n"
      + "    acc += c * w;\n"
      + "    ws += w;\n"
      + "    cs += coc(z, uv) * 0.25;\n"
      + "  }\n"
      + "  gl_FragColor = vec4(st(acc / ws), cs * 0.5 + 0.5);\n" // signed CoC baked into alpha
      + "}\n",

        // ---------------------------------------------------------------- diffusion DOF: procedural blur = SPREAD + GATHER
        COMMON
      + "uniform sampler2D u_pre;\n"
      + "uniform vec2 u_texel;\n"
      + "uniform float u_R;\n"    // pixels at the current (half-res) level
      + "void main() {\n"
      // -------- SPREAD term: the centre pixel's own weight is set by its CoC radius
      + "  vec4 c0 = texture2D(u_pre, v_uv);\n"
      + "  float cp = c0.a * 2.0 - 1.0;\n"
      + "  float reachP = abs(cp) * u_R;\n"
      + "  float wself = 1.0 / (1.0 + 0.5 * reachP * reachP);\n"
      + "  vec3 sum = ld(c0.rgb) * wself;\n"
      + "  float wsum = wself;\n"
      // -------- GATHER term: 32 golden-angle taps over a sqrt-spaced disc
      + "  for (int i = 0; i < 32; i++) {\n"
      + "    float fi = (float(i) + 0.5) / 32.0;\n"
      + "    float r = sqrt(fi) * u_R;\n"
      + "    float a = float(i) * 2.3999632;\n"
      + "    vec4 s = texture2D(u_pre, v_uv + vec2(cos(a), sin(a)) * r * u_texel);\n"
      + "    float cs = s.a * 2.0 - 1.0;\n"
      + "    float reach = abs(cs) * u_R;\n"
      + "    float cover = clamp(reach - r + 1.0, 0.0, 1.0);\n"   // sample's disc reaches here
      // a far sample fades out over a centre that is clearly nearer than it;
      // a near sample only counts over a centre that is farther than it
      + "    if (cs > 0.0) cover *= clamp((cp - cs) / 0.25 + 1.0, 0.0, 1.0);\n"
      + "    else cover *= clamp((cp - cs) / 0.05, 0.0, 1.0);\n"
      + "    float w = cover / (1.0 + 0.5 * reach * reach);\n"
      + "    sum += ld(s.rgb) * w;\n"
      + "    wsum += w;\n"
      + "  }\n"
      + "  gl_FragColor = vec4(st(sum / wsum), 1.0 - wself / wsum);\n" // alpha = gather coverage
      + "}\n",

        // ---------------------------------------------------------------- diffusion DOF: composite
        COMMON
      + "uniform vec4 u_dof;\n"
      + "uniform vec4 u_dof2;\n"
      + "float coc(float z, vec2 uv) {\n"
      + "  if (u_dof.w > 0.5) {\n"
      + "    float d = uv.y - u_dof2.x;\n"
      + "    float a = clamp((abs(d) - u_dof2.y) / u_dof2.z, 0.0, 1.0);\n"
      + "    a = a * a * (3.0 - 2.0 * a);\n"
      + "    return d > 0.0 ? a : -a;\n"
      + "  }\n"
      + "  float d = z - u_dof.x;\n"
      + "  float a = clamp((abs(d) - u_dof.y) / u_dof.z, 0.0, 1.0);\n"
      + "  a = a * a * (3.0 - 2.0 * a);\n"
      + "  return d > 0.0 ? a : -a;\n"
      + "}\n"
      + "uniform sampler2D u_src;\n"    // full-res scene colour
      + "uniform sampler2D u_depth;\n"
      + "uniform sampler2D u_pre;\n"    // half-res prefilter+CoC
      + "uniform sampler2D u_blur;\n"   // half-res procedural blur
      + "uniform vec2 u_hTexel;\n"
      + "void main() {\n"
      + "  vec3 sharp = ld(texture2D(u_src, v_uv).rgb);\n"
      + "  float cf = coc(linz(texture2D(u_depth, v_uv).r), v_uv);\n"
      + "  vec2 q = v_uv / u_hTexel - 0.5;\n"
      + "  vec2 b = floor(q), f = q - b;\n"
      + "  vec3 acc = vec3(0.0);\n"
      + "  float aa = 0.0, ws = 0.0;\n"
      + "  for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {\n"
      + "    vec2 tuv = (b + vec2(float(i), float(j)) + 0.5) * u_hTexel;\n"
      + "    float bw = (i == 0 ? 1.0 - f.x : f.x) * (j == 0 ? 1.0 - f.y : f.y);\n"
      + "    float ct = texture2D(u_pre, tuv).a * 2.0 - 1.0;\n"
      + "    float w = bw / (0.03 + abs(ct - cf));\n"
      + "    vec4 bl = texture2D(u_blur, tuv);\n"
      + "    acc += ld(bl.rgb) * w;\n"
      + "    aa += bl.a * w;\n"
      + "    ws += w;\n"
      + "  }\n"
      + "  acc /= ws;\n"
      + "  aa = clamp(aa / ws * 1.15, 0.0, 1.0);\n" // slight coverage boost
      + "  gl_FragColor = vec4(st(mix(sharp, acc, aa)), 1.0);\n"
      + "}\n"
    };
}
