/*
 * Moves every delegate call except durationUs onto one daemon audio thread, so they run in
 * submission order. play, pause, release and setPositionUs are queued without waiting, and their
 * failures and rejections are only logged. open waits up to OPEN_TIMEOUT_MS. positionUs waits up
 * to QUERY_TIMEOUT_MS and falls back to the cached lastPosUs.
 */
package javax.microedition.media.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.media.MediaException;

// All audio work on AUDIO: open() waits bounded (OPEN_TIMEOUT_MS) but continues if busy.
final class AsyncBackend implements Backend {

    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-audio"); t.setDaemon(true); return t;
    });

    static final long OPEN_TIMEOUT_MS = 5000;

    // Deadline for a position query on the audio thread.
    static final long QUERY_TIMEOUT_MS = 200;

    private final Backend delegate;
    private volatile long lastPosUs; // last known position, for when the queue is saturated

    AsyncBackend(Backend delegate) {
        this.delegate = delegate;
    }

    /**
     * The task's own catch logs a failing call, since the caller has already returned by then. A
     * rejected submission is logged the same way instead of being thrown.
     */
    private void post(String what, Runnable r) {
        try {
            AUDIO.execute(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    System.err.println("[media] " + what + " failed: " + t);
                }
            });
        } catch (RuntimeException e) {
            System.err.println("[media] " + what + " rejected: " + e);
        }
    }

    /**
     * After a timeout the open keeps running on the audio thread, and calls queued later still run
     * after it. An interrupt returns as if opened, with the flag restored. A MediaException from
     * the delegate is rethrown as is; any other failure is wrapped in a new MediaException.
     */
    @Override
    public void open() throws MediaException {
        // Bounded wait: a busy audio queue must not block the caller indefinitely.
        Future<Object> f = AUDIO.submit(() -> {
            delegate.open();
            return null;
        });
        try {
            f.get(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            System.err.println("[media] audio backend busy, continuing without waiting for open");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof MediaException) {
                throw (MediaException) e.getCause();
            }
            throw new MediaException("open failed: " + e.getCause());
        }
    }

    @Override
    public void play(int loops, Runnable onEnd) {
        post("play", () -> delegate.play(loops, onEnd));
    }

    @Override
    public void pause() {
        post("pause", delegate::pause);
    }

    @Override
    public void release() {
        post("release", delegate::release);
    }

    @Override
    public long durationUs() {
        return delegate.durationUs(); // immutable, no queue round-trip needed
    }

    @Override
    public long positionUs() {
        try {
            long p = AUDIO.submit(delegate::positionUs).get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            lastPosUs = p;
            return p;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // timed out or failed: fall back to the last known position
        }
        return lastPosUs;
    }

    @Override
    public void setPositionUs(long us) {
        // Updated before queueing, so a position query that times out returns the new target
        // rather than the old position.
        lastPosUs = us;
        post("setPosition", () -> delegate.setPositionUs(us));
    }
}
