package gothic3.desktop.render3d.post;

import gothic3.desktop.Config;

/**
 * Plain data for the post chain: a snapshot of every {@code post.*} (3D) and {@code post2d.*} (2D)
 * config key, read from {@link Config}. No GL here.
 */
public final class PostSettings {

    // ── post.* (all 3D passes) ──
    public boolean dof;
    public boolean dofTilt;
    public boolean bloom;
    public boolean ssao;

    public float dofFocus;
    public float dofBand;
    public float tsCenter;
    public float tsBand;
    public float dofBlur;

    public float bloomI;
    public float bloomThr;
    public float bloomRadius;

    public float ssaoStr;
    public float ssaoRadius;

    public float tonemap;
    public float exposure;
    public float contrast;
    public float saturation;
    public float temperature;
    public float tint;

    public String grade = "none";
    public float gradeAmount;
    /** Raw {@code post.lut} value. */
    public String lut = "";
    public float vignette;
    public float grain;
    public float ca;
    public float sharpen;
    public boolean fxaa;

    // ── post2d.* (the flat 2D pass) ──
    public boolean bloom2;
    public float bloom2I;
    public float bloom2Thr;
    public String grade2 = "none";
    public float sat2;
    public float contrast2;
    public float vig2;
    public float grain2;
    public boolean crt;
    public float crtScan;
    public float crtMask;
    public float crtCurve;
    public int upscaler; // 0 = none, 1 = sharp, 2 = epx

    /** Read every post key from {@code cfg}, applying the "off" preset and tiny-value gating. */
    public static PostSettings read(Config cfg) {
        PostSettings s = new PostSettings();
        // A preset of "off", in any case, forces the pass flags false and the colour values to
        // neutral. The tuning values below are still read.
        boolean off = cfg.get("post.preset").equalsIgnoreCase("off");

        s.dof = !off && cfg.getBool("post.dof");
        s.dofTilt = cfg.get("post.dof.mode").equalsIgnoreCase("tiltshift");
        s.dofFocus = cfg.getFloat("post.dof.focus", 0f);
        // Floor of 0.5, so a configured band of 0.1 becomes 0.5. The value 8 is used when the key
        // gives no number.
        s.dofBand = Math.max(0.5f, cfg.getFloat("post.dof.band", 8f));
        s.tsCenter = cfg.getFloat("post.dof.tsCenter", 0.5f);
        // Floor of 0.02 for the tilt-shift band, the same pattern as the depth band.
        s.tsBand = Math.max(0.02f, cfg.getFloat("post.dof.tsBand", 0.35f));
        s.dofBlur = cfg.getFloat("post.dof.blur", 3f);
        s.bloom = !off && cfg.getBool("post.bloom");
        s.bloomI = cfg.getFloat("post.bloom.intensity", 0.25f);
        s.bloomThr = cfg.getFloat("post.bloom.threshold", 1.0f);
        s.bloomRadius = cfg.getFloat("post.bloom.radius", 0.5f);
        s.ssao = !off && cfg.getBool("post.ssao");
        s.ssaoStr = cfg.getFloat("post.ssao.strength", 0.35f);
        s.ssaoRadius = cfg.getFloat("post.ssao.radius", 0.8f);
        s.tonemap = off ? 0 : cfg.getFloat("post.tonemap", 0.5f);
        s.exposure = off ? 1 : cfg.getFloat("post.exposure", 1f);
        s.contrast = off ? 1 : cfg.getFloat("post.contrast", 1f);
        s.saturation = off ? 1 : cfg.getFloat("post.saturation", 1f);
        s.temperature = off ? 0 : cfg.getFloat("post.temperature", 0f);
        s.tint = off ? 0 : cfg.getFloat("post.tint", 0f);
        s.grade = off ? "none" : cfg.get("post.grade").toLowerCase();
        // Read even when the preset is off. It only has an effect while grade is not "none".
        s.gradeAmount = cfg.getFloat("post.grade.amount", 1f);
        s.lut = cfg.get("post.lut");
        s.vignette = off ? 0 : cfg.getFloat("post.vignette", 0f);
        s.grain = off ? 0 : cfg.getFloat("post.grain", 0f);
        s.ca = off ? 0 : cfg.getFloat("post.ca", 0f);
        s.sharpen = off ? 0 : cfg.getFloat("post.sharpen", 0f);
        s.fxaa = !off && cfg.getBool("post.fxaa");

        // Tiny values are treated as off so no pass runs for them.
        if (s.dofBlur <= 0.05f) s.dof = false;
        if (s.bloomI <= 0.001f) s.bloom = false;
        if (s.ssaoStr <= 0.001f) s.ssao = false;

        // 2D pass settings.
        s.bloom2 = cfg.getBool("post2d.bloom") && cfg.getFloat("post2d.bloom.intensity", 0.3f) > 0.001f;
        s.bloom2I = cfg.getFloat("post2d.bloom.intensity", 0.3f);
        s.bloom2Thr = cfg.getFloat("post2d.bloom.threshold", 0.7f);
        s.grade2 = cfg.get("post2d.grade").toLowerCase();
        s.sat2 = cfg.getFloat("post2d.saturation", 1f);
        s.contrast2 = cfg.getFloat("post2d.contrast", 1f);
        s.vig2 = cfg.getFloat("post2d.vignette", 0f);
        s.grain2 = cfg.getFloat("post2d.grain", 0f);
        s.crt = cfg.getBool("post2d.crt");
        s.crtScan = cfg.getFloat("post2d.crt.scan", 0.45f);
        s.crtMask = cfg.getFloat("post2d.crt.mask", 0.15f);
        s.crtCurve = cfg.getFloat("post2d.crt.curve", 0.05f);
        String u = cfg.get("post2d.upscaler").toLowerCase();
        // Any value other than "sharp" or "epx", including an empty one, gives 0 (none).
        s.upscaler = u.equals("sharp") ? 1 : (u.equals("epx") ? 2 : 0);
        return s;
    }

