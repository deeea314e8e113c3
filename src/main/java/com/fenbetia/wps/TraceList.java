package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.BoundedList;
import com.fenbetia.ListUtils;
import com.fenbetia.Assertions;
import com.fenbetia.HasMac;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Traces are kept sorted by head AP under HasMac.COMPARATOR. The binary search in findTrace
 * and the diff in update both depend on this order.
 */
final class TraceList implements Iterable<BoundedList<AccessPoint>> {
	final int capacity;
	ArrayList<BoundedList<AccessPoint>> traces;
	// A view of traces, exposing the head AP of each trace
	final FirstElementView<AccessPoint> view;
	
	TraceList(int capacity) {
		this.capacity = capacity;
		traces = new ArrayList<BoundedList<AccessPoint>>();
		view = new FirstElementView<AccessPoint>(traces);
	}
	
	private static boolean allSignalled(ArrayList<AccessPoint> aps) {
		Assertions.assertMustBeEnabled();
		boolean result = true;
		for (AccessPoint ap: aps) {
			if (!(result = ap.getSignalStrength()!=0))
				break;
		}
		return result;
	}
	
	// Checks that every trace holds at least one AP with a non-zero signal
	private static boolean allTracesSignalled(List<? extends List<AccessPoint>> traces) {
		Assertions.assertMustBeEnabled();
		for (List<AccessPoint> trace: traces) {
			boolean signalled = false;
			for (AccessPoint ap: trace) {
				if (ap.getSignalStrength()!=0) {
					signalled = true;
					break;
				}
			}
			if (!signalled)
				return false;
		}
		return true;
	}
	
	/** Returns the number of traces in the tracelist. */
	int size() {
		return traces.size();
	}
	
	/** Returns the trace associated with the given access point, or <tt>null</tt> if no
	  * such trace exists.
	  */
	List<AccessPoint> findTrace(AccessPoint ap) {
		// A negative index means the AP is absent. Indices in view and traces line up one to one.
		final int index = Collections.binarySearch(view, ap, HasMac.COMPARATOR);
		return index<0 ? null : traces.get(index);
	}
	
	/** Update the trace list with a new list of scanned APs. */
	void update(final ArrayList<AccessPoint> scannedAPs) {
		// Preconditions: every scanned AP has a non-zero signal and the list is sorted, so it can
		// be diffed against view.
		assert allSignalled(scannedAPs);
		assert ListUtils.isSorted(scannedAPs);
		ArrayList<BoundedList<AccessPoint>> newTraces;
		// Sized for the case where nothing matches, so every old trace and every scanned AP lands
		// in the new list.
		newTraces = new ArrayList<BoundedList<AccessPoint>>(traces.size() + scannedAPs.size());
		// Left indices refer to view and traces, right indices to scannedAPs.
		ListUtils.diffLists(view, scannedAPs, new ListUtils.DiffCallback() {
			public void inBoth(int indexLeft, int indexRight) {
				BoundedList<AccessPoint> trace = traces.get(indexLeft);
				trace.add( scannedAPs.get(indexRight) );
				newTraces.add(trace);
			}
			
			public void inFirstOnly(int indexLeft, int indexRight) {
				BoundedList<AccessPoint> trace = traces.get(indexLeft);
				// An AP missing from this scan gets a zero-signal entry with the same MAC.
				trace.add(new AccessPoint( view.get(indexLeft).getMAC(), 0, 0, null));
				// The trace survives only if some entry after index 0 still has a signal.
				// Otherwise it is dropped.
				for (int i=trace.size()-1; i>0; i--) {
					if (trace.get(i).getSignalStrength() != 0) {
						newTraces.add(trace);
						break;
					}
				}
			}
			
			public void inSecondOnly(int indexLeft, int indexRight) {
				BoundedList<AccessPoint> trace = new BoundedList<AccessPoint>(capacity);
				trace.add( scannedAPs.get(indexRight) );
				newTraces.add(trace);
			}
		}, HasMac.COMPARATOR);
		// The old list stays untouched during the diff so the callbacks can read it by old index.
		// The view must be repointed afterwards.
		traces = newTraces;
		view.setLists(traces);
		assert allTracesSignalled(traces);
		assert ListUtils.isSorted(view);
	}
	
	boolean isEmpty() {
		return traces.isEmpty();
	}
	
	public Iterator<BoundedList<AccessPoint>> iterator() {
		return traces.iterator();
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (List<AccessPoint> trace: traces) {
			boolean first = true;
			result.append("[");
			for (AccessPoint ap: trace) {
				if (!first)
					result.append(", ");
				first = false;
				result.append(ap.toString());
			}
			result.append("]\n");
		}
		// Removes the final newline. An empty list gives an empty string.
		if (result.length()>1)
			result.deleteCharAt(result.length()-1);
		return result.toString();
	}
	
	/** A readonly view of a list(-of-lists).
	  * 
	  * Exposes only the first element ("head") of each list in the list.
	  */
	protected final static class FirstElementView<T> extends AbstractList<T> {
		private List<? extends List<T>> lists;
		
		FirstElementView(List<? extends List<T>> lists) {
			this.lists = lists;
		}
		
		void setLists(List<? extends List<T>> lists) {
			assert lists!=null;
			this.lists = lists;
		}
		
		// Override AbstractList
		
		@Override
		public T get(int index) {
			List<T> trace = lists.get(index);
			// A null or empty inner list yields a null head.
			return trace!=null && !trace.isEmpty() ? trace.get(0) : null;
		}
		
		@Override
		public int size() {
			return lists.size();
		}
	}
}
