package gothic3.desktop.render3d.props;

import gothic3.platform.scene3d.Scene3D;
import gothic3.port.GameHooks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * Dumps each distinct sprite draw command (image id + xStart/yStart/w/h) as a PNG to a folder, once.
 */
public final class PropDump {
    public static PropDump create(File dir) {
        return new PropDump(dir);
    }

    private final File dir;

    private final Set<String> seen = new HashSet<>();

    PropDump(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /**
     * Image indices already written by {@link #dumpAll()}.
     */
    private final Set<Integer> allDone = new HashSet<>();

    private int calls;

    /**
     * Every 30th call, when -Dg3.render3d.propdumpall=true is set, writes the first frame of each
     * not yet dumped image from GameHooks.
     */
    private void dumpAll() {
        // The counter advances on every call, so the property is read only on every 30th scan.
        if (++calls % 30 != 0 || !Boolean.getBoolean("g3.render3d.propdumpall")) {
            return;
        }
        try {
            Image[][] images = GameHooks.bridge().images();
            if (images == null) {
                return;
            }
            for (int i = 0; i < images.length; i++) {
                // An index is marked done before its write, so a failed write is not retried.
                if (images[i] == null || images[i][0] == null || !allDone.add(i)) continue;
                Image im = images[i][0];
                int w = im.getWidth(), h = im.getHeight();
                BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                // The pixel array is read row by row with a stride equal to the image width.
                bi.setRGB(0, 0, w, h, im.getPixelsInternal(), 0, w);
                ImageIO.write(bi, "png", new File(dir, "all_i" + i + ".png"));
            }
        } catch (Exception e) {
            System.err.println("[props] dumpAll failed " + e);
        }
    }

    public void scan(Scene3D s, ImageIds ids) {
        dumpAll();
        for (int i = 0; i < s.count; i++) {
            // each command record is 12 ints; low byte of the head is the mode (0 = sprite), the rest is the pass
            int o = i * Scene3D.STRIDE;
            int head = s.d[o];
            if (((head & 0xff) != Scene3D.KIND_IMAGE) || s.img[i] == null) continue;
            int pass = head >> 8;
            Image im = s.img[i];
            String id = ids.idOf(im);
            int xs = s.d[o + 1];
            int ys = s.d[o + 2];
            int w = s.d[o + 3];
            int h = s.d[o + 4];
            int tr = s.d[o + 5];
            // transform and pass are part of the key so each variant of an image dumps separately
            String key = id + "@" + xs + "," + ys + "," + w + "," + h + (tr != 0 ? "t" + tr : "") + "_p" + pass;
            // The key is recorded before the write, so each key is attempted only once per
            // instance, even if the write fails.
            if (!seen.add(key)) continue;
            System.err.println("[props] " + key + " img " + im.getWidth() + "x" + im.getHeight());
            try {
                int[] px = im.getPixelsInternal();
                BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // This copies a sub-rectangle out of the full image. For example, xs=16,
                        // ys=8 in a 64-wide image starts at index 8*64+16=528. A rectangle outside
                        // the image throws and is logged below.
                        bi.setRGB(x, y, px[(ys + y) * im.getWidth() + xs + x]);
                    }
                }
                // Commas and '@' become underscores, so "a@1,2,3,4_p0" is written as
                // "a_1_2_3_4_p0.png".
                ImageIO.write(bi, "png", new File(dir, key.replace(',', '_').replace('@', '_') + ".png"));
            } catch (Exception e) {
                System.err.println("[props] dump failed " + e);
            }
        }
    }
}
