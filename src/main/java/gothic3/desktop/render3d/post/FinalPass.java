package gothic3.desktop.render3d.post;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * The final fullscreen pass: composites bloom, runs tonemap → grade → LDR effects, writes
 * the LDR result straight to the back-buffer viewport.
 */
public final class FinalPass {
    /**
     * Fixes the shader variant for the life of this pass. True compiles with IS2D and makes the
     * CRT and upscaler uniforms take effect.
     */
    private final boolean is2d;
    private ShaderProgram sh;
    /**
     * Set before compiling, so a failed compile is not retried every frame. Only dispose() clears
     * it.
     */
    private boolean tried;
    private Texture lut;
    private String lutName = "";
    private int dummyTex;

    public FinalPass(boolean is2d) { this.is2d = is2d; }

    /**
     * True only after a compile attempt that produced no shader. Before the first draw() it is
     * false.
     */
    public boolean failed() { return tried && sh == null; }

    /** Everything one blit needs. */
    public static final class Params {
        public int colorTex;
        public int bloomTex;          // 0 = no bloom
        public float bloomI;
        public float exposure = 1f, tonemap, contrast = 1f, saturation = 1f;
        /** White balance: warm/cool + green/magenta tilt. */
        public float temperature, tint;
        public String grade = "none";
        public String lut = "";
        public float gradeAmount = 1f;
        public float vignette, vigRadius = 0.35f, grain, ca, sharpen;
        public boolean fxaa, ldr;
        public float time;
        /** Back-buffer viewport in pixels. */
        public int vx, vy, vw, vh;
        /** 2D-only look + upscaler, ignored in 3D. */
        public float crtScan, crtMask, crtCurve;
        public int srcW, srcH;        // 2D logical canvas size, for CRT / upscalers
        public int upscaler;          // 0 nearest / 1 clamped bilinear / 2 edge-directed pixel upscale
    }

