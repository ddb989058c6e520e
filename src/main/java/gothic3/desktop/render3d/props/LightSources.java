/*
 * Turns a properties table of colour presets into extra point lights for a 3D map view and chooses
 * which ones reach the shader each frame. load() reads the table into presets, tile defs and prop
 * defs. env() scans the current map's lamp tiles once per snapshot, and propLights() gathers
 * lights for lamp sprites between beginProps() and select(). select() merges these with the
 * caller's fire bank and the window lights, keeps the nearest, and fades lights in and out through
 * a state map keyed by quantized position. load() and env() reset that state so the next selection
 * appears at once.
 */
package gothic3.desktop.render3d.props;

import gothic3.platform.scene3d.MapSnapshot;
import gothic3.platform.scene3d.Scene3D;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public final class LightSources {
    // --- config ---------------------------------------------------------
    public static final int MAX_OUT = 24;
    public boolean on = true;              // atmo.lights / atmo.enabled
    /**
     * strength scales only non-fire lights; flicker scales the flicker amount of every light.
     */
    private float strength = 1f, flicker = 1f; // global multipliers

    // --- data -----------------------------------------------------------
    private static final class Preset {
        /**
         * Defaults fill any field missing from a colon-separated entry
         * "rgbhex:radius:intensity:flicker".
         */
        int rgb = 0xFFA040; float radius = 3f, intensity = 1f, flicker = 0.5f;
    }
    private static final class TileDef {
        /**
         * fx is added to the cell's x, fy is subtracted from the part's top height, and dz is
         * added to the depth past the cell's front edge.
         */
        Preset p; float fx = 0.5f, fy = 0f, dz = 0.3f;
    }
    private static final class PropDef {
        /**
         * px and py are grid offsets inside the sprite; height is the world y, 0.6 when the token
         * omits it.
         */
        Preset p; float px, py, height;
    }
    private final Map<String, Preset> presets = new HashMap<>();
    /**
     * For example, key ts3.12 is stored as (3 << 8) | 12 = 780.
     */
    private final Map<Integer, TileDef> tiles = new HashMap<>();   // (tileset<<8)|tileId
    /**
     * Keys are a plain prop id or "id@xs,ys,w,h"; propLights tries the specific form first.
     */
    private final Map<String, List<PropDef>> props = new HashMap<>();
    private Preset winBright = new Preset(), winBrightNight = new Preset(), winDark = new Preset();
    private String source = "built-in defaults";

    public String source() { return source; }

    /** Applies the atmo.lights.* options. */
    public void configure(Function<String,String> opts) {
        // Only a literal "false", ignoring case, turns lights off; any other value keeps them on.
        on = !opts.apply("atmo.lights").equalsIgnoreCase("false") && !opts.apply("atmo.enabled").equalsIgnoreCase("false");
        strength = parseF(opts.apply("atmo.lights.strength"), 1f);
        flicker = parseF(opts.apply("atmo.lights.flicker"), 1f);
        // Floored at 0.01 s so the per-frame fade step dt / fadeSec stays finite.
        fadeSec = Math.max(0.01f, parseF(opts.apply("atmo.lights.fade"), 0.45f));
    }
    /**
     * Any failure, including a null string (its NullPointerException is a RuntimeException),
     * yields the default d.
     */
    private static float parseF(String s, float d) { try { return Float.parseFloat(s.trim()); } catch (RuntimeException e) { return d; } }
    public LightSources() {
        // built-in window presets; lights.properties overrides
        winBright.rgb = 0x9DB4E6; winBright.radius = 3f; winBright.intensity = 0.30f; winBright.flicker = 0;
        winBrightNight.rgb = 0xFFB464; winBrightNight.radius = 3f; winBrightNight.intensity = 0.35f; winBrightNight.flicker = 0;
        winDark.rgb = 0xFFAA55; winDark.radius = 2.8f; winDark.intensity = 0.70f; winDark.flicker = 0;
        // Runs after the built-in window presets are set so table entries replace them.
        load();
    }

    /** Reload the table; resets the per-map env state. */
    public void load() {
        Properties pr = new Properties();
        // A file under the working directory wins over the classpath copy; source records which
        // one was read, and if neither exists the table stays empty.
        File f = new File("game/src/main/resources/render3d/lights.properties");
        try {
            if (f.isFile()) { try (Reader r = Files.newBufferedReader(
                        f.toPath(), StandardCharsets.UTF_8)) { pr.load(r); } source = f.getPath(); }
            else try (InputStream in = LightSources.class.getClassLoader().getResourceAsStream("render3d/lights.properties")) {
                if (in != null) { try (Reader r = new InputStreamReader(
                        in, StandardCharsets.UTF_8)) { pr.load(r); } source = "classpath render3d/lights.properties"; } }
        } catch (Exception e) { System.err.println("[render3d] lights table not readable: " + e); }
        // Cleared before parsing so entries absent from the new table disappear.
        presets.clear(); tiles.clear(); props.clear();
        // Presets are parsed in a first pass because property iteration order is unspecified and
        // tile and prop entries look presets up by name.
        for (String k : pr.stringPropertyNames()) {
            String v = clean(pr.getProperty(k)); k = k.trim();
            try {
                if (k.startsWith("preset.")) presets.put(k.substring(7), preset(v));
            } catch (RuntimeException e) { System.err.println("[render3d] lights: bad entry " + k + ": " + e); }
        }
        for (String k : pr.stringPropertyNames()) {
            String v = clean(pr.getProperty(k)); k = k.trim();
            try {
                // A window entry replaces the whole preset, so omitted fields take the Preset
                // defaults, not the built-in window values.
                if (k.equals("win.bright")) winBright = preset(v);
                else if (k.equals("win.bright.night")) winBrightNight = preset(v);
                else if (k.equals("win.dark.night")) winDark = preset(v);
                else if (k.startsWith("ts")) {
                    int dot = k.indexOf('.');
                    String[] parts = v.split(":");
                    TileDef t = new TileDef(); t.p = presets.get(parts[0]);
                    // A tile entry naming an unknown preset is skipped without a log line.
                    if (t.p == null) continue;
                    if (parts.length > 1) t.fx = Float.parseFloat(parts[1]);
                    if (parts.length > 2) t.fy = Float.parseFloat(parts[2]);
                    if (parts.length > 3) t.dz = Float.parseFloat(parts[3]);
                    // Parse errors in the key or value reach the catch below and only this entry
                    // is lost.
                    tiles.put((Integer.parseInt(k.substring(2, dot)) << 8) | Integer.parseInt(k.substring(dot + 1)), t);
                } else if (k.startsWith("i")) {
                    List<PropDef> l = new ArrayList<>();
                    // Tokens have the form "preset:px:py[:height]"; tokens with an unknown preset
                    // are dropped, but a malformed token throws and the whole key is lost.
                    for (String tok : v.split("\\s+")) {
                        String[] parts = tok.split(":");
                        PropDef d = new PropDef(); d.p = presets.get(parts[0]);
                        if (d.p != null) { d.px = Float.parseFloat(parts[1]); d.py = Float.parseFloat(parts[2]);
                            d.height = parts.length > 3 ? Float.parseFloat(parts[3]) : 0.6f; l.add(d); }
                    }
                    props.put(k, l);
                }
            } catch (RuntimeException e) { System.err.println("[render3d] lights: bad entry " + k + ": " + e); }
        }
        // Clearing map forces the next env call to rescan even for the same snapshot.
        map = null; state.clear(); instant = true;
    }

    private static String clean(String v) {
        // For example, "FFA040:3 # torch" becomes "FFA040:3".
        int c = v.indexOf('#'); return (c >= 0 ? v.substring(0, c) : v).trim();
    }
    private static Preset preset(String v) {
        String[] parts = v.split(":");
        Preset p = new Preset();
        // Hex without prefix; "FFA040:4:0.8" gives radius 4, intensity 0.8 and the default flicker
        // 0.5.
        p.rgb = Integer.parseInt(parts[0], 16);
        if (parts.length > 1) p.radius = Float.parseFloat(parts[1]);
        if (parts.length > 2) p.intensity = Float.parseFloat(parts[2]);
        if (parts.length > 3) p.flicker = Float.parseFloat(parts[3]);
        return p;
    }

    // --- candidates -----------------------------------------------------
    private static final class Light {
        int kind;                 // 0 = fire bank, 1 = lamp tile/prop, 2 = window
        float x, y, z, radius, r, g, b, flick, phase;
        float alpha;
        /**
         * Identifies the same light across frames so its fade alpha carries over.
         */
        long key;
        boolean sel;
    }
    private static Light make(int kind, Preset p, float x, float y, float z) {
        Light l = new Light();
        l.kind = kind; l.x = x; l.y = y; l.z = z;
        l.radius = p.radius;
        // Channels are prescaled by intensity: 0xFFA040 at intensity 1 gives r 1.0, g about 0.63
        // and b about 0.25.
        l.r = ((p.rgb >> 16) & 0xff) / 255f * p.intensity;
        l.g = ((p.rgb >> 8) & 0xff) / 255f * p.intensity;
        l.b = (p.rgb & 0xff) / 255f * p.intensity;
        l.flick = p.flicker;
        // Derived from position so lights flicker out of step with each other yet keep the same
        // phase every frame.
        l.phase = (x * 7.13f + z * 3.71f + y * 1.9f) % 6.283f;
        l.key = key(x, y, z);
        return l;
    }
    private static long key(float x, float y, float z) {
        // Each coordinate is rounded to 1/16 unit and masked to 20 bits: x = 1.5 gives 24. Points
        // closer than 1/32 unit share a key.
        return ((long) (Math.round(x * 16) & 0xFFFFF) << 40)
                | ((long) (Math.round(y * 16) & 0xFFFFF) << 20)
                | ((long) (Math.round(z * 16) & 0xFFFFF));
    }

    /** Static lamp-tile lights of the current map. */
    private final List<Light> stat = new ArrayList<>();
    /** Window rects as x0, x1, y0, y1, z; replaced when the map changes. */
    private List<float[]> wins = new ArrayList<>();
    /**
     * True selects the daytime-to-night blended window presets; false selects the dark night
     * preset.
     */
    private boolean winsBright;
    private MapSnapshot map;
    private float night;
    private boolean indoor;
    /**
     * night and indoor update on every call; everything else is rebuilt only when the snapshot
     * object changes.
     */
    public void env(MapSnapshot snap, boolean indoorMap, float nightFactor,
                    List<float[]> windows, boolean bright) {
        night = nightFactor; indoor = indoorMap;
        if (snap == map) return;
        map = snap; state.clear(); instant = true;
        stat.clear();
        // Copied so later changes to the caller's list do not alter the stored rects.
        wins = new ArrayList<>(windows);
        winsBright = bright;
        if (snap == null) return;
        // lamp tiles: climb the tile-part stack of each cell, at most 8 steps
        if (!tiles.isEmpty())
        for (int y = 0; y < snap.h; y++) for (int x = 0; x < snap.w; x++) {
            // Bits 12–14 hold the offset to a tile part below, with 7 meaning none; each step
            // reads that cell's tile id from bits 16–23 and the next offset from bits 28–30.
            int o = (snap.cells[y * snap.w + x] >> 12) & 7;        // tile-part
            int guard = 0;
            while (o != 7 && guard++ < 8 && y - o >= 0) {
                int r = snap.cells[(y - o) * snap.w + x];
                // The byte cast makes ids 128–255 negative, so they are treated as no tile.
                int tid = (byte) ((r >> 16) & 0xff);      // negative = no tile
                TileDef t = tid < 0 ? null : tiles.get((snap.tileset1 << 8) | tid);
                if (t != null && stat.size() < 300)
                    stat.add(make(1, t.p, x + t.fx, o + 1f - t.fy, y + 1f + t.dz));
                o = (r >> 28) & 7;
            }
        }
        System.err.println("[render3d] extra lights: " + stat.size() + " lamp tiles, "
                + wins.size() + " windows");
    }

    // --- per-frame: placed lamp props become point lights --------------
    private final List<Light> propLights = new ArrayList<>();
    /** Once per frame, before the sprite draw loop. */
    public void beginProps() { propLights.clear(); }

    private int dbgN;
    private static final boolean DBG = Boolean.getBoolean("g3.render3d.lightlog");
    /** Per sprite instance in the draw loop: lamp props become point lights;
     * name + grid xy + size disambiguate same-named props in different
     * map spots. */
    public void propLights(String id, Scene3D scene, int base, int xs, int ys,
                           int w, int h, int tr, float T) {
        // Returns before any lookup when lights are off or the table has no props.
        if (!on || id == null || props.isEmpty()) return;
        List<PropDef> l = props.get(id + "@" + xs + "," + ys + "," + w + "," + h);
        if (l == null) l = props.get(id);
        if (l == null) return;
        for (PropDef d : l) {
            // When bit 1 of tr (value 2) is set, px is mirrored across the width: w = 4 and px = 1 give 2.
            float px = (tr & 2) != 0 ? (w - 1) - d.px : d.px;
            // Grid offsets from scene.d are divided by T to get world units; the 0.5 centres the
            // light in its column.
            float x = scene.d[base + 8] / T + (scene.d[base + 6] + px + 0.5f) / T;
            float z = scene.d[base + 9] / T + (scene.d[base + 7] + d.py) / T + 0.2f;
            // Lights past 200 per frame are dropped silently.
            if (propLights.size() < 200) propLights.add(make(1, d.p, x, d.height, z));
            // dbgN advances only in select, so every prop light is logged in frames where it is a
            // multiple of 200.
            if (DBG && dbgN % 200 == 0)
                System.err.println("[lights] sprite light " + id + " at " + x + ", " + d.height + ", " + z);
        }
    }

    // --- per-frame selection + state ------------------------------------
    private final Map<Long, Light> state = new HashMap<>();
    /**
     * While set, the next select shows newly seen lights at full alpha at once.
     */
    private boolean instant = true;
    private float instantUntil = -1f;
    private float lastT = -1f;
    private float fadeSec = 0.45f;

    /**
     * Merges the fire bank with this frame's static/prop/window lights,
     * picks the nearest and fades selection changes (instant for 0.6 s
     * after a reset). Writes vec4 positions and vec3 colours into
     * lightPos/lightCol; returns slot count.
     */
    public int select(float[] fire, int fireN, float cx, float cz,
                      float strengthIn, float intensity, float t, int max,
                      float[] lightPos, float[] lightCol, int[] fireCount) {
        // The fire bank packs 8 floats per light: x, y, z, radius, r, g, b, phase.
        List<Light> cand = new ArrayList<>(fireN + stat.size() + propLights.size() + wins.size());
        for (int i = 0; i < fireN; i++) {
            Light l = new Light();
            int p = i * 8;
            l.kind = 0; l.x = fire[p]; l.y = fire[p + 1]; l.z = fire[p + 2]; l.radius = fire[p + 3];
            l.r = fire[p + 4]; l.g = fire[p + 5]; l.b = fire[p + 6]; l.phase = fire[p + 7];
            l.flick = 1f;
            l.key = key(l.x, l.y, l.z);
            cand.add(l);
        }
        cand.addAll(stat);
        cand.addAll(propLights);
        addWindows(cand);
        // The first frame or a backwards time step uses 0.016; dt is capped at 0.1 so a stall does
        // not jump fades.
        float dt = lastT < 0 || t < lastT ? 0.016f : Math.min(0.1f, t - lastT);
        lastT = t;
        float[] dd = new float[cand.size()];
        Integer[] ix = new Integer[cand.size()];
        for (int i = 0; i < ix.length; i++) {
            Light l = cand.get(i);
            float dx = l.x - cx, dz = l.z - cz;
            // Squared horizontal distance only; height does not affect the ranking.
            dd[i] = dx * dx + dz * dz;
            ix[i] = i;
        }
        Arrays.sort(ix, (ia, ib) -> Float.compare(dd[ia], dd[ib]));
        for (Light l : state.values()) l.sel = false;
        // Only the max nearest candidates are marked selected this frame.
        int n = Math.min(max, ix.length);
        for (int j = 0; j < n; j++) {
            Light c = cand.get(ix[j]);
            Light e = state.get(c.key);
            if (e == null) {
                e = c;
                e.alpha = instant || t < instantUntil ? 1f : 0f; // opening burst
                state.put(c.key, e);
            } else { c.alpha = e.alpha; state.put(c.key, c); e = c; }
            e.sel = true;
        }
        // After a reset, the first select opens a 0.6 s window in which new lights also appear at
        // once.
        if (instant) { instantUntil = t + 0.6f; instant = false; }
        float step = dt / fadeSec;
        List<Light> out = new ArrayList<>(state.size());
        for (Iterator<Light> it = state.values().iterator(); it.hasNext(); ) {
            Light l = it.next();
            // With fadeSec 0.45 and dt 0.016 the step is about 0.036, so a fade takes about 28
            // frames.
            l.alpha = l.sel ? Math.min(1f, l.alpha + step) : l.alpha - step;
            if (l.alpha <= 0f) { it.remove(); continue; }
            out.add(l);
        }
        // Fire lights come first, then brighter alpha first, so when more than MAX_OUT lights
        // remain the dimmest non-fire ones are dropped.
        out.sort((a, b) -> a.kind != b.kind
                ? Integer.compare(a.kind == 0 ? 0 : 1, b.kind == 0 ? 0 : 1)
                : Float.compare(b.alpha, a.alpha));
        int c = Math.min(MAX_OUT, out.size());
        int nf = 0;
        for (int j = 0; j < c; j++) {
            Light l = out.get(j);
            if (l.kind == 0) nf++;
            // Eases the fade: alpha 0.25 gives 0.156 and alpha 0.5 gives 0.5.
            float a = l.alpha * l.alpha * (3 - 2 * l.alpha);       // smoothstep
            // per-light flicker amount; the fire bank always flickers fully
            float fa = flicker * (l.kind == 0 ? 1f : l.flick);
            // The three sines sum to at most 0.2, so fl stays within 1 ± 0.2 * fa.
            float fl = 1f + fa * (0.10f * (float) Math.sin(t * 11.3 + l.phase)
                    + 0.06f * (float) Math.sin(t * 23.1 + l.phase * 1.9)
                    + 0.04f * (float) Math.sin(t * 5.3 + l.phase * 0.6));
            // The global strength multiplier applies to non-fire lights only.
            float k = strengthIn * intensity * fl * a * (l.kind == 0 ? 1f : strength);
            int q = j * 4, u = j * 3;
            lightPos[q] = l.x; lightPos[q + 1] = l.y; lightPos[q + 2] = l.z;
            lightPos[q + 3] = l.radius * (0.97f + 0.03f * fl);
            lightCol[u] = l.r * k;
            lightCol[u + 1] = l.g * k;
            lightCol[u + 2] = l.b * k;
        }
        if (DBG && ++dbgN % 60 == 0) {
            StringBuilder sb = new StringBuilder("[lights] " + c + " fire " + nf + " cand " + cand.size() + " dt " + dt);
            for (int j = 0; j < c; j++) sb.append(String.format(" [%d a%.2f]", out.get(j).kind, out.get(j).alpha));
            System.err.println(sb);
        }
        // Because of the sort, fire lights fill the first nf slots.
        fireCount[0] = nf;
        return c;
    }

    /**
     * Window lights sit at the rect centre in x and y, pushed forward in z.
     */
    private void addWindows(List<Light> cand) {
        if (wins.isEmpty()) return;
        // rebuilt every frame so the colours follow the current night factor
        if (winsBright) {
            float nn = Math.max(0f, Math.min(1f, night));
            for (float[] w : wins) {
                Light l = make(2, winBright, (w[0] + w[1]) * 0.5f, (w[2] + w[3]) * 0.5f, w[4] + 0.5f);
                // Linear blend toward the night colour: l + (night − l) * nn, so nn = 0.5 gives
                // the midpoint.
                l.r += (((winBrightNight.rgb >> 16) & 0xff) / 255f * winBrightNight.intensity * nn - l.r * nn);
                l.g += (((winBrightNight.rgb >> 8) & 0xff) / 255f * winBrightNight.intensity * nn - l.g * nn);
                l.b += ((winBrightNight.rgb & 0xff) / 255f * winBrightNight.intensity * nn - l.b * nn);
                cand.add(l);
            }
        } else if (night > 0.05f && !indoor) {
                for (float[] w : wins) {
                    Light l = make(2, winDark, (w[0] + w[1]) * 0.5f, (w[2] + w[3]) * 0.5f, w[4] + 0.6f);
                    l.r *= night; l.g *= night; l.b *= night; cand.add(l);
                }
        }
    }
}
