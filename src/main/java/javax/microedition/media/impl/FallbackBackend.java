/*
 * Tries the primary backend on open; if that throws anything, later calls go to a silent backend
 * built with the same duration.
 */
package javax.microedition.media.impl;

// Switches to a silent backend when the primary backend cannot be opened.
final class FallbackBackend implements Backend {

    private final Backend primary;
    private final Backend silent;
    private volatile Backend active;

    FallbackBackend(Backend primary, long durationUs) {
        this.primary = primary;
        this.silent = new SilentBackend(durationUs);
        this.active = primary;
    }

    @Override
    public void open() {
        try {
            primary.open();
            // A later successful open switches back to the primary.
            active = primary;
        } catch (Throwable t) {
            System.err.println("[media] audio device unavailable, playing silently: " + t);
            active = silent;
        }
    }

    @Override
    public void play(int loops, Runnable onEnd) {
        active.play(loops, onEnd);
    }

    @Override
    public void pause() {
        active.pause();
    }

    @Override
    public void release() {
        // Both are released, since the active one may have changed between opens.
        primary.release();
        silent.release();
    }

    @Override
    public long durationUs() {
        return active.durationUs();
    }

    @Override
    public long positionUs() {
        return active.positionUs();
    }

    @Override
    public void setPositionUs(long us) {
        active.setPositionUs(us);
    }
}
