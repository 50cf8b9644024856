/*
 * Cursor over the B-tree set's shared DataItem chain; next and prev follow the item links,
 * including through the null-valued sentinel.
 */
package com.cydanex.utils.sortedset.btree;

import com.cydanex.utils.sortedset.IDoubleIterator;

public class ItemIterator<T> implements IDoubleIterator<T> {
	
	private DataItem<T> item;
	
	protected ItemIterator(DataItem<T> item) {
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
