/*
 * Builds a fixed list of settings tabs once at construction, each item tied to a Config key, then
 * records every item's starting text so restart-tagged edits can be reported later. Edits pass
 * through change(), which writes the value into Config, runs the live side effect for known keys
 * and schedules a save half a second later. tick() must be called regularly: it writes render3d.*
 * values to the tune file and performs the delayed save. Key and pad bindings live in Config as
 * comma-separated lists; assign() reports an input already used elsewhere as a Conflict that
 * resolveSwap() completes, and flush() writes anything pending at once.
 */
package gothic3.desktop.options;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import gothic3.desktop.Config;
import gothic3.desktop.G3App;
import gothic3.desktop.GraphicsPresets;
import gothic3.desktop.InputHandler;
import gothic3.desktop.MidpKey;
import gothic3.desktop.byo.GameProvider;
import gothic3.desktop.render3d.post.PostSettings;
import gothic3.platform.RenderConfig;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.microedition.media.impl.PlayerFactory;

/**
 * The in-game options menu: a tabbed settings editor that writes straight to
 * {@link Config}. The menu only works with labels, keys and string values.
 *
 * <p>Some writes are applied live (volume, window scale, 3D tuning via the
 * tune file, ...); others are saved and listed as needing a restart.
 */
public final class OptionsMenu {

    // === Model =============================================================

    static final class Tab {
        /**
         * Shown as the tab title; qualityItem also compares it with "3D" to decide whether to add
         * a header.
         */
        final String name;
        /**
         * Items are kept in the order the builder adds them.
         */
        final List<Item> items = new ArrayList<>();
        Tab(String name) { this.name = name; }

        /**
         * resetTab uses this to reload input bindings only for tabs that actually hold bindings.
         */
        boolean hasBinds() {
            for (Item i : items) if (i instanceof Item.Bind) return true;
            return false;
        }
    }

    /** Result of an assignment that collided with another action. */
    static final class Conflict {
        /**
         * target is the binding being edited and other the binding that already holds the input;
         * other may be target itself when the input sits in another of its slots.
         */
        Item.Bind target; Item.Bind other;
        /**
         * slot and otherSlot are list indexes. name is the new input. old is what target's slot
         * held before, or null if the slot was empty; resolveSwap uses it to choose between swap
         * and move.
         */
        int slot, otherSlot; String name; String old;
    }

    // === State =============================================================

    final List<Tab> tabs = new ArrayList<>();

    /**
     * The one store that change(), resetTab and the binding methods edit in place.
     */
    final Config cfg;
    private final G3App app;
    private final InputHandler input;
    private final WindowControl win;
    /**
     * May be null, in which case apply3d skips the file and only saves Config and applies the
     * settings.
     */
    private final File tuneFile;
    /**
     * Last modification time stamped on tuneFile; apply3d only ever moves it forward.
     */
    private long tuneTime;
    private final Runnable close;
    private final Runnable quit;

    /**
     * Set by change() for render3d.* keys other than the occFade ones; cleared by apply3d.
     */
    private boolean dirty3d;
    /**
     * Reset to 0 by change() so that 'now - last3dApply >= 120' in tick() holds on the very next
     * tick.
     */
    private long last3dApply;
    /**
     * 0 means no save is pending; otherwise the wall-clock millisecond at which tick() saves.
     */
    private long saveAt;

    /** Transient status line shown for a few seconds. */
    String toast = "";
    /**
     * Set by toast() to 3.5 s after the message was posted.
     */
    long toastUntil;

    // === Construction ======================================================

    public OptionsMenu(Config cfg, G3App app, InputHandler input, WindowControl win,
                       File tuneFile, Runnable close, Runnable quit) {
        this.cfg = cfg;
        this.app = app;
        this.input = input;
        this.win = win;
        this.tuneFile = tuneFile;
        this.close = close;
        this.quit = quit;
        // Items must exist before their start text can be captured below.
        build();
        // Boolean.getBoolean reads the JVM system property, so this only runs when started with
        // -Dg3.debug=true.
        if (Boolean.getBoolean("g3.debug")) {
            for (String diff : GraphicsPresets.highVsDefaults()) {
                System.err.println("[presets] High column differs from the default: " + diff);
            }
        }
        // This snapshot is the baseline that restartNotes() compares against, so it reflects the
        // values at the moment the menu was opened.
        for (Tab t : tabs) for (Item i : t.items) i.startText = i.text();
    }

