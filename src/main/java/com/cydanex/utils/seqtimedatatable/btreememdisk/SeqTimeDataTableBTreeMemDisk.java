package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;
import com.cydanex.utils.seqtimedatatable.SeqTimeDataTableException;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence table as a B+ tree whose nodes the NodeManager pages to disk. Leaves are chained in
 * sequence order; internal nodes keep the first sequence and time of each child, so both can be
 * searched, time not decreasing as the sequence grows.
 */
public class SeqTimeDataTableBTreeMemDisk implements ISeqTimeDataTable {

	private final NodeManager manager;
	/**
	 * The root node, -1 while the table is empty.
	 */
	private long root = -1;

	public SeqTimeDataTableBTreeMemDisk(NodeManager manager) {
		this.manager = manager;
	}

	@Override
	public void insert(DataItem item) throws SeqTimeDataTableException {
		// All tables of a manager share its lock, so their node paging never interleaves.
		synchronized (manager) {
			if (root < 0) {
				Node leaf = manager.newNode(true);
				leaf.items.add(item);
				// Stored again after the add so it is marked dirty.
				manager.store(leaf);
				root = leaf.id;
				return;
			}
			Node split = insert(manager.get(root), item);
			if (split != null) {
				// A split root grows the tree by one level.
				Node newRoot = manager.newNode(false);
				// Fetched by id, so the old root's keys are taken after its insert.
				newRoot.children.add(child(manager.get(root)));
				newRoot.children.add(child(split));
				manager.store(newRoot);
				root = newRoot.id;
			}
		}
	}

	private static Node.Child child(Node node) {
		return new Node.Child(node.firstSequence(), node.firstTime(), node.id);
	}

	/**
	 * @return the new right sibling when the node split, else null
	 */
	private Node insert(Node node, DataItem item) throws SeqTimeDataTableException {
		int max = manager.getMaxNodeSize();
		Node right = null;
		if (node.leaf) {
			int i = 0;
			while (i < node.items.size() && node.items.get(i).getSequence() < item.getSequence())
				i++;
			// The first item of a sequence stays.
			if (i < node.items.size() && node.items.get(i).getSequence() == item.getSequence())
				return null;
			// Kept ascending by sequence.
			node.items.add(i, item);
			// Splits at the middle: with max 4, five items leave two here and three in the new
			// right leaf.
			if (node.items.size() > max) {
				right = manager.newNode(true);
				List<DataItem> upper = node.items.subList(node.items.size() / 2, node.items.size());
				right.items.addAll(upper);
				upper.clear();
				// Links the new leaf into the chain between this leaf and its old next.
				right.next = node.next;
				node.next = right.id;
				manager.store(right);
			}
		} else {
			// A sequence below every child goes to the first child, which can lower that child's
			// first key.
			int i = childIndex(node, item.getSequence());
			Node.Child c = node.children.get(i);
			Node split = insert(manager.get(c.id), item);
			// Fetched again by id, since the recursive insert returns only the split sibling.
			Node child = manager.get(c.id);
			// Refreshes the key, as the item may now be the child's first.
			c.firstSequence = child.firstSequence();
			c.firstTime = child.firstTime();
			if (split != null)
				node.children.add(i + 1, child(split));
			if (node.children.size() > max) {
				// Internal nodes are not chained; next stays -1.
				right = manager.newNode(false);
				List<Node.Child> upper = node.children.subList(node.children.size() / 2, node.children.size());
				right.children.addAll(upper);
				upper.clear();
				manager.store(right);
			}
		}
		// Stored after every change so eviction writes the new state.
		manager.store(node);
		return right;
	}

	/**
	 * @return the last child whose first sequence is at or below the sequence, else the first
	 */
	private static int childIndex(Node node, int sequence) {
		int i = 0;
		while (i + 1 < node.children.size() && node.children.get(i + 1).firstSequence <= sequence)
			i++;
		return i;
	}

	@Override
	public List<DataItem> find(int sequence_first, int sequence_last, int max_count) throws SeqTimeDataTableException {
		synchronized (manager) {
			if (root < 0)
				return null;
			Node node = manager.get(root);
			// Descends to the leaf that would hold sequence_first, then walks the leaf chain.
			while (!node.leaf)
				node = manager.get(node.children.get(childIndex(node, sequence_first)).id);
			List<DataItem> found = new ArrayList<DataItem>();
			while (true) {
				for (DataItem item : node.items) {
					if (item.getSequence() < sequence_first)
						continue;
					// A max_count of zero or less returns before any item is taken.
					if (item.getSequence() > sequence_last || found.size() >= max_count)
						return found.isEmpty() ? null : found;
					found.add(item);
				}
				if (node.next < 0)
					return found.isEmpty() ? null : found;
				node = manager.get(node.next);
			}
		}
	}

	@Override
	public DataItem findFirst() throws SeqTimeDataTableException {
		synchronized (manager) {
			if (root < 0)
				return null;
			Node node = manager.get(root);
			while (!node.leaf)
				node = manager.get(node.children.get(0).id);
			// A leaf is never empty, since items are only ever added.
			return node.items.get(0);
		}
	}

	@Override
	public DataItem findLast() throws SeqTimeDataTableException {
		synchronized (manager) {
			if (root < 0)
				return null;
			Node node = manager.get(root);
			while (!node.leaf)
				node = manager.get(node.children.get(node.children.size() - 1).id);
			return node.items.get(node.items.size() - 1);
		}
	}

	@Override
	public DataItem findFirstNotBefore(long time) throws SeqTimeDataTableException {
		synchronized (manager) {
			if (root < 0)
				return null;
			Node node = manager.get(root);
			while (!node.leaf) {
				// The last child starting before the time; the ones after it start at or after it.
				int i = 0;
				while (i + 1 < node.children.size() && node.children.get(i + 1).firstTime < time)
					i++;
				node = manager.get(node.children.get(i).id);
			}
			for (DataItem item : node.items) {
				if (item.getTime() >= time)
					return item;
			}
			// Every later leaf starts at or after the time, so the next leaf's first item is the
			// answer.
			return node.next < 0 ? null : manager.get(node.next).items.get(0);
		}
	}

	@Override
	public DataItem findLastNotAfter(long time) throws SeqTimeDataTableException {
		synchronized (manager) {
			if (root < 0)
				return null;
			Node node = manager.get(root);
			while (!node.leaf) {
				// The last child starting at or before the time; the ones after it start after it.
				int i = -1;
				while (i + 1 < node.children.size() && node.children.get(i + 1).firstTime <= time)
					i++;
				// Even the first child starts after the time, so no item is at or before it.
				if (i < 0)
					return null;
				node = manager.get(node.children.get(i).id);
			}
			for (int i = node.items.size() - 1; i >= 0; i--) {
				if (node.items.get(i).getTime() <= time)
					return node.items.get(i);
			}
			return null;
		}
	}

	/**
	 * Frees every node of the table and its file.
	 */
	@Override
	public void clear() throws SeqTimeDataTableException {
		synchronized (manager) {
			if (root >= 0)
				free(root);
			root = -1;
		}
	}

	private void free(long id) throws SeqTimeDataTableException {
		// Each node is read back into memory to find its children, which may evict others.
		Node node = manager.get(id);
		// Children are freed before the node itself; a leaf has none.
		for (Node.Child child : node.children)
			free(child.id);
		manager.free(id);
	}
}
