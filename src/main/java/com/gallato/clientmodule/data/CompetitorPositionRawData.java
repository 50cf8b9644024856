/*
 * Turns each time-stamped raw position record of a race into a Position tied to a race competitor.
 * subscribe requests the race's CompetitorPositionRaw sequence between fromTime and toTime. Each
 * record is decoded and its competitor id is resolved through Helpers. The compressed position
 * then goes to the callback, stamped with the record time and flagged live or stored as the
 * controller reports. Records for unknown competitors are dropped. The class adds no fields, so
 * equality and hashing are Position's.
 */
package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.ISequenceDataReceiver;
import com.cydanex.client.io.SequenceDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataCompetitorPositionRaw;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.PositionCompressed;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

public class CompetitorPositionRawData extends Position
{
	private final static Logger
	logger = Logger.getLogger(CompetitorPositionRawData.class);

	//////////////////////////////////////////////////////////////////////

	private static AttachmentKeys attKeys = new AttachmentKeys();

	/**
	 * Each call hands out a new key from this class's own static AttachmentKeys, separate from
	 * those of the other data classes.
	 */
	public static AttKey newAttKey()
	{
		return attKeys.newKey();
	}

	//////////////////////////////////////////////////////////////////////

	private CompetitorPositionRawData(long timestamp, PositionCompressed position)
	{
		// The compressed position is handed to Position as received, without being decoded here.
		super(timestamp, position);
	}

	//////////////////////////////////////////////////////////////////////

	public static TypeController subscribe(final Race race, final ICallbackData<RaceCompetitor, CompetitorPositionRawData> callback,
											  long fromTime, long toTime)
	{
		final Event event = race.getEvent();

		// positions
		TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.CompetitorPositionRaw);

		ISequenceDataReceiver receiver = new ISequenceDataReceiver()
		{
			@Override
			public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData)
			{
				DataCompetitorPositionRaw rec = new DataCompetitorPositionRaw(data);
				RaceCompetitor racecomp = Helpers.lookupRaceCompetitor(event, race, rec.getCompetitor(), logger);
				// A null result means the competitor id is unknown in this race, so no callback is
				// made for the record.
				if (racecomp != null)
					callback.gotData(racecomp,
								 	 new CompetitorPositionRawData(data.getTime(), rec.getPosition()),
								 	 isLiveData);
			}
		};

		return new SequenceDataController(descriptor, receiver, fromTime, toTime);
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public String toString()
	{
		// The prefix tells raw positions apart from snapped ones, which share the Position
		// description.
		return "Raw " + super.toString();
	}
}