    // === Builder ===========================================================

    private Item.Setting set(Tab t, String label, String key) {
        // Appends the item to the tab and returns it, so the builder calls can chain further
        // settings onto it.
        Item.Setting s = new Item.Setting(this, label, key);
        t.items.add(s);
        return s;
    }

    /**
     * Varargs shorthand so value and label arrays can be written inline.
     */
    private static String[] a(String... s) { return s; }

    /**
     * The Display, 3D, Atmosphere, Keyboard, Gamepad and Audio tabs each end with a reset action
     * for that tab; the Game tab has none. The Game tab's startup item stores "false" under the
     * label "Yes", because the key records whether the first run is done.
     */
    private void build() {
        Tab d = new Tab("Display");
        set(d, "Screen preset", "screen.preset")
                .choice(a("wide", "tight", "classic"),
                        a("Wide 640x360", "Tight 480x270", "Classic 240x320"))
                .restart()
                .hint("Logical resolution of the game picture.");
        set(d, "Window scale", "window.scale")
                .choice(a("auto", "1", "2", "3", "4", "5", "6"),
                        a("Auto", "1x", "2x", "3x", "4x", "5x", "6x"))
                .hint("Window size = logical size x scale (applies when windowed).");
        set(d, "Fullscreen", "window.fullscreen")
                .toggle().live(() -> String.valueOf(win.isFullscreen()))
                .hint("Same as F11 / Alt+Enter.");
        set(d, "VSync", "window.vsync").toggle();
        set(d, "Render mode", "render.mode")
                .choice(a("interpolated", "classic"),
                        a("Interpolated (smooth)", "Classic (10 fps)"))
                .restart().hint("Interpolated keeps the 10 Hz logic but draws at display rate.");
        set(d, "Max FPS", "render.maxFps")
                .choice(a("0", "60", "120", "144", "165", "240", "1000"),
                        a("Display rate", "60", "120", "144", "165", "240", "Unlimited"))
                .hint("Display rate = one frame per vsync.");
        set(d, "Fast forward speed", "game.fastForwardSpeed")
                .choice(a("2", "3", "4", "5", "6", "7", "8"),
                        a("2x", "3x", "4x", "5x", "6x", "7x", "8x"))
                .hint("Logic speed while fast forward is on (F8 / right stick click toggles).");
        set(d, "FPS overlay", "debug.overlay")
                .toggle().live(() -> String.valueOf(app.overlayVisible()))
                .hint("Same as F3.");
        // Added after all settings so it is the tab's last entry.
        d.items.add(reset(d));
        tabs.add(d);

        Tab r = new Tab("3D");
        // Puts the shared quality dial first; for this tab qualityItem also adds the "Camera and
        // lighting" header.
        qualityItem(r);
        set(r, "View", "render.view")
                .choice(a("2d", "3d"), a("2D (original)", "3D diorama"))
                .live(() -> RenderConfig.view3d() ? "3d" : "2d")
                .hint("Same as F5.");
        set(r, "Camera pitch", "render3d.pitch").slider(8, 88, 1)
                .hint("Degrees above the horizon (PageUp / PageDown in game).");
        set(r, "Camera distance", "render3d.distance").slider(4, 60, 1)
                .hint("Tiles from the camera to the look-at point (- / = in game).");
        set(r, "Field of view", "render3d.fov").slider(10, 90, 1)
                .hint("Vertical degrees ([ / ] in game).");
        set(r, "Focus offset", "render3d.focusOffset").slider(-4, 8, 0.5)
                .hint("Tiles the player sits below the screen centre.");
        set(r, "Lighting", "render3d.lighting").toggle()
                .hint("Sun + ambient light with per-face shading.");
        set(r, "Shadows", "render3d.shadows")
                .choice(a("off", "low", "high"), a("Off", "Low", "High"));
        set(r, "Sun azimuth", "render3d.sun.azimuth").slider(0, 355, 5)
                .hint("Compass direction of the sun: 0 north, 90 east, 180 south.");
        set(r, "Sun elevation", "render3d.sun.elevation").slider(5, 85, 1);
        set(r, "Sun strength", "render3d.sun.strength").slider(0, 1.5, 0.02);
        set(r, "Ambient light", "render3d.ambient").slider(0, 1.5, 0.02);
        set(r, "Map surround", "render3d.surround").toggle()
                .hint("Mirrored edge tiles fading out around the map.");
        set(r, "Fog", "render3d.fog").toggle();
        set(r, "See hero behind objects", "render3d.occFade").toggle()
                .hint("Trees, walls and roofs in front of the hero dither out around him (3D view).");
        set(r, "Occluder opacity", "render3d.occFade.min").slider(0, 0.9, 0.02)
                .hint("Opacity left on faded objects: low = see-through, high = faint ghost.");
        set(r, "Houses and walls", "render3d.structures").toggle()
                .hint("Merged 3D houses, roofs and walls instead of per-tile pieces.");
        r.items.add(reset(r));
        tabs.add(r);

        Tab at = new Tab("Atmosphere");
        qualityItem(at);
        set(at, "Atmosphere effects", "atmo.enabled").toggle()
                .hint("Master switch for everything on this tab (3D view only).");
        at.items.add(new Item.Header("Weather and fire"));
        set(at, "Snow", "atmo.snow").toggle()
                .hint("Falling snow on snowy maps (map / tileset table: render3d/atmosphere.properties).");
        set(at, "Snow amount", "atmo.snow.density").slider(0, 2, 0.1);
        set(at, "Snow flake size", "atmo.snow.size").slider(0.4, 2.5, 0.1);
        set(at, "Wind", "atmo.snow.wind").slider(0, 3, 0.1)
                .hint("Drift of snow, embers and smoke.");
        set(at, "Snowfall", "atmo.snow.weather").choice(a("steady", "varying"),
                a("Steady", "Changing"))
                .hint("Changing: spells of no, light, normal and heavy snow with gusts of wind.");
        set(at, "Plant sway", "atmo.sway").toggle()
                .hint("Trees, bushes and reeds bend in the wind (the same wind as the snow).");
        set(at, "Sway strength", "atmo.sway.strength").slider(0, 2.5, 0.1);
        set(at, "Embers", "atmo.embers").toggle()
                .hint("Glowing sparks rising from fires and torches.");
        set(at, "Ember amount", "atmo.embers.density").slider(0, 1, 0.1);
        set(at, "Ember size", "atmo.embers.size").slider(0.4, 2.5, 0.1);
        set(at, "Smoke", "atmo.smoke").toggle()
                .hint("Faint smoke wisps over fires.");
        set(at, "Dust motes", "atmo.dust").toggle()
                .hint("Floating dust in interiors, brightest in lit areas.");
        set(at, "Dust amount", "atmo.dust.density").slider(0, 2, 0.1);
        at.items.add(new Item.Header("Light"));
        set(at, "Light shafts", "atmo.shafts").toggle()
                .hint("Soft beams through windows (interiors) and from the sun (outdoors).");
        set(at, "Shaft strength", "atmo.shafts.strength").slider(0, 2, 0.05);
        set(at, "Rim light", "atmo.rim").toggle()
                .hint("Thin bright edge on the shaded side of characters.");
        set(at, "Rim strength", "atmo.rim.strength").slider(0, 1.5, 0.05);
        set(at, "Contact shading", "atmo.ao").toggle()
                .hint("Baked soft darkening where walls meet the floor, in corners and around raised ground.");
        set(at, "Contact strength", "atmo.ao.strength").slider(0, 1.5, 0.05);
        set(at, "Contact radius", "atmo.ao.radius").slider(0.3, 2, 0.1)
                .hint("Tiles.");
        set(at, "Relief lighting", "atmo.normals").toggle()
                .hint("Bumps from the pixel art catch sun and torchlight (bricks, wood, armour).");
        set(at, "Relief strength", "atmo.normals.strength").slider(0, 2, 0.05);
        set(at, "Snow sparkle", "atmo.snowSparkle").toggle()
                .hint("Tiny crisp glints on sunlit snow (and near fires) that twinkle as the view and light change.");
        set(at, "Sparkle strength", "atmo.snowSparkle.strength").slider(0, 2, 0.05);
        set(at, "Snow sheen", "atmo.snowSheen").toggle()
                .hint("Soft glossy sheen of snow towards the sun, cool at grazing angles.");
        set(at, "Sheen strength", "atmo.snowSheen.strength").slider(0, 2, 0.05);
        set(at, "Reflective ice", "atmo.ice").toggle()
                .hint("Frozen lakes and sea mirror characters, trees and buildings, with a sky sheen and moving glints.");
        set(at, "Ice reflection strength", "atmo.ice.strength").slider(0, 2, 0.05);
        set(at, "Soft shadows", "atmo.softShadows").toggle()
                .hint("Wide rotated shadow filter instead of the 3x3 one (needs shadows on, 3D tab).");
        set(at, "Shadow softness", "atmo.shadow.softness").slider(0.5, 8, 0.1)
                .hint("Filter radius in shadow map texels.");
        set(at, "Shadow tint", "atmo.shadow.tint").slider(0, 1, 0.05)
                .hint("Colour of the shade: bluish outdoors, warm indoors.");
        set(at, "Contact hardening", "atmo.shadow.contact").toggle()
                .hint("Sharp near the caster, softer further away.");
        at.items.add(new Item.Header("Time of day (cosmetic only)"));
        set(at, "Time of day", "atmo.tod")
                .choice(a("off", "morning", "noon", "evening", "night", "cycle"),
                        a("Off", "Morning", "Noon", "Evening", "Night", "Cycle"))
                .hint("Sun, ambient, fog and fire light tint; never touches the game.");
        set(at, "Cycle length (s)", "atmo.tod.cycle").slider(20, 600, 10)
                .hint("Seconds for a full day in Cycle mode.");
        set(at, "Window glow", "atmo.tod.windowGlow").toggle()
                .hint("Dark windows glow warm at night.");
        set(at, "Lamps, candles, windows", "atmo.lights").toggle()
                .hint("Extra point lights: wall lamps, altar candles, lit windows (table: render3d/lights.properties).");
        set(at, "Lamp light strength", "atmo.lights.strength").slider(0, 2, 0.05);
        set(at, "Lamp flicker", "atmo.lights.flicker").slider(0, 2, 0.1);
        set(at, "Ground mist", "atmo.mist").toggle()
                .hint("Low-lying fog layer outdoors.");
        set(at, "Mist density", "atmo.mist.density").slider(0, 1.5, 0.05);
        set(at, "Mist height", "atmo.mist.height").slider(0.5, 8, 0.5)
                .hint("Tiles above the ground.");
        at.items.add(reset(at));
        tabs.add(at);

        // The effects tab is built outside this class, with this menu passed in.
        tabs.add(EffectsTab.build(this));

        Tab k = new Tab("Keyboard");
        k.items.add(new Item.Header(
                "Enter / click on a slot, then press a key.  Backspace clears, Esc cancels."));
        // One keyboard binding per MIDP key, in the iteration order of MidpKey.BY_NAME's key set.
        for (String m : MidpKey.BY_NAME.keySet())
            k.items.add(new Item.Bind(m, midpLabel(m), false));
        k.items.add(reset(k));
        tabs.add(k);

        Tab p = new Tab("Gamepad");
        set(p, "Left stick as directions", "pad.stick.enabled").toggle();
        set(p, "Stick dead zone", "pad.stick.deadzone").slider(0.1, 0.9, 0.05)
                .hint("Higher = the stick must move further.");
        p.items.add(new Item.Header(
                "Enter / click on a slot, then press a pad button.  "
                        + "Back-space / Y clears, Esc / B cancels."));
        // The same keys again with the pad flag set; assign() only checks conflicts among bindings
        // that share this flag, so one key can appear on both tabs.
        for (String m : MidpKey.BY_NAME.keySet())
            p.items.add(new Item.Bind(m, midpLabel(m), true));
        p.items.add(reset(p));
        tabs.add(p);

        Tab au = new Tab("Audio");
        set(au, "Master volume", "audio.volume").slider(0, 100, 5)
                .hint("Music and effects share one level.");
        set(au, "Mute", "audio.mute").toggle();
        set(au, "Sound (game setting)", "audio.enabled").toggle().restart()
                .hint("The startup sound question; applies on restart. "
                        + "Mute above is live. --no-audio always wins.");
        au.items.add(reset(au));
        tabs.add(au);

        // Re-ask the startup questions (sound, 2D/3D) at the next launch.
        Tab g = new Tab("Game");
        set(g, "Ask startup questions again", "firstRun.done")
                .choice(a("true", "false"), a("No", "Yes"))
                .hint("Yes = the sound and 2D/3D questions are asked again at the next start.");
        // The rebuild action exists only when a game provider is active.
        if (GameProvider.current != null) {
            g.items.add(new Item.Action("Rebuild game data (quits)", () -> {
                // Quits only when the cache was invalidated; on failure the menu stays open and
                // reports it.
                if (GameProvider.current.invalidateCache())
                    quit.run();
                else
                    toast("Could not clear the built game");
            }).hint("Builds the game again from your jar at the next start, e.g. after installing ffmpeg for the sound effects."));
        }
        g.items.add(new Item.Action("Back to game", close));
        g.items.add(new Item.Action("Quit game", quit).danger());
        tabs.add(g);
    }

