/*
 * Pairs an event UUID with an optional race UUID and writes them as a fixed 32-byte block, event
 * first. The buffer constructor reads them back in that same order. Equality and hashing treat
 * null in either field as a value of its own, so they stay consistent with each other.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EventRace
{
    private final UUID event;
    private final UUID race;
    
    /**
     * Two 16-byte UUIDs.
     */
    public final static int size = 16 + 16;
    
    public EventRace(UUID event, UUID race)
    {
        this.event = event;
        this.race = race;
    }
    
    public EventRace(ByteBuffer buffer)
    {
        event = Helpers.getUUID(buffer);
        race = Helpers.getUUID(buffer);
    }
    
    public void to_buffer(ByteBuffer buffer)
    {
        Helpers.putUUID(buffer, event);
        Helpers.putUUID(buffer, race);
    }
    
    public UUID event()
    {
        return event;
    }

    public UUID race()
    {
        return race;
    }

    @Override
    public String toString()
    {
        // A null race prints the event alone; otherwise the event and race are joined by a comma.
        return race == null ? event.toString() : event + "," + race;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj == null) || !(obj instanceof EventRace))
            return false;

        EventRace that = (EventRace)obj;

        return Comparators.equalObjects(this.event, that.event) && Comparators.equalObjects(this.race, that.race);
    }

    @Override
    public int hashCode()
    {
        // Combines both fields with null mapped to 0, matching the null handling in equals.
        int hash = 7;
        hash = 83 * hash + (this.event != null ? this.event.hashCode() : 0);
        hash = 83 * hash + (this.race != null ? this.race.hashCode() : 0);
        return hash;
    }
}
