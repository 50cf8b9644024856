/*
 * Writes a plain-text summary of an event through a caller-supplied LineWriter, one line per call.
 * showEventInfo prints the event name, then for races, competitors, competitor classes, control
 * points and routes a count line, followed by each item's name and any non-empty metadata. Tabs
 * show the nesting: one for section headings, two for items, three for metadata.
 */
package com.gallato.clientmodule.setup;

import com.gallato.clientmodule.Competitor;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.details.IdBaseNamed;
import com.gallato.clientmodule.metadata.IMetadata;
import com.gallato.clientmodule.metadata.IMetadataContainer;

import java.util.Collection;

public class Info {

    public interface LineWriter {
        public void println(String line);
    }

    /**
     * The heading line carries the collection size, e.g. "\tRaces: 2", and is followed by one line
     * per item name.
     */
    private static void showNameCollection(String name, Collection<? extends IdBaseNamed> col, LineWriter writer) {
        writer.println("\t" + name + ": " + col.size());
        for (IdBaseNamed item : col) {
            writer.println("\t\t" + item.getName());
            printMetadata(item, writer);
        }
    }

    private static void showCompetitorCollection(Collection<Competitor> col, LineWriter writer) {
        writer.println("\tCompetitors: " + col.size());
        for (Competitor item : col) {
            // Competitors also show short name and nationality, e.g. "\t\tFirst Competitor (FC1C1,
            // USA)".
            writer.println("\t\t" + item.getName() + " (" + item.getShortName() + ", " + item.getNationality() + ")");
            printMetadata(item, writer);
        }
    }

    private static void printMetadata(IdBaseNamed item, LineWriter writer) {
        // Items that are not metadata containers add no line, and neither do containers whose
        // metadata reports itself empty.
        if (item instanceof IMetadataContainer) {
            IMetadata metadata = ((IMetadataContainer) item).getMetadata();
            if (!metadata.isEmpty()) {
                writer.println("\t\t\tMetadata:" + metadata.getText());
            }
        }
    }

    public static void showEventInfo(Event event, LineWriter writer) {
        writer.println("Event name: " + event.getName());
        Info.showNameCollection("Races", event.getRaceList(), writer);
        Info.showCompetitorCollection(event.getCompetitorList(), writer);
        Info.showNameCollection("Competitor classes", event.getCompetitorClassList(), writer);
        Info.showNameCollection("Control points", event.getControlPointList(), writer);
        Info.showNameCollection("Routes", event.getRouteList(), writer);
    }

}
