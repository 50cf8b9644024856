/*
 * Turns each time-stamped position-offset record of a race into an immutable value tied to a race
 * competitor. subscribe builds a sequence controller for the race's CompetitorPositionOffset data
 * between fromTime and toTime. Each record that arrives is decoded, its competitor id is resolved
 * through Helpers, and the record time and offset go to the callback together with the live flag.
 * Records whose competitor cannot be found are dropped. Equality adds an offset tolerance to the
 * base-class check, and hashing is left to the base class.
 */
package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.ISequenceDataReceiver;
import com.cydanex.client.io.SequenceDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataCompetitorPositionOffset;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.StringUtils;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

public class CompetitorPositionOffsetData extends TimeObject
{
	private final static Logger logger = Logger.getLogger(CompetitorPositionOffsetData.class);

	//////////////////////////////////////////////////////////////////////

	private static AttachmentKeys attKeys = new AttachmentKeys();

	/**
	 * Each call hands out a new key from this class's own static AttachmentKeys, which is kept
	 * apart from the key sets of the other data classes.
	 */
	public static AttKey newAttKey()
	{
		return attKeys.newKey();
	}

	//////////////////////////////////////////////////////////////////////

	private final double offset;

	//////////////////////////////////////////////////////////////////////

	private CompetitorPositionOffsetData(long timestamp, double offset)
	{
		super(timestamp);
		this.offset = offset;
	}

	//////////////////////////////////////////////////////////////////////

	/**
	 * @return the offset
	 */
	public double getOffset()
	{
		return offset;
	}

	//////////////////////////////////////////////////////////////////////

	public static TypeController subscribe(final Race race, final ICallbackData<RaceCompetitor, CompetitorPositionOffsetData> callback,
											  long fromTime, long toTime)
	{
		// The event is used twice: its id goes into the descriptor, and it is captured by the
		// receiver for the competitor lookup.
		final Event event = race.getEvent();

		// positions by time
		TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.CompetitorPositionOffset);

		ISequenceDataReceiver receiver = new ISequenceDataReceiver()
		{
			@Override
			public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData)
			{
				DataCompetitorPositionOffset rec = new DataCompetitorPositionOffset(data);
				// A null result means the competitor id is not known in this race, and the record
				// is then dropped without a callback.
				RaceCompetitor racecomp = Helpers.lookupRaceCompetitor(event, race, rec.getCompetitor(), logger);
				if (racecomp != null)
					callback.gotData(racecomp, new CompetitorPositionOffsetData(data.getTime(), rec.getOffset()), isLiveData);
			}
		};

		// fromTime and toTime are passed unchanged to the controller, which bounds the sequence it
		// requests.
		return new SequenceDataController(descriptor, receiver, fromTime, toTime);
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object obj)
	{
		// Offsets within 0.000001 of each other count as equal, so 1.0000004 and 1.0000010 match.
		// super.equals runs first, and the instanceof test guards the cast.
		return super.equals(obj) && obj instanceof CompetitorPositionOffsetData &&
			Comparators.equalsEpsilon(offset, ((CompetitorPositionOffsetData) obj).offset, 0.000001);
	}

	@Override
	public int hashCode()
	{
		// The offset is left out of the hash because offsets within the tolerance count as equal
		// and must hash alike.
		return super.hashCode();
	}

	//////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "CompPosOffset " + super.toString() + ", offset " + StringUtils.double8decimals(offset);
	}
}
