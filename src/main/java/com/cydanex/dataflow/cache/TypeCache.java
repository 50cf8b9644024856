/*
 * Base for per-descriptor caches. It forwards live data from the provider to at most one
 * downstream listener and, when liveToCache is set, also into the subclass's store through
 * liveDataToCache. It subscribes to the provider when the listener attaches and unsubscribes when
 * it detaches. It records the time of the last data activity, and isActive uses that time to let
 * the storage's maintenance evict idle caches.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Duration;
import com.cydanex.utils.StringUtils;

public abstract class TypeCache implements ILiveDataListener {
    private final static long activityTimeout =
            new Duration(10, Duration.Unit.MINUTES).inMillis();
    private final TypeDescriptor descriptor;
    private final ILiveDataProvider liveProvider;
    private final boolean liveToCache;
    private ILiveDataListener listener = null;
    /**
     * Set at construction and on unsubscribe, and refreshed by subclasses through
     * markDataActivity.
     */
    private long latestDataActivity;
    protected boolean online = false;

    public TypeCache(TypeDescriptor descriptor,
                     ILiveDataProvider liveProvider,
                     boolean liveToCache) {
        this.descriptor = descriptor;
        this.liveProvider = liveProvider;
        this.liveToCache = liveToCache;
        markDataActivity();
    }

    public TypeDescriptor getDataDescriptor() {
        return descriptor;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    protected final synchronized void markDataActivity() {
        latestDataActivity = now();
    }

    public abstract void liveDataToCache(byte[] bytes);

    @Override
    public void liveData(byte[] bytes) {
        // The listener is called under the lock, but the cache write runs outside it.
        synchronized (this) {
            if (listener != null)
                listener.liveData(bytes);
        }
        if (liveToCache)
            liveDataToCache(bytes);
    }

    /**
     * Allows one listener only; a second subscribe returns false and leaves the first listener and
     * the provider subscription untouched.
     */
    public synchronized boolean liveSubscribe(ILiveDataListener listener) {
        if (this.listener != null)
            return false;
        liveProvider.subscribe(descriptor, this);
        this.listener = listener;
        return true;
    }

    public synchronized boolean liveUnsubscribe() {
        if (listener == null)
            return false;
        // Marking activity here keeps the cache for the full timeout after its last listener
        // leaves.
        markDataActivity();
        liveProvider.unsubscribe(descriptor);
        listener = null;
        return true;
    }

    public synchronized void liveConnected() {
        online = true;
    }

    public synchronized void liveDisconnected() {
        online = false;
    }

    public synchronized boolean isActive() {
        // A cache unsubscribed at time t stays active until t plus 10 minutes, then becomes
        // evictable unless new activity is marked.
        return listener != null || now() < latestDataActivity + activityTimeout;
    }

    public void cleanup() {
    }

    protected static String toPlusMinus(boolean on) {
        return on ? "+" : "-";
    }

    @Override
    public synchronized String toString() {
        return StringUtils.rightPad(DataTypes.dataTypeToString(descriptor.getType()), 26) +
                " " + "online" + toPlusMinus(online) +
                " " + "live-listen" + toPlusMinus(listener != null);
    }
}
