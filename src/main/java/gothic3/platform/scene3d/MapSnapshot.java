package gothic3.platform.scene3d;

import javax.microedition.lcdui.Image;

/**
 * Per-map static data the 3D view needs: the tile grid and the tile sheets. Immutable,
 * attached to every {@link Scene3D}.
 */
public final class MapSnapshot {
    public final int version;
    public final int w, h;
    public final int tileW, tileH;
    /**
     * Stored as given, without a copy, so the snapshot stays unchanged only while the caller
     * leaves this array alone.
     */
    public final int[] cells;
    public final Image sheet0, sheet1;
    /** Sheet grid sizes, at least 1 each. */
    public final int cols0, rows0, cols1, rows1;
    public final int tileset0, tileset1;
    /** Engine map id, or -1 when not given. */
    public final int mapId;
    /**
     * Leaves mapId at -1.
     */
    public MapSnapshot(int version, int w, int h, int tileW, int tileH, int[] cells,
                       Image sheet0, Image sheet1, int cols0, int rows0, int cols1, int rows1,
                       int tileset0, int tileset1) {
        this(version, w, h, tileW, tileH, cells, sheet0, sheet1, cols0, rows0, cols1, rows1,
                tileset0, tileset1, -1);
    }

    public MapSnapshot(int version, int w, int h, int tileW, int tileH, int[] cells,
                       Image sheet0, Image sheet1, int cols0, int rows0, int cols1, int rows1,
                       int tileset0, int tileset1, int mapId) {
        this.mapId = mapId;
        this.version = version; this.w = w; this.h = h;
        this.tileW = tileW; this.tileH = tileH; this.cells = cells;
        this.sheet0 = sheet0; this.sheet1 = sheet1;
        // Zero or negative grid sizes are raised to 1, so consumers can always divide by them.
        this.cols0 = Math.max(1, cols0); this.rows0 = Math.max(1, rows0);
        this.cols1 = Math.max(1, cols1); this.rows1 = Math.max(1, rows1);
        this.tileset0 = tileset0; this.tileset1 = tileset1;
    }
}