    /**
     * Uniform quality dial at the top of the 3D and Atmosphere tabs; every
     * tab stays editable underneath ("Custom" once values diverge).
     */
    private void qualityItem(Tab t) {
        set(t, "Graphics quality", "gfx.quality")
                .choice(a("low", "medium", "high", "ultra", "custom"),
                        a("Low", "Medium", "High", "Ultra", "Custom"))
                .live(() -> GraphicsPresets.current(cfg))
                .hint("Sets shadows, post-processing and most 3D effects at once. "
                        + "Every effect stays editable; changing one shows Custom.");
        // Only the 3D tab gets a header after the dial; Atmosphere adds its own headers in
        // build().
        if (t.name.equals("3D"))
            t.items.add(new Item.Header("Camera and lighting"));
    }

    /**
     * Flat pairs of MIDP key name followed by its menu label.
     */
    private static final String[] MIDP_LABELS = {
        "UP", "Move up (UP)",
        "DOWN", "Move down (DOWN)",
        "LEFT", "Move left (LEFT)",
        "RIGHT", "Move right (RIGHT)",
        "FIRE", "Attack / talk / OK (FIRE)",
        "SOFT_LEFT", "Character menu (SOFT_LEFT)",
        "SOFT_RIGHT", "Menu / back (SOFT_RIGHT)",
        "NUM0", "Pause (NUM0)",
        "NUM1", "Slot 1 / up-left (NUM1)",
        "NUM2", "Slot 2 / up (NUM2)",
        "NUM3", "Slot 3 / up-right (NUM3)",
        "NUM4", "Slot 4 / left (NUM4)",
        "NUM5", "Slot 5 / = FIRE (NUM5)",
        "NUM6", "Slot 6 / right (NUM6)",
        "NUM7", "Slot 7 / down-left (NUM7)",
        "NUM8", "Slot 8 / down (NUM8)",
        "NUM9", "Down-right (NUM9)",
        "STAR", "Next target (STAR)",
        "POUND", "Quick slots (POUND)",
    };