    /** Whether any 3D fullscreen pass has work to do. */
    public boolean any3d() {
        // Neutral means 1 for exposure, contrast and saturation and 0 for the rest, within 0.001.
        // A named grade counts by its name alone, whatever gradeAmount is.
        return dof || bloom || ssao || tonemap > 0.001f
                || Math.abs(exposure - 1f) > 0.001f || Math.abs(contrast - 1f) > 0.001f
                || Math.abs(saturation - 1f) > 0.001f || Math.abs(temperature) > 0.001f
                || Math.abs(tint) > 0.001f || !grade.equals("none")
                || vignette > 0.001f || grain > 0.001f || ca > 0.001f || sharpen > 0.001f || fxaa;
    }

    /** Whether any 2D pass (bloom/grade/vignette/grain/CRT/upscaler) has work to do. */
    public boolean any2d() {
        return bloom2 || !grade2.equals("none")
                || Math.abs(sat2 - 1f) > 0.001f || Math.abs(contrast2 - 1f) > 0.001f
                || vig2 > 0.001f || grain2 > 0.001f || crt || upscaler != 0;
    }

    // ────────────────────────── presets ──────────────────────────
    //
    // One-shot writers onto the config: each row holds the values for KEYS, in the same order.

    private static final String[] KEYS = {
            "post.dof", "post.dof.mode", "post.dof.focus", "post.dof.band",
            "post.dof.tsCenter", "post.dof.tsBand", "post.dof.blur",
            "post.bloom", "post.bloom.intensity", "post.bloom.threshold", "post.bloom.radius",
            "post.ssao", "post.ssao.strength", "post.ssao.radius",
            "post.tonemap", "post.exposure", "post.contrast", "post.saturation",
            "post.temperature", "post.tint", "post.grade", "post.grade.amount",
            "post.vignette", "post.grain", "post.ca", "post.sharpen", "post.fxaa",
    };
    /**
     * Every row must hold exactly one value per KEYS entry (27), in KEYS order. A shorter row
     * makes applyPreset throw partway through writing.
     */
    private static final String[] SUBTLE = { // depth dof, mild grading
            "true", "depth", "0", "8", "0.5", "0.35", "3",
            "true", "0.25", "1.0", "0.5",
            "true", "0.35", "0.8",
            "0.5", "1.0", "1.04", "1.06", "0.05", "0", "none", "1.0", "0.2", "0.012", "0", "0.15", "false",
    };
    private static final String[] HD2D = {  // tiltshift dof, octopath grade
            "true", "tiltshift", "0", "6", "0.47", "0.30", "12",
            "true", "0.55", "1.25", "0.7",
            "true", "0.6", "1.0",
            "0.7", "1.0", "1.12", "1.2", "0.15", "0", "octopath", "1.0", "0.42", "0.03", "0.15", "0.3", "false",
    };
    /**
     * Also resets the dof mode and the tuning values to the same defaults read() falls back to.
     */
    private static final String[] OFF = {   // "Off" disables everything — values set to neutral
            "false", "depth", "0", "8", "0.5", "0.35", "3",
            "false", "0.25", "1.0", "0.5",
            "false", "0.35", "0.8",
            "0", "1.0", "1.0", "1.0", "0", "0", "none", "1.0", "0", "0", "0", "0", "false",
    };

