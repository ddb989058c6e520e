package gothic3.platform;

/**
 * Synchronises the render thread with display repaints ("follow" mode).
 *
 * <p>The display side signals here when it wants a frame; the render thread
 * waits on it, so its pace tracks the display.</p>
 *
 * <p>Uses {@code synchronized/wait/notifyAll} on a private lock; the wait
 * timeout is recomputed from an absolute deadline on each loop iteration.</p>
 */
public final class FramePacer {

    private final Object lock = new Object();
    private boolean wanted;
    private boolean wake;
    /**
     * This is volatile because it is read and written without the lock.
     */
    private volatile boolean followDisplay;

    /** Whether the render thread should follow display repaints. */
    public boolean followDisplay() { return followDisplay; }
    public void setFollowDisplay(boolean b) { followDisplay = b; }

    /** A repaint is wanted -- signal the render thread. */
    public void frameWanted() {
        synchronized (lock) { wanted = true; lock.notifyAll(); }
    }

    /** Wake the render thread without signalling a wanted frame. */
    public void wake() {
        synchronized (lock) { wake = true; lock.notifyAll(); }
    }

    /**
     * Follow-mode wait. Returns true = a display frame is wanted (consumes
     * {@code wanted}); false = deadline reached or interrupted. {@code wake}
     * is consumed and returns false.
     */
    public boolean await(long deadlineNanos) {
        synchronized (lock) {
            while (true) {
                // wanted is checked before wake, so when both are set this returns true and wake
                // stays pending for the next call.
                if (wanted) { wanted = false; return true; }
                if (wake) { wake = false; return false; }
                long left = deadlineNanos - System.nanoTime();
                if (left <= 0) return false;
                try {
                    // wait takes millis plus a 0..999999 nano remainder, e.g. left=2_500_000 gives
                    // wait(2, 500000). Spurious wakeups loop back and recompute from the absolute
                    // deadline.
                    lock.wait(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /**
     * Sleep used when not in follow mode. Unlike {@code Thread.sleep} this
     * returns as soon as {@link #wake} fires.
     */
    public void sleepUntil(long deadlineNanos) {
        synchronized (lock) {
            while (true) {
                // Only wake ends this early; a pending wanted flag is left set for the next await.
                if (wake) { wake = false; return; }
                long left = deadlineNanos - System.nanoTime();
                if (left <= 0) return;
                try {
                    lock.wait(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Reset the wanted flag; leaves {@code wake} untouched. */
    public void clear() { synchronized (lock) { wanted = false; } }
}
