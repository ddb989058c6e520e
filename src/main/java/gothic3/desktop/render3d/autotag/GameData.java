package gothic3.desktop.render3d.autotag;

import gothic3.port.GameBridge;
import gothic3.port.GameHooks;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

/**
 * Parses the native game's resources (/d maps, /a image index) and keeps the
 * structured per-map data the autotagger feeds on.
 */
final class GameData {

    /** One map: full cell grid plus the two tileset ids in use. */
    static final class MapInfo {
        int id, w, h;
        int ts0 = -1, ts1 = -1;
        /**
         * Layer 0 holds the low 16 bits and layer 1 the high 16; put() ORs into the cell, so each
         * array starts at zero.
         */
        int[] cells; // w*h; bits:0-7 t0, 8-10 r0, 12-14 elev1, 16-23 t1, 24-26 r1, 28-30 elev2
        /**
         * Map ids 53 and above report as prefab.
         */
        boolean prefab() { return id >= 53; }
        int theme() {
            int th = 0;
            // The id pairs do not overlap, so at most one branch fires. Ids not listed get theme
            // 0, as do 5/16 and 3/24 explicitly.
            if (id == 4 || id == 15) th = 1;
            if (id == 5 || id == 16) th = 0;
            if (id == 6 || id == 17) th = 2;
            if (id == 7 || id == 18) th = 3;
            if (id == 12 || id == 48) th = 4;
            if (id == 3 || id == 24) th = 0;
            return th;
        }
    }

    final List<MapInfo> maps = new ArrayList<>();
    private final short[] imageTable;

    GameData() throws Exception {
        try (DataInputStream in = new DataInputStream(open("/a"))) {
            // A signed 16-bit count comes first, then that many big-endian shorts.
            imageTable = new short[in.readShort()];
            for (int i = 0; i < imageTable.length; i++) imageTable[i] = in.readShort();
        }
        GameBridge game = GameHooks.bridge();
        // The bridge receives the table before initImageTable runs, and sheet() later reads the
        // bridge's images.
        game.setImageTable(imageTable);
        game.initImageTable();
        try (DataInputStream in = new DataInputStream(open("/d"))) {
            for (int t = 0; t < 9; t++) {           // skip the nine leading blocks
                // Sizes are read unsigned, so blocks up to 65535 bytes skip correctly.
                int size = in.readShort() & 0xffff; in.skipNBytes(size);
            }
            in.readShort();                         // unused here
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                // Each map is length-prefixed and parsed from its own buffer. A parse that reads
                // too little or stops early therefore cannot shift the start of the next map.
                int size = in.readShort() & 0xffff;
                byte[] b = new byte[size]; in.readFully(b);
                maps.add(parse(i, new DataInputStream(new ByteArrayInputStream(b))));
            }
        }
    }

    /** Opens a resource from the classpath. */
    private static InputStream open(String n) {
        InputStream s = GameData.class.getResourceAsStream(n);
        // Fail with the resource name rather than a bare NullPointerException from the stream.
        if (s == null) throw new IllegalStateException("resource missing: " + n);
        return s;
    }

    /** Reads one map: per layer a plain or run-length packed grid of 16-bit cells. */
    private static MapInfo parse(int id, DataInputStream in) throws Exception {
        MapInfo m = new MapInfo();
        m.id = id;
        m.w = in.readShort(); m.h = in.readShort();
        int layers = in.readByte();
        m.cells = new int[m.w * m.h];

        for (int l = 0; l < layers; l++) {
            // The loop bounds come from the layer's own width and height.
            int w = in.readShort(), h = in.readShort();
            int ts = in.readByte();
            if (l == 0) m.ts0 = ts; else m.ts1 = ts;
            int comp = in.readByte();
            int p = 0, total = w * h;
            if (comp == 0) {
                while (p < total) {
                    // Cell values are little-endian (low byte first), unlike the big-endian header
                    // shorts.
                    int lo = in.readByte() & 0xff, hi = in.readByte() & 0xff;
                    put(m, l, p++, lo | hi << 8);
                }
            } else {
                while (p < total) {
                    int n = in.readByte();
                    // A negative count n emits -n empty cells (0xffff, whose low byte reads as
                    // tile -1). For example, -3 gives three. A positive n copies the next n
                    // literal cells, and 0 emits nothing. Both stop at the layer's end.
                    if (n < 0) {
                        n++;
                        while (n++ <= 0 && p < total) put(m, l, p++, 0xffff);
                    } else {
                        n--;
                        while (n-- >= 0 && p < total) {
                            int lo = in.readByte() & 0xff, hi = in.readByte() & 0xff;
                            put(m, l, p++, lo | hi << 8);
                        }
                    }
                }
            }
        }
        return m;
    }

    private static void put(MapInfo m, int layer, int p, int v) {
        // A layer-1 value lands in bits 16-31.
        m.cells[p] |= v << 16 * layer;
    }

    /** One loaded tile sheet: ARGB pixels (0xAARRGGBB) + slicing geometry. */
    static final class Sheet {
        int id, cols, rows, tw, th, w, h;
        int[] px;
        /** Pixels of tile {@code tileId}, row-major. */
        int[] tile(int tileId) {
            // The row wraps modulo rows. With 8 cols and 4 rows, tile 35 maps to column 3, row 0.
            int sx = (tileId % cols) * tw, sy = (tileId / cols % rows) * th;
            int[] t = new int[tw * th];
            for (int y = 0; y < th; y++) {
                // Copies one tile row at a time from a source stride of w pixels.
                System.arraycopy(px, (sy + y) * w + sx, t, y * tw, tw);
            }
            return t;
        }
        int count() { return cols * rows; }
    }

    /**
     * Native sheet load: sheets of image kind 5 use the map's theme variant,
     * which is made sure to be loaded first.
     */
    Sheet sheet(int ts, int theme) {
        // Only ts 0..272 are accepted. Table records are 11 shorts each.
        if (ts < 0 || ts >= 273) return null;
        // Only sheets whose field 4 equals 5 use the theme variant; all others use variant 0.
        int pal = imageTable[ts * 11 + 4] == 5 ? theme : 0;
        if (!GameHooks.bridge().ensureImageVariant(ts, pal)) return null;
        Image im = GameHooks.bridge().images()[ts][pal];
        if (im == null) return null;
        Sheet s = new Sheet();
        s.id = ts;
        s.cols = imageTable[ts * 11 + 5]; s.rows = imageTable[ts * 11 + 6];
        s.w = im.getWidth(); s.h = im.getHeight();
        // Integer division: any pixels left over right or below are not part of a tile.
        s.tw = s.w / s.cols; s.th = s.h / s.rows;
        // The clone gives the Sheet its own array, not shared with the Image.
        s.px = im.getPixelsInternal().clone();
        return s;
    }
}
