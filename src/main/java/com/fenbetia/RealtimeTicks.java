package com.fenbetia;

import android.os.SystemClock;

/**
 * Ticks implementation based on {@code SystemClock.elapsedRealtime()}, the
 * milliseconds since boot. The absolute time can never be reconstructed from
 * a given value, so an instance of this class can be considered stateless,
 * save for the start timestamp.
 */
public final class RealtimeTicks extends Ticks {

  /**
   * {@inheritDoc}
   */
  @Override
  public long getTicks() {
    // Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
    return SystemClock.elapsedRealtime();
  }

}
