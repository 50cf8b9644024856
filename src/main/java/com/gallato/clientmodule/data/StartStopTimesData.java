package com.gallato.clientmodule.data;

import com.cydanex.client.io.ILatestDataReceiver;
import com.cydanex.client.io.LatestDataController;
import com.cydanex.client.io.RaceTimeController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataStartStopTimes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.TimeUtils;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.data.containers.EventLocationContainer;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

/**
 * Class representing a definition of the start/stop times for an Event or a Race.
 * This is optional information which will reflect the official start and stop times
 * of a race during normal race.
 */
public class StartStopTimesData extends TimeObject {
    /**
     * Key pool separate from the ones in other data classes; newAttKey draws from it.
     */
    private static AttachmentKeys attKeys = new AttachmentKeys();
    private final long start;
    private final long stop;


    /** Returns a new available attachment key. */
    public static AttKey newAttKey() {
        return attKeys.newKey();
    }


    /**
     * Constructor.
     * @param timestamp the timestamp of this definition.
     * @param start the start time, 0 if it is unknown
     * @param stop the stop time, 0 if it is unknown
     */
    public StartStopTimesData(long timestamp, long start, long stop) {
        super(timestamp);
        // Start and stop are stored as received; 0 in either means that time is unknown.
        this.start = start;
        this.stop = stop;
    }


    /** Returns the start time of this definition, 0 if it is unknown. */
    public long getStartTime() { return start; }

    /** Returns the stop time of this definition, 0 if it is unknown. */
    public long getStopTime() { return stop; }


    /**
     * Subscribes to the start/stop times information for a given event.
     * Never returns null.
     *
     * @param event a non-null event for which to subscribe
     * @param callback a non-null instance of ICallbackData that will be called
     * when start/stop times information is received.
     */
    public static TypeController subscribeEvent(final Event event,
            final ICallbackData<Event,StartStopTimesData> callback)
    {
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), DataTypes.StartStopTimes);
        ILatestDataReceiver receiver = new ILatestDataReceiver() {
            public void latestData(DataLatestBytes data, boolean isLiveData) {
                DataStartStopTimes rec = new DataStartStopTimes(data);
                // Times are passed through unchanged, so a 0 from the record reaches the callback
                // as unknown.
                callback.gotData(event, new StartStopTimesData(rec.getTimestamp(),
                        rec.getStartTime(), rec.getStopTime()), isLiveData);
            }
        };
        return new LatestDataController(descriptor, receiver);
    }


    /**
     * Subscribes to the start/stop times information for a given race.
     * Never returns null.
     *
     * @param race a non-null race for which to subscribe
     * @param callback a non-null instance of ICallbackData that will be called
     * when start/stop times information is received.
     */
    public static TypeController subscribeRace(final Race race,
            final ICallbackData<Race,StartStopTimesData> callback)
    {
        // The event location is read once, when subscribing, not on every message.
        EventLocationData eventLocationData = EventLocationContainer.getEventLocation(race.getEvent());

        // Same type as the event subscription, but scoped to this race by adding its id.
        TypeDescriptor descriptor = new TypeDescriptor(race.getEvent().getId(), race.getId(), DataTypes.StartStopTimes);
        ILatestDataReceiver receiver = new ILatestDataReceiver() {
            public void latestData(DataLatestBytes data, boolean isLiveData) {
                DataStartStopTimes rec = new DataStartStopTimes(data);
                callback.gotData(race, new StartStopTimesData(rec.getTimestamp(),
                        rec.getStartTime(), rec.getStopTime()), isLiveData);
            }
        };
        // Unlike the event variant, this controller is also given the race start time URL for this
        // race id.
        return new RaceTimeController(eventLocationData.getRaceStartTimeURL(race.getId()), descriptor, receiver);
    }


    private static String formatTime(long time) {
        // An unknown time of 0 prints as "?" rather than as a formatted date.
        return time == 0 ? "?" : TimeUtils.formatDate(time);
    }


    public String toString() {
        return "timestamp " + super.toString()
                + ", start " + formatTime(start)
                + ", stop " + formatTime(stop);
    }


    public boolean equals(Object obj) {
        // Requires an equal timestamp first, then equal start and stop values.
        if (!super.equals(obj) || !(obj instanceof StartStopTimesData)) return false;
        StartStopTimesData that = (StartStopTimesData)obj;
        return start == that.start && stop == that.stop;
    }


    public int hashCode() {
        // Hashes on the timestamp only, which stays consistent with equals because equal objects
        // share a timestamp.
        return super.hashCode();
    }
}