    private static String midpLabel(String m) {
        // Steps two at a time over the name positions; a name not in the table is returned as its
        // own label.
        for (int i = 0; i < MIDP_LABELS.length; i += 2)
            if (MIDP_LABELS[i].equals(m)) return MIDP_LABELS[i + 1];
        return m;
    }

    /**
     * Each tab gets its own action, closed over that tab.
     */
    private Item reset(Tab t) {
        return new Item.Action("Reset this tab to defaults", () -> resetTab(t));
    }

    /**
     * Bindings are set to Config's default, or to an empty string when there is none. Other items
     * with a key reset themselves, and keyless items such as headers and actions are skipped.
     * Bindings are reloaded once for the whole tab and a single save is scheduled.
     */
    void resetTab(Tab t) {
        for (Item i : t.items) {
            if (i instanceof Item.Bind b) {
                String def = Config.defaultOf(b.key());
                cfg.set(b.key(), def == null ? "" : def);
            } else if (i.key() != null) {
                i.reset();
            }
        }
        if (t.hasBinds()) input.reloadBindings(cfg);
        scheduleSave();
        toast("Defaults restored");
    }

    // === Writing back ======================================================

    void toast(String s) {
        // Shown for 3.5 s; a new toast replaces the old one and restarts the timer.
        toast = s;
        toastUntil = System.currentTimeMillis() + 3500;
    }

