/*
 * Turns each time-stamped control-point position record of an event into a Position tied to a
 * ControlPoint. subscribe requests the ControlPointPosition sequence for the whole event, since
 * the descriptor has no race id. Each record is decoded and its control point is looked up by id.
 * The position then goes to the callback with the record's order value stored as index. Records
 * for unknown control points are dropped. Equality also requires equal index, while hashing stays
 * with Position.
 */
package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.ISequenceDataReceiver;
import com.cydanex.client.io.SequenceDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataControlPointPosition;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.PositionCompressed;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

public class ControlPointPositionData extends Position
{
	/** The logger. */
	private final static Logger
	logger = Logger.getLogger(ControlPointPositionData.class);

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

	private final int index;

	//////////////////////////////////////////////////////////////////////

	private ControlPointPositionData(long timestamp, PositionCompressed position, int index)
	{
		// index holds the record's getOrder() value, as filled in by subscribe.
		super(timestamp, position);
		this.index = index;
	}

	//////////////////////////////////////////////////////////////////////

	public int getIndex()
	{
		return this.index;
	}

	//////////////////////////////////////////////////////////////////////

	public static TypeController subscribe(final Event event, final ICallbackData<ControlPoint, ControlPointPositionData> callback,
											  long fromTime, long toTime)
	{
		// control point positions
		TypeDescriptor descriptor = new TypeDescriptor(event.getId(), DataTypes.ControlPointPosition);

		ISequenceDataReceiver receiver = new ISequenceDataReceiver()
		{
			@Override
			public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData)
			{
				DataControlPointPosition rec = new DataControlPointPosition(data);
				// A null result means the control point id is unknown in this event, and no
				// callback is made.
				ControlPoint cp = Helpers.lookupControlPoint(event, rec.getControlPointId(), logger);
				if (cp != null)
					callback.gotData(cp,
								 	 new ControlPointPositionData(data.getTime(), rec.getPosition(), rec.getOrder()),
								 	 isLiveData);
			}
		};

		return new SequenceDataController(descriptor, receiver, fromTime, toTime);
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object obj)
	{
		// Two records at the same position but with a different order value are not equal.
		return super.equals(obj) && obj instanceof ControlPointPositionData &&
			index == ((ControlPointPositionData) obj).index;
	}

	@Override
	public int hashCode()
	{
		// index is left out of the hash. Objects equal under equals still hash alike because they
		// share the Position part.
		return super.hashCode();
	}

	//////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ControlPoint " + super.toString() + ", index " + index;
	}
}
