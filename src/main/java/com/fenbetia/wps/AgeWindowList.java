package com.fenbetia.wps;

import com.fenbetia.AgedItem;
import com.fenbetia.ListUtils;
import com.fenbetia.Ticks;
import com.fenbetia.Predicate;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Entries run newest first because addFirst puts each new one at the front, so trim only needs to
 * drop entries from the back.
 */
class AgeWindowList<T extends AgedItem> implements Iterable<T> {
	private final long maxAge;
	private final LinkedList<T> entries;
	
	AgeWindowList(long maxAge) {
		this.maxAge = maxAge;
		entries = new LinkedList<T>();
	}
	
	// Returns the head entry if and only if it is within the given age window
	T getFresh(Ticks currentTime, long ageWindow) {
		T tail = head();
		return (tail==null || currentTime.getDelta(tail.getAge())>ageWindow) ? null : tail;
	}
	
	void clear() {
		entries.clear();
	}
	
	// Inserts a new element, which is asserted to be newer than the current
	// newest element.
	void addFirst(T entry) {
		entries.addFirst(entry);
		assert ListUtils.isSorted(entries, AgedItem.COMPARATOR);
	}
	
	// Trims elements that are older than the maxAge setting
	void trim(Ticks currentTime) {
		// Stops at the first entry within maxAge, since everything in front of it is newer. An
		// entry whose delta equals maxAge is kept.
		while (!entries.isEmpty() && currentTime.getDelta(entries.getLast().getAge())>maxAge)
			entries.removeLast();
	}
	
	T head() {
		return !entries.isEmpty() ? entries.getFirst() : null;
	}
	
	Iterable<T> iterateWithin(final Ticks currentTime, final long ageWindows) {
		return ListUtils.iterateIf(entries, new Predicate<T>() {
			public boolean eval(T entry) {
				// Inclusive bound, matching getFresh: a delta equal to the window still counts.
				return currentTime.getDelta(entry.getAge())<=ageWindows;
			}
		});
	}
	
	public Iterator<T> iterator() {
		return entries.iterator();
	}
}
