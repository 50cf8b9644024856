/*
 * Connects a live data provider to a server: the server's subscription events drive the provider's
 * subscriptions, and each packet the provider delivers is sent to the server under the same
 * descriptor. The provider's connection state is mirrored into the server's connection status.
 */
package com.cydanex.dataflow.livedata;

import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.server.ILiveDataServer;
import com.cydanex.dataflow.livedata.server.ISubscriptionInfo;
import com.cydanex.dataflow.protocol.TypeDescriptor;

/*
 * Class forwarding LiveData from ILiveDataProvider to ILiveDataServer.
 * It helps with automatically managing (un-)subscriptions etc.
 */
public class LiveDataBridge {

    private final ILiveDataProvider provider;
    private final ILiveDataServer server;

    public LiveDataBridge(ILiveDataProvider provider, ILiveDataServer server) {
        this.provider = provider;
        this.server = server;
    }

    public void start() {
        // Nothing flows until start registers both callbacks.
        provider.addConnectionListener(conList);
        server.addSubscriptionInfo(subInfo);
    }

    private final ISubscriptionInfo subInfo = new ISubscriptionInfo() {

        public void someSubscriptions(final TypeDescriptor descriptor) {
            // The listener captures the descriptor, so every packet for this subscription goes
            // back to the server under it.
            provider.subscribe(descriptor, new ILiveDataListener() {

                public void liveData(byte[] databytes) {
                    server.send(descriptor, databytes);
                }
            });
        }

        public void noSubscriptions(final TypeDescriptor descriptor) {
            provider.unsubscribe(descriptor);
        }

        // Per-transaction additions and removals need no action here; only someSubscriptions and
        // noSubscriptions reach the provider.
        public void addedSubscription(TypeDescriptor descriptor, int transid) {
        }

        public void removedSubscription(TypeDescriptor descriptor, int transid) {
        }
    };

    private final IConnectionListener conList = new IConnectionListener() {
        public void connected() {
            server.setConnectionStatus(true);
        }

        public void disconnected() {
            server.setConnectionStatus(false);
        }

        // Connection errors leave the server's status unchanged.
        public void connectError(String text) {

        }
    };
}
