package gothic3.desktop.render3d;

import java.util.function.Function;

/**
 * Snowy ground sparkle: deterministic sun-glints from per-cell glitter facets
 * in the ground shader plus a faint grazing sky-sheen; both are damped by the weather
 * level (u_snK.z) and gated by the tile snow table. atmo.snowSparkle / atmo.snowSheen = false
 * disable the two parts, atmo.enabled=false disables both.
 */
final class SnowSparkle {
    /** True when the snow path is live this frame; requires NormalMaps.active. */
    static boolean active;

    private SnowSparkle() {}

    // config
    private static boolean sparkle = true, sheen = true, failed;
    private static float sparkleK = 1f, sheenK = 1f;

    static void configure(Function<String, String> cfg) {
        // Only the literal "false" (any case) turns the feature off. An empty value counts as
        // enabled, and so does any other text.
        sparkle = sheen = !(cfg.apply("atmo.enabled")).equalsIgnoreCase("false");
        String v = cfg.apply("atmo.snowSparkle");
        // An unset key (empty string) keeps the part on. Any value other than "true" switches it
        // off.
        sparkle = sparkle && (v.isEmpty() || v.equalsIgnoreCase("true"));
        v = cfg.apply("atmo.snowSheen"); sheen = sheen && (v.isEmpty() || v.equalsIgnoreCase("true"));
        sparkleK = num(cfg.apply("atmo.snowSparkle.strength"), 1f);
        sheenK = num(cfg.apply("atmo.snowSheen.strength"), 1f);
        // A strength clamped to 0 disables that part outright rather than sending a zero factor.
        if (sparkleK <= 0f) sparkle = false;
        if (sheenK <= 0f) sheen = false;
    }

    private static float num(String s, float d) {
        // Out-of-range strengths are clamped to 0..2, so "3.5" becomes 2 and "-1" becomes 0.
        // Anything that does not parse falls back to the default d.
        try { return Math.max(0f, Math.min(2f, Float.parseFloat(s.trim()))); } catch (NumberFormatException e) { return d; }
    }

    /** The snow table (tile ids): "snow" = all tilesets, "snow.ts<id>" per
     *  tileset, "snow.map<id>" per map id, and "snow1"/"snow1.ts<id>"/"snow1.map<id>" for
     *  the overlay layer. snow.structures=false keeps structures dry. If the explicit file
     *  is missing, the bundled classpath table is used. */
    private static final java.util.BitSet ANY0 = new java.util.BitSet(256), ANY1 = new java.util.BitSet(256);
    private static final java.util.Map<Integer, java.util.BitSet> TS0 = new java.util.HashMap<>(),
            TS1 = new java.util.HashMap<>(), MAP0 = new java.util.HashMap<>(), MAP1 = new java.util.HashMap<>();
    private static final com.badlogic.gdx.graphics.Texture[] mask = new com.badlogic.gdx.graphics.Texture[2];
    /**
     * Long.MIN_VALUE marks "no mask built yet", so the first page() call always rebuilds.
     */
    private static final long[] maskKey = {Long.MIN_VALUE, Long.MIN_VALUE};
    private static final boolean[] maskAny = new boolean[2];
    private static boolean structures = true;

