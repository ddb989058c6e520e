package gothic3.desktop.render3d.atmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;

import gothic3.platform.scene3d.MapSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Atmosphere layer on top of the 3D scene:
 *  - weather is resolved per map from the atmosphere table;
 *  - snow and dust particles, embers and smoke around point lights;
 *  - sun shafts outdoors, beams from bright windows indoors and a night glow
 *    on dark windows outdoors;
 *  - the time-of-day clock driving sun, ambient and fog multipliers;
 *  - shader uniforms for shadow softness/tint, contact shadows, ground mist,
 *    silhouette rim and vegetation sway.
 */
public final class Atmosphere
{
    private boolean enabled = true;
    private boolean snow = true;
    private boolean embers = true; // fire embers
    private boolean smoke;   // fire smoke (default off)
    private boolean dust = true;   // dust + window motes
    private boolean shafts = true; // sun shafts + window beams
    private boolean rim = true;
    private boolean softShadows = true;
    private boolean contact;
    private boolean mist;              // outdoor ground mist
    private boolean windowsGlow = true;  // night glow on dark windows
    private float snowDensity = 1f, snowSize = 1f, snowWind = 0.5f, emberDensity = 1f,
            emberSize = 1f, smokeDensity = 1f, dustDensity = 1f, shaftStrength = 0.5f,
            rimStrength = 0.5f, softness = 2.2f, tintAmt = 0.5f, glowStrength = 1f,
            cycleSec = 120f, mistDensity = 0.5f, mistHeight = 2.5f;
    private int tintColor = 0xFFFFFFFF; // -1 = use the per-location default tint
    private boolean sway = true, swayFailed;
    private float swayStrength = 1f;

    private final SnowWeather snowWeather = new SnowWeather();
    private float swayTime;
    // time of day: "off" keeps the base sun; "cycle" or a preset computes it live.
    private String tod = "off";
    private AtmoTable table = AtmoTable.load();
    // Once disabled after an error, an effect stays disabled.
    private Particles particles;
    private Shafts shaftGeo;
    private boolean particlesFailed, shaftsFailed;

    private final long t0 = System.nanoTime();
    private String weather = "none";
    private boolean indoor;
    private int mapKey = -1;
    private MapSnapshot map;
    private final List<float[]> wins = new ArrayList<>();
    private boolean winsBright; // bright panes → indoor beams

    // --- light responses computed by update() ----
    public float todAz, todEl, pointBoost = 1f;
    public float night; // 0 day .. 1 night
    public final float[] sunMul = {1f, 1f, 1f};
    public final float[] ambMul = {1f, 1f, 1f};
    public final float[] fogMul = {1f, 1f, 1f};

