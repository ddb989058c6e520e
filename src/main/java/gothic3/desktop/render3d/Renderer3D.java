package gothic3.desktop.render3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;

import gothic3.desktop.Config;
import gothic3.desktop.render3d.post.PostChain3D;
import gothic3.desktop.render3d.props.PropLayer;
import gothic3.platform.RenderConfig;
import gothic3.platform.scene3d.Scene3D;

import java.io.File;
import java.util.Properties;

/**
 * The 3D world renderer: perspective camera over the tile grid, chunked tile
 * mesh, sun shadows, props and camera-facing sprite cards for every entity
 * snapshot. Any failure is reported and returns control to the 2D view.
 */
public final class Renderer3D {
    /**
     * Wind sway for plant vertices, growing with the height above the ground.
     * Shared by the main and the shadow vertex shader.
     */
    private static final String SWAY =
            "uniform float u_swayAmt;\n" +
                    "uniform vec4 u_swA;\n" +
                    "uniform vec2 u_swG;\n" +
                    "vec3 swayPos(vec3 p) {\n" +
                    "  if (u_swayAmt <= 0.0) return p;\n" +
                    "  float hh = clamp(max(p.y, 0.0) / 3.0, 0.0, 1.3);\n" +
                    "  float w = hh * hh;\n" +
                    "  float ph = dot(p.xz, u_swA.xy) * 0.28;\n" +
                    "  float t = u_swA.w;\n" +
                    "  float osc = sin(t * 1.25 - ph) * 0.55 + sin(t * 2.3 - ph * 1.6 + 1.7) * 0.25;\n" +
                    "  osc *= 1.0 + u_swG.x;\n" +
                    "  osc += u_swG.x * 0.35 * sin(t * 4.1 - ph * 2.3);\n" +
                    "  float d = u_swA.z * u_swayAmt * w * (u_swG.y + osc);\n" +
                    "  return vec3(p.x + u_swA.x * d, p.y, p.z + u_swA.y * d * 0.6);\n" +
                    "}\n";

    /**
     * Tile/sprite vertex shader: plant sway, world position, sun N.L and the
     * shadow-map coordinates (offset along the normal against acne).
     */
    private static final String VERT =
            "attribute vec3 a_position;\n" +
                    "attribute vec4 a_color;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "attribute vec3 a_normal;\n" +
                    "uniform mat4 u_projView;\n" +
                    "uniform mat4 u_lightVP;\nuniform vec3 u_sunDir;\nuniform float u_nOff;\n" +
                    SWAY +
                    "varying vec2 v_uv;\n" +
                    "varying vec4 v_color;\n" +
                    "varying float v_dist;\n" +
                    "varying float v_ndl;\n" +
                    "varying vec3 v_sc;\n" +
                    "varying vec3 v_wp;\n" +
                    "varying vec3 v_n;\n" +
                    "void main() {\n" +
                    "  vec3 ap = swayPos(a_position);\n" +
                    "  vec4 p = u_projView * vec4(ap, 1.0);\n" +
                    "  gl_Position = p;\n" +
                    "  v_uv = a_texCoord0;\n" +
                    "  v_color = a_color;\n" +
                    "  v_dist = p.w;\n" +
                    "  v_wp = ap;\n" +
                    "  v_n = a_normal;\n" +
                    "  v_ndl = max(dot(a_normal, u_sunDir), 0.0);\n" +
                    "  v_sc = (u_lightVP * vec4(ap + a_normal * u_nOff, 1.0)).xyz * 0.5 + 0.5;\n" +
                    "}\n";

