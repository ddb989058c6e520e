/*
 * Runs the program through ProgramRun with JVM options and a script that enters the 3D view, opens
 * the tile editor, reshapes one cell, undoes and redoes, saves with ctrl+s, and then reloads the
 * table with F6. The checks read the process output for the reloaded shape, the exact text in the
 * temporary table file, and whether a table file appeared under the config home. They also count
 * how many pixels differ between screenshots taken before and after the edit. A last screenshot of
 * the palette must have few pure black pixels.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tile editor: F7 over the 3D view, a picked cell reshaped at map scope with undo and redo, Ctrl+S into the table file. */
class TileEditorRunTest {

    @Test
    void editedShapeRebuildsThe3DViewAndCtrlSWritesTheTable(@TempDir Path home) throws Exception {
        // The table the program finds relative to its working folder; a temporary one, never the repository's.
        Path work = home.resolve("work"), table = work.resolve("game/src/main/resources/render3d/tiles.properties");
        // The table sits under the working folder, so the program both reads this copy and saves
        // into it.
        Files.createDirectories(table.getParent());
        Files.writeString(table, "# the stand-in's table\nts5.layer0.200 = flat\n");
        File frames = home.resolve("frames").toFile();
        // Of the edits, two are undone with ctrl+z and one is redone with ctrl+y before ctrl+s;
        // the shape that lands in the file is checked below to be block:0.5.
        ProgramRun r = ProgramRun.run(home, work, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame()),
                "--no-audio", "--scale", "1", "--frames-dir", frames.toString(), "--script", ProgramRun.script(home,
                        "opt set post.preset off", "waitticks 10", "tap FIRE", "waitticks 10", "opt key F5",
                        "wait 1000", "wshot before", "opt key F7", "wait 1000", "ed cell 0 15 14", "wait 1000",
                        "ed click", "ed key m", "ed key 6", "ed key plus", "ed key ctrl+z", "ed key ctrl+z",
                        "ed key ctrl+y", "wait 1000", "ed key ctrl+s", "opt key F7", "wait 1000", "wshot after",
                        "opt key F6", "opt key F7", "wait 1000", "ed info", "ed key p", "wshot palette", "exit"));
        assertEquals(0, r.exit, r.out);
        // After F6 the shape comes back from the saved file.
        assertTrue(r.out.contains("sel=L0 tile 0 cell(15,14) depth -1 shape block:0.5 from map1.layer0.0 [MAP_TILE]"), r.out);
        // Saving keeps the existing lines as they were and appends a map-scoped section, so the
        // earlier ts5 rule survives unchanged.
        assertEquals("# the stand-in's table\nts5.layer0.200 = flat\n\n# --- map 1 overrides (tile editor)\n"
                + "map1.layer0.0 = block:0.5\n", Files.readString(table));
        // The save goes to the table that was read, and no copy appears under the config home.
        assertFalse(Files.exists(home.resolve("config/gothic3-pc/tiles.properties")));
        BufferedImage before = ImageIO.read(new File(frames, "shot_before.png"));
        BufferedImage after = ImageIO.read(new File(frames, "shot_after.png"));
        int changed = 0;
        for (int y = 0; y < before.getHeight(); y++)
            for (int x = 0; x < before.getWidth(); x++) if (before.getRGB(x, y) != after.getRGB(x, y)) changed++;
        // Integer division sets the threshold at a tenth of all pixels; for a 100x100 shot, more
        // than 1000 pixels must differ.
        assertTrue(changed > before.getWidth() * before.getHeight() / 10, "the 3D view did not rebuild: " + changed);
        // Tiles unused on the map are dimmed by a translucent cover in the palette, not blacked out.
        BufferedImage palette = ImageIO.read(new File(frames, "shot_palette.png"));
        int black = 0;
        for (int y = 0; y < palette.getHeight(); y++)
            for (int x = 0; x < palette.getWidth(); x++) if ((palette.getRGB(x, y) & 0xFFFFFF) == 0) black++;
        assertTrue(black < 500, "the palette's covers were drawn opaque: " + black + " black pixels");
    }
}
