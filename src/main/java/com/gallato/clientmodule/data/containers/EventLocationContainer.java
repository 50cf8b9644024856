/*
 * Attaches an EventLocationData built from a parameters URL to an Event and reads it back, using
 * one key allocated when the class loads.
 */
package com.gallato.clientmodule.data.containers;

import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.data.EventLocationData;
import com.gallato.clientmodule.details.AttKey;

import java.net.URL;

public class EventLocationContainer {
    /**
     * Shared by setup and getEventLocation, so both address the same attachment slot.
     */
    private static final AttKey keyEventLocation = Event.newAttKey();

    public static void setup(Event event, URL paramsURL) {
        event.setAttachment(keyEventLocation, new EventLocationData(paramsURL));
    }

    public static EventLocationData getEventLocation(Event event) {
        return (EventLocationData) event.getAttachment(keyEventLocation);
    }
}
