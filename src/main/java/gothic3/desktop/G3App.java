package gothic3.desktop;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.ScreenUtils;

import gothic3.desktop.byo.SetupScreen;
import gothic3.desktop.options.OptionsOverlay;
import gothic3.desktop.post2d.PostChain2D;
import gothic3.desktop.render3d.Renderer3D;
import gothic3.platform.FrameBuffer;
import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;
import gothic3.platform.StartupPrefs;
import gothic3.platform.scene3d.Scene3D;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The LibGDX viewer: uploads the shared 2D framebuffer's ARGB pixels into a texture
 * and draws it onto an aspect-preserving rectangle with nearest filtering, optionally
 * with a 3D view, a 2D post chain and overlays on top.
 */
public final class G3App extends ApplicationAdapter {

    private Runnable onReady;
    private SpriteBatch batch;
    private Texture tex;
    private Pixmap pm;
    private int[] argb = new int[0];
    private int[] rgba = new int[0];
    private int fw, fh;
    /**
     * Starts at -1 so the first published serial always counts as new.
     */
    private long serial = -1;
    // -- optional 3D view; toggled at runtime with F5. --
    private Config cfg3d;
    private Renderer3D r3d;
    private PostChain2D post2d;
    private Scene3D scene;

    /** Periodically write the window's back buffer as PNGs into a directory. */
    private File windowFramesDir;
    private long windowFramesEveryMs, lastWindowShot;
    private long startMs = System.currentTimeMillis();

    public G3App windowFrames(File dir, long everyMs) {
        if (dir == null) return this;
        windowFramesDir = dir; windowFramesEveryMs = everyMs;
        dir.mkdirs(); return this;
    }

    /** F3 HUD overlay (live frame/logic/present rates + the active render path). */
    private volatile boolean overlayOn;
    private BitmapFont font;

    public G3App overlay(boolean on) { this.overlayOn = on; return this; }

    public G3App view3d(Config cfg) { this.cfg3d = cfg; return this; }

    /** F5: switch between the 3D world and the pixel-perfect 2D background. */
    public void toggleView3d() {
        // Without a 3D config, F5 does nothing.
        if (cfg3d == null) return;                        // 3D engine unavailable
        // After a 3D render fault don't flip: the 2D view keeps the app usable.
        if (r3d != null && r3d.failed()) {
            System.err.println("[render3d] disabled after an error; restart to try again");
            return;
        }
        RenderConfig.toggleView3d();
        System.err.println("[render3d] view = " + (RenderConfig.view3d() ? "3d" : "2d"));
    }

    /** The setup screen, drawn while no frame has been uploaded yet. Null = none. */
    private SetupScreen setup;
    private Texture white;
    /** The F10 options overlay. */
    private OptionsOverlay options;

    /** Tell render3d to re-read its settings. */
    public void applyRender3dSettings() { if (r3d != null) r3d.reloadSettings(); }

    /** Tell render3d to re-read its atmosphere settings. */
    public void applyAtmoSettings() { if (r3d != null) r3d.reloadAtmosphere(); }

    /** In-game tile editor. */
    private final gothic3.desktop.render3d.editor.TileEditor editor
            = new gothic3.desktop.render3d.editor.TileEditor();

    /** The tile editor — exposed so tools can script it. */
    public gothic3.desktop.render3d.editor.TileEditor editor() { return editor; }

    /** Toggle the in-game tile editor (needs the 3D view active). */
    public void toggleEditor() {
        if (cfg3d == null) return;
        if (!editor.isOpen() && !RenderConfig.view3d()) {
            // toggleView3d refuses after a 3D fault, so check the view again before opening the
            // editor.
            toggleView3d();                              // editing needs the 3D view; a failed toggle leaves it off
            if (!RenderConfig.view3d()) return;
        }
        editor.toggle();
    }

    /** Drive the editor with one command line. Runs on the GL thread, which also
     *  keeps the editor's state single-threaded. */
    public void editorCommand(String line) {
        Gdx.app.postRunnable(() -> {
            try { editor.script(line); }
            catch (RuntimeException e) { // a bad command is reported, not fatal
                System.err.println("[tile-editor] bad command '" + line + "': " + e); }
        });
    }

