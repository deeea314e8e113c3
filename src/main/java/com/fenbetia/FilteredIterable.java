package com.fenbetia;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazily-filtered iterable. This iterable is backed by another iterable. If the
 * underlying iterable is changed, this iterable will iterate over the new
 * values. However, changing the values in the underlying set can cause
 * this to behave unpredictably. If values pass the predicate check before the
 * change and fail it after, they may show up in the filtered list. If values
 * fail the predicate check before the change and pass it after, subsequent
 * calls to iterator().hasNext() and iterator().next() might incorrectly return
 * false.
 * <p>
 * This doesn't implement the Collection interface because most of its semantics
 * are poorly defined.
 * 
 * @param <T> filtered type
 */
class FilteredIterable<T> implements Iterable<T> {
  private final Iterable<T> backingIterable;

  private final Predicate<? super T> pred;

  /**
   * Creates a filtered iterable from the given predicate and iterable. The
   * iterable contains all elements from the backing iterable that satisfy the
   * predicate.
   * 
   * @param backingCollection backing iterable
   * @param p predicate to filter elements with
   */
  FilteredIterable(Iterable<T> backingCollection, Predicate<? super T> p) {
    this.backingIterable = backingCollection;
    this.pred = p;
  }

  public Iterator<T> iterator() {
    // Each iterator starts a fresh pass over the backing iterable.
    return new FilteringIterator(backingIterable.iterator(), pred);
  }

  protected final class FilteringIterator implements Iterator<T> {
    private final Iterator<T> backingIterator;

    private final Predicate<? super T> pred;

    /**
     * A separate flag is needed because a matching element may itself be null.
     */
    private boolean nextElementLoaded;

    private T nextElement;

    /**
     * Creates the filtering iterator.
     * 
     * @param backingIterator backing iterator
     * @param p predicate to filter with
     */
    public FilteringIterator(Iterator<T> backingIterator, Predicate<? super T> p) {
      this.backingIterator = backingIterator;
      this.pred = p;
      this.nextElementLoaded = false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {
      // Consumes backing elements up to the next match. Once one is loaded, repeated calls do not
      // advance further.
      while (!nextElementLoaded && backingIterator.hasNext()) {
        T e = backingIterator.next();
        if (pred.eval(e)) {
          nextElement = e;
          nextElementLoaded = true;
          break;
        }
      }
      return nextElementLoaded;
    }

    /**
     * {@inheritDoc}
     */
    public T next() {
      if (!hasNext()) throw new NoSuchElementException();
      T ret = nextElement;
      // Cleared so the iterator does not keep a reference to the returned element.
      nextElement = null;
      nextElementLoaded = false;
      return ret;
    }

    /**
     * {@inheritDoc}
     */
    public void remove() {
      // The backing iterator may already be past the returned element, so removal cannot be
      // delegated.
      throw new UnsupportedOperationException();
    }

  }

}
