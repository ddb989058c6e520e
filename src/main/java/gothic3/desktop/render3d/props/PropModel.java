/*
 * Holds one built prop's interleaved vertices (9 floats each, 4 per quad) with its main and total
 * quad counts, and computes the bounding box of the main quads once at construction.
 */
package gothic3.desktop.render3d.props;

final class PropModel {

    final float[] v;
    /**
     * Quads past mainQuads are drawn only in the shadow-caster pass.
     */
    final int mainQuads, quads, type;
    // bounds of the main quads
    final float[] box = {1e9f, -1e9f, 1e9f, -1e9f, 1e9f, -1e9f};   // x/y/z min,max

    PropModel(float[] v, int mainQuads, int quads, int type) {
        this.v = v;
        this.mainQuads = mainQuads;
        this.quads = quads;
        this.type = type;
        // For an empty array such as the NONE model the box keeps its sentinel values.
        for (int k = 0; k < mainQuads * 4 * 9 && k + 2 < v.length; k += 9) {
            box[0] = Math.min(box[0], v[k]);
            box[1] = Math.max(box[1], v[k]);
            box[2] = Math.min(box[2], v[k + 1]);
            box[3] = Math.max(box[3], v[k + 1]);
            box[4] = Math.min(box[4], v[k + 2]);
            box[5] = Math.max(box[5], v[k + 2]);
        }
    }
}
