package com.cydanex.utils.seqtimedatatable;

/**
 * One item of a sequence table: its sequence number, its time and its payload.
 */
public class DataItem {
	private final int sequence;
	private final long time;
	private final byte[] bytes;

	/**
	 * @param bytes the payload, may be null
	 */
	public DataItem(int sequence, long time, byte[] bytes) {
		this.sequence = sequence;
		this.time = time;
		// The array is kept and returned as given, so changes to it show through the item.
		this.bytes = bytes;
	}

	public int getSequence() {
		return sequence;
	}

	public long getTime() {
		return time;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return sequence + "@" + time;
	}
}
