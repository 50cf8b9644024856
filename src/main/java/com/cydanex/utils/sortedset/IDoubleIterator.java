package com.cydanex.utils.sortedset;

/**
 * Walks a circular list both ways; the head sentinel gives null.
 */
public interface IDoubleIterator<T> {

	/**
	 * Null on the head sentinel, which marks both ends of the circle.
	 */
	T get();

	void next();

	void prev();
}