    /** Apply config. */
    public void configure(Function<String, String> opts)
    {
        // opts must return "" for an unset key, never null. Every read calls a String method on
        // the result, and parseFloat(null) throws NullPointerException, which f does not catch.
        enabled = !opts.apply("atmo.enabled").equalsIgnoreCase("false");
        snow = on(opts, "atmo.snow", true);
        snowDensity = f(opts, "atmo.snow.density", 1f);
        snowSize = f(opts, "atmo.snow.size", 1f);
        snowWind = f(opts, "atmo.snow.wind", 0.5f);
        embers = on(opts, "atmo.embers", true);
        emberDensity = f(opts, "atmo.embers.density", 1f);
        emberSize = f(opts, "atmo.embers.size", 1f);
        smoke = on(opts, "atmo.smoke", false);
        smokeDensity = f(opts, "atmo.smoke.density", 1f);
        dust = on(opts, "atmo.dust", true);
        dustDensity = f(opts, "atmo.dust.density", 1f);
        shafts = on(opts, "atmo.shafts", true);
        shaftStrength = f(opts, "atmo.shafts.strength", 0.5f);
        rim = on(opts, "atmo.rim", true);
        rimStrength = f(opts, "atmo.rim.strength", 0.5f);
        softShadows = on(opts, "atmo.softShadows", true);
        softness = f(opts, "atmo.shadow.softness", 2.2f);
        tintAmt = f(opts, "atmo.shadow.tint", 0.5f);
        contact = on(opts, "atmo.shadow.contact", false);
        String hex = opts.apply("atmo.shadow.tintColor").replace("#", "").trim();
        tintColor = 0xFFFFFFFF; // no explicit colour = per-location default
        // A parsed six-digit value is at most 0xFFFFFF and so never negative. The sign alone
        // separates an explicit colour from the per-location default checked in mainUniforms.
        if (hex.length() == 6) try { tintColor = Integer.parseInt(hex, 16); } catch (NumberFormatException ignored) {}
        tod = opts.apply("atmo.tod").toLowerCase();
        if (tod.isEmpty()) tod = "off";
        // The floor of 10 s keeps time()/cycleSec from racing through keyframes or dividing by
        // zero.
        cycleSec = Math.max(10, f(opts, "atmo.tod.cycle", 120f));
        windowsGlow = on(opts, "atmo.tod.windowGlow", true);
        glowStrength = f(opts, "atmo.tod.glow", 1f);
        sway = on(opts, "atmo.sway", true);
        swayStrength = f(opts, "atmo.sway.strength", 1f);
        snowWeather.varying = !opts.apply("atmo.snow.weather").equalsIgnoreCase("steady");
        snowWeather.period = Math.max(8, f(opts, "atmo.snow.weather.period", 90f));
        // lastSeed starts as "\0", so the first configure seeds the weather. Later calls reseed
        // only when the seed string changes, so reapplying config does not restart the weather
        // sequence.
        if (!opts.apply("atmo.snow.weather.seed").equals(lastSeed))
        {
            lastSeed = opts.apply("atmo.snow.weather.seed");
            snowWeather.seed(lastSeed);
        }
        mist = on(opts, "atmo.mist", false);
        mistDensity = f(opts, "atmo.mist.density", 0.5f);
        // The floor keeps 1/mistHeight in u_hf bounded, at most about 3.3.
        mistHeight = Math.max(0.3f, f(opts, "atmo.mist.height", 2.5f));
    }

    private static boolean on(Function<String, String> opts, String key, boolean def)
    {
        String v = opts.apply(key);
        // Any non-empty value other than "true", in any case, counts as false.
        return v.isEmpty() ? def : v.equalsIgnoreCase("true");
    }

    private static float f(Function<String, String> opts, String key, float def)
    {
        // An empty or unparsable value falls back to the default.
        try { return Float.parseFloat(opts.apply(key)); } catch (NumberFormatException e) { return def; }
    }

    /** Reload the weather table and force the map's windows/weather to
     *  re-resolve. */
    public void reloadTable()
    {
        table = AtmoTable.load();
        System.err.println("[render3d] atmosphere table: " + table.source);
        map = null;
    }

    private String lastSeed = "\0";

    /** Whether sway is active: enabled, outdoors, with wind and strength. */
    public boolean swayOn()
    {
        return enabled && sway && !indoor && !swayFailed && swayStrength > 0f && snowWind > 0f;
    }

    /** Sway shader failure → sway stays off for the session. */
    public void swayFailed() { swayFailed = true; }

    /** Sway shader uniforms: u_swA.xy = normalized wind direction,
     *  u_swA.z = amplitude, u_swA.w = time; u_swG = gust, lean. */
    public void swayUniforms(ShaderProgram shader)
    {
        // sqrt(0.9325) ≈ 0.966, so the direction is about (0.932, 0.362).
        float wn = (float) Math.sqrt(0.9 * 0.9 + 0.35 * 0.35); // length of the wind direction (0.9, 0.35)
        // Wind 0.5 gives factor 1, and the factor caps at 2.5 from wind 1.25 up. Default amplitude
        // is 0.05.
        float wf = Math.min(2.5f, snowWind / 0.5f);
        shader.setUniformf("u_swA", 0.9f / wn, 0.35f / wn, 0.05f * swayStrength * wf, swayTime);
        shader.setUniformf("u_swG", snowWeather.gust, snowWeather.lean);
    }

