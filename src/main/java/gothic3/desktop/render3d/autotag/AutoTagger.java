package gothic3.desktop.render3d.autotag;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Assigns a conservative shape tag ({@code flat} / {@code slope:55} /
 * {@code upright} / {@code cross} / {@code floor:&lt;id&gt;} / {@code hidden}) to
 * every renderable (layer, tileset, base tile) by looking at the real sprites
 * and the build data together.
 *
 * <p>Run with a built game jar on the class path (README.md, AutoTagger). Output:
 *
 * <ul>
 *   <li>{@code game/src/main/resources/render3d/tiles-auto.properties} — the
 *       generated base table, one line per tile, every line with {@code conf} +
 *       {@code reason}. The hand-maintained tiles.properties is loaded ON TOP
 *       and always wins.</li>
 *   <li>{@code --merge <file>} additionally writes the generated table followed
 *       by the hand tags to the given file.</li>
 *   <li>{@code --report} prints a report afterwards.</li>
 * </ul>
 *
 * <p>The heuristic is documented below and per tile in the {@code reason}.
 */
public final class AutoTagger
{
    /** The single slope angle in degrees. */
    static final float SLOPE_DEG = 55f;

    final GameData data;
    final Collector col;
    /** Result per (layer,ts,id). */
    static final class Tag { int layer, ts, id; String shape; float conf; String reason; String fix; }
    final Map<Long, Features> feat = new HashMap<>();
    final List<Tag> tags = new ArrayList<>();
    final Map<Integer, Integer> voidTiles = new TreeMap<>();
    /** ts<<8|id -> shape, layer-1 only (needed for roof cover and floor:N targets). */
    final Map<Integer, String> l1Shape = new HashMap<>();

    AutoTagger() throws Exception
    {
        this.data = new GameData();
        this.col = new Collector(data);
        attachImages();
        decide();
    }

    /** tile images come from the tileset sheets (loaded once per tileset) */
    private void attachImages()
    {
        Map<Integer, GameData.Sheet> sheets = new HashMap<>();
        for (TileStats s : col.stats.values())
        {
            GameData.Sheet sh = sheets.computeIfAbsent(s.ts, t -> data.sheet(t, 0));
            if (sh != null && s.id < sh.count()) s.img = Features.of(sh.tile(s.id), sh.tw, sh.th);
        }
    }

    private void decide()
    {
        // 1. per tileset: the clean (walkable, opaque, non-dark) layer-0 base
        //    tile used most often on the fixed maps — what un-roofed ground looks like there.
        Map<Integer, TileStats> ground = new HashMap<>();
        for (TileStats s : col.stats.values())
        {
            if (s.layer == 0 && s.img != null && s.walk >= 0.9f * s.n && s.img.dark <= 0.1f && !(s.img.coverage < 0.99f))
            {
                TileStats g = ground.get(s.ts);
                if (g == null || s.fixedN > g.fixedN) ground.put(s.ts, s);
            }
        }
        // 2. classify every tile that occurs at least once, in a stable order
        //    (highest layer first so "covered" is known when layer-0 is judged)
        List<TileStats> all = new ArrayList<>(col.stats.values());
        all.sort((a, b) -> a.layer != b.layer ? b.layer - a.layer
            : a.ts != b.ts ? a.ts - b.ts : a.id - b.id);
        for (TileStats s : all)
        {
            if (s.img == null || s.n == 0) continue;
            Tag t = new Tag();
            t.layer = s.layer; t.ts = s.ts; t.id = s.id;
            if (s.img.coverage == 0f)
            {
                t.shape = "hidden"; t.conf = .99f; t.reason = "fully-transparent";
            }
            else if (s.layer == 0)
            {
                layer0(s, t, ground.get(s.ts));
                tags.add(t);
                continue;
            }
            else
            {
                layer1(s, t);
            }
            tags.add(t);
            if (t.layer == 1) l1Shape.put(t.ts << 8 | t.id,
                t.reason.startsWith("void-cap") ? "cap" : t.shape);
        }
        // output order: tileset, then layer, then id
        tags.sort((a, b) -> a.ts != b.ts ? a.ts - b.ts
            : a.layer != b.layer ? a.layer - b.layer : a.id - b.id);
        // 3. void tiles: per layer-0 tileset of the fixed maps, count all cells,
        //    the cells without a layer-0 tile, and those of them whose layer-1
        //    tile counts as a roof. If enough void cells are roofed, the
        //    tileset's ground tile is used for them.
        Map<Integer, int[]> voids = new HashMap<>();
        for (GameData.MapInfo m : data.maps)
        {
            if (m.prefab()) continue;
            int[] v = voids.computeIfAbsent(m.ts0, k -> new int[3]);
            for (int i = 0; i < m.cells.length; i++)
            {
                v[2]++;
                if ((m.cells[i] & 0xff) != 0xff) continue;
                v[0]++;
                if (roof(m, i)) v[1]++;
            }
        }
        for (Map.Entry<Integer, int[]> e : voids.entrySet())
        {
            int[] v = e.getValue();
            TileStats g = ground.get(e.getKey());
            if (g != null && v[0] > .01 * v[2] && v[1] >= .3 * v[0]) voidTiles.put(e.getKey(), g.id);
        }
    }

