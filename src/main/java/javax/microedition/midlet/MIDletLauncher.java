package javax.microedition.midlet;

import gothic3.platform.GameClassLoader;
import gothic3.platform.Platform;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Reads the manifest, sets spec system properties, and drives MIDlet lifecycle. */
public final class MIDletLauncher {

  private static MIDlet running;

  private MIDletLauncher() {}

  /** Read the jar manifest into {@link Platform#appProperties()}. */
  public static void loadManifest(Class<?> cls) {
    try {
      // Where the class was loaded from; only a jar file is read, a directory is skipped.
      URL loc = cls.getProtectionDomain().getCodeSource().getLocation();
      File f = new File(loc.toURI());
      if (f.isFile()) {
        try (JarFile jf = new JarFile(f)) {
          Manifest m = jf.getManifest();
          if (m != null) {
            Attributes a = m.getMainAttributes();
            for (Object k : a.keySet()) {
              // Copies every main attribute as a string, replacing any entry already there.
              Platform.appProperties().put(k.toString(), a.getValue(k.toString()));
            }
          }
        }
      }
    } catch (Exception e) {
      // Failure is only logged; launching goes on without the manifest values.
      Platform.log("could not read manifest: " + e);
    }
  }

  /** MIDP/CLDC spec system properties. */
  public static void setDefaultSystemProperties() {
    def("microedition.configuration", "CLDC-1.1");
    def("microedition.profiles", "MIDP-2.0");
    def("microedition.platform", "NokiaS40-PC");
    def("microedition.locale", "en-US");
    def("microedition.encoding", "ISO-8859-1");
  }

  private static void def(String k, String v) {
    // Only fills unset keys, so values given with -D take precedence.
    if (System.getProperty(k) == null) {
      System.setProperty(k, v);
    }
  }

  /** Load, instantiate and start the named MIDlet class. */
  public static MIDlet launch(String className) throws Exception {
    setDefaultSystemProperties();
    // With g3.game.classpath set, load the game's classes and resources from
    // those paths; otherwise use the built-in loader.
    ClassLoader loader = MIDletLauncher.class.getClassLoader();
    String gcp = System.getProperty("g3.game.classpath");
    if (gcp != null && !gcp.isEmpty()) {
      List<URL> urls = new ArrayList<>();
      // Entries are split on the platform path separator.
      for (String p : gcp.split(File.pathSeparator)) {
        urls.add(new File(p).toURI().toURL());
      }
      // The built-in loader is the parent, and game resources are also resolved through the new
      // loader.
      loader = new GameClassLoader(urls.toArray(new URL[0]), loader);
      Platform.setResourceLoader(loader);
    }
    // Set before loading so game code using the context loader finds its own classes.
    Thread.currentThread().setContextClassLoader(loader);
    // true runs the class's static initialisers now.
    Class<?> cls = Class.forName(className, true, loader);
    // Must come after loading, since the manifest is located through the class's code source.
    loadManifest(cls);
    Constructor<?> c = cls.getDeclaredConstructor();
    // Lets a non-public no-argument constructor be used.
    c.setAccessible(true);
    MIDlet m = (MIDlet) c.newInstance();
    // Recorded before startApp() so pause() and destroy() can reach it even if startApp() throws.
    running = m;
    m.startApp();
    return m;
  }

  /** Pause the running MIDlet, if any. */
  public static void pause() {
    if (running != null) {
      running.pauseApp();
    }
  }

  /** Destroy the running MIDlet, if any. */
  public static void destroy() {
    MIDlet m = running;
    if (m == null) {
      return;
    }
    try {
      // Unconditional, so a refusal to change state is ignored.
      m.destroyApp(true);
    } catch (MIDletStateChangeException ignored) {
      // exiting anyway
    }
  }
}
