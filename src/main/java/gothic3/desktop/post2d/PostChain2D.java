package gothic3.desktop.post2d;

import com.badlogic.gdx.graphics.Texture;

import gothic3.desktop.Config;
import gothic3.desktop.render3d.post.Bloom;
import gothic3.desktop.render3d.post.FinalPass;
import gothic3.desktop.render3d.post.PostSettings;

/**
 * Screen-space post for the SPRITE world, run as ONE pass over the frame.
 *
 * <p>Feeds the final sprite frame through the {@link PostSettings} knobs
 * (bloom / grade / saturation / contrast / vignette / grain / CRT / upscaler)
 * and writes it on to the default framebuffer.
 *
 * <p>Reads {@link PostSettings} again whenever the config version changes (so the
 * overlay applies live), and disables itself for the session on any failure so
 * the caller falls back to the plain blit.
 */
public final class PostChain2D {

    private final Config cfg;
    private PostSettings cached;
    /**
     * Starts at -1 so the first settings() call reads the config, provided version() never returns
     * -1.
     */
    private int ver = -1;
    private final Bloom bloom = new Bloom();
    private final FinalPass fin = new FinalPass(true);
    private boolean broken;
    private Texture.TextureFilter lastFilter;

    public PostChain2D(Config cfg) { this.cfg = cfg; }

    private PostSettings settings() {
        // Re-reads only on a version change; otherwise returns the same cached PostSettings.
        if (cfg.version() != ver) { ver = cfg.version(); cached = PostSettings.read(cfg); }
        return cached;
    }

    /** True while the chain still works and any 2D post effect is enabled. */
    public boolean wanted() { return !broken && settings().any2d(); }

    /**
     * Post-process {@code frame} (the uploaded frame texture, {@code fw}x{@code fh}) and
     * present it into the default framebuffer at the letterbox rect {@code (x,y,dw,dh)}.
     * @return false on failure (caller blits plain).
     */
    public boolean draw(Texture frame, int fw, int fh, int x, int y, int dw, int dh, float time) {
        PostSettings s = settings();
        try {
            // Linear sampling for the final pass; only set when it changes.
            Texture.TextureFilter f = Texture.TextureFilter.Linear;
            // The filter is tracked on this object, not the texture. Call invalidate() when a
            // different frame texture is passed or its filter was reset elsewhere.
            if (lastFilter != f) { frame.setFilter(f, f); lastFilter = f; }
            // 0 tells the final pass there is no bloom texture.
            int bt = 0;
            if (s.bloom2) {
                // Bloom runs at half the letterbox size, at least 2 texels. For example, dw 1920
                // gives 960.
                bt = bloom.run(frame.getTextureObjectHandle(), fw, fh,
                        true, false, Math.max(2, dw / 2), Math.max(2, dh / 2),
                        true, s.bloom2Thr, 0.6f);
            }
            FinalPass.Params p = new FinalPass.Params();
            p.colorTex = frame.getTextureObjectHandle(); p.bloomTex = bt; p.bloomI = s.bloom2I;
            p.grade = s.grade2; p.saturation = s.sat2; p.contrast = s.contrast2;
            p.vignette = s.vig2; p.grain = s.grain2; p.time = time;
            // CRT values are zeroed when crt is off, so the final pass gets no CRT effect.
            p.crtScan = s.crt ? s.crtScan : 0f; p.crtMask = s.crt ? s.crtMask : 0f;
            p.crtCurve = s.crt ? s.crtCurve : 0f;
            p.srcW = fw; p.srcH = fh; p.upscaler = s.upscaler;
            p.vx = x; p.vy = y; p.vw = dw; p.vh = dh;
            boolean ok = fin.draw(p);
            // A single false result disables the chain for the session, so wanted() then returns
            // false.
            if (!ok) broken = true; return ok;
        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions disable the chain.
            broken = true; System.err.println("[post2d] disabled for this session: " + t); return false;
        }
    }

    /** Force the next draw to re-apply the sampling filter. */
    public void invalidate() { lastFilter = null; }

    /** Restore the texture's Nearest filter if we left it Linear. */
    public void restoreFilter(Texture frame) {
        // Always resets to Nearest, whatever the filter was before the Linear switch.
        if (lastFilter != null) { frame.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); lastFilter = null; }
    }

    public void dispose() { bloom.disposeAll(); fin.dispose(); }
}
