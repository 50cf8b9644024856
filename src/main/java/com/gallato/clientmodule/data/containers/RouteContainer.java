package com.gallato.clientmodule.data.containers;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.Route;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.data.RouteData;
import com.gallato.clientmodule.details.AttKey;

/**
 * A utility class to simplify the use of the route information stream.
 * <p>
 * This provides methods for obtaining, updating and subscribing to route information attachments
 * for routes. This instruments the Route class with a new attachment, it can have
 * only one instance for a given Route object.
 */
public class RouteContainer {
    /**
     * Created by the first set, shared by all routes; get returns null until then.
     */
    private static AttKey key = null;

    /**
     * Retrieves the RouteData for a route. If none has been attached, this method will return null.
     *
     * @param route a non-null Route instance.
     * @return the RouteData object, or null if none is attached or if the key is not initialized.
     */
    public static RouteData get(Route route) {
        if (key == null) return null;
        return (RouteData) route.getAttachment(key);
    }


    /**
     * Updates the RouteData for a route, if it is newer than the attached one.
     *
     * @param route
     *            a non-null Route instance.
     * @param data
     *            a non-null RouteData instance.
     * @return true if the route was updated, otherwise false.
     */
    public static boolean set(Route route, RouteData data) {
        if (key == null) key = Route.newAttKey();
        RouteData cur = (RouteData) route.getAttachment(key);
        // Only a strictly newer timestamp replaces the stored data; on equal timestamps the first
        // one stored is kept.
        if (cur != null && data.getTimestamp() <= cur.getTimestamp()) return false;
        route.setAttachment(key, data);
        return true;
    }


    /**
     * Subscribes to the route information for a race. This will call 'hook' whenever a Route
     * is updated.
     *
     * @param race
     *            a non-null Race instance.
     * @param hook
     *            a non-null IDataHook instance.
     * @return the subscription controller.
     */
    public static TypeController subscribe(final Race race, final IDataHook<Route,RouteData> hook) {
        return RouteData.subscribe(race, new ICallbackData<Route,RouteData>() {
            public void gotData(Route route, RouteData data, boolean isLiveData) {
                // RouteData.subscribe already drops routes with unresolved points; here the hook
                // also skips updates that are not newer.
                if (set(route, data)) hook.gotData(route,data);
            }
        });
    }
}
