/*
 * Hands the newest values of one data type to a receiver, from the live feed and from a fetch of
 * the latest stored values that each live connect schedules; live values are flagged true and
 * stored ones false.
 */
package com.cydanex.client.io;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;

import java.nio.ByteBuffer;

public class LatestDataController extends TypeController {

	final protected ILatestDataReceiver receiver;

	public LatestDataController(TypeDescriptor descriptor, ILatestDataReceiver receiver) {
		super(descriptor);
		this.receiver = receiver;
	}

	@Override
	public synchronized void connected() {
		this.requestStoredDataCheck();
	}

	@Override
	public void liveData(byte[] bytes) {
		receiver.latestData(new DataLatestBytes(ByteBuffer.wrap(bytes), bytes.length), true);
	}

	@Override
	void checkStoredData() {
		int attempt = 0;
		do {
			synchronized(this) {
				if (!storedOn) {
					return;
				}
				storedProgressProgress(0, 1);
			}
			// Called outside the lock, so a slow provider does not hold up stopStored; an error
			// result loops back after the growing pause in reportErrorAndSleep.
			final LatestDataResult ldr = storedProvider.getLatestData(descriptor);
			if (!ldr.error()) {
				for (final DataLatestBytes d : ldr.data) {
					receiver.latestData(d, false);
				}
				synchronized(this) {
					if (storedOn) {
						storedProgressProgress(1, 1);
					}
				}
				return;
			}
			++attempt;
		} while (reportErrorAndSleep(attempt, "Error fetching latest data for " + descriptor + ", retrying shortly"));
	}
}