    /**
     * Fragment shader template; the @NRM_*@ and @SNW_*@ markers take the
     * normal-map and snow-sparkle snippets (see {@link #frag(boolean, boolean)}).
     */
    private static final String FRAG =
            "#ifdef GL_ES\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "varying vec2 v_uv;\n" +
                    "varying vec4 v_color;\n" +
                    "varying float v_dist;\n" +
                    "varying float v_ndl;\n" +
                    "varying vec3 v_sc;\n" +
                    "varying vec3 v_wp;\n" +
                    "varying vec3 v_n;\n" +
                    "uniform vec4 u_lp[24];\n" +   // point lights: world x,y,z,radius
                    "uniform vec3 u_lc[24];\n" +   // colour*gain
                    "uniform float u_nl;\n" +      // live light count
                    "uniform sampler2D u_tex;\n" +
                    "uniform float u_cut;\n" +     // alpha-test threshold
                    "uniform float u_dropBlack;\n" + // 1 = discard opaque near-black texels
                    "uniform vec3 u_fogColor;\n" +
                    "uniform vec2 u_fog;\n" +
                    "uniform float u_outScale;\n" +
                    "uniform sampler2D u_shadow;\n" +   // sun depth, packed into RGB
                    "uniform vec3 u_ambient;\n" +       // ambient light (white when unlit)
                    "uniform vec3 u_sunCol;\n" +        // sun colour (black when unlit)
                    "uniform float u_shadowOn;\n" +
                    "uniform float u_texel;\n" +
                    "uniform float u_bias;\n" +
                    "uniform float u_soft;\n" +         // 0 = hard 3x3 PCF, else soft-shadow radius in texels
                    "uniform float u_contact;\n" +      // 1 = gather blockers
                    "uniform vec3 u_shTint;\n" +        // tint of shaded areas
                    "uniform float u_time;\n" +         // time for the haze drift
                    "uniform vec3 u_hf;\n" +            // height haze: x strength, y height falloff
                    "uniform vec3 u_mistCol;\n" +       // height haze colour
                    "uniform float u_rim;\n" +
                    "uniform vec3 u_rimCol;\n" +
                    "uniform vec2 u_rimDir;\n" +
                    "uniform vec2 u_texSz;\n" +
                    "uniform sampler2D u_ao;\n" +
                    "uniform float u_aoStr;\n" +        // 0 = AO off
                    "uniform vec4 u_aoG;\n" +           // xy origin, zw inv size (wp.xz)
                    "uniform float u_refl;\n" +
                    // occlusion fade: screen centre/radii + (min opacity, z
                    // threshold, y threshold, amount) -- u_ofP.w==0 => off.
                    "uniform vec4 u_of;\nuniform vec4 u_ofP;\n" +
                    "@NRM_DECL@@SNW_DECL@" +
                    // 4x4 Bayer threshold for the screen-door occlusion fade
                    "float b2(vec2 p) { p = floor(mod(p, 2.0)); return mod(p.x * 2.0 + p.y * 3.0, 4.0); }\n" +
                    "float bayer4(vec2 p) { return (b2(p) * 4.0 + b2(floor(p * 0.5))) / 16.0 + 0.03125; }\n" +
                    // RGB-packed depth unpack
                    "float unpackD(vec4 c) { return dot(c.rgb, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0)); }\n" +
                    // 3x3 PCF, or (u_soft>0) 16-tap rotated golden-angle PCF
                    // whose radius widens with the blocker distance (u_contact).
                    "float shadowAt() {\n" +
                    "  if (u_shadowOn < 0.5 || v_sc.x < 0.0 || v_sc.y < 0.0 || v_sc.x > 1.0 || v_sc.y > 1.0 || v_sc.z > 1.0) return 1.0;\n" +
                    "  if (u_soft > 0.0) {\n" +
                    "    float ang = 6.2831 * fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));\n" +
                    "    float ca = cos(ang), sa = sin(ang);\n" +
                    "    float rad = u_soft;\n" +
                    "    if (u_contact > 0.5) {\n" +
                    "      float bs = 0.0, bn = 0.0;\n" +
                    "      for (int i = 0; i < 8; i++) {\n" +
                    "        float fi = float(i) + 0.5; float rr = sqrt(fi / 8.0) * 5.0 * u_soft; float th = fi * 2.39996 + ang;\n" +
                    "        float zb = unpackD(texture2D(u_shadow, v_sc.xy + vec2(cos(th), sin(th)) * rr * u_texel));\n" +
                    "        if (zb < v_sc.z - u_bias) { bs += zb; bn += 1.0; }\n" +
                    "      }\n" +
                    "      if (bn < 0.5) return 1.0;\n" +
                    "      rad = u_soft * (0.35 + clamp((v_sc.z - bs / bn) * 130.0 * 0.9, 0.0, 3.5));\n" +
                    "    }\n" +
                    "    float lt = 0.0;\n" +
                    "    for (int i = 0; i < 16; i++) {\n" +
                    "      float fi = float(i) + 0.5; float rr = sqrt(fi / 16.0) * rad; float th = fi * 2.39996;\n" +
                    "      vec2 o = vec2(cos(th), sin(th)) * rr;\n" +
                    "      o = vec2(o.x * ca - o.y * sa, o.x * sa + o.y * ca);\n" +
                    "      lt += step(v_sc.z - u_bias, unpackD(texture2D(u_shadow, v_sc.xy + o * u_texel)));\n" +
                    "    }\n" +
                    "    return lt / 16.0;\n" +
                    "  }\n" +
                    "  float lit = 0.0;\n" +
                    "  for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++)\n" +
                    "    lit += step(v_sc.z - u_bias, unpackD(texture2D(u_shadow, v_sc.xy + vec2(float(i), float(j)) * u_texel)));\n" +
                    "  return lit / 9.0;\n" +
                    "}\n" +
                    "void main() {\n" +
                    "  vec4 c = texture2D(u_tex, v_uv) * v_color;\n" +
                    "  if (c.a < u_cut) discard;\n" +
                    "  if (u_dropBlack > 0.5 && c.a > 0.9 && max(c.r, max(c.g, c.b)) < 0.02) discard;\n" +
                    "  if (u_ofP.w > 0.0) {\n" +
                    "    float k = u_ofP.w * smoothstep(0.0, 0.6, v_wp.z - u_ofP.y) * smoothstep(0.0, 0.4, v_wp.y - u_ofP.z);\n" +
                    "    if (k > 0.0) {\n" +
                    "      float d = length((gl_FragCoord.xy - u_of.xy) / u_of.zw);\n" +
                    "      float op = mix(1.0, mix(u_ofP.x, 1.0, smoothstep(0.5, 1.0, d)), k);\n" +
                    "      if (op < 1.0 && bayer4(gl_FragCoord.xy) > op) discard;\n" +
                    "    }\n" +
                    "  }\n" +
                    "@NRM_MAIN@" +
                    "  float sh = v_ndl > 0.0 ? shadowAt() : 0.0;\n" + // faces turned away from the sun skip the lookup
                    // point lights, up to u_nl
                    "  vec3 pl = vec3(0.0);\n" +
                    "  for (int i = 0; i < 24; i++) {\n" +
                    "    if (float(i) >= u_nl) break;\n" +
                    "    vec3 d = u_lp[i].xyz - v_wp;\n" +
                    "    float dist = length(d) + 1e-4;\n" +
                    "    float a = clamp(1.0 - dist / u_lp[i].w, 0.0, 1.0);\n" +
                    // wrapped diffuse: lights also reach surfaces facing slightly away
                    "    float nd = clamp((dot(nn, d / dist) + 0.45) / 1.45, 0.0, 1.0);\n" +
                    "    pl += u_lc[i] * (a * a * nd);\n" +
                    "  }\n" +
                    "  float shade = 1.0 - clamp(ndl * sh * 1.25, 0.0, 1.0);\n" +
                    // ground ambient occlusion from the AO height field
                    "  float aoF = 1.0;\n" +
                    "  if (u_aoStr > 0.0) {\n" +
                    "    vec2 ag = texture2D(u_ao, (v_wp.xz - u_aoG.xy) * u_aoG.zw).rg;\n" +
                    "    float occ = clamp((mix(ag.r, ag.g, 0.35) * 1.15 - v_wp.y - 0.03) / 0.85, 0.0, 1.0);\n" +
                    "    occ *= mix(clamp(1.0 - v_wp.y * 1.3, 0.0, 1.0), 1.0, smoothstep(0.5, 0.8, normalize(v_n).y));\n" +
                    "    aoF = 1.0 - min(u_aoStr * occ * occ * (3.0 - 2.0 * occ), 0.9);\n" +
                    "  }\n" +
                    "  c.rgb *= u_ambient * aoF * (mix(vec3(1.0), u_shTint, shade) * nmAmb) + u_sunCol * (ndl * sh * (1.0 - 0.3 * (1.0 - aoF))) + pl;\n" +
                    "@NRM_SPEC@@SNW_MAIN@" +
                    // rim light along the texture's alpha edges on the lit side
                    "  if (u_rim > 0.0) {\n" +
                    "    float n1 = texture2D(u_tex, v_uv + vec2(u_rimDir.x, 0.0) * u_texSz).a;\n" +
                    "    float n2 = texture2D(u_tex, v_uv + vec2(0.0, u_rimDir.y) * u_texSz).a;\n" +
                    "    float m1 = texture2D(u_tex, v_uv - vec2(u_rimDir.x, 0.0) * u_texSz).a;\n" +
                    "    float m2 = texture2D(u_tex, v_uv - vec2(0.0, u_rimDir.y) * u_texSz).a;\n" +
                    "    float e = clamp(1.0 - n1, 0.0, 1.0) * clamp(m1, 0.0, 1.0) + 0.6 * clamp(1.0 - n2, 0.0, 1.0) * clamp(m2, 0.0, 1.0);\n" +
                    "    c.rgb += u_rimCol * (min(e, 1.0) * u_rim * c.a);\n" +
                    "  }\n" +
                    "  if (u_hf.x > 0.0) {\n" +
                    "    float hn = 0.8 + 0.2 * sin(v_wp.x * 0.31 + u_time * 0.08) * sin(v_wp.z * 0.27 - u_time * 0.06);\n" +
                    "    float hm = u_hf.x * exp(-max(v_wp.y, 0.0) * u_hf.y) * (1.0 - exp(-v_dist * 0.05)) * hn;\n" +
                    "    c.rgb = mix(c.rgb, u_mistCol, clamp(hm, 0.0, 0.85));\n" +
                    "  }\n" +
                    "  float f = clamp((v_dist - u_fog.x) / (u_fog.y - u_fog.x), 0.0, 1.0);\n" +
                    "  if (u_refl > 0.0) c.a *= 1.0 - 0.7 * clamp(v_wp.y * u_refl, 0.0, 1.0);\n" + // reflections fade with height
                    "  c.rgb = mix(c.rgb, u_fogColor, f * f);\n" +
                    "  c.rgb *= u_outScale;\n" +
                    "  gl_FragColor = c;\n" +
                    "}\n";

    /**
     * Fragment shader variant: optional normal mapping and, only together
     * with it, snow sparkle.
     */
    private static String frag(boolean nrm) { return frag(nrm, false); }

    /**
     * Snow sparkle is only spliced in together with normal mapping (nrm && snw); with nrm false
     * both marker pairs take the "off" snippets.
     */
    private static String frag(boolean nrm, boolean snw) {
        return FRAG.replace("@NRM_DECL@", NormalMaps.decl(nrm))
                .replace("@NRM_MAIN@", NormalMaps.main(nrm))
                .replace("@NRM_SPEC@", NormalMaps.spec(nrm))
                .replace("@SNW_DECL@", SnowSparkle.decl(nrm && snw))
                .replace("@SNW_MAIN@", SnowSparkle.main(nrm && snw));
    }

    /**
     * Shadow depth pass: depth from the sun's view, alpha-tested against the
     * texture so holes let light through, packed into RGB.
     */
    private static final String DEPTH_VERT =
            "attribute vec3 a_position;\n" +
                    "attribute vec4 a_color;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "uniform mat4 u_lightVP;\n" +
                    SWAY +
                    "varying vec2 v_uv;\n" +
                    "varying float v_a;\n" +
                    "void main() {\n" +
                    "  gl_Position = u_lightVP * vec4(swayPos(a_position), 1.0);\n" +
                    "  v_uv = a_texCoord0;\n" +
                    "  v_a = a_color.a;\n" +
                    "}\n";
    /**
     * Depth is split into three 8-bit digits: fract(z * (1, 255, 65025)), then each channel gives
     * up the part the next channel carries. The shader's unpackD rebuilds z as a dot with (1,
     * 1/255, 1/65025), good to about 1/65025. Blending or filtering would mix digits from
     * different texels, so the pass runs with blending off and the texture samples nearest.
     */
    private static final String DEPTH_FRAG =
            "#ifdef GL_ES\n" +
                    "precision highp float;\n" +
                    "#endif\n" +
                    "varying vec2 v_uv;\n" +
                    "varying float v_a;\n" +
                    "uniform sampler2D u_tex;\n" +
                    "void main() {\n" +
                    "  if (texture2D(u_tex, v_uv).a * v_a < 0.5) discard;\n" +
                    // depth packed into RGB, 8 bits per channel
                    "  vec3 e = fract(gl_FragCoord.z * vec3(1.0, 255.0, 65025.0));\n" +
                    "  e -= e.yzz * vec3(1.0 / 255.0, 1.0 / 255.0, 0.0);\n" +
                    "  gl_FragColor = vec4(e, 1.0);\n" +
                    "}\n";

