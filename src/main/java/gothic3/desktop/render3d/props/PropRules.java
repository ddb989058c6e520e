/*
 * Maps tile ids to render rules: render type, depth, lathe sides, table cut, placement flags and
 * an optional light. load() reads the table from a file in the source tree or from the classpath
 * and turns each value into a Rule through parse(); the keys default.object and default.sheet
 * replace the two built-in defaults instead of going into the map. Once loaded, the map and
 * defaults are only read. lookup() always returns a rule, falling back to a default. explicit()
 * returns only table entries, or null.
 */
package gothic3.desktop.render3d.props;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// Prop rule table (props.properties): per-tile render type, depth, light
// and placement overrides, keyed by id or id@x,y,w,h.
public final class PropRules {
    /**
     * Values of Rule.type; parse() sets exactly one of them per type token.
     */
    public static final int CARD = 0, VOXEL = 1, LATHE = 2, CROSS = 3,
        LIE = 4, TABLE = 5, FENCE_NS = 6;

    public static final class Rule {
        public int type = CARD;   // CARD/VOXEL/LATHE/CROSS/LIE/TABLE/FENCE_NS
        public float depth = -1f; // voxels/lies/tables: >0 = fixed tile depth, -1 = auto
        public int sides = 12;    // lathe side count (4..32)
        public int cut;           // table cut value (0..15), 0 = none
        public boolean explicit;
        public boolean light;     // tile emits a light
        public boolean floating;  // "float" token
        public boolean noFoot;    // "nofoot" token
        public String perch;      // value of the "perch:" token, null if none
        public boolean core;      // "core" token
        public float height = 0f; // value of the "height:" token
        public float sway;        // value of the "sway:" token (1 if given without value)
        public boolean hide;      // "hide" token
        // light colour (hex RGB), radius, height and intensity from "light:rgb:r:h:i"
        public int lightRgb = 0xFF8A3A;
        public float lightRadius = 3.5f, lightHeight = 0.8f, lightIntensity = 1f;

        /**
         * Field-by-field copy, so a newly added field must also be added here or copies will reset
         * it to its default.
         */
        Rule copy() {
            Rule r = new Rule();
            r.type = type; r.depth = depth; r.sides = sides; r.cut = cut;
            r.explicit = explicit; r.light = light; r.floating = floating;
            r.noFoot = noFoot; r.perch = perch; r.core = core; r.height = height;
            r.sway = sway; r.hide = hide; r.lightRgb = lightRgb;
            r.lightRadius = lightRadius; r.lightHeight = lightHeight;
            r.lightIntensity = lightIntensity;
            return r;
        }
    }

    /**
     * Keyed by the trimmed property key, either a bare id or "id@x,y,w,h" for one tile rectangle
     * of that id.
     */
    private final Map<String, Rule> exact = new HashMap<>();
    /**
     * Used when no table is found or it lacks these keys: objects become auto-depth voxels and
     * sheet tiles become flat cards.
     */
    private Rule defObject = parse("voxel:auto"), defSheet = parse("card");
    private String source = "built-in defaults";

    public String source() { return source; }

