package gothic3.platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Context shared between the MIDP {@code Canvas} and the game thread: screen
 * size, the frame buffer and frame pacer, application properties, the exit
 * handler, the RMS directory, the resource loader and a UI dispatch thread
 * ({@link #postUi}).
 */
public final class Platform {
    /** Default virtual screen size. */
    public static final int DEFAULT_WIDTH = 240, DEFAULT_HEIGHT = 320;

    private Platform() {}

    /** Screen dimensions the game-logic thread draws for. */
    private static volatile int width  = Integer.getInteger("g3.width",  DEFAULT_WIDTH);
    private static volatile int height = Integer.getInteger("g3.height", DEFAULT_HEIGHT);

    /** The virtual screen width the game-logic thread draws for. */
    public static int getWidth()  { return width; }
    public static int getHeight() { return height; }

    /** Switch the active resolution. */
    public static void setScreenSize(int w, int h) { width = w; height = h; }

    /** Frame handoff: producer publishes, consumer reads. */
    private static final FrameBuffer FRAMES = new FrameBuffer();

    public static FrameBuffer frames() { return FRAMES; }

    /** Render-thread/UI-thread synchroniser for follow-display frame pacing. */
    private static final FramePacer PACER = new FramePacer();

    public static FramePacer pacer() { return PACER; }

    private static final Map<String, String> APP_PROPS = new ConcurrentHashMap<>();

    /**
     * By default an exit request terminates the whole JVM with status 0.
     */
    private static volatile Runnable exitHandler = () -> System.exit(0);

    private static volatile File rmsDir;

    private static final LinkedBlockingQueue<Runnable> UI_QUEUE = new LinkedBlockingQueue<>();
    private static Thread uiThread;

    // Class loader used to look up game resources.
    private static volatile ClassLoader resourceLoader = Platform.class.getClassLoader();

    public static ClassLoader resourceLoader() { return resourceLoader; }
    public static void setResourceLoader(ClassLoader cl) { resourceLoader = cl; }

    /** Read the resource in full and return it as a byte[]-backed stream, or null if missing or unreadable. */
    public static InputStream openResource(String name) {
        // The leading slash is stripped because ClassLoader lookups take names without one, unlike
        // Class.getResourceAsStream.
        String n = name.startsWith("/") ? name.substring(1) : name;
        try (InputStream in = resourceLoader.getResourceAsStream(n)) {
            // The stream is read in full and closed here, so the caller gets a stream that holds
            // no underlying resource.
            return in == null ? null : new ByteArrayInputStream(in.readAllBytes());
        } catch (IOException e) { Platform.log("cannot read resource " + name + ": " + e); return null; }
    }

    /** Force headless AWT unless the property was already set. */
    static {
        // This only takes effect if it runs before AWT initialises. An explicit setting, true or
        // false, is kept.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    /** Application properties (MIDlet app-property lookup). */
    public static Map<String,String> appProperties() { return APP_PROPS; }

    public static void setExitHandler(Runnable r) { exitHandler = r; }
    public static void requestExit() { log("MIDlet requested exit"); exitHandler.run(); }

    /**
     * Precedence: setRmsDir, then g3.rms.dir, then XDG_DATA_HOME (if non-empty), then
     * ~/.local/share. The result is cached after the first call.
     */
    public static File rmsDir() {
        File d = rmsDir;
        if (d == null) {
            String p = System.getProperty("g3.rms.dir");
            if (p != null) { d = new File(p); }
            else {
                String xdg = System.getenv("XDG_DATA_HOME");
                File base = (xdg != null && !xdg.isEmpty()) ? new File(xdg)
                        : new File(System.getProperty("user.home"), ".local/share");
                d = new File(base, "gothic3-pc/rms");
            }
            rmsDir = d;
        }
        return d;
    }
    public static void setRmsDir(File d) { rmsDir = d; }

    // --- UI dispatch ---

    public static synchronized void postUi(Runnable r) {
        // The method is synchronized so at most one UI thread is created, lazily, on the first
        // post. Tasks run one at a time in posting order.
        if (uiThread == null) {
            uiThread = new Thread(() -> {
                // A throwing task is printed and the loop continues; only an interrupt ends the
                // thread.
                while (true) try { UI_QUEUE.take().run(); }
                catch (InterruptedException e) { return; }
                catch (Throwable t) { t.printStackTrace(); }
            }, "MIDP-UI");
            // As a daemon thread it does not keep the JVM alive.
            uiThread.setDaemon(true);
            uiThread.start();
        }
        UI_QUEUE.add(r);
    }

    /**
     * This returns false before the first postUi, because uiThread is still null.
     */
    public static boolean onUiThread() { return Thread.currentThread() == uiThread; }

    // --- logging ---

    public static void log(String s) { System.err.println("[midp] " + s); }
}