    /**
     * Compiles the shader on the first call, then draws one fullscreen quad into framebuffer 0.
     * Returns false while the shader is unavailable. Blending, depth test and culling are left
     * disabled, and texture unit 0 is left active.
     */
    public boolean draw(Params p) {
        if (!tried) {
            tried = true;
            // LDR input: ld() expands a Reinhard-compressed colour, st() compresses it again.
            String head = "#ifdef GL_ES\nprecision highp float;\n#endif\n"
                    + "varying vec2 v_uv;\n"
                    + "uniform float u_ldr;\n"
                    + "vec3 ld(vec3 e) { return u_ldr > 0.5 ? e / max(vec3(1.0) - e, vec3(0.02)) : e; }\n"
                    + "vec3 st(vec3 c) { return u_ldr > 0.5 ? c / (vec3(1.0) + c) : c; }\n";
            // Linear view depth from a [0,1] depth sample (u_proj.z = near, u_proj.w = far).
            head += "uniform vec4 u_proj;\n"
                    + "float linz(float d) { float z = d * 2.0 - 1.0;"
                    + " return 2.0 * u_proj.z * u_proj.w / (u_proj.w + u_proj.z - z * (u_proj.w - u_proj.z)); }\n";
            // Both variants declare every uniform. Ones a variant never reads may be dropped by
            // the GLSL compiler, and setting them still works because Gfx.compile turns pedantic
            // mode off.
            String S = "uniform sampler2D u_color;\n"
                    + "uniform sampler2D u_bloom;\n"
                    + "uniform sampler2D u_lut;\n"
                    + "uniform vec2 u_px;\n"
                    + "uniform float u_bloomI;\n"
                    + "uniform vec4 u_tone;\n"
                    + "uniform vec3 u_wb;\n"
                    + "uniform vec3 u_lift;\n"
                    + "uniform vec3 u_gamma;\n"
                    + "uniform vec3 u_gain;\n"
                    + "uniform float u_lutAmt;\n"
                    + "uniform vec4 u_fx;\n"
                    + "uniform vec4 u_fx2;\n"
                    + "uniform vec4 u_crt;\n"
                    + "uniform vec2 u_src;\n"
                    + "uniform float u_up;\n"
                    + "uniform vec2 u_dest;\n";
            // grade(): linear scene -> LDR (tonemap, WB, LGG, contrast, sat, optional LUT).
            String F = S
                    + "vec3 aces(vec3 x) { return clamp((x * (2.51 * x + 0.03)) / (x * (2.43 * x + 0.59) + 0.14), 0.0, 1.0); }\n"
                    + "vec3 lutc(vec3 c) {\n"
                    + "  c = clamp(c, 0.0, 1.0);\n"
                    + "  float b = c.b * 15.0;\n"
                    + "  float b0 = floor(b);\n"
                    + "  float f = b - b0;\n"
                    + "  float b1 = min(b0 + 1.0, 15.0);\n"
                    + "  float v = (c.g * 15.0 + 0.5) / 16.0;\n"
                    + "  vec3 a = texture2D(u_lut, vec2((b0 * 16.0 + c.r * 15.0 + 0.5) / 256.0, v)).rgb;\n"
                    + "  vec3 d = texture2D(u_lut, vec2((b1 * 16.0 + c.r * 15.0 + 0.5) / 256.0, v)).rgb;\n"
                    + "  return mix(a, d, f);\n"
                    + "}\n"
                    + "vec3 grade(vec3 lin) {\n"
                    + "  lin *= u_tone.x * u_wb;\n"          // exposure + temperature/tint colour pull
                    + "  vec3 tm = aces(lin * 0.9) / 0.80;\n"
                    + "  tm = clamp(tm, 0.0, 1.0);\n"
                    + "  vec3 m = mix(clamp(lin, 0.0, 1.0), tm, u_tone.y);\n"
                    + "  vec3 d = pow(max(m, vec3(0.0)), vec3(1.0 / 2.2));\n"
                    + "  d = pow(max(d * u_gain + u_lift, vec3(0.0)), vec3(1.0) / u_gamma);\n" // lift/gamma/gain
                    + "  d = (d - 0.46) * u_tone.z + 0.46;\n"
                    + "  float l = dot(d, vec3(0.299, 0.587, 0.114));\n"
                    + "  d = mix(vec3(l), d, u_tone.w);\n";
            // The LUT sees the gamma-encoded, already graded colour. Worked lookup: blue 0.5 gives
            // b = 7.5, so tiles 7 and 8 are mixed half and half. Red 0 in tile 7 lands on u =
            // (7*16 + 0.5)/256, the centre of column 112.
            F += "  if (u_lutAmt > 0.0) d = mix(d, lutc(d), u_lutAmt);\n"; // look LUT via the 256x16 strip
            F += "  return clamp(d, 0.0, 1.0);\n"
                    + "}\n";
            // 2D: sample the logical canvas with the selected upscaler; 3D: plain sample, expanded if LDR.
            F += "#ifdef IS2D\n"
                    + "vec3 T(vec2 ip) { return texture2D(u_color, (ip + 0.5) / u_src).rgb; }\n"
                    + "bool eq(vec3 a, vec3 b) { return all(lessThan(abs(a - b), vec3(0.004))); }\n"
                    + "vec3 fetchRaw(vec2 uv) {\n"
                    + "  vec2 p = vec2(uv.x, 1.0 - uv.y) * u_src;\n"
                    + "  vec2 pi = floor(p);\n"
                    + "  vec2 f = p - pi;\n"
                    + "  if (u_up < 0.5) return T(pi);\n"                         // nearest
                    + "  if (u_up < 1.5) {\n"                                  // bilinear, clamped to the texel edge band
                    + "    float s = u_dest.x / u_src.x;\n"
                    + "    vec2 e = floor(p + 0.5);\n"                           // the texel edge nearest to p
                    + "    vec2 pos = e + clamp((p - e) * s, -0.5, 0.5);\n"
                    + "    return texture2D(u_color, pos / u_src).rgb;\n"
                    + "  }\n"
                    + "  vec3 P = T(pi), U = T(pi + vec2(0.0, -1.0)), D = T(pi + vec2(0.0, 1.0)), L = T(pi + vec2(-1.0, 0.0)), R = T(pi + vec2(1.0, 0.0));\n"
                    + "  vec3 o = P;\n" // per-quadrant edge rule: take the neighbour colour along a matching diagonal
                    + "  if (f.x < 0.5 && f.y < 0.5) { if (eq(L, U) && !eq(L, D) && !eq(U, R)) o = U; }\n"
                    + "  else if (f.x >= 0.5 && f.y < 0.5) { if (eq(U, R) && !eq(U, L) && !eq(R, D)) o = R; }\n"
                    + "  else if (f.x < 0.5 && f.y >= 0.5) { if (eq(D, L) && !eq(D, R) && !eq(L, U)) o = L; }\n"
                    + "  else { if (eq(R, D) && !eq(D, U) && !eq(R, L)) o = R; }\n"
                    + "  return o;\n"
                    + "}\n"
                    + "#else\nvec3 fetchRaw(vec2 uv) { return ld(texture2D(u_color, uv).rgb); }\n#endif\n";
            // fetch(): decode gamma to linear, add bloom, then grade.
            F += "vec3 fetch(vec2 uv) {\n"
                    + "  vec3 lin = pow(max(fetchRaw(uv), vec3(0.0)), vec3(2.2));\n"
                    + "  return grade(lin + texture2D(u_bloom, uv).rgb * u_bloomI);\n"
                    + "}\n"
                    + "float lum(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
                    + "float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }\n"
                    // u_fx = vignette, grain, ca, sharpen ; u_fx2 = time, fxaa, aspect, radius ; u_crt = scan, mask, curve, -
                    + "void main() {\n"
                    + "  vec2 uv = v_uv;\n";
            // CRT barrel distortion of v_uv itself: samples outside the screen go to black.
            F += "#ifdef IS2D\n"
                    + "  if (u_crt.z > 0.0) {\n"
                    + "    vec2 cc = uv * 2.0 - 1.0;\n"
                    + "    cc *= 1.0 + u_crt.z * vec2(cc.y * cc.y, cc.x * cc.x);\n"
                    + "    uv = cc * 0.5 + 0.5;\n"
                    + "    if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) { gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0); return; }\n"
                    + "  }\n"
                    + "#endif\n";
            // Each cross tap reruns the whole grade, and chromatic aberration adds two more taps,
            // so a pixel can need seven grade evaluations. Edge AA runs first, but sharpen still
            // reads the unblended neighbours. Normalising by 1 + 4*wg leaves flat areas unchanged.
            // With amp 1, sharpen 5/3 gives wg = -0.25 and a zero divisor, so sharpen must stay
            // below 5/3.
            F += "  vec3 c = fetch(uv);\n"
                    + "  if (u_fx.w > 0.0 || u_fx2.y > 0.5) {\n" // 4-tap cross neighbourhood, shared by sharpen and edge AA
                    + "    vec3 n = fetch(uv + vec2(0.0, u_px.y)), s = fetch(uv - vec2(0.0, u_px.y)), e = fetch(uv + vec2(u_px.x, 0.0)), w = fetch(uv - vec2(u_px.x, 0.0));\n";
            // Edge-blend AA: blend towards the cross average where the local luma contrast is high.
            F += "    if (u_fx2.y > 0.5) {\n"
                    + "      float lm = lum(c), lo = min(min(lum(n), lum(s)), min(lum(e), lum(w))), hi = max(max(lum(n), lum(s)), max(lum(e), lum(w)));\n"
                    + "      float rng = max(hi, lm) - min(lo, lm);\n"
                    + "      float k = smoothstep(0.05, 0.25, rng) * 0.5;\n"
                    + "      c = mix(c, (c + n + s + e + w) * 0.2, k);\n"
                    + "    }\n";
            // Contrast-adaptive sharpen over the same cross taps.
            F += "    if (u_fx.w > 0.0) {\n"
                    + "      vec3 mn = min(min(min(n, s), min(e, w)), c), mx = max(max(max(n, s), max(e, w)), c);\n"
                    + "      vec3 amp = sqrt(clamp(min(mn, 1.0 - mx) / max(mx, vec3(1e-3)), 0.0, 1.0));\n"
                    + "      vec3 wg = -amp * mix(0.125, 0.2, u_fx.w);\n"
                    + "      c = (c + (n + s + e + w) * wg) / (vec3(1.0) + 4.0 * wg);\n"
                    + "    }\n"
                    + "  }\n";
            // Chromatic aberration swaps in re-graded red and blue, dropping the AA and sharpen
            // result for those two channels. At a 16:9 corner with ca 1 the shift is 0.006 in uv.
            // Vignette starts at vigRadius in the scaled distance and is full 0.6 further out. A
            // scanline row centre with scan 1 is boosted to 1.35. The three-column mask averages
            // to 1. Grain uses 2x2 pixel cells and changes 24 times per unit of time. At black or
            // white it is 0.4 as strong as at mid grey.
            F += "  if (u_fx.z > 0.0) {\n"
                    + "    vec2 dir = (uv - 0.5) * vec2(u_fx2.z, 1.0);\n"
                    + "    float edge = smoothstep(0.3, 1.0, length(dir) * 1.6);\n"
                    + "    vec2 off = (uv - 0.5) * edge * u_fx.z * 0.012;\n"
                    + "    c.r = fetch(uv + off).r;\n"
                    + "    c.b = fetch(uv - off).b;\n"
                    + "  }\n"
                    + "  if (u_fx.x > 0.0) {\n"
                    + "    float d = length((uv - 0.5) * vec2(u_fx2.z, 1.0)) * 1.1;\n"
                    + "    c *= 1.0 - u_fx.x * smoothstep(u_fx2.w, u_fx2.w + 0.6, d);\n"
                    + "  }\n"
                    + "#ifdef IS2D\n"
                    // CRT scanlines + RGB aperture mask, with a brightness boost to offset the darkening.
                    + "  if (u_crt.x > 0.0 || u_crt.y > 0.0) {\n"
                    + "    float y = (1.0 - uv.y) * u_src.y;\n" // 1 scanline row per source line, top first
                    + "    float sl = sin(fract(y) * 3.14159265);\n"
                    + "    c *= (1.0 - u_crt.x * (1.0 - sl)) * (1.0 + 0.35 * u_crt.x);\n"
                    + "    float xm = mod(floor(gl_FragCoord.x), 3.0);\n"
                    + "    vec3 pat = vec3(xm < 0.5 ? 1.0 : 0.0, (xm > 0.5 && xm < 1.5) ? 1.0 : 0.0, xm > 1.5 ? 1.0 : 0.0);\n"
                    + "    c *= mix(vec3(1.0), pat * 3.0, u_crt.y * 0.6) * (1.0 + 0.0 * u_crt.y);\n"
                    + "  }\n"
                    + "#endif\n"
                    + "  if (u_fx.y > 0.0) {\n"
                    + "    vec2 cell = floor(gl_FragCoord.xy / 2.0) + floor(u_fx2.x * 24.0) * vec2(17.13, 31.71);\n"
                    + "    float g = hash(cell) - 0.5;\n"
                    + "    c += g * u_fx.y * (1.0 - 0.6 * abs(lum(c) * 2.0 - 1.0));\n"
                    + "  }\n"
                    + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
                    + "}\n";
            // The IS2D define is placed ahead of the precision block, so the source must not
            // contain a #version line.
            sh = Gfx.compile("final" + (is2d ? "2d" : ""), is2d ? "#define IS2D 1\n" : "", head + F);
        }
        if (sh == null) return false;
        GL20 gl = Gdx.gl;
        // Always targets the default framebuffer rather than whatever was bound before. Pixels
        // outside the viewport are not touched.
        gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
        gl.glViewport(p.vx, p.vy, p.vw, p.vh);
        // With blending off, the opaque result overwrites the target. Depth and cull are switched
        // off so state left by earlier passes can never reject the quad.
        gl.glDisable(GL20.GL_BLEND);
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glDisable(GL20.GL_CULL_FACE);
        sh.bind();
        Gfx.texture(0, p.colorTex);
        sh.setUniformi("u_color", 0);
        // With no bloom, the colour texture keeps the sampler valid. u_bloomI is then zero, so it
        // adds nothing.
        Gfx.texture(1, p.bloomTex != 0 ? p.bloomTex : p.colorTex);
        sh.setUniformi("u_bloom", 1);
        // Look LUT: only when grade==lut with a LUT name set, 3D path only. u_lutAmt==0 disables it cleanly.
        boolean luton = !is2d && p.grade.equals("lut") && p.lut != null && !p.lut.isEmpty();
        if (luton) {
            // A failed load still records the name, so a bad name is not retried each frame and
            // stays off until a different name arrives. The old texture is disposed first, so a
            // failing new name leaves no LUT at all.
            if (!p.lut.equals(lutName)) {                     // (re)load on new name; cache on repeat
                if (lut != null) lut.dispose();
                lut = Lut.load(p.lut);
                lutName = p.lut;
            }
            luton = lut != null;                              // missing or invalid file -> off
        }
        // Unit 2 always gets a valid texture. With the LUT off, u_lutAmt 0 keeps the shader from
        // sampling it.
        Gfx.texture(2, luton ? lut.getTextureObjectHandle() : p.colorTex);
        sh.setUniformi("u_lut", 2);
        sh.setUniformf("u_lutAmt", luton ? p.gradeAmount : 0f);
        // ld() undoes c/(1+c): 0.5 expands back to 1.0. The 0.02 floor caps the result, so an
        // input of 1.0 gives 50 rather than infinity. Only the 3D path reads it.
        sh.setUniformf("u_ldr", p.ldr ? 1.0f : 0.0f);
        // vw and vh must be positive. Zero gives an infinite pixel step here and an infinite
        // aspect in u_fx2.
        sh.setUniformf("u_px", 1f / p.vw, 1f / p.vh);
        sh.setUniformf("u_bloomI", p.bloomTex != 0 ? p.bloomI : 0f);
        sh.setUniformf("u_tone", p.exposure, p.tonemap, p.contrast, p.saturation);
        float wt = p.temperature, wn = p.tint;
        // Worked: temperature 1 with tint 0 gives (1.2, 1.0, 0.75), a warm pull. Tint 1 alone
        // gives (1.05, 0.9, 1.05). Blue reaches zero at temperature 4.
        sh.setUniformf("u_wb", 1.0f + 0.2f * wt + 0.05f * wn, 1.0f - 0.1f * wn, 1.0f - 0.25f * wt + 0.05f * wn);
        // The array is read as lift, gamma and gain triples. The shader divides by the gamma
        // values, so none may be zero.
        float[] lg = PostSettings.gradeLGG(luton ? "none" : p.grade, p.gradeAmount); // LUT replaces the lift/gamma/gain grade
        sh.setUniformf("u_lift",  lg[0], lg[1], lg[2]);
        sh.setUniformf("u_gamma", lg[3], lg[4], lg[5]);
        sh.setUniformf("u_gain",  lg[6], lg[7], lg[8]);
        sh.setUniformf("u_fx", p.vignette, p.grain, p.ca, p.sharpen);
        sh.setUniformf("u_fx2", p.time, p.fxaa ? 1f : 0f, (float) p.vw / p.vh, p.vigRadius);
        if (is2d) {
            sh.setUniformf("u_crt", p.crtScan, p.crtMask, p.crtCurve, 0f);
            // The 2D shader divides texel coordinates by srcW and srcH, so both must be positive
            // there.
            sh.setUniformf("u_src", p.srcW, p.srcH);
            sh.setUniformf("u_up", p.upscaler);
            sh.setUniformf("u_dest", p.vw, p.vh);
        }
        Gfx.drawQuad(sh);
        // Leave the active texture unit at the GL default (0).
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        return true;
    }

    /**
     * Clearing tried makes the next draw() compile again. The shared quad in Gfx is not released
     * here.
     */
    public void dispose() {
        if (sh != null) sh.dispose();
        sh = null; tried = false;
        if (lut != null) lut.dispose();
        lut = null;
        lutName = "";
    }
}