    private final Config cfg;
    private File tableFile;

    // debug tuning overlay: a properties file (g3.render3d.tune) whose keys
    // override the config; reloaded when the file changes
    private final Properties tune = new Properties();
    private File tuneFile;
    private long tuneStamp;

    /**
     * Post-processing chain; when active the 3D view renders into its
     * offscreen buffer and is presented in {@code end()}.
     */
    private PostChain3D post;

    private ShaderProgram shader;
    private ShaderProgram depthShader;
    private FrameBuffer shadowFbo;
    private int shadowRes;
    private OrthographicCamera lightCam;
    private boolean lightingFailed;

    private final gothic3.desktop.render3d.atmo.Atmosphere atmo = new gothic3.desktop.render3d.atmo.Atmosphere();
    private final IceLayer ice = new IceLayer();
    private final float[] iceSunCol = new float[3];
    private final float[] atmoFog = new float[3];   // fog / clear colour
    private final float[] atmoLight = new float[3]; // ambient + sun light level; rebuilt by setLighting()
    private TextureCache tc;
    private SpriteLayer sprites;

    private final gothic3.desktop.render3d.props.ImageIds ids = new gothic3.desktop.render3d.props.ImageIds();

    private gothic3.desktop.render3d.props.PropDump propDump;
    private PropLayer props;
    private boolean pointLights = true;

    private TileTable table;
    private MapMesh mesh;
    private PerspectiveCamera cam;
    private boolean failed;
    private long frames;
    private float iconLift = .3f;
    private float iconScale = 1.2f;

    // camera and fog settings, read in readConfig()
    private float pitch;
    private float fov;
    private float distance;
    private float focusOffset;
    private float lean;
    private float vscale;
    private float fogStart;
    private float fogEnd;
    private boolean fog;

    // occlusion fade: geometry in front of the focused character is
    // screen-door faded so the character stays visible
    private boolean occFade = true;
    private float occMin = 0.22f;           // fade floor (minimum opacity)
    private float aoRadius = 0.8f;          // AO radius
    /**
     * The current fade amount, 0..1, eased towards on or off.
     */
    private float occAmt;
    /**
     * nanoTime of the last fade update; 0 before the first.
     */
    private long occT;

    // surround ring of tiles around the map and its colour (-1 = mesh default)
    private boolean surround = true;
    private int surroundTiles = 8;
    private int surroundColor = -1;

    // directional lighting; off = flat white ambient
    private boolean lighting;
    // 0 off, 1 = 1024 shadow map, 2 = 2048 shadow map
    private int shadowQuality;
    // sun azimuth / elevation in degrees, handed to the atmosphere
    private float sunAz;
    private float sunEl;
    private float ambient;
    private float sunStrength;
    private float footShadow; // prop foot shadow strength

    // tilesets drawn as interiors: no surround, no shadows, indoor lighting
    private java.util.Set<Integer> indoorTilesets = new java.util.HashSet<>();

    // cave tilesets: handled as interiors, with a colder fill
    private final java.util.Set<Integer> caveTilesets = new java.util.HashSet<>();
    /**
     * Set each frame in render(); picks the colder indoor fill in setLighting().
     */
    private boolean caveMap;

    /**
     * Caves count as interiors too; either tileset of the map is enough.
     */
    private boolean isIndoor(gothic3.platform.scene3d.MapSnapshot m) {
        return indoorTilesets.contains(m.tileset0) || indoorTilesets.contains(m.tileset1)
                || caveTilesets.contains(m.tileset0) || caveTilesets.contains(m.tileset1);
    }

    /**
     * Reads the config and the optional tune overlay; GL resources are
     * created on the first rendered frame.
     */
    public Renderer3D(Config cfg) {
        this.cfg = cfg;
        String tn = System.getProperty("g3.render3d.tune");
        if (tn != null) tuneFile = new File(tn);
        loadTune();
        readConfig();
    }

    /** Tune overlay value if set, else the config value. */
    private String opt(String k) {
        // Overlay values are trimmed; an unset key falls through to the config.
        String v = tune.getProperty(k);
        return v != null ? v.trim() : cfg.get(k);
    }

    private float optF(String k, float def) {
        // Any unparsable value gives def.
        try { return Float.parseFloat(opt(k)); } catch (NumberFormatException e) { return def; }
    }

