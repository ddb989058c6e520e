package gothic3.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.graphics.Color;

import gothic3.desktop.byo.GameProvider;
import gothic3.desktop.byo.SetupScreen;
import gothic3.desktop.options.OptionsMenu;
import gothic3.desktop.options.OptionsOverlay;
import gothic3.desktop.options.WindowControl;
import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;
import gothic3.platform.StartupPrefs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.microedition.media.impl.PlayerFactory;
import javax.microedition.midlet.MIDletLauncher;

/**
 * Desktop entry point: start the MIDlet on a game thread and run the framebuffer driver.
 */
public final class DesktopLauncher {
    /** Guards the exit routine so a second request cannot run it again. */
    private static volatile boolean shuttingDown;

    private DesktopLauncher() {}

    /**
     * Maps a {@code --view} preset name to the backbuffer size in pixels. A {@code WxH} form passes
     * through for odd sizes. Unknown names fall back to the default and say so.
     */
    static int[] parsePreset(String name) {
        // Null and blank both become "", which the switch maps to the wide preset with no warning.
        // Matching ignores case and surrounding spaces.
        String n = name == null ? "" : name.trim().toLowerCase();
        switch (n) {
            case "classic", "original" -> {
                return new int[] {240, 320};
            }
            case "tight", "narrow" -> {
                return new int[] {480, 270};
            }
            case "wide", "", "default" -> {
                return new int[] {640, 360};
            }
            default -> {
            }
        }
        // The 'x' must not be the first character. For example "800x600" gives {800, 600}. A side
        // below 64, or text such as "1x2x3", falls through to the warning.
        int x = n.indexOf('x');
        if (x > 0) {
            try {
                int pw = Integer.parseInt(n.substring(0, x));
                int ph = Integer.parseInt(n.substring(x + 1));
                if (pw >= 64 && ph >= 64) return new int[] {pw, ph};
            } catch (NumberFormatException ignored) {
                // fall through to the message
            }
        }
        System.err.println("[launcher] unknown screen preset '" + name + "', using wide (640x360)");
        return new int[] {640, 360};
    }

    /**
     * Resolves {@code window.scale}: a non-numeric value fits 90% of the primary display, clamped to at least 1×.
     * A numeric value is used as-is (clamped to at least 1).
     */
    public static int autoScale(String cfgValue, int w, int h) {
        try {
            // A numeric value of zero or below becomes 1.
            return Math.max(1, Integer.parseInt(cfgValue.trim()));
        } catch (NumberFormatException e) { // "auto" or anything else
            int dw = 1920;
            int dh = 1080;
            try {
                Graphics.DisplayMode dm = Lwjgl3ApplicationConfiguration.getDisplayMode();
                dw = dm.width;
                dh = dm.height;
            } catch (Throwable ignored) {
                // no display yet; assume 1080p
            }
            // Integer division rounds down, so the window stays within 90% of the display on both
            // axes. For example, 640x360 on 1920x1080 gives min(1728/640, 972/360) = min(2, 2) =
            // 2.
            return Math.max(1, Math.min((dw * 9 / 10) / w, (dh * 9 / 10) / h));
        }
    }

