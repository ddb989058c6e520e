package gothic3.desktop.render3d.atmo;

/**
 * Tiny property-table parser for atmosphere.properties. Mapping lines are
 * {@code ts<tilesetId>=<weather kind>} or {@code map<mapId>=...}; window lines
 * are {@code window.ts<tilesetId> = bright|dark : <ids separated by comma,
 * semicolon or space>}. Lookup precedence: map id, then tile-set ids, then {@code default}.
 */
final class AtmoTable {

    /** Window ids for one tile-set and whether they are lit bright. */
    static final class WindowSet {
        boolean bright;
        int[] ids = new int[0];
    }

    private final java.util.Map<String, String> weather = new java.util.HashMap<>();
    private final java.util.Map<Integer, WindowSet> windows = new java.util.HashMap<>();
    private String deflt = "none";
    /** Human-readable source of the table. */
    String source = "built-in defaults";

    static AtmoTable load() {
        AtmoTable t = new AtmoTable();
        java.util.Properties p = new java.util.Properties();
        // The working-directory file wins over the classpath copy, so edits to it take effect
        // without a rebuild.
        java.io.File f = new java.io.File("game/src/main/resources/render3d/atmosphere.properties");
        try {
            if (f.isFile()) {
                try (java.io.Reader r = java.nio.file.Files.newBufferedReader(
                        f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                t.source = f.getPath();
            } else {
                try (java.io.InputStream in = AtmoTable.class.getClassLoader()
                        .getResourceAsStream("render3d/atmosphere.properties")) {
                    if (in != null) {
                        try (java.io.Reader r = new java.io.InputStreamReader(in,
                                java.nio.charset.StandardCharsets.UTF_8)) {
                            p.load(r);
                        }
                        t.source = "classpath render3d/atmosphere.properties";
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[render3d] atmosphere table not readable: " + e);
        }
        for (String k : p.stringPropertyNames()) {
            String v = p.getProperty(k).trim();
            // Values can never contain '#'. Everything from it on is dropped.
            int c = v.indexOf('#');          // tolerate trailing comments
            if (c >= 0) v = v.substring(0, c).trim();
            k = k.trim();
            if (k.equals("default")) {
                t.deflt = v;
            } else if (k.startsWith("window.ts")) {
                try {
                    WindowSet w = new WindowSet();
                    int colon = v.indexOf(':');
                    // With no colon, colon is -1: the prefix is empty, so the set is bright and
                    // the whole value is read as ids. "dark : 3, 7" gives bright=false, ids {3,7}.
                    w.bright = !v.substring(0, Math.max(0, colon)).trim().equalsIgnoreCase("dark");
                    // A leading space after the colon yields an empty first token, hence the
                    // isEmpty check. tmp is then trimmed to n entries.
                    String[] ids = v.substring(colon + 1).split("[,; ]+");
                    int[] tmp = new int[ids.length];
                    int n = 0;
                    for (String s : ids) {
                        if (!s.isEmpty()) {
                            tmp[n++] = Integer.parseInt(s);
                        }
                    }
                    w.ids = java.util.Arrays.copyOf(tmp, n);
                    // 9 is the length of "window.ts". A non-numeric suffix or id throws, and the
                    // whole line is skipped.
                    t.windows.put(Integer.parseInt(k.substring(9)), w);
                } catch (RuntimeException e) {
                    System.err.println("[render3d] atmosphere: bad window line " + k + " = " + v);
                }
            } else {
                // Any other key is stored as-is, but lookups only ever ask for "map<id>" and
                // "ts<id>".
                t.weather.put(k, v.toLowerCase());
            }
        }
        return t;
    }

    /** @return the lower-cased weather kind string for the map or tile-sets. */
    String weather(int mapId, int ts0, int ts1) {
        String v = weather.get("map" + mapId);
        if (v == null) {
            // ts1 is checked before ts0.
            v = weather.get("ts" + ts1);
        }
        if (v == null) {
            v = weather.get("ts" + ts0);
        }
        // deflt is lower-cased here because the default line is stored unchanged.
        return v != null ? v : deflt.toLowerCase();
    }

    /** @return the window set for a tile-set id, or null for no window polys. */
    WindowSet windows(int tileset1) {
        return windows.get(tileset1);
    }
}
