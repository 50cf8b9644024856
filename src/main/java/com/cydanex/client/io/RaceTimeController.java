/*
 * Adds to latest-data handling a background thread that runs only when the descriptor names a race
 * and a start-time file URL is given, and reads that file about once a minute. Each time the value
 * on its first line changes, start/stop times built from it go to the receiver as live latest
 * data. Stopping live cancels the thread.
 */
package com.cydanex.client.io;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataStartStopTimes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RaceTimeController extends LatestDataController 
{
	private static final Logger logger = Logger.getLogger(RaceTimeController.class); 
	
	private static final int SECONDS_TO_WAIT = 60; //seconds to wait before checking the start time file.
	private StartTimeFilePoller startTimeFilePoller;
	
	public RaceTimeController(String raceStartTimeFile, TypeDescriptor descriptor, ILatestDataReceiver receiver)
	{
		super(descriptor, receiver);
		
		// With no race or no file, no poller exists, and the null test in stopLive covers that
		// case.
		if (descriptor.getRace() != null && raceStartTimeFile != null)
		{			
			try 
			{
				URL startTimeURL = new URL(raceStartTimeFile);
				startTimeFilePoller = new StartTimeFilePoller(startTimeURL);
				startTimeFilePoller.start();				
			} 
			catch (MalformedURLException ex) 
			{
				// A malformed URL is only logged; the controller still works, just without start
				// times.
				logger.error("Impossible to get the RaceStartTime file in " + raceStartTimeFile);				
			}			
		}
	}
	
	@Override
	public synchronized void stopLive()
	{
		super.stopLive();
		// Cancel sets a flag and wakes the poller from its sleep, so it ends at once.
		if (startTimeFilePoller != null) startTimeFilePoller.cancel();
	}	
	
	private class StartTimeFilePoller extends Thread
	{
		private final URL raceStartTimeFile;
		private volatile boolean isCancelled = false;
		/**
		 * -1 can never equal a parsed value, which is a multiple of 1000, or 0 for an empty file,
		 * so the first read is always sent.
		 */
		private long previousStartTime = -1;
		
		public StartTimeFilePoller(URL raceStartTimeFile)
		{
			this.raceStartTimeFile = raceStartTimeFile;
		}
		
		public void cancel()
		{
			this.isCancelled = true;
			interrupt();
		}
		
		@Override 
		public void run()
		{
			while(!this.isCancelled)
			{	
				try
				{
					URLConnection connection = this.raceStartTimeFile.openConnection();
					connection.setUseCaches(false);
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
					{
						String line = "";
						long startTime = 0;
						
						// The first line holds seconds, turned into milliseconds (1500 becomes
						// 1500000); a missing or empty line gives 0, and a non-numeric line
						// throws, is caught below, and polling goes on.
						if (((line = reader.readLine()) != null) && !line.equals(""))				
							startTime = Long.valueOf(line) * 1000;					
						
						if (previousStartTime != startTime)
						{
							DataStartStopTimes dataStartStopTimes = new DataStartStopTimes(TimeUtils.getUTCTime(), startTime, 0);				
							receiver.latestData(dataStartStopTimes.getDataLatestBytes(), true);					
							previousStartTime = startTime;
						}
					}
				}
				catch(Exception ex)
				{
					logger.error("Error retrieving the RaceStartTime", ex);
				}
				
				// The wait is 60000 ms; an interrupt from cancel ends it early, and the loop test
				// then sees the flag.
				try { Thread.sleep(SECONDS_TO_WAIT * 1000); } catch(Exception ex) { }
			}
		}
	}
}
