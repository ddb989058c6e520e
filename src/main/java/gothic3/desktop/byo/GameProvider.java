package gothic3.desktop.byo;

import gothic3.buildtools.GameBuild;
import gothic3.buildtools.GamePipeline;
import gothic3.buildtools.JarCheck;
import gothic3.desktop.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

/**
 * Drives the "bring your own game" flow: resolve the user's Gothic 3 jar, check it
 * against the {@link ByoBundle} pins, build the playable game jar through the shared
 * {@link GameBuild} pipeline, then hand off.
 *
 * <p>It runs on its own thread, and {@code launch} only fires once the game jar is on
 * disk. On a bad jar it asks the UI for a new path instead of throwing. A cached build
 * short-circuits the whole thing.
 *
 * <p>Everything user-facing goes through plain volatile fields that the UI reads.
 */
public final class GameProvider
{
    public enum State { SCANNING, NEED_JAR, BUILDING, NOTICE, READY }

    /** The named stages the splash and toasts show, in pipeline order. */
    public static final String[] STAGES =
    {
        "Verifying the jar",
        "Decompiling",
        "Patching",
        "Converting audio",
        "Compiling",
    };

    /** True when the game classpath property is already set. */
    public static boolean dev()
    {
        String p = System.getProperty("g3.game.classpath");
        return p != null && !p.isEmpty();
    }

    private final Config cfg;
    private final String argJar;
    private final boolean forceRebuild;
    /**
     * Holds either a Path the user picked or the RESCAN marker. The build thread takes from it
     * only while waiting in NEED_JAR.
     */
    private final BlockingQueue<Object> commands = new LinkedBlockingQueue<>();
    private Runnable launch;

    /** volatile: written here, read by the UI thread. */
    public volatile State state = State.SCANNING;
    public volatile String error;
    public volatile String notice;
    public volatile int stage = -1;
    public volatile String detail = "";
    public volatile long stageStartMs;
    public volatile long buildStartMs;
    public volatile String jarName = "";
    private volatile Path gameJar;

    /** Where the scan looked, so the empty state is honest about it. */
    public final List<String> searched = new ArrayList<>();

    /** The most recently created provider. */
    public static volatile GameProvider current;

    public volatile Properties props = new Properties();
    private Path cacheDir;

    private static final Object RESCAN = new Object();

    public GameProvider(Config cfg, String argJar, boolean forceRebuild)
    {
        this.cfg = cfg;
        this.argJar = argJar;
        this.forceRebuild = forceRebuild;
        // Each new provider replaces the previous one as current.
        current = this;
    }

    /** @return true until the game is ready to launch. */
    public boolean active()
    {
        // Also true in NOTICE, BUILDING and NEED_JAR. Only READY ends it.
        return state != State.READY;
    }

    /**
     * Start the build thread. {@code launch} is called once, after the game jar is on
     * disk and set as the game classpath.
     */
    public void start(Runnable launch)
    {
        this.launch = launch;
        Thread t = new Thread(this::run, "game-setup");
        t.setDaemon(true);
        t.start();
    }

    /** Queues a jar the user picked. */
    public void choose(Path jar)
    {
        commands.add(jar);
    }

    /** Asks the build thread to scan again. */
    public void rescan()
    {
        commands.add(RESCAN);
    }

    private void run()
    {
        ByoBundle bundle;
        try
        {
            bundle = new ByoBundle();
            props = bundle.buildProperties();
        }
        catch (Exception e)
        {
            // The thread ends here. The error stays on the NEED_JAR screen, and queued picks are
            // never taken.
            fatal(e.getMessage());
            return;
        }

        boolean rebuild = forceRebuild;
        Path pending = argJar != null ? Paths.get(argJar) : null;
        boolean explicit = pending != null;

        while (true)
        {
            // A notice belongs to the pass it was given in; findJar gives the remembered-jar one again.
            notice = null;
            try
            {
                if (pending == null)
                {
                    state = State.SCANNING;
                    pending = findJar();
                    if (pending == null)
                    {
                        state = State.NEED_JAR;
                        Object c = commands.take();
                        // A picked jar is checked on the next pass. RESCAN leaves pending null, so
                        // the loop scans again.
                        if (c instanceof Path p) { pending = p; error = null; notice = null; }
                        else                     {              error = null; }
                        continue;
                    }
                }

                JarCheck.Result jr = JarCheck.inspect(pending, props);
                if (jr.kind != JarCheck.Kind.OK)
                {
                    error = pending + "\n" + jr.message();
                    System.err.println("[setup] " + error.replace("\n", "\n[setup] "));
                    pending = null;
                    state = State.NEED_JAR;
                    explicit = false;
                    Object c = commands.take();
                    // There is no fallback scan after a rejected jar. Only a pick or RESCAN moves
                    // the loop on.
                    if (c instanceof Path p) { pending = p; error = null; }
                    else                     {              error = null; }
                    continue;
                }
                error = null;
                jarName = pending.getFileName().toString();

                if (!build(bundle, pending, jr, rebuild))
                {
                    // the jar passed every check and still failed to build: do not spin on
                    // it forever. Treat it as one more bad jar and let the user try again.
                    pending = null;
                    // Every later attempt wipes its cache folder first, so nothing from this
                    // failed attempt can be picked up as a finished build.
                    rebuild = true;
                    state = State.NEED_JAR;
                    Object c = commands.take();
                    if (c instanceof Path p) pending = p;
                    error = null;
                    continue;
                }
                remember(pending);
                state = State.READY;

                // publish the built jar as the game classpath before launching
                System.setProperty("g3.game.classpath", gameJar.toString());
                launch.run();
                return;
            }
            catch (InterruptedException e)
            {
                return; // shutting down
            }
            catch (Throwable t)
            {
                // a thread that dies without telling anyone leaves the window stuck on a
                // preparing bar forever; print the stack and show a real error instead
                t.printStackTrace();
                error = "Unexpected error: " + t;
                pending = null;
                state = State.NEED_JAR;
            }
        }
    }