    public static void main(String[] args) throws Exception {
        // Set before anything else runs, so it applies before any AWT class initialises. The PNG
        // writing below needs only BufferedImage and ImageIO.
        System.setProperty("java.awt.headless", "true");
        Options opt = Options.parse(args);
        // Set before RenderConfig initialises (parseMode below), which reads it once to pin the speed.
        if (opt.deterministic) System.setProperty("g3.deterministic", "true");
        Config cfg = Config.load();
        // Command line options win over the saved settings. An explicit `--view` preset
        // wins over the exact `width` / `height` saved next to it.
        int[] preset = parsePreset(opt.view != null ? opt.view : cfg.get("screen.preset"));
        int cw = cfg.getInt("screen.width", -1);
        int ch = cfg.getInt("screen.height", -1);
        // The saved width and height apply only when both are positive and no --view was given.
        // They then replace the saved preset.
        if (opt.view == null && cw > 0 && ch > 0) preset = new int[] {cw, ch};
        // Width and height override separately, so one of them can be paired with the preset's
        // other side.
        int w = opt.width > 0 ? opt.width : preset[0];
        int h = opt.height > 0 ? opt.height : preset[1];
        Platform.setScreenSize(w, h);
        String modeName = opt.renderMode != null ? opt.renderMode : cfg.get("render.mode");
        int mode = RenderConfig.parseMode(modeName.isEmpty() ? "interpolated" : modeName);
        // A negative option means "not given". A negative saved value clamps to 0, which means no
        // cap.
        int maxFps = opt.maxFps >= 0 ? opt.maxFps : Math.max(0, cfg.getInt("render.maxFps", 0));
        // Any --vsync value other than "on" or "true" (any case) turns vsync off.
        boolean vsync = opt.vsync != null ? (opt.vsync.equalsIgnoreCase("on") || opt.vsync.equalsIgnoreCase("true")) : cfg.getBool("window.vsync");
        RenderConfig.setMode(mode);
        String viewName = opt.renderView != null ? opt.renderView : cfg.get("render.view");
        RenderConfig.setView3d(viewName.equalsIgnoreCase("3d"));
        // Saved capture margins of the 3D scene: exactly four numbers, otherwise the stock margins stay.
        try {
            // Any run of commas, semicolons or spaces separates the numbers, so "8, 8; 16 16"
            // gives four parts.
            String[] cm = cfg.get("render3d.capture.margin").split("[,; ]+");
            if (cm.length == 4) {
                RenderConfig.setCaptureMargin(Integer.parseInt(cm[0]), Integer.parseInt(cm[1]),
                    Integer.parseInt(cm[2]), Integer.parseInt(cm[3]));
            }
        } catch (NumberFormatException ignored) { /* malformed saved value: keep the stock margins */ }
        RenderConfig.setMaxFps(maxFps);
        // Interpolated mode with no frame cap paces itself to the display refresh.
        Platform.pacer().setFollowDisplay(mode == RenderConfig.INTERPOLATED && maxFps == 0);
        if (opt.deterministic) {
            // Use a fresh RMS directory unless one was given explicitly.
            if (System.getProperty("g3.rms.dir") == null) {
                try {
                    // This keeps record stores from earlier runs out of a deterministic run.
                    Platform.setRmsDir(Files.createTempDirectory("g3-det-rms").toFile());
                } catch (IOException e) {
                    System.err.println("[launcher] cannot create temp rms dir: " + e);
                }
            }
        }
        if (opt.noAudio) System.setProperty("g3.audio.off", "true");
        // The startup prompt runs only outside automation (--deterministic, --verify, --script, --trace-ticks),
        // unless g3.startup.force asks for it.
        if (Boolean.getBoolean("g3.startup.force")
                || (!opt.deterministic && !opt.verify && opt.script == null && opt.traceTicks == null)) {
            StartupPrefs.active = true;
            StartupPrefs.done = cfg.getBool("firstRun.done");
            // Sound counts as on unless the saved value is "false" in some case, so a missing
            // value means on.
            StartupPrefs.soundEnabled = !cfg.get("audio.enabled").equalsIgnoreCase("false");
            // `--view` pre-answers the graphics question.
            StartupPrefs.askGraphics = opt.renderView == null && !StartupPrefs.done;
            // Both prompt answers are saved to the settings file straight away.
            StartupPrefs.onSound = on -> {
                cfg.setAlways("audio.enabled",
                    String.valueOf(on));
                cfg.save();
            };
            StartupPrefs.onGraphics = on -> {
                cfg.setAlways("render.view", on ? "3d" : "2d");
                // Applies the answer to the running renderer as well as to the settings file.
                RenderConfig.setView3d(on);
                cfg.save();
            };
            StartupPrefs.onFinished = () -> {
                // A view pinned by --view does not mark the first run as done.
                if (opt.renderView != null) return;
                cfg.setAlways("firstRun.done", "true");
                cfg.save();
            };
        }
        if (opt.fixedSeed != null) System.setProperty("g3.fixedSeed", opt.fixedSeed);
        if (opt.traceTicks != null) System.setProperty("g3.trace.file", opt.traceTicks);
        if (opt.traceFields) System.setProperty("g3.trace.fields", "true");
        if (opt.verify) System.setProperty("g3.verify", "true");
        if (opt.dumpTicks != null) System.setProperty("g3.dump.ticks", opt.dumpTicks);
        if (opt.frameLog != null) System.setProperty("g3.frame.log", opt.frameLog);
        if (opt.dumpDir != null) System.setProperty("g3.dump.dir", opt.dumpDir);
        // An explicit --scale wins; otherwise the saved window.scale is resolved by autoScale.
        int scale = opt.scale > 0 ? opt.scale : autoScale(cfg.get("window.scale"), w, h);
        // --fullscreen forces it; otherwise honour the saved preference.
        boolean fullscreen = opt.fullscreen || cfg.getBool("window.fullscreen");

        InputState input = new InputState();
        FrameDumper dumper = null;
        if (opt.framesDir != null) {
            dumper = new FrameDumper(new File(opt.framesDir), opt.frameEveryMs);
            Thread t = new Thread(dumper, "frame-dumper");
            // Daemon thread, so it never keeps the JVM alive on its own.
            t.setDaemon(true);
            t.start();
        }
        // Effectively final copy for the lambdas below. It is null when no frames directory is
        // given.
        FrameDumper fd = dumper;

        // A single exit routine shared by the Quit menu, scripts and the --exit-after options. It runs once only.
        Runnable exit = () -> {
            if (shuttingDown) return;
            // Set before posting, so a later call from any thread returns at once.
            shuttingDown = true;
            if (Gdx.app != null) {
                // Ask the application loop to exit; without an application, exit the process directly.
                Gdx.app.postRunnable(() -> Gdx.app.exit());
            } else {
                System.exit(0);
            }
        };
        Platform.setExitHandler(exit);

        // A dev run has no provider and no setup screen.
        GameProvider provider = GameProvider.dev() ? null : new GameProvider(cfg, opt.jar, opt.rebuildGame);
        SetupScreen setupScreen = provider == null ? null : new SetupScreen(provider, exit);
        Lwjgl3ApplicationConfiguration c = new Lwjgl3ApplicationConfiguration();
        c.setTitle("Gothic 3: The Beginning");
        // The initial window is the logical size times the integer scale. For example, 640x360 at
        // scale 2 gives 1280x720.
        c.setWindowedMode(w * scale, h * scale);
        c.setResizable(true);
        if (opt.hidden) c.setInitialVisible(false);
        c.setWindowSizeLimits(w, h, -1, -1); // no smaller than the logical screen size
        c.useVsync(vsync);
        // Frame cap: 60 in classic mode, uncapped with vsync, otherwise maxFps or at least the display refresh.
        if (mode == RenderConfig.CLASSIC) c.setForegroundFPS(60);
        else if (vsync) c.setForegroundFPS(0);
        else c.setForegroundFPS(maxFps > 0 ? maxFps : Math.max(60, Lwjgl3ApplicationConfiguration.getDisplayMode().refreshRate));
        c.setIdleFPS(30); // fallback while unfocused
        // 8 bits per RGBA channel, a 24-bit depth buffer, no stencil and no multisampling.
        c.setBackBufferConfig(8, 8, 8, 8, 24, 0, 0);
        c.setInitialBackgroundColor(new Color(0, 0, 0, 1));
        if (fullscreen) c.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());

