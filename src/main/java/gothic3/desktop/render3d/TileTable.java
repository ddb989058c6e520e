package gothic3.desktop.render3d;

import gothic3.desktop.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-tile shape table for the 3D renderer, read from {@code tiles.properties} files.
 *
 * <p><b>Grammar.</b> {@code mapM.layerN.TILE=RULE}, {@code tsN.layerN.TILE=RULE},
 * or a bare {@code layerN.TILE=RULE}. TILE is a single value or a range
 * {@code a-b} (same rule applies to every tile in it). Optional
 * {@code .dD} qualifier: the rule applies only at depth D; an
 * unqualified rule is the fallback for any depth. {@code mapM.cellL.X.Y}
 * overrides a single map cell, {@code default.layerL} sets the layer's default
 * shape, and {@code void} / {@code tsN.void} set the void tile (the tileset
 * form wins over the tileset-less one). RULE is {@code kind[:P[:P2]][ # comment]};
 * a trailing {@code # ...} comment is preserved when the rule is rewritten.
 *
 * <p><b>Resolution.</b> cell -> map tile (with, then without depth) ->
 * (layer, tileset, tile, depth) -> (layer, tile, depth) -> (layer, tileset, tile)
 * -> (layer, tile) -> layer default.
 */
public final class TileTable {
    public static final float DECK_H = 0.75f;
    public static final float FLIGHT_RISE = 0.3f;

    public enum Kind { FLOOR, FLAT, UPRIGHT, SLOPE, CROSS, BLOCK, HIDDEN, STEPS, DECK, STAIRS, FLIGHT }

    public static final class Shape {
        public final Kind kind;
        /** Primary parameter; its default depends on the kind. */
        public final float param;
        /** Secondary parameter, used by STAIRS and FLIGHT. */
        public final float param2;

        public Shape(Kind kind, float param) {
            // These second-parameter defaults match the ones Shape.parse fills in for STAIRS and
            // FLIGHT.
            this(kind, param, kind == Kind.STAIRS ? 0.75f : kind == Kind.FLIGHT ? FLIGHT_RISE : 0f);
        }

        public Shape(Kind kind, float param, float param2) {
            this.kind = kind;
            this.param = param;
            this.param2 = param2;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Shape && ((Shape) o).kind == kind
                    && ((Shape) o).param == param && ((Shape) o).param2 == param2;
        }

        @Override public int hashCode() {
            return (kind.hashCode() * 31 + Float.hashCode(param)) * 31 + Float.hashCode(param2);
        }

        /** Canonical value form — also the form {@link #parse} accepts. */
        @Override public String toString() {
            String s = kind.name().toLowerCase();
            // FLOOR writes its parameter only when positive. The MIN_VALUE marker of an explicit
            // floor:0 is positive, so it is written too. FLAT, UPRIGHT, CROSS and HIDDEN never
            // carry one.
            boolean withParam = kind == Kind.SLOPE || kind == Kind.BLOCK
                    || kind == Kind.STEPS || kind == Kind.DECK
                    || kind == Kind.STAIRS || kind == Kind.FLIGHT
                    || (kind == Kind.FLOOR && param > 0);
            if (!withParam) return s;
            // An explicit floor:0 is stored as MIN_VALUE, so it serialises back as "floor:0".
            s += ":" + (kind == Kind.FLOOR && param == Float.MIN_VALUE ? "0" : fmt(param));
            return (kind == Kind.STAIRS || kind == Kind.FLIGHT) ? s + ":" + fmt(param2) : s;
        }

        private static String fmt(float f) {
            // Whole values drop the fraction: 4f writes as "4", 0.75f as "0.75".
            return f == Math.rint(f) ? String.valueOf((int) f) : String.valueOf(f);
        }

        /** @throws IllegalArgumentException for an unknown kind. */
        public static Shape parse(String value) {
            // Parts beyond the third are ignored. A bad number throws NumberFormatException, which
            // is itself an IllegalArgumentException.
            String[] p = value.trim().split(":");
            Kind k = Kind.valueOf(p[0].trim().toUpperCase());
            // Defaults for an omitted P. For example, "stairs" gives 4 and 0.75, and "flight:5"
            // gives 5 and 0.30.
            float def = k == Kind.STEPS || k == Kind.STAIRS ? 4f
                    : k == Kind.FLIGHT ? 3f
                    : k == Kind.BLOCK ? 0.5f
                    : k == Kind.SLOPE ? 45f
                    : k == Kind.DECK ? DECK_H : 0f;
            float param = p.length > 1 ? Float.parseFloat(p[1]) : def;
            if (k == Kind.FLOOR && p.length > 1 && param == 0) {
                // Keep an explicit floor:0 distinct from a bare floor.
                param = Float.MIN_VALUE;
            }
            if (k == Kind.STAIRS || k == Kind.FLIGHT) {
                return new Shape(k, param, p.length > 2 ? Float.parseFloat(p[2])
                        : k == Kind.FLIGHT ? FLIGHT_RISE : 0.75f);
            }
            return new Shape(k, param);
        }
    }

    /** The key of one rule: {@code default.layerL}, {@code void} / {@code tsN.void},
     *  {@code mapM.cellL.X.Y}, or a tile key — plain {@code layerL.TILE[.dD]},
     *  map-scoped {@code mapM.…} or tileset-scoped {@code tsN.…}. */
    public static final class Spec {
        public enum Type { TILE, VOID, DEFAULT, CELL }

        public Type type = Type.TILE;
        public int mapId = -1;      // map-scoped rule when >= 0
        public int layer;
        public int tileset = -1;    // tileset-scoped rule when >= 0
        public int lo, hi;
        public int depth = -1;      // <0 = no .dD qualifier
        public int cx, cy;          // CELL coordinates

        /** @throws IllegalArgumentException for an unknown reference. */
        public static Spec parse(String key) {
            Spec s = new Spec();
            key = key.trim();
            if (key.startsWith("default.layer")) {
                s.type = Type.DEFAULT;
                // The layer is one digit, read from the single character after the prefix.
                s.layer = key.charAt("default.layer".length()) - '0';
                return s;
            }
            // Checked before the map/ts prefixes so that tsN.void is read as a void key. Any key
            // ending in "void" takes this branch.
            if (key.endsWith("void")) {
                s.type = Type.VOID;
                if (key.startsWith("ts")) {
                    s.tileset = Integer.parseInt(key.substring(2, key.indexOf('.')));
                }
                return s;
            }
            if (key.startsWith("map")) {
                // The map and ts prefixes are exclusive, so a key gets at most one of mapId and
                // tileset.
                int dot = key.indexOf('.');
                s.mapId = Integer.parseInt(key.substring(3, dot));
                key = key.substring(dot + 1);
            } else if (key.startsWith("ts")) {
                int dot = key.indexOf('.');
                s.tileset = Integer.parseInt(key.substring(2, dot));
                key = key.substring(dot + 1);
            }
            String[] a = key.split("\\.");
            if (a[0].startsWith("cell")) {
                // A cell key is valid only when map-scoped and with exactly the cellL, X and Y
                // parts.
                if (s.mapId < 0 || a.length != 3) {
                    throw new IllegalArgumentException("expected mapM.cellL.X.Y");
                }
                s.type = Type.CELL;
                s.layer = a[0].charAt(4) - '0';
                s.cx = Integer.parseInt(a[1]);
                s.cy = Integer.parseInt(a[2]);
                return s;
            }
            if (!a[0].startsWith("layer")) throw new IllegalArgumentException("expected layerN");
            s.layer = a[0].charAt(5) - '0';
            if (s.layer < 0 || s.layer > 1) throw new IllegalArgumentException("layer must be 0 or 1");
            // The third part is read as dN with its first character dropped. Parts after it are
            // ignored.
            if (a.length > 2) s.depth = Integer.parseInt(a[2].substring(1));
            String r = a[1];
            int dash = r.indexOf('-');
            // dash > 0 keeps a leading minus as a sign rather than a range. A range with lo > hi
            // installs no tiles.
            if (dash > 0) {
                s.lo = Integer.parseInt(r.substring(0, dash));
                s.hi = Integer.parseInt(r.substring(dash + 1));
            } else {
                s.lo = s.hi = Integer.parseInt(r);
            }
            return s;
        }

        /** Canonical reference form (round-trips {@link #parse}; a range of
         *  one tile writes as a single value). */
        public String format() {
            switch (type) {
                case VOID:
                    return tileset >= 0 ? "ts" + tileset + ".void" : "void";
                case DEFAULT:
                    return "default.layer" + layer;
                case CELL:
                    return "map" + mapId + ".cell" + layer + "." + cx + "." + cy;
                default:
                    // A map scope wins over a tileset; parse never sets both.
                    String p = mapId >= 0 ? "map" + mapId + "." : (tileset >= 0 ? "ts" + tileset + "." : "");
                    return p + "layer" + layer + "." + (lo == hi ? String.valueOf(lo) : lo + "-" + hi)
                            + (depth >= 0 ? ".d" + depth : "");
            }
        }

        /** @return true when {@code o} targets the same map, or the same tileset when not map-scoped. */
        public boolean sameSection(Spec o) {
            // Map-scoped specs compare only mapId. The tileset is compared only when neither is
            // map-scoped.
            return mapId == o.mapId && (mapId >= 0 || tileset == o.tileset);
        }

        /** @return true when {@code o} has the same type, map, tileset, layer and depth. */
        public boolean sameScope(Spec o) {
            return type == o.type && mapId == o.mapId && tileset == o.tileset
                    && layer == o.layer && depth == o.depth;
        }
    }

    /** A parsed property line: {@code key = <shape or void tile># trailing}. */
    public static final class Rule {
        public Spec spec;
        public Shape shape;
        public int voidTile;
        /** Verbatim remainder from the comment char on (including its
         *  whitespace) — preserved on rewrite. */
        public String trailing = "";

        /** @return the rule, or null for blank, comment or unparseable lines. */
        public static Rule parse(String raw) {
            String t = raw.trim();
            // Lines starting with # or ! are comments, as in java.util.Properties.
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) return null;
            // Only the first '=' splits key from value, so the value may contain more.
            int eq = t.indexOf('=');
            if (eq < 0) return null;
            Rule r = new Rule();
            // Number, enum and index errors from either parser are caught, so a malformed line
            // yields null rather than an exception.
            try {
                r.spec = Spec.parse(t.substring(0, eq));
                String v = t.substring(eq + 1);
                int c = v.indexOf('#');
                String tr = "";
                if (c >= 0) {
                    // The whitespace before '#' moves into trailing, so a rewrite keeps the
                    // original spacing: "slope:30   # ramp" keeps "   # ramp".
                    int s = c;
                    while (s > 0 && Character.isWhitespace(v.charAt(s - 1))) s--;
                    tr = v.substring(s);
                    v = v.substring(0, s);
                }
                v = v.trim();
                r.trailing = tr;
                if (r.spec.type == Spec.Type.VOID) r.voidTile = Integer.parseInt(v);
                else r.shape = Shape.parse(v);
                return r;
            } catch (RuntimeException e) { return null; }
        }

        public String format() {
            // Always written with " = ", whatever the original spacing around '='.
            return spec.format() + " = "
                    + (spec.type == Spec.Type.VOID ? String.valueOf(voidTile) : shape.toString())
                    + trailing;
        }
    }

    /** Provenance of a resolved shape. */
    public enum Level { DEFAULT, TABLE, MAP_TILE, CELL }

    /** A resolved shape with where it came from ({@code source} names the matching key). */
    public static final class Resolved {
        public Shape shape;
        public Level level = Level.DEFAULT;
        public String source = "";
        /** The depth qualifier of the matched key (-1 = depth-free). */
        public int keyDepth = -1;
        /** The tileset the matched key is bound to (-1 = tileset-less). */
        public int keyTileset = -1;
    }

    private static final Shape[] DEFAULT = {
        new Shape(Kind.FLOOR, 0f),       // layer 0: floor
        new Shape(Kind.UPRIGHT, 0f),     // layer 1: upright
    };

    /**
     * Copied so DEFAULT rules change only this table, never the shared array.
     */
    private final Shape[] defaults = DEFAULT.clone();
    private final Map<Long, Shape> map = new HashMap<>();
    /** Label of the key that installed each {@link #map} entry. */
    private final Map<Long, String> origin = new HashMap<>();
    private final Map<Long, Shape> mapTile = new HashMap<>();
    private final Map<Long, Shape> cells = new HashMap<>();
    private final Map<Integer, Integer> voidTile = new HashMap<>();
    private String source = "(defaults)";
    private File saveTarget;
    /** True when {@link #saveTarget} is the {@link #userFile()} rather than an
     *  explicitly given override file. */
    private boolean saveTargetIsUserFile;
    private int version;

    public String source() { return source; }
    public int version() { return version; }
    /** @return the explicit override file, or the user file when none was given. */
    public File saveTarget() { return saveTarget; }

    /** True when {@link #saveTarget} is the user file rather than an explicit override. */
    public boolean saveTargetIsUserFile() { return saveTargetIsUserFile; }

    /** The save target when no override file is given. */
    public static File userFile() {
        return new File(Config.configDir(), "tiles.properties");
    }

    public int voidTile(int tileset) {
        Integer t = voidTile.get(tileset);
        // A tileset-specific void tile beats the tileset-less one; -1 means none is set.
        if (t == null) t = voidTile.get(-1);
        return t == null ? -1 : t;
    }

    private static long key(int layer, int tileset, int tile, int depth) {
        // Packs four fields into one long: layer from bit 40, tileset+1 in bits 20-39, tile in
        // bits 8-19, depth+1 in bits 0-7. The +1 turns the "none" value -1 into 0, so it adds no
        // sign bits. Fields stay apart only while tile < 4096 and depth+1 < 256. Example: key(1,
        // 2, 5, 3) = 0x10000300504.
        return (long) layer << 40 | (long) (tileset + 1) << 20 | (long) tile << 8 | depth + 1;
    }

    private static long mapKey(int mapId, int layer, int tile, int depth) {
        // Same scheme with mapId+1 from bit 32, layer from bit 20, tile in bits 8-19 and depth+1
        // in bits 0-7. Example: mapKey(0, 1, 7, -1) = 0x100100700.
        return (long) (mapId + 1) << 32 | (long) layer << 20 | (long) tile << 8 | depth + 1;
    }

    private static long cellKey(int mapId, int layer, int x, int y) {
        // mapId+1 from bit 40, layer in bits 36-39, x in bits 16-35, y in bits 0-15. Keys stay
        // distinct only for non-negative coordinates with y below 65536. Example: cellKey(0, 1, 3,
        // 4) = 0x11000030004.
        return (long) (mapId + 1) << 40 | (long) layer << 36 | (long) x << 16 | y;
    }

    public Shape get(int layer, int tileset, int tile, int depth) {
        // Tileset-bound keys beat tileset-less ones at the same depth, and any depth-qualified key
        // beats every depth-free one.
        Shape s = map.get(key(layer, tileset, tile, depth));
        if (s == null) s = map.get(key(layer, -1, tile, depth));
        // The depth-free fallbacks run only for a real depth. With depth -1, the two lookups above
        // already hit the depth-free keys.
        if (s == null && depth >= 0) s = map.get(key(layer, tileset, tile, -1));
        if (s == null && depth >= 0) s = map.get(key(layer, -1, tile, -1));
        return s != null ? s : defaults[layer];
    }

    /** Cell and map-tile overrides first, then the tile table. */
    public Shape get(int mapId, int layer, int tileset, int tile, int depth, int x, int y) {
        // Skipping empty maps avoids building keys on the common path.
        if (!cells.isEmpty()) {
            Shape s = cells.get(cellKey(mapId, layer, x, y));
            if (s != null) return s;
        }
        if (!mapTile.isEmpty()) {
            Shape s = mapTile.get(mapKey(mapId, layer, tile, depth));
            if (s == null && depth >= 0) s = mapTile.get(mapKey(mapId, layer, tile, -1));
            if (s != null) return s;
        }
        return get(layer, tileset, tile, depth);
    }

    /** Like {@link #get(int, int, int, int, int, int, int)}, also reporting which key matched. */
    public Resolved resolve(int mapId, int layer, int tileset, int tile, int depth, int x, int y) {
        Resolved r = new Resolved();
        Shape s;
        if (mapId >= 0 && (s = cells.get(cellKey(mapId, layer, x, y))) != null) {
            r.shape = s;
            r.level = Level.CELL;
            r.source = "map" + mapId + ".cell" + layer + "." + x + "." + y;
            return r;
        }
        if (mapId >= 0) {
            for (int d : depth >= 0 ? new int[]{depth, -1} : new int[]{-1}) {
                Shape ms = mapTile.get(mapKey(mapId, layer, tile, d));
                if (ms != null) {
                    r.shape = ms;
                    r.level = Level.MAP_TILE;
                    r.keyDepth = d;
                    r.source = "map" + mapId + ".layer" + layer + "." + tile + (d >= 0 ? ".d" + d : "");
                    return r;
                }
            }
        }
        // Depth-free candidates are only tried separately when a depth was given.
        int[][] order = {{tileset, depth}, {-1, depth}, {tileset, -1}, {-1, -1}};
        // With depth -1, entries 2 and 3 would repeat the keys of entries 0 and 1, so they are
        // skipped.
        for (int i = 0; i < order.length && (i < 2 || depth >= 0); i++) {
            long k = key(layer, order[i][0], tile, order[i][1]);
            Shape ts = map.get(k);
            if (ts != null) {
                r.shape = ts;
                r.level = Level.TABLE;
                r.keyTileset = order[i][0];
                r.keyDepth = order[i][1];
                // Entries installed by apply or setTile always have an origin; "table" is only a
                // fallback.
                r.source = origin.getOrDefault(k, "table");
                return r;
            }
        }
        r.shape = defaults[layer];
        r.source = "default.layer" + layer;
        return r;
    }

    /** Exact tile entry, or null. */
    public Shape tileEntry(int layer, int tileset, int tile, int depth) {
        return map.get(key(layer, tileset, tile, depth));
    }

    /** Exact map-tile entry, or null. */
    public Shape mapTileEntry(int mapId, int layer, int tile, int depth) {
        return mapTile.get(mapKey(mapId, layer, tile, depth));
    }

    /** Cell entry, or null. */
    public Shape cellEntry(int mapId, int layer, int x, int y) {
        return cells.get(cellKey(mapId, layer, x, y));
    }

    /** Installs (non-null) or removes (null) a tile entry.
     *  @return the previous entry. */
    public Shape setTile(int layer, int tileset, int tile, int depth,
                         Shape shape) {
        long k = key(layer, tileset, tile, depth);
        Shape prev = shape == null ? map.remove(k) : map.put(k, shape);
        if (shape == null) {
            origin.remove(k);
        } else {
            Spec sp = new Spec();
            sp.layer = layer;
            sp.tileset = tileset;
            sp.hi = tile;
            sp.lo = tile;
            sp.depth = depth;
            // Edited entries show "(edited)" in resolve's source instead of a file name.
            origin.put(k, sp.format() + " (edited)");
        }
        // version is bumped on every call, even when nothing changed, so callers can compare it to
        // detect edits.
        version++;
        return prev;
    }

    /** Installs (non-null) or removes (null) a map-tile entry.
     *  @return the previous entry. */
    public Shape setMapTile(int mapId, int layer, int tile, int depth, Shape shape) {
        long k = mapKey(mapId, layer, tile, depth);
        Shape prev = shape == null ? mapTile.remove(k) : mapTile.put(k, shape);
        version++;
        return prev;
    }

    /** Installs (non-null) or removes (null) a cell entry.
     *  @return the previous entry. */
    public Shape setCell(int mapId, int layer, int x, int y, Shape shape) {
        long k = cellKey(mapId, layer, x, y);
        Shape prev = shape == null ? cells.remove(k) : cells.put(k, shape);
        version++;
        return prev;
    }

    /** Loads the table: an existing {@code file} (after a sibling
     *  {@code tiles-auto.properties}, if any), otherwise the built-in resources
     *  followed by the {@link #userFile()}. */
    public static TileTable load(File file) {
        TileTable t = new TileTable();
        try {
            // A null file or one that is not a regular file falls back to the built-in resources,
            // and saves then go to the user file.
            if (file != null && file.isFile()) {
                // The explicit override replaces both built-in files and is the save target.
                File auto = new File(file.getAbsoluteFile().getParentFile(), "tiles-auto.properties");
                // Loaded first so that rules in the explicit file replace its entries.
                if (auto.isFile()) t.loadLines(Files.readAllLines(auto.toPath(), StandardCharsets.UTF_8), auto.getPath());
                t.loadLines(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), file.getPath());
                t.source = file.getPath();
                t.saveTarget = file;
            } else {
                try (InputStream in = TileTable.class.getClassLoader()
                        .getResourceAsStream("render3d/tiles-auto.properties")) {
                    if (in != null) t.loadLines(Arrays.asList(new String(in.readAllBytes(),
                            StandardCharsets.UTF_8).split("\r?\n", -1)),
                            "builtin:tiles-auto.properties");
                }
                try (InputStream in = TileTable.class.getClassLoader()
                        .getResourceAsStream("render3d/tiles.properties")) {
                    if (in != null) {
                        t.loadLines(Arrays.asList(new String(in.readAllBytes(),
                                StandardCharsets.UTF_8).split("\r?\n", -1)), "builtin");
                        // source is set only when the main resource exists; otherwise it stays
                        // "(defaults)" and the user file path is appended to that.
                        t.source = "classpath:render3d/tiles.properties";
                    }
                }
                File u = userFile();
                // The user file is the save target even when it does not exist yet.
                t.saveTarget = u;
                t.saveTargetIsUserFile = true;
                if (u.isFile()) {
                    t.loadLines(Files.readAllLines(u.toPath(), StandardCharsets.UTF_8), u.getPath());
                    t.source = t.source + " + " + u.getPath();
                }
            }
        } catch (Exception e) {
            // A read failure keeps the rules loaded so far. In the explicit-file branch,
            // saveTarget then stays null.
            System.err.println("[render3d] cannot read tile table: " + e);
        }
        return t;
    }

    /** File name of the source currently being loaded, used in the origin labels. */
    private String srcLabel = "";

    private void loadLines(List<String> lines, String name) {
        // Kept in a field so apply can tag origin labels with the file name.
        srcLabel = new File(name).getName();
        // n counts every line, blank and comment lines too, so it matches the file's 1-based line
        // numbers.
        int n = 0;
        for (String raw : lines) {
            n++;
            String tr = raw.trim();
            // Filtered here as well because Rule.parse also returns null for these, and they must
            // not be reported as bad lines.
            if (tr.isEmpty() || tr.startsWith("#") || tr.startsWith("!")) continue;
            Rule r = Rule.parse(raw);
            // Unparseable ice/snow lines are skipped silently.
            if (r == null && (tr.startsWith("ice=") || tr.startsWith("ice ")
                    || tr.startsWith("ice.") || tr.startsWith("snow"))) {
                continue;
            }
            if (r == null) {
                System.err.println("[render3d] tile table: bad line "
                        + name + ":" + n + ": " + tr);
                continue;
            }
            apply(r);
        }
    }

    /** Installs one rule; later rules replace earlier ones for the same key. */
    private void apply(Rule r) {
        Spec sp = r.spec;
        switch (sp.type) {
            // DEFAULT, CELL and VOID rules fill a single slot and get no origin label.
            case DEFAULT: defaults[sp.layer] = r.shape; return;
            case CELL: cells.put(cellKey(sp.mapId, sp.layer, sp.cx, sp.cy), r.shape); return;
            case VOID: voidTile.put(sp.tileset, r.voidTile); return;
            case TILE: break;
        }
        String text = sp.format();
        // A range installs the same shape and origin text for every tile. Later rules overwrite
        // earlier ones key by key.
        for (int t = sp.lo; t <= sp.hi; t++) {
            if (sp.mapId >= 0) {
                mapTile.put(mapKey(sp.mapId, sp.layer, t, sp.depth), r.shape);
            } else {
                long k = key(sp.layer, sp.tileset, t, sp.depth);
                map.put(k, r.shape);
                origin.put(k, text + " [" + srcLabel + "]");
            }
        }
    }

    /** Raw lines of a file, or an empty list when it can't be read. */
    public static List<String> readLines(File f) {
        try {
            if (f != null && f.isFile()) {
                // Returns a mutable copy. A null, missing or unreadable file gives an empty list.
                return new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[render3d] cannot read " + f + ": " + e);
        }
        return new ArrayList<>();
    }

}
