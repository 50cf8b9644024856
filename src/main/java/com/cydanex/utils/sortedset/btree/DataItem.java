package com.cydanex.utils.sortedset.btree;

/**
 * A link of the circular chain that holds the values of all leaves.
 */
public class DataItem<T> {
	final T value;
	/**
	 * prev and next are mutable so links can be spliced in as values are added.
	 */
	DataItem<T> prev,next;

	public DataItem(T value, DataItem<T> prev, DataItem<T> next) {
		this.value = value;
		this.prev = prev;
		this.next = next;
	}
}
