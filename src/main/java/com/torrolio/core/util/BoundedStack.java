package com.torrolio.core.util;

import java.util.LinkedList;

public class BoundedStack<T> {

	private LinkedList<T> items = new LinkedList<T>();
	private int capacity = 100;

	public BoundedStack(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Throws NoSuchElementException on an empty stack.
	 */
	public T pop() {
		return items.removeFirst();
	}

	// Once over capacity, the oldest item is dropped for each new one.
	public void push(T item) {
		// With capacity 3 the stack holds at most three items, and the fourth push drops the oldest.
		if (items.size() >= capacity) {
			items.addFirst(item);
			items.removeLast();
		} else {
			items.addFirst(item);
		}
	}

	public void clear() {
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
