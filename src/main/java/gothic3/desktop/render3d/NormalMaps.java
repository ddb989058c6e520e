package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.function.Function;

/**
 * Normal-map lighting. The normal is rebuilt per fragment from the texture:
 * heights come from alpha weighted by luminance, a Sobel gradient over them
 * bends the face normal along the screen-space tangent frame, and the bent
 * normal then adjusts the sun term, the ambient factor and a sun specular
 * term.
 */
public final class NormalMaps {
    private NormalMaps() {}

    /**
     * Set by uniforms() for each draw and read by page(), so page() must follow uniforms() for the
     * same draw.
     */
    static boolean active;                       // whether the current draw uses normal lighting
    private static float strength = 0.45f;
    private static boolean enabled = true, failed;

    /** Reads {@code atmo.normals} (on when empty or "true") and its strength (clamped to 0..3). */
    static void configure(Function<String, String> options) {
        String v = options.apply("atmo.normals");
        // options must return non-null strings. A null value throws here or at trim(), and that is
        // not caught.
        enabled = v.isEmpty() || v.equalsIgnoreCase("true");
        // An empty or non-numeric value falls back to 0.45.
        try { strength = Float.parseFloat(options.apply("atmo.normals.strength").trim()); }
        catch (NumberFormatException e) { strength = 0.45f; }
        strength = Math.max(0f, Math.min(3f, strength));
    }

    /** Per-draw uniforms. {@code lit}: the material takes scene lighting. */
    static void uniforms(ShaderProgram sh, boolean lit, Camera cam) {
        // Strength 0 also turns normal lighting off.
        active = lit && enabled && !failed && strength > 0f;
        if (failed) return;                      // nothing to set once the shader path failed
        // Always written so inactive draws don't keep a previous draw's strength.
        sh.setUniformf("u_nmK", active ? strength : 0f);
        if (active) sh.setUniformf("u_nmCam",
                cam.position.x, cam.position.y, cam.position.z);
    }

    static void fail(Throwable t) {
        System.err.println("[render3d] normal-map lighting disabled: " + t);
        failed = true; active = false;
    }

    static boolean failed() { return failed; }

    /**
     * Bind the page texel size and cell size for the NEXT draw. With a cell
     * width above 0.5 texels the height fetches are clamped to the current
     * cell; otherwise they are clamped to the whole page. Skipped entirely
     * when normal lighting is inactive.
     */
    public static void page(ShaderProgram sh, Texture t, int cellW, int cellH) {
        if (!active || t == null) return;
        // Inverse page size. For example, a 512x256 page gives (1/512, 1/256).
        sh.setUniformf("u_nmSz", 1f / t.getWidth(), 1f / t.getHeight());
        // Cell size in texels. A width of 0.5 or less means the whole page is the clamp range.
        sh.setUniformf("u_nmCell", cellW, cellH);
    }

    // ── shader assembly ───────

    /** Uniform declarations (+ the height fetch) for the FS. */
    static String decl(boolean on) {
        // decl(on) and main(on) must get the same flag, because main's code calls nmH and reads
        // u_nmK.
        if (!on) return "";
        // Samples texel centres (+0.5). Height is alpha × (0.6 + luminance), range 0..1.6;
        // transparent texels are height 0.
        return "uniform float u_nmK;\n"
             + "uniform vec3 u_nmCam;\n"
             + "uniform vec2 u_nmSz;\n"
             + "uniform vec2 u_nmCell;\n"
             + "uniform vec3 u_sunDir;\n"
             + "float nmH(vec2 q, vec2 lo, vec2 hi) {\n"
             + "  vec4 t = texture2D(u_tex, (clamp(q, lo, hi) + 0.5) * u_nmSz);\n"
             + "  return t.a * (0.6 + dot(t.rgb, vec3(0.299, 0.587, 0.114)));\n"
             + "}\n";
    }

    /**
     * Per-fragment: starts ndl/nn/nmSpec/nmAmb from the vertex values and,
     * when enabled, replaces them with values from the bent normal.
     */
    static String main(boolean on) {
        // These defaults exist even when off, so code using ndl, nn, nmSpec and nmAmb still
        // compiles.
        String base = "  float ndl = v_ndl;\n"
                + "  vec3 nn = normalize(v_n);\n"
                + "  float nmSpec = 0.0;\n"
                + "  float nmAmb = 1.0;\n";
        if (!on) return base;
        return base
                + "  if (u_nmK > 0.0) {\n"
                + "    vec2 p = floor(v_uv / u_nmSz);\n"
                + "    vec2 lo = vec2(0.0), hi = 1.0 / u_nmSz - 1.0;\n"
                + "    if (u_nmCell.x > 0.5) { lo = floor(p / u_nmCell) * u_nmCell; hi = lo + u_nmCell - 1.0; }\n"
                + "    float a0 = nmH(p + vec2(-1.0, -1.0), lo, hi), a1 = nmH(p + vec2(0.0, -1.0), lo, hi), a2 = nmH(p + vec2(1.0, -1.0), lo, hi);\n"
                + "    float b0 = nmH(p + vec2(-1.0, 0.0), lo, hi), b2 = nmH(p + vec2(1.0, 0.0), lo, hi);\n"
                + "    float c0 = nmH(p + vec2(-1.0, 1.0), lo, hi), c1 = nmH(p + vec2(0.0, 1.0), lo, hi), c2 = nmH(p + vec2(1.0, 1.0), lo, hi);\n"
                + "    vec2 g = vec2((a2 + 2.0 * b2 + c2) - (a0 + 2.0 * b0 + c0), (c0 + 2.0 * c1 + c2) - (a0 + 2.0 * a1 + a2)) * 0.25;\n"
                + "    float gm = length(g);\n"
                + "    float lum = dot(texture2D(u_tex, (p + 0.5) * u_nmSz).rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    float fl = smoothstep(0.02, 0.10, gm);\n"
                // bright texels get less relief
                + "    float k = u_nmK * fl * mix(1.0, 0.3, smoothstep(0.62, 0.9, lum)) * 3.0;\n"
                + "    vec3 dp1 = dFdx(v_wp), dp2 = dFdy(v_wp);\n"
                + "    vec2 du1 = dFdx(v_uv), du2 = dFdy(v_uv);\n"
                + "    vec3 q2 = cross(dp2, nn), q1 = cross(nn, dp1);\n"
                + "    vec3 T = q2 * du1.x + q1 * du2.x, B = q2 * du1.y + q1 * du2.y;\n"
                + "    float im = inversesqrt(max(max(dot(T, T), dot(B, B)), 1e-12));\n"
                + "    vec3 nb = normalize(nn - k * (g.x * T + g.y * B) * im);\n"
                + "    if (v_ndl > 0.0) ndl = clamp(v_ndl + dot(nb, u_sunDir) - dot(nn, u_sunDir), 0.0, 1.0);\n"
                + "    nmAmb = clamp(1.0 + dot(nb - nn, normalize(vec3(-0.45, 0.75, 0.5))) * k * 0.9, 0.55, 1.6);\n"
                + "    nn = nb;\n"
                + "    vec3 hv = normalize(u_sunDir + normalize(u_nmCam - v_wp));\n"
                + "    nmSpec = pow(max(dot(nb, hv), 0.0), 28.0) * smoothstep(0.55, 0.85, lum) * fl * u_nmK * 0.5;\n"
                + "  }\n";
    }

    /** Sun-specular term added to the lit colour. */
    static String spec(boolean on) {
        // u_sunCol and sh must be declared by the surrounding shader.
        return on ? "  c.rgb += u_sunCol * (sh * nmSpec);\n" : "";
    }
}
