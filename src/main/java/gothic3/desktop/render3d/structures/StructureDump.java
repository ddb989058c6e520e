/*
 * Writes three debug text files into dir: the layer-1 tile grid followed by a derived depth-tag
 * grid, the layer-0 grid with sprite transforms, and colour statistics for every tile of the
 * layer-1 tileset. Each cell int packs the layer-0 id in bits 0-7, its transform in bits 8-10, a
 * tag in bits 12-14, the layer-1 id in bits 16-23 and another tag in bits 28-30. An exception
 * stops the remaining files and is only logged.
 */
package gothic3.desktop.render3d.structures;

import gothic3.platform.scene3d.MapSnapshot;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

// Debug text dumps of a map: layer-1 tile grid with depth tags,
// layer-0 tile grid with transforms, and per-tile colour stats.
public final class StructureDump {
    private StructureDump() {}

    public static void dump(MapSnapshot m, File dir) {
        try {
            dir.mkdirs();
            try (PrintWriter w = new PrintWriter(new File(dir, "grid_map" + m.mapId + ".txt"))) {
                w.println("# map " + m.mapId + " " + m.w + "x" + m.h
                    + " ts " + m.tileset0 + "/" + m.tileset1
                    + "; cell = tile id(2 digits) + depth tag (own cell, bits 28-30), '.' empty");
                StringBuilder hdr = new StringBuilder("     ");
                for (int x = 0; x < m.w; x++) hdr.append(String.format("%-4d", x));
                w.println(hdr);
                for (int y = 0; y < m.h; y++) {
                    StringBuilder sb = new StringBuilder(String.format("%3d: ", y));
                    for (int x = 0; x < m.w; x++) {
                        int c = m.cells[y * m.w + x];
                        // The id byte is read as signed, so 0xFF becomes -1 and prints as '.'; ids
                        // 128 to 254 also turn negative and print as '.'.
                        int t = (byte) ((c >> 16) & 0xFF);
                        int d = (c >> 28) & 7;
                        sb.append(t < 0 ? " .  "
                            : String.format("%2d  ", t));
                    }
                    w.println(sb);
                }
                // depth-tag pass: starting from each cell's tag (bits 12-14),
                // follow the chain of tags (bits 28-30) up to 8 steps
                w.println();
                w.println("# own depth tag (rows to the base row) of each layer-1 tile "
                    + "(via the base cell's chain), '.' none / not reached");
                // -1 marks a cell no chain reached.
                int[] tag = new int[m.w * m.h];
                Arrays.fill(tag, -1);
                for (int y = 0; y < m.h; y++)
                    for (int x = 0; x < m.w; x++) {
                        int o = (m.cells[y * m.w + x] >> 12) & 7;
                        int g = 0;
                        // A value of 7 ends the chain, as do 8 steps or a row above the map. Each
                        // step marks row y-o with o, then reads the next o from that row's bits
                        // 28-30, always measured from the starting row y: starting at y=10 with
                        // o=2 marks row 8, and if row 8 holds 3 the next mark goes to row 7. Later
                        // chains overwrite earlier marks.
                        while (o != 7 && g < 8 && y - o >= 0) {
                            tag[(y - o) * m.w + x] = o;
                            o = (m.cells[(y - o) * m.w + x] >> 28) & 7;
                            g++;
                        }
                    }
                w.println(hdr);
                for (int y = 0; y < m.h; y++) {
                    StringBuilder sb = new StringBuilder(String.format("%3d: ", y));
                    for (int x = 0; x < m.w; x++)
                        sb.append(tag[y * m.w + x] < 0 ? ".   "
                            : tag[y * m.w + x] + "   ");
                    w.println(sb);
                }
            }
            try (PrintWriter w = new PrintWriter(new File(dir, "grid0_map" + m.mapId + ".txt"))) {
                w.println("# map " + m.mapId + " layer 0: tile id + MIDP transform (id.t), '.' none");
                StringBuilder hdr = new StringBuilder("     ");
                for (int x = 0; x < m.w; x++) hdr.append(String.format("%-5d", x));
                w.println(hdr);
                for (int y = 0; y < m.h; y++) {
                    StringBuilder sb = new StringBuilder(String.format("%3d: ", y));
                    for (int x = 0; x < m.w; x++) {
                        int c = m.cells[y * m.w + x];
                        // Layer-0 id is the low byte, read as signed like the layer-1 id, and it
                        // is printed with its transform as "id.t".
                        int t = (byte) (c & 0xFF);
                        sb.append(t < 0 ? ".    "
                            : String.format("%2d.%d ", t, (c >> 8) & 7));
                    }
                    w.println(sb);
                }
            }
            try (PrintWriter w = new PrintWriter(new File(dir,
                                                          "tilestats_ts" + m.tileset1 + ".txt"))) {
                w.println("# id kind cov snow dark mat");
                // Stops at the tile count of the layer-1 sheet, capped at 256 because a cell
                // stores a layer-1 id in one byte.
                for (int id = 0; id < m.cols1 * m.rows1 && id < 256; id++) {
                    TileInfo t = new TileInfo(m, id);
                    w.println(String.format("%3d %-6s cov %.2f snow %.2f dark %.2f mat %.2f",
                                            id, TileInfo.NAMES[t.kind], t.cov, t.snow, t.dark, t.mat));
                }
            }
            System.err.println("[render3d] structure dump written to " + dir);
        } catch (Exception e) {
            System.err.println("[render3d] structure dump failed: " + e);
        }
    }
}
