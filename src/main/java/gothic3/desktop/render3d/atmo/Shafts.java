package gothic3.desktop.render3d.atmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

/**
 * Light shafts and glow pockets, drawn as batches of additive sheet quads.
 *
 * <p>Each quad carries position, colour and its own corner UV; the shader turns the UV into a
 * soft band mask (beam sheets) or a soft-edged rectangle (pockets) and fades everything out with
 * view distance between the fog start and end.
 */
final class Shafts {

    /** Max sheet quads per frame (quad-indexed mesh). */
    private static final int MAXQ = 512;
    /**
     * Floats per vertex: position (3), colour (4), UV (2), in the order vert() writes them.
     * Particles.ATTRS, which the mesh uses, must describe this same layout.
     */
    private static final int F = Particles.F;

    /** Sheet shader. {@code u_kind}: 0 = beam sheet, 1 = pocket. */
    private static final String VERT =
            "attribute vec3 a_position;\n"
                    + "attribute vec4 a_color;\n"
                    + "attribute vec2 a_texCoord0;\n"
                    + "uniform mat4 u_projView;\n"
                    + "varying vec2 v_uv;\n"
                    + "varying vec4 v_col;\n"
                    + "varying float v_dist;\n"
                    + "varying vec3 v_wp;\n"
                    + "void main() {\n"
                    + "  vec4 p = u_projView * vec4(a_position, 1.0);\n"
                    + "  gl_Position = p;\n"
                    + "  v_uv = a_texCoord0;\n"
                    + "  v_col = a_color;\n"
                    + "  v_dist = p.w;\n"
                    + "  v_wp = a_position;\n"
                    + "}\n";
    /**
     * f is the 0..1 position between fog start and end. A beam's across term is sin(πu)², so u=0.5
     * gives 1 and u=0.25 gives 0.5. Along fades in over the first 8% of v, then tapers. Mote keeps
     * alpha within 0.64..1. Pockets fade over the outer quarter of each edge.
     */
    private static final String FRAG =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                    + "varying vec2 v_uv;\n"
                    + "varying vec4 v_col;\n"
                    + "varying float v_dist;\n"
                    + "varying vec3 v_wp;\n"
                    + "uniform float u_time;\n"
                    + "uniform vec2 u_fog;\n"
                    + "uniform float u_kind;\n"
                    + "void main() {\n"
                    + "  float f = clamp((v_dist - u_fog.x) / (u_fog.y - u_fog.x), 0.0, 1.0);\n"
                    // f^2 fades the light out across the fog range.
                    + "  float a;\n"
                    // Both kinds are masks driven by the quad's own UV; beam sheets add a gentle
                    // world-space shimmer.
                    + "  if (u_kind < 0.5) {\n"
                    + "    float across = sin(clamp(v_uv.x, 0.0, 1.0) * 3.14159);\n"
                    + "    float along = smoothstep(0.0, 0.08, v_uv.y) * pow(max(1.0 - v_uv.y, 0.0), 1.3);\n"
                    + "    float mote = 0.82 + 0.18 * sin(v_wp.x * 2.9 + v_wp.z * 2.1 + u_time * 0.35) * sin(v_wp.y * 2.3 - v_wp.z * 1.7 - u_time * 0.27);\n"
                    + "    a = v_col.a * across * across * along * mote;\n"
                    + "  } else {\n"
                    + "    vec2 e = min(v_uv, 1.0 - v_uv);\n"
                    + "    a = v_col.a * smoothstep(0.0, 0.25, e.x) * smoothstep(0.0, 0.25, e.y) * (0.9 + 0.1 * sin(u_time * 3.1 + v_wp.x * 9.0));\n"
                    + "  }\n"
                    + "  gl_FragColor = vec4(v_col.rgb, a * (1.0 - f * f));\n"
                    + "}\n";

    private ShaderProgram shader;
    private Mesh mesh;
    /**
     * Sized for a full batch: 512 quads × 4 vertices × 9 floats = 18432 floats.
     */
    private final float[] verts = new float[MAXQ * 4 * F];
    private int quadCount;

    /** {@code -1} = unset. */
    private int mode = -1;

