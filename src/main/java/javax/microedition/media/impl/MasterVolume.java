package javax.microedition.media.impl;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

// Audio master volume (0..1 linear). Open clips register here so set() retunes them too,
// not just clips opened later.
final class MasterVolume {

    private MasterVolume() {
    }

    private static volatile float level = 1f;
    /**
     * Weak keys keep registration from holding backends alive. Access is synchronized because
     * several threads use the map.
     */
    private static final Map<ClipBackend, Boolean> CLIPS =
        Collections.synchronizedMap(new WeakHashMap<>());

    static float get() {
        return level;
    }

    static void set(float v) {
        // Clamped to 0..1, so 1.5 is stored as 1.
        level = Math.max(0f, Math.min(1f, v));
        ClipBackend[] cs;
        synchronized (CLIPS) {
            // Snapshots under the map lock, then applies outside it, so no clip lock is taken
            // while the map lock is held.
            cs = CLIPS.keySet().toArray(new ClipBackend[0]);
        }
        for (ClipBackend c : cs) c.applyVolume();
        MidiBackend.applyMasterVolume();
    }

    static void register(ClipBackend c) {
        CLIPS.put(c, Boolean.TRUE);
    }

    // linear amplitude -> dB; -80 floor means "silent"
    static float decibels() {
        // For example, 0.5 gives about -6.02 dB and 0.1 gives -20 dB.
        return level <= 0.0001f ? -80f : (float)(20.0 * Math.log10(level));
    }
}