    /** Reload the tune overlay when its file changes; true when it did. */
    private boolean loadTune() {
        // The stamp is taken before loading, so a file that fails to parse is not retried until it
        // changes again. A failed load leaves the overlay empty and returns false.
        if (tuneFile == null || !tuneFile.isFile() || tuneFile.lastModified() == tuneStamp) return false;
        tuneStamp = tuneFile.lastModified();
        tune.clear();
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(tuneFile.toPath())) {
            tune.load(r);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void readConfig() {
        String tf = opt("render3d.tiles");
        // An empty path means the bundled tile table.
        tableFile = tf.isEmpty() ? new File("game/src/main/resources/render3d/tiles.properties") : new File(tf);
        pitch = optF("render3d.pitch", 38f);
        fov = optF("render3d.fov", 35f);
        distance = optF("render3d.distance", 26f);
        focusOffset = optF("render3d.focusOffset", 0f);
        // lean: tangent of the configured tilt angle (used by the sprite layer)
        lean = (float) Math.tan(Math.toRadians(optF("render3d.lean", 0f)));
        vscale = optF("render3d.vscale", 1f);
        iconLift = optF("render3d.iconLift", .3f);
        iconScale = optF("render3d.iconScale", 1.2f);
        fog = !opt("render3d.fog").equalsIgnoreCase("false");
        readOcc(); // also used by reloadAtmosphere()
        fogStart = optF("render3d.fogStart", 22f);
        fogEnd = optF("render3d.fogEnd", 48f);
        surround = !opt("render3d.surround").equalsIgnoreCase("false");
        // Clamped to 1..24, and the cast truncates, so 8.9 gives 8.
        surroundTiles = Math.max(1, Math.min(24, (int) optF("render3d.surround.tiles", 8f)));
        String sc = opt("render3d.surround.color").replace("#", "");
        surroundColor = -1;
        // Only six hex digits, with or without '#', are accepted; anything else keeps −1, which
        // means the mesh's own colour.
        if (sc.length() == 6) {
            try {
                surroundColor = Integer.parseInt(sc, 16);
            } catch (NumberFormatException ignored) {
            }
        }
        lighting = !opt("render3d.lighting").equalsIgnoreCase("false");
        String sq = opt("render3d.shadows").toLowerCase();
        // "off" or "false" gives 0, "low" gives 1, and any other value, empty included, gives 2 (a
        // 2048 map).
        shadowQuality = sq.equals("off") || sq.equals("false") ? 0 : sq.equals("low") ? 1 : 2;
        sunAz = optF("render3d.sun.azimuth", 205f);
        sunEl = optF("render3d.sun.elevation", 48f);
        sunStrength = optF("render3d.sun.strength", 0.62f);
        ambient = optF("render3d.ambient", 0.52f);
        footShadow = optF("render3d.footShadow", 0.5f);

        // atmosphere settings
        atmo.configure(this::opt);

        // micro-detail settings; init() compiles the matching shader variants
        NormalMaps.configure(this::opt);
        SnowSparkle.configure(this::opt);

        ice.configure(this::opt);

        // These are no-ops on the constructor's call because props does not exist yet; init()
        // calls them again.
        configureLights();
        indoorTilesets.clear();
        caveTilesets.clear();
        // Entries may be separated by commas, semicolons or spaces; non-numeric entries are
        // ignored.
        for (String t : opt("render3d.cave.tilesets").split("[,; ]+"))
            try { if (!t.isEmpty()) caveTilesets.add(Integer.parseInt(t)); } catch (NumberFormatException ignored) {}
        configureProps();
        for (String t : opt("render3d.indoor.tilesets").split("[,; ]+"))
            try { if (!t.isEmpty()) indoorTilesets.add(Integer.parseInt(t)); } catch (NumberFormatException ignored) {}
    }

    /** Point light source settings; no-op until the prop layer has its light sources. */
    private void configureLights() {
        if (props == null || props.fx == null) return;
        props.fx.configure(this::opt);
        props.refresh();
    }

    /** Prop layer settings; no-op until the prop layer exists. */
    private void configureProps() {
        if (props == null) return;
        pointLights = !opt("render3d.pointLights").equalsIgnoreCase("false");
        props.configure(opt("render3d.props"),
                opt("render3d.props.characters").equalsIgnoreCase("true"),
                optF("render3d.props.characterDepth", .12f),
                pointLights,
                (int) optF("render3d.pointLights.max", 12f),
                optF("render3d.pointLights.intensity", 1f));
    }

    private void init() {
        // pedantic is off so that setting uniforms missing from the reduced shader variants, such
        // as the normal-map or sway ones, does not throw.
        ShaderProgram.pedantic = false;
        // This is a fallback chain from the richest variant down to no sway. Each step tells the
        // dropped feature's module it failed, so that module stops setting it up. If even the last
        // variant fails, the exception reaches render()'s catch and the view falls back to 2D.
        shader = new ShaderProgram(VERT, frag(true, true)); // normal maps + snow sparkle
        if (!shader.isCompiled()) {
            SnowSparkle.fail(new IllegalStateException(shader.getLog()));
            shader.dispose();
            shader = new ShaderProgram(VERT, frag(true)); // normal maps only
        }
        if (!shader.isCompiled()) {
            NormalMaps.fail(new IllegalStateException(shader.getLog()));
            shader.dispose();
            shader = new ShaderProgram(VERT, frag(false)); // minimal: no detail on this GPU
        }
        if (!shader.isCompiled()) {
            // last resort: rebuild without the plant sway block
            System.err.println("[render3d] sway shader variant failed, plant sway off: " + shader.getLog());
            atmo.swayFailed();
            shader.dispose();
            shader = new ShaderProgram(
                    VERT.replace(SWAY, "uniform float u_swayAmt;\n" +
                            "vec3 swayPos(vec3 p) { return p; }\n"), frag(false));
        }
        if (!shader.isCompiled()) throw new IllegalStateException("3D shader: " + shader.getLog());

        // sun shadow map. Non-critical: any failure turns shadows off.
        try {
            depthShader = new ShaderProgram(DEPTH_VERT, DEPTH_FRAG);
            if (!depthShader.isCompiled()) {
                atmo.swayFailed();
                depthShader = new ShaderProgram(
                        DEPTH_VERT.replace(SWAY,
                                "uniform float u_swayAmt;\n" +
                                        "vec3 swayPos(vec3 p) { return p; }\n"),
                        DEPTH_FRAG);
            }
            if (!depthShader.isCompiled()) throw new IllegalStateException(depthShader.getLog());
            // lightCam only exists when a depth shader compiled. The shadow pass is gated on
            // depthShader != null, and that flag is cleared on failure.
            lightCam = new OrthographicCamera();
        } catch (Throwable t) {
            System.err.println("[render3d] shadow shader unavailable, shadows off: " + t);
            depthShader = null;
        }

        tc = new TextureCache();
        // optional prop dump file
        String pd = System.getProperty("g3.render3d.propdump");
        if (pd != null) propDump = gothic3.desktop.render3d.props.PropDump.create(new File(pd));
        sprites = new SpriteLayer(shader, tc);
        try {
            // configureProps needs props set, and configureLights needs props.fx set, hence this
            // order. Any failure leaves props null, and entities draw as sprite cards.
            props = new PropLayer(tc, ids, QuadBuilder.QUAD_IDX);
            configureProps(); // needs props non-null
            props.fx = new gothic3.desktop.render3d.props.LightSources();
            configureLights();
        } catch (Throwable t) {
            // props are optional: any failure falls back to sprite cards
            System.err.println("[render3d] props unavailable (cards only): " + t);
            props = null;
        }
        table = TileTable.load(tableFile);
        System.err.println("[render3d] tile table: " + table.source());
        ice.loadTable(tableFile);
        SnowSparkle.loadTable(tableFile);
        cam = new PerspectiveCamera(fov, 1, 1);
        post = new PostChain3D(cfg);
    }

    /** The post-processing chain (null before the first frame). */
    public PostChain3D post() { return post; }

    /** Reload the tune overlay, tile table and prop/light rules, then rebuild the mesh. */
    public void reload() {
        // Before the first frame this does nothing; init() loads everything anyway.
        if (shader == null) return;
        if (loadTune()) readConfig();
        table = TileTable.load(tableFile);
        System.err.println("[render3d] reloaded tile table: " + table.source());
        ice.loadTable(tableFile);
        SnowSparkle.loadTable(tableFile);
        if (props != null) props.reloadRules();
        if (props != null && props.fx != null) props.fx.load();
        atmo.reloadTable();
        // Dropping the mesh makes the next frame rebuild it with the new table.
        if (mesh != null) {
            mesh.dispose();
            mesh = null;
        }
    }

    /**
     * AO is read through the tune overlay, while the occlusion-fade keys come from the config
     * only. A bad floor value gives 0.22, and the floor is clamped to 0..1.
     */
    private void readOcc() {
        // AO and occlusion-fade settings
        aoOn = !opt("atmo.enabled").equalsIgnoreCase("false")
                && !opt("atmo.ao").equalsIgnoreCase("false");
        aoStr = Math.max(0f, Math.min(1.5f, optF("atmo.ao.strength", 0.5f)));
        aoRadius = Math.max(0.2f, Math.min(3f, optF("atmo.ao.radius", 0.8f)));
        // occlusion fade floor: 1.0 = off, lower = stronger screen-door fade
        occFade = !cfg.get("render3d.occFade").equalsIgnoreCase("false");
        try { occMin = Math.max(0f, Math.min(1f, Float.parseFloat(cfg.get("render3d.occFade.min").trim()))); }
        catch (NumberFormatException e) { occMin = 0.22f; }
    }

    /** Re-read the atmosphere, AO, detail and light settings without rebuilding the mesh. */
    public void reloadAtmosphere() {
        // The camera and surround settings are left alone, and the mesh is kept.
        readOcc();
        loadTune();
        atmo.configure(this::opt);
        NormalMaps.configure(this::opt);
        SnowSparkle.configure(this::opt);
        ice.configure(this::opt);
        configureLights();
    }

    /** Re-read the settings if the tune overlay changed, then rebuild the mesh. */
    public void reloadSettings() {
        if (shader == null) return;
        if (loadTune()) readConfig();
        if (mesh != null) {
            mesh.dispose();
            mesh = null;
        }
    }

    // camera deltas queued from other threads, applied on the render thread
    private static volatile float dPitch;
    private static volatile float dDist;
    private static volatile float dFov;
    private static volatile boolean resetCam;
    /**
     * Recorded by render() for viewport().
     */
    private int lastVx, lastVy, lastVw, lastVh; // viewport of the last rendered frame

    /**
     * Queue camera deltas from a non-render thread: pitch (degrees), distance
     * (tiles), fov (degrees). Applied on the next frame.
     */
    public static synchronized void adjust(float pitchDeg, float distTiles, float fovDeg) {
        dPitch += pitchDeg;
        dDist += distTiles;
        dFov += fovDeg;
    }

    /**
     * Queue a reset back to the configured camera. Applied at the top of
     * applyTweaks() on the render thread.
     */
    public static void resetCamera() {
        resetCam = true;
    }

    /**
     * Render thread: fold the queued camera deltas into pitch/distance/fov,
     * clamped. A reset drops the deltas and re-reads the config.
     */
    private synchronized void applyTweaks() {
        // A reset re-reads the config, which restores the configured pitch, distance and fov.
        if (resetCam) {
            resetCam = false;
            dPitch = dDist = dFov = 0;
            readConfig();
        }
        pitch += dPitch;
        // Pitch is held to 8..88°, distance to 4..60 tiles and fov to 10..90°; pitch 85 plus 10
        // stays at 88.
        pitch = Math.max(8f, Math.min(88f, pitch));
        distance += dDist;
        distance = Math.max(4f, Math.min(60f, distance));
        fov += dFov;
        fov = Math.max(10f, Math.min(90f, fov));
        if (dPitch != 0 || dDist != 0 || dFov != 0)
            System.err.println(String.format("[render3d] camera pitch %.1f distance %.1f fov %.1f", pitch, distance, fov));
        dPitch = dDist = dFov = 0;
    }

    /** True after an init/render failure; the viewport should fall back to 2D. */
    public boolean failed() {
        return failed;
    }

    /** The loaded tile table. */
    public TileTable table() {
        return table;
    }

    /** The live 3D camera. */
    public PerspectiveCamera camera() {
        return cam;
    }

    /**
     * The viewport rectangle (x, y, w, h) of the last rendered frame in
     * bottom-left GL screen space.
     */
    public int[] viewport() {
        return new int[]{lastVx, lastVy, lastVw, lastVh};
    }

    /**
     * Per-entity lift onto raised ground (platforms), or null when nothing is
     * lifted. The buffer is reused across frames.
     */
    private float[] liftBuf = new float[0];

    /**
     * Each entity takes 12 ints in s.d, with its map-pixel position at offsets 8 and 9, which
     * become tiles after dividing by tileW. The lift is the negated ground height scaled by
     * 1/vscale. The returned buffer can be longer than s.count; it is null when no entity is
     * lifted, so consumers can skip the lookup.
     */
    private float[] platformLift(Scene3D s) {
        MapMesh m = mesh;
        if (m == null || !m.hasPlatforms() || s.map == null) return null;
        // The buffer grows with 64 spare slots so small changes in entity count do not reallocate
        // every frame.
        if (liftBuf.length < s.count) liftBuf = new float[s.count + 64];
        final float T = s.map.tileW;
        boolean any = false;
        for (int i = 0; i < s.count; i++) {
            float l = 0;
            int o = i * Scene3D.STRIDE;
            l = -m.groundHeight(s.d[o + 8] / T, s.d[o + 9] / T) / vscale;
            liftBuf[i] = l;
            any |= l != 0;
        }
        return any ? liftBuf : null;
    }

    /** The map the current mesh was built for (null if none). */
    public gothic3.platform.scene3d.MapSnapshot currentMap() {
        return mesh == null ? null : mesh.map;
    }

    /** Drop the built mesh so the next frame rebuilds it. */
    public void rebuildMesh() {
        if (mesh != null) { mesh.dispose(); mesh = null; }
    }

    /** Chunk and sprite counts of the last frame ("" before the first frame). */
    public String stats() {
        return mesh == null ? "" : "chunks " + mesh.drawnChunks + "/" + mesh.totalChunks
                + " sprites " + sprites.drawn;
    }

    /**
     * Render one frame into the given viewport rectangle (GL lower-left
     * origin).
     */
    public boolean render(Scene3D s, int vx, int vy, int vw, int vh) {
        // Returns false when there is nothing to draw or after a failure; true only when the frame
        // was drawn.
        if (failed || s == null || s.map == null) return false;
        try {
            if (shader == null) init();
            gothic3.platform.scene3d.MapSnapshot m = s.map;
            // The mesh is rebuilt whenever the snapshot object changes; this is an identity
            // comparison, not content. The surround ring is only built outdoors.
            if (mesh == null || mesh.map != m) {
                if (mesh != null) mesh.dispose();
                long t0 = System.nanoTime();
                boolean in = isIndoor(m);
                mesh = new MapMesh(m, table, tc, surround && !in ? surroundTiles : 0);
                String dd = System.getProperty("g3.render3d.dump");
                if (dd != null) TileDump.dump(m, new File(dd));
                System.err.println(String.format("[render3d] built map %dx%d in %.1f ms",
                        m.w, m.h, (System.nanoTime() - t0) / 1e6));
            }
            final float T = m.tileW;

            applyTweaks(); // queued camera deltas land before this frame's projection

            // follow the focused character (map pixels -> tiles); without a
            // focus, centre on the 2D camera view. focusOffset shifts the
            // look-at point up-screen.
            float cx, cz;
            if (s.hasFocus) {
                cx = s.focusX / T;
                cz = s.focusY / T - focusOffset;
            } else {
                // Without a focus, the centre of the 2D screen is converted from pixels to tiles.
                cx = (s.camX + s.screenW * 0.5f) / T;
                cz = (s.camY + s.screenH * 0.5f) / T;
            }
            final double p = Math.toRadians(pitch);
            final float dist = distance;

            cam.fieldOfView = fov;
            cam.viewportWidth = vw;
            cam.viewportHeight = vh;
            // The camera orbits the look-at point at the given pitch and distance on the +z side.
            // With pitch 38 and distance 26 it sits 26·sin38 ≈ 16.0 up and 26·cos38 ≈ 20.5 behind.
            cam.position.set(cx, (float) (dist * Math.sin(p)),
                    cz + (float) (dist * Math.cos(p)));
            cam.up.set(0f, 1f, 0f);
            cam.lookAt(cx, 0f, cz);
            cam.near = 1f;
            cam.far = 120f;
            cam.update();

            lastVx = vx;
            lastVy = vy;
            lastVw = vw;
            lastVh = vh;
            publishCapture(cx, cz, vw, vh);

            boolean indoor = isIndoor(m);
            caveMap = caveTilesets.contains(m.tileset0) || caveTilesets.contains(m.tileset1);

            // background / fog colour: black indoors, else the surround colour
            // (or the mesh's own)
            int bg = surround && !indoor ? (surroundColor >= 0 ? surroundColor : mesh.bgRgb) : 0;
            bgR = ((bg >> 16) & 0xFF) / 255f;
            bgG = ((bg >> 8) & 0xFF) / 255f;
            bgB = (bg & 0xFF) / 255f;
            atmo.setMap(m, indoor);
            atmo.update(sunAz, sunEl);
            if (!indoor) {
                // outdoors the atmosphere tints the background / fog colour
                bgR = Math.min(1f, bgR * atmo.fogMul[0]);
                bgG = Math.min(1f, bgG * atmo.fogMul[1]);
                bgB = Math.min(1f, bgB * atmo.fogMul[2]);
            }
            atmoFog[0] = bgR;
            atmoFog[1] = bgG;
            atmoFog[2] = bgB;

            boolean postOn = post != null && post.begin(vw, vh);
            int ox = postOn ? 0 : vx, oy = postOn ? 0 : vy; // the post FBO is drawn from its own origin
            Gdx.gl.glViewport(ox, oy, vw, vh);
            Gdx.gl.glClearColor(bgR, bgG, bgB, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL); // <= so coplanar decals pass
            Gdx.gl.glDisable(GL20.GL_CULL_FACE); // cards are double-sided
            // alpha blending throughout: solid-pass fragments are opaque, so
            // this only changes card edges
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            PropLayer pl = props;
            if (pl != null) try {
                pl.vscale = vscale;
                if (pl.fx != null) pl.fx.env(m, indoor, atmo.night, atmo.windows(), atmo.windowsBright());
                pl.prepare(s);
                // point lights around the view centre
                pl.selectLights(cx, cz,
                        (indoor ? 2f : 0.7f) * (indoor ? 1f + (atmo.pointBoost - 1f) * 0.4f : atmo.pointBoost),
                        System.nanoTime() / 1_000_000 % 1_000_000 / 1000f);
            } catch (Throwable t) {
                pl.fail(t); // hide models; the card path below is untouched
                pl = null;
                props = null;
            }
            // The model mask tells the card pass which entities props draw as models.
            sprites.skip = pl == null ? null : pl.modelMask();
            sprites.lift = pl == null ? null : pl.lift;
            sprites.back = pl == null ? null : pl.back;
            // lift onto platforms, shared by cards and props
            float[] la = platformLift(s);
            sprites.liftAdd = la;
            if (pl != null) pl.liftAdd = la;
            // Sway needs the prop layer's per-entity sway data.
            boolean swayNow = atmo.swayOn() && pl != null;
            sprites.sway = swayNow ? pl.sway : null;
            if (pl != null) pl.swayOn = swayNow;
            if (propDump != null && pl != null && frames % 120 == 0)
                System.err.println("[props] lights " + pl.lightCount + " foot " + pl.footN
                        + " models " + pl.drawnModels + " quads " + pl.drawnQuads);

            // sun shadow map (outdoor only)
            boolean lit = lighting && !lightingFailed;
            boolean shadows = false;
            // Shadows only run outdoors, lit, with a nonzero quality and a working depth shader.
            if (lit && !indoor && shadowQuality > 0 && depthShader != null) {
                try {
                    shadows = renderShadowMap(s, cx, cz);
                } catch (Throwable t) {
                    System.err.println("[render3d] shadow pass failed, shadows off: " + t);
                    // Shadows stay off for the rest of this renderer's life after a failed pass.
                    depthShader = null;
                    disposeShadowFbo();
                }
                // The shadow pass switched framebuffer, viewport and blend state. This restores
                // the main-pass state and clears again before any main geometry is drawn.
                if (postOn) post.rebind(); // the shadow pass unbound the post FBO
                Gdx.gl.glViewport(ox, oy, vw, vh);
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                Gdx.gl.glClearColor(bgR, bgG, bgB, 1f);
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            }

            shader.bind();
            shader.setUniformMatrix("u_projView", cam.combined);
            shader.setUniformf("u_outScale", postOn ? post.outScale() : 1f);
            setLighting(lit, indoor, shadows);
            if (swayNow) atmo.swayUniforms(shader);
            shader.setUniformf("u_fogColor", bgR, bgG, bgB);
            // reflective ice layer
            boolean iceOn = lit && !indoor && ice.prepare(mesh, surround && !indoor ? surroundTiles : 0, cam, tc, table);
            if (iceOn) ice.reflect(s, shader, cam, mesh, tc, sprites, pl != null && pl.modelMask() != null ? pl : null, vscale, lean, ox, oy, vw, vh, fog ? fogStart : 1e6f, fog ? fogEnd : 2e6f);
            occluderFade(s, mesh, ox, oy, vw, vh, T);
            // Fog start 1e6 lies far beyond the 120 far plane, so the fog factor stays 0 when fog
            // is off.
            if (fog) shader.setUniformf("u_fog", fogStart, fogEnd);
            else shader.setUniformf("u_fog", 1e6f, 2e6f);

            sprites.drawn = 0;
            ids.frame();
            if (propDump != null) propDump.scan(s, ids);
            // solid pass (alpha-tested at 0.5); blob shadows are skipped when
            // real shadows are on, unless render3d.blobShadows=true
            sprites.skipBlob = shadows && !opt("render3d.blobShadows").equalsIgnoreCase("true");
            shader.setUniformf("u_cut", 0.5f);
            Gdx.gl.glDepthMask(true);
            mesh.drawSolid(shader, cam, tc);
            if (iceOn) {
                // Mirrors the outdoor u_sunCol from setLighting for the ice composite.
                iceSunCol[0] = sunStrength * 1.0f * atmo.sunMul[0];
                iceSunCol[1] = sunStrength * 0.95f * atmo.sunMul[1];
                iceSunCol[2] = sunStrength * 0.84f * atmo.sunMul[2];
                ice.composite(shader, cam, postOn ? post.outScale() : 1f, ox, oy, vw, vh, sunDir, iceSunCol, atmoLight, atmoFog, pl, false);
            }

            // decal pass: depth test without depth writes
            Gdx.gl.glDepthMask(false);
            shader.setUniformf("u_cut", 0.02f);
            mesh.drawDecals(shader, cam);
            if (iceOn) ice.composite(shader, cam, postOn ? post.outScale() : 1f, ox, oy, vw, vh, sunDir, iceSunCol, atmoLight, atmoFog, pl, true);
            shader.setUniformf("u_dropBlack", 1f);
            sprites.draw(s, Scene3D.PASS_FLAT, vscale, lean);
            shader.setUniformf("u_dropBlack", 0f);
            // foot shadows under props, pointing away from the sun
            if (pl != null && shadows && footShadow > 0) {
                // Foot shadows point along the negated horizontal sun direction. They are skipped
                // when the sun is almost straight overhead, where that direction is near zero
                // length.
                float sl = (float) Math.sqrt(sunDir.x * sunDir.x + sunDir.z * sunDir.z);
                if (sl > 0.001f)
                    sprites.drawFoot(s, pl.foot, pl.footDraw, pl.footN, -sunDir.x / sl, -sunDir.z / sl, footShadow, vscale);
            }
            if (pl != null && sprites.skip != null)
                try {
                    shader.setUniformf("u_cut", 0.5f);
                    Gdx.gl.glDepthMask(true);
                    pl.draw(s, shader, vscale, lean, false);
                    Gdx.gl.glDepthMask(false);
                    shader.setUniformf("u_cut", 0.02f);
                    // surface GL errors from the prop pass here, so only the
                    // props are dropped
                    int pe = Gdx.gl.glGetError();
                    // glGetError is read right after the prop pass, so an error here drops only
                    // the props.
                    if (pe != 0) throw new IllegalStateException("GL error 0x" + Integer.toHexString(pe) + " drawing props");
                } catch (Throwable t) {
                    // Props are dropped for good and the model mask is cleared, so those entities
                    // come back as cards. Depth writes and the cut return to decal-pass state for
                    // the cards pass.
                    pl.fail(t);
                    props = null;
                    sprites.skip = null;
                    Gdx.gl.glDepthMask(false);
                    shader.setUniformf("u_cut", 0.02f);
                }
            // cards pass (billboards: depth read on, no writes)
            shader.setUniformf("u_aoStr", 0); // vertical cards: no ground AO
            sprites.rimSide = lit ? atmo.rimUniforms(shader, true, indoor) : 0;
            sprites.draw(s, Scene3D.PASS_UPRIGHT, vscale, lean);
            atmo.rimUniforms(shader, false, indoor);
            sprites.rimSide = 0;
            if (postOn) {
                // depth-only repeat of the cards pass for the post chain
                Gdx.gl.glColorMask(false, false, false, false);
                Gdx.gl.glDepthMask(true);
                shader.setUniformf("u_cut", 0.5f);
                sprites.draw(s, Scene3D.PASS_UPRIGHT, vscale, lean);
                Gdx.gl.glColorMask(true, true, true, true);
                Gdx.gl.glDepthMask(false);
                shader.setUniformf("u_cut", 0.02f);
            }
            if (lit) {
                atmo.draw(cam, cx, cz, pl != null ? pl.lightPos : new float[0], pl != null ? pl.emberCount : 0,
                        atmoFog, fog ? fogStart : 1e6f, fog ? fogEnd : 2e6f, sunDir, indoor, atmoLight);
                // atmo.draw may bind its own program, so the main shader is rebound before icons
                // set uniforms.
                shader.bind();
                Gdx.gl.glDepthMask(false);
            }
            // Icons get no occlusion fade and flat lighting: ambient white, sun black, shadows
            // off.
            shader.setUniformf("u_ofP", 0f, 0f, 0f, 0f); // no occlusion fade for icons
            setLighting(false, false, false);
            if (postOn) {
                // post path: icons always pass the depth test and write depth
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthFunc(GL20.GL_ALWAYS);
                Gdx.gl.glDepthMask(true);
            } else {
                // direct path: icons are drawn without depth test
                Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            }
            sprites.iconLift = iconLift;
            sprites.iconScale = iconScale;
            sprites.draw(s, Scene3D.PASS_OVERLAY, vscale, lean);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);

            if (postOn) {
                // camera-space depth of the focus point (focal plane for the post chain)
                final float fz = s.hasFocus ? cz + focusOffset : cz;
                float focusDepth = (cx - cam.position.x) * cam.direction.x
                        + (0f - cam.position.y) * cam.direction.y
                        + (fz - cam.position.z) * cam.direction.z;
                post.end(vx, vy, vw, vh, focusDepth, fov, cam.near, cam.far,
                        (System.nanoTime() / 1_000_000 % 1_000_000_000) / 1000f);
                Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            }

            frames++;
            if (FPSLOG) {
                long now = System.nanoTime();
                if (fpsT0 == 0) fpsT0 = now;
                if (now - fpsT0 >= 2_000_000_000L) {
                    System.err.println(String.format(
                            "[fps] %.0f presented/s  lights %d models %d",
                            (frames - fpsF0) * 1e9 / (now - fpsT0),
                            props == null ? 0 : props.lightCount,
                            props == null ? 0 : props.drawnModels));
                    fpsT0 = now;
                    fpsF0 = frames;
                }
            }
            return true;
        } catch (Throwable t) {
            // a failing shadow/post pass may have left its FBO bound; restore
            // the window framebuffer before the 2D fallback draws
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
            failed = true;
            System.err.println("[render3d] renderer failed, falling back to the 2D view: " + t);
            t.printStackTrace();
            RenderConfig.setView3d(false); // fall back to the 2D view
            return false;
        }
    }