    /** Build the shader + quad mesh. Call once with a live GL context. */
    void init() {
        shader = new ShaderProgram(VERT, FRAG);
        if (!shader.isCompiled()) {
            throw new IllegalStateException("shaft shader: " + shader.getLog());
        }
        // With 512 quads the highest index is 2047. MAXQ × 4 must stay inside the 16-bit index
        // range.
        mesh = new Mesh(false, MAXQ * 4, MAXQ * 6, Particles.ATTRS);
        short[] idx = new short[MAXQ * 6];
        // The index pattern never changes, so it is built once. Each quad becomes triangles
        // b,b+1,b+2 and b+2,b+3,b.
        for (int i = 0; i < MAXQ; i++) {
            int o = i * 6;
            int b = i * 4;
            idx[o] = (short) b;
            idx[o + 1] = (short) (b + 1);
            idx[o + 2] = (short) (b + 2);
            idx[o + 3] = (short) (b + 2);
            idx[o + 4] = (short) (b + 3);
            idx[o + 5] = (short) b;
        }
        mesh.setIndices(idx);
    }

    /** Upload this frame's matrix/time/fog and switch to additive blending. */
    void begin(Matrix4 projView, float time, float fogStart, float fogEnd) {
        // The shader must be bound before its uniforms are set. flush() relies on this binding for
        // u_kind.
        shader.bind();
        shader.setUniformMatrix("u_projView", projView);
        shader.setUniformf("u_time", time);
        shader.setUniformf("u_fog", fogStart, fogEnd);
        // Additive: colour contribution = c.rgb × a.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        // Quads batched before begin() are discarded.
        quadCount = 0;
    }

    private void vert(int i, float x, float y, float z, float r, float g, float b, float a, float u, float w) {
        // Quad 2, corner 3 starts at float (2×4+3)×9 = 99.
        int o = (quadCount * 4 + i) * F;
        verts[o] = x;
        verts[o + 1] = y;
        verts[o + 2] = z;
        verts[o + 3] = r;
        verts[o + 4] = g;
        verts[o + 5] = b;
        verts[o + 6] = a;
        verts[o + 7] = u;
        verts[o + 8] = w;
    }

    /** One sheet quad from 4 corners (split into 0-1-2 / 2-3-0). UVs are the quad corners. */
    void quad(float[] c0, float[] c1, float[] c2, float[] c3, float r, float g, float b, float a) {
        // Once 512 quads are batched, further quads are dropped without notice until flush() or
        // begin() resets the count.
        if (quadCount >= MAXQ) {
            return;
        }
        // u runs from c0 to c1, and v runs from the c0–c1 edge (v=0) to the c3–c2 edge (v=1). Beam
        // sheets are brightest near v=0.
        vert(0, c0[0], c0[1], c0[2], r, g, b, a, 0, 0);
        vert(1, c1[0], c1[1], c1[2], r, g, b, a, 1, 0);
        vert(2, c2[0], c2[1], c2[2], r, g, b, a, 1, 1);
        vert(3, c3[0], c3[1], c3[2], r, g, b, a, 0, 1);
        quadCount++;
    }

    /**
     * An upright glow quad in the plane {@code z}. UV {@code y} runs 0 at the top ({@code yt}) to 1
     * at the bottom ({@code yb}).
     */
    void glow(float x0, float x1, float yb, float yt, float z, float r, float g, float b, float a) {
        if (quadCount >= MAXQ) {
            return;
        }
        // The top edge is v=0, so a beam-kind glow is strongest just below yt and fades toward yb.
        vert(0, x0, yt, z, r, g, b, a, 0, 0);
        vert(1, x1, yt, z, r, g, b, a, 1, 0);
        vert(2, x1, yb, z, r, g, b, a, 1, 1);
        vert(3, x0, yb, z, r, g, b, a, 0, 1);
        quadCount++;
    }

    /** Draw every sheet currently batched (one mesh upload + draw per call) and reset the batch. */
    void flush(int kind) {
        if (quadCount == 0) {
            return;
        }
        // u_kind applies to the whole batch, so beam sheets and pockets must be flushed
        // separately.
        shader.setUniformf("u_kind", kind);
        // Only the filled part of the array is uploaded.
        mesh.setVertices(verts, 0, quadCount * 4 * F);
        mesh.render(shader, GL20.GL_TRIANGLES, 0, quadCount * 6);
        quadCount = 0;
    }

    /** Release the shader and mesh. */
    void dispose() {
        // The null checks let this run even if init() was never called.
        if (shader != null) {
            shader.dispose();
        }
        if (mesh != null) {
            mesh.dispose();
        }
        shader = null;
    }
}
