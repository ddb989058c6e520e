/*
 * counts how often each tile id is used in a map snapshot, split by layer and, for layer 1, by
 * depth tag, and writes the counts to a text file; it then renders each layer's tile sheet at
 * three times its size with every cell outlined and numbered, dump driving both steps and sheet
 * doing the drawing.
 */
package gothic3.desktop.render3d;

import gothic3.platform.scene3d.MapSnapshot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * debug dump: tile-id usage per layer and per depth tag as text, plus one
 * id-annotated sheet png per layer (scaled x3).
 */
final class TileDump {

    private TileDump() {
    }

    /**
     * any failure, including i/o, is caught and printed, so a dump never stops the caller.
     */
    static void dump(MapSnapshot m, File dir) {
        try {
            dir.mkdirs();
            //per layer and tile: counts per depth tag 0..7, total at index 8
            TreeMap<String, int[]> use = new TreeMap<>();
            for (int y = 0; y < m.h; y++)
                for (int x = 0; x < m.w; x++) {
                    int cell = m.cells[y * m.w + x];
                    // the low byte is read as signed, so ids 128..255 come out negative and are
                    // left uncounted.
                    int id = (byte) (cell & 0xff);
                    if (id >= 0)
                        use.computeIfAbsent("0 " + id, k -> new int[9])[8]++;
                    // bits 12..14 give the first depth tag, used as the row offset upward to the
                    // layer-1 tile; 7 means there is none.
                    int o = (cell >> 12) & 7;
                    // each step reads the next tag from bits 28..30 of the cell just visited and
                    // applies it again from row y; g caps the walk at 8 steps, and y - o >= 0
                    // keeps reads inside the map, e.g. tag 2 at row 5 reads row 3.
                    for (int g = 0; o != 7 && g < 8 && y - o >= 0; g++,
                            o = (m.cells[(y - o) * m.w + x] >> 28) & 7) {
                        // the layer-1 id sits in bits 16..23, also read as signed, so negative ids
                        // are skipped.
                        int tid = (byte) ((m.cells[(y - o) * m.w + x] >> 16) & 0xff);
                        if (tid >= 0) {
                            int[] u = use.computeIfAbsent("1 " + tid, k -> new int[9]);
                            u[o]++;
                            u[8]++;
                        }
                    }
                }
            try (PrintWriter w = new PrintWriter(new File(dir,
                    "tiles_map" + m.version + "_ts" + m.tileset0 + "_" + m.tileset1 + ".txt"))) {
                w.println("# layer tile count | count per depth tag 0..7 (layer 1)");
                for (Map.Entry<String, int[]> e : use.entrySet()) {
                    int[] u = e.getValue();
                    w.println(e.getKey() + " " + u[8] + " | "
                            + Arrays.toString(Arrays.copyOf(u, 8)));
                }
            }
            sheet(m.sheet0, m.cols0, m.rows0, m, new File(dir,
                    "sheet_ts" + m.tileset0 + "_layer0.png"));
            sheet(m.sheet1, m.cols1, m.rows1, m, new File(dir,
                    "sheet_ts" + m.tileset1 + "_layer1.png"));
            System.err.println("[render3d] tile dump written to " + dir);
        } catch (Exception e) {
            System.err.println("[render3d] tile dump failed: " + e);
        }
    }

    private static void sheet(Image im, int cols, int rows, MapSnapshot m,
            File f) throws Exception {
        if (im == null) return;
        final int S = 3;
        int w = im.getWidth(), h = im.getHeight();
        // the output has no alpha channel, hence the backdrop filled below.
        BufferedImage bi = new BufferedImage(w * S, h * S,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(60, 90, 60));     // green backdrop behind transparent pixels
        g.fillRect(0, 0, w * S, h * S);
        BufferedImage src = new BufferedImage(w, h,
                BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, w, h, im.getPixelsInternal(), 0, w);
        g.drawImage(src, 0, 0, w * S, h * S, null);
        g.setFont(g.getFont().deriveFont(10f));
        // ids past 255 get no label; cells go row-major by cols with the map's tile size, e.g. id
        // 5 with cols 4 sits at column 1, row 1.
        for (int id = 0; id < cols * rows && id < 256; id++) {
            int x = (id % cols) * m.tileW * S, y = (id / cols) * m.tileH * S;
            g.setColor(new Color(255, 255, 255, 90));
            g.drawRect(x, y, m.tileW * S, m.tileH * S);
            g.setColor(Color.BLACK);
            // the black copy one pixel down-right shadows the yellow label.
            g.drawString(String.valueOf(id), x + 3, y + 12);
            g.setColor(Color.YELLOW);
            g.drawString(String.valueOf(id), x + 2, y + 11);
        }
        g.dispose();
        ImageIO.write(bi, "png", f);
    }
}
