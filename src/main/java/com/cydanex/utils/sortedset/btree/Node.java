package com.cydanex.utils.sortedset.btree;

import java.util.Comparator;

/**
 * A node of the tree; firstValue is the lowest value it holds.
 */
public abstract class Node<T> {

	/**
	 * Final, so a node's lowest value never changes after construction.
	 */
	protected final T firstValue;
	protected final Comparator<? super T> comparator;

	protected Node(T firstValue, Comparator<? super T> comparator) {
		this.firstValue = firstValue;
		this.comparator = comparator;
	}

	/**
	 * @return false when the value needs a split to go in
	 */
	protected abstract boolean addNoExpand(T value);

	/**
	 * @return the new right sibling when this node split, else null
	 */
	protected abstract Node<T> addMayExpand(T value);

	protected abstract DataItem<T> getFloor(T item);
}
