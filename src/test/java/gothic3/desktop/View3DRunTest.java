/*
 * Runs the program through ProgramRun with a script that takes a 2D shot, switches to the 3D view
 * with a warm LUT grade, pitches the camera with five PAGE_UP presses, reloads with F6 and
 * switches back. The output must report the built map, the reload, the camera pitch and the
 * structure lines of the two houses. Screenshots are compared by their share of differing pixels,
 * window frames written after the flat shot must not be dark, and the graded shot must hold many
 * distinct red values. The helpers mean and changed reduce an image to one number for these
 * checks.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 3D view: F5 shows the map through Renderer3D, graded by a LUT; PgUp moves the camera, F6 reloads, F5 goes back. */
class View3DRunTest {

    @Test
    void f5ShowsTheGradedMapIn3DAndTheCameraKeysMoveIt(@TempDir Path home) throws Exception {
        Path frames = home.resolve("frames");
        // --window-frames with --frame-every 0 has the run write window frames into frames/window,
        // and the brightness loop below reads that folder.
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame(),
                "-Dg3.render3d.structdebug=true"),
                "--no-audio", "--scale", "1", "--frames-dir", frames.toString(), "--window-frames", "--frame-every", "0", "--script", ProgramRun.script(home,
                        "waitticks 10", "tap FIRE", "waitticks 20", "wshot flat",
                        "opt key F5", "opt set post.preset off", "opt set post.grade lut", "opt set post.lut warm",
                        "wshot graded",
                        "opt key PAGE_UP", "opt key PAGE_UP", "opt key PAGE_UP", "opt key PAGE_UP", "opt key PAGE_UP",
                        "opt key F6", "wshot pitched",
                        "opt key F5", "wshot back", "exit"));
        assertEquals(0, r.exit, r.out);
        // Five PAGE_UP presses must leave the camera at pitch 48.0.
        assertTrue(r.out.contains("[render3d] built map 40x30") && r.out.contains("[render3d] reloaded tile table")
                && r.out.contains("camera pitch 48.0"), r.out);
        // Both village houses stand as two wall rows (their stone fronts) under a gabled roof.
        assertTrue(r.out.contains("x6..13 Bs=7 levels=4 hw=2 gable=1")
                && r.out.contains("x23..28 Bs=13 levels=4 hw=2 gable=1"), r.out);
        BufferedImage flat = shot(frames, "flat"), graded = shot(frames, "graded");
        // More than half the pixels must change between the 2D shot and the graded 3D shot.
        assertTrue(changed(flat, graded) > 0.5, "the 3D view looks like the 2D one");
        assertTrue(changed(graded, shot(frames, "pitched")) > 0.3, "PgUp left the camera where it was");
        // Going back to 2D must match the first shot on all but 5% of pixels.
        assertTrue(changed(flat, shot(frames, "back")) < 0.05, "F5 did not bring the 2D view back");
        // Every window frame after the flat shot shows the map: none is black (leaving the 3D view
        // drew one) or without its tiles (the first 3D frame had none).
        long flatAt = frames.resolve("shot_flat.png").toFile().lastModified();
        for (File f : frames.resolve("window").toFile().listFiles())
            if (f.lastModified() > flatAt) assertTrue(mean(ImageIO.read(f)) > 0.25, f + " is black or has no tiles");
        // The LUT blends between its 16 levels per channel; without that the picture bands.
        Set<Integer> reds = new HashSet<>();
        for (int y = 20; y < graded.getHeight(); y++)
            for (int x = 0; x < graded.getWidth(); x++) reds.add(graded.getRGB(x, y) >> 16 & 0xFF);
        // More than 64 distinct red values are required; a LUT with only 16 levels per channel and
        // no blending between them would give at most 16.
        assertTrue(reds.size() > 64, "the graded picture has only " + reds.size() + " red levels");
    }

    private static BufferedImage shot(Path frames, String name) throws Exception {
        return ImageIO.read(frames.resolve("shot_" + name + ".png").toFile());
    }

    /** The mean brightness, 0 to 1. */
    private static double mean(BufferedImage a) {
        // A long holds the sum, since each pixel adds up to 765 and a large image can overflow an
        // int.
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int c = a.getRGB(x, y);
                sum += (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF);
            }
        // Dividing by 765 per pixel maps the sum to 0..1; a mid-grey image of 128,128,128 gives
        // 384/765, about 0.50. Alpha is ignored.
        return sum / (765.0 * a.getWidth() * a.getHeight());
    }

    /** The share of pixels that differ. */
    private static double changed(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        // a sets the bounds, so b must be at least as large; the result is the share of a's pixels
        // that differ.
        return n / (double) (a.getWidth() * a.getHeight());
    }
}
