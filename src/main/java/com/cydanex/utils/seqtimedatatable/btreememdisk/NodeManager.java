package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.seqtimedatatable.SeqTimeDataTableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the B-tree nodes of all tables of a storage: at most maxMemNodes in memory, the least
 * recently used others in files under the cache path, read back on demand. The tables hold its
 * lock for each of their operations, so it is safe for several threads.
 */
public class NodeManager {

	private final File folder;
	private final int maxMemNodes;
	private final int maxNodeSize;
	/**
	 * In access order, the least recently used first.
	 */
	private final LinkedHashMap<Long, Node> memory = new LinkedHashMap<Long, Node>(16, 0.75f, true);
	private long nextId = 0;
	private long nodeCount = 0;
	private long reads = 0;
	private long writes = 0;

	/**
	 * @param cachePath folder under which the nodes not in memory are written
	 * @param maxMemNodes nodes kept in memory
	 * @param maxNodeSize items of a leaf, children of an internal node (at least 3)
	 */
	public NodeManager(File cachePath, int maxMemNodes, int maxNodeSize) {
		// A fresh folder per manager, so managers sharing a cache path never share files.
		this.folder = new File(cachePath, "nodes-" + UUID.randomUUID());
		// Clamped to at least one node in memory and three per node, so a split leaves both halves
		// nonempty.
		this.maxMemNodes = Math.max(1, maxMemNodes);
		this.maxNodeSize = Math.max(3, maxNodeSize);
	}

	int getMaxNodeSize() {
		return maxNodeSize;
	}

	synchronized Node newNode(boolean leaf) throws SeqTimeDataTableException {
		// Ids are never reused, so a freed id's file name is not taken again.
		Node node = new Node(nextId++, leaf);
		nodeCount++;
		// Held in memory until first evicted, so no file exists yet.
		store(node);
		return node;
	}

	synchronized Node get(long id) throws SeqTimeDataTableException {
		// A hit moves the entry to the most recent end of the access order.
		Node node = memory.get(id);
		if (node != null)
			return node;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file(id))));
			try {
				node = Node.read(id, in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			throw new SeqTimeDataTableException("Reading node " + id, ex);
		}
		reads++;
		// A node read back is clean, so it is not rewritten if evicted unchanged.
		memory.put(id, node);
		evict();
		return node;
	}

	/**
	 * Takes a changed node back into memory.
	 */
	synchronized void store(Node node) throws SeqTimeDataTableException {
		// Marked dirty so that eviction writes it out.
		node.dirty = true;
		memory.put(node.id, node);
		evict();
	}

	/**
	 * Drops the node and its file.
	 */
	synchronized void free(long id) {
		memory.remove(id);
		// A node never evicted has no file, so there may be nothing to delete.
		file(id).delete();
		nodeCount--;
	}

	private void evict() throws SeqTimeDataTableException {
		Iterator<Map.Entry<Long, Node>> it = memory.entrySet().iterator();
		// The entry just put is the most recent, so with at least one slot it is never the one
		// evicted.
		while (memory.size() > maxMemNodes) {
			Node node = it.next().getValue();
			// A clean node already matches its file and is dropped without writing.
			if (node.dirty) {
				try {
					// The folder is only made when the first node is written.
					folder.mkdirs();
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file(node.id))));
					try {
						node.write(out);
					} finally {
						out.close();
					}
				} catch (IOException ex) {
					throw new SeqTimeDataTableException("Writing node " + node.id, ex);
				}
				node.dirty = false;
				writes++;
			}
			it.remove();
		}
	}

	private File file(long id) {
		return new File(folder, id + ".node");
	}

	public synchronized String statusString() {
		return "Nodes " + nodeCount + ", in memory " + memory.size() + "/" + maxMemNodes + ", reads " + reads
				+ ", writes " + writes + ", in " + folder;
	}
}
