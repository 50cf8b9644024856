package com.gallato.clientmodule.data.containers;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.data.MessageData;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.Attachments;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class to simplify the use of the {@link com.gallato.clientmodule.data.MessageData}
 * information stream. This provides methods for attaching, retrieval and subscription of the data
 * streams.
 */
public class MessageContainer {
    /**
     * Each key is created on first use; event and race keys are kept apart because they come from
     * different key pools.
     */
    private static AttKey eventLatestKey = null;
    private static AttKey raceLatestKey = null;

    /**
     * Used only to read sequence containers; a message is delivered only if a container is
     * attached under this key.
     */
    private static AttKey eventSequenceKey = null;
    private static AttKey raceSequenceKey = null;


    /** Stores the message per kind, unless a message of that kind with an equal or newer timestamp exists. */
    @SuppressWarnings("unchecked")
    private static <A extends Attachments> boolean set(A attachments, AttKey key, MessageData data)
    {
        // Holds one message per kind, keyed by the kind value.
        Map<Integer,MessageData> mesCon =
                (Map<Integer,MessageData>) attachments.getAttachment(key);
        if (mesCon == null) {
            // The map is created and attached on the first message for this object.
            mesCon = new HashMap<Integer,MessageData>();
            attachments.setAttachment(key, mesCon);
        }
        Integer k = data.getKind();
        MessageData cur = mesCon.get(k);
        // Only a strictly newer timestamp replaces the stored message of the same kind; on a tie
        // the first one stored is kept, and other kinds are unaffected.
        if (cur != null && data.getTimestamp() <= cur.getTimestamp()) return false;
        mesCon.put(k, data);
        return true;
    }


    /**
     * Retrieves the message objects for an event. If no message has been attached, this method will
     * return null.
     *
     * @param event
     *            a non-null instance of {@link Event}.
     * @return the messages, or null if none is attached.
     */
    @SuppressWarnings("unchecked")
    public static Map<Integer,MessageData> get(Event event) {
        // Null until the first event message has been stored.
        if (eventLatestKey == null) return null;
        return (Map<Integer,MessageData>) event.getAttachment(eventLatestKey);
    }


    /**
     * Updates the message objects for a given event.
     *
     * @param event a non-null instance of {@link Event}.
     * @param message a non-null instance of {@link MessageData}
     *
     * @return true if this object was added, false if it was discarded (because a newer message exists)
     */
    public static boolean set(Event event, MessageData message) {
        // Created on first use and shared by all events.
        if (eventLatestKey == null) eventLatestKey = Event.newAttKey();
        return set(event, eventLatestKey, message);
    }


    /**
     * Retrieves the message objects for a race. If no message has been attached, this method will
     * return null.
     *
     * @param race
     *            a non-null instance of {@link Race}.
     * @return the messages, or null if none is attached.
     */
    @SuppressWarnings("unchecked")
    public static Map<Integer,MessageData> get(Race race) {
        // Null until the first race message has been stored.
        if (raceLatestKey == null) return null;
        return (Map<Integer,MessageData>) race.getAttachment(raceLatestKey);
    }


    /**
     * Updates the message objects for a given race.
     *
     * @param race a non-null instance of {@link Race}.
     * @param message a non-null instance of {@link MessageData}
     *
     * @return true if this object was added, false if it was discarded (because a newer message exists)
     */
    public static boolean set(Race race, MessageData message) {
        // Created on first use and shared by all races.
        if (raceLatestKey == null) raceLatestKey = Race.newAttKey();
        return set(race, raceLatestKey, message);
    }


