package com.fenbetia;

/**
 * Represents an object that can evaluate whether or not a given object of a
 * given type passes a pre-determined condition.
 * 
 * @param <T> the type that this is evaluated for
 */
public interface Predicate<T> {

  /**
   * Tests whether or not the object p passes a certain condition
   * 
   * @param p the object to be tested
   * @return the result of the test (true if test passed, false otherwise)
   */
  public boolean eval(T p);

}