    private final Vector3 ocT = new Vector3();

    /**
     * Screen-door fade of geometry in front of the focused character: an
     * ellipse around the character on screen, eased in and out over 0.2 s.
     */
    private void occluderFade(Scene3D s, MapMesh m, int ox, int oy, int vw, int vh, float T) {
        long now = System.nanoTime();
        // The time step is capped at 0.1 s so a stall does not jump the fade; the first call uses
        // 0. At a 0.2 s ramp, a 0.05 s frame moves occAmt by 0.25.
        float dt = occT == 0 ? 0f : Math.min(0.1f, (now - occT) / 1e9f);
        occT = now;
        // An occMin of 0.999 or more counts as no fade.
        boolean on = occFade && s.hasFocus && occMin < 0.999f;
        occAmt = on ? Math.min(1f, occAmt + dt / 0.2f) : Math.max(0f, occAmt - dt / 0.2f);
        if (occAmt <= 0f) {
            shader.setUniformf("u_ofP", 0f, 0f, 0f, 0f);
            return;
        }
        float fx = s.focusX / T;
        float fz = s.focusY / T;
        float gy = m.groundHeight(fx, fz);
        // screen centre of the character, then the ellipse radii from one
        // tile across and one tile up
        ocT.set(fx, gy + 0.9f, fz).prj(cam.combined);
        float px = (ocT.x * 0.5f + 0.5f) * vw + ox;
        float py = (ocT.y * 0.5f + 0.5f) * vh + oy;
        float y0 = ocT.y;
        ocT.set(fx + 1f, gy + 0.9f, fz).prj(cam.combined);
        // The ellipse x radius is 1.55 times the on-screen width of one tile at the character. The
        // y radius is 2.5 times the on-screen height of one tile upward, with 0.5·vh turning the
        // NDC difference into pixels.
        float rx = Math.abs(ocT.x * 0.5f * vw - (px - ox - vw * 0.5f)) * 1.55f;
        ocT.set(fx, gy + 1.9f, fz).prj(cam.combined);
        float ry = Math.abs(ocT.y - y0) * 0.5f * vh * 2.5f;
        if (OCCLOG && frames % 60 == 0)
            System.err.println(String.format("[occ] amt %.2f c %.0f,%.0f r %.0f,%.0f feet %.1f,%.1f gy %.2f",
                    occAmt, px, py, rx, ry, fx, fz, gy));
        // Radii have a 4 px floor because the shader divides by them.
        shader.setUniformf("u_of", px, py, Math.max(rx, 4f), Math.max(ry, 4f));
        // Only geometry with world z past fz + 0.35 (the camera side) and higher than ground + 0.3
        // fades, ramped in by the shader's smoothsteps and scaled by occAmt.
        shader.setUniformf("u_ofP", occMin, fz + 0.35f, gy + 0.3f, occAmt);
    }

