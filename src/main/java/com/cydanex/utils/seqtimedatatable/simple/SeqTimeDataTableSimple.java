/*
 * Keeps DataItems in a list sorted by ascending sequence, with at most one item per sequence, and
 * answers range, first/last and time lookups by linear scans. Because insert keeps the order, the
 * range scan can stop at the first item past its bound; the time lookups also scan in sequence
 * order.
 */
package com.cydanex.utils.seqtimedatatable.simple;

import com.cydanex.utils.StringUtils;
import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;

import java.util.ArrayList;
import java.util.List;

public class SeqTimeDataTableSimple implements ISeqTimeDataTable {
	private final ArrayList<DataItem> items = new ArrayList<DataItem>();
	
	@Override
	public void insert(DataItem item) {
		int i;
		for (i = 0; i < items.size(); ++i) {
			if (item.getSequence() > items.get(i).getSequence())
				continue;
			break;
		}
		// The loop stops at the first item whose sequence is not below the new one; if that item
		// has an equal sequence, the new item is dropped, e.g. inserting 5 into [3,5,7] changes
		// nothing.
		if (i == items.size() || item.getSequence() < items.get(i).getSequence())
			items.add(i, item);
	}

	@Override
	public List<DataItem> find(int sequence_first, int sequence_last, int max_count) {
		int i;
		for (i = 0; i < items.size(); ++i)
			if (items.get(i).getSequence() < sequence_first)
				continue;
			else
				break;
		int j;
		for (j = i; j < items.size(); ++j)
			if (j - i >= max_count)
				break;
			else if (items.get(j).getSequence() > sequence_last)
				break;
		// Example: sequences [1,3,5,7] and find(2,6,10) give i=1 and j=3, returning a copy [3,5];
		// no match, or max_count 0, returns null rather than an empty list.
		return i == j ? null : new ArrayList<DataItem>(items.subList(i, j));
	}

	@Override
	public DataItem findFirst() {
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public DataItem findLast() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	@Override
	public DataItem findFirstNotBefore(long time) {
		int i;
		for (i = 0; i < items.size(); ++i)
			if (items.get(i).getTime() < time)
				continue;
			else
				break;
		return i < items.size() ? items.get(i) : null;
	}

	@Override
	public DataItem findLastNotAfter(long time) {
		int i;
		for (i = items.size() - 1; i >= 0; --i)
			if (items.get(i).getTime() > time)
				continue;
			else
				break;
		return i >= 0 ? items.get(i) : null;
	}

	@Override
	public String toString() {
		return StringUtils.merge(items, " ");
	}

	@Override
	public void clear() {
		items.clear();
	}
}