    /** Scene clock (seconds). */
    public float time() { return (float) ((System.nanoTime() - t0) / 1e9 % 3600.0); }

    /** Snapshot changed → resolve weather + windows. */
    public void setMap(MapSnapshot snap, boolean indoorMap)
    {
        // Snapshots are compared by reference, so a new snapshot object re-resolves even for the
        // same map. reloadTable clears map to force this. snap must be non-null.
        if (snap == map && indoorMap == indoor) return;
        map = snap;
        indoor = indoorMap;
        weather = table.weather(snap.mapId, snap.tileset0, snap.tileset1);
        // indoor maps without weather default to dust.
        if (indoorMap && weather.equals("none")) weather = "dust";
        wins.clear();
        winsBright = false;
        AtmoTable.WindowSet ws = table.windows(snap.tileset1);
        // Without a window set, sheet or ids, wins stays empty and winsBright stays false.
        if (ws == null || snap.sheet1 == null || ws.ids.length == 0) return;
        winsBright = ws.bright;
        Map<Integer, float[]> rects = new HashMap<>();
        for (int id : ws.ids)
        {
            float[] r = windowRect(snap, id, ws.bright);
            if (r != null) rects.put(id, r); // [u0,u1,v0,v1] tile UVs
        }
        if (rects.isEmpty()) return;
        for (int y = 0; y < snap.h; y++) for (int x = 0; x < snap.w; x++)
        {
            int cell = snap.cells[y * snap.w + x];
            int guard = 0;
            int rc;
            // walk the chain of stacked offsets stored in the cells above
            for (int off = (cell >> 12) & 7;
                 off != 7 && guard < 8;
                 off = (rc >> 28) & 7, guard++)
            {
                int r = y - off;
                if (r < 0) break;
                rc = snap.cells[r * snap.w + x];
                // The byte cast turns ids 128..255 negative, and those are skipped as no window.
                int tid = (byte) ((rc >> 16) & 0xFF);
                float[] rr = tid >= 0 ? rects.get(tid) : null;
                // The list is capped at 400 windows per map.
                if (rr != null && wins.size() < 400)
                    wins.add(new float[]{x + rr[0], x + rr[1], off + rr[2], off + rr[3], y + 1f});
            }
        }
        System.err.println("[render3d] atmosphere: weather " + weather + ", " + wins.size()
                + " windows (" + (ws.bright ? "bright" : "dark") + ")");

    }