        // Drag-and-drop install: dropping files onto the window hands them to the setup screen.
        c.setWindowListener(new Lwjgl3WindowAdapter() {
            @Override
            public boolean closeRequested() {
                // Returning true lets every close request go through.
                return true;
            }

            @Override
            public void filesDropped(String[] files) {
                // In a dev run there is no setup screen, and dropped files are ignored.
                if (setupScreen != null) setupScreen.filesDropped(files);
            }
        });

        // Temporary file for the options scene's renderer settings, unless g3.render3d.tune already names one.
        File ownTune = null;
        if (System.getProperty("g3.render3d.tune") == null) {
            try {
                ownTune = File.createTempFile("g3-render3d-options", ".properties");
                // Removed when the JVM exits normally. A file named through the property is never
                // touched here.
                ownTune.deleteOnExit();
                System.setProperty("g3.render3d.tune", ownTune.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("[launcher] cannot create the options tune file: " + e);
            }
        }
        // Final copy for onReady. It is null when the property was already set or the file could
        // not be created.
        File tuneFile = ownTune;

        WindowControl win =
            new WindowControl(w, h, scale, vsync, mode == RenderConfig.CLASSIC);
        Runnable toggleFs = win::toggleFullscreen;
        // audio.mute wins over the saved volume.
        PlayerFactory.setMasterVolume(cfg.getBool("audio.mute") ? 0f
            : Math.max(0, Math.min(100, cfg.getInt("audio.volume", 100))) / 100f);
        G3App app = new G3App(null);
        // Input and options are built here rather than directly in main, since Gdx.input and
        // Gdx.app exist only once the application is running.
        Runnable onReady = () -> {
            InputHandler ih = new InputHandler(cfg, input, toggleFs)
                .overlayToggle(app::toggleOverlay)
                .view3dKeys(app::toggleView3d, app::reload3d)
                .editorKeys(app::toggleEditor, app.editor());
            OptionsOverlay oo =
                // The hint is shown on ordinary visible runs, or when g3.options.hint is set.
                new OptionsOverlay(cfg, (!opt.hidden && opt.script == null && opt.traceTicks == null)
                    || Boolean.getBoolean("g3.options.hint"));
            OptionsMenu om = new OptionsMenu(
                cfg, app, ih, win, tuneFile, oo::close, () -> { cfg.save(); exit.run(); });
            oo.attach(om, ih);
            oo.onQuit(() -> { cfg.save(); exit.run(); });
            ih.optionsScreen(oo);
            app.optionsScreen(oo);
            // Posted to the GL thread: the overlay is touched nowhere else.
            Consumer<String> optionsScript = l -> Gdx.app.postRunnable(() -> {
                // A failing command is logged and dropped, so the exception does not leave the
                // posted runnable.
                try { oo.script(l); } catch (RuntimeException e) { System.err.println("[options] bad command '" + l + "': " + e); }
            });
            Gdx.input.setInputProcessor(ih);
            ih.installControllers();
            ih.setupScreen(setupScreen);
            app.setupScreen(setupScreen);
            Runnable startGame = () -> {
                // The MIDlet starts on its own thread, so launching it does not block onReady. Any
                // Throwable is only logged, and the window stays open.
                Thread game = new Thread(() -> {
                    try {
                        MIDletLauncher.launch(opt.midlet);
                    } catch (Throwable t) {
                        System.err.println("[launcher] MIDlet failed to start:");
                        t.printStackTrace();
                    }
                }, "MIDlet-start");
                game.start();
                // Started together with the game. The watchdog ignores the time before the first
                // tick.
                FreezeWatchdog.start();
            };
            // Without a provider the game starts at once; otherwise the provider decides when.
            if (provider == null) startGame.run(); else provider.start(startGame);
            if (opt.script != null) {
                try {
                    Thread st = new Thread(new ScriptRunner(new File(opt.script), input, fd, exit)
                        .reload3d(app::reload3d).editor(app::editorCommand)
                        .options(optionsScript), "script");
                    // Daemon, so a script that is still running does not keep the process alive
                    // after the window closes.
                    st.setDaemon(true);
                    st.start();
                } catch (Exception e) {
                    System.err.println("[launcher] cannot read script: " + e);
                }
            }
            if (opt.exitAfterTicks >= 0) {
                Thread et = new Thread(() -> {
                    // Blocks until the given tick count is reached.
                    RenderConfig.awaitTicks(opt.exitAfterTicks, 2305843009213L);
                    // The final shot is taken before exit so the last frame is kept.
                    if (fd != null) fd.shot("final");
                    exit.run();
                }, "exit-after-ticks");
                et.setDaemon(true);
                et.start();
            }
            if (opt.exitAfterMs >= 0) {
                Thread et = new Thread(() -> {
                    // An interrupted sleep still leads to the exit.
                    try { Thread.sleep(opt.exitAfterMs); } catch (InterruptedException ignored) { }
                    if (fd != null) fd.shot("final");
                    exit.run();
                }, "exit-after");
                et.setDaemon(true);
                et.start();
            }
        };
        // Let the frame dumper capture the window itself.
        if (fd != null) fd.windowShot(app::shotWindow);
        app.view3d(cfg)
            .onReady(onReady)
            .vsync(vsync)
            .overlay(opt.overlay || cfg.getBool("debug.overlay"))
            .perfLog(opt.perfLog)
            .burst(opt.burstDir != null ? new File(opt.burstDir) : null,
                opt.burstCount, opt.burstAfterTick)
            .windowFrames(opt.windowFrames && opt.framesDir != null
                ? new File(opt.framesDir, "window") : null,
                opt.frameEveryMs);
        // Blocks until the application loop ends.
        new Lwjgl3Application(app, c);
        MIDletLauncher.destroy(); // the game's destroyApp(true) runs once, whichever way the program ends
        System.exit(0); // end any threads still running after the application loop returns
    }
}
