/*
 * Builds an OptionsMenu with a freshly deleted Config, a real InputHandler and WindowControl, and
 * a Gdx.graphics proxy in place of a window. The first test drives change for post and quality
 * settings, then checks the in-memory values, the saved config after a tick, and the tune file
 * after flush. The other two call assign on a binding slot; when another action holds the key,
 * assign returns a Conflict and changes nothing until resolveSwap, which rewrites both actions and
 * updates the handler's key lookup.
 */
package gothic3.desktop.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input.Keys;

import gothic3.desktop.Config;
import gothic3.desktop.G3App;
import gothic3.desktop.GraphicsPresets;
import gothic3.desktop.InputHandler;
import gothic3.desktop.InputState;
import gothic3.desktop.MidpKey;
import gothic3.desktop.render3d.post.PostSettings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The options menu's writes and its key rebinding. The menu is built with the real app, input
 * handler and window control and no window: the one thing it asks libGDX while being built is
 * whether the window is fullscreen, answered "no" by an otherwise empty Gdx.graphics.
 */
class OptionsMenuTest {

    @BeforeAll
    static void noWindow() {
        // Only boolean calls get an answer (false); every other call returns null, and a method
        // returning any other primitive would throw when the null is unboxed.
        Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(),
                new Class<?>[] {Graphics.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
    }

    @AfterAll
    static void restore() {
        // Cleared so later tests do not see the proxy.
        Gdx.graphics = null;
    }

    private Config cfg;
    private InputHandler input;

    private OptionsMenu menu(File tune) {
        // Deleting the saved file makes every menu start from defaults.
        Config.load().file.delete();
        cfg = Config.load();
        input = new InputHandler(cfg, new InputState(), () -> {});
        return new OptionsMenu(cfg, new G3App(null), input, new WindowControl(640, 360, 1, false, false),
                tune, () -> {}, () -> {});
    }

    /**
     * Returns the first binding item for that action and device, searching tab by tab; if none
     * matches, throws an AssertionError naming the action.
     */
    private static Item.Bind bind(OptionsMenu m, String midp, boolean pad) {
        for (OptionsMenu.Tab t : m.tabs)
            for (Item i : t.items)
                if (i instanceof Item.Bind b && b.midp.equals(midp) && b.pad == pad) return b;
        throw new AssertionError(midp);
    }

    @Test
    void changeStoresSavesAndDrivesThePostPreset(@TempDir Path dir) throws Exception {
        File tune = dir.resolve("tune.properties").toFile();
        OptionsMenu m = menu(tune);
        // A copy of the defaults, compared at the end of the test.
        Map<Object, Object> defaults = new HashMap<>(cfg.props);

        m.change("post.preset", "off");
        assertEquals("false", cfg.get("post.dof"));
        m.change("post.vignette", "0.5");
        assertEquals("custom", cfg.get("post.preset"), "a touched slider makes the preset custom");
        // Picking custom again keeps the slider value that was set.
        m.change("post.preset", "custom");
        assertEquals("0.5", cfg.get("post.vignette"));
        // The save is checked only after a 600 ms wait and one tick, then by loading the file
        // back.
        Thread.sleep(600);
        m.tick();
        Config saved = Config.load();
        assertEquals("0.5", saved.get("post.vignette"));
        assertEquals("false", saved.get("post.dof"));

        m.change("gfx.quality", "low");
        assertEquals("low", GraphicsPresets.current(cfg));
        // post.preset is written after the other quality settings, so it ends as off and is not
        // turned into custom by them.
        assertEquals("off", cfg.get("post.preset"), "the quality dial writes post.preset last");
        assertFalse(PostSettings.read(cfg).any3d());
        // flush is called before the tune file is read, so the 3D settings are written to it.
        m.flush();
        Properties live = new Properties();
        try (FileReader r = new FileReader(tune)) { live.load(r); }
        assertEquals("off", live.getProperty("render3d.shadows"), "3D settings reach the live tune file");

        m.change("gfx.quality", "high");
        // Setting High through the menu restores every default value, the post settings included.
        assertEquals(defaults, new HashMap<>(cfg.props), "High through the menu is the defaults again");
    }

    @Test
    void bindingAKeyHeldByAnotherActionAsksThenSwaps() {
        OptionsMenu m = menu(null);
        Item.Bind fire = bind(m, "FIRE", false);
        // Slot 0 of the keyboard binding for FIRE.
        OptionsMenu.Conflict c = m.assign(fire, 0, "q");
        assertNotNull(c, "Q belongs to SOFT_LEFT");
        assertEquals("ENTER, SPACE, NUMPAD_ENTER", cfg.get("key.FIRE"), "nothing changes before the answer");
        m.resolveSwap(c);
        // The swap puts q in FIRE's slot 0 and gives ENTER, the key it held, to SOFT_LEFT in q's
        // place.
        assertEquals("q, SPACE, NUMPAD_ENTER", cfg.get("key.FIRE"));
        assertEquals("ENTER, F1", cfg.get("key.SOFT_LEFT"));
        assertEquals(MidpKey.BY_NAME.get("FIRE"), input.midpFor(Keys.Q));
        assertEquals(MidpKey.BY_NAME.get("SOFT_LEFT"), input.midpFor(Keys.ENTER));
        // Keys are compared ignoring case: Q matches the q already in the slot, so there is no
        // conflict.
        assertNull(m.assign(fire, 0, "Q"), "the key already in the slot");
    }

    @Test
    void aKeyTakenIntoAnEmptySlotMovesAndDevicesDoNotCollide() {
        OptionsMenu m = menu(null);
        // Slot 1 of the pad binding is empty before the assign.
        OptionsMenu.Conflict c = m.assign(bind(m, "FIRE", true), 1, "x");
        assertNotNull(c, "pad X belongs to SOFT_LEFT");
        m.resolveSwap(c);
        assertEquals("A, x", cfg.get("pad.FIRE"));
        // Moving into an empty slot leaves SOFT_LEFT with only its other pad key.
        assertEquals("START", cfg.get("pad.SOFT_LEFT"));

        // Keyboard and pad bindings are checked apart, so pad Y does not conflict; the key is
        // added in slot 3 and the handler maps keyboard Y to FIRE.
        assertNull(m.assign(bind(m, "FIRE", false), 3, "Y"), "pad Y is no keyboard key");
        assertEquals("ENTER, SPACE, NUMPAD_ENTER, Y", cfg.get("key.FIRE"));
        assertEquals(MidpKey.BY_NAME.get("FIRE"), input.midpFor(Keys.Y));
    }
}