    /**
     * Each call moves the deadline, so a burst of changes yields one save 500 ms after the last of
     * them.
     */
    private void scheduleSave() { saveAt = System.currentTimeMillis() + 500; }

    /**
     * Only "true", in any case, counts as on; any other text is off.
     */
    private static boolean on(String v) { return v.equalsIgnoreCase("true"); }

    /** A setting was changed: apply it and schedule a save. */
    public void change(String key, String value) {
        // The quality key itself is never stored. A named level is expanded by
        // GraphicsPresets.apply, which feeds each key back through change(). "custom" changes
        // nothing, and the dial's live supplier derives what it shows from the current values.
        if (key.equals("gfx.quality")) {
            if (!value.equals("custom")) {
                GraphicsPresets.apply(value, this::change);
                toast("Graphics quality: "
                        + GraphicsPresets.label(value));
            }
            return;
        }
        // Stored before the switch so the side effects below, such as the render.maxFps read, see
        // the new value.
        cfg.set(key, value);
        switch (key) {
            // A preset only governs the size when no explicit width or height is set, so those
            // overrides are emptied.
            case "screen.preset" -> {
                // Preset choice should take effect without a size override left behind.
                for (String k : new String[]{"screen.width", "screen.height"})
                    if (!cfg.get(k).isEmpty()) cfg.set(k, "");
            }
            case "window.scale" -> win.setScale(value);
            case "window.fullscreen" -> win.setFullscreen(on(value));
            // Vsync goes to both window and app, then pacing is reapplied with the current max FPS
            // clamped to at least 0.
            case "window.vsync" -> { win.setVsync(on(value)); app.vsync(on(value));
                    win.applyPacing(Math.max(0, cfg.getInt("render.maxFps", 0))); }
            case "render.maxFps" -> win.applyPacing(Math.max(0, cfg.getInt("render.maxFps", 0)));
            // toggleOverlay flips the state, so it is called only when the requested state differs
            // from the current one.
            case "debug.overlay" -> { if (on(value) != app.overlayVisible()) app.toggleOverlay(); }
            case "render.view" -> {
                // Same rule for the view: toggle only when the requested mode differs from the
                // current one.
                if (value.equalsIgnoreCase("3d") != RenderConfig.view3d()) app.toggleView3d();
            }
            case "audio.volume", "audio.mute" -> applyAudio();
            case "pad.stick.enabled", "pad.stick.deadzone" -> input.reloadBindings(cfg);
            case "post.preset" -> {
                // A named post preset writes its own post.* values; "custom" leaves them as they
                // are.
                if (!value.equals("custom")) PostSettings.applyPreset(cfg, value);
            }
            // Any other post.* edit marks the post preset as custom. atmo.* and render3d.occFade*
            // keys are applied live through the atmosphere path. All other render3d.* keys wait
            // for the next tick to reach the tune file.
            default -> {
                if (key.startsWith("post.")) cfg.set("post.preset", "custom");
                if (key.startsWith("atmo.")) app.applyAtmoSettings();
                if (key.startsWith("render3d.occFade")) app.applyAtmoSettings();
                else if (key.startsWith("render3d.")) { dirty3d = true; last3dApply = 0; }
            }
        }
        scheduleSave();
    }

