/*
 * Copies one tile from the layer-1 sheet and classifies its opaque pixels as snow, dark or other.
 * The shares of each class decide the kind, and the first row with opaque pixels gives topColor.
 * copyTo() later draws the stored pixels into another buffer under one of the eight sprite
 * transforms.
 */
package gothic3.desktop.render3d.structures;

import gothic3.platform.scene3d.MapSnapshot;

// Per-tile sheet pixels plus colour classification: share of snow,
// dark and other ("material") pixels among the opaque ones.
final class TileInfo {
    static final int EMPTY = 0, TOP_SNOW = 1, TOP_BLACK = 2, FACE = 3, MIXED = 4;
    static final String[] NAMES = {"empty", "snow", "black", "face", "mixed"};

    final int id, tw, th;
    final int[] px;          // ARGB, tw*th
    float cov, snow, dark, mat;
    int kind;
    int topColor;            // average ARGB of the topmost row with opaque pixels

    TileInfo(MapSnapshot m, int id) {
        this.id = id;
        tw = m.tileW; th = m.tileH;
        px = new int[tw * th];
        // With no sheet, or a tile that runs past the sheet edge, px stays all zero and the tile
        // ends up EMPTY with cov 0.
        if (m.sheet1 != null && id >= 0) {
            int sx = (id % m.cols1) * tw;
            // The row wraps modulo rows1, e.g. with 8 columns and 4 rows id 35 reads column 3 of
            // row 0.
            int sy = ((id / m.cols1) % m.rows1) * th;
            int[] sp = m.sheet1.getPixelsInternal();
            if (sx + tw <= m.sheet1.getWidth() && sy + th <= m.sheet1.getHeight())
                for (int y = 0; y < th; y++)
                    System.arraycopy(sp, (sy + y) * m.sheet1.getWidth() + sx, px, y * tw, tw);
        }
        int n = 0, sn = 0, dk = 0;
        for (int p : px) {
            if (!opaque(p)) continue;
            n++;
            // Snow is tested first, so each opaque pixel counts in at most one class.
            if (isSnow(p)) sn++; else if (isDark(p)) dk++;
        }
        cov = (float) n / px.length;
        if (n == 0) { kind = EMPTY; return; }
        snow = (float) sn / n;
        dark = (float) dk / n;
        mat = 1f - snow - dark;
        // Thresholds are tested in order: snow 0.6 with material 0.3 gives MIXED, while snow 0.6
        // with material 0.1 gives FACE.
        if (dark >= 0.8f) kind = TOP_BLACK;
        else if (snow >= 0.8f) kind = TOP_SNOW;
        else if (snow >= 0.52f && mat >= 0.15f) kind = MIXED;
        else kind = FACE;
        // average of every opaque pixel in the topmost row that contains any
        for (int y = 0; y < th && topColor == 0; y++) {
            long r = 0, g = 0, b = 0, c = 0;
            for (int x = 0; x < tw; x++) {
                int p = px[y * tw + x];
                if (opaque(p)) { r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF;
                    b += p & 0xFF; c++; }
            }
            if (c > 0) topColor = 0xFF000000 | ((int) (r / c) << 16)
                | ((int) (g / c) << 8) | (int) (b / c);
        }
    }

    /**
     * Alpha of 128 or more counts as opaque.
     */
    static boolean opaque(int p) { return (p >>> 24) >= 128; }

    // bright, near-neutral and not red-tinted
    static boolean isSnow(int p) {
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        float l = 0.299f * r + 0.587f * g + 0.114f * b;
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        // E.g. (200,200,205) has luminance about 200.6, a spread of 5 and blue above red, so it is
        // snow.
        return l >= 115f && mx - mn <= 45 && b >= r - 8;
    }
    // red exceeds blue by at least 7
    static boolean isWarm(int p) { int r = (p >> 16) & 0xFF, b = p & 0xFF; return r - b >= 7; }
    static boolean isDark(int p) {
        // Luminance below 30 on the same weights as isSnow().
        return 0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF)
            + 0.114f * (p & 0xFF) < 30f;
    }

    // nearest-neighbour copy with a MIDP sprite transform (0..7)
    void copyTo(int[] dst, int stride, int dx, int dy, int orient) {
        for (int y = 0; y < th; y++)
            for (int x = 0; x < tw; x++) {
                // Samples at pixel centres and maps each output pixel back to a source coordinate;
                // transforms 4-7 swap the axes, while the output is always tw by th. dst must hold
                // th rows of tw pixels starting at (dx,dy).
                float nx = (x + 0.5f) / tw, ny = (y + 0.5f) / th;
                float u, v;
                switch (orient & 7) {
                    case 1 -> { u = nx; v = 1 - ny; }
                    case 2 -> { u = 1 - nx; v = ny; }
                    case 3 -> { u = 1 - nx; v = 1 - ny; }
                    case 4 -> { u = ny; v = nx; }
                    case 5 -> { u = ny; v = 1 - nx; }
                    case 6 -> { u = 1 - ny; v = nx; }
                    case 7 -> { u = 1 - ny; v = 1 - nx; }
                    default -> { u = nx; v = ny; }
                }
                // Clamps to the last index in case rounding reaches 1.0.
                int sx = Math.min(tw - 1, (int) (u * tw));
                int sy = Math.min(th - 1, (int) (v * th));
                dst[(dy + y) * stride + dx + x] = px[sy * tw + sx];
            }
    }
}
