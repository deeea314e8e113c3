package com.fenbetia.wps;

import com.fenbetia._firmwarebb;
import com.fenbetia._firmwarebc;
import com.fenbetia._firmwareob;
import com.fenbetia._firmwarepb;
import com.fenbetia._firmwarez;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Traces are kept sorted by head AP under _firmwarez.COMPARATOR. The binary search in findTrace
 * and the diff in update both depend on this order.
 */
final class TraceList implements Iterable<_firmwarebc<_firmwarebb>> {
	final int capacity;
	ArrayList<_firmwarebc<_firmwarebb>> traces;
	// A view of traces, exposing the head AP of each trace
	final FirstElementView<_firmwarebb> view;
	
	TraceList(int capacity) {
		this.capacity = capacity;
		traces = new ArrayList<_firmwarebc<_firmwarebb>>();
		view = new FirstElementView<_firmwarebb>(traces);
	}
	
	private static boolean allSignalled(ArrayList<_firmwarebb> aps) {
		_firmwarepb.assertMustBeEnabled();
		boolean result = true;
		for (_firmwarebb ap: aps) {
			if (!(result = ap.getSignalStrength()!=0))
				break;
		}
		return result;
	}
	
	// Checks that every trace holds at least one AP with a non-zero signal
	private static boolean allTracesSignalled(List<? extends List<_firmwarebb>> traces) {
		_firmwarepb.assertMustBeEnabled();
		for (List<_firmwarebb> trace: traces) {
			boolean signalled = false;
			for (_firmwarebb ap: trace) {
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
	List<_firmwarebb> findTrace(_firmwarebb ap) {
		// A negative index means the AP is absent. Indices in view and traces line up one to one.
		final int index = Collections.binarySearch(view, ap, _firmwarez.COMPARATOR);
		return index<0 ? null : traces.get(index);
	}
	
	/** Update the trace list with a new list of scanned APs. */
	void update(final ArrayList<_firmwarebb> scannedAPs) {
		// Preconditions: every scanned AP has a non-zero signal and the list is sorted, so it can
		// be diffed against view.
		assert allSignalled(scannedAPs);
		assert _firmwareob.isSorted(scannedAPs);
		ArrayList<_firmwarebc<_firmwarebb>> newTraces;
		// Sized for the case where nothing matches, so every old trace and every scanned AP lands
		// in the new list.
		newTraces = new ArrayList<_firmwarebc<_firmwarebb>>(traces.size() + scannedAPs.size());
		// Left indices refer to view and traces, right indices to scannedAPs.
		_firmwareob.diffLists(view, scannedAPs, new _firmwareob._firmwareb_() {
			public void inBoth(int indexLeft, int indexRight) {
				_firmwarebc<_firmwarebb> trace = traces.get(indexLeft);
				trace.add( scannedAPs.get(indexRight) );
				newTraces.add(trace);
			}
			
			public void inFirstOnly(int indexLeft, int indexRight) {
				_firmwarebc<_firmwarebb> trace = traces.get(indexLeft);
				// An AP missing from this scan gets a zero-signal entry with the same MAC.
				trace.add(new _firmwarebb( view.get(indexLeft).getMAC(), 0, 0, null));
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
				_firmwarebc<_firmwarebb> trace = new _firmwarebc<_firmwarebb>(capacity);
				trace.add( scannedAPs.get(indexRight) );
				newTraces.add(trace);
			}
		}, _firmwarez.COMPARATOR);
		// The old list stays untouched during the diff so the callbacks can read it by old index.
		// The view must be repointed afterwards.
		traces = newTraces;
		view.setLists(traces);
		assert allTracesSignalled(traces);
		assert _firmwareob.isSorted(view);
	}
	
	boolean isEmpty() {
		return traces.isEmpty();
	}
	
	public Iterator<_firmwarebc<_firmwarebb>> iterator() {
		return traces.iterator();
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (List<_firmwarebb> trace: traces) {
			boolean first = true;
			result.append("[");
			for (_firmwarebb ap: trace) {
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
