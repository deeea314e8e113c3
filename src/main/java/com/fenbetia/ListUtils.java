package com.fenbetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of useful functions to change lists and check lists against each
 * other.
 */
public final class ListUtils {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    @Deprecated
    private ListUtils() {
        // static utility class; do not instantiate
    }

    /**
     * Diff two sorted lists.
     * 
     * @param list1 first list to compare. Must be sorted and have unique elements.
     * @param list2 second list to compare. Must be sorted and have unique elements.
     * @param callback <code>DiffCallback</code> class to which differences are reported.
     */
    public static <T extends Comparable<T>> void diffLists(
            final List<? extends T> list1, final List<? extends T> list2,
            DiffCallback callback)
    {
        // NATURAL_ORDER casts each element to Comparable, so null elements throw
        // NullPointerException.
        diffLists(list1, list2, callback, NATURAL_ORDER);
    }
    
    /**
     * Diff two sorted lists.
     * 
     * @param list1 first list to compare. Must be sorted and have unique elements.
     * @param list2 second list to compare. Must be sorted and have unique elements.
     * @param callback <code>DiffCallback</code> class to which differences are reported.
     * @param comp comparator used to order the lists
     */
    public static <T> void diffLists(
            final List<? extends T> list1, final List<? extends T> list2,
            DiffCallback callback, Comparator<T> comp)
    {
        // These checks run only with assertions enabled; isSorted and elementsAreUnique throw
        // IllegalStateException if called without them.
        assert isSorted(list1, comp);
        assert isSorted(list2, comp);
        assert elementsAreUnique(list1, comp);
        assert elementsAreUnique(list2, comp);
        
        int i1 = 0, i2 = 0;
        
        // Merge walk that advances past the smaller element. Example: [1,3,5] against [3,4]
        // reports inFirstOnly(0,0), inBoth(1,0), inSecondOnly(2,1), then inFirstOnly(2,2) from the
        // tail loop.
        while (i1 < list1.size() && i2 < list2.size()) {
            int res = comp.compare(list1.get(i1), list2.get(i2));
            if (res < 0) {
                // 1 is lower: it's entirely in list 1
                callback.inFirstOnly(i1, i2);
                ++i1;
            } else if (res > 0) {
                // 2 is lower: it's entirely in list 2
                callback.inSecondOnly(i1, i2);
                ++i2;
            } else {
                // equal
                callback.inBoth(i1, i2);
                ++i1;
                ++i2;
            }
        }
        
        // one or more of the lists is exhausted
        
        while (i1 < list1.size()) {
            // The second index is list2.size(), meaning the element sorts after all of list2.
            callback.inFirstOnly(i1, list2.size());
            ++i1;
        }
        
        while (i2 < list2.size()) {
            // Likewise list1.size() marks a position past the end of list1.
            callback.inSecondOnly(list1.size(), i2);
            ++i2;
        }
    }

    /**
     * Compute the edit distance between two unsorted lists of unique objects.
     * 
     * @param list1 first list to compare. Must have unique elements.
     * @param list2 second list to compare. Must have unique elements.
     * @return the edit distance.
     */
    public static <T extends Comparable<T>> int distance(List<? extends T> list1,
            List<? extends T> list2)
    {
        return distance(list1, list2, NATURAL_ORDER);
    }
    
    /**
     * Compute the edit distance between two unsorted lists of unique objects.
     * 
     * @param list1 first list to compare. Must have unique elements.
     * @param list2 second list to compare. Must have unique elements.
     * @param comp comparator
     * @return the edit distance.
     */    
    public static <T> int distance(List<? extends T> list1,
            List<? extends T> list2, Comparator<T> comp)
    {
        assert elementsAreUnique(list1, comp);
        assert elementsAreUnique(list2, comp);
        
        // Every element starts as an edit, and each element found in both lists cancels one from
        // each side. Example: [a,b,c] and [b,c,d] give 6 - 2*2 = 2.
        int result = list1.size() + list2.size();
        
        // Quadratic in the list sizes, but the lists need not be sorted.
        for (T t1 : list1) {
            for (T t2 : list2) {
                if (comp.compare(t1, t2) == 0) {
                    result -= 2;
                    // Stopping at the first match counts each element of list1 once; with unique
                    // elements in list2 no match is missed.
                    break;
                }
            }
        }
        
        assert list1.size() + list2.size() >= result;
        return result;
    }

    /**
     * Compute the edit distance between two sorted lists of unique objects.
     * 
     * @param list1 first list to compare. Must be sorted and have unique elements.
     * @param list2 second list to compare. Must be sorted and have unique elements.
     * @return the edit distance.
     */
    public static <T extends Comparable<T>> int distanceSorted(List<? extends T> list1,
            List<? extends T> list2)
    {
        return distanceSorted(list1, list2, NATURAL_ORDER);
    }
    
