package com.fenbetia;

/**
 * This class is really just a wrapper for the {@link Pair} class. However,
 * {@link Pair} itself doesn't define {@link Comparable} because of limitations
 * in the type system. ComparablePair takes type arguments that extend Comparable
 * so that it can be made to be a Comparable type.
 *
 * @param <T> first element type
 * @param <U> second element type
 */
public class ComparablePair<T extends Comparable<? super T>, U extends Comparable<? super U>> extends Pair<T, U> implements Comparable<Pair<T, U>> {

  /**
   * Creates a ComparablePair with the given elements
   *
   * @param p first element
   * @param m second element
   */
  public ComparablePair(T p, U m) {
    super(p, m);
  }

  /**
   * Null sorts before any non-null value. The identity test also makes two nulls equal.
   */
  private static <V extends Comparable<? super V>> int compareNullable(V t, V u) {
    if (t == u) return 0;
    if (t == null) return -1;
    return u == null ? 1 : t.compareTo(u);
  }

  /**
   * Convenience method for constructing a pair from two objects. Saves the user
   * from having to explicitly specify the contained data types, so
   * <code>new ComparablePair&lt;Integer, String&gt;(1, "foo")</code> and
   * <code>new ComparablePair&lt;Integer, String&gt;(2, "bar")</code> can be
   * instead written <code>create(1, "foo")</code> and
   * <code>create(2, "bar")</code>.
   *
   * @param p1 first new pair element
   * @param p2 second new pair element
   * @return new ComparablePair of the given elements
   */
  public static <T extends Comparable<? super T>, U extends Comparable<? super U>> ComparablePair<T, U> create(T p1, U p2) {
    return new ComparablePair<T, U>(p1, p2);
  }

  /**
   * {@inheritDoc}
   */
  public int compareTo(Pair<T, U> other) {
    // Identity shortcut; the element comparisons give the same answer.
    if (this == other) return 0;
    // The first elements decide the order. The second elements only break ties, so pairs sort
    // lexicographically.
    int ret = compareNullable(this.first, other.first);
    if (ret == 0) {
      ret = compareNullable(this.second, other.second);
    }
    return ret;
  }

}
