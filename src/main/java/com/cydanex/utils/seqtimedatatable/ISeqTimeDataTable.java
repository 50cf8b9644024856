package com.cydanex.utils.seqtimedatatable;

import java.util.List;

/**
 * Items kept in ascending sequence order, one per sequence number; time does not decrease as the
 * sequence grows.
 */
public interface ISeqTimeDataTable {

	/**
	 * An item whose sequence is already held is ignored.
	 */
	void insert(DataItem item) throws SeqTimeDataTableException;

	/**
	 * @return a copy of the lowest max_count items with sequence_first &lt;= sequence &lt;=
	 *         sequence_last, ascending; null or empty when there are none
	 */
	List<DataItem> find(int sequence_first, int sequence_last, int max_count) throws SeqTimeDataTableException;

	/**
	 * The item with the lowest sequence, or null when the table is empty.
	 */
	DataItem findFirst() throws SeqTimeDataTableException;

	/**
	 * The item with the highest sequence, or null when the table is empty.
	 */
	DataItem findLast() throws SeqTimeDataTableException;

	/**
	 * @return the lowest item with a time at or after time, or null
	 */
	DataItem findFirstNotBefore(long time) throws SeqTimeDataTableException;

	/**
	 * @return the highest item with a time at or before time, or null
	 */
	DataItem findLastNotAfter(long time) throws SeqTimeDataTableException;

	/**
	 * Removes every item; the table can be filled again afterwards.
	 */
	void clear() throws SeqTimeDataTableException;
}
