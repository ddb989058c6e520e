/*
 * Subclasses supply the three lifecycle callbacks, which the launcher calls. The two final methods
 * go straight to the platform: getAppProperty looks the key up in Platform.appProperties(), and
 * notifyDestroyed calls Platform.requestExit(). Being final, neither can be changed by a subclass.
 */
package javax.microedition.midlet;

import gothic3.platform.Platform;

/** Base class of a MIDP application; its lifecycle is driven by {@link MIDletLauncher}. */
public abstract class MIDlet {

    protected MIDlet() {}

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /** A value of the jar manifest (read by {@link MIDletLauncher#loadManifest}). */
    public final String getAppProperty(String key) {
        return Platform.appProperties().get(key);
    }

    /** The application has ended: the program exits. */
    public final void notifyDestroyed() {
        Platform.requestExit();
    }
}