    /**
     * Compute the edit distance between two sorted lists of unique objects.
     * 
     * @param list1 first list to compare. Must be sorted and have unique elements.
     * @param list2 second list to compare. Must be sorted and have unique elements.
     * @param comp comparator
     * @return the edit distance.
     */    
    public static <T> int distanceSorted(List<? extends T> list1,
            List<? extends T> list2, Comparator<T> comp)
    {   
        // Same result as distance, but linear, because the sorted intersection is counted by one
        // merge walk.
        int result = list1.size() + list2.size() - 2 * setIntersectionSize(list1, list2, comp);
        assert result <= list1.size() + list2.size();
        return result;
    }
    
    /**
     * Return <code>true</code> if all elements of the list are unique.
     * 
     * @param list list of elements
     * @return <code>true</code> if all elements are unique; <code>false</code> otherwise
     */
    public static <T extends Comparable<? super T>> boolean elementsAreUnique(Iterable<T> list)
    {
        return elementsAreUnique(list, NATURAL_ORDER);
    }
    
    /**
     * Return <code>true</code> if all elements of the list are unique.
     * 
     * @param list list of elements
     * @param comp comparator
     * @return <code>true</code> if all elements are unique; <code>false</code> otherwise
     */
    public static <T> boolean elementsAreUnique(Iterable<T> list,
            Comparator<? super T> comp)
    {
        // Throws IllegalStateException when assertions are off, so this belongs inside assert
        // statements.
        Assertions.assertMustBeEnabled();
        
        // Sorts a copy so the caller's iterable keeps its order.
        final ArrayList<T> copy = new ArrayList<T>();
        for (T e : list) copy.add(e);
        
        Collections.sort(copy, comp);

        final Iterator<T> it = copy.iterator();
        if (it.hasNext()) {
            T prev = it.next();
            while (it.hasNext()) {
                T cur = it.next();
                // Duplicates are neighbours that comp finds equal after sorting.
                if (comp.compare(prev, cur) == 0) {
                    return false;
                }
                prev = cur;
            }
        }
        return true;
    }

    /**
     * Erase all elements from <code>container</code> that match <code>filter</code>. Note that
     * it is not fast on <code>List</code> types.
     * 
     * @param container iterable object to apply the erase operation to
     * @param filter filter to use to determine is an element should be erased
     */
    public static <T> void eraseIf(final Iterable<T> container, final Predicate<? super T> filter) {
        // The iterator must support remove, otherwise UnsupportedOperationException is thrown at
        // the first match.
        final Iterator<T> it = container.iterator();
        
        while (it.hasNext()) {
            if (filter.eval(it.next())) {
                it.remove();
            }
        }
    }
    
    /**
     * Returns <code>true</code> if the elements of the iterable are sorted in ascending order.
     * 
     * @param data Iterable to iterate over
     * @return <code>true</code> if the iterable is sorted
     */
    public static <T extends Comparable<? super T>> boolean isSorted(Iterable<T> data) {
        return isSorted(data, NATURAL_ORDER);
    }
    
    /**
     * Returns <code>true</code> if the elements of the iterable are sorted in ascending order.
     * 
     * @param data Iterable to iterate over
     * @param comp comparator
     * @return <code>true</code> if the iterable is sorted
     */
    public static <T> boolean isSorted(Iterable<T> data, Comparator<? super T> comp) {
        // Like elementsAreUnique, usable only with assertions enabled.
        Assertions.assertMustBeEnabled();
        
        final Iterator<T> it = data.iterator();
        if (it.hasNext()) {
            T prev = it.next();
            while (it.hasNext()) {
                T cur = it.next();
                // Equal neighbours count as sorted; only a strictly descending pair fails.
                if (comp.compare(prev, cur) > 0) {
                    return false;
                }
                prev = cur;
            }
        }
        return true;
    }

