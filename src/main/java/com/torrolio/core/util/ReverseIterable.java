package com.torrolio.core.util;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

// Walks the list from its last element to its first.
public class ReverseIterable<T> implements Iterable<T>  {
	/**
	 * Each iterator takes its own cursor from the list, so every pass yields the elements.
	 */
	private final CopyOnWriteArrayList<T> list;
	public ReverseIterable(CopyOnWriteArrayList<T> _list)
	{		
		 list = _list;
	}
	@Override
	public Iterator<T> iterator() {		
		// Starts past the last element so that the first previous() returns it. A copy-on-write
		// iterator sees the list as it was at this point.
		final ListIterator<T> cursor = list.listIterator(list.size());
		return new Iterator<T>() {
			
			@Override
			public boolean hasNext() {				
				return cursor.hasPrevious();
			}

			@Override
			public T next() {				
				return cursor.previous();
			}

			@Override
			public void remove() {			
				cursor.remove();
			}			
		};
	}	
}
