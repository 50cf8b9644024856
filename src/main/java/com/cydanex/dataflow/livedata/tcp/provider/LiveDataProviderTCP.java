/*
 * Keeps one on-demand TCP link to a live-data server and delivers incoming data to a listener for
 * each descriptor. A subscribe or time query made while NotConnected starts a Connector. A
 * successful connect creates a keep-alive reader and writes a SignIn, and state moves through
 * SendingSignIn and WaitingSignIn to Connected when the server's SignIn arrives. At that point a
 * keep-alive writer is built and every stored subscription is sent again. The public methods queue
 * their work on the IOService rather than touching fields directly. connection_error tears the
 * link down and then either schedules a reconnect or drops all subscriptions, and finishRequest
 * closes the link once no requests are pending and nothing is subscribed.
 */
package com.cydanex.dataflow.livedata.tcp.provider;

import com.cydanex.asio.IHandleConnect;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.livedata.provider.Subscriptions;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.EventRaceWithData;
import com.cydanex.dataflow.livedata.tcp.EventWithData;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.GallaToDefaults;
import com.cydanex.protocol.UTCTime;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LiveDataProviderTCP implements ILiveDataProvider
{
    /**
     * Record type ids keep their low 16 bits clear, matching the masked switch in
     * RecordFactoryProvider, which decodes the response and status ids.
     */
    public static final int idLiveDataRequest = 0x21100000;
    public static final int idLiveDataRequestResponse  = 0x21200000;
    public static final int idConnectionStatus = 0x21300000;

    /**
     * The states follow each other in declaration order on a successful link, and connection_error
     * sets the state back to NotConnected from any of them.
     */
    public enum State
    {
        NotConnected,
        Connecting,
        SendingSignIn,
        WaitingSignIn,
        Connected
    }

    private static final Logger logger = Logger.getLogger(LiveDataProviderTCP.class);

    private static final int readerPriority = 1000;

    /**
     * The Connector uses myReconnect as its retry delay, SignIn advertises myKeepAlive to the
     * server, and the reader uses myTimeout as its read timeout.
     */
    private static final Duration myReconnect = GallaToDefaults.DefaultReconnect;
    private static final Duration myKeepAlive = GallaToDefaults.DefaultKeepAlive;
    private static final Duration myTimeout = GallaToDefaults.DefaultTimeout;

    private final Subscriptions subs = new Subscriptions();
    /**
     * Filled by HandleAlias records and read for HandleWithData records; entries are only added or
     * replaced.
     */
    private final Map<Integer, TypeDescriptor> handle_to_descriptor = new HashMap<>();
    private final List<IConnectionListener> connection_listeners = new LinkedList<>();

    private final IRecordFactory factory = new RecordFactoryProvider();

    private final IOService service;
    private final SocketAddress address;
    private final boolean reconnect;
    private final String signinGroup;
    private final String identifier;

    /**
     * reader is non-null from a successful connect until connection_error, which uses it as its
     * "link is up" test. writer exists only after the server accepts the sign-in, so only
     * Connected code may write through it.
     */
    private RecordReaderKeepAlive reader = null;
    private WriterKeepAlive writer = null;
    private State state = State.NotConnected;
    private ITimeOfServer time_callback = null;
    /**
     * Set just after the time request is queued; gotTimeOfServer measures the round trip from it.
     */
    private long send_time;
    /**
     * Counts requests sent and not yet answered; a response or a time reply decrements it through
     * finishRequest.
     */
    private int pendingRequests;
    /**
     * Holds the last status reported to the listeners, so that they hear only changes.
     */
    private boolean connectedToDataSource = false;

    public LiveDataProviderTCP(IOService ioservice, SocketAddress address, boolean reconnect, String signinGroup, String identifier)
    {
        this.service = ioservice;
        this.address = address;
        this.reconnect = reconnect;
        this.signinGroup = signinGroup;
        this.identifier = identifier;
    }

    private void connect()
    {
        state = State.Connecting;
        logger.info("Connecting to " + address);
        // Each attempt gets a fresh Connector and therefore a fresh socket.
        new Connector(service).start(); // single connection per provider
    }

    /**
     * Owns the socket of one connection attempt. On failure it arms a timer with itself as the
     * handler, so handle_timeout calls start again on the same socket every myReconnect until the
     * connect succeeds.
     */
    private class Connector implements IHandleConnect, IHandleTimeout
    {
        private final TCPSocket socket;

        private Connector(final IOService service)
        {
            this.socket = new TCPSocket(service);
        }

        void start()
        {
            socket.connect(address, this);
        }

        @Override
        public void handle_connect(IOError error)
        {
            if (error.isOK())
            {
                // The reader is created before the SignIn is written so that the server's SignIn
                // reply can be read, and its read timeout starts here.
                reader = new RecordReaderKeepAlive(socket, factory,
                                                   handleReadRecordKeepAlive, handleKeepAliveError,
                                                   myTimeout.inMillis(), readerPriority);
                SignIn sign_in = new SignIn(signinGroup, identifier, 0L, myKeepAlive);
                // handleWrite moves the state on once this write completes.
                state = State.SendingSignIn;
                socket.write(RecordWriter.allocate_and_encode(sign_in), handleWrite);
            }
            else
            {
                // Listeners get a connectError on each failed attempt, not only the first.
                for (IConnectionListener listener: connection_listeners)
                    listener.connectError(error.toString());
                Asio.waitFromNowOnce(socket.getIOService(), myReconnect, this);
            }
        }

        @Override
        public void handle_timeout(IOError error)
        {
            // A cancelled or failed timer stops the retries.
            if (error.isOK())
                start();
        }
    }

    /**
     * Does nothing when the value is unchanged, so the repeated calls from each data record or
     * ConnectionStatus record notify the listeners only on a real transition.
     */
    private void setConnectedStatus(boolean connectedToDataSource)
    {
        if (this.connectedToDataSource!=connectedToDataSource)
        {
            this.connectedToDataSource=connectedToDataSource;
            if (connectedToDataSource)
            {
                for (IConnectionListener listener: connection_listeners)
                    listener.connected();
            }
            else
            {
                for (IConnectionListener listener: connection_listeners)
                    listener.disconnected();
            }
        }
    }
    /**
     * severity becomes the reconnect delay in seconds, with a minimum of one. For example,
     * finishRequest passes 0, which gives 1 s, a keep-alive read timeout gives 5 s, and a protocol
     * violation gives 20 s.
     */
    private void connection_error(int severity, Object reason)
    {
        if (reader == null)
            return; // avoid print-outs of every single record in "getting wrong state" if we're already disconnecting

        state = State.NotConnected;
        logger.info("Disconnected" + " | " + reason);
        setConnectedStatus(false);
        // Both handlers are cancelled before the fields are nulled, so that late reads and writes
        // of the dead socket do not act on the next link.
        reader.cancel();

        if (null != writer)
            writer.cancel();

        reader = null;
        writer = null;

        // Reconnect only while someone still needs the link, meaning a subscription or a pending
        // time query. Otherwise subscriptions and the pending time query are dropped so a later
        // subscribe or time query starts from NotConnected.
        if (reconnect && (!subs.isEmpty() || time_callback != null))
        {
            state = State.Connecting;
            // The delay is waited out in the Connecting state, so subscribe and getTimeOfServer
            // neither send nor start a second connect meanwhile. handleTimeout checks again
            // whether the link is still needed.
            Asio.waitFromNowOnce(service, new Duration(Math.max(1, severity), Duration.Unit.SECONDS), handleTimeout);
        }
        else
        {
            subs.clear();
            time_callback = null;
        }
    }

    /**
     * A later alias for the same handle replaces the earlier descriptor.
     */
    private void gotAlias(HandleAlias record)
    {
        int handle = record.getHandle();
        TypeDescriptor descriptor = record.getTypeDescriptor();
        handle_to_descriptor.put(handle, descriptor);
        logger.debug("Handle " + handle + " = " + descriptor);
    }

    /**
     * Every response, whether OK, Denied or Error, finishes one pending request. A denial is only
     * logged and the listener stays registered.
     */
    private void gotLiveDataRequestResponse(LiveDataRequestResponse response)
    {
        LiveDataRequest request = response.getRequest();
        String st  = "Request response: " + request.getDescriptor()
        + " " + (request.subscribe() ? "on" : "off")
        + " " + (response.isOK() ? "Ok" : (response.isDenied() ? "Denied" :  "Error"));
        if (response.getMessage() != null)
            st += " (" + response.getMessage() + ")";
        logger.debug(st);
        // This may close the link if it was the last pending request and nothing is subscribed.
        finishRequest();
    }

    private void gotData(TypeDescriptor descriptor, byte[] data)
    {
        ILiveDataListener listener = subs.getListener(descriptor);
        if (listener != null)
        {
            //here we handle data received and assume the connection to the datasourceServer is OK

            setConnectedStatus(true);
            // Data for a descriptor that has no listener is logged and dropped.
            listener.liveData(data);
        }
        else
        {
            logger.debug("Not subscribing to: " + descriptor);
        }
    }

    private void gotHandleWithData(int handle, byte[] bytes)
    {
        TypeDescriptor descriptor = handle_to_descriptor.get(handle);
        if (descriptor != null)
            gotData(descriptor, bytes);
        else
            logger.warn("Received data (" + descriptor + ") for unknown handle " + handle);
    }
    /**
     * Precondition: writer is non-null, which holds only in the Connected state. All callers check
     * that state first.
     */
    private void sendRequest(IRecord record)
    {
        ++pendingRequests;
        writer.write(RecordWriter.allocate_and_encode(record), handleWriteKeepAlive);
    }


    /**
     * For example, if one descriptor is subscribed and then unsubscribed, pendingRequests reaches
     * 2. After both responses it is 0 and subs is empty, so the link closes with severity 0;
     * connection_error then finds nothing to reconnect for and stays NotConnected.
     */
    private void finishRequest()
    {
        --pendingRequests;
        if (pendingRequests == 0 && subs.isEmpty())
            connection_error(0, "No subscriptions - closing connection");
    }

    private void sendSubscriptionRequest(TypeDescriptor descriptor, boolean subscribeOn)
    {
        LiveDataRequest request = new LiveDataRequest(descriptor, subscribeOn);
        logger.debug("Sending: " + request);
        sendRequest(request);
    }

    /**
     * Runs after every accepted sign-in, so subscriptions outlive reconnects.
     */
    private void send_subscription_requests()
    {
        for (TypeDescriptor descriptor: subs.getSubscriptions())//sending a subscription request for each type
            sendSubscriptionRequest(descriptor, true);
    }

    /**
     * Dispatches each decoded record according to the current state; in any state other than
     * Connected or WaitingSignIn, a record is treated as a protocol error.
     */
    private final IHandleReadRecordKeepAlive handleReadRecordKeepAlive
            = new IHandleReadRecordKeepAlive()
    {
        @Override
        public void handle_read_record_keep_alive(IRecord record)
        {
            if (state == State.Connected)
            {
                if (record == null)
                    logger.warn("Ignoring null record");
                else if (record instanceof HandleAlias)
                    gotAlias((HandleAlias) record);
                else if(record instanceof LiveDataRequestResponse)
                    gotLiveDataRequestResponse((LiveDataRequestResponse) record);
                else if (record instanceof HandleWithData)
                {
                    HandleWithData hwd = (HandleWithData) record;
                    gotHandleWithData(hwd.getHandle(), hwd.getBytes());
                }
                else if (record instanceof EventWithData)
                {
                    EventWithData ewd = (EventWithData) record;
                    // These records carry their descriptor inline, so no alias lookup is needed.
                    TypeDescriptor descriptor = new TypeDescriptor(ewd.getEvent(), ewd.getType());
                    gotData(descriptor, ewd.getBytes());
                }
                else if (record instanceof EventRaceWithData)
                {
                    EventRaceWithData erwd = (EventRaceWithData) record;
                    TypeDescriptor descriptor = new TypeDescriptor(erwd.getEventRace(), erwd.getType());
                    gotData(descriptor, erwd.getBytes());
                }
                else if (record instanceof Shutdown)
                {
                    Shutdown shutdown = (Shutdown) record;
                    // The server's severity becomes the reconnect delay.
                    connection_error(shutdown.getSeverity(), "Connection shut down" + " | " + shutdown);
                }
                else if (record instanceof UTCTime)
                    gotTimeOfServer((UTCTime) record);
                else if (record instanceof ConnectionStatus)
                    setConnectedStatus(((ConnectionStatus)record).getConnectedToDataSource());
                else
                    logger.warn("Ignoring record " + record.getHeader());
            }
            else if (state == State.WaitingSignIn)
            {
                if (record != null && record instanceof SignIn)
                {
                    SignIn sign_in = (SignIn) record;
                    // The writer's keep-alive interval is the one from the server's SignIn, not
                    // the local myKeepAlive.
                    writer = new WriterKeepAlive(reader.getSocket(), handleKeepAliveError, sign_in.get_keep_alive().inMillis());
                    logger.info("Connected to " + sign_in.get_identifier() + " (client " + sign_in.custom() + ")");
                    state = State.Connected;
                    // Requests from an earlier link never get answers, so the count starts again
                    // from zero.
                    pendingRequests = 0;
                    send_subscription_requests();
                    // A time query made while the link was coming up is sent now.
                    if (time_callback != null)
                        queryTimeOfServer();
                }
                else if (record != null && record instanceof Shutdown)
                {
                    Shutdown shutdown = (Shutdown) record;
                    // A refused sign-in is a connect error to the listeners.
                    for (IConnectionListener listener: connection_listeners)
                        listener.connectError(shutdown.toString());
                    connection_error(shutdown.getSeverity(), "Connection refused" + " | " + shutdown);
                }
                else
                    connection_error(20, "Expecting sign-in record");
            }
            else
                connection_error(20, "Reading in wrong state");
        }
    };

    /**
     * A read timeout reconnects after 5 s; any other keep-alive error reconnects after 1 s.
     */
    private final IHandleKeepAliveError handleKeepAliveError
            = new IHandleKeepAliveError()
    {
        @Override
        public void handle_keep_alive_error(IOError error, KeepAliveError type)
        {
            if (type == KeepAliveError.ReadTimeout)
                connection_error(5, "Timeout");
            else
                connection_error(1, error);
        }
    };

    /**
     * Used only for the SignIn write.
     */
    private final IHandleWrite handleWrite
            = new IHandleWrite()
    {
        @Override
        public void handle_write(IOError error)
        {
            if (error.isOK())
                state = State.WaitingSignIn;
            else
                connection_error(1, error);
        }
    };

    /**
     * Reconnect timer armed by connection_error. Unsubscribing during the wait clears listeners
     * without sending anything, so the need for the link is checked again here and may end in
     * NotConnected.
     */
    private final IHandleTimeout handleTimeout
            = new IHandleTimeout()
    {
        @Override
        public void handle_timeout(IOError error)
        {
            if (error.isCancelled())
                return;

            if (subs.isEmpty() && time_callback == null)
                state = State.NotConnected;
            else
                connect();
        }
    };

    private final IHandleWriteKeepAlive handleWriteKeepAlive
            = new IHandleWriteKeepAlive()
    {
        @Override
        public void handle_write_keep_alive(IOError error)
        {
            if (!error.isOK())
                connection_error(1, error);
        }
    };

    private void queryTimeOfServer()
    {
        sendRequest(new UTCTime(0L));
        // The time is taken after the request is queued, so the measured round trip starts once
        // the write has been handed to the writer.
        send_time = System.currentTimeMillis();
    }

    /**
     * Half of the round trip is added to the server time, and the other half is given as the
     * uncertainty. For example, with a round trip of 41 ms the callback gets the server time plus
     * 20 ms and an uncertainty of 21 ms.
     */
    private void gotTimeOfServer(final UTCTime time)
    {
        if (time_callback != null)
        {
            long duration = System.currentTimeMillis() - send_time;
            time_callback.gotTimeOfServer(time.getTime() + duration / 2, duration - duration / 2);
            // Cleared before finishRequest, so that the link can close if no subscriptions remain.
            time_callback = null;
            finishRequest();
        }
        else
        {
            logger.warn("Got unexpected UTCTime record");
        }
    }

    @Override
    public String getIdentifier()
    {
        return "tcp " + address;
    }
    
    /**
     * A null callback throws on the caller's thread. A query made while another is still pending
     * is dropped, and its callback is never called.
     */
    @Override
    public void getTimeOfServer(final ITimeOfServer callback)
    {
        if (callback == null)
            throw new NullPointerException();

        service.add_custom_callback(new IHandleCustomCallback()
        {
            @Override
            public void handle_custom_callback()
            {
                if (time_callback != null)
                    return;

                time_callback = callback;
                // In Connecting, SendingSignIn or WaitingSignIn the query is sent after the
                // sign-in.
                if (state == State.Connected)
                    queryTimeOfServer();
                else if (state == State.NotConnected) // for stand-alone
                    connect();
            }
        });
    }

    /**
     * LinkedList keeps duplicates, so a listener added twice is notified twice.
     */
    @Override
    public void addConnectionListener(final IConnectionListener listener)
    {
        service.add_custom_callback(new IHandleCustomCallback()
        {
            @Override
            public void handle_custom_callback()
            {
                connection_listeners.add(listener);
            }
        });
    }

    @Override
    public void removeConnectionListener(final IConnectionListener listener)
    {
        service.add_custom_callback(new IHandleCustomCallback()
        {
            @Override
            public void handle_custom_callback()
            {
                // Removes only the first occurrence of the listener.
                connection_listeners.remove(listener);
            }
        });
    }

    /**
     * Outside Connected and NotConnected the listener is only stored, and
     * send_subscription_requests sends it after the sign-in. A descriptor that already has a
     * listener is logged, and nothing is sent.
     */
    @Override
    public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener)
    {
        service.add_custom_callback(new IHandleCustomCallback()
        {
            @Override
            public void handle_custom_callback()
            {
                try
                {
                    subs.setListener(descriptor, listener);
                    if (state == State.Connected)
                        sendSubscriptionRequest(descriptor, true);
                    else if (state == State.NotConnected) // stand-alone use of live data provider
                        connect();
                }
                catch (Subscriptions.AlreadySet ex)
                {
                    logger.warn(null, ex);
                }
            }
        });
    }

    /**
     * Outside Connected only the local listener is removed. When Connected, an off request is
     * sent, and its response may close the link through finishRequest.
     */
    @Override
    public void unsubscribe(final TypeDescriptor descriptor)
    {
        service.add_custom_callback(new IHandleCustomCallback()
        {
            @Override
            public void handle_custom_callback()
            {
                try
                {
                    subs.clearListener(descriptor);
                    if (state == State.Connected)
                        sendSubscriptionRequest(descriptor, false);
                }
                catch (Subscriptions.NotSet ex)
                {
                    logger.warn(null, ex);
                }
            }
        });
    }

    /**
     * Reads the field directly rather than through the IOService queue.
     */
    public State getState()
    {
        return state;
    }
}
