package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * Where the files of an event lie: beside its parameters file.
 */
public class EventLocationData
{
	private final static Logger logger = Logger.getLogger(EventLocationData.class);

	private final URL paramsURL;

	public EventLocationData(URL paramsURL)
	{
		this.paramsURL = paramsURL;
	}

	/**
	 * @return the URL of the file "RaceStartTime-&lt;race id&gt;.txt" beside the parameters file,
	 *         whose first line is the race start in seconds; null without a parameters URL
	 */
	public String getRaceStartTimeURL(UUID raceId)
	{
		if (paramsURL == null)
			return null;
		try
		{
			// Resolved against the parameters URL, so the name replaces its last path segment.
			return new URL(paramsURL, "RaceStartTime-" + raceId + ".txt").toString();
		}
		catch (MalformedURLException ex)
		{
			// A malformed URL is logged and gives null, as does a missing parameters URL.
			logger.warn("No race start time URL beside " + paramsURL, ex);
			return null;
		}
	}
}