    /**
     * Checks if every element in lhs has a matching element in rhs using the comparator.
     * @param lhs candidate subset
     * @param rhs candidate superset
     * @param comp comparator; a result of 0 means the elements match
     * @return True if lhs is a subset of rhs.
     */
    public static <T> boolean isSubset(ArrayList<T> lhs, ArrayList<T> rhs, Comparator<? super T> comp) {
    	//if rhs is empty, then no element of lhs can be in it.
    	if (lhs.isEmpty() || !rhs.isEmpty()) {
    		// Matching does not use up rhs elements, so duplicates in lhs may all match one rhs
    		// element: [a,a] is a subset of [a,b].
    		for (T lhs_element : lhs) {
    			
    			boolean not_found = true;

    			//Not the best performing solution: but works for now.
    			for (T rhs_element : rhs) {
    				if (0 == comp.compare(rhs_element, lhs_element)) {
    					not_found = false;
    					break;
    				}
    			}

    			if (not_found) {
    				return false;
    			}
    		}
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Iterate over an iterable, but only return those elements for which the filter
     * returns true.
     * 
     * @param data iterable to iterate over
     * @param filter functor to determine which elements should be returned
     * @return iterable
     */
    public static <T> Iterable<T> iterateIf(final Iterable<T> data, final Predicate<? super T> filter) {
        return new FilteredIterable<T>(data, filter);
    }

    /**
     * Returns the maximum of the two arguments, using their natural ordering to compare
     * them.
     * 
     * @param a argument one
     * @param b argument two
     * @return T
     */
    public static <T extends Comparable<? super T>> T max(T a, T b) {
        return max(a, b, NATURAL_ORDER);
    }
    
    /**
     * Returns the maximum of the two arguments, using the Comparator to compare
     * them.
     * 
     * @param a argument one
     * @param b argument two
     * @return T
     */    
    public static <T> T max(T a, T b, Comparator<? super T> comp) {
        // On a tie the first argument is returned.
        return (comp.compare(a, b) < 0) ? b : a;
    }

    /**
     * Returns the minimum of the two arguments, using their natural ordering to compare
     * them.
     * 
     * @param a argument one
     * @param b argument two
     * @return T
     */
    public static <T extends Comparable<? super T>> T min(T a, T b) {
        return min(a, b, NATURAL_ORDER);
    }
    
    /**
     * Returns the minimum of the two arguments, using the Comparator to compare
     * them.
     * 
     * @param a argument one
     * @param b argument two
     * @return T
     */				
    public static <T> T min(T a, T b, Comparator<? super T> comp) {
        // On a tie the second argument is returned, unlike max.
        return (comp.compare(a, b) < 0) ? a : b;
    }
    
    /**
     * Remove elements from a list based on a bit vector. A <code>true</code> value
     * means retain the element, a <code>false</code> value means remove.
     * 
     * @param list list of elements
     * @param flags bit flags with one element for each element of the list indicating
     *        whether the corresponding element should be retained.
     */
    public static <T> void keepIf(List<T> list, boolean[] flags) {
        // flags needs an entry for every list element, else ArrayIndexOutOfBoundsException; extra
        // entries are ignored. Example: [a,b,c] with {true,false,true} leaves [a,c].
        final Iterator<T> it = list.iterator();
        
        int i = 0;
        while (it.hasNext()) {
            it.next();
            if (!flags[i]) {
                it.remove();
            }
            ++i;
        }
    }

    /**
     * Get the size of the intersection of two sorted lists of unique objects.
     * 
     * @param list1 first list to compare. Must be sorted and have unique elements.
     * @param list2 second list to compare. Must be sorted and have unique elements.
     * @return the number of elements found in both lists.
     */
    public static <T> int setIntersectionSize(final List<? extends T> list1,
            final List<? extends T> list2, Comparator<T> comp)
    {        
        // Only inBoth affects the count; the other callbacks do nothing.
        class Counter implements DiffCallback {
            public int count = 0;
            
            public void inBoth(int i1, int i2) {
                ++count;
            }

            public void inFirstOnly(int i1, int i2) {
            }

            public void inSecondOnly(int i1, int i2) {
            }
        };
        
        Counter c = new Counter();
        
        // diffLists asserts that both lists are sorted and unique under comp.
        diffLists(list1, list2, c, comp);
        
        assert c.count <= Math.min(list1.size(), list2.size());
        return c.count;
    }

    /**
     * Remove elements repeated elements from a sorted list of objects using the
     * Comparable interface
     */
    public static <T extends Comparable<? super T>> void unique(final Iterable<T> list) {
        unique(list, NATURAL_ORDER);
    }

    /**
     * Remove elements repeated elements from a sorted list of objects using the
     * supplied comparator
     */
    public static <T> void unique(final Iterable<T> list,
            final Comparator<? super T> comp)
    {
        // Neighbours equal under comp are removed, keeping the first of each run; the iterator
        // must support remove.
        assert isSorted(list, comp);

        Iterator<T> it = list.iterator();
        if (it.hasNext()) {
            T prev = it.next();
            while (it.hasNext()) {
                T cur = it.next();
                if (comp.compare(prev, cur) == 0) {
                    it.remove();
                }
                // Moving prev onto a removed element is harmless because it compares equal to the
                // kept one.
                prev = cur;
            }
            assert elementsAreUnique(list, comp);
        }
    }
    
    /**
     * Callback interface for reporting differences between two lists.
     */
    public interface DiffCallback {
        /**
         * This method is called for each element in <code>list1</code> that is not in
         * <code>list2</code>.
         * 
         * @param i1 index of the element in <code>list1</code>
         * @param i2 index of the first element in <code>list2</code> greater than the given element of <code>list1</code>, or the size of <code>list2</code>.
         */
        void inFirstOnly(int i1, int i2);
        
        /**
         * This method is called for each element in <code>list2</code> that is not in
         * <code>list1</code>.
         * 
         * @param i1 index of the first element in <code>list1</code> greater than the given element of <code>list2</code>, or the size of <code>list1</code>.
         * @param i2 index of the element in <code>list2</code>
         */
        void inSecondOnly(int i1, int i2);
        
        /**
         * This method is called for each element in <code>list1</code> that is in
         * <code>list2</code>.
         * 
         * @param i1 index of the element in <code>list1</code>
         * @param i2 index of the element in <code>list2</code>
         */
        void inBoth(int i1, int i2);
    }

    /**
     * A raw cast shared by every natural-order overload; elements that are not Comparable throw
     * ClassCastException at compare time.
     */
    private static final Comparator<Object> NATURAL_ORDER = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            return ((Comparable)o1).compareTo(o2);
        }
    };
}
