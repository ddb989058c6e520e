/*
 * Keeps launcher settings in a Properties object seeded with built-in defaults and overlaid with
 * the saved file. load fills the defaults, then either reads the file (migrating old key layouts)
 * or writes a fresh commented file. set and setAlways record changed keys and bump a version
 * counter. save then rewrites only those keys' lines in place through a temp file and clears the
 * change set. The typed getters trim values and fall back when parsing fails.
 */
package gothic3.desktop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Launcher configuration: a documented {@code key = value} file at
 * {@code $XDG_CONFIG_HOME/gothic3-pc/config.properties}. Every knob has a default that is written
 * out on first run; changes made via {@link #set} are persisted by {@link #save}.
 */
public final class Config {

    /**
     * Effective settings: defaults overlaid by every entry of the saved file, including keys not
     * in DEFAULTS.
     */
    public final java.util.Properties props = new java.util.Properties();
    public final java.io.File file;

    /** Every knob with its default, in the order written to a fresh file. */
    private static final String[][] DEFAULTS = {
            {"screen.preset", "wide"},
            {"window.scale", "auto"},
            {"window.fullscreen", "false"},
            {"window.vsync", "true"},
            {"render.mode", "interpolated"},
            {"render.maxFps", "0"},
            {"render.view", "2d"},
            {"render3d.pitch", "38"},
            {"render3d.fov", "35"},
            {"render3d.distance", "26"},
            {"render3d.focusOffset", "0"},
            {"render3d.lean", "0"},
            {"render3d.vscale", "1"},
            {"render3d.iconLift", "0.3"},
            {"render3d.iconScale", "1.2"},
            {"render3d.fog", "true"},
            {"render3d.occFade", "true"},
            {"render3d.occFade.min", "0.22"},
            {"render3d.tiles", ""},
            {"render3d.structures", "true"},
            {"render3d.lighting", "true"},
            {"render3d.shadows", "high"},
            {"render3d.sun.azimuth", "205"},
            {"render3d.sun.elevation", "48"},
            {"render3d.sun.strength", "0.62"},
            {"render3d.ambient", "0.52"},
            {"render3d.indoor.tilesets", "5"},
            {"render3d.cave.tilesets", "7"},
            {"render3d.blobShadows", "false"},
            {"render3d.props", "full"},
            {"render3d.props.characters", "false"},
            {"render3d.props.characterDepth", "0.12"},
            {"render3d.pointLights", "true"},
            {"render3d.pointLights.max", "12"},
            {"render3d.pointLights.intensity", "1.0"},
            {"render3d.surround", "true"},
            {"render3d.surround.tiles", "8"},
            {"render3d.surround.color", "auto"},
            {"render3d.capture.margin", "8,16,8,8"},
            {"post.preset", "subtle"},
            {"post.dof", "true"},
            {"post.dof.mode", "depth"},
            {"post.dof.focus", "0"},
            {"post.dof.band", "8"},
            {"post.dof.tsCenter", "0.5"},
            {"post.dof.tsBand", "0.35"},
            {"post.dof.blur", "3"},
            {"post.bloom", "true"},
            {"post.bloom.intensity", "0.25"},
            {"post.bloom.threshold", "1.0"},
            {"post.bloom.radius", "0.5"},
            {"post.ssao", "true"},
            {"post.ssao.strength", "0.35"},
            {"post.ssao.radius", "0.8"},
            {"post.tonemap", "0.5"},
            {"post.exposure", "1.0"},
            {"post.contrast", "1.04"},
            {"post.saturation", "1.06"},
            {"post.temperature", "0.05"},
            {"post.tint", "0"},
            {"post.grade", "none"},
            {"post.grade.amount", "1.0"},
            {"post.lut", "warm"},
            {"post.vignette", "0.2"},
            {"post.grain", "0.012"},
            {"post.ca", "0"},
            {"post.sharpen", "0.15"},
            {"post.fxaa", "false"},
            {"post2d.bloom", "false"},
            {"post2d.bloom.intensity", "0.3"},
            {"post2d.bloom.threshold", "0.7"},
            {"post2d.grade", "none"},
            {"post2d.saturation", "1.0"},
            {"post2d.contrast", "1.0"},
            {"post2d.vignette", "0"},
            {"post2d.grain", "0"},
            {"post2d.crt", "false"},
            {"post2d.crt.scan", "0.45"},
            {"post2d.crt.mask", "0.15"},
            {"post2d.crt.curve", "0.05"},
            {"post2d.upscaler", "nearest"},
            {"atmo.enabled", "true"},
            {"atmo.snow", "true"},
            {"atmo.snow.density", "1.0"},
            {"atmo.snow.size", "1.0"},
            {"atmo.snow.wind", "0.5"},
            {"atmo.snow.weather", "varying"},
            {"atmo.snow.weather.period", "90"},
            {"atmo.sway", "true"},
            {"atmo.sway.strength", "1.0"},
            {"atmo.embers", "true"},
            {"atmo.embers.density", "1.0"},
            {"atmo.embers.size", "1.0"},
            {"atmo.smoke", "false"},
            {"atmo.smoke.density", "1.0"},
            {"atmo.dust", "true"},
            {"atmo.dust.density", "1.0"},
            {"atmo.shafts", "true"},
            {"atmo.shafts.strength", "0.5"},
            {"atmo.rim", "true"},
            {"atmo.rim.strength", "0.5"},
            {"atmo.ao", "true"},
            {"atmo.ao.strength", "0.5"},
            {"atmo.ao.radius", "0.8"},
            {"atmo.normals", "true"},
            {"atmo.normals.strength", "0.45"},
            {"atmo.snowSparkle", "true"},
            {"atmo.snowSparkle.strength", "1.0"},
            {"atmo.snowSheen", "true"},
            {"atmo.snowSheen.strength", "1.0"},
            {"atmo.ice", "true"},
            {"atmo.ice.strength", "1.0"},
            {"atmo.softShadows", "true"},
            {"atmo.shadow.softness", "2.2"},
            {"atmo.shadow.tint", "0.5"},
            {"atmo.shadow.tintColor", "auto"},
            {"atmo.shadow.contact", "false"},
            {"atmo.tod", "off"},
            {"atmo.tod.cycle", "120"},
            {"atmo.tod.windowGlow", "true"},
            {"atmo.tod.glow", "1.0"},
            {"atmo.lights", "true"},
            {"atmo.lights.strength", "1.0"},
            {"atmo.lights.flicker", "1.0"},
            {"atmo.mist", "false"},
            {"atmo.mist.density", "0.5"},
            {"atmo.mist.height", "2.5"},
            {"debug.overlay", "false"},
            {"key.UP", "UP, W"},
            {"key.DOWN", "DOWN, S"},
            {"key.LEFT", "LEFT, A"},
            {"key.RIGHT", "RIGHT, D"},
            {"key.FIRE", "ENTER, SPACE, NUMPAD_ENTER"},
            {"key.SOFT_LEFT", "Q, F1"},
            {"key.SOFT_RIGHT", "E, F2, ESCAPE, BACKSPACE"},
            {"key.NUM0", "0, NUMPAD_0"},
            {"key.NUM1", "1, NUMPAD_1"},
            {"key.NUM2", "2, NUMPAD_2"},
            {"key.NUM3", "3, NUMPAD_3"},
            {"key.NUM4", "4, NUMPAD_4"},
            {"key.NUM5", "5, NUMPAD_5"},
            {"key.NUM6", "6, NUMPAD_6"},
            {"key.NUM7", "7, NUMPAD_7"},
            {"key.NUM8", "8, NUMPAD_8"},
            {"key.NUM9", "9, NUMPAD_9"},
            {"key.STAR", "NUMPAD_MULTIPLY, STAR"},
            {"key.POUND", "F4, NUMPAD_DIVIDE, POUND"},
            {"pad.UP", "DPAD_UP"},
            {"pad.DOWN", "DPAD_DOWN"},
            {"pad.LEFT", "DPAD_LEFT"},
            {"pad.RIGHT", "DPAD_RIGHT"},
            {"pad.FIRE", "A"},
            {"pad.SOFT_LEFT", "X, START"},
            {"pad.SOFT_RIGHT", "B, BACK"},
            {"pad.NUM0", "Y"},
            {"pad.STAR", "L1"},
            {"pad.POUND", "R1"},
            {"game.fastForwardSpeed", "3"},
            {"fastforward.key", "F8"},
            {"fastforward.pad", "R_STICK"},
            {"pad.stick.enabled", "true"},
            {"pad.stick.deadzone", "0.5"},
            {"options.hintShown", "false"},
            {"audio.volume", "100"},
            {"audio.mute", "false"},
            {"audio.enabled", "true"},
            {"firstRun.done", "false"},
            {"game.jar", ""},
            {"keys.layout", "3"},
    };

    /** Key bindings that layout 2 used as defaults; a saved value equal to one of these is reverted. */
    private static final String[][] LAYOUT2_KEY_DEFAULTS = {
            {"key.FIRE", "E, SPACE, ENTER, NUMPAD_ENTER"},
            {"key.SOFT_LEFT", "I, F1"},
            {"key.SOFT_RIGHT", "ESCAPE, BACKSPACE, F2"},
            {"key.NUM0", "P, 0, NUMPAD_0"},
            {"key.STAR", "TAB, T, NUMPAD_MULTIPLY, STAR"},
            {"key.POUND", "R, F4, NUMPAD_DIVIDE, POUND"},
    };

    /**
     * Readers can compare this with a value they read earlier to notice changes. The field is
     * volatile, so increments made under the lock are visible without locking.
     */
    public int version() {
        return version;
    }

    /**
     * Only load constructs instances, so props always starts from DEFAULTS.
     */
    private Config(java.io.File f) {
        file = f;
    }

    public static java.io.File configDir() {
        // An unset or empty XDG_CONFIG_HOME falls back to user.home/.config, giving
        // user.home/.config/gothic3-pc.
        String xdg = System.getenv("XDG_CONFIG_HOME");
        java.io.File base = (xdg != null && !xdg.isEmpty())
                ? new java.io.File(xdg)
                : new java.io.File(System.getProperty("user.home"), ".config");
        return new java.io.File(base, "gothic3-pc");
    }

    /** Data directory under the XDG data dir (not the config dir). */
    public static java.io.File dataDir() {
        // Same fallback rule as configDir, with user.home/.local/share as the base.
        String xdg = System.getenv("XDG_DATA_HOME");
        java.io.File base = (xdg != null && !xdg.isEmpty())
                ? new java.io.File(xdg)
                : new java.io.File(System.getProperty("user.home"), ".local/share");
        return new java.io.File(base, "gothic3-pc");
    }

    public static Config load() {
        java.io.File f = new java.io.File(configDir(), "config.properties");
        var c = new Config(f);
        // Defaults go in first so the saved file overrides them, while knobs missing from an older
        // file still get a value.
        for (String[] kv : DEFAULTS) c.props.setProperty(kv[0], kv[1]);
        if (f.exists()) {
            try (java.io.Reader r = java.nio.file.Files.newBufferedReader(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                var saved = new java.util.Properties();
                saved.load(r);
                // Saved entries replace defaults before migration runs, so migrateKeyLayout
                // overwrites the loaded bindings rather than the other way round.
                c.props.putAll(saved);
                // Migration is given the raw file contents, not props, because props always holds
                // keys.layout = 3 from DEFAULTS and would hide a file that lacks the key.
                c.migrateKeyLayout(saved);
            } catch (java.io.IOException e) {
                System.err.println("[config] cannot read " + f + ": " + e);
            }
        } else {
            // Runs only when the file does not exist, so an unreadable existing file is never
            // overwritten.
            c.writeDefaults();
        }
        return c;
    }

    /** Canonical, comparable form of a binding list ("A, B,C" -> "A, B, C"). */
    private static String normList(String v) {
        StringBuilder b = new StringBuilder();
        // Empty tokens are dropped and each token is trimmed. For example, " A, B,C ,," becomes
        // "A, B, C".
        for (String t : v.split(",")) if (!t.trim().isEmpty()) b.append(b.length() > 0 ? ", " : "").append(t.trim());
        return b.toString();
    }

    /**
     * Migrates a saved file without {@code keys.layout} or with {@code keys.layout = 2} to layout 3.
     * For layout 2, every key binding still at its layout-2 default goes back to the original
     * default, minus the keys the user has bound elsewhere. The result is saved right away.
     */
    private void migrateKeyLayout(java.util.Properties saved) {
        // Three cases. Any layout other than 2 is left alone. Layout 2 has its bindings reverted.
        // A file with no layout key only gets keys.layout = 3 stamped and saved.
        String layout = saved.getProperty("keys.layout");
        if (layout != null && !layout.trim().equals("2")) return;
        var reverted = new ArrayList<String>();
        if (layout != null) {
            // Keys used by the bindings that are kept as they are
            var mine = new HashSet<String>();
            // mine collects the upper-cased key names from every key.* binding the user moved away
            // from its layout-2 default. The restored defaults then skip keys already in use
            // elsewhere. Only key.* entries present in the file are examined.
            for (String k : saved.stringPropertyNames()) {
                if (!k.startsWith("key.")) continue;
                if (isLayout2Default(k, saved.getProperty(k))) reverted.add(k);
                else for (String t : saved.getProperty(k).split(",")) if (!t.trim().isEmpty()) mine.add(t.trim().toUpperCase());
            }
            for (String k : reverted) {
                var b = new StringBuilder();
                // Example: a saved key.FIRE equal to its layout-2 default reverts to "ENTER,
                // SPACE, NUMPAD_ENTER". If SPACE is bound by a kept binding, FIRE becomes "ENTER,
                // NUMPAD_ENTER". A binding whose default keys are all taken ends up empty.
                for (String t : defaultOf(k).split(",")) {
                    t = t.trim();
                    if (!mine.contains(t.toUpperCase())) b.append(b.length() > 0 ? ", " : "").append(t);
                }
                props.setProperty(k, b.toString());
            }
            System.err.println("[config] key bindings moved back to the original defaults (layout 3, "
                    + reverted.size() + " entries); see docs/platform.md");
        }
        // Marking keys.layout and the reverted keys as changed lets save patch just those lines,
        // or append them under the options header if absent. Saving immediately stops the
        // migration from running again on the next load.
        props.setProperty("keys.layout", "3");
        changed.add("keys.layout");
        changed.addAll(reverted);
        save();
    }

    /** True if {@code value} is the layout-2 default binding of {@code key}. */
    private static boolean isLayout2Default(String key, String value) {
        // The saved value is normalised, then compared case-insensitively, so spacing and case are
        // ignored but order is not. For example, "e,space, ENTER ,numpad_enter" matches the
        // layout-2 FIRE entry.
        for (String[] o : LAYOUT2_KEY_DEFAULTS) if (o[0].equals(key) && normList(value).equalsIgnoreCase(o[1])) return true;
        return false;
    }

    private void writeDefaults() {
        try {
            // The mkdirs result is not checked. If the directory cannot be made, the failure shows
            // up as the IOException from opening the writer.
            file.getParentFile().mkdirs();
            try (var w = new java.io.PrintWriter(java.nio.file.Files.newBufferedWriter(file.toPath(), java.nio.charset.StandardCharsets.UTF_8))) {
                w.println("# Gothic 3 PC port - configuration (created on first run; delete to regenerate)");
                w.println("#");
                w.println("# key.<MIDP_KEY> = libGDX key names, comma separated (Input.Keys names: A..Z, 0..9, UP, ENTER, SPACE, F1, NUMPAD_0, ESCAPE ...)");
                w.println("# pad.<MIDP_KEY> = gamepad buttons: A B X Y BACK START L1 R1 L_STICK R_STICK DPAD_UP DPAD_DOWN DPAD_LEFT DPAD_RIGHT");
                w.println("# MIDP_KEY: UP DOWN LEFT RIGHT FIRE SOFT_LEFT SOFT_RIGHT NUM0..NUM9 STAR POUND");
                w.println("# Fullscreen: F11 or Alt+Enter (fixed). F3 toggles the FPS / tick overlay (fixed; no longer mapped to '*').");
                w.println("# F10 (or Start+Back on a gamepad) opens the in-game options screen, which edits this file for you.");
                w.println("# F8 toggles fast forward (key: fastforward.key, gamepad: fastforward.pad = right stick click); speed = game.fastForwardSpeed (2..8).");
                w.println("# F5 toggles the 2D / 3D view, F6 reloads the 3D tile table, F7 opens the in-game 3D tile editor (all fixed).");
                w.println("# render.mode = interpolated | classic, render.maxFps = 0 (follow display) or a frame rate cap.");
                w.println();
                String last = "";
                for (String[] kv : DEFAULTS) {
                    // Keys are grouped by the text before the first dot, and each new group starts
                    // with a blank line. Every key in DEFAULTS contains a dot, which substring
                    // needs.
                    String grp = kv[0].substring(0, kv[0].indexOf('.'));
                    if (!grp.equals(last)) { w.println(); last = grp; }
                    // Written in the same "key = value" form that save produces when it later
                    // patches these lines.
                    w.println(kv[0] + " = " + kv[1]);
                }
            }
            System.err.println("[config] wrote default config to " + file);
        } catch (java.io.IOException e) {
            System.err.println("[config] cannot write " + file + ": " + e);
        }
    }

    /** The default for {@code key}, or {@code null} if it isn't a known knob. */
    public static String defaultOf(String k) {
        // Linear scan of DEFAULTS. Keys that exist only in the file, such as unknown ones, return
        // null.
        for (String[] kv : DEFAULTS) if (kv[0].equals(k)) return kv[1];
        return null;
    }

    /** Keys changed since the last successful {@link #save}; only {@link #save} clears it. */
    private final java.util.Set<String> changed = new java.util.LinkedHashSet<>();

    /**
     * Increments on every in-memory change to a knob's value; calls that leave the value
     * unchanged do not bump it.
     */
    private volatile int version;

    /** No-op when the value is unchanged. */
    public synchronized void set(String k, String v) {
        // v must not be null, since v.equals would throw. An unknown key is stored like any other,
        // and save will append it to the file.
        if (v.equals(props.getProperty(k))) return;
        version++;
        props.setProperty(k, v);
        changed.add(k);
    }

    /**
     * Like {@link #set}, but marks the key for saving even when the value is unchanged; only an
     * actual change bumps {@link #version}.
     */
    public synchronized void setAlways(String k, String v) {
        // Marking the key even when the value is unchanged makes save write it into the file. This
        // matters when the value equals the default and so was never in the file.
        if (!v.equals(props.getProperty(k))) {
            version++;
            props.setProperty(k, v);
        }
        changed.add(k);
    }

    public synchronized boolean hasUnsaved() {
        return !changed.isEmpty();
    }

    /**
     * Persist the touched knobs - nothing else. Patched in place rather than rewritten: comments,
     * ordering and every untouched line (including unknown keys) survive; the new content is
     * written to a temp file that then replaces the config. On failure {@code changed} is kept.
     * True when saved.
     */
    public synchronized boolean save() {
        // Having nothing to save counts as success, so callers may save unconditionally.
        if (changed.isEmpty()) return true;
        try {
            // A missing file starts as an empty list, so every changed key ends up appended under
            // the header.
            List<String> lines = file.isFile()
                    ? new ArrayList<>(java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8))
                    : new ArrayList<String>();
            var done = new HashSet<String>();
            for (int i = 0; i < lines.size(); i++) {
                String t = lines.get(i).trim();
                // Blank lines and both Properties comment markers, # and !, are skipped.
                if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) continue;
                int e = 0;
                while (e < t.length() && "=: \t".indexOf(t.charAt(e)) < 0) e++;
                String key = t.substring(0, e);
                // Every matching line is rewritten, so a key listed twice gets the new value on
                // both lines. Each rewritten line is normalised to "key = value".
                if (changed.contains(key)) {
                    lines.set(i, key + " = " + escapeValue(props.getProperty(key, "")));
                    done.add(key);
                }
            }
            // The existing header is looked for first, so repeated saves append to one section
            // instead of adding a new header each time.
            boolean header = lines.contains("# --- added by the in-game options screen");
            for (String k : changed) {
                if (done.contains(k)) continue;
                if (!header) {
                    // A blank line separates the new section unless the file already ends with
                    // one.
                    if (!lines.isEmpty() && !lines.get(lines.size() - 1).trim().isEmpty()) lines.add("");
                    lines.add("# --- added by the in-game options screen");
                    header = true;
                }
                // Appended keys follow the order in which they were first changed, because changed
                // is a LinkedHashSet.
                lines.add(k + " = " + escapeValue(props.getProperty(k, "")));
            }
            file.getParentFile().mkdirs();
            // Writing config.properties.tmp and then moving it over the file leaves the old file
            // intact if the write fails. REPLACE_EXISTING is needed because the target normally
            // exists.
            java.io.File tmp = new java.io.File(file.getParentFile(), file.getName() + ".tmp");
            java.nio.file.Files.write(tmp.toPath(), lines, java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Cleared only after the move succeeds; after an IOException the keys stay queued and
            // the next save retries them.
            changed.clear();
            return true;
        } catch (java.io.IOException e) {
            System.err.println("[config] cannot save " + file + ": " + e);
            return false;
        }
    }

    private static String escapeValue(String v) {
        // Backslashes are doubled because Properties.load treats a backslash as an escape. For
        // example, C:\games is written as C:\\games and loads back as C:\games.
        return v.replace("\\", "\\\\");
    }

    public String get(String k) {
        // A missing key reads as the empty string and values are trimmed, so the typed getters
        // never see null.
        return props.getProperty(k, "").trim();
    }

    public int getInt(String k, int def) {
        // Empty or non-numeric text returns def. For example, "auto" makes parseInt throw, so def
        // is returned.
        try { return Integer.parseInt(get(k)); } catch (NumberFormatException e) { return def; }
    }

    public float getFloat(String k, float def) {
        // Same fallback as getInt: empty or unparsable text returns def.
        try { return Float.parseFloat(get(k)); } catch (NumberFormatException e) { return def; }
    }

    public boolean getBool(String k) {
        // Only "true", in any case, yields true. "yes", "1", an empty value or a missing key all
        // yield false.
        return Boolean.parseBoolean(get(k));
    }

    public List<String> list(String k) {
        List<String> out = new ArrayList<>();
        // Example: "UP, W" gives [UP, W], and an empty or missing value gives an empty list.
        for (String s : get(k).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

}
