/*
 * Tests the graphics preset table against a Config of defaults, and the LUT images on the
 * classpath. The preset test applies every ordered pair of presets and checks that current names
 * the last one applied. It then checks that high restores exactly the default properties, and that
 * a value outside the table reads as CUSTOM. The LUT test reads each strip with ImageIO and
 * compares every pixel with an identity grid.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The shipped graphics preset table and LUT strips. */
class GraphicsPresetsTest {

    /** A Config of defaults (the tests' XDG_CONFIG_HOME lies under target/). */
    private static Config fresh() {
        // Deleting the file and loading again yields a Config built from defaults only, whatever
        // an earlier test saved.
        Config.load().file.delete();
        return Config.load();
    }

    @Test
    void everyPresetReadsBackAsCurrentAndHighIsTheDefaults() {
        assertEquals(List.of(), GraphicsPresets.highVsDefaults());
        Config c = fresh();
        assertEquals("high", GraphicsPresets.current(c));
        Map<Object, Object> defaults = new HashMap<>(c.props);
        for (String from : GraphicsPresets.NAMES)
            for (String to : GraphicsPresets.NAMES) {
                // Applying from first makes each check start from another preset's values, so
                // current must not rely on keys left over from an earlier preset.
                GraphicsPresets.apply(from, c::set);
                GraphicsPresets.apply(to, c::set);
                assertEquals(to, GraphicsPresets.current(c), from + " -> " + to);
            }
        GraphicsPresets.apply("high", c::set);
        // The map is compared after high is applied last, so high must write back every default it
        // changed.
        assertEquals(defaults, new HashMap<>(c.props));
        c.set("render3d.shadows", "none-of-the-columns");
        assertEquals(GraphicsPresets.CUSTOM, GraphicsPresets.current(c));
    }

    /** Lut.load makes a Texture, which needs GL, so the strips are read with ImageIO. */
    @Test
    void lutsAre256x16StripsCloseToIdentity() throws Exception {
        for (String name : new String[] {"warm", "cool", "film"}) {
            BufferedImage im = ImageIO.read(getClass().getResource("/post/luts/" + name + ".png"));
            assertEquals("256x16", im.getWidth() + "x" + im.getHeight(), name);
            long dr = 0, db = 0;
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 256; x++) {
                    // An identity strip is sixteen 16x16 tiles: red steps 17 per column inside a
                    // tile, green 17 per row, blue 17 per tile, so 15*17 = 255 at the top. For
                    // example, x=35, y=2 expects r=51, g=34, b=34.
                    int p = im.getRGB(x, y), r = (p >> 16 & 255) - 17 * (x % 16);
                    int g = (p >> 8 & 255) - 17 * y, b = (p & 255) - 17 * (x / 16);
                    assertTrue(Math.max(Math.abs(r), Math.max(Math.abs(g), Math.abs(b))) <= 40, name + " at " + x + "," + y);
                    // The signed differences are summed for red and blue only, because the warm
                    // and cool checks below look at the direction of the shift.
                    dr += r;
                    db += b;
                }
            if (name.equals("warm")) assertTrue(dr > 0 && db < 0, "warm: red up, blue down");
            if (name.equals("cool")) assertTrue(dr < 0 && db > 0, "cool: red down, blue up");
            if (name.equals("film")) assertNotEquals(0, im.getRGB(0, 0) & 0xFFFFFF, "film: lifted black");
        }
    }
}
