/*
 * Sorted set of distinct values, kept as one circular DataItem chain with a null-valued sentinel
 * and indexed by a tree of leaf and inner nodes. add first tries an insert under the shared read
 * lock, which fails rather than split a full leaf. Only then does it retry under the exclusive
 * write lock, where nodes may split and the root may gain a level. getFloor returns an iterator
 * into the chain.
 */
package com.cydanex.utils.sortedset.btree;

import com.cydanex.utils.sortedset.IDoubleIterator;
import com.cydanex.utils.sortedset.ISortedSet;

import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SortedSetBTree<T> implements ISortedSet<T> {

	/**
	 * A leaf holding this many items rejects addNoExpand; one more under addMayExpand splits it.
	 */
	protected static final int maxNodesExternal = 200;
	protected static final int maxNodesInternal = 200;

	private final ReadWriteLock globalReadWriteLock = new ReentrantReadWriteLock();

	private final DataItem<T> head = new DataItem<T>(null, null, null);
	private Node<T> root;
	
	public SortedSetBTree(Comparator<? super T> comparator) {
		// The first leaf starts at the sentinel with size 1, so the sentinel counts against that
		// leaf's limit.
		root = new NodeExternal<T>(head, 1, comparator);
		head.prev = head.next = head;
	}
	
	private boolean addNoExpand(T value) {
		Lock readLock = globalReadWriteLock.readLock();
		readLock.lock();
		try {
			return root.addNoExpand(value);
		} finally {
			readLock.unlock();
		}
	}

	private void addMayExpand(T value) {
		Lock writeLock = globalReadWriteLock.writeLock();
		writeLock.lock();
		try {
			Node<T> newNode = root.addMayExpand(value);
			// When the old root split, a new inner node over both halves becomes the root.
			if(newNode != null)
				root = new NodeInternal<T>(root, newNode, root.comparator);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void add(T value) {
		if(!addNoExpand(value)) {
			addMayExpand(value);
		}
	}

	@Override
	public IDoubleIterator<T> getFloor(T item) {
		Lock lock = globalReadWriteLock.readLock();
		lock.lock();
		try {
			// The iterator sits on the last value not greater than item, or on the sentinel, whose
			// get() returns null, when there is none.
			return new ItemIterator<T>(root.getFloor(item));
		} finally {
			lock.unlock();
		}
	}

	public String toString() {
		Lock lock = globalReadWriteLock.readLock();
		lock.lock();
		try {
			return root.toString();
		} finally {
			lock.unlock();
		}
	}
}
