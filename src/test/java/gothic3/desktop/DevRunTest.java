package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dev run: the stand-in game jar given as the game classpath runs at once, without the setup screen. */
class DevRunTest {

    @Test
    void scriptedKeyChangesThePublishedFrames(@TempDir Path home) throws Exception {
        File frames = home.resolve("frames").toFile();
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.STANDIN),
                "--midlet", "Midlet", "--no-audio", "--scale", "1", "--frames-dir", frames.toString(),
                "--script", ProgramRun.script(home, "wait 2000", "shot before", "tap FIRE", "wait 800",
                        "shot after", "exit"));
        assertEquals(0, r.exit, r.out);
        assertFalse(r.out.contains("setup]"), r.out);
        BufferedImage before = ImageIO.read(new File(frames, "shot_before.png"));
        BufferedImage after = ImageIO.read(new File(frames, "shot_after.png"));
        // The loop takes its bounds from before alone and assumes after has the same size; both
        // come from shot in the same run.
        int changed = 0;
        for (int y = 0; y < before.getHeight(); y++)
            for (int x = 0; x < before.getWidth(); x++)
                if (before.getRGB(x, y) != after.getRGB(x, y)) changed++;
        // Over 1000 differing RGB values means the FIRE tap changed a visible part of the frame,
        // not just a handful of pixels.
        assertTrue(changed > 1000, "the frame after FIRE differs in " + changed + " pixels");
    }
}
