/*
 * Keeps a playback clock without making sound: play() notes a start time and schedules onEnd on
 * Events.TIMER for the remaining loop time, pause() folds the elapsed time into baseUs, and
 * positionUs() adds the two.
 */
package javax.microedition.media.impl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Plays nothing, but keeps faithful playback clock state. */
final class SilentBackend implements Backend {

  private final long durationUs;
  private long baseUs;
  private long startNanos;
  private boolean running;
  private ScheduledFuture<?> task;

  SilentBackend(long durationUs) {
    // A negative duration is clamped to zero, which makes positionUs() always return 0.
    this.durationUs = Math.max(durationUs, 0);
  }

  @Override
  public void open() {}

  @Override
  public synchronized void play(int loops, Runnable onEnd) {
    cancel();
    running = true;
    startNanos = System.nanoTime();
    if (loops < 0) {
      return; // looping forever: no end event
    }
    // For example, a 1,000,000 µs clip with loops 2 and 300,000 µs already played gives 1,700,000
    // µs; a negative result, as with loops 0, fires onEnd at once.
    long remaining = durationUs * loops - baseUs;
    task = Events.TIMER.schedule(onEnd, Math.max(remaining, 0), TimeUnit.MICROSECONDS);
  }

  private void cancel() {
    if (task != null) {
      task.cancel(false);
      task = null;
    }
  }

  @Override
  public synchronized void pause() {
    // The elapsed time is added unwrapped, so play() still counts the loops already played.
    if (running) {
      baseUs += (System.nanoTime() - startNanos) / 1000;
    }
    running = false;
    cancel();
  }

  @Override
  public synchronized void release() {
    running = false;
    cancel();
    baseUs = 0;
  }

  @Override
  public long durationUs() {
    return durationUs;
  }

  @Override
  public synchronized long positionUs() {
    long p = baseUs;
    if (running) {
      p += (System.nanoTime() - startNanos) / 1000;
    }
    // Wraps the unwrapped total into 0..durationUs, so the position starts over on each loop.
    return durationUs > 0 ? p % (durationUs + 1) : 0;
  }

  @Override
  public synchronized void setPositionUs(long us) {
    baseUs = us;
    startNanos = System.nanoTime();
  }
}
