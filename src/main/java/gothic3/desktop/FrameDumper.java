package gothic3.desktop;

import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Periodic PNGs of the current frame, for studying motion. Polls the frame serial every {@code everyMs}
 * and writes a PNG whenever a fresh frame shows up, tagged with the elapsed time.
 */
public final class FrameDumper implements Runnable {
    private final File dir;
    private final long everyMs;
    private final long start = System.currentTimeMillis();
    private volatile boolean running = true;
    /**
     * -1 means the first frame seen is always written. Only the run thread reads or writes this
     * field.
     */
    private long lastSerial = -1;
    private Consumer<File> windowShot;

    public FrameDumper(File dir, long everyMs) {
        this.dir = dir;
        this.everyMs = everyMs;
        // The directory is created up front. A failed write later is only logged.
        dir.mkdirs();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(everyMs);
            } catch (InterruptedException e) {
                return;
            }
            long[] info = Platform.frames().info();
            // A width of 0 means no frame exists yet. The name is the elapsed time in ms, padded
            // to seven digits (1234 ms gives frame_0001234.png), so names sort by time for up to
            // about 2.7 hours.
            if (info[2] != lastSerial && info[0] != 0) {
                lastSerial = info[2];
                write(new File(dir, String.format("frame_%07d.png", System.currentTimeMillis() - start)));
            }
        }
    }

    /** Wires the renderer's window capture, used for named shots instead of the frame buffer. */
    public void windowShot(Consumer<File> c) {
        windowShot = c;
    }

    /** Writes one PNG under a fixed name, through the window capture when one is wired. */
    public void windowShotNamed(String name) {
        File f = new File(dir, "shot_" + name + ".png");
        if (windowShot != null) windowShot.accept(f);
        else write(f);
    }

    /** Writes one PNG tagged with the given name. A 3D frame goes out as the window shows it,
     * a 2D frame as drawn. */
    public void shot(String name) {
        File f = new File(dir, "shot_" + name + ".png");
        if (windowShot != null && RenderConfig.view3d()) windowShot.accept(f);
        else write(f);
    }

    private void write(File f) {
        long[] info = Platform.frames().info();
        int w = (int) info[0];
        int h = (int) info[1];
        // With no frame yet, nothing is written.
        if (w == 0) return;
        int[] px = new int[w * h];
        Platform.frames().copyIfNewer(-1, px);
        // TYPE_INT_RGB ignores the top byte of each pixel.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, px, 0, w);
        try {
            ImageIO.write(bi, "png", f);
        } catch (Exception e) {
            System.err.println("[dump] " + e);
        }
    }
}
