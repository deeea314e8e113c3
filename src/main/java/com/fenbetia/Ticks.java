package com.fenbetia;

import java.io.Serializable;

/**
 * Utility for tracking time elapsed and time passed. The constructors are not
 * public because it is important not to create these directly, because the
 * number of ticks stored in this must be from the same base in order for the
 * returned deltas to be meaningful. Use {@link RealtimeTicks} or another
 * strategy to specify the base clock.<br>
 * <i>Objects of this class are weakly synchronized</i>. Multiple threads can
 * get ticks, operate on others, and find the delta with totally safety, but it
 * is the user's responsibility (if this is being used for time-keeping) to
 * manage synchronization.<br>
 */
public abstract class Ticks implements Comparable<Ticks>, Serializable {
  private static final long serialVersionUID = 115056162806105970L;

  private long startTime;

  /**
   * Creates a Ticks, storing the start time to be the time at which it is
   * called.
   */
  protected Ticks() {
    // Runs before subclass fields are initialized, so getTicks() must not depend on subclass
    // state.
    startTime = getTicks();
  }

  /**
   * Creates a Ticks object with a Ticks value the given number of ticks older
   * than the value returned by getTicks().
   */
  public static final Ticks getInstance(long age) {
    Ticks t = getInstance();
    // Backdates the start. With age 500, getElapsed() is already at least 500 right away.
    t.startTime -= age;
    return t;
  }

  /**
   * Creates a Ticks object with a Ticks value that is now.
   */
  public static final Ticks getInstance() {
    return new RealtimeTicks();
  }

  /**
   * {@inheritDoc} Ordering is inverted (later -> lower)
   */
  public int compareTo(Ticks t) {
    // Inverted on purpose: a later start compares lower, so an ascending sort lists the newest
    // first.
    return startTime > t.startTime ? -1 : startTime < t.startTime ? 1 : 0;
  }

  /**
   * Tells whether two Ticks instances refer to the same number of system ticks.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    try {
      // Compares only the stored tick count, so instances of different Ticks subclasses can be
      // equal.
      return startTime == ((Ticks) o).startTime;
    }
    catch (ClassCastException e) {
      return false;
    }
  }

  /**
   * Gets the difference between the number of system ticks represented in this
   * and other. The result is positive if this is later than other.
   *
   * @param other the other Ticks object to compare
   * @return the difference in system ticks between the Ticks objects
   */
  public long getDelta(Ticks other) {
    // Positive when this started later. Example: this at 1500 and other at 1000 gives 500.
    return this.startTime - other.startTime;
  }

  /**
   * Gets the difference between the number of system ticks represented in this,
   * and the current system ticks.
   *
   * @return the difference between the current ticks and the ticks represented
   *         by this object
   */
  public long getElapsed() {
    return getTicks() - startTime;
  }

  /**
   * Gets an int representation for this object. This is simply the underlying
   * time recorded by this cast to an int.
   */
  @Override
  public int hashCode() {
    // Keeps only the low 32 bits. Equal tick counts still give equal hashes, as equals requires.
    return (int) startTime;
  }

  /**
   * Gets the current system ticks. Not public because all Ticks instances must
   * be computed from the same system for the returned deltas to be meaningful.
   *
   * @return a System Ticks number
   */
  protected abstract long getTicks();
}
