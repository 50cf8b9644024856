/*
 * Inner node that holds its children in a null-terminated singly linked list of NodeItems,
 * compared through their lowestValue. An insert descends into the last child whose lowest value is
 * below the new value, and a split of that child is linked in right after it. When the child count
 * passes the limit, this node splits too and returns the new node to the caller. The first child's
 * lowest value is never compared, so any smaller value goes to the first child.
 */
package com.cydanex.utils.sortedset.btree;

import java.util.Comparator;

public class NodeInternal<T> extends Node<T> {

	private final NodeItem<T> first;
	private int size;
	
	protected NodeInternal(Node<T> child1,
			Node<T> child2,
			Comparator<? super T> comparator) {
		super(child1.firstValue, comparator);
		first = new NodeItem<T>(child1, new NodeItem<T>(child2, null));
		size = 2;
	}

	protected NodeInternal(NodeItem<T> first,
			int size,
			Comparator<? super T> comparator) {
		super(first.lowestValue, comparator);
		this.first = first;
		this.size = size;
	}

	// Returns null if the value already starts one of the children
	private NodeItem<T> findInsertionPoint(T value) {
		NodeItem<T> curItem = first;
		while(curItem.next != null) {
			NodeItem<T> nextItem = curItem.next;
			int c = comparator.compare(value, nextItem.lowestValue);
			// Callers treat null as a finished insert: addNoExpand reports success and
			// addMayExpand reports no split.
			if(c == 0) return null;
			if(c < 0) break;
			curItem = nextItem;
		}

		return curItem;
	}
	
	protected boolean addNoExpand(T value) {
		NodeItem<T> item = findInsertionPoint(value);
		if(item == null) return true;
		
		// Takes no lock of its own; it runs under the set's read lock, and the synchronized leaf
		// method at the bottom serializes the change. A false result from a full leaf sends the
		// caller on to addMayExpand.
		return item.child.addNoExpand(value);
	}

	protected Node<T> addMayExpand(T value) {
		NodeItem<T> item = findInsertionPoint(value);
		if(item == null) return null;
		
		Node<T> newNode = item.child.addMayExpand(value);
		if(newNode == null) return null;
		
		item.next = new NodeItem<T>(newNode, item.next);
		size++;
		if(size <= SortedSetBTree.maxNodesInternal)
			return null;
		
		int size2 = size / 2;
		size -= size2;
		// Example with the limit of 200: size 201 gives size2 100 and this node keeps 101. The
		// walk takes 100 steps to its 101st child, whose successors move to the new node and are
		// cut off here.
		item = first; int n = size - 1;
		while(n != 0) {
			item = item.next; n--;
		}

		newNode = new NodeInternal<T>(item.next, size2, comparator);

		item.next = null;
		return newNode;
	}
	
	protected DataItem<T> getFloor(T item) {
		NodeItem<T> curItem = first;
		while(curItem.next != null) {
			// Unlike findInsertionPoint, a tie with a child's lowest value advances into that
			// child rather than stopping.
			int c = comparator.compare(item, curItem.next.lowestValue);
			if(c < 0) break;
			curItem = curItem.next;
		}
		return curItem.child.getFloor(item);
	}

	public String toString() {
		String ret = "";
		NodeItem<T> curItem = first;
		while(curItem != null) {
			if(!ret.isEmpty()) ret += ",";
			ret += curItem.child;
			curItem = curItem.next;
		}
		return "[" + ret + "]";
	}
}
