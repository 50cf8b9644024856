package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.cydanex.client.io.ILatestDataReceiver;
import com.cydanex.client.io.LatestDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataRoute;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.StringUtils;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.Route;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Class representing a route definition for a race.
 */
public class RouteData extends TimeObject {
    /**
     * Passed to the lookup helpers so that unresolved route or control point identifiers are
     * logged under this class.
     */
    private final static Logger logger = Logger.getLogger(RouteData.class);

    /**
     * One key pool shared by all RouteData objects; every call to newAttKey draws a fresh key from
     * it.
     */
    private static AttachmentKeys attKeys = new AttachmentKeys();
    private final List<ControlPoint> points;


    /** Returns a new available attachment key for Route objects. */
    public static AttKey newAttKey() {
        return attKeys.newKey();
    }


    /**
     * Constructor.
     * @param points non null list of ControlPoint object reference instances
     * @param timestamp the timestamp of this route definition.
     */
    public RouteData(List<ControlPoint> points, long timestamp) {
        super(timestamp);
        // The wrapper is a read-only view, not a copy, so later changes to the list passed in
        // still show through getPoints.
        this.points = Collections.unmodifiableList(points);
    }


    /** Returns the list of control points in this route for the given timestamp. */
    public List<ControlPoint> getPoints() {
        return points;
    }


    /**
     * Subscribes to the route information for a given race.
     * Never returns null.
     *
     * @param race a non-null race for which to subscribe
     * @param callback a non-null instance of ICallbackData that will be called
     * when route information is received.
     */
    public static TypeController subscribe(final Race race,
            final ICallbackData<Route,RouteData> callback)
    {
        final Event event = race.getEvent();

        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.Route);
        ILatestDataReceiver receiver = new ILatestDataReceiver() {
            public void latestData(DataLatestBytes data, boolean isLiveData) {
                // Each call decodes one latest-value route record within this event and
                // race.
                DataRoute rec = new DataRoute(data);
                Route route = Helpers.lookupRoute(event, rec.getIdentifier(), logger);
                // A record for a route not known in the event is dropped without calling the
                // callback.
                if (route != null) {
                    boolean ok = true;
                    List<UUID> uuids = rec.getPoints();

                    List<ControlPoint> controlPoints = new ArrayList<ControlPoint>(uuids.size());
                    // Every point is looked up even after a miss, so each unknown identifier gets
                    // its own chance to be logged; list order follows the record.
                    for (UUID p : uuids) {
                        ControlPoint cp = Helpers.lookupControlPoint(event, p, logger);
                        controlPoints.add(cp);
                        if (cp == null) ok = false;
                    }

                    // If any point failed to resolve, the whole update is dropped, so the callback
                    // never sees a route with null points.
                    if (ok) callback.gotData(route, new RouteData(controlPoints, rec.getTimestamp()), isLiveData);
                }
            }
        };
        return new LatestDataController(descriptor, receiver);
    }


    public String toString() {
        return "time " + super.toString()
                + ", points " + StringUtils.merge(points," -> ");
    }


    public boolean equals(Object obj) {
        // Equality needs the same timestamp and point lists that Comparators.equalLists accepts as
        // equal.
        return super.equals(obj) && obj instanceof RouteData
                && Comparators.equalLists(points, ((RouteData)obj).points);
    }


    public int hashCode() {
        // Hashes on the timestamp only; this stays consistent with equals because equal objects
        // always share a timestamp.
        return super.hashCode();
    }
}