    /** occurrences of roof layer-1 tiles above this tile */
    private int roofCover(TileStats s)
    {
        int c = 0;
        for (Map.Entry<Integer, Integer> e : s.cover.entrySet())
        {
            if (covers(e.getKey())) c += e.getValue();
        }
        return c;
    }

    /** does the layer-1 tile ts<<8|id count as a roof? It must be classified,
     *  must not be a void cap, and its tileset must contain a slope tile. */
    private boolean covers(int key)
    {
        String sh = l1Shape.get(key);
        if (sh == null || sh.equals("cap")) return false;
        for (Map.Entry<Integer, String> e : l1Shape.entrySet())
        {
            if (e.getKey() >> 8 == key >> 8 && kind(e.getValue()).equals("slope")) return true;
        }
        return false;
    }

    /** whether the layer-1 tile on this cell counts as a roof */
    private boolean roof(GameData.MapInfo m, int i)
    {
        int l1 = m.cells[i] >> 16 & 0xff;
        return l1 != 0xff && covers(m.ts1 << 8 | l1);
    }

    /** layer-0: plain floor, or a dark tile mostly under roofs that is
     *  replaced by the tileset's ground tile ({@code floor:<id>}). */
    private void layer0(TileStats s, Tag t, TileStats ground)
    {
        Features f = s.img;
        float walk = (float) s.walk / s.n;
        float cov = (float) roofCover(s) / s.n;
        if (System.getProperty("autotag.debug") != null && f.dark > .5f) System.err.println("dark L0 ts" + s.ts + " #" + s.id + " cover=" + s.cover + " roof=" + cov);
        if (f.dark > .6f && cov > .3f && ground != null && ground.ts == s.ts && ground.id != s.id)
        {
            t.shape = "floor:" + ground.id; t.conf = .8f;
            t.reason = String.format(Locale.ROOT, "dark=%.2f under-roof=%.2f", f.dark, cov);
        }
        else
        {
            t.shape = "floor";
            t.conf = walk > .5f ? .6f + .4f * walk : .5f;
            t.reason = String.format(Locale.ROOT, "walk=%.2f", walk);
        }
    }

    /** layer-1: flat / slope:55 / cross / upright */
    private void layer1(TileStats s, Tag t)
    {
        Features f = s.img;
        float n = s.n;
        if (n == 0) return;
        float meanD = 0;
        for (int d = 0; d < 8; d++) meanD += d * s.depth[d];
        meanD /= n;
        float d0 = (float) s.depth[0] / n;
        float top = s.top / n;
        float single = s.single / n;
        float wSelf = s.onWalkSelf / n;
        float wBase = s.onWalkBase / n;
        String stat = String.format(Locale.ROOT, "n=%d d=%.1f top=%.2f", s.n, meanD, top);

        // cross: partly transparent, ragged, saturated sprite with inner holes,
        // not snowy, standing low
        if (f.coverage < .7f && f.ragged > .35f && f.holes > .1f && f.sat > 25
            && f.snow < .2f && meanD < 1.5f)
        {
            t.shape = "cross"; t.conf = .6f;
            t.reason = String.format(Locale.ROOT, "ragged=%.2f cover=%.2f %s",
                f.ragged, f.coverage, stat);
            return;
        }
        if (d0 >= .8f && single >= .5f && wSelf >= .8f && wBase >= .8f)
        {
            t.shape = "flat"; t.conf = .5f + .3f * single;
            t.reason = String.format(Locale.ROOT, "walkable-single %s", stat);
            return;
        }
        // slope look: smooth light (snowy) planes or gable corner cutouts
        boolean snowy = f.snow >= .5f && f.smooth < 40;
        boolean voidCap = f.dark >= .5f; // cap: mostly dark sprite
        boolean gable = !voidCap && f.cornerHole >= .12f && f.cornerHole <= .55f
            && f.coverage >= .4f && f.coverage < .9f && f.smooth < 20;
        if (snowy || gable)
        {
            boolean standalone = meanD >= 1.5f || snowy && top >= .9f && s.n >= 20;
            if (standalone)
            {
                float c = .55f + .1f * Math.min(3, meanD - 1.5f) + .1f * top;
                t.shape = "slope:55"; t.conf = Math.min(.95f, c);
                t.reason = String.format(Locale.ROOT, "%s snow=%.2f hole=%.2f smooth=%.0f %s",
                    snowy ? "smooth-light" : "gable", f.snow, f.cornerHole, f.smooth, stat);
                return;
            }
        }
        // upright wall / void cap / fallback
        t.shape = "upright";
        if (voidCap)
        {
            t.conf = .7f;
            t.reason = String.format(Locale.ROOT, "void-cap dark=%.2f %s", f.dark, stat);
            return;
        }
        t.conf = .6f + .2f * Math.min(1, (1 - top) + (meanD < 1.5f ? .5f : 0f));
        t.reason = String.format(Locale.ROOT, "wall snow=%.2f smooth=%.0f %s", f.snow, f.smooth, stat);
    }

