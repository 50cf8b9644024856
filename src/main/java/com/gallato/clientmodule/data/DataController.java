/*
 * Runs live and stored data delivery through one DataControllerAsio, which shares an IOService and
 * a cached thread pool. The constructor builds providers for the live and stored URIs on that
 * service. add and remove register type controllers, and run starts both sources and then drives
 * the IO service on the calling thread. A UTC time request made before run starts is held and
 * issued once both sources are started; the started flag and the held listener are guarded by this
 * object's lock. stop always stops live data, and stops stored data only when asked.
 */
package com.gallato.clientmodule.data;

import com.cydanex.asio.IOService;
import com.cydanex.autolog.Logger;
import com.cydanex.client.io.DataControllerAsio;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.livedata.provider.LiveDataProviderFactory;
import com.cydanex.dataflow.storeddata.StoredDataProviderFactory;
import com.cydanex.utils.Asio;
import com.cydanex.utils.SystemUtils;
import com.cydanex.utils.Threads;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DataController
implements Runnable
{
	/** The logger. */
	private final static Logger logger = Logger.getLogger(DataController.class);

	//////////////////////////////////////////////////////////////////////

	private final DataControllerAsio controller;
	/**
	 * Both providers and the asio controller are built on this service; nothing is processed until
	 * run drives it.
	 */
	private final IOService service = new IOService();
	/**
	 * The pool creates threads on demand, and their names come from the "STRD-" prefix. run shuts
	 * it down after the IO service returns.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new Threads.ThreadFactory("STRD-", 4));

	/**
	 * Holds a time request made before run() started live; it is issued when run() starts.
	 */
	private TimeListener timeListenerInQueue;
	/**
	 * Set once run() has started both sources; from then on time requests are passed on at once.
	 */
	private boolean started = false;

	//////////////////////////////////////////////////////////////////////

	public static interface Listener extends DataControllerAsio.Listener
	{
	}

	public static interface TimeListener extends DataControllerAsio.TimeListener
	{
	}

	//////////////////////////////////////////////////////////////////////

	public DataController(URI liveUri, URI storedUri, Listener listener)
	throws FileNotFoundException, MalformedURLException
	{
		LiveDataProviderFactory.createFromUri(liveUri, service, "TTCM", SystemUtils.globalUUID.toString());
		// The listener passed in receives the asio controller's notifications through the Listener
		// interface, which adds nothing to DataControllerAsio.Listener.
		controller = new DataControllerAsio(
            service, executor,
            LiveDataProviderFactory.createFromUri(liveUri, service, "TTCM", SystemUtils.globalUUID.toString()),
            StoredDataProviderFactory.createFromUri(storedUri, service),
            listener);
	}

	//////////////////////////////////////////////////////////////////////

	public boolean hasLiveData()
	{
		return controller.hasLiveData();
	}

	//////////////////////////////////////////////////////////////////////

	public boolean isLiveConnected()
	{
		return controller.isLiveConnected();
	}

	//////////////////////////////////////////////////////////////////////

	public boolean hasStoredData()
	{
		return controller.hasStoredData();
	}

	//////////////////////////////////////////////////////////////////////

	public void add(TypeController typeController)
	{
		controller.add(typeController);
	}

	//////////////////////////////////////////////////////////////////////

	public void remove(TypeController typeController)
	{
		controller.remove(typeController);
	}

	//////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Both sources are started before the held time request is issued, so that request never
		// reaches a controller that has not begun.
		controller.startLive();
		controller.startStored();

		// The calling thread runs the IO service loop below at normal priority.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

		// This uses the same lock as getUtcTime, so a concurrent request is either held before
		// this block runs or sees started and goes straight through.
		synchronized (this)
		{
			started = true;
			if (timeListenerInQueue != null)
				controller.getUtcTime(timeListenerInQueue);
		}

		// This runs the IO service on this thread. The executor shutdown below happens only after
		// it returns.
		Asio.runIOService(service, logger);

		try
		{
			// shutdown accepts no new tasks but lets the tasks already submitted run on.
			executor.shutdown();
		}
		catch (Exception ex)
		{
			logger.warn("Error during executor shutdown", ex);
		}

		try
		{
			// This waits up to 300 seconds for the submitted tasks to end before run returns.
			executor.awaitTermination(300, TimeUnit.SECONDS);
		}
		catch (Exception ex)
		{
		}
	}

	//////////////////////////////////////////////////////////////////////

	/**
	 * Requests the UTC time. Once run() has started live the request is passed on at once,
	 * otherwise the listener is kept and the request is issued when run() starts.
	 *
	 * @param timeListener the object to be called with the time
	 */
	public synchronized void getUtcTime(TimeListener timeListener)
	{
		// Only one listener is held. A second call before run starts replaces the first, which
		// then never gets a time.
		if (started)
			controller.getUtcTime(timeListener); else
			timeListenerInQueue = timeListener;
	}

	//////////////////////////////////////////////////////////////////////

	public void stop(boolean abortStored)
	{
		// Without abortStored, stored data delivery carries on after live data has stopped.
		controller.stopLive();
		if (abortStored)
			controller.stopStored();
	}
}
