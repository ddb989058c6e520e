/*
 * Checks the post-processing presets that PostSettings writes into Config. Subtle is the default,
 * and applying it changes no value. Off makes every 3D effect inactive. Custom only renames the
 * preset and keeps whatever sliders are set.
 */
package gothic3.desktop.render3d.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import gothic3.desktop.Config;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The post chain presets written into the settings. */
class PostSettingsTest {

    private static Config fresh() {
        // Deleting the file Config.load points at makes the second load start from the built-in
        // defaults only.
        Config.load().file.delete();
        return Config.load();
    }

    @Test
    void subtleIsTheDefaultChainOffIsNeutralAndCustomKeepsTheSliders() {
        Config c = fresh();
        assertEquals("subtle", c.get("post.preset"));
        // This snapshot is taken before the preset is applied, so any key the subtle preset writes
        // must already hold that value by default.
        Map<Object, Object> defaults = new HashMap<>(c.props);
        PostSettings.applyPreset(c, "subtle");
        assertEquals(defaults, new HashMap<>(c.props), "the default preset's row is the default values");

        PostSettings.applyPreset(c, "off");
        assertFalse(PostSettings.read(c).any3d());
        assertEquals("false", c.get("post.dof"));
        // Applied right after off, custom keeps the off values, which the next line checks are
        // still neutral.
        PostSettings.applyPreset(c, "custom");
        assertEquals("custom", c.get("post.preset"));
        assertFalse(PostSettings.read(c).any3d(), "custom keeps the off sliders, and they are neutral");
    }
}