    // ----- manual entries (tiles.properties) always win ---------------------

    /** manual table: lines "tsN.layerL.ID = shape" plus ranges "tsN.layerL.S-E = shape". */
    static Map<String, String> readTable(File f) throws Exception
    {
        Map<String, String> m = new HashMap<>();
        if (f == null || !f.isFile()) return m;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
        {
            String t = raw.trim();
            if (t.isEmpty() || t.startsWith("#") || !t.contains("=")) continue;
            String k = t.substring(0, t.indexOf('=')).trim();
            String v = t.substring(t.indexOf('=') + 1);
            // strip inline comment
            if (v.contains("#")) v = v.substring(0, v.indexOf('#'));
            v = v.trim();
            if (!k.startsWith("ts")) continue;
            String[] a = k.split("\\.");
            if (a.length < 2 || !a[1].startsWith("layer")) continue;
            int ts = Integer.parseInt(a[0].substring(2));
            int layer = a[1].charAt(5) - '0';
            String r = a[2];
            int lo, hi;
            if (r.contains("-"))
            {
                lo = Integer.parseInt(r.substring(0, r.indexOf('-')));
                hi = Integer.parseInt(r.substring(r.indexOf('-') + 1));
            }
            else lo = hi = Integer.parseInt(r);
            for (int i = lo; i <= hi; i++) m.put(layer + "/" + ts + "/" + i, v);
        }
        return m;
    }

    /** shape kind: the part before the first ':' (flat/upright/cross/floor/slope) */
    static String kind(String shape)
    {
        int c = shape.indexOf(':');
        return c < 0 ? shape : shape.substring(0, c);
    }

    // ----- output -----------------------------------------------------------

    void write(File out, Map<String, String> hand) throws Exception
    {
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter w = new PrintWriter(out, "UTF-8"))
        {
            w.println("# GENERATED by gothic3.desktop.render3d.autotag.AutoTagger - do not edit, regenerate with the AutoTagger (README.md)");
            w.println("# Automatic tile -> 3D shape tags. Loaded UNDER tiles.properties: hand tags win.");
            w.println("# Every line: tsN.layerL.<id> = shape   # conf=<0..1> reason=<why>   ('visual' = fixed by looking at screenshots)");
            int prefabs = (int) data.maps.stream().filter(GameData.MapInfo::prefab).count();
            w.println("# Statistics come from all " + (data.maps.size() - prefabs) + " maps + " + prefabs
                + " prefab rooms of data file d (walkable bit, layer-1 depth tag columns, tile pixels).");
            w.println();
            int lastTs = -2, lastLayer = -2;
            for (Tag t : tags)
            {
                // hand entries win at load time; every tag is still emitted
                if (hand.containsKey(t.layer + "/" + t.ts + "/" + t.id)) { }
                if (t.ts != lastTs || t.layer != lastLayer)
                {
                    w.println();
                    w.println("# --- tileset " + t.ts + " layer " + t.layer);
                    lastTs = t.ts; lastLayer = t.layer;
                }
                w.println("ts" + t.ts + ".layer" + t.layer + "." + t.id
                    + " = " + t.shape + "   # conf="
                    + String.format(Locale.ROOT, "%.2f", t.conf) + " reason=" + t.reason);
            }
            w.println();
            for (Map.Entry<Integer, Integer> e : voidTiles.entrySet())
            {
                w.println("ts" + e.getKey() + ".void = " + e.getValue()
                    + "   # conf=0.70 reason=layer-0 holes are covered by layer-1 roofs");
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        File out = new File("game/src/main/resources/render3d/tiles-auto.properties");
        File handF = new File("game/src/main/resources/render3d/tiles.properties");
        File merge = null;
        boolean report = false;
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--out": out = new File(args[++i]); break;
                case "--hand": handF = new File(args[++i]); break;
                case "--merge": merge = new File(args[++i]); break;
                case "--report": report = true; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        AutoTagger a = new AutoTagger();
        Map<String, String> hand = readTable(handF);
        a.write(out, hand);
        System.out.println("wrote " + out + " (" + a.tags.size() + " tiles)");
        if (merge != null)
        {
            merge.getAbsoluteFile().getParentFile().mkdirs();
            List<String> lines = new ArrayList<>(
                Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
            lines.add("");
            lines.add("# ---- hand tags");
            lines.addAll(Files.readAllLines(handF.toPath(), StandardCharsets.UTF_8));
            Files.write(merge.toPath(), lines, StandardCharsets.UTF_8);
            System.out.println("merged -> " + merge);
        }
        if (report) Report.print(a, hand);
    }
}
