package javax.microedition.media.impl;

import javax.microedition.media.MediaException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;

/** SMF playback via a JVM {@link Sequencer} driving a shared {@link Synthesizer}. */
final class MidiBackend implements Backend {

  /**
   * Shared by every MIDI player and opened at most once.
   */
  private static Synthesizer synth;
  private static boolean synthFailed;

  /**
   * A failed open is remembered, so later calls fail at once without retrying the system
   * synthesizer.
   */
  private static synchronized Synthesizer synth() throws MediaException {
    if (synth == null) {
      if (synthFailed) {
        throw new MediaException("No MIDI synthesizer");
      }
      try {
        Synthesizer s = MidiSystem.getSynthesizer();
        s.open();
        synth = s;
      } catch (Throwable t) {
        synthFailed = true;
        throw new MediaException("Cannot open MIDI synthesizer: " + t);
      }
    }
    return synth;
  }

  /** Apply {@link MasterVolume} to the live synthesizer (master SysEx). */
  static void applyMasterVolume() {
    Synthesizer s;
    // Read under the lock but send outside it, so a slow receiver never blocks synth().
    synchronized (MidiBackend.class) {
      s = synth;
    }
    if (s == null) {
      // synth() opens the synth and open() then calls this, so the level still takes effect.
      return; // applied to the synth on first open
    }
    try (Receiver r = s.getReceiver()) {
      // 14-bit level sent low 7 bits first, e.g. 0.5 gives 8192, sent as 0x00 then 0x40; 1.0 gives
      // 0x7F 0x7F.
      int v = Math.round(MasterVolume.get() * 16383f);
      byte[] d = { (byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01,
          (byte) (v & 0x7F), (byte) ((v >> 7) & 0x7F), (byte) 0xF7 };
      r.send(new SysexMessage(d, d.length), -1);
    } catch (Exception ignored) {
      // best effort
    }
  }

  private final Sequence sequence;
  private Sequencer sequencer;
  private Receiver receiver;
  private long pausedUs;
  private int run;           // generation token guarding the end-watcher

  MidiBackend(Sequence sequence) {
    this.sequence = sequence;
  }

  @Override
  public synchronized void open() throws MediaException {
    if (sequencer != null) {
      return;
    }
    Sequencer sq = null;
    try {
      Synthesizer s = synth();
      applyMasterVolume(); // honour the current master volume
      sq = MidiSystem.getSequencer(false); // not wired to the default device
      sq.open();
      sq.setSequence(sequence);
      // Route to the shared synthesizer.
      receiver = s.getReceiver();
      sq.getTransmitter().setReceiver(receiver);
      // Picks up a position set by setPositionUs() before open.
      sq.setMicrosecondPosition(pausedUs);
      sequencer = sq;
    } catch (Throwable t) {
      // Only this player's sequencer and receiver are closed; the shared synthesizer stays open.
      if (sq != null && sq.isOpen()) {
        sq.close();
      }
      if (receiver != null) {
        receiver.close();
        receiver = null;
      }
      throw new MediaException("Cannot open MIDI sequencer: " + t);
    }
  }

  @Override
  public synchronized void play(int loops, Runnable onEnd) {
    // Each play takes a new generation; pause, release or a later play bump run so older watchers
    // exit without calling onEnd.
    int id = ++run;
    Sequencer sq = sequencer;
    sq.setLoopStartPoint(0);
    sq.setLoopEndPoint(-1);
    // loops counts total plays, while the Sequencer counts repeats after the first, so loops 3
    // becomes 2.
    sq.setLoopCount(loops < 0 ? Sequencer.LOOP_CONTINUOUSLY : loops - 1);
    sq.setMicrosecondPosition(pausedUs);
    sq.start();

    // End watcher: poll until the sequencer stops. Watches the captured
    // instance so an open()/release() swap doesn't strand it.
    Thread t = new Thread(() -> {
      try {
        Thread.sleep(50);
        while (true) {
          synchronized (MidiBackend.this) {
            if (id != run || sequencer != sq) {
              return; // stopped/released
            }
            if (!sq.isRunning()) {
              // Consuming the generation keeps a later pause or release from being seen as this
              // end; clearing pausedUs makes the next play start from the top.
              run++; // consume this generation
              pausedUs = 0;
                silence();
              break;
            }
          }
          Thread.sleep(20);
        }
        // Called outside the monitor so the callback cannot hold up other callers of this backend.
        onEnd.run();
      } catch (InterruptedException ignored) {
        // shutting down
      }
    }, "media-midi-end");
    // Never keeps the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  /** Kill stuck notes: CC64 sustain off, CC123 all-notes-off, CC120 all-sound-off per channel. */
  private void silence() {
    if (receiver == null) {
      return;
    }
    try {
      for (int ch = 0; ch < 16; ch++) {
        receiver.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 64, 0), -1);
        receiver.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 123, 0), -1);
        receiver.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 120, 0), -1);
      }
    } catch (Exception ignored) {
      // best effort
    }
  }

  @Override
  public synchronized void pause() {
    // Bumped first so the watcher sees the stop as a pause, not as the end of playback.
    run++; // suppress stopped-by-itself detection
    if (sequencer != null) {
      // Captured before stop so the next play resumes here.
      pausedUs = sequencer.getMicrosecondPosition();
      sequencer.stop();
      silence();
    }
  }

  @Override
  public synchronized void release() {
    run++;
    pausedUs = 0;
    if (sequencer != null) {
      sequencer.stop();
        silence();
      sequencer.close();
      sequencer = null;
    }
    if (receiver != null) {
      receiver.close();
      receiver = null;
    }
  }

  @Override
  public long durationUs() {
    return sequence.getMicrosecondLength();
  }

  @Override
  public synchronized long positionUs() {
    // While stopped, reports pausedUs, which also reflects setPositionUs().
    return sequencer != null && sequencer.isRunning()
        ? sequencer.getMicrosecondPosition() : pausedUs;
  }

  @Override
  public synchronized void setPositionUs(long us) {
    // Recorded for the next open() or play(), which both seek to it; an open sequencer moves now,
    // so a later pause() does not overwrite the new position with the old one.
    pausedUs = us;
    if (sequencer != null) {
      sequencer.setMicrosecondPosition(us);
    }
  }
}
