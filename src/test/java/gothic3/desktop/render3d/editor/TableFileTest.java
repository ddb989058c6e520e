/*
 * Tests TableFile.save, which rewrites a tiles.properties file in place from parallel lists of
 * keys and shapes, and reads the result back through TileTable.load. The first test starts from a
 * hand-made file and checks the output line by line. A replaced value keeps its trailing comment,
 * an edit inside a range splits the range, and new keys for a known map go after that map's
 * section. An unknown map gets a new marked section at the end, and a removal either drops a line
 * or cuts it out of its range. A second save then shows the pieces merging back. The last test
 * saves where neither the file nor its folder exists yet.
 */
package gothic3.desktop.render3d.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gothic3.desktop.render3d.TileTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tile editor's save: the smallest change to the file, read back by the table. */
class TableFileTest {

    /** Saves "KEY=RULE" pairs, RULE "-" for a removed override. */
    private static void save(File f, String... edits) throws IOException {
        // Index i of values holds the shape for spec i, and a null value removes that key's
        // override.
        List<TileTable.Spec> specs = new ArrayList<>();
        List<TileTable.Shape> values = new ArrayList<>();
        for (String e : edits) {
            String[] kv = e.split("=");
            specs.add(TileTable.Spec.parse(kv[0]));
            values.add(kv[1].equals("-") ? null : TileTable.Shape.parse(kv[1]));
        }
        TableFile.save(f, specs, values);
    }

    @Test
    void saveReplacesSplitsInsertsAppendsRemovesAndKeepsComments(@TempDir Path dir) throws IOException {
        File f = dir.resolve("tiles.properties").toFile();
        Files.write(f.toPath(), List.of(
                "# hand table",
                "layer0.5 = slope:30   # ramp",
                "ts2.layer1.10-20 = upright",
                "",
                "# map section",
                "map7.layer1.3 = cross",
                "map7.layer1.6-8 = block",
                "map7.cell1.2.3 = hidden"));
        // Each edit in turn: layer0.5 is rewritten in place and keeps "   # ramp". Setting
        // ts2.layer1.15 splits 10-20 into 10-14 and 16-20, with 15 on its own line after them. The
        // new map7 key follows the last map7 line, and map9 gets a new section. Removing 3 drops
        // its line, and removing 7 cuts 6-8 into 6 and 8.
        save(f, "layer0.5=block", "map7.cell1.2.3=flat", "ts2.layer1.15=cross", "map7.layer1.4=flat", "map9.cell0.1.2=hidden",
                "map7.layer1.3=-", "map7.layer1.7=-");
        // "block" is written back as "block:0.5", the form the shape prints, even on the untouched
        // 6-8 pieces.
        assertEquals(List.of(
                "# hand table",
                "layer0.5 = block:0.5   # ramp",
                "ts2.layer1.10-14 = upright",
                "ts2.layer1.16-20 = upright",
                "ts2.layer1.15 = cross",
                "",
                "# map section",
                "map7.layer1.6 = block:0.5",
                "map7.layer1.8 = block:0.5",
                "map7.cell1.2.3 = flat",
                "map7.layer1.4 = flat",
                "",
                "# --- map 9 overrides (tile editor)",
                "map9.cell0.1.2 = hidden"), Files.readAllLines(f.toPath()));

        TileTable t = TileTable.load(f);
        // Read against the saved keys, the arguments are map, layer, tileset, tile, then the
        // cell's x and y. Tile 15 of tileset 2 in layer 1 is now cross.
        assertEquals("cross", t.get(0, 1, 2, 15, -1, 0, 0).toString());
        assertEquals("upright", t.get(0, 1, 2, 16, -1, 0, 0).toString());
        // With its map line gone, tile 3 gets what the table gives layer 1 when no line applies,
        // which is upright.
        assertEquals("upright", t.get(7, 1, 2, 3, -1, 0, 0).toString(), "removed: the layer default");
        assertEquals("upright", t.get(7, 1, 2, 7, -1, 0, 0).toString(), "cut out of its range");
        assertEquals("block:0.5", t.get(7, 1, 2, 8, -1, 0, 0).toString());
        // A cell override applies whatever the tile, here tile 0 at cell (1,2) of layer 0 in map
        // 9.
        assertEquals("hidden", t.get(9, 0, 0, 0, -1, 1, 2).toString());
        // Tile 5 has no line of its own, so the cell key (2,3) in layer 1 decides.
        assertEquals("flat", t.get(7, 1, 2, 5, -1, 2, 3).toString());

        // Putting 15 back to upright lets 10-14, 15 and 16-20 merge into one range again. Removing
        // the cell key drops its line. The 6 and 8 pieces stay apart because 7 is still removed.
        save(f, "ts2.layer1.15=upright", "map7.cell1.2.3=-");
        assertEquals(List.of(
                "# hand table",
                "layer0.5 = block:0.5   # ramp",
                "ts2.layer1.10-20 = upright",
                "",
                "# map section",
                "map7.layer1.6 = block:0.5",
                "map7.layer1.8 = block:0.5",
                "map7.layer1.4 = flat",
                "",
                "# --- map 9 overrides (tile editor)",
                "map9.cell0.1.2 = hidden"), Files.readAllLines(f.toPath()), "the pieces merge back; the cell goes");
    }

    @Test
    void firstSaveCreatesTheFileWithAMarkedSection(@TempDir Path dir) throws IOException {
        // The config folder does not exist in the temp dir, so the save has to create it.
        File f = dir.resolve("config/tiles.properties").toFile();
        save(f, "ts0.layer0.1=flat");
        // With no file to edit, the output is only a marked header for tileset 0 and the one line.
        assertEquals(List.of("# --- tileset 0 (tile editor)", "ts0.layer0.1 = flat"),
                Files.readAllLines(f.toPath()));
    }
}
