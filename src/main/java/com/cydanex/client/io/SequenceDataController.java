/*
 * Delivers a time window of numbered records of one type, merging the live feed with stored
 * fetches so stored data fills only the sequence numbers live has not covered. Live numbers gather
 * in liveReceived, and the first live record after a connect requests a stored pass. A pass first
 * turns the time window into a sequence interval, then fetches, in batches of up to 8192 numbers,
 * what is wanted minus what stored fetches already brought.
 */
package com.cydanex.client.io;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.utils.IntInterval;
import com.cydanex.utils.IntIntervals;

import java.nio.ByteBuffer;

public class SequenceDataController extends TypeController {
	
	private static final int fetchLimit = 8*1024;

	private final ISequenceDataReceiver receiver;
	private final long fromTime;
	private final long toTime;
	/**
	 * Integer.MAX_VALUE means no live record since the last connect; disconnected restores it.
	 */
	private int latestLive = Integer.MAX_VALUE;
	private IntInterval fromToNumbers = null;
	private IntIntervals liveReceived = IntIntervals.empty;
	private IntIntervals storedReceived = IntIntervals.empty;
	
	public SequenceDataController(TypeDescriptor descriptor, ISequenceDataReceiver receiver,
			long fromTime, long toTime) {
		super(descriptor);
		this.receiver = receiver;
		this.fromTime = Math.max(fromTime, 0);
		this.toTime = toTime;
	}

	@Override
	public synchronized void disconnected() {
		latestLive = Integer.MAX_VALUE;
	}

	@Override
	public void liveData(byte[] bytes) {
		final DataSequenceTimeBytes d = new DataSequenceTimeBytes(ByteBuffer.wrap(bytes), bytes.length);
		receiver.sequenceData(d, true);
		synchronized(this) {
			final int seq = (int) d.getSequence();
			// After a gap only this number is marked and a stored pass is requested to fill the
			// hole; otherwise the whole run since the previous number is marked, so latestLive 5
			// and seq 9 mark 6 to 9.
			if (latestLive == Integer.MAX_VALUE) {
				liveReceived = IntIntervals.union(liveReceived, new IntIntervals(seq, seq));
				requestStoredDataCheck();
			} else {
				liveReceived = IntIntervals.union(liveReceived, new IntIntervals(latestLive+1, seq));
			}
			latestLive = seq;
		}
	}

	private boolean getFromToNumber() {
		int attempt = 0;
		do {
			synchronized(this) {
				if (!storedOn) {
					return false;
				}
				if (fromToNumbers != null) {
					return true;
				}
				// The interval lookup counts as 10 progress units, which getData adds to its batch
				// counts.
				storedProgressProgress(0, 10);
			}
			final SequenceNumberResult snr = storedProvider.getSequenceInterval(descriptor, fromTime, toTime);
			if (!snr.error()) {
				synchronized(this) {
					fromToNumbers = snr.sequenceInterval;
				}
				return true;
			}
			++attempt;
		} while (reportErrorAndSleep(attempt, "Error fetching from sequence for " + descriptor + ", retrying shortly"));
		return false;
	}

	private static long prog(long n) {
		// Rounds up to whole batches: 8193 numbers give 2, 8192 give 1, and 0 gives 0.
		return (n+fetchLimit-1)/fetchLimit;
	}

	private IntIntervals calcStoredWanted() {
		return IntIntervals.subtract(new IntIntervals(fromToNumbers), liveReceived);
	}

	private boolean getData() {
		int attempt = 0;
		while (true) {
			final IntIntervals toGet;
			final long has;
			synchronized(this) {
				if (!storedOn) {
					return false;
				}
				IntIntervals storedWanted = calcStoredWanted();
				toGet = IntIntervals.subtract(storedWanted, storedReceived);
				final long total = prog(storedWanted.totalWidth());
				has = total - prog(toGet.totalWidth());
				storedProgressProgress(has+10, total+10);
				if (toGet.isEmpty()) {
					return true;
				}
			}
			final SequenceDataResult sdr = storedProvider.getSequenceData(descriptor, toGet, fetchLimit);
			if (!sdr.error()) {
				attempt = 0;
				for (final DataSequenceTimeBytes d : sdr.data) {
					receiver.sequenceData(d, false);
				}
				synchronized(this) {
					storedReceived = IntIntervals.union(storedReceived, sdr.intervals);
					// On stop or a partial result the loop goes on; its top returns on stop and
					// otherwise fetches the rest.
					if (!(storedOn && sdr.done())) continue;
					storedProgressProgress(has+10, has+10);
				}
				return true;
			}
			++attempt;
			if (!reportErrorAndSleep(attempt, "Error fetching data sequence for " + descriptor + ", retrying shortly")) {
				return false;
			}
		}
	}

	@Override
	public void checkStoredData() {
		if (getFromToNumber()) {
			getData();
		}
	}
}
