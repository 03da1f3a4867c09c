package tech.galdelin.sdk.analytics;

import java.util.Random;

/**
 * Retry delays for {@link Sender}: the base doubles from one second up to a five-minute cap, and
 * each delay is drawn at random between half the base and the base.
 */
final class Backoff {

  private static final long START_MILLIS = 1_000L;
  private static final long MAX_MILLIS = 5 * 60_000L;

  private final Random random;
  private long current = START_MILLIS;

  Backoff(Random random) {
    this.random = random;
  }

  /** Returns the next retry delay and doubles the base, up to the cap. */
  long nextDelayMillis() {
    long base = current;
    // The doubling runs before the delay is drawn, and the cap stops it from growing past five
    // minutes. The bases run 1s, 2s, 4s … 256s, then 300s.
    current = Math.min(base * 2L, MAX_MILLIS);
    long half = base / 2L;
    // The delay lies between half the base and the base, inclusive. For a base of 1000: 500 +
    // floor(nextDouble × 501), which gives 500 to 1000 ms.
    return half + (long) (random.nextDouble() * (base - half + 1L));
  }

  /** Returns the base to one second. */
  void reset() {
    current = START_MILLIS;
  }
}
