/*
 * Maps each type descriptor to at most one listener, with checked exceptions for subscribing twice
 * or for unsubscribing a descriptor that is absent. It has no synchronization of its own.
 */
package com.cydanex.dataflow.livedata.provider;

import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * Holding a map of subscriptions to ILiveDataListener
 * and including error checking.
 */
public class Subscriptions {

    public static class SubscriptionException extends Exception {
        public SubscriptionException() {}
        public SubscriptionException(String msg) { super(msg); }
    }

    public static class AlreadySet extends SubscriptionException {
        public AlreadySet(TypeDescriptor descriptor) {
            super("Subscription already set: " + descriptor);
        }
    }

    public static class NotSet extends SubscriptionException {
        public NotSet(TypeDescriptor descriptor) {
            super("Subscription not set: " + descriptor);
        }
    }

    /**
     * Lookups rely on TypeDescriptor's equals and hashCode.
     */
    private Map<TypeDescriptor, ILiveDataListener> subs = new HashMap<TypeDescriptor, ILiveDataListener>();

    public void setListener(TypeDescriptor descriptor, ILiveDataListener listener) throws AlreadySet {
        // The existing listener is kept, and the new one is not stored.
        if (subs.containsKey(descriptor)) {
            throw new AlreadySet(descriptor);
        }
        subs.put(descriptor, listener);
    }

    public void clearListener(TypeDescriptor descriptor) throws NotSet {
        // A descriptor stored with a null listener is removed here yet still reported as NotSet.
        if (subs.remove(descriptor) == null) {
            throw new NotSet(descriptor);
        }
    }

    public ILiveDataListener getListener(TypeDescriptor descriptor) {
        return subs.get(descriptor);
    }

    public Set<TypeDescriptor> getSubscriptions() {
        // The returned key set is a live view of the map, so later changes show through it.
        return subs.keySet();
    }

    public void clear() {
        subs.clear();
    }

    public boolean isEmpty() {
        return subs.isEmpty();
    }
}
