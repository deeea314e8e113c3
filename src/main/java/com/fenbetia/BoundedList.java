package com.fenbetia;

import java.util.AbstractList;
import java.util.LinkedList;

/**
 * A list of at most a fixed number of items, newest first: add() puts an item at index 0 and
 * drops the oldest once the capacity is passed.
 */
public class BoundedList<T> extends AbstractList<T>
{
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    public BoundedList(final int capacity)
    {
        this.capacity = capacity;
    }

    @Override
    public boolean add(final T item)
    {
        items.addFirst(item);

        while (items.size() > capacity)
            items.removeLast();

        return true;
    }

    @Override
    public T get(final int index)
    {
        return items.get(index);
    }

    @Override
    public int size()
    {
        return items.size();
    }
}