    /** Reload the 3D renderer on the GL thread. */
    public void reload3d() {
        Gdx.app.postRunnable(() -> { if (r3d != null) r3d.reload(); });
    }

    /** Serve one window capture from the GL thread and wait (up to 10 s) for it, so
     *  the caller gets the file once it actually exists. */
    public void shotWindow(File f) {
        // Each request gets a fresh latch. It is published before pendingShot so the GL thread
        // always finds a matching latch once it sees the file.
        java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
        // Posted behind the lines queued before it (opt, ed), and served with the first game
        // frame drawn wholly after them: the one being drawn now may have started before.
        Gdx.app.postRunnable(() -> { shotLatch = l; shotAfter = Platform.frames().serial() + 1; pendingShot = f; });
        // Returns after 10 s even if no frame was drawn, so the file may not exist yet. The
        // interrupt flag is restored for the caller.
        try { l.await(10, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    public void toggleOverlay() { overlayOn = !overlayOn; }
    public boolean overlayVisible() { return overlayOn; }

    /** The setup screen is drawn while no frame has been uploaded yet. */
    public G3App setupScreen(SetupScreen s) { this.setup = s; return this; }
    public G3App optionsScreen(OptionsOverlay o) { this.options = o; return this; }

    /** Once-per-second perf line, written to a file or to "stderr". */
    private String perfLog;
    private PrintWriter perfOut;

    public G3App perfLog(String target) { this.perfLog = target; return this; }

    /** Capture the next `count` uploaded frames after tick `afterTick`. The pixels
     *  are copied on the GL thread (argb is reused); the PNG encoding runs on a
     *  background thread. */
    private File burstDir;
    private int burstLeft;
    private long burstAfterTick;
    private final java.util.ArrayList<int[]> burstFrames = new java.util.ArrayList<>();
    private final java.util.ArrayList<String> burstInfo = new java.util.ArrayList<>();
    private long burstT0;

    public G3App burst(File dir, int count, long afterTick) {
        // A null directory or a non-positive count leaves any earlier setting unchanged.
        if (dir == null || count <= 0) return this;
        this.burstDir = dir; this.burstLeft = count; this.burstAfterTick = afterTick;
        dir.mkdirs(); return this;
    }

    // -- Window-shot request, served on the GL thread. --
    private volatile File pendingShot;         // non-null = a window-shot request
    private volatile java.util.concurrent.CountDownLatch shotLatch;
    private long shotAfter;                             // served once a frame newer than this is up

    /** Read the window back buffer and write it as a PNG (runs on the GL thread). */
    private void writeShot(File out) {
        int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
        // The true flag flips the rows so the PNG is top-down.
        byte[] px = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
        Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        p.getPixels().put(px).flip();
        // Force alpha opaque so the PNG has no transparency.
        for (int i = 3; i < px.length; i += 4) p.getPixels().put(i, (byte) 0xFF);
        PixmapIO.writePNG(new FileHandle(out), p);
        p.dispose();
    }

    /** Capture the window to windowFramesDir at most once per interval. */
    private void captureWindow() {
        long now = System.currentTimeMillis();
        // lastWindowShot starts at 0, so the first capture happens immediately. An interval of 0
        // captures every frame.
        if (now - lastWindowShot < windowFramesEveryMs) return;
        lastWindowShot = now;
        writeShot(new File(windowFramesDir, String.format("window_%07d.png", now - startMs)));
    }

    /**
     * One-element out-parameter through which copyIfNewer returns the frame's scene.
     */
    private final Scene3D[] sceneOut = new Scene3D[1];

    public G3App(Runnable onReady) { this.onReady = onReady; }

    public G3App onReady(Runnable r) { this.onReady = r; return this; }

    @Override
    public void create() {
        batch = new SpriteBatch();
        font = new BitmapFont();
        if (perfLog != null) {
            // For "stderr", perfOut stays null and lines go to System.err. If the file cannot be
            // opened, perfOut also stays null and lines fall back to stderr. Autoflush keeps the
            // file current.
            try { perfOut = "stderr".equals(perfLog) ? null
                    : new PrintWriter(new FileWriter(perfLog), true); }
            catch (IOException e) { System.err.println("[perf] cannot open " + perfLog + ": " + e); }
        }
        // Runs after the batch and font exist, so the callback can use the app.
        if (onReady != null) onReady.run();
    }

    private void upload() {
        FrameBuffer fb = Platform.frames();
        long[] info = fb.info();
        // A width of 0 means no frame has been published yet. An unchanged serial means this frame
        // was already uploaded.
        if (info[0] == 0 || info[2] == serial) return;
        int w = (int) info[0], h = (int) info[1];
        // Rebuild the pixmap, texture and pixel arrays on the first frame and on every size
        // change. The arrays must hold exactly w*h pixels.
        if (w != fw || h != fh || tex == null) {
            if (tex != null) tex.dispose();
            if (pm != null) pm.dispose();
            fw = w; fh = h;
            pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            tex = new Texture(pm);
            // Nearest filtering keeps frame pixels sharp, and clamping keeps edge texels from
            // bleeding across.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // The texture is recreated on resize; let the 2D post chain drop what it
            // built for the old size.
            if (post2d != null) post2d.invalidate();
            argb = new int[w * h];
            rgba = new int[w * h];
        }
        // Reset the out slot so that a copy that sets no scene leaves scene null, not the previous
        // frame's scene.
        sceneOut[0] = null;
        long s = fb.copyIfNewer(serial, argb, sceneOut);
        // copyIfNewer returns the old serial when nothing newer was published. argb is then left
        // as it was and the texture keeps its last content.
        if (s == serial) return;      // nothing newer to upload
        serial = s;
        scene = sceneOut[0];
        statUploaded++;
        if (burstDir != null && burstLeft > 0
                && RenderConfig.ticks() >= burstAfterTick) {
            // The ms column is measured from the first captured frame.
            if (burstFrames.isEmpty()) burstT0 = System.nanoTime();
            // Clone because argb is overwritten by the next upload.
            burstFrames.add(argb.clone());
            burstInfo.add(String.format("%d,%.3f,%d", s,
                    (System.nanoTime() - burstT0) / 1e6,
                    RenderConfig.ticks()));
            // The write starts only once the last requested frame has been captured.
            if (--burstLeft == 0) writeBurst();
        }
        // With a 3D scene keep the 2D pixels' own alpha so the 3D view can show
        // through; without one, force the frame opaque.
        if (scene != null) {
            // Rotate ARGB into RGBA, moving alpha from the top byte to the bottom, e.g. 0x80FF0000
            // (red at half alpha) becomes 0xFF000080.
            for (int i = 0; i < argb.length; i++) rgba[i] = (argb[i] << 8) | (argb[i] >>> 24);
        } else {
            // Drop the source alpha and put 0xFF in the low byte, e.g. 0x00112233 becomes
            // 0x112233FF.
            for (int i = 0; i < argb.length; i++) rgba[i] = (argb[i] << 8) | 0xFF;
        }
        java.nio.ByteBuffer bb = pm.getPixels();
        bb.clear();
        // Bulk-write the RGBA ints big-endian, then restore the buffer's byte order.
        java.nio.ByteOrder old = bb.order();
        // Big-endian ints put R, G, B, A in memory in that order, which is the byte layout
        // RGBA8888 expects.
        bb.order(java.nio.ByteOrder.BIG_ENDIAN);
        bb.asIntBuffer().put(rgba);
        // The int view keeps the order it was created with, so restoring the order here leaves the
        // written bytes unchanged.
        bb.order(old);
        bb.position(0);
        tex.draw(pm, 0, 0);
    }

    /** Hand the captured burst to a background thread for PNG encoding. */
    private void writeBurst() {
        // Hand the background thread its own copies, so clearing the shared lists cannot affect
        // the frames being written.
        java.util.ArrayList<int[]> frames = new java.util.ArrayList<>(burstFrames);
        java.util.ArrayList<String> info = new java.util.ArrayList<>(burstInfo);
        int w = fw, h = fh;
        File dir = burstDir;
        burstFrames.clear(); burstInfo.clear();
        Thread t = new Thread(() -> {
            try (PrintWriter csv = new PrintWriter(new File(dir, "burst.csv"))) {
                csv.println("frame,serial,ms,ticks");
                for (int i = 0; i < frames.size(); i++) {
                    java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h,
                            java.awt.image.BufferedImage.TYPE_INT_RGB);
                    bi.setRGB(0, 0, w, h, frames.get(i), 0, w);
                    javax.imageio.ImageIO.write(bi, "png",
                            new File(dir, String.format("burst_%04d.png", i)));
                    csv.println(i + "," + info.get(i));
                }
            } catch (Exception e) { System.err.println("[burst] " + e); }
            System.err.println("[burst] wrote " + frames.size() + " presented frames to " + dir);
        }, "burst-writer");
        t.start();
    }

    private long statStartNs = System.nanoTime();
    private int statPresented, statUploaded;
    private long statTicks0, statFrames0;
    private double fpsPresented, fpsPublished, tickRate;

    private void updateStats() {
        long now = System.nanoTime();
        long dt = now - statStartNs;
        // Rates are computed over at least one second, using the real elapsed time. For example,
        // 61 presents in 1.016 s gives 60.0/s.
        if (dt < 1_000_000_000L) return;
        double sec = dt / 1e9;
        fpsPresented = statPresented / sec;
        fpsPublished = statUploaded / sec;
        long t = RenderConfig.ticks(), f = RenderConfig.framesRendered();
        tickRate = (t - statTicks0) / sec;
        double rendered = (f - statFrames0) / sec;
        if (perfLog != null) {
            String line = String.format(
                "[perf] mode=%s presented=%.1f/s uploaded=%.1f/s game-frames=%.1f/s "
              + "ticks=%.2f/s frame=%.2fms tick=%.2fms",
                RenderConfig.interpolated() ? "interpolated" : "classic",
                fpsPresented, fpsPublished, rendered, tickRate,
                RenderConfig.renderNanosAvg() / 1e6, RenderConfig.tickNanosAvg() / 1e6);
            if (perfOut != null) perfOut.println(line); else System.err.println(line);
        }
        statStartNs = now;
        statPresented = statUploaded = 0;
        statTicks0 = t;
        statFrames0 = f;
    }

    /** Fast-forward indicator in the window's top-right corner — visible while the
     *  speed multiplier is above 1, regardless of the HUD toggle. */
    private void drawSpeedIndicator(int bw, int bh) {
        if (font == null) return;
        String l = ">> " + RenderConfig.speed() + "x";
        // At a back buffer 1080 pixels high, s = 2.
        float s = Math.max(1f, bh / 540f);      // scale with the window, never below the HUD size
        font.getData().setScale(s);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
        batch.begin();
        // The label is right-aligned in a box 44*s wide, 8*s from the right edge. With bw = 1920
        // and s = 2, x = 1816.
        float x = bw - 8f * s - 44f * s, y = bh - 6f * s;
        font.setColor(0, 0, 0, 0.9f);
        // The black copy offset by one pixel acts as a drop shadow.
        font.draw(batch, l, x + 1, y - 1, 44f * s, com.badlogic.gdx.utils.Align.right, false);
        font.setColor(1f, 0.85f, 0.3f, 0.95f);  // warm gold = "above normal speed"
        font.draw(batch, l, x, y, 44f * s, com.badlogic.gdx.utils.Align.right, false);
        batch.end();
        // Restore the scale because the same font draws the HUD at scale 1.
        font.getData().setScale(1f);
    }

    private void drawOverlay(int bw, int bh) {
        batch.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
        batch.begin();
        String[] lines = {
            String.format("%s  present %.0f fps  game %.0f fps  logic %.1f Hz",
                RenderConfig.interpolated() ? "interpolated" : "classic",
                fpsPresented, fpsPublished, tickRate),
            String.format("frame %.2f ms  tick %.2f ms  vsync %s  maxFps %d  (F3 hides)",
                RenderConfig.renderNanosAvg() / 1e6, RenderConfig.tickNanosAvg() / 1e6,
                vsyncOn ? "on" : "off", RenderConfig.maxFps()),
            String.format("view %s%s  (F5 2D/3D, F6 reload tiles)",
                RenderConfig.view3d() ? "3D" : "2D",
                r3d != null && RenderConfig.view3d() ? "  " + r3d.stats() : ""),
        };
        float y = bh - 6;
        for (String l : lines) {
            font.setColor(0, 0, 0, 1);
            font.draw(batch, l, 7, y - 1);
            font.setColor(1, 1, 0.4f, 1);
            font.draw(batch, l, 6, y);
            y -= 16;
        }
        batch.end();
    }

    /** A line listing the hotkeys, so players know the menu exists. Shown only when
     *  StartupPrefs.settingsMenuVisible allows; mentions the gamepad chord when a
     *  controller is connected. */
    private void drawMenuHint(int bw, int bh, float x, float y, float dw, float dh) {
        if (font == null || !StartupPrefs.settingsMenuVisible.getAsBoolean()) return;
        boolean pad = false;
        // Throwable is caught because the controller backend may be absent at runtime.
        try { pad = com.badlogic.gdx.controllers.Controllers.getControllers().size > 0; }
        catch (Throwable ignored) { /* no gamepad backend available */ }
        String l = pad
                ? "F5: 2D/3D   F8: fast forward   F3: status   F10 / Start+Back: advanced settings"
                : "F5: 2D/3D   F8: fast forward   F3: status   F10: advanced settings";
        // Text size follows the display scale of the frame (dh / fh).
        float s = Math.max(0.9f, dh / fh * 0.62f);
        font.getData().setScale(s);
        float th = font.getLineHeight() + 10 * s;
        float by = Math.max(0, y) + dh * 0.085f;   // 8.5% of the display height above its bottom edge
        batch.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
        batch.begin();
        // Dark panel with accent lines along its top and bottom edges.
        batch.setColor(0f, 0f, 0f, 0.9f);
        batch.draw(whitePixel(), x, by, dw, th);
        batch.setColor(0.9f, 0.75f, 0.3f, 1f);
        batch.draw(whitePixel(), x, by + th - 2, dw, 2);
        batch.draw(whitePixel(), x, by, dw, 2);
        batch.setColor(1, 1, 1, 1);
        font.setColor(1f, 0.9f, 0.5f, 1f);
        font.draw(batch, l, x, by + th - 5 * s, dw, com.badlogic.gdx.utils.Align.center, false);
        batch.end();
        font.getData().setScale(1f);
    }

    /** 1x1 white texture for drawing solid panels. */
    private Texture whitePixel() {
        if (white == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(1, 1, 1, 1);
            pm.fill();
            white = new Texture(pm);
            pm.dispose();
        }
        return white;
    }

    private boolean vsyncOn = true;

    public G3App vsync(boolean on) { this.vsyncOn = on; return this; }

    @Override
    public void render() {
        Platform.pacer().frameWanted();
        statPresented++;
        upload();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
        // No frame uploaded yet: only the setup screen, if it is active.
        if (tex == null) {
            int sw = Gdx.graphics.getBackBufferWidth(), sh = Gdx.graphics.getBackBufferHeight();
            if (setup != null && setup.active()) setup.render(sw, sh);
            // Shot requests and stats are still served during the setup screen, so a waiting
            // caller is not held until its timeout.
            serveShot(); updateStats(); return;
        }
        int bw = Gdx.graphics.getBackBufferWidth(), bh = Gdx.graphics.getBackBufferHeight();
        Gdx.gl.glViewport(0, 0, bw, bh);
        // Integer scaling once the window fits the frame at least 1:1; below that,
        // fit fractionally. The picture is centered on whole pixels.
        int scale = Math.min(bw / fw, bh / fh);
        float dw, dh;
        if (scale >= 1) { dw = fw * scale; dh = fh * scale; }
        else { float f = Math.min((float) bw / fw, (float) bh / fh); dw = fw * f; dh = fh * f; }
        // Truncate the offsets to whole pixels so nearest filtering maps texels evenly. For
        // example, a 640x480 frame at scale 2 in a 1920x1080 window gives x = 320 and y = 60.
        float x = (int) ((bw - dw) / 2f), y = (int) ((bh - dh) / 2f);
        // 1) The 3D world first, when a scene exists and 3D is toggled on. A frame drawn for the
        //    3D view just left has no world in its pixels, so it is still shown in 3D.
        boolean world3d = scene != null && cfg3d != null
                && (RenderConfig.view3d() || r3d != null && !r3d.failed());
        if (world3d) {
            if (r3d == null) r3d = new Renderer3D(cfg3d);
            // In bench mode each call renders up to Bench.BATCH frames. The first is not counted.
            if (Bench.active()) {                       // BATCH frames per call; the
                for (int i = 0; i < Bench.BATCH && Bench.active(); i++) { // first is not counted
                    long t0 = Bench.begin();
                    r3d.render(scene, (int) x, (int) y, (int) dw, (int) dh);
                    // Wait for the GPU so the measured time includes GPU work.
                    Gdx.gl.glFinish();                  // GPU time counts
                    Bench.end(t0, i > 0);
                }
            } else {
                r3d.render(scene, (int) x, (int) y, (int) dw, (int) dh);
            }
            // The 3D renderer draws into a sub-rectangle, so the full-window viewport must be
            // restored before the batch draws.
            Gdx.gl.glViewport(0, 0, bw, bh);     // leave GL as SpriteBatch expects
        }
        // 2) Present through the 2D post chain when it is wanted and the 3D world
        //    is not drawn; if it does not draw, the plain 2D draw below runs.
        boolean plain2d = !world3d || r3d.failed();
        if (plain2d && cfg3d != null) {
            if (post2d == null) post2d = new PostChain2D(cfg3d);
            if (post2d.wanted()
                    && post2d.draw(tex, fw, fh, (int) x, (int) y, (int) dw, (int) dh,
                        (System.nanoTime() / 1_000_000L % 1_000_000_000L) / 1000f)) {
                Gdx.gl.glViewport(0, 0, bw, bh);  // leave GL as SpriteBatch expects
                plain2d = false;
                drawn2dPost = true;
            } else if (post2d != null) {
                // The post chain did not present, so the plain draw below needs the texel-exact
                // filter back.
                post2d.restoreFilter(tex);
            }
        }
        // 3) The upload texture, unless the post chain already presented it.
        if (!drawn2dPost) {
            if (post2d != null) post2d.restoreFilter(tex); // pristine texel-exact filter every frame
            batch.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
            batch.begin();
            batch.draw(tex, x, y, dw, dh, 0, 0, fw, fh, false, false);
            batch.end();
        }
        // Reset every frame so the plain draw happens again unless the post chain presents next
        // frame too.
        drawn2dPost = false;
        // 3d) In-game tile editor — on top of the 3D scene, while the editor is
        //     open and the 3D view is the active display.
        if (editor.isOpen()) {
            // Render the editor only while the 3D view is really showing a scene from a renderer
            // that has not failed.
            if (r3d != null && scene != null && RenderConfig.view3d() && !r3d.failed()) {
                try {
                    editor.render(r3d, bw, bh);
                } catch (RuntimeException e) {   // a renderer bug must not kill the loop we are editing
                    System.err.println("[tile-editor] error, closing the editor: " + e);
                    e.printStackTrace();
                    editor.forceClose();
                }
            } else if (!RenderConfig.view3d()) {
                editor.forceClose();             // 3D toggled off under the editor
            }
        }
        // 3c) Menu hint, unless the options overlay is open.
        if (options == null || !options.isOpen()) drawMenuHint(bw, bh, x, y, dw, dh);
        // 4) Options overlay over the game view.
        if (options != null) options.render(bw, bh);
        updateStats();
        if (overlayOn) drawOverlay(bw, bh);
        if (RenderConfig.speed() > 1) drawSpeedIndicator(bw, bh);
        if (windowFramesDir != null) captureWindow();
        serveShot();
    }

    private boolean drawn2dPost;

    /** Serve a window-shot request now the frame is drawn (GL thread). */
    private void serveShot() {
        File shot = pendingShot;
        // The setup screen and a paused game (options open) get no new frame: served at once.
        if (shot != null && (tex == null || serial > shotAfter || RenderConfig.paused())) {
            // Clear the request before writing so each request is served only once.
            pendingShot = null;
            try { writeShot(shot); } catch (Exception e) { System.err.println("[shot] " + e); }
            java.util.concurrent.CountDownLatch l = shotLatch;
            // Count down even when the write failed, so the caller is released at once instead of
            // waiting out the timeout.
            if (l != null) l.countDown();
        }
    }

    @Override
    public void dispose() {
        editor.dispose();
        if (options != null) options.dispose();
        if (setup != null) setup.dispose();
        if (r3d != null) r3d.dispose();
        if (post2d != null) post2d.dispose();
        gothic3.desktop.render3d.post.Gfx.disposeShared();
        if (batch != null) batch.dispose();
        if (font != null) font.dispose();
        if (tex != null) tex.dispose();
        if (pm != null) pm.dispose();
    }
}
