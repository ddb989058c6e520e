/*
 * Draws snow, dust, embers and smoke as camera-facing quads whose motion is computed entirely in
 * the vertex shader from u_time, so vertex data is uploaded once and never touched again. init
 * builds the shader and all four static meshes from one shared index array and must run before
 * anything else. Each frame, begin binds the shader and sets the camera basis, time and fog range;
 * then any draw method sets its mode uniforms and blend function and renders a prefix of its mesh.
 * Uniforms persist on the bound program between draws, so each draw sets every mode-specific
 * uniform that its branch of the shader reads.
 */
package gothic3.desktop.render3d.atmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

import java.util.Random;

/**
 * All particle passes in one draw path: one {@link ShaderProgram}, four
 * {@link Mesh}. World-space layers (snow, dust) scatter a fixed population in a
 * volume around the focus and recycle by per-particle phases. Raised layers
 * (embers, smoke) emit per light instance, born at the light's world position.
 * <p>Vertex layout: a_position = world seed (x,y,z), a_color = per-particle
 * random rgba, a_texCoord0 = quad corner (-1..1). For light-instance meshes the
 * seed x is the instance index (y,z zero).
 */
final class Particles {

    static final VertexAttributes ATTRS = new VertexAttributes(
            new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
            new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color"),
            new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
    /**
     * Nine floats per vertex in attribute order; the offsets o through o + 8 written in build
     * depend on this exact order.
     */
    static final int F = 3 + 4 + 2;     // floats per vertex
    /**
     * Also sizes the shared index buffer: 9000 quads need 36000 vertices, which fits unsigned
     * 16-bit indices.
     */
    static final int MAX_SNOW = 9000;
    static final int MAX_DUST = 2000;
    /**
     * Must equal the u_lp array length in the shader; light meshes assign quad q to light q %
     * LIGHTS, so any multiple of 16 quads gives every light the same count.
     */
    static final int LIGHTS = 16;               // light slots in u_lp
    static final int EMBER_PER = 40;            // particles per light instance
    static final int SMOKE_PER = 10;

    /**
     * Modes 0 and 1 wrap a seeded position, advanced by velocity times time, into a box centred on
     * the focus with mod, so particles never run out. Snow's 46-wide box gives rel in -23..23, and
     * the edge fade starts at 0.7 of that, about 16.1, hiding the wrap. Height wraps in absolute
     * world y from 0 to u_vol.y. Modes 2 and 3 cycle life = fract(...) from 0 to 1 and place the
     * particle relative to its light. Every quad is then expanded along u_right and u_up into a
     * billboard, and alpha is scaled by 1 - f², where f is depth between the fog bounds.
     */
    private static final String VERT =
            "attribute vec3 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projView;\n" +
            "uniform vec3 u_right;\nuniform vec3 u_up;\nuniform vec3 u_focus;\n" +
            "uniform float u_time;\n" +
            "uniform vec3 u_vol;\nuniform vec3 u_vel;\n" +
            "uniform float u_size;\nuniform float u_mode;\nuniform float u_alpha;\n" +
            "uniform vec2 u_drift;\n" +
            "uniform vec4 u_lp[" + LIGHTS + "];\nuniform float u_nlp;\n" +
            "uniform vec3 u_col;\nuniform vec3 u_col2;\nuniform vec2 u_fog;\n" +
            "varying vec2 v_c;\nvarying vec4 v_col;\n" +
            "void main() {\n" +
            "  vec3 s = a_position;\n  vec4 r = a_color;\n" +
            "  vec3 pos;\n  float size = u_size;\n  float alpha = u_alpha;\n  vec3 col = u_col;\n" +
            "  if (u_mode < 1.5) {\n" +
            // world-space layer: seeded spot, wind drift, wrap around focus
            "    float spd = 0.6 + 0.8 * r.z;\n" +
            "    vec2 w = vec2(s.x * u_vol.x + u_vel.x * spd * u_time, s.z * u_vol.z + u_vel.z * spd * u_time);\n" +
            "    w.x += sin(u_time * 0.9 * spd + r.w * 6.283) * 0.35;\n" +
            "    w.y += cos(u_time * 0.7 * spd + r.w * 6.283) * 0.35;\n" +
            "    w += u_drift * spd;\n" +
            "    vec2 rel = mod(w - u_focus.xz + u_vol.xz * 0.5, u_vol.xz) - u_vol.xz * 0.5;\n" +
            "    float wy = mod(s.y * u_vol.y + u_vel.y * spd * u_time, u_vol.y);\n" +
            "    pos = vec3(u_focus.x + rel.x, wy, u_focus.z + rel.y);\n" +
            // fade near wrap-around (box edge) and vertical wrap
            "    vec2 e = abs(rel) / (u_vol.xz * 0.5);\n" +
            "    float edge = (1.0 - smoothstep(0.7, 1.0, e.x)) * (1.0 - smoothstep(0.7, 1.0, e.y));\n" +
            "    float vf = smoothstep(0.0, 0.4, wy) * (1.0 - smoothstep(u_vol.y - 1.5, u_vol.y, wy));\n" +
            "    alpha *= edge * vf * (0.5 + 0.5 * r.y);\n" +
            "    size *= 0.6 + 0.8 * r.y;\n" +
            "    if (u_mode > 0.5) {\n" +   // dust: sparse, lit by nearby lights
            "      float v = 0.0;\n" +
            "      for (int i = 0; i < " + LIGHTS + "; i++) { if (float(i) >= u_nlp) break; v = max(v, 1.0 - distance(pos, u_lp[i].xyz) / u_lp[i].w); }\n" +
            "      alpha *= (0.10 + 0.90 * clamp(v, 0.0, 1.0)) * (0.55 + 0.45 * sin(u_time * 1.3 + r.w * 50.0));\n" +
            "    }\n" +
            "  } else {\n" +
            // light instance: a_position.x = light index
            "    int idx = int(s.x + 0.5);\n" +
            "    vec4 L = u_lp[idx];\n" +
            "    if (float(idx) >= u_nlp) alpha = 0.0;\n" +
            "    if (u_mode < 2.5) {\n" +   // embers: rise, sway, fade
            "      float life = fract(r.x + u_time * (0.16 + 0.2 * r.y));\n" +
            "      pos = L.xyz + vec3((r.z - 0.5) * 0.30, life * (1.5 + 1.4 * r.z), (r.w - 0.5) * 0.20);\n" +
            "      pos.x += u_vel.x * life * life * 1.5 + sin(u_time * 2.3 + r.w * 30.0) * 0.10 * life;\n" +
            "      pos.z += cos(u_time * 1.9 + r.z * 30.0) * 0.10 * life + u_vel.z * life * life;\n" +
            "      alpha *= smoothstep(0.0, 0.06, life) * pow(1.0 - life, 1.4) * (0.75 + 0.25 * sin(u_time * 17.0 + r.x * 90.0));\n" +
            "      col = mix(u_col, u_col2, life);\n" +
            "      size *= (0.7 + 0.6 * r.y) * (1.0 - 0.5 * life);\n" +
            "    } else {\n" +             // smoke: slow rise, grow, fade
            "      float life = fract(r.x + u_time * (0.07 + 0.05 * r.y));\n" +
            "      pos = L.xyz + vec3((r.z - 0.5) * 0.2, 0.25 + life * 2.6, (r.w - 0.5) * 0.15);\n" +
            "      pos.x += u_vel.x * life * life * 3.0 + sin(u_time * 0.8 + r.w * 20.0) * 0.18 * life;\n" +
            "      pos.z += cos(u_time * 0.7 + r.z * 20.0) * 0.12 * life + u_vel.z * life * life * 2.0;\n" +
            "      alpha *= smoothstep(0.0, 0.15, life) * pow(1.0 - life, 1.3);\n" +
            "      size *= 0.5 + life * 1.7;\n" +
            "    }\n" +
            "  }\n" +
            "  pos += (u_right * a_texCoord0.x + u_up * a_texCoord0.y) * size;\n" +
            "  vec4 p = u_projView * vec4(pos, 1.0);\n" +
            "  gl_Position = p;\n" +
            "  float f = clamp((p.w - u_fog.x) / (u_fog.y - u_fog.x), 0.0, 1.0);\n" +
            "  v_col = vec4(col, alpha * (1.0 - f * f));\n  v_c = a_texCoord0;\n}\n";
    /**
     * d is squared distance from the quad centre. Corners with d >= 1 are discarded, giving round
     * particles. u_hard is where the edge fade starts: 0.35 leaves snow a solid core. With u_glow
     * 1.2, a pixel at the centre has its rgb multiplied by 2.2.
     */
    private static final String FRAG =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
            "varying vec2 v_c;\nvarying vec4 v_col;\n" +
            "uniform float u_hard;\nuniform float u_glow;\n" +
            "void main() {\n" +
            "  float d = dot(v_c, v_c);\n" +
            "  if (d >= 1.0 || v_col.a <= 0.002) discard;\n" +   // kill the quad corners outside the disc
            "  float a = v_col.a * (1.0 - smoothstep(u_hard, 1.0, d));\n" +
            "  gl_FragColor = vec4(v_col.rgb * (1.0 + u_glow * (1.0 - d)), a);\n}\n";
    private ShaderProgram sh;
    private Mesh snow;
    private Mesh dust;
    private Mesh embers;
    private Mesh smoke;
    /**
     * Fixed seed, consumed by the four builds in init order, so every run produces the same
     * particle layout.
     */
    private final Random rnd = new Random(7);

    /**
     * Throws if the shader does not compile, otherwise returns true; begin and the draw methods
     * need the fields this fills.
     */
    boolean init() {
        sh = new ShaderProgram(VERT, FRAG);
        if (!sh.isCompiled()) {
            throw new IllegalStateException("particle shader: " + sh.getLog());
        }
        // ONE shared quad index buffer covers the world layers (snow + dust);
        // per-light meshes are multiples of 16 quads, so also covered.
        short[] idx = new short[MAX_SNOW * 6];
        // Quad q owns vertices 4q..4q+3, drawn as triangles (0,1,2) and (2,3,0) over the corners
        // set in build. Above q = 8191 the short cast wraps negative, e.g. 32768 becomes -32768,
        // but the bits still read as 32768 when used as an unsigned index.
        for (int q = 0, i = 0; q < MAX_SNOW; q++) {
            short v = (short) (q * 4);
            idx[i++] = v;
            idx[i++] = (short) (v + 1);
            idx[i++] = (short) (v + 2);
            idx[i++] = (short) (v + 2);
            idx[i++] = (short) (v + 3);
            idx[i++] = v;
        }
        // Each mesh takes only the first n * 6 entries of the same array: 2000 quads for dust, 640
        // for embers, 160 for smoke.
        snow = build(MAX_SNOW, idx, false);
        dust = build(MAX_DUST, idx, false);
        embers = build(EMBER_PER * LIGHTS, idx, true);
        smoke = build(SMOKE_PER * LIGHTS, idx, true);
        return true;
    }

    private Mesh build(int n, short[] idx, boolean perLight) {
        Mesh m = new Mesh(true, n * 4, n * 6, ATTRS);
        float[] v = new float[n * 4 * F];
        float[] cx = {-1, 1, 1, -1}, cy = {-1, -1, 1, 1};
        for (int q = 0; q < n; q++) {
            // world layers: full random spread.
            float sx = rnd.nextFloat(), sy = rnd.nextFloat(), sz = rnd.nextFloat();
            // The index is stored as a float; the shader rounds it back with int(s.x + 0.5).
            if (perLight) {
                sx = q % LIGHTS;       // light instance index (constant for all 4 corners)
                sz = sy = 0;
            }
            // These four values reach the shader as a_color and serve as per-particle random
            // numbers, not colour.
            float r0 = rnd.nextFloat(), r1 = rnd.nextFloat(), r2 = rnd.nextFloat(), r3 = rnd.nextFloat();
            for (int k = 0; k < 4; k++) {
                int o = (q * 4 + k) * F;
                v[o] = sx; v[o + 1] = sy; v[o + 2] = sz;
                v[o + 3] = r0; v[o + 4] = r1; v[o + 5] = r2; v[o + 6] = r3;
                v[o + 7] = cx[k]; v[o + 8] = cy[k];
            }
        }
        m.setVertices(v);
        m.setIndices(idx, 0, n * 6);
        return m;
    }

    /** Bind the shader and set per-frame common uniforms (basis from the camera). */
    void begin(Matrix4 projView, float rx, float ry, float rz, float ux, float uy, float uz,
               float time, float fogStart, float fogEnd) {
        // The draw methods set only their own uniforms and rely on this binding, so begin must
        // come first each frame.
        sh.bind();
        sh.setUniformMatrix("u_projView", projView);
        sh.setUniformf("u_right", rx, ry, rz);
        sh.setUniformf("u_up", ux, uy, uz);
        sh.setUniformf("u_time", time);
        sh.setUniformf("u_fog", fogStart, fogEnd);
    }

    /**
     * lp packs 4 floats per light: position x, y, z, then the reach w used as the falloff distance
     * in the dust and position base for emitters. The array is uploaded only when n is positive.
     */
    private void lights(float[] lp, int n) {
        sh.setUniformf("u_nlp", n);
        if (n > 0) {
            sh.setUniform4fv("u_lp", lp, 0, n * 4);
        }
    }

    /** World-layer snow: count scales the drawn prefix of a capped population. */
    void drawSnow(float fx, float fz, float count, float size, float wind,
                  float r, float g, float b, float alpha, float driftX, float driftZ) {
        // Count is truncated and clamped: 12000.7 draws 9000 flakes, and a negative count returns
        // before any GL state changes.
        int n = Math.max(0, Math.min(MAX_SNOW, (int) count));
        if (n == 0) return;
        // Normal alpha blending for snow and smoke; dust and embers use additive blending.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        sh.setUniformf("u_mode", 0);
        sh.setUniformf("u_drift", driftX, driftZ);
        sh.setUniformf("u_focus", fx, 0, fz);
        // Box is 46 by 14 by 40 around the focus; the negative y velocity makes flakes fall, and
        // wind scales only x and z.
        sh.setUniformf("u_vol", 46, 14, 40);
        sh.setUniformf("u_vel", 0.90f * wind, -1.15f, 0.35f * wind);
        sh.setUniformf("u_size", 0.045f * size);
        sh.setUniformf("u_alpha", alpha);
        sh.setUniformf("u_col", r, g, b);
        sh.setUniformf("u_hard", 0.35f);       // harder-edged flakes, not blobs
        sh.setUniformf("u_glow", 0);
        lights(null, 0);
        snow.render(sh, GL20.GL_TRIANGLES, 0, n * 6);
    }

    /** World-layer dust: sparse, near-camera, brightest near lights. */
    void drawDust(float fx, float fz, float count, float size, float[] lp, int nlp,
                  float r, float g, float b, float alpha) {
        int n = Math.max(0, Math.min(MAX_DUST, (int) count));
        if (n == 0) return;
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        sh.setUniformf("u_mode", 1);
        sh.setUniformf("u_drift", 0, 0);
        // Moves the dust box 2 units toward negative z from the focus.
        sh.setUniformf("u_focus", fx, 0, fz - 2f);
        sh.setUniformf("u_vol", 26, 5, 22);
        sh.setUniformf("u_vel", 0.05f, -0.03f, 0.035f);
        sh.setUniformf("u_size", 0.03f * size);
        sh.setUniformf("u_alpha", alpha);
        sh.setUniformf("u_col", r, g, b);
        sh.setUniformf("u_hard", 0);
        sh.setUniformf("u_glow", 0);
        lights(lp, nlp);
        dust.render(sh, GL20.GL_TRIANGLES, 0, n * 6);
    }

    /** Ember emitters at the placed point lights. */
    void drawEmbers(float[] lp, int nlp, float density, float wind, float alpha, float size) {
        // Density scales quads per light: 0.5 gives round(20) = 20, and any density above 1 clamps
        // to 40. All 16 light slots are drawn; the shader zeroes alpha for slots at or above nlp,
        // and the fragment stage discards them.
        int per = Math.max(0, Math.min(EMBER_PER, Math.round(EMBER_PER * density)));
        if (per == 0 || nlp == 0) return;
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        sh.setUniformf("u_mode", 2);
        // Same wind push as smoke; the shader grows it with life², so particles lean further the
        // higher they rise.
        sh.setUniformf("u_vel", 0.35f * wind, 0.f, 0.15f * wind);
        sh.setUniformf("u_size", 0.085f * size);
        sh.setUniformf("u_alpha", alpha);
        sh.setUniformf("u_col", 1f, 0.78f, 0.30f);
        sh.setUniformf("u_col2", 1f, 0.22f, 0.04f);
        sh.setUniformf("u_hard", 0);
        sh.setUniformf("u_glow", 1.2f);
        lights(lp, nlp);
        embers.render(sh, GL20.GL_TRIANGLES, 0, per * LIGHTS * 6);
    }

    /** Smoke columns at the placed point lights, coloured by the given r, g, b. */
    void drawSmoke(float[] lp, int nlp, float density, float wind, float alpha,
                   float r, float g, float b) {
        int per = Math.max(0, Math.min(SMOKE_PER, Math.round(SMOKE_PER * density)));
        if (per == 0 || nlp == 0) return;
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        sh.setUniformf("u_mode", 3);
        sh.setUniformf("u_vel", 0.35f * wind, 0.f, 0.15f * wind);
        // Smoke size is fixed here rather than scaled by a parameter; the shader grows each puff
        // from 0.5 to 2.2 times this over its life.
        sh.setUniformf("u_size", 0.32f);
        sh.setUniformf("u_alpha", alpha);
        sh.setUniformf("u_col", r, g, b);
        sh.setUniformf("u_hard", 0);
        sh.setUniformf("u_glow", 0);
        lights(lp, nlp);
        smoke.render(sh, GL20.GL_TRIANGLES, 0, per * LIGHTS * 6);
    }

    /**
     * Null checks let this run even if init failed partway.
     */
    void dispose() {
        if (sh != null) sh.dispose();
        if (snow != null) snow.dispose();
        if (dust != null) dust.dispose();
        if (embers != null) embers.dispose();
        if (smoke != null) smoke.dispose();
        sh = null;
    }
}
