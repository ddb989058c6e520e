/*
 * The lifecycle states are ordered numbers, from CLOSED at 0 to STARTED at 400, and getState
 * returns one of them. realize, prefetch, start, stop and setMediaTime may throw MediaException;
 * deallocate and close declare nothing. TIME_UNKNOWN (-1) is the value for a time that cannot be
 * told.
 */
package javax.microedition.media;

/** Plays one piece of media; implemented by {@code media.impl.BasePlayer}. */
public interface Player {

    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    long TIME_UNKNOWN = -1L;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener l);

    void removePlayerListener(PlayerListener l);

    Control[] getControls();

    Control getControl(String controlType);
}
