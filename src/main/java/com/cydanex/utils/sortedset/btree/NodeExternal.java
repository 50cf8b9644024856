/*
 * Leaf node covering size consecutive items of the set's single shared DataItem chain, starting at
 * first. The chain is never cut, so leaves are views into it. An insert splices into the chain,
 * and a leaf over the limit hands its upper half to a new leaf.
 */
package com.cydanex.utils.sortedset.btree;

import java.util.Comparator;

public class NodeExternal<T> extends Node<T> {

	private final DataItem<T> first;
	private int size;
	
	protected NodeExternal(DataItem<T> first,
			int size,
			Comparator<? super T> comparator) {
		super(first.value, comparator);
		this.first = first;
		this.size = size;
	}
	
	private void add(T value) {
		DataItem<T> curItem = first, nextItem = curItem.next;
		// The walk stops at the null-valued sentinel or at the first larger value; an equal value
		// returns without changing size.
		while(nextItem.value != null) {
			int c = comparator.compare(value, nextItem.value);
			if(c == 0) return;
			if(c < 0) break;
			curItem = nextItem; nextItem = curItem.next;
		}
		nextItem.prev = curItem.next = new DataItem<T>(value, curItem, nextItem);
		size++;
	}
	
	protected synchronized boolean addNoExpand(T value) {
		if(size < SortedSetBTree.maxNodesExternal) {
			add(value); return true;
		} else return false;
	}

	protected Node<T> addMayExpand(T value) {
		add(value);
		if(size <= SortedSetBTree.maxNodesExternal)
			return null;

		// Example with the limit of 200: size reaches 201 and size2 is 100. This leaf keeps 101,
		// the walk moves 101 steps, and the new leaf starts at the 102nd item with 100.
		int size2 = size / 2;
		size -= size2;
		DataItem<T> curItem = first; int n = size;
		while(n != 0) {
			curItem = curItem.next; n--;
		}
		return new NodeExternal<T>(curItem, size2, comparator);
	}
	
	/**
	 * Synchronized like addNoExpand, so the walk never meets links that an insert into this leaf is
	 * rewriting.
	 */
	protected synchronized DataItem<T> getFloor(T item) {
		DataItem<T> curItem = first;
		// Returns the last item not greater than item, or first itself when none qualifies; the
		// value of first is never compared.
		while((curItem.next.value != null) && (comparator.compare(item, curItem.next.value) >= 0))
			curItem = curItem.next;
		return curItem;
	}

	public String toString() {
		String ret = "";
		DataItem<T> curItem = first; int n = size;
		while(n != 0) {
			if(!ret.isEmpty()) ret += ",";
			ret += curItem.value;
			curItem = curItem.next; n--;
		}
		return "(" + ret + ")";
	}
}
