package com.gallato.clientmodule.data.containers;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.data.ControlPointPositionData;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.details.AttKey;

import java.util.Collection;

/**
 * A utility class to simplify the use of the
 * {@link com.gallato.clientmodule.data.ControlPointPositionData} information stream. This provides
 * methods for attaching, retrieval and subscription of the data streams.
 */
public class ControlPointPositionContainer {
    /**
     * Created lazily by the first attach and then shared by all control points; stays null until
     * then.
     */
    private static AttKey key = null;

    /**
     * Retrieves the container for a given ControlPoint. If no container has been attached, this
     * method will return null.
     *
     * @param controlPoint
     *            a non-null ControlPoint instance.
     * @return the container holding data, or null if none is attached or if the key is not
     *         initialized.
     */
    @SuppressWarnings("unchecked")
    public static <C extends ITimeObjectContainer<ControlPointPositionData>> C get(
            ControlPoint controlPoint)
    {
        // Before any attach there is no key, so every control point reports null.
        if (key == null) return null;
        return (C) controlPoint.getAttachment(key);
    }


    /**
     * Registers a container for the given set of ControlPoint objects.
     *
     * @param controlPoints
     *            a non-null list of ControlPoint instances.
     */
    public static <C extends ITimeObjectContainer<ControlPointPositionData>> void attach(
            Collection<ControlPoint> controlPoints, ITimeObjectContainer.Factory<C> factory)
    {
        if (key == null) {
            // Created once; later calls reuse the same key.
            key = ControlPoint.newAttKey();
        }
        for (ControlPoint cp: controlPoints) {
            // Replaces any container already attached, so earlier data for that control point is
            // discarded.
            cp.setAttachment(key, factory.newContainer());
        }
    }


    /**
     * Registers control point positions attachment containers for a given event.
     *
     * @param event
     *            a non-null instance of {@link Event}.
     */
    public static <C extends ITimeObjectContainer<ControlPointPositionData>> void attach(
            Event event, ITimeObjectContainer.Factory<C> factory)
    {
        attach(event.getControlPointList(), factory);
    }


    /**
     * This method will subscribe to information about the positions of all ControlPoint objects.
     * <p>
     * However, it might not be such a good idea to subscribe to everything all at once, rather use
     * the attachments method to specific objects whose position information is desired. For
     * example, after registering the containers for all ControlPoint objects in a given event, one
     * could select a single control point to display.
     *
     * @param event
     *            a non-null Event instance.
     * @param hook
     *            a non-null instance of IDataHook implementation for receiving the information.
     */
    public static <C extends ITimeObjectContainer<ControlPointPositionData>> TypeController subscribe(
            Event event, long fromTime, long toTime,
            final IDataHook<ControlPoint,ControlPointPositionData> hook)
    {
        return ControlPointPositionData.subscribe(event,
                new ICallbackData<ControlPoint,ControlPointPositionData>() {
                    public void gotData(ControlPoint cp, ControlPointPositionData pos,
                            boolean isLiveData)
                    {
                        // Reads the key when each message arrives, so containers attached after
                        // subscribing are still picked up.
                        @SuppressWarnings("unchecked")
                        C con = (C) cp.getAttachment(key);
                        // Control points with no container are skipped, and the hook fires only
                        // when add accepts the data.
                        if (con != null && con.add(pos)) hook.gotData(cp, pos);
                    }
                }, fromTime, toTime);
    }

}
