/*
 * Holds, for one race competitor, the latest list of control points passed, each with its passing
 * time. subscribe registers a latest-value controller for the race's MarksPassed type, which takes
 * no time range. Each record is decoded and its competitor is looked up; records for unknown
 * competitors are dropped. Every listed passing is then rebuilt as an Entry by looking up its
 * control point, and an Entry keeps a null control point when that lookup fails. The resulting
 * list is wrapped read-only and handed to the callback stamped with the record's timestamp.
 */
package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.ILatestDataReceiver;
import com.cydanex.client.io.LatestDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataMarksPassed;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.StringUtils;
import com.cydanex.utils.TimeUtils;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkPassingsData extends TimeObject
{
	/**
	 * A single passing pairs the resolved control point, which may be null, with the time of the
	 * passing.
	 */
	public static class Entry
	{
		private final ControlPoint controlPoint;
		private final long timestamp;

		//////////////////////////////////////////////////////////////////////

		private Entry(ControlPoint controlPoint, long timestamp)
		{
			this.controlPoint = controlPoint;
			this.timestamp = timestamp;
		}

		//////////////////////////////////////////////////////////////////////

		public ControlPoint getControlPoint()
		{
			return controlPoint;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		//////////////////////////////////////////////////////////////////////

		public String toString()
		{
			// A null control point prints as "null" through string concatenation, so toString does
			// not fail on a failed lookup.
			return controlPoint + " @ " + TimeUtils.formatDate(timestamp);
		}

		//////////////////////////////////////////////////////////////////////

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof Entry)
			{
				Entry that = (Entry) other;
				// the control point may be null when its lookup failed
				return this.timestamp == that.timestamp &&
						Comparators.equalObjects(this.controlPoint, that.controlPoint);
			}
			else return false;
		}

		@Override
		public int hashCode()
		{
			// This folds the 64-bit timestamp into an int the same way Long.hashCode does. For a
			// timestamp of 2^32 + 2, the high word 1 XOR the low word 2 gives 3. Only the
			// timestamp is hashed, which stays consistent with equals.
			return (int) (timestamp ^ (timestamp >>> 32));
		}
	}

	//////////////////////////////////////////////////////////////////////

	private final static Logger
	logger = Logger.getLogger(MarkPassingsData.class);

	//////////////////////////////////////////////////////////////////////

	private static AttachmentKeys attKeys = new AttachmentKeys();

	/**
	 * Each call hands out a new key from this class's own static AttachmentKeys, apart from those
	 * of the other data classes.
	 */
	public static AttKey newAttKey()
	{
		return attKeys.newKey();
	}

	//////////////////////////////////////////////////////////////////////

	private final List<Entry> passings;

	//////////////////////////////////////////////////////////////////////

	private MarkPassingsData(List<Entry> passings, long timestamp)
	{
		super(timestamp);
		// The stored list is a read-only view. subscribe passes in a fresh list it keeps no
		// reference to, so the passings cannot change afterwards.
		this.passings = Collections.unmodifiableList(passings);
	}

	//////////////////////////////////////////////////////////////////////

	public List<Entry> getPassings()
	{
		return passings;
	}

	//////////////////////////////////////////////////////////////////////

	public static TypeController subscribe(final Race race, final ICallbackData<RaceCompetitor, MarkPassingsData> callback)
	{
		final Event event = race.getEvent();

		// latest mark passings
		TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.MarksPassed);

		ILatestDataReceiver receiver = new ILatestDataReceiver()
		{
			@Override
			public void latestData(DataLatestBytes data, boolean isLiveData)
			{
				DataMarksPassed rec = new DataMarksPassed(data);
				RaceCompetitor racecomp = Helpers.lookupRaceCompetitor(event, race, rec.getIdentifier(), logger);
				if (racecomp != null)
				{
					// The decoded entries keep their order, and the rebuilt list has the same
					// length because no entry is skipped.
					List<DataMarksPassed.Entry> marks1 = rec.getMarks();
					List<Entry> marks2 = new ArrayList<Entry>(marks1.size());

					for (DataMarksPassed.Entry p : marks1)
						marks2.add(new Entry(Helpers.lookupControlPoint(event, p.getControlPoint(), logger), p.getTimestamp()));

					// The object takes the record's own timestamp rather than the time of any
					// single passing.
					callback.gotData(racecomp, new MarkPassingsData(marks2, rec.getTimestamp()), isLiveData);
				}
			}
		};

		// A latest-value controller takes no fromTime or toTime; each callback carries the whole
		// current list for one competitor.
		return new LatestDataController(descriptor, receiver);
	}

	//////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Entries are joined with " -> " in list order, and each one prints as its control point
		// and formatted time.
		return "MarkPassings time " + super.toString() +
				", passings " + StringUtils.merge(passings, " -> ");
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object obj)
	{
		// Equality needs the base-class check and equal passing lists according to
		// Comparators.equalLists.
		return super.equals(obj) && obj instanceof MarkPassingsData &&
			Comparators.equalLists(passings, ((MarkPassingsData) obj).passings);
	}

	@Override
	public int hashCode()
	{
		// Only the base hash is used, so objects equal under equals still hash alike whatever
		// their passings.
		return super.hashCode();
	}
}
