/*
 * Tests two static helpers of DesktopLauncher. parsePreset takes a name in any case with spaces
 * trimmed, or a WxH size with x in either case and both sides at least 64; null and anything else
 * give 640x360. autoScale takes a number, raised to at least 1, or auto, which picks the largest
 * whole scale that fits 90% of the display.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import org.junit.jupiter.api.Test;

/** The window size rules of the launcher: --view / screen.preset names and window.scale. */
class DesktopLauncherTest {

    @Test
    void presetNamesAndSizes() {
        assertArrayEquals(new int[] {240, 320}, DesktopLauncher.parsePreset(" Classic "));
        assertArrayEquals(new int[] {240, 320}, DesktopLauncher.parsePreset("original"));
        assertArrayEquals(new int[] {480, 270}, DesktopLauncher.parsePreset("NARROW"));
        assertArrayEquals(new int[] {640, 360}, DesktopLauncher.parsePreset(null));
        assertArrayEquals(new int[] {800, 600}, DesktopLauncher.parsePreset("800X600"));
        assertArrayEquals(new int[] {64, 64}, DesktopLauncher.parsePreset("64x64"));
        // Not a size: a side below 64, three parts, no x at all; all fall back to wide.
        for (String bad : new String[] {"63x600", "600x63", "1x2x3", "huge"})
            assertArrayEquals(new int[] {640, 360}, DesktopLauncher.parsePreset(bad), bad);
    }

    @Test
    void scaleIsANumberOrFitsTheDisplay() {
        assertEquals(3, DesktopLauncher.autoScale(" 3 ", 640, 360));
        assertEquals(1, DesktopLauncher.autoScale("0", 640, 360));
        assertEquals(1, DesktopLauncher.autoScale("-4", 640, 360));
        // A 100000-pixel square fits the display at no scale, and the result is still 1.
        assertEquals(1, DesktopLauncher.autoScale("auto", 100_000, 100_000), "never below 1");
        int dw = 1920, dh = 1080;
        // Reads the real display mode and falls back to 1920x1080 when there is none.
        try {
            Graphics.DisplayMode dm = Lwjgl3ApplicationConfiguration.getDisplayMode();
            dw = dm.width;
            dh = dm.height;
        } catch (Throwable noDisplay) { /* the launcher assumes 1080p then */ }
        // On 1920x1080 the limits are 1728 and 972: 240x320 gets 3, since 960 fits and 1280 does
        // not; 64x36 gets 27, landing exactly on both limits.
        for (int[] wh : new int[][] {{64, 36}, {240, 320}}) {
            int s = DesktopLauncher.autoScale("auto", wh[0], wh[1]);
            // The largest integer scale whose window stays within 90% of the display on both axes.
            assertTrue(wh[0] * s <= dw * 0.9 && wh[1] * s <= dh * 0.9, "scale " + s + " fits");
            assertTrue(wh[0] * (s + 1) > dw * 0.9 || wh[1] * (s + 1) > dh * 0.9, "scale " + s + " is the largest");
        }
    }
}