    /** The window pane's rect in tile UVs: the bounding box of the bright (or
     *  dark) opaque pixels. Returns null if the tile lies outside the sheet or
     *  has fewer than 6 such pixels. */
    private static float[] windowRect(MapSnapshot snap, int id, boolean bright)
    {
        int tw = snap.tileW, th = snap.tileH;
        int[] sp = snap.sheet1.getPixelsInternal();
        // Rows wrap modulo rows1, so ids past the last row reuse earlier rows.
        int sx = id % snap.cols1 * tw, sy = (id / snap.cols1) % snap.rows1 * th, sw = snap.sheet1.getWidth();
        if (sx + tw > sw || sy + th > snap.sheet1.getHeight()) return null;
        int x0 = tw, x1 = -1, y0 = th, y1 = -1, n = 0;
        for (int y = 0; y < th; y++)
        {
            for (int x = 0; x < tw; x++)
            {
                int p = sp[(sy + y) * sw + sx + x];
                // Pixels below half alpha are ignored.
                if ((p >>> 24) < 128) continue;
                // Rec. 601 luma. Bright panes need at least 165, dark panes at most 20.
                float l = 0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF);
                if (bright ? l >= 165f : l <= 20f)
                {
                    n++;
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (n < 6) return null;
        // V is flipped because pixel rows run downward. Worked: th=16, y0=4, y1=9 gives v0 = 1 -
        // 10/16 = 0.375 and v1 = 1 - 4/16 = 0.75.
        return new float[]{x0 / (float) tw, (x1 + 1) / (float) tw,
                1f - (y1 + 1) / (float) th, 1f - y0 / (float) th};
    }

    /** Once per frame: advance clocks, compute sun/ambient/fog responses. */
    public void update(float baseAz, float baseEl)
    {
        long ns = System.nanoTime() - t0;
        swayTime = (float) (ns / 1e9);
        snowWeather.update(ns / 1e9, snowWind);
        // Reset each frame so "off", "false" or an unknown preset leaves neutral multipliers and
        // the base sun.
        night = 0f;
        pointBoost = 1f;
        todAz = baseAz;
        todEl = baseEl;
        for (int i = 0; i < 3; i++) sunMul[i] = ambMul[i] = fogMul[i] = 1f;
        if (!enabled || tod.equals("off") || tod.equals("false")) return;
        // keyframes: {az, el, sunR,G,B, ambR,G,B, fogR,G,B, boost, night}
        final float[][] KEYS = {
                {205, 30, 0.22f, 0.32f, 0.62f, 0.42f, 0.50f, 0.82f, 0.30f, 0.36f, 0.62f, 2.3f, 1f},    // night
                {105, 15, 1.35f, 0.82f, 0.58f, 0.95f, 0.88f, 1.00f, 1.15f, 0.92f, 0.95f, 1.1f, 0f},    // morning
                {190, 64, 1.10f, 1.05f, 0.98f, 1.05f, 1.05f, 1.02f, 1.05f, 1.08f, 1.12f, 0.75f, 0f},   // noon
                {262, 10, 1.60f, 0.74f, 0.40f, 1.00f, 0.78f, 0.80f, 1.25f, 0.78f, 0.66f, 1.3f, 0f},    // evening
        };
        float[] k = new float[KEYS[0].length];
        switch (tod)
        {
            case "night":   System.arraycopy(KEYS[0], 0, k, 0, k.length); break;
            case "morning": System.arraycopy(KEYS[1], 0, k, 0, k.length); break;
            case "noon":    System.arraycopy(KEYS[2], 0, k, 0, k.length); break;
            case "evening": System.arraycopy(KEYS[3], 0, k, 0, k.length); break;
            case "cycle":
                // The 0.20 offset starts the clock 80% of the way from night to morning. Each
                // keyframe spans cycleSec/4. Worked: t=0, cycleSec=120 gives ph=0.8, a=night,
                // b=morning, eased t=0.896.
                float ph = (0.20f + time() / cycleSec) % 1f * 4f;
                // b wraps so evening blends back into night.
                int a = (int) ph % 4, b = (a + 1) % 4;
                float t = ph - (int) ph;
                t = t * t * (3 - 2 * t); // smoothstep between keyframes
                for (int i = 0; i < k.length; i++) k[i] = KEYS[a][i] + (KEYS[b][i] - KEYS[a][i]) * t;
                break;
            default: return;
        }
        todAz = k[0];
        // Elevation is floored at 6 degrees, including between keyframes.
        todEl = Math.max(6, k[1]);
        for (int i = 0; i < 3; i++)
        {
            sunMul[i] = k[2 + i];
            ambMul[i] = k[5 + i];
            fogMul[i] = k[8 + i];
        }
        pointBoost = k[11];
        night = k[12];
    }

    /** Shader uniforms for the main pass. */
    public void mainUniforms(ShaderProgram shader, boolean lit, boolean indoorMap, float[] fog, float sunX)
    {
        shader.setUniformf("u_time", time());
        shader.setUniformf("u_rim", 0f);
        // Unlit or disabled passes get neutral uniforms. u_rim is zeroed first and only
        // rimUniforms turns it on.
        if (!lit || !enabled)
        {
            shader.setUniformf("u_soft", 0f);
            shader.setUniformf("u_shTint", 1f, 1f, 1f);
            shader.setUniformf("u_contact", 0f);
            shader.setUniformf("u_hf", 0f, 0f, 0f);
            return;
        }
        // When enabled, softness never drops below 0.5.
        shader.setUniformf("u_soft", softShadows ? Math.max(0.5f, softness) : 0f);
        shader.setUniformf("u_contact", contact ? 1f : 0f);
        float tr, tg, tb;
        if (tintColor >= 0) // explicit tint colour
        {
            // normalize the colour to its mean brightness
            float r = ((tintColor >> 16) & 0xFF) / 255f + 0.02f;
            float g = ((tintColor >> 8) & 0xFF) / 255f + 0.02f;
            float b = (tintColor & 0xFF) / 255f + 0.02f;
            float avg = (r + g + b) / 3f;
            tr = r / avg * 0.92f;
            tg = g / avg * 0.92f;
            tb = b / avg * 0.92f;
        }
        else if (indoorMap)
        {
            tr = 1f;
            tg = 0.86f;
            tb = 0.66f;
        }
        else
        {
            tr = 0.68f;
            tg = 0.82f;
            tb = 1.16f;
        }
        float a = tintAmt;
        // tintAmt 0 gives white and 1 the full tint. The outdoor default at 0.5 gives (0.84, 0.91,
        // 1.08).
        shader.setUniformf("u_shTint", 1f + (tr - 1f) * a, 1f + (tg - 1f) * a, 1f + (tb - 1f) * a);
        // ground mist, outdoor only: u_hf = (density, 1/height, 0)
        boolean mistOn = mist && !indoorMap;
        shader.setUniformf("u_hf", mistOn ? mistDensity * 0.8f : 0f, 1f / mistHeight, 0f);
        // Mist colour follows the fog with blue lifted most, and each channel is clamped to 1.
        shader.setUniformf("u_mistCol", Math.min(1f, fog[0] * 0.85f + 0.02f),
                Math.min(1f, fog[1] * 0.90f + 0.04f),
                Math.min(1f, fog[2] * 0.95f + 0.08f));
        // rimSide is only updated on lit, enabled passes, so rimUniforms returns the side from the
        // last such call. mainUniforms must run before rimUniforms each frame.
        rimSide = sunX > 0.04f ? -1 : 1;
    }

    private int rimSide = 1;

    /** Rim uniforms; returns the rim side chosen in mainUniforms, or 0 when
     *  the rim is off. */
    public int rimUniforms(ShaderProgram shader, boolean on, boolean indoorMap)
    {
        if (!on || !enabled || !rim || rimStrength <= 0f)
        {
            shader.setUniformf("u_rim", 0f);
            return 0;
        }
        shader.setUniformf("u_rim", rimStrength);
        // dimmed at night; warm indoors, sun-tinted outdoors
        float dim = 1f - 0.35f * night;
        if (indoorMap) shader.setUniformf("u_rimCol", 1.00f * dim, 0.74f * dim, 0.46f * dim);
        else shader.setUniformf("u_rimCol", (0.78f + 0.22f * sunMul[0] * 0.5f) * dim, 0.90f * dim, 1.00f * dim);
        return rimSide;
    }

    /** Effective rim strength (0 when disabled). */
    public float rimStrength() { return enabled && rim ? rimStrength : 0f; }

    private final Vector3 right = new Vector3(), up = new Vector3();
    private final float[] dustLights = new float[Particles.LIGHTS * 4];
    private final float[] emberLights = new float[Particles.LIGHTS * 4];
    private final float[] corner0 = new float[3], corner1 = new float[3],
            corner2 = new float[3], corner3 = new float[3];

    /** Draw the layer (render thread).
     *
     *  @param lightPos point lights as (x, y, z, range) */
    public void draw(PerspectiveCamera cam, float cx, float cz, float[] lightPos, int nLights,
                     float[] fog3, float fogStart, float fogEnd, Vector3 sunDir,
                     boolean indoorMap, float[] light3)
    {
        if (!enabled) return;
        float time = time();
        // camera basis for billboards
        right.set(cam.direction).crs(cam.up).nor();
        up.set(right).crs(cam.direction).nor();
        // Keeps billboard up pointing toward +y whichever way the cross product lands.
        if (up.y < 0) up.scl(-1);

        boolean wantShafts = shafts && shaftStrength > 0 && !shaftsFailed;

        // shafts + window glow
        if (wantShafts || (windowsGlow && !shaftsFailed))
        {
            try
            {
                // Creation sits inside the try so an init failure also disables the effect.
                if (shaftGeo == null) { shaftGeo = new Shafts(); shaftGeo.init(); }
                drawShafts(cam, cx, cz, fogStart, fogEnd, sunDir, indoorMap, time, wantShafts);
                glCheck("shafts");
            }
            catch (Throwable t)
            {
                System.err.println("[render3d] atmosphere: shafts disabled: " + t);
                shaftsFailed = true;
            }
        }

        // particles only when some particle effect has work to do
        boolean needParticles = weather.equals("snow") && snow
                || (weather.equals("dust") && dust)
                || ((embers || smoke) && nLights > 0);
        if (needParticles && !particlesFailed)
        {
            try
            {
                if (particles == null) { particles = new Particles(); particles.init(); }
                drawParticles(cam, cx, cz, lightPos, nLights, fogStart, fogEnd, time, light3);
                glCheck("particles");
            }
            catch (Throwable t)
            {
                System.err.println("[render3d] atmosphere: particles disabled: " + t);
                particlesFailed = true;
            }
        }
        // Runs even when both effects were skipped or failed.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); // restore default blending
    }

    // Turns a pending GL error into an exception so the failing effect gets disabled.
    private static void glCheck(String what)
    {
        int err = Gdx.gl.glGetError();
        if (err != GL20.GL_NO_ERROR)
            throw new IllegalStateException("GL error 0x" + Integer.toHexString(err) + " drawing " + what);
    }

    private void drawParticles(PerspectiveCamera cam, float cx, float cz, float[] lightPos,
                               int nLights, float fogS, float fogE, float time, float[] light3)
    {
        particles.begin(cam.combined, right.x, right.y, right.z, up.x, up.y, up.z, time, fogS, fogE);
        // particle colour from the scene light
        float lr = Math.min(1f, light3[0] * 1.15f + 0.12f), lg = Math.min(1f, light3[1] * 1.15f + 0.12f),
                lb = Math.min(1f, light3[2] * 1.15f + 0.12f);
        // lightPos must hold 4 floats per light for the first min(nLights, 16) lights. The buffers
        // hold 16.
        int n = Math.min(nLights, Particles.LIGHTS);

        for (int i = 0; i < n; i++)
        {
            emberLights[i * 4] = lightPos[i * 4];
            emberLights[i * 4 + 1] = lightPos[i * 4 + 1];
            emberLights[i * 4 + 2] = lightPos[i * 4 + 2];
            emberLights[i * 4 + 3] = lightPos[i * 4 + 3];
        }
        if (weather.equals("snow") && snow)
        {
            if (!snowWeather.varying)
                particles.drawSnow(cx, cz - 5f, 5500f * snowDensity, snowSize, snowWind,
                        lr, lg, lb, 0.90f, 0f, 0f);
            else
            {   // count, size and alpha follow the snow level
                float L = snowWeather.level;
                // Snow fades in as the level rises from 0 to 0.08, and a level of 0 or below draws
                // nothing.
                float fade = L <= 0 ? 0f : Math.min(1f, L / 0.08f);
                // Level 0.1 gives alpha 0.43, and level 0.5 or above gives the full 0.9.
                float a = Math.min(1f, 0.35f + 1.3f * L) * fade * 0.90f;
                // Count scales with the level. Size runs from 0.88x at level 0 to 1.084x at the
                // 1.7 clamp.
                particles.drawSnow(cx, cz - 5f, 5500f * snowDensity * L, snowSize * (1f + 0.12f * (Math.min(L, 1.7f) - 1f)),
                        snowWind, lr, lg, lb, a, (float) snowWeather.driftX, (float) snowWeather.driftZ);
            }
        }
        // dust around point lights (range at least 3) and near bright windows
        if (weather.equals("dust") && dust)
        {
            int k = 0;
            // Lights take at most 12 slots so at least 4 stay free for windows. A light's dust
            // range is 90% of its range and never under 3.
            for (int i = 0; i < Math.min(n, 12); i++)
            {
                dustLights[k * 4] = lightPos[i * 4];
                dustLights[k * 4 + 1] = lightPos[i * 4 + 1];
                dustLights[k * 4 + 2] = lightPos[i * 4 + 2];
                dustLights[k * 4 + 3] = Math.max(3f, lightPos[i * 4 + 3] * 0.9f);
                k++;
            }
            if (winsBright)
            {
                for (float[] w : wins)
                {
                    if (k >= Particles.LIGHTS) break;
                    // Only windows within 16 in x and 14 in z of the centre emit dust.
                    if (Math.abs(w[0] - cx) > 16 || Math.abs(w[4] - cz) > 14) continue;
                    dustLights[k * 4] = (w[0] + w[1]) * 0.5f;
                    dustLights[k * 4 + 1] = (w[2] + w[3]) * 0.5f - 0.6f;
                    dustLights[k * 4 + 2] = w[4] + 0.8f;
                    dustLights[k * 4 + 3] = 3.2f;
                    k++;
                }
            }
            particles.drawDust(cx, cz, 900f * dustDensity, 1.5f, dustLights, k,
                    1f, 0.86f - 0.20f * night, 0.62f + 0.30f * night, 0.55f);
        }
        if (embers && n > 0)
            particles.drawEmbers(emberLights, n, emberDensity, snowWind, 0.95f, emberSize);
        if (smoke && n > 0)
            particles.drawSmoke(emberLights, n, smokeDensity, snowWind, 0.16f,
                    lr * 0.55f, lg * 0.55f, lb * 0.60f);
    }

    /** Beam quads from bright windows (indoor) or hashed sun shafts on ground
     *  tiles (outdoor), then glow on dark windows at night (outdoor). */
    private void drawShafts(PerspectiveCamera cam, float cx, float cz, float fogS, float fogE,
                            Vector3 sunDir, boolean indoorMap, float time, boolean beams)
    {
        shaftGeo.begin(cam.combined, time, fogS, fogE);
        float nt = night;
        if (beams && indoorMap && winsBright)
        {
            float cr = 1.00f + -0.55f * nt, cg = 0.90f + (0.60f - 0.90f) * nt, cb = 0.66f + (1.00f - 0.66f) * nt;
            float a = 0.62f * shaftStrength * (1f - 0.45f * nt);
            float dx = 0.10f, dy = -0.62f, dz = 0.78f; // beam direction
            for (float[] w : wins)
            {
                if (Math.abs((w[0] + w[1]) * 0.5f - cx) > 24 || Math.abs(w[4] - cz) > 24) continue;
                float wx = w[1] - w[0];
                for (int s = 0; s < 3; s++) // 3 stacked beams per window
                {
                    // Beams start at the pane top, middle and bottom (s/2 = 0, 0.5, 1).
                    float y = w[3] + (w[2] - w[3]) * (s / 2f);
                    // t is the run along the beam direction to the floor. Worked: y = 2.6 gives t
                    // ≈ 4.19, landing about 0.42 in x and 3.27 in z from the pane.
                    float t = y / -dy;
                    float sp = 0.12f + 0.05f * s;
                    set(corner0, w[0], y, w[4]);
                    set(corner1, w[1], y, w[4]);
                    set(corner3, w[0] - wx * sp + dx * t, 0.02f, w[4] + dz * t);
                    set(corner2, w[1] + wx * sp + dx * t, 0.02f, w[4] + dz * t);
                    // The middle beam is full strength and the outer two are at 70%.
                    shaftGeo.quad(corner0, corner1, corner2, corner3, cr, cg, cb, a * (s == 1 ? 1f : 0.7f));
                }
            }
            shaftGeo.flush(0);
        }
        else if (beams && !indoorMap)
        {
            // outdoor: a stable per-tile hash decides which ground tiles get a shaft.
            float ey = Math.max(0.2f, sunDir.y);
            float cr = 1.00f + -0.50f * nt, cg = 0.93f + (0.65f - 0.93f) * nt, cb = 0.78f + (1.00f - 0.78f) * nt;
            // horizontal axis across the sun direction
            float hx = -sunDir.z, hz = sunDir.x, hl = (float) Math.sqrt(hx * hx + hz * hz);
            // A vertical sun has no horizontal cross axis, so the x axis is used.
            if (hl < 0.001f) { hx = 1; hz = 0; hl = 1; }
            hx /= hl;
            hz /= hl;
            float len = 11.0f / ey;
            // Seven-unit tiles cover cx±22 and cz-24..cz+14.
            int gx0 = (int) Math.floor((cx - 22) / 7f), gx1 = (int) Math.floor((cx + 22) / 7f);
            int gz0 = (int) Math.floor((cz - 24) / 7f), gz1 = (int) Math.floor((cz + 14) / 7f);
            for (int gx = gx0; gx <= gx1; gx++)
                for (int gz = gz0; gz <= gz1; gz++)
                {
                    // The hash depends only on tile coordinates, so shafts stay put as the camera
                    // moves.
                    int h = gx * 73856093 ^ gz * 19349663;
                    h ^= h >>> 13;
                    h *= 0x5bd1e995;
                    h ^= h >>> 15;
                    float h1 = (h & 0xFF) / 255f;
                    float h2 = ((h >> 8) & 0xFF) / 255f, h3 = ((h >> 16) & 0xFF) / 255f, h4 = (h >>> 24) / 255f;
                    // About half of the tiles get a shaft.
                    if (h1 > 0.50f) continue; // tile without a shaft
                    // ground anchor inside the tile
                    float gxp = (gx + h2) * 7.0f, gzp = (gz + h3) * 7.0f;
                    float w = 1.10f + 1.8f * h4;
                    // Each shaft pulses with a period of about 28.6 s, phase-shifted by its hash.
                    float a = 0.26f * shaftStrength * (0.55f + 0.45f * (float) Math.sin(time * 0.22 + h * 0.001)) * (1f - 0.5f * nt);
                    // top end of the shaft, towards the sun
                    float tx = gxp + sunDir.x * len, ty = sunDir.y * len, tz = gzp + sunDir.z * len;
                    set(corner0, tx - hx * w * 0.5f, ty, tz - hz * w * 0.5f);
                    set(corner1, tx + hx * w * 0.5f, ty, tz + hz * w * 0.5f);
                    // bottom opens wider on the floor
                    set(corner2, gxp + hx * w * 0.8f, 0.02f, gzp + hz * w * 0.8f);
                    set(corner3, gxp - hx * w * 0.8f, 0.02f, gzp - hz * w * 0.8f);
                    shaftGeo.quad(corner0, corner1, corner2, corner3, cr, cg, cb, a);
                }
            shaftGeo.flush(0);
        }
        // window glow: warm glow on dark windows at night, outdoors only.
        if (windowsGlow && !indoorMap && !winsBright && nt > 0.05f && !wins.isEmpty())
        {
            for (float[] w : wins)
            {
                if (Math.abs((w[0] + w[1]) * 0.5f - cx) > 30 || Math.abs(w[4] - cz) > 30) continue;
                // Offset 0.03 in z puts the glow in front of the wall.
                shaftGeo.glow(w[0], w[1], w[2], w[3], w[4] + 0.03f,
                        1f, 0.70f, 0.32f, 0.85f * nt * glowStrength);
            }
            shaftGeo.flush(1);
        }
    }

    private static void set(float[] p, float x, float y, float z) { p[0] = x; p[1] = y; p[2] = z; }

    /** (x0,x1,y0,y1,z) window rects. */
    public List<float[]> windows() { return wins; }

    /** Whether the map's windows are bright panes (indoor beams). */
    public boolean windowsBright() { return winsBright; }

    public int windowCount() { return wins.size(); }

    public String weather() { return weather; }

    /** Current snow level when varying snow is active, else 1. */
    public float snowLevel() { return weather.equals("snow") && snow && snowWeather.varying ? snowWeather.level : 1f; }

    public void dispose()
    {
        if (particles != null) particles.dispose();
        if (shaftGeo != null) shaftGeo.dispose();
        // Nulling lets the next draw recreate the objects lazily. Failure flags are not reset.
        particles = null;
        shaftGeo = null;
    }
}