    /** Write a named preset ("off"/"subtle"/"hd2d") onto {@code cfg} and keep post.preset in sync. */
    public static void applyPreset(Config cfg, String name) {
        // Names match case-sensitively here, while read() tests "off" ignoring case. So "Off" is
        // stored as the preset but writes no keys.
        String[] row = name.equals("off") ? OFF
                : name.equals("hd2d") ? HD2D
                : name.equals("subtle") ? SUBTLE
                : null;
        // Written before the early return, so any other name is kept as post.preset and every
        // other key is left as it is.
        cfg.set("post.preset", name);
        if (row == null) return;
        for (int i = 0; i < KEYS.length; i++) cfg.set(KEYS[i], row[i]);
    }

    /**
     * A named grade as lift(.rgb) / gamma(.rgb) / gain(.rgb). Identity neutrals: lift 0, gamma/gain 1;
     * named grades lerp from neutral to their authored values by {@code amount}. Unknown names stay
     * neutral. Order: lift, gamma, gain.
     */
    public static float[] gradeLGG(String grade, float amount) {
        float liftR = 0, liftG = 0, liftB = 0;
        float gamR = 1, gamG = 1, gamB = 1;
        float gainR = 1, gainG = 1, gainB = 1;
        // Case-sensitive match. read() lowercases post.grade, so mixed-case config values still
        // land here.
        switch (grade) {
            case "octopath":
                liftR = 0.012f; liftG = 0.012f; liftB = 0.024f;
                gainR = 1.07f; gainG = 1.00f; gainB = 0.88f;
                gamR = 1.04f; gamG = 1.00f; gamB = 0.96f;
                break;
            case "snow":
                liftG = 0.006f; liftB = 0.026f;
                gainR = 0.95f; gainG = 1.00f; gainB = 1.08f;
                break;
            case "night":
                liftG = 0.012f; liftB = 0.04f;
                gainR = 0.62f; gainG = 0.76f; gainB = 1.05f;
                gamR = 1.10f; gamG = 1.05f; gamB = 0.95f;
                break;
            default:
                break;
        }
        // Layout is lift RGB at 0–2, gamma at 3–5 and gain at 6–8. For octopath at amount 0.5,
        // blue gain is 1 + (0.88 - 1) * 0.5 = 0.94 and blue lift is 0.024 * 0.5 = 0.012. Amount is
        // not clamped, so values above 1 push past the authored grade.
        float[] lgg = new float[9];
        // Blend each component toward its authored value by amount: 0 = identity (neutral), 1 = the
        // raw authored grade.
        lgg[0] = liftR * amount; lgg[1] = liftG * amount; lgg[2] = liftB * amount;
        lgg[3] = 1 + (gamR - 1) * amount; lgg[4] = 1 + (gamG - 1) * amount; lgg[5] = 1 + (gamB - 1) * amount;
        lgg[6] = 1 + (gainR - 1) * amount; lgg[7] = 1 + (gainG - 1) * amount; lgg[8] = 1 + (gainB - 1) * amount;
        return lgg;
    }
}
