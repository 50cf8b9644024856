/*
 * Runs the client library from the command line. It builds the event from the parameters URL and
 * prints its description. For each race it subscribes printing hooks to the raw position, mark
 * passing and route containers, and at event level to start/stop times and messages. An online
 * message callback stops the DataController when a message reads "LIVE STOP". The controller is
 * built last, from the live URI and the optional stored URI. It is given every collected
 * TypeController and then run.
 */
package com.gallato.clientmodule.setup;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.Route;
import com.gallato.clientmodule.data.CompetitorPositionRawData;
import com.gallato.clientmodule.data.DataController;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.data.MarkPassingsData;
import com.gallato.clientmodule.data.MessageData;
import com.gallato.clientmodule.data.RouteData;
import com.gallato.clientmodule.data.StartStopTimesData;
import com.gallato.clientmodule.data.containers.CompetitorPositionRawContainer;
import com.gallato.clientmodule.data.containers.IDataHook;
import com.gallato.clientmodule.data.containers.MarkPassingsContainer;
import com.gallato.clientmodule.data.containers.MessageContainer;
import com.gallato.clientmodule.data.containers.RouteContainer;
import com.gallato.clientmodule.data.containers.StartStopTimesContainer;
import com.gallato.clientmodule.data.containers.TimestampContainer;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the library at work: builds the event from a parameters URL, prints it, then prints the
 * data of a live source (and a stored one) until the live source says "LIVE STOP".
 * <p>
 * Arguments: parameters URL, live URI, optional stored URI.
 */
public class Example {

    /** Prints each item a container stored. */
    private static class Printer<O, D> implements IDataHook<O, D> {
        @Override
        public void gotData(O obj, D data) {
            // A race competitor is printed as its competitor, so the line names the competitor
            // rather than the race entry; any other owner prints through its own toString.
            Object owner = (obj instanceof RaceCompetitor) ? ((RaceCompetitor) obj).getCompetitor() : obj;
            System.out.println(owner + ": " + data);
        }
    }

    public static void main(String[] args) throws Exception {
        Event event = KeyValue.setup(new URL(args[0]));
        // When setup finds no event in the parameters, main returns before anything is subscribed
        // or run.
        if (event == null) {
            System.out.println("No EventID in " + args[0]);
            return;
        }
        Info.showEventInfo(event, new Info.LineWriter() {
            public void println(String line) {
                System.out.println(line);
            }
        });

        List<TypeController> controllers = new ArrayList<TypeController>();
        for (Race race : event.getRaceList()) {
            // Only raw positions get a container factory here: attach gives each owner a new
            // TimestampContainer from it, and the subscription is made after that.
            CompetitorPositionRawContainer.attach(race, new TimestampContainer.Factory<CompetitorPositionRawData>());
            // The bounds 0 and Long.MAX_VALUE leave the requested range open at both ends.
            controllers.add(CompetitorPositionRawContainer.subscribe(race, 0, Long.MAX_VALUE,
                    new Printer<RaceCompetitor, CompetitorPositionRawData>()));
            controllers.add(MarkPassingsContainer.subscribe(race, new Printer<RaceCompetitor, MarkPassingsData>()));
            controllers.add(RouteContainer.subscribe(race, new Printer<Route, RouteData>()));
        }
        controllers.add(StartStopTimesContainer.subscribe(event, new Printer<Event, StartStopTimesData>()));
        controllers.add(MessageContainer.subscribe(event, new Printer<Event, MessageData>()));

        // A one-element array lets the anonymous callback below reach the controller, which is
        // only created after the subscriptions; a local variable captured by an inner class must
        // be final, but the array's slot can be filled later.
        final DataController[] dc = new DataController[1];
        controllers.add(MessageData.subscribeOnline(event, new ICallbackData<Event, MessageData>() {
            public void gotData(Event obj, MessageData data, boolean isLiveData) {
                System.out.println(obj + ": online " + data);
                // Putting the literal first means a message whose text is null compares false
                // instead of throwing; stopping the controller is what ends the printing described
                // in the class comment.
                if ("LIVE STOP".equals(data.getText()))
                    dc[0].stop(false);
            }
        }));

        // Without a third argument the stored source is null and only live data is used; each
        // listener method just prints the state change.
        dc[0] = new DataController(new URI(args[1]), args.length > 2 ? new URI(args[2]) : null,
                new DataController.Listener() {
                    public void liveDataConnected() { System.out.println("Live connected"); }
                    public void liveDataDisconnected() { System.out.println("Live disconnected"); }
                    public void liveDataConnectError(String error) { System.out.println("Live connect error " + error); }
                    public void storedDataBegin() { System.out.println("Stored data begin"); }
                    public void storedDataEnd() { System.out.println("Stored data end"); }
                    public void storedDataProgress(float val) { System.out.println("Stored data " + val); }
                    public void storedDataError(String error) { System.out.println("Stored data error " + error); }
                    public void stopped() { System.out.println("Stopped"); }
                });
        // Only controllers collected in the list before this loop are added, so every subscription
        // has to be made above this point.
        for (TypeController controller : controllers)
            dc[0].add(controller);
        dc[0].run();
    }
}
