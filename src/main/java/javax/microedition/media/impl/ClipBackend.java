/*
 * Plays WAV bytes through a javax.sound Clip that open() creates and release() closes; the bytes
 * are kept so the clip can be reopened. pausedUs carries the position across pause, seek and
 * reopen. Clip STOP events arrive on another thread after a pause, a release or the end of
 * playback. naturalStop filters out the ones this class caused and runs onEnd once for a real end.
 * Open clips register with MasterVolume to receive gain updates.
 */
package javax.microedition.media.impl;

import java.io.ByteArrayInputStream;

import javax.microedition.media.MediaException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

// javax.sound.sampled.Clip player: frame-accurate pause/resume, seek, and natural stop.
final class ClipBackend implements Backend {

    private final byte[] wav;
    private final long durationUs;

    private Clip clip;
    private long pausedUs;
    // STOP events of pauses made here that have not arrived yet; naturalStop skips that many.
    private int pendingStops;
    private Runnable onEnd;

    ClipBackend(byte[] wav) throws MediaException {
        this.wav = wav;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat f = in.getFormat();
            // Frames divided by frame rate, in microseconds: 88,200 frames at 44,100 frames per
            // second gives 2,000,000.
            durationUs = (long)((in.getFrameLength() * 1e6) / f.getFrameRate());
        } catch (Exception e) {
            throw new MediaException("Bad WAV data: " + e);
        }
    }

    @Override
    public synchronized void open() throws MediaException {
        // An already open clip is kept, so repeated opens do nothing.
        if (clip != null) return;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat f = in.getFormat();
            Clip c = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, f));
            c.open(in); // reopening re-reads the retained WAV bytes
            c.addLineListener(e -> {
                // The listener is bound to this clip, so naturalStop can drop events from a clip
                // that has since been released.
                if (e.getType() == LineEvent.Type.STOP) ClipBackend.this.naturalStop(c);
            });
            clip = c;
            pendingStops = 0;
            MasterVolume.register(this);
            applyVolume();
            // Resumes at the stored position: 0 after release, or the target of a seek made while
            // closed.
            c.setMicrosecondPosition(pausedUs);
        } catch (Exception e) {
            throw new MediaException("Cannot open audio clip: " + e);
        }
    }

    // Sets the clip's master gain from MasterVolume, clamped to the control's range.
    synchronized void applyVolume() {
        Clip c = clip;
        if (c == null) return;
        try {
            if (c.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl g = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
                g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), MasterVolume.decibels())));
            }
        } catch (RuntimeException ignored) {
            // the gain control may reject the value; volume stays as it is
        }
    }

    /**
     * Runs on the audio line's event thread. onEnd is cleared and the position rewound under the
     * lock, but the callback runs outside it, so it can take other locks without holding this one.
     */
    private void naturalStop(Clip c) {
        Runnable r;
        synchronized (this) {
            // ignore stops we caused (pause/replace) -- only a natural end reports END_OF_MEDIA
            if (c != clip) return;
            if (pendingStops > 0) {
                pendingStops--;
                return;
            }
            if (onEnd == null) return;
            r = onEnd;
            onEnd = null;
            pausedUs = 0;
            c.setFramePosition(0);
        }
        r.run();
    }

    @Override
    public synchronized void play(int loops, Runnable end) {
        onEnd = end;
        clip.setMicrosecondPosition(pausedUs);
        // Expects open() to have set clip. Clip.loop counts repeats after the first play, so loops
        // = 3 becomes loop(2); a negative count loops continuously.
        if (loops == 1) {
            clip.start();
        } else {
            clip.loop(loops < 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
        }
    }

    @Override
    public synchronized void pause() {
        onEnd = null;
        if (clip != null) {
            pausedUs = clip.getMicrosecondPosition();
            // Only an active clip sends a STOP event when stopped, so only then is one marked to
            // be skipped.
            if (clip.isActive()) pendingStops++;
            clip.stop();
        }
    }

    @Override
    public synchronized void release() {
        onEnd = null;
        pausedUs = 0;
        if (clip != null) {
            Clip c = clip;
            // Cleared before stop, so the STOP event this produces fails the c != clip check and
            // does not report an end.
            clip = null;
            c.stop();
            c.close();
        }
    }

    @Override
    public long durationUs() {
        return durationUs;
    }

    @Override
    public synchronized long positionUs() {
        // While running, the clip's own position is live; otherwise the stored position is
        // returned.
        return clip != null && clip.isRunning() ? clip.getMicrosecondPosition() : pausedUs;
    }

    @Override
    public synchronized void setPositionUs(long us) {
        pausedUs = us;
        // The clip moves to the new position now, whether running or not.
        if (clip != null) clip.setMicrosecondPosition(us);
    }
}
