package com.cydanex.client.io;

import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IOService;
import com.cydanex.asio.Timer;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.utils.Asio;

import java.util.concurrent.Executor;

/**
 * Uses Asio framework and maintains its own TypeControllerCollection
 */
public class DataControllerAsio {

	/**
	 * Bridges the per-type progress and the live connection events to the outer Listener, and
	 * decides when stored fetching may stop on its own: live is off, stored is on, and no fetch is
	 * still running.
	 */
	private class DataProgress implements IStoredDataProgress, IConnectionListener {

		private boolean liveOn = false;
		private boolean storedOn = false;
		private int fetchCount = 0;

		@Override
		public void connected() {
			listener.liveDataConnected();
		}

		@Override
		public void disconnected() {
			listener.liveDataDisconnected();
		}

		@Override
		public void connectError(String msg) {
			listener.liveDataConnectError(msg);
		}

		protected synchronized void liveOn() {
			liveOn = true;
		}

		/**
		 * Turning live off can leave stored idle with nothing pending, so the stop condition is
		 * re-checked here.
		 */
		protected synchronized void liveOff() {
			liveOn = false;
			check();
		}

		/**
		 * If live is already off and nothing is fetching, stored is stopped straight away after it
		 * starts.
		 */
		protected synchronized void storedOn() {
			storedOn = true;
			check();
		}

		/**
		 * Resets the count so a later storedOn starts from zero, even if fetches were cut off
		 * without reaching end().
		 */
		protected synchronized void storedOff() {
			storedOn = false;
			fetchCount = 0;
		}

		@Override
		public synchronized void begin() {
			if (listener != null) {
				listener.storedDataBegin();
			}
			++fetchCount;
		}

		/**
		 * The count drops before check() runs, so the last end() can trigger stopStored().
		 */
		@Override
		public synchronized void end() {
			--fetchCount;
			if (listener != null) {
				listener.storedDataEnd();
			}
			check();
		}

		@Override
		public synchronized void progress(long num, long den) {
			if (listener != null) {
				// A den of zero gives NaN or infinity for the float; the value is not clamped.
				listener.storedDataProgress(1.0f * num / den);
			}
		}

		/**
		 * Called only from synchronized methods, so it runs under this object's lock. The stop is
		 * posted to the service thread, so the controller's lock is never taken under this one or
		 * under a type controller's lock held by the thread that ends the last fetch.
		 */
		private void check() {
			if (!liveOn && storedOn && fetchCount == 0) {
				service.add_custom_callback(new IHandleCustomCallback() {
					public void handle_custom_callback() {
						stopStored();
					}
				});
			}
		}

		@Override
		public synchronized void error(String msg) {
			if (listener != null) {
				listener.storedDataError(msg);
			}
		}
	}

	public interface TimeListener {
		void gotUtcTime(long utcTime, long accuracy);
	}

	public interface Listener {
		void liveDataConnected();

		void liveDataDisconnected();

		void liveDataConnectError(String error);

		void storedDataBegin();

		void storedDataEnd();

		void storedDataProgress(float val);

		void storedDataError(String error);
		
		void stopped();
	}

	private final TypeControllerCollection controller;
	private final IOService service;
	private final DataProgress dataProgress;
	private final ILiveDataProvider liveDataProvider;
	private final Listener listener;
	private Timer liveTimer;
	private Timer storedTimer;

	/**
	 * @param service IOService
	 * @param executor The executor used to request stored data from stored data provider.
	 *                 Use something like Executors.newSingleThreadExecutor().
	 * @param liveDataProvider   Default live data provider, if any
	 * @param storedDataProvider Default stored data provider, if any
	 * @param listener Callbacks about status updates
	 */
	public DataControllerAsio(IOService service, Executor executor, ILiveDataProvider liveDataProvider,
			IStoredDataProvider storedDataProvider, Listener listener) {
		this.service = service;
		dataProgress = new DataProgress();
		this.liveDataProvider = liveDataProvider;
		this.listener = listener;
		this.controller = new TypeControllerCollection(liveDataProvider, storedDataProvider, executor, dataProgress);
	}

	public boolean hasLiveData() {
		return controller.hasLiveData();
	}

	public boolean isLiveConnected() {
		return controller.isLiveConnected();
	}

	public boolean hasStoredData() {
		return controller.hasStoredData();
	}

	public void add(TypeController typeController) {
		controller.add(typeController);
	}

	public void remove(TypeController typeController) {
		controller.remove(typeController);
	}

	/**
	 * Asks the server for its time only while live is running; otherwise the listener is never
	 * called.
	 */
	public synchronized void getUtcTime(final TimeListener timeListener) {
		if (liveTimer != null) {
			liveDataProvider.getTimeOfServer(new ITimeOfServer() {
				@Override
				public void gotTimeOfServer(long time, long precision) {
					timeListener.gotUtcTime(time, precision);
				}
			});
		}
	}

	public synchronized boolean startLive() {
		// A second start while live runs does nothing, so no timer or listener is added twice.
		if (hasLiveData() && liveTimer == null) {
			// Keeps the IOService busy while live runs; the timer is cancelled in stopLive.
			liveTimer = Asio.keepRunning(service);
			controller.startLive();
			// The connection listener is added only when there is a Listener to forward events to;
			// stopLive removes it under the same test.
			if (liveDataProvider != null && listener != null) {
				liveDataProvider.addConnectionListener(dataProgress);
			}
			dataProgress.liveOn();
			return true;
		}
		return false;
	}

	public synchronized boolean stopLive() {
		if (liveTimer != null) {
			controller.stopLive();
			if (liveDataProvider != null && listener != null) {
				liveDataProvider.removeConnectionListener(dataProgress);
			}
			Asio.cancelTimer(service, liveTimer);
			dataProgress.liveOff();
			liveTimer = null;
			// stopped() is reported only when both live and stored are down.
			if (storedTimer == null && listener != null)
				listener.stopped();
			return true;
		}
		return false;
	}

	public synchronized boolean startStored() {
		// A second start while stored runs does nothing, so no timer is added twice.
		if (hasStoredData() && storedTimer == null) {
			storedTimer = Asio.keepRunning(service);
			controller.startStored();
			dataProgress.storedOn();
			return true;
		}
		return false;
	}

	public synchronized boolean stopStored() {
		if (storedTimer != null) {
			controller.stopStored();
			Asio.cancelTimer(service, storedTimer);
			dataProgress.storedOff();
			storedTimer = null;
			if (liveTimer == null && listener != null)
				listener.stopped();
			return true;
		}
		return false;
	}
}
