/*
 * Implements the Player lifecycle UNREALIZED, REALIZED, PREFETCHED, STARTED and CLOSED over one
 * Backend. prefetch opens the backend, start plays it with an end callback, stop pauses it,
 * deallocate releases it, and close releases it for good. All state changes happen under the
 * player's lock. Listener events are copied and delivered later on the shared Events.DISPATCH
 * thread. The runId counter ties each play to its end callback, so only the current run can return
 * the player to PREFETCHED with END_OF_MEDIA.
 */
package javax.microedition.media.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Player state machine over a Backend; listener events are dispatched on Events.DISPATCH.
final class BasePlayer implements Player {

    private final Backend backend;
    private final String contentType;
    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    // Volatile so getState() can read it without locking.
    private volatile int state = Player.UNREALIZED;
    /**
     * 1 plays once; -1 loops forever, as stored by setLoopCount.
     */
    private int loopCount = 1;

    // Bumped on every start, stop, end, deallocate and close. The end callback captures the id
    // it was started under and does nothing if it is stale, so a stopped player does not
    // report END_OF_MEDIA.
    private int runId;

    // Opt-in visibility into who's playing and who isn't put away (-Dg3.media.debug=true).
    private static final boolean DEBUG = Boolean.getBoolean("g3.media.debug");
    private static final ConcurrentHashMap<String, Integer> PLAYING =
        new ConcurrentHashMap<>();
    /**
     * Keeps a per-content-type count of running players: +1 on start, and -1 when a started player
     * ends, stops or closes.
     */
    private void trace(String what, int delta) {
        if (!DEBUG) return;
        PLAYING.merge(contentType, delta, Integer::sum);
        System.err.println("[media] " + what + " " + contentType + " playing=" + PLAYING);
    }

    BasePlayer(Backend backend, String contentType) {
        this.backend = backend;
        this.contentType = contentType;
    }

    private void checkOpen() {
        if (state == CLOSED) throw new IllegalStateException("Player is closed");
    }

    @Override
    public synchronized void realize() throws MediaException {
        checkOpen();
        // Realizing only changes state; the backend is opened in prefetch.
        if (state == UNREALIZED) state = REALIZED;
    }

    @Override
    public synchronized void prefetch() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) realize();
        // Only a REALIZED player opens the backend; a PREFETCHED or STARTED one is left as is. If
        // open throws, the state stays REALIZED.
        if (state == REALIZED) {
            backend.open();
            state = PREFETCHED;
        }
    }

    @Override
    public void start() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state == STARTED) return;
            prefetch();

            // The callback captures this run's id; the backend may call it from another thread
            // once playback ends.
            int id = ++runId;
            state = STARTED;
            trace("start", +1);
            backend.play(loopCount, () -> ended(id));
            // The STARTED event carries the current position; with a queued backend, this query
            // can wait for the audio thread.
            fire(PlayerListener.STARTED, backend.positionUs());
        }
    }

    private void ended(int id) {
        synchronized (this) {
            // stale (user already stopped/deallocated/closed) or not actually playing -> drop
            if (id != runId || state != STARTED) return;
            // Bumping the id makes any second end callback of the same run a no-op.
            runId++;
            state = PREFETCHED;
            trace("end", -1);
            // Rewinds so the next start plays from the beginning; END_OF_MEDIA carries the
            // duration.
            backend.setPositionUs(0);
            fire(PlayerListener.END_OF_MEDIA, backend.durationUs());
        }
    }

    @Override
    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) return;
        runId++; // cancel the pending end
        backend.pause();
        state = PREFETCHED;
        trace("stop", -1);
        fire(PlayerListener.STOPPED, backend.positionUs());
    }

    @Override
    public synchronized void deallocate() {
        checkOpen();
        // Two separate checks let a started player fall through: it is stopped first, then
        // released, ending REALIZED. An UNREALIZED or REALIZED player is left unchanged.
        if (state == STARTED) {
            runId++;
            backend.pause();
            state = PREFETCHED;
            trace("stop", -1);
            fire(PlayerListener.STOPPED, backend.positionUs());
        }
        if (state == PREFETCHED) {
            backend.release();
            state = REALIZED;
        }
    }

    @Override
    public synchronized void close() {
        // Close works from any state and releases the backend even if it was never opened. It also
        // cancels a pending end; the CLOSED event carries no data.
        if (state == CLOSED) return;
        runId++;
        if (state == STARTED) trace("close", -1);
        backend.release();
        state = CLOSED;
        fire(PlayerListener.CLOSED, null);
    }

    @Override
    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) throw new IllegalStateException("Player is unrealized");
        // Clamps into 0..duration: with a 3,000,000 us duration, 5,000,000 becomes 3,000,000 and
        // -10 becomes 0. A negative duration skips the upper bound.
        if (now < 0) now = 0;
        long d = backend.durationUs();
        if (d >= 0 && now > d) now = d;
        backend.setPositionUs(now);
        return now;
    }

    @Override
    public synchronized long getMediaTime() {
        checkOpen();
        // Zero until the player is prefetched.
        if (state < PREFETCHED && state != STARTED) return 0;
        return backend.positionUs();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public synchronized long getDuration() {
        checkOpen();
        if (state == UNREALIZED) return Player.TIME_UNKNOWN;
        return backend.durationUs();
    }

    @Override
    public synchronized String getContentType() {
        checkOpen();
        if (state == UNREALIZED) throw new IllegalStateException("Player is unrealized");
        return contentType;
    }

    @Override
    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED) throw new IllegalStateException("Player is started");
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        // Any negative count is stored as -1, so -5 also means loop forever.
        loopCount = count < 0 ? -1 : count;
    }

    @Override
    public void addPlayerListener(PlayerListener l) {
        synchronized (this) {
            // The lock covers only the closed check. The copy-on-write list handles concurrent
            // changes, and addIfAbsent keeps a listener from being registered twice.
            checkOpen();
        }
        if (l == null) throw new IllegalArgumentException("listener is null");
        listeners.addIfAbsent(l);
    }

    @Override
    public void removePlayerListener(PlayerListener l) {
        synchronized (this) {
            checkOpen();
        }
        if (l == null) throw new IllegalArgumentException("listener is null");
        listeners.remove(l);
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public Control getControl(String controlType) {
        if (controlType == null) throw new IllegalArgumentException("controlType is null");
        return null;
    }

    private void fire(String event, Object data) {
        if (listeners.isEmpty()) return; // nothing listens: skip the dispatch-queue round-trip
        // The snapshot fixes the recipients at the moment the event is fired. Each listener's
        // exception is printed so the rest still run, and the single dispatch thread keeps events
        // in the order fired.
        PlayerListener[] ls = listeners.toArray(new PlayerListener[0]);
        Events.DISPATCH.execute(() -> {
            for (PlayerListener l : ls) {
                try {
                    l.playerUpdate(this, event, data);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
}
