/*
 * Tracks which objects are subscribed to each TypeDescriptor and gives each subscribed descriptor
 * a small integer handle from a HandleSet. It reports every change to the registered
 * ISubscriptionInfo callbacks. addObject creates an entry and takes a handle when a descriptor
 * gets its first object. removeObject and removeAll release that handle and drop the entry once
 * its last object is gone. Callbacks hear of each single add or removal, and separately of a
 * descriptor going from zero objects to one or from one to zero.
 */
package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Subscriptions<T> {
	
	public static class SubscriptionException extends Exception {
		public SubscriptionException() {
			super();
		}
		public SubscriptionException(String message) {
			super(message);
		}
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

	
	public static class Entry<T> {
		public final int handle;
		public final Set<T> objects;
		
		public Entry(short handle) {
			this.handle = handle;
			objects = new HashSet<T>();
		}
	}
	
	/**
	 * Holds only descriptors with at least one object, because an entry is removed as soon as its
	 * object set becomes empty.
	 */
	private final Map<TypeDescriptor, Entry<T>> subs = new HashMap<TypeDescriptor, Entry<T>>();
	/**
	 * Being a set, registering the same callback twice has no extra effect, and callbacks are
	 * called in the set's unspecified order.
	 */
	private final Set<ISubscriptionInfo> info_callbacks = new HashSet<ISubscriptionInfo>();
	
	private final HandleSet handleSet = new HandleSet();

	public void addSubscriptionInfo(ISubscriptionInfo info) {
		info_callbacks.add(info);
	}
	public void removeSubscriptionInfo(ISubscriptionInfo info) {
		info_callbacks.remove(info);
	}
	
	/**
	 * Returns the descriptor's handle, which all objects on it share. Example: the first object on
	 * D takes handle 0 and fires addedSubscription then someSubscriptions; a second object on D
	 * gets 0 again and fires only addedSubscription. Adding the same object twice throws
	 * AlreadySet and changes nothing.
	 */
	public int addObject(TypeDescriptor descriptor, T object) throws AlreadySet {
		Entry<T> entry = subs.get(descriptor);
		
		if (entry != null && entry.objects.contains(object))
			throw new AlreadySet(descriptor);
	
		if (entry == null) {
			entry = new Entry<T>((short)handleSet.newHandle());
			subs.put(descriptor, entry);
		}

		entry.objects.add(object);
		// Callbacks receive the object's hashCode, not the object itself.
		for (ISubscriptionInfo info : info_callbacks)
			info.addedSubscription(descriptor, object.hashCode());
		if (entry.objects.size() == 1) {
			for (ISubscriptionInfo info : info_callbacks)
				info.someSubscriptions(descriptor);
		}
			
		
		return entry.handle;
	}
	
	public void removeObject(TypeDescriptor descriptor, T object) throws NotSet {
		Entry<T> entry = subs.get(descriptor);
		
		if (entry == null || !entry.objects.contains(object))
			throw new NotSet(descriptor);

		entry.objects.remove(object);
		for (ISubscriptionInfo info : info_callbacks)
			info.removedSubscription(descriptor, object.hashCode());
		
		// The handle goes back to the HandleSet before noSubscriptions fires, so a later addObject
		// may reuse the same number.
		if (entry.objects.isEmpty()) {
			handleSet.freeHandle(entry.handle);
			subs.remove(descriptor);
			for (ISubscriptionInfo info : info_callbacks)
				info.noSubscriptions(descriptor);
		}
	}
	
	public Entry<T> getObjects(TypeDescriptor descriptor) {
		return subs.get(descriptor);
	}
	
	public void removeAll(T object) {
		// Entries are removed through the iterator, because removing from subs directly during
		// this loop would throw ConcurrentModificationException. An object subscribed nowhere
		// causes no callback and no error.
		for (Iterator<Map.Entry<TypeDescriptor, Entry<T>>> p = subs.entrySet().iterator(); p.hasNext(); ) {
			Map.Entry<TypeDescriptor, Entry<T>> item = p.next();
			TypeDescriptor descriptor = item.getKey();
			Entry<T> entry = item.getValue();
			if (entry.objects.remove(object)) {
				for (ISubscriptionInfo info : info_callbacks)
					info.removedSubscription(descriptor, object.hashCode());
				if (entry.objects.isEmpty()) {
					handleSet.freeHandle(entry.handle);
					p.remove();
					for (ISubscriptionInfo info : info_callbacks)
						info.noSubscriptions(descriptor);
				}
				
			}
		}
	}

	@Override
	public String toString() {
		// Otherwise each descriptor is followed by its handle in parentheses, then an indented
		// comma-separated object list, with a newline between descriptors.
		if (subs.isEmpty())
			return "No subscriptions";
		else {
			String st = new String();
			boolean first = true;
			for (Map.Entry<TypeDescriptor, Entry<T>> p : subs.entrySet()) {
				if (!first)
					st += '\n';
				first = false;
				Entry<T> entry = p.getValue();
				st += p.getKey() + " (" + entry.handle + ")\n  " + StringUtils.merge(entry.objects, ",");
			}
			return st;
		}
	}
}
