/*
 * Tests that KeyValue.setup turns a key = value parameters file, given by URL, into an Event whose
 * race, classes, control points, routes and competitors can be looked up by UUID, and that
 * Info.showEventInfo prints that event. Each test writes its text to a temporary file with write
 * and passes the file's URL to setup.
 */
package com.gallato.clientmodule.setup;

import com.gallato.clientmodule.Competitor;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.Route;
import com.gallato.clientmodule.data.containers.RouteContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J1: the event model from a parameters file.
 */
public class KeyValueTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the two tests
     * never share files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixed UUIDs are both written into params and used for the lookups, so parsed objects can be
     * matched to their entries.
     */
    public static final UUID event = UUID.fromString("7AB4E35B-2C34-407F-8C86-9592880674C9");
    public static final UUID race = UUID.fromString("B90B7ACA-CF3F-4FD6-B466-1854E819DE76");
    public static final UUID cp1 = UUID.fromString("8FD2E279-E7B2-4DA2-BE7F-466857C82F58");
    public static final UUID cp2 = UUID.fromString("607129C7-1E33-4E02-B587-9EEFD87DA91F");
    public static final UUID comp1 = UUID.fromString("24D83CA1-440E-4219-AE7A-8A4BE8332673");
    public static final UUID comp2 = UUID.fromString("5203402C-DB0D-4BD5-85BC-E9281EDFB635");
    public static final UUID route1 = UUID.fromString("105E61A3-416F-4E7D-81A6-3C0E38CEA06D");

    /**
     * Quirks the test relies on: EventName is quoted but "Test event" is expected, Comp1ClassUUID
     * points at Class 2, Route2's only control point is a random UUID that matches no control
     * point, and Comp2RouteUUID is left empty.
     */
    public static final String params = "EventID = " + event + "\n"
            + "EventName = \"Test event\"\n"
            + "RaceID = " + race + "\n"
            + "RaceName = Test race\n"
            + "Class1UUID = 821CBDF5-68F3-4F74-85C9-EE1BE8EC68D4\n"
            + "Class1Name = Class 1\n"
            + "Class2UUID = 7AA9D591-6D3C-4CEC-A1AF-9D807C21A07A\n"
            + "Class2Name = Class 2\n"
            + "ControlPoint1UUID = " + cp1 + "\n"
            + "ControlPoint1Name = Finish\n"
            + "ControlPoint1Mark1Lat = 10\n"
            + "ControlPoint2UUID = " + cp2 + "\n"
            + "ControlPoint2Name = Start\n"
            + "ControlPoint2HasTwoPoints = true\n"
            + "Route1UUID = " + route1 + "\n"
            + "Route1Description = Route 1\n"
            + "Route1ControlPoint1UUID = " + cp2 + "\n"
            + "Route1ControlPoint2UUID = " + cp1 + "\n"
            + "Route2UUID = 5FE3C577-3D68-4072-A63B-38C81350645C\n"
            + "Route2Description = Broken route\n"
            + "Route2ControlPoint1UUID = " + UUID.randomUUID() + "\n"
            + "...\n"
            + "Comp1UUID = " + comp1 + "\n"
            + "Comp1ClassUUID = 7AA9D591-6D3C-4CEC-A1AF-9D807C21A07A\n"
            + "Comp1Name = First Competitor\n"
            + "Comp1NameShort = FC1\n"
            + "Comp1Nationality = USA\n"
            + "Comp1RouteUUID = " + route1 + "\n"
            + "Comp2UUID = " + comp2 + "\n"
            + "Comp2ClassUUID = 821CBDF5-68F3-4F74-85C9-EE1BE8EC68D4\n"
            + "Comp2Name = Second Competitor\n"
            + "Comp2RouteUUID = \n";

    /**
     * setup takes a URL, not a path, so the text is written to the file and the file's URL is
     * returned.
     */
    public static URL write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
        return file.toURI().toURL();
    }

    @Test
    public void parametersFileBuildsTheEvent() throws Exception {
        Event e = KeyValue.setup(write(folder.newFile("event.txt"), params));
        assertEquals(event, e.getId());
        assertEquals("Test event", e.getName());
        Race r = e.getRaceById(race);
        assertEquals("Test race", r.getName());
        assertEquals(2, e.getCompetitorClassList().size());
        ControlPoint finish = e.getControlPointById(cp1);
        ControlPoint start = e.getControlPointById(cp2);
        assertEquals("Finish", finish.getName());
        Route route = e.getRouteById(route1);
        // The points are copied into a list so they can be checked by index in route order: point
        // 1 is cp2 (Start) and point 2 is cp1 (Finish).
        List<ControlPoint> points = new ArrayList<ControlPoint>(RouteContainer.get(route).getPoints());
        assertEquals(2, points.size());
        assertEquals(start, points.get(0));
        assertEquals(finish, points.get(1));
        // Route 2 is expected to have no RouteContainer, because its only control point matches no
        // ControlPoint entry.
        assertNull(RouteContainer.get(e.getRouteById(UUID.fromString("5FE3C577-3D68-4072-A63B-38C81350645C"))));
        Competitor c1 = e.getCompetitorById(comp1);
        // The class is resolved through Comp1ClassUUID, which holds Class2UUID, so the name is
        // "Class 2".
        assertEquals("Class 2", c1.getCompetitorClass().getName());
        assertEquals(route, r.getRaceCompetitor(c1).getRoute());
        // An empty Comp2RouteUUID still registers the competitor in the race, but with a null
        // route.
        assertNull(r.getRaceCompetitor(e.getCompetitorById(comp2)).getRoute());

        // The output is collected through an anonymous LineWriter so the printed lines can be
        // asserted.
        final List<String> lines = new ArrayList<String>();
        Info.showEventInfo(e, new Info.LineWriter() {
            public void println(String line) { lines.add(line); }
        });
        assertEquals("Event name: Test event", lines.get(0));
        // Passing lines.toString() as the message shows the whole output if the check fails.
        assertTrue(lines.toString(), lines.contains("\tCompetitors: 2") && lines.contains("\t\tFirst Competitor (FC1, USA)"));
    }

    @Test
    public void noEventIdGivesNull() throws Exception {
        // The text has no EventID key, and setup is expected to return null instead of an Event.
        assertNull(KeyValue.setup(write(folder.newFile("none.txt"), "EventName = nothing\n")));
    }
}
