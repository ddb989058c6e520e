package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accumulates indexed quads into static meshes. Whenever {@link #MAX_QUADS} is
 * reached, the current mesh is flushed and a new one started; {@link #build()}
 * returns all meshes.
 *
 * <p>Vertex layout: 3 position, 1 packed color float, 2 UV, 3 normal.
 */
final class QuadBuilder {
    /** Floats per vertex, and quads per mesh. */
    static final int FLOATS = 9, MAX_QUADS = 16000;
    /** a_position(3 floats) a_color(1 packed float) a_texCoord0(2) a_normal(3). */
    static final VertexAttributes ATTRS = new VertexAttributes(
            new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
            new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"),
            new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"),
            new VertexAttribute(VertexAttributes.Usage.Normal, 3, "a_normal"));
    /**
     * 16000 quads use vertex indices up to 63999. Values above 32767 wrap to negative shorts but
     * keep the 16-bit pattern, so this table only covers MAX_QUADS up to 16384.
     */
    static final short[] QUAD_IDX = new short[MAX_QUADS * 6];
    static {
        for (int q = 0; q < MAX_QUADS; q++) {
            int i = q * 6, b = q * 4;
            QUAD_IDX[i] = (short) b; QUAD_IDX[i + 1] = (short) (b + 1); QUAD_IDX[i + 2] = (short) (b + 2);
            // Two triangles per quad: a-b-c and c-d-a.
            QUAD_IDX[i + 3] = (short) (b + 2); QUAD_IDX[i + 4] = (short) (b + 3); QUAD_IDX[i + 5] = (short) b;
        }
    }

    /**
     * Applied when a quad is appended, so a change affects only later quads.
     */
    float dy;   // vertical offset added to every built vertex

    /**
     * Starts at 64 quads and doubles as needed; kept and reused after each flush.
     */
    private float[] verts = new float[64 * 4 * FLOATS];
    private int quads;
    private final List<Mesh> meshes = new ArrayList<>();
    final List<int[]> counts = new ArrayList<>();  // {indexCount} per mesh

    boolean isEmpty() { return quads == 0 && meshes.isEmpty(); }

    /** Append a quad with one color for all four corners. */
    void quad(float ax, float ay, float az, float au, float av,
              float bx, float by, float bz, float bu, float bv,
              float cx, float cy, float cz, float cu, float cv,
              float dx, float dy, float dz, float du, float dv,
              float color, float nx, float ny, float nz) {
        quad(ax, ay, az, au, av, bx, by, bz, bu, bv, cx, cy, cz, cu, cv, dx, dy, dz, du, dv,
                color, color, color, color, nx, ny, nz);
    }

    /** Append a quad with a color per corner. */
    void quad(float ax, float ay, float az, float au, float av,
              float bx, float by, float bz, float bu, float bv,
              float cx, float cy, float cz, float cu, float cv,
              float dx, float dy, float dz, float du, float dv,
              float ca, float cb, float cc, float cd, float nx, float ny, float nz) {
        // Flushes at the start of the next quad, so every full mesh holds exactly MAX_QUADS.
        if (quads == MAX_QUADS) flush();
        int o = quads * 4 * FLOATS;
        if (o + 4 * FLOATS > verts.length) verts = Arrays.copyOf(verts, verts.length * 2);
        put(o,               ax, ay + this.dy, az, ca, au, av, nx, ny, nz);
        put(o + FLOATS,      bx, by + this.dy, bz, cb, bu, bv, nx, ny, nz);
        put(o + FLOATS * 2,  cx, cy + this.dy, cz, cc, cu, cv, nx, ny, nz);
        // The parameter dy shadows the field; this.dy is the builder's offset.
        put(o + FLOATS * 3,  dx, dy + this.dy, dz, cd, du, dv, nx, ny, nz);
        quads++;
    }

    private void put(int o, float x, float y, float z, float c, float u, float v, float nx, float ny, float nz) {
        verts[o] = x; verts[o + 1] = y; verts[o + 2] = z; verts[o + 3] = c;
        verts[o + 4] = u; verts[o + 5] = v;
        verts[o + 6] = nx; verts[o + 7] = ny; verts[o + 8] = nz;
    }

    private void flush() {
        if (quads == 0) return;
        Mesh m = new Mesh(true, quads * 4, quads * 6, ATTRS);
        m.setVertices(verts, 0, quads * 4 * FLOATS);
        m.setIndices(QUAD_IDX, 0, quads * 6);
        meshes.add(m);
        // One entry per mesh, in the same order as meshes.
        counts.add(new int[] { quads * 6 });
        quads = 0;
    }

    /**
     * Returns the live list. Adding quads and calling build() again appends to it.
     */
    List<Mesh> build() { flush(); return meshes; }
}
