/*
 * Identifies a data stream by an event UUID, an optional race UUID and an integer type code. It
 * converts to and from ByteBuffers in two layouts: a full one that always holds both UUIDs, and a
 * trimmed one that drops the race when it is null. Equality, hashing and ordering all use the same
 * three fields, so equal descriptors also compare as 0.
 */
package com.cydanex.dataflow.protocol;

import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.protocol.Helpers;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.UUID;

public class TypeDescriptor implements Comparable<TypeDescriptor> {
    /**
     * Byte length of the full layout written by toBuffer: 16 for each of the two UUIDs plus 4 for
     * the int, 36 in all. A trimmed write without a race is 16 shorter.
     */
    public static final int size = 16 + 16 + 4;
    
    private final UUID event;
    private final UUID race;
    private final int type;
    
    public TypeDescriptor(UUID event, UUID race, int type) {
        this.event = event;
        this.race = race;
        this.type = type;
    }
    public TypeDescriptor(EventRace event_race, int type) {
        this(event_race.event(), event_race.race(), type);
    }
    public TypeDescriptor(UUID event, int type) {
        this(event, null, type);
    }
    
    /**
     * Reads the full layout, in the same field order that toBuffer writes.
     */
    public TypeDescriptor(ByteBuffer buffer) {
        event = Helpers.getUUID(buffer);
        race = Helpers.getUUID(buffer);
        type = buffer.getInt();
    }
    
    /**
     * Reads the race UUID only if hasRace is set; otherwise race is null.
     */
    public TypeDescriptor(ByteBuffer buffer, boolean hasRace) {
        event = Helpers.getUUID(buffer);
        race = hasRace ? Helpers.getUUID(buffer) : null;
        type = buffer.getInt();
    }
    
    /**
     * The bytes carry no marker for whether a race is present. The reader must therefore pass the
     * same hasRace to the two-argument buffer constructor, or the type int is read from the wrong
     * offset.
     */
    public void toBufferTrim(ByteBuffer buffer) {
        Helpers.putUUID(buffer, event);
        if (hasRace())
            Helpers.putUUID(buffer, race);
        buffer.putInt(type);
    }
    
    public void toBuffer(ByteBuffer buffer) {
        Helpers.putUUID(buffer, event);
        Helpers.putUUID(buffer, race);
        buffer.putInt(type);
    }
    
    public boolean hasRace() {
        return race != null;
    }
    public UUID getEvent() {
        return event;
    }
    public UUID getRace() {
        return race;
    }
    public EventRace getEventRace() {
        return new EventRace(event, race);
    }
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Descriptors without a race print as "event|type"; those with one print as
        // "event,race|type".
        return race == null ?
            event + "|" + DataTypes.dataTypeToString(type) :
            event + "," + race + "|" + DataTypes.dataTypeToString(type);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TypeDescriptor) {
            TypeDescriptor that = (TypeDescriptor) other;
            return this.type == that.type 
                    && Comparators.equalObjects(this.event, that.event)
                    && Comparators.equalObjects(this.race, that.race);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // A null event or race adds 0, matching equals, which also treats two nulls as equal.
        hash = 23 * hash + (this.event != null ? this.event.hashCode() : 0);
        hash = 23 * hash + (this.race != null ? this.race.hashCode() : 0);
        hash = 23 * hash + this.type;
        return hash;
    }

    @Override
    public int compareTo(TypeDescriptor that) {
        // Orders by event, then race, then type, so sorted descriptors group by event first.
        int c = Comparators.compareUUIDs(this.event, that.event);
        if (c != 0)
            return c;
        c = Comparators.compareUUIDs(this.race, that.race);
        if (c != 0)
            return c;
        return this.type - that.type;
    }
}