    private static final boolean OCCLOG = System.getProperty("g3.render3d.occlog") != null;
    private static final boolean FPSLOG = System.getProperty("g3.render3d.fpslog") != null;
    private long fpsT0;
    private long fpsF0;
    private float bgR;
    private float bgG;
    private float bgB;
    private final Vector3 fpN = new Vector3();
    private final Vector3 fpF = new Vector3();

    /**
     * Publish the ground area seen by the camera (frustum corners projected
     * onto y=0, clamped around the view centre) as the capture hint, in tiles.
     */
    private void publishCapture(float cx, float cz, int vw, int vh) {
        // Corners are clamped to fogEnd + 4 tiles around the centre, or 60 tiles with fog off, so
        // a near-horizontal ray cannot stretch the hint without bound.
        float cap = fog ? fogEnd + 4f : 60f;
        float minX = cx;
        float maxX = cx;
        float minZ = cz;
        float maxZ = cz;
        for (int i = 0; i < 4; i++) {
            // The corners in order are (−1,−1), (1,−1), (1,1), (−1,1) in NDC.
            float nx = i != 0 && i != 3 ? 1f : -1f;
            float ny = i < 2 ? -1f : 1f;
            fpN.set(nx, ny, -1f).prj(cam.invProjectionView);
            fpF.set(nx, ny, 1f).prj(cam.invProjectionView);
            float dy = fpF.y - fpN.y;
            // t is the fraction along the near-to-far ray where it crosses y = 0. Rays that do not
            // descend use the far point.
            float t = dy < -1e-6f ? Math.min(1f, Math.max(0f, -fpN.y / dy)) : 1f;
            float gx = fpN.x + (fpF.x - fpN.x) * t;
            float gz = fpN.z + (fpF.z - fpN.z) * t;
            gx = Math.max(cx - cap, Math.min(cx + cap, gx));
            gz = Math.max(cz - cap, Math.min(cz + cap, gz));
            minX = Math.min(minX, gx);
            maxX = Math.max(maxX, gx);
            minZ = Math.min(minZ, gz);
            maxZ = Math.max(maxZ, gz);
        }
        // The hint is padded by 3 tiles, and by 6 on the +z side, which faces the camera.
        RenderConfig.setCaptureHint((int) Math.floor(minX) - 3, (int) Math.floor(minZ) - 3,
                (int) Math.ceil(maxX) + 3, (int) Math.ceil(maxZ) + 6);
    }

