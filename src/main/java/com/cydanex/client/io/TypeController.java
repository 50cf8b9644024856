package com.cydanex.client.io;

import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;

import java.util.concurrent.Executor;

/**
 * Base class for one data type: it ties that type to live subscription and to stored fetching on
 * the executor. Subclasses override checkStoredData.
 */
public abstract class TypeController 
	implements IConnectionListener, ILiveDataListener, Runnable {

	protected final TypeDescriptor descriptor;
	private ILiveDataProvider liveDataProvider = null;
	protected IStoredDataProvider storedProvider = null;
	protected Executor executor = null;
	private IStoredDataProgress storedProgress = null;
	protected boolean storedOn = false;
	/**
	 * Pending stored-check requests. Only the 0->1 step schedules run(), so at most one run per
	 * controller is queued.
	 */
	private int storedDataRequests = 0;

	TypeController(TypeDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Throws if live is already running or the provider is null; each start needs a matching
	 * stopLive.
	 */
	public synchronized void startLive(ILiveDataProvider liveDataProvider) {
		if (this.liveDataProvider != null) {
			throw new RuntimeException("Live already running");
		}
		if (liveDataProvider == null) {
			throw new NullPointerException();
		}
		this.liveDataProvider = liveDataProvider;
		liveDataProvider.subscribe(descriptor, this);
		liveDataProvider.addConnectionListener(this);
	}

	public synchronized void stopLive() {
		if (liveDataProvider == null) {
			throw new RuntimeException("Live not running");
		}
		liveDataProvider.unsubscribe(descriptor);
		liveDataProvider.removeConnectionListener(this);
		liveDataProvider = null;
	}

	public synchronized void startStored(IStoredDataProvider storedProvider, Executor executor, IStoredDataProgress storedProgress) {
		if (storedOn) {
			return; // TODO: should be an error?
		}
		this.storedProvider = storedProvider;
		this.executor = executor;
		this.storedProgress = storedProgress;
		storedOn = true;
		storedDataRequests = 0;
		requestStoredDataCheck();
	}

	public synchronized void stopStored() {
		if (!storedOn) {
			return; // TODO: an error?
		}
		// A run() that is still queued or in flight ends at its next storedOn test without calling
		// end(), so the begin() it was scheduled with is matched here.
		if (storedDataRequests > 0) {
			storedProgress.end();
		}
		storedProvider = null;
		executor = null;
		storedProgress = null;
		storedOn = false;
	}

	// empty methods that derived classes may override as needed
	@Override public void connected() {}
	@Override public void disconnected() {}
	@Override public void connectError(String msg) {}

	boolean reportErrorAndSleep(int attempt, final String msg) {
		synchronized (this) {
			if (!storedOn) {
				return false;
			}
			storedProgress.error(msg);
		}
		// Backoff of 2^min(attempt,6) half-second naps: 1 s on the first retry, capped at 32 s.
		// storedOn is checked after each nap so a stop ends the wait within 0.5 s.
		int runs = (1 << Math.min(attempt, 6));
		try {
			while (runs-- != 0) {
				Thread.sleep(500);
				synchronized (this) {
					if (!storedOn) {
						return false;
					}
				}
			}
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	/**
	 * Requires stored to be running; storedProgress is null after stopStored.
	 */
	void storedProgressProgress(long num, long den) {
		storedProgress.progress(num, den);
	}

	void requestStoredDataCheck() {
		if (storedOn) {
			++storedDataRequests;
			if (storedDataRequests == 1) {
				storedProgress.begin();
				executor.execute(this);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if (!storedOn) {
					break;
				}
				if (storedDataRequests == 0) {
					// end() is paired with the begin() from requestStoredDataCheck only when all
					// requests have been served.
					storedProgress.end();
					break;
				}
			}
			checkStoredData();
			synchronized (this) {
				// Requests that arrive while checkStoredData runs keep the loop going for one more
				// pass instead of scheduling a second run. The last one ends the run at once, so a
				// stopStored in between never finds the count at zero before end() was called.
				if (--storedDataRequests == 0 && storedOn) {
					storedProgress.end();
					break;
				}
			}
		}
	}

	// "synchronized" is dropped from this context
	// also should handle errors: send errors to storedProgress, not throw exceptions
	// should handle "cycles" as needed (fetch limits, etc)
	// should check_sleep on errors report errors to storedProgress
	// should exit on !storedOn (do not reset it inside)
	void checkStoredData() {}

}