    public void applyAudio() {
        // Muted gives 0. Otherwise the volume is clamped to 0..100 and scaled, e.g. 75 gives 0.75
        // and 150 gives 1.0; a missing value counts as 100.
        float v = cfg.getBool("audio.mute")
                ? 0 : Math.max(0, Math.min(100, cfg.getInt("audio.volume", 100))) / 100f;
        PlayerFactory.setMasterVolume(v);
    }

    // === Ticking (debounced application) ===================================

    void tick() {
        // Both the 3D apply and the save run here, so nothing pending is written until the caller
        // ticks or flushes.
        long now = System.currentTimeMillis();
        if (dirty3d && now - last3dApply >= 120) apply3d(now);
        if (saveAt != 0 && now >= saveAt) save();
    }

    /**
     * Copies every render3d.* entry from Config into a fresh Properties, writes it to the tune
     * file, bumps the file time, saves Config and asks the app to apply the 3D settings. The casts
     * assume every Config entry is a String.
     */
    private void apply3d(long now) {
        dirty3d = false;
        last3dApply = now;
        if (tuneFile != null) {
            Properties p = new Properties();
            for (Map.Entry<Object, Object> e : cfg.props.entrySet())
                if (((String) e.getKey()).startsWith("render3d."))
                    p.setProperty((String) e.getKey(), (String) e.getValue());
            try (Writer w = Files.newBufferedWriter(tuneFile.toPath())) {
                p.store(w, "render3d.* as set in the options screen (live preview)");
            } catch (IOException e) {
                System.err.println("[options] cannot write " + tuneFile + ": " + e);
            }
            // Keep the file's timestamp strictly increasing, at least a second per write.
            tuneTime = Math.max(tuneTime + 1000, now);
            // Example: a first write at time T stamps T; a second write 200 ms later stamps
            // T+1000, not T+200.
            tuneFile.setLastModified(tuneTime);
        }
        // Config is saved here as well, but a save already scheduled by change() still runs later
        // in tick().
        cfg.save();
        app.applyRender3dSettings();
    }

