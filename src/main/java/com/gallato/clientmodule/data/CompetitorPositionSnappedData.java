/*
 * Turns each time-stamped snapped-position record of a race into a Position that also carries an
 * offset, tied to a race competitor. subscribe requests the race's CompetitorPositionSnapped
 * sequence between fromTime and toTime. Each record is decoded, its competitor is resolved through
 * Helpers, and the position and offset go to the callback with the record time. Records whose
 * competitor is unknown are dropped. Equality adds an offset tolerance to Position's check, and
 * hashing stays with Position.
 */
package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.ISequenceDataReceiver;
import com.cydanex.client.io.SequenceDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataCompetitorPositionSnapped;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.PositionCompressed;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.StringUtils;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

public class CompetitorPositionSnappedData extends Position
{
	/** The logger. */
	private final static Logger
	logger = Logger.getLogger(CompetitorPositionSnappedData.class);

	//////////////////////////////////////////////////////////////////////

	private static AttachmentKeys attKeys = new AttachmentKeys();

	/**
	 * Each call hands out a new key from this class's own static AttachmentKeys, apart from the
	 * keys of the other data classes.
	 */
	public static AttKey newAttKey()
	{
		return attKeys.newKey();
	}

	//////////////////////////////////////////////////////////////////////

	private final double offset;

	//////////////////////////////////////////////////////////////////////

	private CompetitorPositionSnappedData(long timestamp, PositionCompressed position, double offset)
	{
		// The position goes to Position, while the offset is the only state this class adds.
		super(timestamp, position);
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

	public static TypeController subscribe(final Race race, final ICallbackData<RaceCompetitor, CompetitorPositionSnappedData> callback,
											  long fromTime, long toTime)
	{
		final Event event = race.getEvent();

		// positions snapped
		TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.CompetitorPositionSnapped);

		ISequenceDataReceiver receiver = new ISequenceDataReceiver()
		{
			@Override
			public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData)
			{
				DataCompetitorPositionSnapped rec = new DataCompetitorPositionSnapped(data);
				// A null result means the competitor id is not in this race, and the record is
				// then skipped.
				RaceCompetitor racecomp = Helpers.lookupRaceCompetitor(event, race, rec.getCompetitor(), logger);
				if (racecomp != null)
					callback.gotData(racecomp,
								 	 new CompetitorPositionSnappedData(data.getTime(), rec.getPosition(), rec.getOffset()),
								 	 isLiveData);
			}
		};

		return new SequenceDataController(descriptor, receiver, fromTime, toTime);
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object obj)
	{
		// Offsets within 0.000001 count as equal. For example, 2.5 and 2.5000008 match because
		// their difference of 0.0000008 is below the tolerance. The instanceof test guards the
		// cast.
		return super.equals(obj) && obj instanceof CompetitorPositionSnappedData &&
			Comparators.equalsEpsilon(offset, ((CompetitorPositionSnappedData) obj).offset, 0.000001);
	}

	@Override
	public int hashCode()
	{
		// The offset stays out of the hash so that objects equal within the tolerance still hash
		// alike.
		return super.hashCode();
	}

	//////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "CompPosSnapped " + super.toString() + ", offset " + StringUtils.double8decimals(offset);
	}
}