    private void fatal(String msg)
    {
        error = msg;
        System.err.println("[setup] " + msg);
        state = State.NEED_JAR;
    }

    /* ---------------------------------------------------------------- resolve */

    /**
     * A jar that checks out, or null: the remembered path first, then a scan of the
     * working folder, the launcher's folder, Downloads, Desktop and the home folder.
     */
    private Path findJar()
    {
        searched.clear();

        String remembered = cfg.get("game.jar");
        if (!remembered.isEmpty())
        {
            Path p = Paths.get(remembered);
            // The remembered jar is inspected again, because the file at that path may have been
            // replaced since it was saved.
            if (Files.isRegularFile(p) && JarCheck.inspect(p, props).kind == JarCheck.Kind.OK)
                return p;
            notice = "The remembered jar (" + remembered + ") is gone or has changed; "
                   + "searching again.";
        }

        // the folder the running jar sits in is filtered like any other
        List<Path> dirs = new ArrayList<>();
        dirs.add(Paths.get("").toAbsolutePath());
        try
        {
            File self = new File(GameProvider.class.getProtectionDomain().getCodeSource()
                                     .getLocation().toURI());
            // When run from a jar, the code source is the jar file itself, so its parent folder is
            // scanned. When run from a classes folder, that folder is scanned.
            dirs.add((self.isFile() ? self.getParentFile() : self).toPath());
        }
        catch (Exception ignored) {}
        Path home = Paths.get(System.getProperty("user.home"));
        dirs.add(home.resolve("Downloads"));
        dirs.add(home.resolve("Desktop"));
        dirs.add(home);

        List<Path> seen = new ArrayList<>();
        for (Path d : dirs)
        {
            d = d.toAbsolutePath().normalize();
            // The working folder, the launcher's folder and home can be the same place. Each
            // folder is listed only once, and only once in searched.
            if (seen.contains(d)) continue;
            seen.add(d);
            searched.add(d.toString());
            List<Path> jars = new ArrayList<>();
            try (Stream<Path> s = Files.list(d))
            {
                // Sorting makes the choice stable: the first jar in name order that passes the
                // full check wins.
                s.filter(p -> JarCheck.plausible(p, props)).sorted().forEach(jars::add);
            }
            catch (Exception ignored) { continue; } // missing/unreadable folder: not an error
            for (Path j : jars)
            {
                if (JarCheck.inspect(j, props).kind == JarCheck.Kind.OK)
                {
                    System.err.println("[setup] found " + j);
                    return j;
                }
            }
        }
        return null;
    }

    private void remember(Path jar)
    {
        String abs = jar.toAbsolutePath().toString();
        // Saves the config only when the stored path actually changes.
        if (!abs.equals(cfg.get("game.jar")))
        {
            cfg.setAlways("game.jar", abs);
            cfg.save();
        }
    }

    /* ----------------------------------------------------------------- build */

