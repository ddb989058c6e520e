/*
 * Loads the render3d tables in the DIR folder through their own readers (TileTable, IceLayer,
 * SnowSparkle, Atmosphere, PropRules, LightSources) with System.err captured. Lookups then check
 * that entries of each table take effect. The column helper builds a two-cell snapshot so that
 * each reader sees a given map and pair of tilesets. After System.err is restored, the captured
 * log must name the tables read, report the lamp tiles twice, and contain no bad, unknown or
 * unreadable line.
 */
package gothic3.desktop.render3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.desktop.render3d.TileTable.Kind;
import gothic3.desktop.render3d.atmo.Atmosphere;
import gothic3.desktop.render3d.props.LightSources;
import gothic3.desktop.render3d.props.PropRules;
import gothic3.platform.scene3d.MapSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The render3d tables shipped for the stand-in (game/src/main/resources/render3d/, read relative to the
 * working folder) load through each reader's own code without a bad line, and their entries take effect.
 */
class ShippedTablesTest {

    /**
     * A relative path, so the test must run from the folder that holds game/.
     */
    static final String DIR = "game/src/main/resources/render3d/";

    /** A 1x2 snapshot: one layer-1 column (bottom tile, top tile) on tileset ts1 of map mapId. */
    static MapSnapshot column(int mapId, int ts0, int ts1, int bottom, int top) {
        int[] cells = {0x7000 | (top | 0x7000) << 16, 0x8000 | (bottom | 0x1000) << 16};
        return new MapSnapshot(1, 1, 2, 16, 16, cells, null, null, 1, 1, 1, 1, ts0, ts1, mapId);
    }

    @Test
    void tablesLoadWithoutABadLineAndTakeEffect() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Readers report problems on System.err, so capturing it is how a bad line is detected.
        System.setErr(new PrintStream(log, true));
        try {
            File tiles = new File(DIR + "tiles.properties");
            TileTable t = TileTable.load(tiles);
            assertEquals(tiles.getPath(), t.source());
            assertEquals(Kind.SLOPE, t.get(1, 2, 5, 2).kind, "roof slope");
            assertEquals(Kind.CROSS, t.get(1, 2, 11, 0).kind, "bush");
            assertEquals(Kind.HIDDEN, t.get(1, 6, 5, 0).kind, "black wall top");
            new IceLayer().loadTable(tiles);
            SnowSparkle.loadTable(tiles);

            Atmosphere a = new Atmosphere();
            a.reloadTable();
            String[] weather = {"dust", "dust", "snow"};
            for (int map = 1; map <= 3; map++) {
                // Map 2 uses tilesets 5 and 6 and the flag true; maps 1 and 3 use tilesets 1 and
                // 2.
                a.setMap(column(map, map == 2 ? 5 : 1, map == 2 ? 6 : 2, 0, 1), map == 2);
                assertEquals(weather[map - 1], a.weather(), "map " + map);
            }

            PropRules p = PropRules.load();
            assertEquals(DIR + "props.properties", p.source());
            assertTrue(p.lookup("s0.0", 32, 0, 16, 24).light, "NPC B's torch");

            LightSources l = new LightSources();
            assertEquals(DIR + "lights.properties", l.source());
            // Both env calls must each log the lamp-tiles line checked below.
            l.env(column(1, 1, 2, 7, 10), false, 0, List.of(), false);   // lamp post, lamp top
            l.env(column(2, 5, 6, 0, 3), true, 0, List.of(), false);     // wall lower, torch
        } finally {
            System.setErr(err);
        }
        String out = log.toString();
        assertTrue(out.contains("atmosphere table: " + DIR + "atmosphere.properties"), out);
        // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: exactly two.
        assertEquals(2, out.split("extra lights: 1 lamp tiles", -1).length - 1, out);
        // (?s) lets . match line breaks, so a bad word on any line of the log fails the test.
        assertFalse(out.matches("(?s).*(bad|unknown|not readable).*"), out);
    }
}
