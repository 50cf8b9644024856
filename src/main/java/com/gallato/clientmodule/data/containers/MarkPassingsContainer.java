package com.gallato.clientmodule.data.containers;

import com.cydanex.client.io.TypeController;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.data.ICallbackData;
import com.gallato.clientmodule.data.MarkPassingsData;
import com.gallato.clientmodule.details.AttKey;

/**
 * A utility class to simplify the use of the
 * {@link com.gallato.clientmodule.data.MarkPassingsData} information stream. This provides methods
 * for attaching, retrieval and subscription of the data streams.
 */
public class MarkPassingsContainer {
    /**
     * Created by the first set, so get returns null until some data has been stored.
     */
    private static AttKey key = null;

    /**
     * Retrieves the MarkPassingsData for a given RaceCompetitor. If none has been attached, this
     * method will return null.
     *
     * @param racecomp
     *            a non-null RaceCompetitor instance.
     * @return the attached data, or null if none is attached or if the key is not
     *         initialized.
     */
    public static MarkPassingsData get(RaceCompetitor racecomp) {
        if (key == null) return null;
        return (MarkPassingsData) racecomp.getAttachment(key);
    }


    /**
     * Method to update the MarkPassingsData record for this competitor.  This
     * method ensures that the MarkPassingsData passed to it is newer (i.e. has
     * a larger timestamp) than existing objects before storing it and returning true.
     * Otherwise it returns false.
     *
     * @param racecomp a non-null RaceCompetitor instance.
     * @param data a non-null MarkPassingsData instance.
     * @return true if the competitor was updated, otherwise false
     */
    public static boolean set(RaceCompetitor racecomp, MarkPassingsData data) {
        if (key == null) key = RaceCompetitor.newAttKey();
        MarkPassingsData cur = (MarkPassingsData) racecomp.getAttachment(key);
        // Only a strictly newer timestamp replaces the stored data; on equal timestamps the first
        // one stored is kept.
        if (cur != null && data.getTimestamp() <= cur.getTimestamp()) return false;
        racecomp.setAttachment(key, data);
        return true;
    }


    /**
     * Subscribes to the  MarkPassingsData for a given race.
     * This will call 'hook' whenever a RaceCompetitor is updated.
     * Never returns null.
     *
     * @param race a non-null race for which to subscribe
     * @param hook a non-null instance of IDataHook that will be called
     * when the data is received.
     */
    public static TypeController subscribe(final Race race, final IDataHook<RaceCompetitor,MarkPassingsData> hook) {
        return MarkPassingsData.subscribe(race, new ICallbackData<RaceCompetitor,MarkPassingsData>() {
            public void gotData(RaceCompetitor racecomp, MarkPassingsData data, boolean isLiveData) {
                // The hook is called only when the stored data actually changed, so stale or
                // repeated records are silent.
                if (set(racecomp, data)) hook.gotData(racecomp, data);
            }});
    }
}