    public static PropRules load() {
        PropRules p = new PropRules();
        Properties pr = new Properties();
        // file in the source tree first, classpath copy otherwise
        File f = new File("game/src/main/resources/render3d/props.properties");
        // A read failure is only logged, and the loop below still runs over whatever the
        // Properties object holds, so the built-in defaults can remain in force.
        try {
            if (f.isFile()) {
                try (Reader r = Files.newBufferedReader(f.toPath(),
                    StandardCharsets.UTF_8)) { pr.load(r); }
                p.source = f.getPath();
            } else {
                try (InputStream in = PropRules.class.getClassLoader()
                    .getResourceAsStream("render3d/props.properties")) {
                    if (in != null) {
                        try (Reader r = new InputStreamReader(in,
                            StandardCharsets.UTF_8)) { pr.load(r); }
                        p.source = "classpath render3d/props.properties";
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[render3d] props table not readable: " + e);
        }
        // Properties only treats '#' as a comment at the start of a line, so inline comments are
        // cut off here, e.g. "voxel:0.5 # barrel" becomes "voxel:0.5".
        for (String k : pr.stringPropertyNames()) {
            String v = pr.getProperty(k).trim();
            int c = v.indexOf('#');
            if (c >= 0) v = v.substring(0, c).trim();
            if (k.equals("default.object")) p.defObject = parse(v);
            else if (k.equals("default.sheet")) p.defSheet = parse(v);
            else p.exact.put(k.trim(), parse(v));
        }
        return p;
    }

    /**
     * Splits the value at whitespace and each token at ':' into a name and its arguments; later
     * tokens overwrite earlier ones and an empty value gives a default CARD rule. For "lathe:40
     * light:FFAA00:5" the result is LATHE with 32 sides (clamped), light on, colour 0xFFAA00 and
     * radius 5. A bad number is logged, but fields already set by that token stay set, e.g.
     * "light:zz" still turns the light on.
     */
    static Rule parse(String v) {
        Rule r = new Rule();
        for (String t : v.split("\\s+")) {
            if (t.isEmpty()) continue;
            String[] parts = t.split(":");
            try {
                switch (parts[0]) {
                    case "card" -> r.type = CARD;
                    case "voxel" -> {
                        r.type = VOXEL;
                        // Both "voxel" and "voxel:auto" give -1, which means the depth is chosen
                        // automatically.
                        r.depth = (parts.length > 1 && !parts[1].equals("auto"))
                            ? Float.parseFloat(parts[1]) : -1f;
                    }
                    case "lathe" -> {
                        r.type = LATHE;
                        if (parts.length > 1)
                            r.sides = Math.max(4, Math.min(32, Integer.parseInt(parts[1])));
                    }
                    case "cross" -> r.type = CROSS;
                    case "lie" -> {
                        r.type = LIE;
                        r.depth = parts.length > 1 ? Float.parseFloat(parts[1]) : 0.35f;
                    }
                    case "table" -> {
                        r.type = TABLE;
                        r.depth = parts.length > 1 ? Float.parseFloat(parts[1]) : 0.45f;
                        // The optional third part is clamped to 0..15, e.g. "table:0.5:20" gives
                        // depth 0.5 and cut 15.
                        r.cut = parts.length > 2
                            ? Math.max(0, Math.min(15, Integer.parseInt(parts[2]))) : 0;
                    }
                    case "fencens" -> r.type = FENCE_NS;
                    case "float" -> r.floating = true;
                    case "nofoot" -> r.noFoot = true;
                    case "perch" -> r.perch = parts.length > 1 ? parts[1] : null;
                    case "core" -> r.core = true;
                    case "hide" -> r.hide = true;
                    case "height" -> r.height = parts.length > 1
                        ? Float.parseFloat(parts[1]) : 0f;
                    case "sway" -> r.sway = parts.length > 1
                        ? Float.parseFloat(parts[1]) : 1f;
                    case "light" -> {
                        r.light = true;
                        // Colour is read as hexadecimal, so "light:FF0000" gives 0xFF0000.
                        if (parts.length > 1) r.lightRgb = Integer.parseInt(parts[1], 16);
                        if (parts.length > 2) r.lightRadius = Float.parseFloat(parts[2]);
                        if (parts.length > 3) r.lightHeight = Float.parseFloat(parts[3]);
                        if (parts.length > 4) r.lightIntensity = Float.parseFloat(parts[4]);
                    }
                    default -> System.err.println("[render3d] props: unknown token " + t);
                }
            } catch (NumberFormatException ex) {
                System.err.println("[render3d] props: bad token " + t);
            }
        }
        return r;
    }

    /**
     * Table-only lookup: tries the rectangle key first, then the bare id, and returns null if
     * neither exists. For ids starting with 'i' the text from the first '.' on is dropped, so
     * "i12.3" is looked up as "i12". A non-null id must be non-empty, since its first char is
     * read.
     */
    public Rule explicit(String id, int xs, int ys, int w, int h) {
        if (id == null) return null;
        String base = id;
        int dot = base.indexOf('.');
        if (base.charAt(0) == 'i' && dot > 0) base = base.substring(0, dot);
        Rule r = exact.get(base + "@" + xs + "," + ys + "," + w + "," + h);
        return r != null ? r : exact.get(base);
    }

    /**
     * Same key order as explicit(), but a miss falls back to defObject for ids starting with 'i'
     * and to defSheet otherwise, including a null id.
     */
    public Rule lookup(String id, int xs, int ys, int w, int h) {
        if (id == null) return defSheet;
        String base = id;
        int dot = base.indexOf('.');
        if (base.charAt(0) == 'i' && dot > 0) base = base.substring(0, dot);
        Rule r = exact.get(base + "@" + xs + "," + ys + "," + w + "," + h);
        if (r == null) r = exact.get(base);
        if (r != null) return r;
        return id.charAt(0) == 'i' ? defObject : defSheet;
    }
}
