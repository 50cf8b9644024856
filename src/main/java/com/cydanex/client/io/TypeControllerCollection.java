/*
 * Keeps a set of type controllers and starts or stops live and stored data for all of them,
 * including controllers added while a mode is on. Each controller started on stored data gets its
 * own TypeStoredProgress, which folds that controller's progress into one shared numerator and
 * denominator and its begin and end calls into one count. The outer progress thus sees begin when
 * the first controller starts fetching and end when the last one finishes. All shared totals are
 * changed only under the outer progress object's lock.
 */
package com.cydanex.client.io;

import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class TypeControllerCollection {

	private class TypeStoredProgress implements IStoredDataProgress {
		private long num = 0;
		private long den = 0;
		@Override
		public void progress(long num, long den) {
			// With no outer progress every callback here does nothing, and the shared totals stay
			// at zero.
			if (storedProgress == null) return;
			synchronized (storedProgress) {
				// Only the change since this controller's last report is added, so one at 3/12
				// that reports 5/12 adds 2 to the numerator and 0 to the denominator.
				progressNum += num - this.num;
				progressDen += den - this.den;
				this.num = num;
				this.den = den;
				storedProgress.progress(progressNum, progressDen);
			}
		}
		@Override
		public void begin() {
			if (storedProgress == null) return;
			synchronized (storedProgress) {
				if (fetchCount == 0) {
					storedProgress.begin();
				}
				++fetchCount;
			}
		}
		@Override
		public void end() {
			if (storedProgress == null) return;
			synchronized (storedProgress) {
				--fetchCount;
				if (fetchCount == 0) {
					storedProgress.end();
				}
			}
		}
		@Override
		public void error(String msg) {
			if (storedProgress == null) return;
			synchronized (storedProgress) {
				storedProgress.error(msg);
			}
		}
	}

	private final Collection<TypeController> controllers = new LinkedList<TypeController>();
	private final ILiveDataProvider liveDataProvider;
	private final IStoredDataProvider storedDataProvider;
	private final Executor executor;
	private final IStoredDataProgress storedProgress;
	private boolean liveOn = false;
	private boolean storedOn = false;
	private int fetchCount = 0;
	private long progressNum = 0;
	private long progressDen = 0;

	public TypeControllerCollection(ILiveDataProvider liveProvider, IStoredDataProvider storedProvider, Executor executor,
			IStoredDataProgress storedDataProgress) {
		this.liveDataProvider = liveProvider;
		this.storedDataProvider = storedProvider;
		this.executor = executor;
		this.storedProgress = storedDataProgress;
	}

	public boolean hasLiveData() {
		return liveDataProvider != null;
	}

	/**
	 * Only a TCP provider's state is checked; any other provider, or none, counts as connected.
	 */
	public boolean isLiveConnected() {
		if (liveDataProvider instanceof LiveDataProviderTCP) {
			LiveDataProviderTCP ldpTcp = (LiveDataProviderTCP) liveDataProvider;
			if (ldpTcp.getState() == LiveDataProviderTCP.State.Connected) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	public boolean hasStoredData() {
		return storedDataProvider != null;
	}

	public synchronized void add(TypeController typeController) {
		controllers.add(typeController);
		if (liveOn) {
			typeController.startLive(liveDataProvider);
		}
		if (storedOn) {
			TypeStoredProgress typeStoredProgress = new TypeStoredProgress();
			storedDataProvider.setStoredDataProgress(typeStoredProgress);
			typeController.startStored(storedDataProvider, executor, typeStoredProgress);
		}
	}

	public synchronized void remove(TypeController typeController) {
		// Stopping before removal lets a still-pending stored pass call end, so the shared count
		// drops back and no begin stays unmatched.
		if (liveOn) {
			typeController.stopLive();
		}
		if (storedOn) {
			typeController.stopStored();
		}
		controllers.remove(typeController);
	}

	public synchronized void startLive() {
		// Repeated starts do nothing, and with no provider nothing ever starts.
		if (hasLiveData() && !liveOn) {
			liveOn = true;
			for (TypeController con : controllers) {
				con.startLive(liveDataProvider);
			}
		}
	}

	public synchronized void startStored() {
		if (hasStoredData() && !storedOn) {
			storedOn = true;
			for (TypeController con : controllers) {
				TypeStoredProgress typeStoredProgress = new TypeStoredProgress();
				storedDataProvider.setStoredDataProgress(typeStoredProgress);
				con.startStored(storedDataProvider, executor, typeStoredProgress);
			}
		}
	}

	public synchronized void stopLive() {
		if (hasLiveData() && liveOn) {
			liveOn = false;
			for (TypeController con : controllers) {
				con.stopLive();
			}
		}
	}

	public synchronized void stopStored() {
		if (hasStoredData() && storedOn) {
			// The flag is cleared under the same lock that add and remove use, so a controller
			// added after this gets no stored start.
			storedOn = false;
			for (TypeController con : controllers) {
				con.stopStored();
			}
		}
	}
}
