package com.cydanex.utils.sortedset.btree;

/**
 * A child of an internal node, linked to the next child in key order.
 */
class NodeItem<T> {
	final Node<T> child;
	final T lowestValue;
	NodeItem<T> next;

	NodeItem(Node<T> child, NodeItem<T> next) {
		this.child = child;
		// Taken once; firstValue is final in Node, so it stays current.
		this.lowestValue = child.firstValue;
		this.next = next;
	}
}
