package com.cydanex.utils.sortedset;

/**
 * A set ordered by a comparator; equal values are ignored and null is refused.
 */
public interface ISortedSet<T> {

	void add(T value);

	/**
	 * @return an iterator on the greatest value &lt;= item, or on the head (null) when there is none
	 */
	IDoubleIterator<T> getFloor(T item);
}
