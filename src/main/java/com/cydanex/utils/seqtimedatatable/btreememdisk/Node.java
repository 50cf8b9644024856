package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a SeqTimeDataTableBTreeMemDisk. A leaf holds items ascending by sequence and the id of
 * the next leaf; an internal node holds its children in order, each with the sequence and time of
 * its first item.
 */
class Node {

	/**
	 * The keys are mutable because an insert can lower a child's first sequence and time.
	 */
	static class Child {
		int firstSequence;
		long firstTime;
		final long id;

		Child(int firstSequence, long firstTime, long id) {
			this.firstSequence = firstSequence;
			this.firstTime = firstTime;
			this.id = id;
		}
	}

	final long id;
	final boolean leaf;
	final List<DataItem> items = new ArrayList<DataItem>();
	final List<Child> children = new ArrayList<Child>();
	/**
	 * The next leaf, -1 for the last one.
	 */
	long next = -1;
	/**
	 * A new node starts dirty, as it has no file yet.
	 */
	boolean dirty = true;

	Node(long id, boolean leaf) {
		this.id = id;
		this.leaf = leaf;
	}

	int size() {
		return leaf ? items.size() : children.size();
	}

	int firstSequence() {
		// Valid only on a nonempty node.
		return leaf ? items.get(0).getSequence() : children.get(0).firstSequence;
	}

	long firstTime() {
		return leaf ? items.get(0).getTime() : children.get(0).firstTime;
	}

	/**
	 * Layout: leaf flag, next, count, then count items or children; read must follow the same
	 * order.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeBoolean(leaf);
		out.writeLong(next);
		out.writeInt(size());
		for (DataItem item : items) {
			out.writeInt(item.getSequence());
			out.writeLong(item.getTime());
			byte[] bytes = item.getBytes();
			// A length of -1 marks a null payload, told apart from an empty one.
			out.writeInt(bytes == null ? -1 : bytes.length);
			if (bytes != null)
				out.write(bytes);
		}
		for (Child child : children) {
			out.writeInt(child.firstSequence);
			out.writeLong(child.firstTime);
			out.writeLong(child.id);
		}
	}

	static Node read(long id, DataInputStream in) throws IOException {
		Node node = new Node(id, in.readBoolean());
		node.next = in.readLong();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			if (node.leaf) {
				int sequence = in.readInt();
				long time = in.readLong();
				int length = in.readInt();
				byte[] bytes = null;
				if (length >= 0) {
					bytes = new byte[length];
					in.readFully(bytes);
				}
				node.items.add(new DataItem(sequence, time, bytes));
			} else {
				node.children.add(new Child(in.readInt(), in.readLong(), in.readLong()));
			}
		}
		// Just read, it matches its file.
		node.dirty = false;
		return node;
	}
}
