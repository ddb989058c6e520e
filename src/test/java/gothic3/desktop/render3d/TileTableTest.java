/*
 * Tests which TileTable rule wins for a tile and which files a table is read from and saved to.
 * Each case writes a properties file into a temp folder and loads it. The at helper asks both get
 * and resolve and asserts that they agree, so every expected value checks the two lookups
 * together. The last test also writes the user-level table file and deletes it in finally.
 */
package gothic3.desktop.render3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which tile table rule wins, and which files a table is read from. */
class TileTableTest {

    private static TileTable table(Path dir, String name, String... lines) throws IOException {
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), List.of(lines));
        return TileTable.load(f);
    }

    /** get() and the editor's resolve() must pick the same rule; returns the rule's value. */
    private static String at(TileTable t, int map, int layer, int ts, int tile, int depth, int x, int y) {
        String got = t.get(map, layer, ts, tile, depth, x, y).toString();
        // resolve must pick the same rule as get; a mismatch fails here rather than in the calling
        // assertion.
        assertEquals(got, t.resolve(map, layer, ts, tile, depth, x, y).shape.toString(), "resolve vs get");
        return got;
    }

    @Test
    void cellThenMapTileThenDepthThenTilesetThenLayerDefault(@TempDir Path dir) throws IOException {
        TileTable t = table(dir, "tiles.properties",
                "default.layer1 = block:0.25",
                "layer1.5 = cross",
                "ts2.layer1.5 = flat",
                "layer1.5.d2 = steps",
                "ts2.layer1.5.d1 = deck",
                "map7.layer1.5 = slope:30",
                "map7.layer1.5.d1 = stairs",
                "map7.cell1.3.4 = hidden");
        // A cell rule for map 7 at (3,4) beats every other rule.
        assertEquals("hidden", at(t, 7, 1, 2, 5, 1, 3, 4));
        // Default parameters show in the result: stairs reads back as stairs:4:0.75.
        assertEquals("stairs:4:0.75", at(t, 7, 1, 2, 5, 1, 0, 0));
        assertEquals("slope:30", at(t, 7, 1, 2, 5, 0, 0, 0), "depth-free map tile at another depth");
        // On map 8, the map-7 rules do not apply; the depth-1 tileset rule gives deck.
        assertEquals("deck:0.75", at(t, 8, 1, 2, 5, 1, 0, 0), "map rules stay on their map");
        assertEquals("steps:4", at(t, 8, 1, 2, 5, 2, 0, 0), "a depth key beats a depth-free tileset key");
        assertEquals("flat", at(t, 8, 1, 2, 5, 0, 0, 0));
        // Tileset 3 has no tileset rule, so the layer rule without a tileset gives cross.
        assertEquals("cross", at(t, 8, 1, 3, 5, 0, 0, 0));
        assertEquals("block:0.25", at(t, 8, 1, 3, 6, 0, 0, 0), "the table's layer default");
        // Layer 0 has no rule in the file, so the built-in default floor applies.
        assertEquals("floor", at(t, 8, 0, 3, 5, 0, 0, 0), "the built-in layer default");
        TileTable.Resolved r = t.resolve(7, 1, 2, 5, 0, 0, 0);
        assertEquals(TileTable.Level.MAP_TILE, r.level);
        assertEquals("map7.layer1.5", r.source);
        r = t.resolve(8, 1, 2, 5, 2, 0, 0);
        assertEquals(TileTable.Level.TABLE, r.level);
        // A table rule's source names its key and, in brackets, the file it came from.
        assertEquals("layer1.5.d2 [tiles.properties]", r.source);
    }

    @Test
    void rangesLaterLinesVoidTilesAndBadLines(@TempDir Path dir) throws IOException {
        TileTable t = table(dir, "tiles.properties",
                "layer0.10-20 = slope:30   # ramp",
                "layer0.15 = block",
                "layer0.12 = nonsense",
                "layer0.13 = upright",
                "void = 3",
                "ts2.void = 9");
        assertEquals("slope:30", at(t, 0, 0, 1, 10, -1, 0, 0));
        assertEquals("slope:30", at(t, 0, 0, 1, 20, -1, 0, 0));
        // The nonsense value is not stored, so tile 12 keeps the range rule.
        assertEquals("slope:30", at(t, 0, 0, 1, 12, -1, 0, 0), "a bad line changes nothing");
        assertEquals("block:0.5", at(t, 0, 0, 1, 15, -1, 0, 0), "a later line wins in the range");
        assertEquals("upright", at(t, 0, 0, 1, 13, -1, 0, 0), "lines after a bad one still load");
        // Tile 21 is outside the 10-20 range, so it falls back to the built-in floor.
        assertEquals("floor", at(t, 0, 0, 1, 21, -1, 0, 0));
        assertEquals(9, t.voidTile(2));
        // A tileset-specific void rule beats the general one; tileset 1 has none, so it gets 3.
        assertEquals(3, t.voidTile(1));
    }

    @Test
    void handFileBeatsItsAutoTableAndTheUserFileIsReadAndSavedTo(@TempDir Path dir) throws IOException {
        Files.write(dir.resolve("tiles-auto.properties"), List.of("layer0.1 = slope:30", "layer0.2 = block"));
        TileTable t = table(dir, "hand.properties", "layer0.1 = flat");
        // The hand file's own rule beats the one in tiles-auto.properties for the same key.
        assertEquals("flat", at(t, 0, 0, 0, 1, -1, 0, 0));
        // tiles-auto.properties in the same folder supplies rules the hand file lacks.
        assertEquals("block:0.5", at(t, 0, 0, 0, 2, -1, 0, 0));
        assertEquals(dir.resolve("hand.properties").toFile(), t.saveTarget());

        File user = TileTable.userFile();
        user.getParentFile().mkdirs();
        Files.write(user.toPath(), List.of("layer1.4 = hidden"));
        try {
            // The named file is missing, so the rules come from the user file, and saves go there
            // too.
            TileTable u = TileTable.load(new File(dir.toFile(), "missing.properties"));
            assertEquals("hidden", at(u, 0, 1, 0, 4, -1, 0, 0));
            assertEquals(user, u.saveTarget());
        } finally {
            // Deleted in finally so the user file does not reach other tests.
            user.delete();
        }
    }
}
