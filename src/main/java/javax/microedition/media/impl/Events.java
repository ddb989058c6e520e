/*
 * Holds the two daemon single-thread executors that every player shares. DISPATCH delivers
 * listener events one at a time in order, and TIMER runs scheduled tasks; daemon threads do not
 * keep the JVM running.
 */
package javax.microedition.media.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

// Event and timer executors shared by every player.
final class Events {

    static final ExecutorService DISPATCH = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-events"); t.setDaemon(true); return t;
    });

    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "media-timer"); t.setDaemon(true); return t;
    });

    private Events() {
    }
}
