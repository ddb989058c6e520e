/*
 * Holds structure rendering parameters, each starting at its field default. load() reads the tune
 * file named by a system property and the Config, then asks val() for every key: the tune file
 * wins over Config, and a blank or missing value keeps the default. Numbers that do not parse also
 * keep the default, and the tileset sets are filled from separated id lists.
 */
package gothic3.desktop.render3d.structures;

import gothic3.desktop.Config;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

// Structure rendering knobs, read from the tune file named by the
// g3.render3d.tune property first, then from Config.
public final class Settings {
    // master switch
    public boolean enabled = true;
    public float stripHeight = 0.4f;
    public float roofDepth = 1.0f;
    public float capWall = 2.5f;
    public float wallDepth = 1.0f;
    public boolean thinCaps = true;
    public float minThickness = 0.25f, maxThickness = 0.32f;
    // wall depth on indoor tilesets
    public float indoorWallDepth = 0.4f;
    public Set<Integer> indoorTilesets = new HashSet<>();
    // wall thickness on the uniform-wall tilesets
    public float uniformWall = 2.5f;
    public Set<Integer> uniformWallTilesets = new HashSet<>();
    public float southWall = 1.2f;
    public int southWallRows = 2;
    public int doorLintel = 1;
    public Set<Integer> caveTilesets = new HashSet<>();
    public boolean split = true;
    public boolean mergeRoofs = true;

    public static Settings load() {
        Settings s = new Settings();
        Properties tune = new Properties();
        String tn = System.getProperty("g3.render3d.tune");
        // The tune file is read only when the property is set and names an existing file; read
        // errors are ignored and leave it empty.
        if (tn != null) {
            File f = new File(tn);
            if (f.isFile())
                try (Reader r = Files.newBufferedReader(f.toPath())) { tune.load(r); }
                catch (Exception ignore) {}
        }
        Config cfg = null;
        // Any failure while loading Config leaves cfg null, so only the tune file and the defaults
        // apply.
        try { cfg = Config.load(); } catch (Throwable ignore) {}
        // Boolean switches turn off only on the word "false" in any case; "0" or "no" leave them
        // on.
        s.enabled = !val(tune, cfg, "render3d.structures", "true").equalsIgnoreCase("false");
        s.stripHeight = toFloat(val(tune, cfg, "render3d.structures.stripHeight", ""), s.stripHeight);
        s.roofDepth = toFloat(val(tune, cfg, "render3d.structures.roofDepth", ""), s.roofDepth);
        s.capWall = toFloat(val(tune, cfg, "render3d.structures.capWall", ""), s.capWall);
        s.wallDepth = toFloat(val(tune, cfg, "render3d.structures.wallDepth", ""), s.wallDepth);
        s.thinCaps = !val(tune, cfg, "render3d.structures.thinCaps", "true").equalsIgnoreCase("false");
        s.minThickness = toFloat(val(tune, cfg, "render3d.structures.minThickness", ""), s.minThickness);
        s.maxThickness = toFloat(val(tune, cfg, "render3d.structures.maxThickness", ""), s.maxThickness);
        s.indoorWallDepth = toFloat(val(tune, cfg, "render3d.structures.indoorWallDepth", ""),
            s.indoorWallDepth);
        // Two keys feed indoorTilesets and both have defaults, so with neither key set the set is
        // {4, 5}. Lists split on commas, semicolons and spaces, e.g. "3; 6,9" gives 3, 6 and 9;
        // entries that are not integers are skipped.
        for (String t : val(tune, cfg, "render3d.indoor.tilesets", "5")
                .split("[,; ]+")) try {
            if (!t.isEmpty()) s.indoorTilesets.add(Integer.parseInt(t));
        } catch (NumberFormatException ignore) {}
        for (String t : val(tune, cfg, "render3d.structures.indoorTilesets", "4")
                .split("[,; ]+")) try {
            if (!t.isEmpty()) s.indoorTilesets.add(Integer.parseInt(t));
        } catch (NumberFormatException ignore) {}
        s.uniformWall = toFloat(val(tune, cfg, "render3d.structures.uniformWall", ""),
            s.uniformWall);
        for (String t : val(tune, cfg, "render3d.structures.uniformWallTilesets", "4")
                .split("[,; ]+")) try {
            if (!t.isEmpty()) s.uniformWallTilesets.add(Integer.parseInt(t));
        } catch (NumberFormatException ignore) {}
        s.southWall = toFloat(val(tune, cfg, "render3d.structures.southWall", ""),
            s.southWall);
        // Integer settings are parsed as floats and truncated, so "2.9" gives 2.
        s.southWallRows = (int) toFloat(val(tune,
            cfg, "render3d.structures.southWallRows", ""), s.southWallRows);
        s.doorLintel = (int) toFloat(val(tune,
            cfg, "render3d.structures.doorLintel", ""), s.doorLintel);
        for (String t : val(tune, cfg, "render3d.cave.tilesets", "7")
                .split("[,; ]+")) try {
            if (!t.isEmpty()) s.caveTilesets.add(Integer.parseInt(t));
        } catch (NumberFormatException ignore) {}
        s.split = !val(tune, cfg, "render3d.structures.split", "true").equalsIgnoreCase("false");
        s.mergeRoofs = !val(tune, cfg, "render3d.structures.mergeRoofs", "true")
            .equalsIgnoreCase("false");
        return s;
    }

    /**
     * A blank value counts as missing, and values are returned trimmed.
     */
    private static String val(Properties tune, Config cfg, String k, String def) {
        String v = tune.getProperty(k);
        if (v == null && cfg != null) v = cfg.get(k);
        return (v == null || v.trim().isEmpty()) ? def : v.trim();
    }

    /**
     * An empty string fails to parse and returns def, which is how missing keys keep the field
     * default.
     */
    private static float toFloat(String v, float def) {
        try { return Float.parseFloat(v); } catch (NumberFormatException e) { return def; }
    }
}
