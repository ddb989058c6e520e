/*
 * Follows java.util.Random's 48-bit linear congruential generator, with the same multiplier,
 * addend and seed scrambling, but lets callers read and replace the raw state so a random sequence
 * can be rewound.
 */
package gothic3.port;

import java.util.Random;

public final class SnapshotRandom extends Random {

  private static final long serialVersionUID = 1L;

  private static final long MULT = 0x5DEECE66DL;
  private static final long ADD = 0xBL;
  private static final long MASK = (1L << 48) - 1;

  private long state;

  public SnapshotRandom(final long seed) {
    super(0);
    setSeed(seed);
  }

  @Override
  public synchronized void setSeed(final long seed) {
    state = (seed ^ MULT) & MASK;
  }

  @Override
  protected synchronized int next(final int bits) {
    state = (state * MULT + ADD) & MASK;
    return (int) (state >>> (48 - bits));
  }

  public synchronized long state() {
    return state;
  }

  public synchronized void state(final long v) {
    // Only the low 48 bits are kept.
    state = v & MASK;
  }
}
