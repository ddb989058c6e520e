/*
 * Runs the built game at window scale 2 and opens the options overlay. It then takes a window shot
 * for each 2D post setting switched on alone: the epx and sharp upscalers, bloom, the night grade
 * and CRT. Each shot is compared with the nearest-neighbour shot over the right half of the window
 * only, as the share of pixels whose RGB differs.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 2D post chain: the post2d settings change the 2D frame as the window shows it at scale 2. */
class Post2DRunTest {

    @Test
    void upscalersBloomGradeAndCrtChangeThe2DFrame(@TempDir Path home) throws Exception {
        Path frames = home.resolve("frames");
        // The options panel pauses the game and covers only the left half, so the right half holds still.
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame()),
                "--no-audio", "--scale", "2", "--frames-dir", frames.toString(), "--script", ProgramRun.script(home,
                        "waitticks 10", "tap FIRE", "waitticks 20", "opt open", "wait 500", "wshot nearest",
                        "opt set post2d.upscaler epx", "wait 500", "wshot epx",
                        "opt set post2d.upscaler sharp", "wait 500", "wshot sharp",
                        "opt set post2d.upscaler nearest", "opt set post2d.bloom true", "wait 500", "wshot bloom",
                        "opt set post2d.bloom false", "opt set post2d.grade night", "wait 500", "wshot grade",
                        "opt set post2d.grade none", "opt set post2d.crt true", "wait 500", "wshot crt", "exit"));
        assertEquals(0, r.exit, r.out);
        BufferedImage nearest = shot(frames, "nearest");
        double epx = changed(nearest, shot(frames, "epx"));
        assertTrue(epx > 0.0002 && epx < 0.05, "EPX should round off pixel corners only: " + epx);
        // Sharp bilinear only blends across texel edges, which whole-pixel scaling never samples.
        assertTrue(changed(nearest, shot(frames, "sharp")) < 0.001, "sharp bilinear blurred the pixels");
        // Bloom, grade and CRT act on the whole picture, so each must change more than a tenth of
        // the right half.
        for (String look : new String[] {"bloom", "grade", "crt"})
            assertTrue(changed(nearest, shot(frames, look)) > 0.1, look + " left the frame as it was");
    }

    private static BufferedImage shot(Path frames, String name) throws Exception {
        // Reads the shot_<name>.png that a wshot command wrote into the frames dir.
        return ImageIO.read(frames.resolve("shot_" + name + ".png").toFile());
    }

    /** The share of pixels that differ in the right half of the window. */
    private static double changed(BufferedImage a, BufferedImage b) {
        int n = 0, w = a.getWidth();
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = w / 2; x < w; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        // Dividing by the pixel count of the right half turns the count into a share; for example,
        // 1200 differing pixels in a 320x480 half give 0.0078125.
        return n / (double) (w / 2 * a.getHeight());
    }
}
