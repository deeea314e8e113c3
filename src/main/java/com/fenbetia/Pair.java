package com.fenbetia;

/**
 * Little utility class for modeling a pair of objects of different types. As an
 * implementation detail, this is immutable. The contents of the Pair can be
 * changed, but only by creating a new Pair.
 * <p>
 * This class does not define {@link Comparable} because there's no way to force
 * the contained classes to be comparable. {@link #equals(Object)} and
 * {@link #hashCode()} are the only valid operations on Pairs.
 *
 * @param <T> type of the first element
 * @param <U> type of the second element
 */
public class Pair<T, U> {
  /** First element */
  public final T first;
  /** Second element */
  public final U second;

  /**
   * Creates a Pair with the given elements
   *
   * @param p first element
   * @param m second element
   */
  public Pair(T p, U m) {
    first = p;
    second = m;
  }

  /**
   * Convenience method for constructing a pair from two objects. Saves the user
   * from having to explicitly specify the contained data types, so
   * <code>new Pair&lt;Integer, String&gt;(1, "foo")</code> and
   * <code>new Pair&lt;Integer, String&gt;(2, "bar")</code> can be instead
   * written <code>create(1, "foo")</code> and <code>create(2, "bar")</code>.
   *
   * @param p1 first new pair element
   * @param p2 second new pair element
   * @return new Pair of the given elements
   */
  public static <T, U> Pair<T, U> create(T p1, U p2) {
    return new Pair<T, U>(p1, p2);
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;

    try {
      @SuppressWarnings("unchecked")
      Pair<T, U> other = (Pair<T, U>) o;
      return (this.first != null ? this.first.equals(other.first) : other.first == null)
          && (this.second != null ? this.second.equals(other.second) : other.second == null);
    }
    catch (ClassCastException e) {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Matches equals, with a null element counting as 0. Example: two null elements give 17 × 37 ×
    // 37 = 23273.
    int ret = 17;
    ret = ret * 37 + (this.first == null ? 0 : this.first.hashCode());
    ret = ret * 37 + (this.second == null ? 0 : this.second.hashCode());
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    return "(" + this.first + "," + this.second + ")";
  }
}