    static void loadTable(java.io.File file) {
        ANY0.clear(); ANY1.clear(); TS0.clear(); TS1.clear(); MAP0.clear(); MAP1.clear();
        structures = true;
        java.util.Properties p = new java.util.Properties();
        try {
            if (file != null && file.isFile()) {
                try (java.io.Reader r = java.nio.file.Files.newBufferedReader(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                    p.load(r);
                }
            } else {
                try (java.io.InputStream in = SnowSparkle.class.getClassLoader().getResourceAsStream("render3d/tiles.properties")) {
                    if (in != null) try (java.io.Reader r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) { p.load(r); }
                }
            }
        } catch (Exception e) { System.err.println("[render3d] snow table not readable: " + e); }
        for (String key0 : p.stringPropertyNames()) {
            String key = key0.trim();
            boolean layer1 = key.equals("snow1") || key.startsWith("snow1.");
            if (!(layer1 || key.equals("snow") || key.startsWith("snow."))) continue;
            String val = p.getProperty(key);
            int hash = val.indexOf('#');
            if (hash >= 0) val = val.substring(0, hash);
            if (key.equals("snow.structures")) { structures = !val.trim().equalsIgnoreCase("false"); continue; }
            java.util.BitSet bs = new java.util.BitSet(256);
            try {
                // Tokens are split on commas, semicolons or spaces. "a-b" is an inclusive range,
                // and ids are clipped to 0..255, so "250-300" sets 250..255. A reversed range sets
                // nothing. One bad token drops the whole line, because bs is merged only after
                // every token has parsed.
                for (String tok : val.trim().split("[,; ]+")) {
                    if (tok.isEmpty()) continue;
                    int dash = tok.indexOf('-'), from = Integer.parseInt(dash > 0 ? tok.substring(0, dash) : tok),
                            to = dash > 0 ? Integer.parseInt(tok.substring(dash + 1)) : from;
                    for (int id = Math.max(0, from); id <= Math.min(255, to); id++) bs.set(id);
                }
                // Strips "snow1" or "snow", so "snow1.ts12" leaves ".ts12" for tileset 12. Any
                // other suffix is silently ignored. Repeated keys are OR-ed together.
                String suf = key.substring(layer1 ? 5 : 4);
                if (suf.isEmpty()) (layer1 ? ANY1 : ANY0).or(bs);
                else if (suf.startsWith(".ts")) (layer1 ? TS1 : TS0).computeIfAbsent(Integer.parseInt(suf.substring(3)),
                        k -> new java.util.BitSet(256)).or(bs);
                else if (suf.startsWith(".map")) (layer1 ? MAP1 : MAP0).computeIfAbsent(Integer.parseInt(suf.substring(4)),
                        k -> new java.util.BitSet(256)).or(bs);
            } catch (RuntimeException e) { System.err.println("[render3d] snow: bad table line " + key + " = " + val); }
        }
        // Forces both layer masks to be rebuilt from the new table on their next page() call.
        maskKey[0] = maskKey[1] = Long.MIN_VALUE;
    }

    /** Per-frame uniforms; when inactive u_snK is (0, 0, 1, 0), which switches both effects off. */
    static void uniforms(com.badlogic.gdx.graphics.glutils.ShaderProgram sh, boolean lit, boolean indoor, com.badlogic.gdx.graphics.Camera cam, float wxLevel) {
        active = lit && !indoor && (sparkle || sheen) && !failed && NormalMaps.active;
        // After a failure no uniform is written again, so a broken shader cannot throw every
        // frame.
        if (failed) return;
        // Reset each frame; page() or atlas() must turn it back on for each draw that should snow.
        sh.setUniformf("u_snOn", 0f);
        if (!active) { sh.setUniformf("u_snK", 0f, 0f, 1f, 0f); return; }
        // heavier weather damps the glint toward soft-lit ground
        float damp = 1f - 0.6f * Math.max(0f, Math.min(1f, (wxLevel - 0.3f) / 1.4f));
        // Distance along the view ray to the y=0 plane. The 0.05 and 0.1 floors keep a
        // near-horizontal view or a camera at ground level from dividing by zero.
        float depth = Math.max(0.1f, cam.position.y / Math.max(0.05f, -cam.direction.y));
        // Screen pixels per world unit of ground at that depth, foreshortened by the view slope.
        // Example: val[5]=2, height 720, cam y=10, dir.y=-0.5 gives depth 20 and 1*720/20*0.5 =
        // 18.
        float pxPerUnit = (cam.projection.val[5] * 0.5f) * cam.viewportHeight / depth * Math.max(0.05f, -cam.direction.y);
        sh.setUniformf("u_snK", sparkle ? sparkleK : 0f, sheen ? sheenK : 0f, damp, pxPerUnit);
        sh.setUniformf("u_snCam", cam.position.x, cam.position.y, cam.position.z);
    }

    /** Render errors (driver limits, bad GLSL) disable the feature instead of crashing. */
    static void fail(Throwable t) {
        // The failure is sticky: nothing here clears failed, so the feature stays off for the rest
        // of the run.
        System.err.println("[render3d] snow sparkle disabled: " + t);
        failed = true;
        active = false;
    }

    static boolean failed() { return failed; }

    /** True if the tile id is set in the map's entry for the given tileset or map id. */
    private static boolean has(java.util.Map<Integer, java.util.BitSet> m, int ts, int tile) {
        java.util.BitSet bs = m.get(ts);
        return bs != null && bs.get(tile);
    }

    /** Binds the snow mask and cell grid for one terrain page; false if no tile of it snows. */
    static boolean page(com.badlogic.gdx.graphics.glutils.ShaderProgram sh, gothic3.platform.scene3d.MapSnapshot map, int layer, com.badlogic.gdx.graphics.Texture atlas) {
        // A shader built with decl(false) has no u_snOn, so it gets no snow.
        if (!active || atlas == null || !sh.hasUniform("u_snOn")) return false;
        int cols = layer == 0 ? map.cols0 : map.cols1, rows = layer == 0 ? map.rows0 : map.rows1;
        if (cols <= 0 || rows <= 0) return false;
        int tileset = layer == 0 ? map.tileset0 : map.tileset1;
        long key = ((long)map.mapId << 32) ^ ((long)tileset << 16) ^ ((long)cols << 8) ^ rows;
        // The mask is rebuilt only when map, tileset or grid size change; the old texture is
        // disposed first.
        if (maskKey[layer] != key || mask[layer] == null) {
            if (mask[layer] != null) mask[layer].dispose();
            com.badlogic.gdx.graphics.Pixmap pm = new com.badlogic.gdx.graphics.Pixmap(cols, rows, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            boolean any = false;
            // The mask is row-major by atlas cell index, and only the first 256 cells can be
            // marked because the table ids stop at 255.
            for (int id = 0; id < cols * rows && id < 256; id++) {
                boolean b = layer == 0 ? (ANY0.get(id) || has(TS0, tileset, id) || has(MAP0, map.mapId, id))
                        : (ANY1.get(id) || has(TS1, tileset, id) || has(MAP1, map.mapId, id));
                // 0xFF in RGBA8888 sets only alpha, which is the channel the shader samples.
                if (b) { pm.drawPixel(id % cols, id / cols, 0xFF); any = true; }
            }
            mask[layer] = new com.badlogic.gdx.graphics.Texture(pm);
            pm.dispose();
            // Nearest filtering keeps each cell strictly on or off with no bleeding across tile
            // borders.
            mask[layer].setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
            mask[layer].setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
            maskAny[layer] = any;
            maskKey[layer] = key;
            // Making the mask bound it on unit 0, where the caller bound the page: bind that back.
            atlas.bind(0);
        }
        if (!maskAny[layer]) return false; // map without snow tiles: keep the shader path off
        mask[layer].bind(3);
        // bind(3) leaves unit 3 active, so unit 0 is restored for the binds that follow.
        com.badlogic.gdx.Gdx.gl.glActiveTexture(com.badlogic.gdx.Gdx.gl.GL_TEXTURE0);
        sh.setUniformi("u_snMask", 3);
        // Reciprocal atlas size lets the shader turn v_uv into texel coordinates. u_snCell and
        // u_snGrid then pick the tile cell.
        sh.setUniformf("u_snSz", 1f / atlas.getWidth(), 1f / atlas.getHeight());
        sh.setUniformf("u_snCell", map.tileW, map.tileH);
        sh.setUniformf("u_snGrid", cols, rows);
        sh.setUniformf("u_snOn", 1f);
        return true;
    }

    /** Structure meshes: snowable unless the table sets "snow.structures=false". */
    static boolean atlas(com.badlogic.gdx.graphics.glutils.ShaderProgram sh, com.badlogic.gdx.graphics.Texture atlas) {
        if (!active || !structures || atlas == null || !sh.hasUniform("u_snOn")) return false;
        sh.setUniformf("u_snSz", 1f / atlas.getWidth(), 1f / atlas.getHeight());
        // A zero cell size makes the shader skip the mask and treat the whole atlas as snowable.
        sh.setUniformf("u_snCell", 0f, 0f);
        sh.setUniformf("u_snOn", 1f);
        return true;
    }

    static void off(com.badlogic.gdx.graphics.glutils.ShaderProgram sh) {
        sh.setUniformf("u_snOn", 0f);
    }

    /**
     * Returns the declarations for main(). Both must be built with the same flag, since main()
     * uses these uniforms and snHash.
     */
    static String decl(boolean on) {
        if (!on) return "";
        // Snow uniforms plus a per-cell hash that places and tilts the glitter facets.
        return "uniform sampler2D u_snMask;\n"
                + "uniform float u_snOn;\n"
                + "uniform vec2 u_snSz;\n"
                + "uniform vec2 u_snCell;\n"
                + "uniform vec2 u_snGrid;\n"
                + "uniform vec4 u_snK;\n" // x sparkle, y sheen, z weather damp, w px per world unit
                + "uniform vec3 u_snCam;\n"
                + "vec4 snHash(vec2 p) {\n"
                + "  vec3 q = fract(vec3(p.xyx) * vec3(0.1031, 0.1030, 0.0973));\n"
                + "  q += dot(q, q.yzx + 33.33);\n"
                + "  vec3 r = fract((q.xxy + q.yzz) * q.zyx);\n"
                + "  return vec4(r, fract(dot(r, vec3(7.13, 3.77, 5.51)) + q.x * 11.0));\n"
                + "}\n";
    }

    static String main(boolean on) {
        if (!on) return "";
        // Relies on the host shader providing c, nn, sh, u_tex, v_uv, v_wp, u_refl, u_sunCol,
        // u_sunDir and u_ambient. It skips reflection passes and near-transparent pixels. The snow
        // weight comes from bright, low-saturation texels. Facet scale is a power of two from 1 to
        // 16, chosen from the ratio of screen pixels to texels per world unit.
        return "  if (u_snOn > 0.5 && u_refl <= 0.0 && c.a > 0.01) {\n"
                + "    vec4 sa = texture2D(u_tex, v_uv);\n"
                + "    vec2 tp = v_uv / u_snSz;\n"
                + "    float ex = length(dFdx(tp)), ey = length(dFdy(tp));\n"
                + "    float tpu = (ex + ey) / (length(dFdx(v_wp)) + length(dFdy(v_wp)) + 1e-5);\n"
                + "    float tileSnow = u_snCell.x > 0.5 ? texture2D(u_snMask, (floor(tp / u_snCell) + 0.5) / u_snGrid).a : 1.0;\n"
                + "    float sl = dot(sa.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    float sm = tileSnow * sa.a * smoothstep(0.58, 0.76, sl) * (1.0 - smoothstep(0.09, 0.19, max(sa.r, max(sa.g, sa.b)) - min(sa.r, min(sa.g, sa.b))));\n"
                + "    if (sm > 0.01) {\n"
                + "      vec3 sV = normalize(u_snCam - v_wp);\n"
                + "      float sunDay = smoothstep(0.30, 0.50, u_sunCol.g) * smoothstep(0.25, 0.5, u_sunDir.y);\n" // daylight only: bright sun high enough in the sky
                + "      float sunWarm = clamp(1.0 - u_sunDir.y * 2.2, 0.0, 1.0);\n" // low sun warms the snow
                + "      vec3 add = vec3(0.0);\n"
                + "      if (u_snK.y > 0.0) {\n" // faint grazing sky-sheen, tinted with the sun color
                + "        vec3 hv = normalize(u_sunDir + sV);\n"
                + "        float graz = pow(1.0 - clamp(sV.y, 0.0, 1.0), 3.0);\n"
                + "        float lobe = pow(max(dot(nn, hv), 0.0), 6.0);\n"
                + "        vec3 sunTint = u_sunCol * mix(vec3(1.0), vec3(1.15, 0.95, 0.75), sunWarm);\n"
                + "        vec3 sheenAdd = sunTint * (lobe * (0.08 + 0.15 * graz) * sh * sunDay) * mix(0.6, 1.0, u_snK.z);\n"
                + "        sheenAdd += u_ambient * vec3(0.62, 0.82, 1.12) * (graz * 0.07 * (1.0 - 0.6 * sh));\n" // shadowed snow catches the blue sky too
                + "        add += sheenAdd * u_snK.y;\n"
                + "      }\n"
                + "      float lit = smoothstep(0.92, 1.0, sh) * sunDay * u_snK.z;\n" // sparkle only in full sun, damped by the weather
                + "      if (u_snK.x > 0.0 && lit > 0.001) {\n"
                + "        float fw0 = max(ex, ey);\n"
                + "        float aniso = smoothstep(0.2, 0.5, min(ex, ey) / max(max(ex, ey), 1e-5));\n"
                + "        float sS = exp2(clamp(floor(log2(0.75 * u_snK.w / max(tpu, 1e-4)) + 0.5), 0.0, 4.0));\n"
                + "        vec2 sp = tp * sS + floor(v_wp.xz) * 7.37;\n" // facet coordinates offset per world cell against repeating patterns
                + "        vec2 sb = floor(sp), sf = fract(sp);\n"
                + "        float fw = fw0 * sS;\n"
                + "        vec3 sT = normalize(abs(nn.z) < 0.95 ? cross(vec3(0.0, 0.0, 1.0), nn) : cross(vec3(1.0, 0.0, 0.0), nn));\n"
                + "        vec3 sB = cross(nn, sT);\n"
                + "        float rad = clamp(0.5 * fw, 0.3, 0.45);\n"
                + "        vec3 Hs = normalize(u_sunDir + sV);\n"
                + "        vec4 r = snHash(sb);\n"
                + "        float shape = 1.0 - smoothstep(rad * 0.5, rad, length(sf - (0.5 + 0.2 * (r.xy - 0.5))));\n"
                + "        if (shape > 0.002) {\n"
                + "          vec3 fn = normalize(nn + sT * ((r.z - 0.5) * 2.8) + sB * ((r.w - 0.5) * 2.8));\n"
                + "          float e = 0.003 * (0.5 + 0.5 * min(u_snK.x, 2.0));\n"
                + "          float g = smoothstep(1.0 - e, 1.0 - e * 0.55, dot(fn, Hs)) * (0.6 + 0.4 * r.x) * shape * aniso * lit * sm;\n"
                + "          g = clamp(g * 4.5, 0.0, 1.0);\n"
                + "          vec3 tint = vec3(1.0) + (r.y - 0.5) * vec3(0.10, 0.02, -0.12);\n" // slight random warm/cool tint per facet
                + "          c.rgb = mix(c.rgb, tint, clamp(g * 0.9 * min(u_snK.x, 2.0), 0.0, 0.95));\n"
                + "          add += tint * (g * 0.3 * u_snK.x) / max(sm, 0.01);\n"
                + "        }\n"
                + "      }\n"
                + "      c.rgb += add * sm;\n"
                + "    }\n"
                + "  }\n";
    }
}