    /**
     * Subscribes to the latest message objects for a given event. When a message is received, the
     * event will be updated using {@link #set(Event,MessageData)}, and the information hook will be
     * called.
     *
     * @param event
     *            a non-null instance of {@link Event}.
     * @param hook
     *            a non-null instance of {@link IDataHook} which will be called when a new message
     *            is received.
     * @return the subscription controller.
     */
    public static TypeController subscribe(final Event event, final IDataHook<Event,MessageData> hook) {
        return MessageData.subscribeLatest(event, new ICallbackData<Event,MessageData>() {
            public void gotData(Event event, MessageData data, boolean isLiveData) {
                // The hook fires only when the message was stored, not when it was discarded as
                // stale.
                if (set(event, data)) hook.gotData(event, data);
            }
        });
    }


    /**
     * Subscribes to the latest race messages for a given race. When a message is received, the race
     * will be updated using {@link #set(Race,MessageData)}, and the information hook will be
     * called.
     *
     * @param race
     *            a non-null instance of {@link Race}.
     * @param hook
     *            a non-null instance of {@link IDataHook} which will be called when a new message
     *            is received.
     * @return the subscription controller.
     */
    public static TypeController subscribe(final Race race, final IDataHook<Race,MessageData> hook) {
        return MessageData.subscribeLatest(race, new ICallbackData<Race,MessageData>() {
            public void gotData(Race race, MessageData data, boolean isLiveData) {
                // The hook fires only when the message was stored, not when it was discarded as
                // stale.
                if (set(race, data)) hook.gotData(race, data);
            }
        });
    }


    /**
     * Registers a sequence message container for a given event.
     *
     * @param event
     *            a non-null instance of {@link Event}.
     */
    public static <C extends ITimeObjectContainer<MessageData>> void attach(
            Event event, ITimeObjectContainer.Factory<C> factory)
    {
        if (eventSequenceKey == null) eventSequenceKey = Event.newAttKey();
        // Replaces any container already attached, so earlier messages are discarded.
        event.setAttachment(eventSequenceKey, factory.newContainer());
    }


    /**
     * Registers a sequence message container for a given race.
     *
     * @param race
     *            a non-null instance of {@link Race}.
     */
    public static <C extends ITimeObjectContainer<MessageData>> void attach(
            Race race, ITimeObjectContainer.Factory<C> factory)
    {
        if (raceSequenceKey == null) raceSequenceKey = Race.newAttKey();
        race.setAttachment(raceSequenceKey, factory.newContainer());
    }


    /**
     * Subscribes to the sequence of messages for a given event. When a message is received, it is
     * added to the event's attached container, if any, and then the information hook will be called.
     *
     * @param event
     *            a non-null instance of {@link Event}.
     */
    public static <C extends ITimeObjectContainer<MessageData>> TypeController subscribe(
            final Event event, long fromTime, long toTime, final IDataHook<Event,MessageData> hook)
    {
        return MessageData.subscribeSequence(event,
                new ICallbackData<Event,MessageData>() {
                    public void gotData(Event event, MessageData data, boolean isLiveData) {
                        // The container is looked up on every message; with none attached the
                        // message is dropped and the hook is not called.
                        @SuppressWarnings("unchecked")
                        C con = (C) event.getAttachment(eventSequenceKey);
                        if (con != null && con.add(data)) hook.gotData(event, data);
                    }
                }, fromTime, toTime);
    }


    /**
     * Subscribes to the sequence of messages for a given race. When a message is received, it is
     * added to the race's attached container, if any, and then the information hook will be called.
     */
    public static <C extends ITimeObjectContainer<MessageData>> TypeController subscribe(
            final Race race, long fromTime, long toTime, final IDataHook<Race,MessageData> hook)
    {
        return MessageData.subscribeSequence(race, new ICallbackData<Race,MessageData>() {
            public void gotData(Race race, MessageData data, boolean isLiveData) {
                // The container is looked up on every message; with none attached the message is
                // dropped and the hook is not called.
                @SuppressWarnings("unchecked")
                C con = (C) race.getAttachment(raceSequenceKey);
                if (con != null && con.add(data)) hook.gotData(race, data);
            }
        }, fromTime, toTime);
    }
}