    private void save() {
        // Clearing the deadline first means tick() does not save again until scheduleSave is
        // called.
        saveAt = 0;
        cfg.save();
    }

    /** Flush pending writes. */
    public void flush() {
        // Pending 3D values are written before the unconditional save.
        if (dirty3d) apply3d(System.currentTimeMillis());
        save();
    }

    /** Labels of restart-tagged items whose values changed since opening. */
    List<String> restartNotes() {
        // Compares each restart-tagged item's current text with the snapshot taken in the
        // constructor.
        List<String> out = new ArrayList<>();
        for (Tab t : tabs) for (Item i : t.items)
            if (i.restart && !i.text().equals(i.startText)) out.add(i.label);
        return out;
    }

    // === Bindings ==========================================================

    List<String> bindings(Item.Bind b) {
        // Callers edit the returned list and pass it back to write(), which is what stores it.
        return cfg.list(b.key());
    }

    String bindName(Item.Bind b, int slot) {
        List<String> l = bindings(b);
        // An empty string stands for an unused slot.
        return slot < l.size() ? l.get(slot) : "";
    }

    /** Entries beyond the first two. */
    int extraBindings(Item.Bind b) {
        // E.g. three names give 1 and one name gives 0.
        return Math.max(0, bindings(b).size() - 2);
    }

    private void write(Item.Bind b, List<String> l) {
        // Stored as a ", "-joined list; the input handler reloads at once and the file save is
        // delayed.
        cfg.set(b.key(), String.join(", ", l));
        input.reloadBindings(cfg);
        scheduleSave();
    }

    private static void setSlot(List<String> l, int slot, String name) {
        // A null name clears the slot, shifting later names down; a slot past the end appends.
        // E.g. setting slot 1 on an empty list puts the name at index 0.
        if (name == null) {
            if (slot < l.size()) l.remove(slot);
        } else if (slot < l.size()) {
            l.set(slot, name);
        } else {
            l.add(name);
        }
    }

