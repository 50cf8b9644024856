/*
 * Keeps the newest StartStopTimesData attached to each Event or Race, accepting a value only when
 * its timestamp is strictly later than the stored one. Events and races use separate attachment
 * keys, each created on its first set, so get returns null until then. The subscribe methods pass
 * incoming data through set and call the hook only for values that were actually stored.
 */
package com.gallato.clientmodule.data.containers;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.data.StartStopTimesData;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.Attachments;

public class StartStopTimesContainer {
    private static AttKey eventKey = null;
    private static AttKey raceKey = null;

    private static <A extends Attachments> boolean set(A attachments, AttKey key, StartStopTimesData data) {
        if (eventKey == null)
            eventKey = Event.newAttKey();

        StartStopTimesData cur = (StartStopTimesData)attachments.getAttachment(key);
        // Equal timestamps are rejected: with 100 stored, an incoming 100 returns false, while an
        // incoming 150 replaces it and returns true.
        if (cur == null || (data.getTimestamp() > cur.getTimestamp())) {
            attachments.setAttachment(key, data);
            return true;
        }
        return false;
    }

    public static StartStopTimesData get(Event event) {
        // No key means set was never called for any event, so nothing can be attached yet.
        if (eventKey == null)
            return null;

        return (StartStopTimesData)event.getAttachment(eventKey);

    }

    public static boolean set(Event event, StartStopTimesData data) {
        if (eventKey == null)
            eventKey = Event.newAttKey();

        return set(event, eventKey, data);
    }

    public static TypeController subscribe(Event event, final IDataHook<Event, StartStopTimesData> hook) {
        return StartStopTimesData.subscribeEvent(event, new ICallbackData<Event, StartStopTimesData>() {
            @Override
            public void gotData(Event event, StartStopTimesData data, boolean isLiveData) {
                // Stale or repeated data is dropped here, so the hook sees only values that
                // replaced the stored one, and the live flag is not passed on.
                if(StartStopTimesContainer.set(event, data))
                    hook.gotData(event, data);
            }
        });
    }

    public static StartStopTimesData get(Race race) {
        // As with events, no race key means no race data has been stored.
        if (raceKey == null)
            return null;

        return (StartStopTimesData)race.getAttachment(raceKey);

    }

    public static boolean set(Race race, StartStopTimesData data) {
        // Created on first use, then shared by every race.
        if (raceKey == null)
            raceKey = Race.newAttKey();

        return set(race, raceKey, data);
    }

    public static TypeController subscribe(Race race, final IDataHook<Race, StartStopTimesData> hook) {
      return StartStopTimesData.subscribeRace(race, new ICallbackData<Race, StartStopTimesData>() {
            @Override
            public void gotData(Race race, StartStopTimesData data, boolean isLiveData) {
                if(StartStopTimesContainer.set(race, data))
                    hook.gotData(race, data);
            }
        });
    }

}
