package com.gallato.clientmodule.data.containers;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.data.CompetitorPositionOffsetData;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.details.AttKey;

import java.util.Collection;

/**
 * A utility class to simplify the use of the
 * {@link com.gallato.clientmodule.data.CompetitorPositionOffsetData} information stream. This provides
 * methods for attaching, retrieval and subscription of the data streams.
 */
public class CompetitorPositionOffsetContainer {
    /**
     * Created lazily by the first attach and then shared by all competitors; stays null until
     * then.
     */
    private static AttKey key = null;

    /**
     * Retrieves the container for a given RaceCompetitor. If no container has been attached, this
     * method will return null.
     *
     * @param racecomp
     *            a non-null RaceCompetitor instance.
     * @return the container holding data, or null if none is attached or if the key is not
     *         initialized.
     */
    @SuppressWarnings("unchecked")
    public static <C extends ITimeObjectContainer<CompetitorPositionOffsetData>> C get(
            RaceCompetitor racecomp)
    {
        // Before any attach there is no key, so every competitor reports null.
        if (key == null) return null;
        return (C) racecomp.getAttachment(key);
    }


    /**
     * Registers a container for the given set of RaceCompetitor objects.
     *
     * @param raceComps
     *            a non-null list of RaceCompetitor instances.
     */
    public static <C extends ITimeObjectContainer<CompetitorPositionOffsetData>> void attach(
            Collection<RaceCompetitor> raceComps, ITimeObjectContainer.Factory<C> factory)
    {
        if (key == null) {
            // Created once; later calls reuse the same key.
            key = RaceCompetitor.newAttKey();
        }
        for (RaceCompetitor racecomp: raceComps) {
            // Replaces any container already attached, so earlier data for that competitor is
            // discarded.
            racecomp.setAttachment(key, factory.newContainer());
        }
    }


    /**
     * Registers competitor positions attachment containers for a given race.
     *
     * @param race
     *            a non-null instance of {@link Race}.
     */
    public static <C extends ITimeObjectContainer<CompetitorPositionOffsetData>> void attach(
            Race race, ITimeObjectContainer.Factory<C> factory)
    {
        attach(race.getRaceCompetitorList(), factory);
    }


    /**
     * This method will subscribe to information about the positions of all RaceCompetitor objects.
     * <p>
     * However, it might not be such a good idea to subscribe to everything all at once, rather use
     * the attachments method to specific objects whose position information is desired. For
     * example, after registering the containers for all RaceCompetitor objects in a given race, one
     * could select a single competitor to display.
     *
     * @param race
     *            a non-null Race instance.
     * @param hook
     *            a non-null instance of IDataHook implementation for receiving the information.
     */
    public static <C extends ITimeObjectContainer<CompetitorPositionOffsetData>> TypeController subscribe(
            Race race, long fromTime, long toTime,
            final IDataHook<RaceCompetitor,CompetitorPositionOffsetData> hook)
    {
        return CompetitorPositionOffsetData.subscribe(race,
                new ICallbackData<RaceCompetitor,CompetitorPositionOffsetData>() {
                    public void gotData(RaceCompetitor racecomp, CompetitorPositionOffsetData pos,
                            boolean isLiveData)
                    {
                        // Reads the key when each message arrives, so containers attached after
                        // subscribing are still picked up.
                        @SuppressWarnings("unchecked")
                        C con = (C) racecomp.getAttachment(key);
                        // Competitors with no container are skipped, and the hook fires only when
                        // add accepts the data.
                        if (con != null && con.add(pos)) hook.gotData(racecomp, pos);
                    }
                }, fromTime, toTime);
    }
}
