/*
 * Sorts aged items by age in ascending order, using one shared comparator that delegates to
 * Ticks.compareTo.
 */
package com.fenbetia;

import java.util.Comparator;

public interface AgedItem
{
    Comparator<AgedItem> COMPARATOR = new Comparator<AgedItem>()
    {
        public int compare(final AgedItem i1,
                           final AgedItem i2)
        {
            return i1.getAge().compareTo(i2.getAge());
        }
    };

    Ticks getAge();
}