    private static boolean same(boolean pad, String x, String y) {
        // Pad button names match ignoring case.
        if (pad) return x.equalsIgnoreCase(y);
        // Keyboard names are compared by their resolved key codes.
        int a = InputHandler.keyByName(x);
        int b = InputHandler.keyByName(y);
        // Names that do not resolve to a key code never match, not even each other.
        return a >= 0 && a == b;
    }

    /** Remove one name from a binding. */
    void clear(Item.Bind b, int slot) {
        List<String> l = bindings(b);
        // Clearing an empty slot does nothing and shows no toast.
        if (slot >= l.size()) return;
        l.remove(slot);
        write(b, l);
        toast(b.label + ": slot " + (slot + 1) + " cleared");
    }

    /**
     * Assign {@code name} to slot {@code slot} of {@code b}. If the input is
     * already bound elsewhere, the returned {@link Conflict} asks the caller
     * to confirm a swap; otherwise the assignment happens immediately.
     */
    Conflict assign(Item.Bind b, int slot, String name) {
        List<String> mine = bindings(b);
        String old = slot < mine.size() ? mine.get(slot) : null;
        // Re-assigning the input a slot already holds returns without writing.
        if (old != null && same(b.pad, old, name)) return null; // no-op
        // Scans every binding of the same kind, b included, so an input held in another slot of b
        // also counts as a conflict. E.g. with "S" in slot 1 of another action and "A" in slot 0
        // of b, assigning "S" to slot 0 returns a Conflict with old "A".
        for (Tab t : tabs)
            for (Item i : t.items)
                if (i instanceof Item.Bind ob && ob.pad == b.pad) {
                    List<String> ol = bindings(ob);
                    for (int j = 0; j < ol.size(); j++)
                        if (same(b.pad, ol.get(j), name)) {
                            Conflict c = new Conflict();
                            c.target = b; c.other = ob;
                            c.slot = slot; c.otherSlot = j;
                            c.name = name; c.old = old;
                            return c;
                        }
                }
        // No conflict: the slot is written and stored straight away.
        setSlot(mine, slot, name);
        write(b, mine);
        toast(b.label + " = " + name);
        return null;
    }

    /** Resolve an {@link #assign} conflict by swapping or moving the bindings. */
    void resolveSwap(Conflict c) {
        // The other binding is rewritten first and the target list is read afterwards, so when
        // both are the same binding the second read sees the first write.
        List<String> ol = bindings(c.other);
        // With an old value the two inputs trade places; with an empty slot the input is taken out
        // of the other binding and moved.
        if (c.old != null) ol.set(c.otherSlot, c.old);
        else ol.remove(c.otherSlot);
        write(c.other, ol);
        List<String> mine = bindings(c.target);
        setSlot(mine, c.slot, c.name);
        write(c.target, mine);
        toast(c.old != null
                ? "Swapped with " + c.other.label : "Moved from " + c.other.label);
    }

    /**
     * Name for a captured key, or {@code null} when the key is reserved or its
     * LibGDX name does not resolve back to the same key code.
     */
    static String keyName(int code) {
        // Keys used as hotkeys elsewhere, F3, F5, F6, F7, F8, F10 and F11, yield null so they
        // cannot be captured.
        switch (code) {
            // Reserved hotkeys cannot be bound.
            case Input.Keys.F3, Input.Keys.F5, Input.Keys.F6, Input.Keys.F7, Input.Keys.F8, Input.Keys.F10,
                    Input.Keys.F11 -> {
                return null;
            }
            default -> { }
        }
        String n;
        // Input.Keys.toString can throw for codes it does not know, which is treated as unnamed.
        try { n = Input.Keys.toString(code); }
        catch (RuntimeException e) { return null; }
        // A name is kept only if InputHandler resolves it back to the same code, so every stored
        // keyboard name can be read back as that key.
        if (n == null || n.isEmpty() || InputHandler.keyByName(n) != code) return null;
        return n;
    }

    /**
     * Reads the state straight from LibGDX rather than from the WindowControl.
     */
    boolean fullscreenNow() { return Gdx.graphics.isFullscreen(); }
}
