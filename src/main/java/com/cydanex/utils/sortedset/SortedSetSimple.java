/*
 * Keeps distinct non-null values in a circular doubly linked list ordered by the comparator,
 * closed by a sentinel head whose value is null. add walks from the head to the first larger value
 * and splices a node in before it; getFloor returns an iterator that can step both ways, wrapping
 * through the sentinel.
 */
package com.cydanex.utils.sortedset;

import java.util.Comparator;

public class SortedSetSimple<T> implements ISortedSet<T> {

	private static class Item<T> {
		T value;
		Item<T> prev,next;
		
		public Item(T value, Item<T> prev, Item<T> next) {
			this.value = value;
			this.prev = prev;
			this.next = next;
		}
	}

	private static class ItemIterator<T> implements IDoubleIterator<T> {
		private Item<T> item;
		
		ItemIterator(Item<T> item) {
			this.item = item;
		}

		@Override
		public T get() {
			return item.value;
		}

		@Override
		public void next() {
			item = item.next;
		}

		@Override
		public void prev() {
			item = item.prev;
		}
	}

	private final Item<T> head = new Item<T>(null, null, null);
	private final Comparator<? super T> comparator;
	

	public SortedSetSimple(Comparator<? super T> comparator) {
		this.comparator = comparator;
		head.prev = head.next = head;
	}

	@Override
	public void add(T value) {
		if(value == null) throw new NullPointerException();
		Item<T> curItem = head, nextItem;
		while((nextItem = curItem.next) != head) {
			int c = comparator.compare(value, nextItem.value);
			if(c == 0) return;
			if(c < 0) break;
			curItem = nextItem;
		}
		// Splices the new node between curItem and nextItem; when the walk ran off the end,
		// nextItem is head, so the value goes last.
		curItem.next = nextItem.prev = new Item<T>(value, curItem, nextItem);
	}
	
	@Override
	public IDoubleIterator<T> getFloor(T item) {
		Item<T> curItem = head;
		// Example: for the set 1,3,5 and item 4 the walk stops on 3; an item below every value
		// leaves the iterator on head, whose get() returns null.
		while((curItem.next != head) && (comparator.compare(item, curItem.next.value) >= 0))
			curItem = curItem.next;
		return new ItemIterator<T>(curItem);
	}

	public String toString() {
		String ret = "";
		Item<T> curItem = head;
		// Starts at the sentinel, so its null is printed first, e.g. (null,1,3).
		do {
			if(!ret.isEmpty()) ret += ",";
			ret += curItem.value;
			curItem = curItem.next;
		} while(curItem != head);
		return "(" + ret + ")";
	}
}