    /**
     * Unit vector towards the sun, rebuilt by computeSun().
     */
    private final Vector3 sunDir = new Vector3();
    private final Vector3 tv = new Vector3();
    private final Vector3 tr = new Vector3();
    private final Vector3 tu = new Vector3();
    private static final float SHADOW_R = 20f;

    /** Direction towards the sun from the atmosphere's time-of-day angles. */
    private void computeSun() {
        // Uses the atmosphere's time-of-day angles, not sunAz/sunEl directly. Azimuth 0 points
        // towards −z and 90 towards +x. For 205/48 the result is about (−0.28, 0.74, 0.61).
        double az = Math.toRadians(atmo.todAz);
        double el = Math.toRadians(atmo.todEl);
        sunDir.set((float) (Math.sin(az) * Math.cos(el)), (float) Math.sin(el),
                (float) (-Math.cos(az) * Math.cos(el))).nor();
    }

    /** Upload the lighting uniforms: point lights, AO, ambient/sun colours and the shadow map. */
    private void setLighting(boolean lit, boolean indoor, boolean shadows) {
        computeSun();
        // The shader arrays hold 24 lights, 4 floats of position and radius plus 3 of colour each.
        // nl sets how many are uploaded and read.
        int nl = lit && props != null ? props.lightCount : 0;
        shader.setUniformf("u_nl", nl);
        NormalMaps.uniforms(shader, lit, cam);
        SnowSparkle.uniforms(shader, lit, indoor, cam, atmo.snowLevel());
        if (nl > 0) {
            shader.setUniform4fv("u_lp", props.lightPos, 0, nl * 4);
            shader.setUniform3fv("u_lc", props.lightCol, 0, nl * 3);
        }
        setAo(lit, indoor);
        if (!lit) {
            atmo.mainUniforms(shader, false, indoor, atmoLight, sunDir.x);
            shader.setUniformf("u_ambient", 1f, 1f, 1f);
            shader.setUniformf("u_sunCol", 0f, 0f, 0f);
            shader.setUniformf("u_shadowOn", 0f);
            shader.setUniformf("u_sunDir", sunDir.x, sunDir.y, sunDir.z);
            return;
        }
        if (indoor) {
            // dimmer ambient when point lights are present
            float ik = nl > 0 ? 0.8f : 1f;
            float im0 = 1f + (atmo.ambMul[0] - 1f) * 0.45f;
            float im1 = 1f + (atmo.ambMul[1] - 1f) * 0.45f;
            float im2 = 1f + (atmo.ambMul[2] - 1f) * 0.45f;
            if (caveMap) {
                shader.setUniformf("u_ambient", 0.86f * ik * im0, 0.92f * ik * im1, 1.02f * ik * im2);
                shader.setUniformf("u_sunCol", 0.2f, 0.23f, 0.28f);
            } else {
                shader.setUniformf("u_ambient", 0.9f * ik * im0, 0.84f * ik * im1, 0.75f * ik * im2);
                shader.setUniformf("u_sunCol", 0.3f, 0.27f, 0.22f);
            }
        } else {
            shader.setUniformf("u_ambient", ambient * 0.96f * atmo.ambMul[0], ambient * 0.99f * atmo.ambMul[1],
                    ambient * 1.08f * atmo.ambMul[2]);
            shader.setUniformf("u_sunCol", sunStrength * 1.0f * atmo.sunMul[0], sunStrength * 0.95f * atmo.sunMul[1],
                    sunStrength * 0.84f * atmo.sunMul[2]);
        }
        // This is the overall light level handed to the atmosphere, ice and fog: ambient plus part
        // of the sun. With the defaults (ambient 0.52, sun 0.62, multipliers 1) red is 0.499 +
        // 0.372 ≈ 0.87. Indoors it is fixed.
        atmoLight[0] = ambient * 0.96f * atmo.ambMul[0] + sunStrength * 0.6f * atmo.sunMul[0];
        atmoLight[1] = ambient * 0.99f * atmo.ambMul[1] + sunStrength * 0.57f * atmo.sunMul[1];
        atmoLight[2] = ambient * 1.08f * atmo.ambMul[2] + sunStrength * 0.5f * atmo.sunMul[2];
        if (indoor) {
            atmoLight[0] = 0.9f;
            atmoLight[1] = 0.84f;
            atmoLight[2] = 0.75f;
        }
        atmo.mainUniforms(shader, true, indoor, atmoLight, sunDir.x);
        shader.setUniformf("u_sunDir", sunDir.x, sunDir.y, sunDir.z);
        shader.setUniformf("u_shadowOn", shadows ? 1f : 0f);
        if (shadows) {
            shader.setUniformMatrix("u_lightVP", lightCam.combined);
            // One shadow texel in world units; 40 must stay equal to the size used in
            // renderShadowMap. At 2048 a texel is 0.0195, the normal offset is 1.6 texels (0.031),
            // and the bias is (0.029 + 0.02) / 129 ≈ 3.8e-4 in light depth units.
            float texelWorld = 40f / shadowRes;
            shader.setUniformf("u_texel", 1f / shadowRes);
            shader.setUniformf("u_nOff", texelWorld * 1.6f);
            shader.setUniformf("u_bias", (texelWorld * 1.5f + 0.02f) / (lightCam.far - lightCam.near));
            // The shadow map lives on texture unit 1 and the AO field on unit 2. The active unit
            // goes back to 0 so later texture binds land on u_tex.
            shadowFbo.getColorBufferTexture().bind(1);
            shader.setUniformi("u_shadow", 1);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
    }

    private boolean aoOn = true;
    private boolean aoFailed;
    private float aoStr = 0.5f;

    /** Bind the ground AO field (texture unit 2) and set its strength; 0 turns AO off. */
    private void setAo(boolean lit, boolean indoor) {
        float str = 0f;
        if (lit && aoOn && !aoFailed && mesh != null && mesh.aoField != null) {
            try {
                AoField f = mesh.aoField;
                f.texture(aoRadius).bind(2);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                shader.setUniformi("u_ao", 2);
                // The shader maps world xz to field UV as (xz − (−2, −4)) / size.
                shader.setUniformf("u_aoG", AoField.X0, AoField.Z0, 1f / f.sizeX(), 1f / f.sizeZ());
                // Indoor AO is tripled; the shader caps the darkening at 0.9.
                str = aoStr * (indoor ? 3f : 1f);
            } catch (Throwable t) {
                // One AO failure turns AO off for the rest of this renderer's life.
                aoFailed = true;
                System.err.println("[render3d] AO disabled: " + t);
            }
        }
        shader.setUniformf("u_aoStr", str);
        // Props feed boxes into the AO field only while AO is active.
        if (props != null) props.aoSink = str > 0f ? mesh.aoField::addBox : null;
    }

    private void disposeShadowFbo() {
        if (shadowFbo != null) shadowFbo.dispose();
        shadowFbo = null;
    }

    /**
     * Render the sun depth map: an orthographic light camera 40 tiles wide,
     * centred a little ahead of the view centre and snapped to whole shadow
     * texels so the shadows don't shimmer when the camera moves.
     */
    private boolean renderShadowMap(Scene3D s, float cx, float cz) {
        // Quality 1 gives 1024; any other nonzero value gives 2048.
        int res = shadowQuality == 1 ? 1024 : 2048;
        if (shadowFbo == null || shadowRes != res) {
            disposeShadowFbo();
            shadowRes = res;
            // The RGBA8 colour attachment holds the packed depth, and the depth attachment is only
            // for the depth test inside this pass. Nearest filtering and clamp-to-edge keep each
            // packed texel intact, and outside lookups read the border texel.
            shadowFbo = new FrameBuffer(Pixmap.Format.RGBA8888, res, res, true);
            Texture t = shadowFbo.getColorBufferTexture();
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }
        computeSun();
        float fx = cx;
        // The light frustum centre sits 4 tiles towards −z, away from the camera side, covering
        // more of the visible ground.
        float fz = cz - 4f;
        float size = 40f;
        float texel = size / res;
        // tv points from the sun towards the ground, tr = tv x up, and tu = tr x tv. Together they
        // form the light camera's orthonormal basis.
        tv.set(sunDir).scl(-1f);
        tr.set(tv).crs(0f, 1f, 0f).nor();
        tu.set(tr).crs(tv).nor();
        // This snaps the light camera centre to whole shadow texels along the light's right and up
        // axes. For example, at 1024 the texel is 40/1024 = 0.039; r = 3.0 gives 76.8 texels,
        // which rounds to 77, so the centre moves 0.0078 along tr.
        float r = fx * tr.x + fz * tr.z;
        float u = fx * tu.x + fz * tu.z;
        float rs = Math.round(r / texel) * texel;
        float us = Math.round(u / texel) * texel;
        float sx = fx + tr.x * (rs - r) + tu.x * (us - u);
        float sy = tr.y * (rs - r) + tu.y * (us - u);
        float sz = fz + tr.z * (rs - r) + tu.z * (us - u);
        lightCam.setToOrtho(false, size, size);
        // The light camera sits 65 units towards the sun from the snapped centre. With near 1 and
        // far 130, casters up to about 65 units on either side of the centre fit in the depth
        // range.
        lightCam.position.set(sx + sunDir.x * 65f, sy + sunDir.y * 65f, sz + sunDir.z * 65f);
        lightCam.direction.set(tv);
        lightCam.up.set(tu);
        lightCam.near = 1f;
        lightCam.far = 130f;
        lightCam.update();
        shadowFbo.begin();
        Gdx.gl.glViewport(0, 0, res, res);
        // A white clear unpacks to just over 1.0, which is deeper than any stored fragment, so
        // texels nothing was drawn into read as lit.
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(true);
        // Blending must stay off here, or the packed depth digits would be mixed with the white
        // clear colour.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        depthShader.bind();
        depthShader.setUniformMatrix("u_lightVP", lightCam.combined);
        if (atmo.swayOn()) atmo.swayUniforms(depthShader);
        mesh.drawCasters(depthShader, lightCam, tc);
        sprites.drawCasters(depthShader, s, vscale, lean);
        if (props != null && props.modelMask() != null) props.draw(s, depthShader, vscale, lean, true);
        // end() rebinds the default framebuffer, which is why render() rebinds the post FBO
        // afterwards.
        shadowFbo.end();
        int err = Gdx.gl.glGetError();
        // This is caught in render(), which turns shadows off instead of failing the whole view.
        if (err != 0) throw new IllegalStateException("GL error 0x" + Integer.toHexString(err) + " in the shadow pass");
        return true;
    }

    public void dispose() {
        disposeShadowFbo();
        if (post != null) post.dispose();
        if (depthShader != null) depthShader.dispose();
        if (mesh != null) mesh.dispose();
        if (sprites != null) sprites.dispose();
        if (props != null) props.dispose();
        if (tc != null) tc.dispose();
        if (shader != null) shader.dispose();
        atmo.dispose();
        ice.dispose();
        mesh = null;
        // With shader null, a later render() would run init() again.
        shader = null;
    }
}