    private boolean build(ByoBundle bundle, Path jar, JarCheck.Result jr, boolean rebuild)
    {
        // The cache folder is keyed on the first 12 characters of both the jar's hash and the
        // bundle's hash. A different jar or a changed bundle therefore gets its own folder under
        // "game/", and pruneOldCaches later removes every other folder.
        cacheDir = new File(Config.dataDir(),
            "game/" + jr.sha.substring(0, 12) + "-" + bundle.hash().substring(0, 12)).toPath();
        Path out = cacheDir.resolve("game.jar");

        try
        {
            if (rebuild)
                GamePipeline.deleteTree(cacheDir);
            if (Files.isRegularFile(out))
            {
                gameJar = out;
                System.err.println("[setup] using cached game " + out);
                return true;
            }
            state = State.BUILDING;
            buildStartMs = System.currentTimeMillis();
            // stage is -1 until a build starts. A cached build never leaves -1.
            stage = 0; stageStartMs = buildStartMs;

            // Extracted bundle files go to a temporary folder that is always deleted afterwards.
            // Only game.jar and the optional no-audio marker stay in the cache.
            Path tmp = Files.createTempDirectory("g3-byo");
            try
            {
                bundle.extractTo(tmp);
                GameBuild.Result r = GameBuild.build(tmp, jar, out,
                    System.getProperty("java.class.path"),
                    GamePipeline.Audio.OPTIONAL, this::progress);
                if (!r.audioConverted)
                {
                    // intact, but silent: leave a marker and tell the user
                    Files.writeString(cacheDir.resolve("no-audio"),
                        "ffmpeg was not available when this game was built\n");
                    notice = "No sound effects: the bundled ffmpeg is missing or did not "
                           + "start. Install ffmpeg, then open F10 > Game > Rebuild game "
                           + "data. (Music is unaffected.)";
                    state = State.NOTICE;
                    // Holds the NOTICE state on screen for about 3.5 s before the caller moves to
                    // READY.
                    Thread.sleep(3500);
                }
            }
            finally
            {
                GamePipeline.deleteTree(tmp);
            }
            System.err.println("[setup] built " + out + " in "
                             + (System.currentTimeMillis() - buildStartMs) + " ms");
            pruneOldCaches();
            gameJar = out;
            return true;
        }
        catch (GamePipeline.Failure f)
        {
            error = f.getMessage();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error = "Building the game failed: " + e;
        }
        System.err.println("[setup] " + error.replace("\n", "\n[setup] "));
        // A failed build removes its cache folder. Otherwise a partly written game.jar would pass
        // the isRegularFile check above and be used as a cached build next time.
        try { GamePipeline.deleteTree(cacheDir); } catch (Exception ignored) {}
        return false;
    }

    private void pruneOldCaches()
    {
        // cacheDir's parent is the "game" root. listFiles returns null when that root cannot be
        // read.
        File[] all = cacheDir.getParent().toFile().listFiles();
        if (all == null) return;
        for (File f : all)
            if (f.isDirectory() && !f.equals(cacheDir.toFile()))
                try { GamePipeline.deleteTree(f.toPath()); } catch (Exception ignored) {}
    }

    private void progress(String st, String d)
    {
        int idx = switch (st)
        {
            case "verifying"   -> 0;
            case "decompiling" -> 1;
            case "patching"    -> 2;
            // Extraction and audio conversion share one entry in STAGES.
            case "extracting", "converting audio" -> 3;
            default -> 4;
        };
        long now = System.currentTimeMillis();
        // The stage only moves forward. If "patching" (2) is followed by a late "verifying"
        // report, the stage stays at 2 and only the detail text changes. Unknown stage names count
        // as the last stage, Compiling (4).
        if (idx > stage)
        {
            stage = idx;
            stageStartMs = now;
        }
        detail = d;
        System.err.println("[setup] +" + (now - buildStartMs) + " ms " + st + ": " + d);
    }

    /* ---------------------------------------------------------------- reset  */

    /**
     * Delete the built game so the next launch rebuilds it. Nothing is recompiled here.
     */
    public boolean invalidateCache()
    {
        try
        {
            // gameJar is null until a build succeeds or a cached jar is found. Deleting its parent
            // also removes the no-audio marker.
            if (gameJar == null) return false;
            GamePipeline.deleteTree(gameJar.getParent());
            return true;
        }
        catch (Exception e)
        {
            System.err.println("[setup] cannot delete the cache: " + e);
            return false;
        }
    }

    /** Root folder of all built game caches. */
    public static Path cacheRoot()
    {
        return new File(Config.dataDir(), "game").toPath();
    }

    /* ----------------------------------------------------------------- dialog */

    /**
     * Open the native picker and turn a pick into a jar event. Runs off the UI thread:
     * the file dialog blocks until it closes.
     */
    public void openFileDialog()
    {
        Thread t = new Thread(() ->
        {
            long t0 = System.currentTimeMillis();
            try
            {
                // start in Downloads when it exists, otherwise in the home folder
                String start = Paths.get(System.getProperty("user.home"), "Downloads")
                                    .toFile().isDirectory()
                    ? Paths.get(System.getProperty("user.home"), "Downloads").toString()
                    : System.getProperty("user.home");
                // The trailing separator makes the start value read as a folder rather than a file
                // name.
                String f = FileDialog.pickJar(start + File.separator, props.getProperty("jar.name"));
                if (f != null && !f.isEmpty())
                {
                    notice = null;
                    choose(Paths.get(f));
                }
                else if (System.currentTimeMillis() - t0 < 400)
                {
                    // an empty answer this fast means no dialog was shown rather than a cancel
                    notice = "No native file dialog could be opened (on Linux it needs "
                           + "zenity or kdialog). Drop the .jar onto this window, or start "
                           + "with --jar <path>.";
                }
            }
            catch (Throwable e)
            {
                notice = "No native file dialog available ("
                       + e.getClass().getSimpleName()
                       + "). Drop the .jar onto this window, or start with "
                       + "--jar <path>.";
            }
        }, "file-dialog");
        t.setDaemon(true);
        t.start();
    }
}
