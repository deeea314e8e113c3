package com.fenbetia;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Helpers for turning arrays into lists.
 */
public final class Lists {

    public static <T> ArrayList<T> toList(final Class<T> itemClass, final Object array) {
        // Throws IllegalStateException unless assertions are enabled.
        Assertions.assertMustBeEnabled();

        assert array.getClass().isArray();

        final ArrayList<T> list = new ArrayList<T>(Array.getLength(array));
        for (int i = 0; i < Array.getLength(array); ++i) {
            // Primitive arrays come back boxed, so itemClass must be the wrapper type: int[] needs
            // Integer.class, and a mismatch throws ClassCastException.
            list.add(itemClass.cast(Array.get(array, i)));
        }
        return list;
    }
    
    /**
     * Create an arraylist with the elements that are in the object array.
     * @param items elements to copy
     * @return A newly created arraylist.
     */
    public static <T> ArrayList<T> toList(final T... items) {
        // Same assertion requirement as the overload above.
        Assertions.assertMustBeEnabled();

        assert items.getClass().isArray();

        final ArrayList<T> list = new ArrayList<T>(Array.getLength(items));
        for (final T t : items) {
            list.add(t);
        }
        return list;
    }
}
