/*
 * Checks the event model and the timestamp container. Every race gets a race competitor for every
 * competitor, whether the race was added before or after that competitor. The container keeps
 * objects sorted by timestamp, refuses a second object with the same timestamp, and finds floors.
 */
package com.gallato.clientmodule;

import com.gallato.clientmodule.data.TimeObject;
import com.gallato.clientmodule.data.containers.TimestampContainer;
import org.junit.Test;

import java.util.Iterator;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class EventModelTest {

    @Test
    public void racesGetEveryCompetitorWhateverTheOrder() {
        Event event = new Event(UUID.randomUUID(), "E");
        CompetitorClass cls = event.addCompetitorClass(UUID.randomUUID(), "C");
        // early is added before c1 and late after it, and c2 comes after both, which covers each
        // order.
        Race early = event.addRace(UUID.randomUUID(), "early");
        Competitor c1 = event.addCompetitor(UUID.randomUUID(), "One", "ONE", "NOR", cls);
        Race late = event.addRace(UUID.randomUUID(), "late");
        Competitor c2 = event.addCompetitor(UUID.randomUUID(), "Two", "TWO", "SWE", cls);
        for (Race race : new Race[] { early, late }) {
            assertEquals(2, race.getRaceCompetitorList().size());
            assertNotNull(race.getRaceCompetitor(c1));
            assertNotNull(race.getRaceCompetitor(c2));
        }
        // toString gives the race's name.
        assertEquals("late", late.toString());
    }

    @Test
    public void timestampContainerKeepsOrderAndFloor() {
        TimestampContainer<TimeObject> con = new TimestampContainer<TimeObject>();
        con.add(new TimeObject(20));
        con.add(new TimeObject(10));
        // A second object with timestamp 20 is refused, and add returns false.
        assertFalse(con.add(new TimeObject(20)));
        Iterator<TimeObject> it = con.iterator();
        assertEquals(10, it.next().getTimestamp());
        assertEquals(20, it.next().getTimestamp());
        // The floor of 19 is 10, and nothing lies at or below 9, so that gives null.
        assertEquals(10, con.floor(19).getTimestamp());
        assertEquals(20, con.floor(20).getTimestamp());
        assertNull(con.floor(9));
    }
}
