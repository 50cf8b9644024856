/*
 * Client that sends stored-data requests to a remote server over TCP. Public get methods pass a
 * request to the IO service via addGet, which numbers it and queues it. checkQueue then either
 * starts a connection (connect, send a SignIn, read the server's SignIn) or writes queued requests
 * on the open Connection. Answers are matched to requests by reference number through
 * awaitingAnswer. A connection is closed once the server's per-connection limit has been answered,
 * or after a short idle wait, and outstanding requests get errors when it fails.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.IHandleConnect;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.GallaToDefaults;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.SystemUtils;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderTCP extends AbstractStoreDataProvider {

    /**
     * The upper bits of a record id select the record type, and the low 20 bits (refNumMask) carry
     * the request's reference number.
     */
    static final int idGetSequenceNumberMix = 0x20100000;
    static final int idPutSequenceNumberMix  = 0x20400000;
    static final int idGetSequenceNumber = 0x20800000;
    static final int idPutSequenceNumber = 0x20900000;
    static final int idGetSequenceData = 0x20200000;
    static final int idGetLatestData = 0x20300000;
    static final int idPutSequenceData = 0x20500000;
    static final int idPutLatestData = 0x20600000;

    static final int idEndOfStream = 0x20700000;
    private static final int idMajor = 0x20000000;
    static final int refNumMask = 0x000FFFFF;

    /**
     * This identifier is sent in every SignIn and logged once when the class loads.
     */
    private static final String identifier = SystemUtils.globalUUID.toString();
    private static final Logger logger = Logger.getLogger(StoredDataProviderTCP.class);

    private static final Duration connectRetryDelay = GallaToDefaults.DefaultReconnect;
    private static final Duration keepAlive = GallaToDefaults.DefaultKeepAlive;
    private static final Duration timeout = GallaToDefaults.DefaultTimeout;
    /**
     * This is the idle wait after the last outstanding answer before the connection is closed.
     */
    private static final Duration requestTimeout = new Duration(50, Duration.Unit.MILLISECONDS);

    /**
     * With a value of 1, the first failed connect fails every queued request, and the retry branch
     * in connectFail is not reached.
     */
    private static final int connectAttemptsBeforeError = 1;

    /**
     * Holds requests that are numbered but not yet sent; awaitingAnswer holds sent ones keyed by
     * reference number.
     */
    private final Queue<GetBase<?>> requestQueue = new LinkedList<GetBase<?>>();
    private final Map<Integer,GetBase<?>> awaitingAnswer = new HashMap<Integer,GetBase<?>>();
    private final IOService service;
    private final SocketAddress address;
    /**
     * Counts every request sent, for getRequestStatus, which may read it and reset it to zero.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    private Connection connection = null;
    private int maxRequestsPerConnection;
    private Timer cancelTimer = null;

    private int connectionCount = 0;

    static {
        logger.info("Identifier: "+identifier);
    }

    /**
     * Counts requests sent on the current connection; cancel resets it to zero.
     */
    private int sentRequests = 0;
    /**
     * Source of reference numbers; it is incremented before use, so the first request gets 1.
     */
    private int requestCounter = 0;
    private enum ConnectState {
        notConnected,
        connecting,
        connected
    }
    private ConnectState connectState = ConnectState.notConnected;

    private class Connection implements IHandleReadRecordKeepAlive, IHandleKeepAliveError {
        private final RecordReaderKeepAlive reader;
        private final WriterKeepAlive writer;

        Connection(TCPSocket socket, Duration keepAlive) {
            // The reader times out after the fixed default timeout, while the writer uses the
            // keep-alive interval returned by the server's SignIn.
            reader = new RecordReaderKeepAlive(socket,factory,this,this,timeout.inMillis());
            writer = new WriterKeepAlive(socket,this,keepAlive.inMillis());
        }

        void cancelIO() {
            reader.cancel();
            writer.cancel();
        }

        void write(ByteBuffer buffer, IHandleWriteKeepAlive handler) {
            writer.write(buffer, handler);
        }

        public void handle_read_record_keep_alive(IRecord record) {
            if(record == null) {
               logger.warn("Received null record");
            } else if(record instanceof PutBase<?>) {
                PutBase<?> put = (PutBase<?>)record;
                // The request is removed when its answer arrives, so a duplicate answer for the
                // same number is logged as unknown.
                GetBase<?> get = awaitingAnswer.remove(put.getRefNum());
                if(get != null)
                    ((GetBase) get).set(put);
                else
                    logger.error("Got answer to unknown request");
                // Once nothing is outstanding, the connection either closes because the limit is
                // used up, or waits requestTimeout for more work. sendRequests cancels that wait
                // when new requests go out.
                if(awaitingAnswer.isEmpty()) {
                    if(sentRequests == maxRequestsPerConnection)
                        cancel("Answered maximum allowed requests - closing connection",false);
                    else
                        cancelTimer = Asio.waitFromNowOnce(service, requestTimeout, new IHandleTimeout() {
                            public void handle_timeout(IOError error) {
                                // A cancelled timer reports a non-OK error, so only a real expiry
                                // closes the connection.
                                if(error.isOK()) {
                                    cancel("No more requests - closing connection",false);
                                }
                            }
                        });
                }
            } else {
                logger.warn("Received unknown record: "+record);
            }
        }

        public void handle_keep_alive_error(IOError error, KeepAliveError type) {
            // A read timeout logs a fixed message; other errors log the IOError. Either way it is
            // treated as a bad close.
            cancel(type == KeepAliveError.ReadTimeout ? "Keep-alive timeout" : error,true);
        }

    }


    /**
     * Runs one numbered connection attempt through three steps: connect, write a SignIn, then read
     * the server's SignIn.
     */
    private class ConnectIO implements IHandleConnect, IHandleWrite, IHandleReadRecord  {
        private final TCPSocket socket;
        private final int attempt;
        private Timer timeoutTimer;

        public ConnectIO(int attempt) {
            socket = new TCPSocket(service,-5);
            this.attempt = attempt;
        }

        protected void start() {
            connectState = ConnectState.connecting;
            logger.info("Connecting to "+address);
            socket.connect(address,this);
        }
        private void connectFail(Object mes) {
            // The socket is cancelled at the first failure, so a second failure on the same
            // attempt (for example a sign-in timeout followed by a read error) is ignored.
            if(!socket.cancelled()) {
                socket.cancel();
                logger.info("Connect failed: "+mes);
                if(attempt == connectAttemptsBeforeError) {
                    logger.info("Notifying "+requestQueue.size()+" requests of error");
                    for(GetBase<?> get : requestQueue) get.setError();
                    requestQueue.clear();
                    connectState = ConnectState.notConnected;
                } else {
                    Asio.waitFromNowOnce(service, connectRetryDelay, new IHandleTimeout() {
                        public void handle_timeout(IOError error) {
                            if(error.isOK())
                                new ConnectIO(attempt + 1).start();
                        }
                    });
                }
            }
        }
        public void handle_connect(IOError error) {
            if(error.isOK()) {
                SignIn signIn = new SignIn("StoredDataProvider",identifier, 1, keepAlive);
                socket.write(RecordWriter.allocate_and_encode(signIn),this);
            } else connectFail(error);
        }
        public void handle_write(IOError error) {
            if(error.isOK()) {
                // The server's SignIn must arrive within keepAlive, or the attempt fails.
                timeoutTimer = Asio.waitFromNowOnce(service, keepAlive, new IHandleTimeout() {
                    public void handle_timeout(IOError error) {
                        if(error.isOK()) connectFail("Sign-in timeout");
                    }
                });
                RecordReader.readOneRecord(socket,SignIn.signInFactory,this);
            } else connectFail(error);
        }
        public void handle_read_record(IRecord record, IOError error) {
            // The timer is cancelled first so it cannot fail an attempt whose read has already
            // completed.
            timeoutTimer.cancel();
            if(!error.isOK()) connectFail(error); else {
                if(record != null && record instanceof SignIn) {
                    SignIn signIn = (SignIn)record;
                    connection = new Connection(socket,signIn.get_keep_alive());
                    connectState = ConnectState.connected;
                    // The server's custom sign-in value is taken as the maximum number of requests
                    // per connection.
                    connectSuccess(signIn.custom());
                } else connectFail("Expecting sign-in");
            }
        }
    }

    private static final IRecordFactory factory = new ARecordFactory() {
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
            // The reference number bits are masked off to get the type. Unknown types yield null,
            // which Connection logs as a null record.
            switch(header.getID() & ~refNumMask) {
                case idPutLatestData : return new PutLatestData(header,buffer);
                case idPutSequenceData : return new PutSequenceData(header,buffer);
                case idPutSequenceNumber : return new PutSequenceNumber(header,buffer);
                default: return null;
            }
        }
    };

    public StoredDataProviderTCP(IOService service, SocketAddress address) {
        this.service = service;
        this.address = address;
    }

    /**
     * Does nothing unless connected, so repeated calls are harmless. It fails every outstanding
     * request and resets the per-connection state. checkQueue then reconnects if requests are
     * still queued.
     */
    private void cancel(Object mes, boolean bad) {
        if(connectState == ConnectState.connected) {
            if(bad) logger.warn(mes); else logger.info(mes);
            for(GetBase<?> get : awaitingAnswer.values()) get.setError();
            awaitingAnswer.clear();
            connection.cancelIO();
            connection = null;
            if(cancelTimer != null) cancelTimer.cancel();
            sentRequests = 0;
            connectState = ConnectState.notConnected;
            checkQueue();
        }
    }

    private void sendRequests() {
        if(cancelTimer != null) cancelTimer.cancel();
        // Sends no more than the connection's remaining allowance. For example, with a limit of
        // 10, 8 already sent and 5 queued, 2 are sent and 3 wait for the next connection.
        int reqs = Math.min(requestQueue.size(),maxRequestsPerConnection-sentRequests);
        logger.debug("Sending "+reqs+" requests");
        sentRequests += reqs;
        requestCount.addAndGet(reqs);
        List<IRecord> toSend = new ArrayList<IRecord>(reqs);
        while(reqs-- != 0) {
            GetBase<?> get = requestQueue.poll();
            // Requests are registered before the write so that any answer can be matched by its
            // reference number.
            awaitingAnswer.put(get.getRefNum(),get);
            toSend.add(get);
        }
        connection.write(RecordWriter.allocate_and_encode(toSend),new IHandleWriteKeepAlive() {
            public void handle_write_keep_alive(IOError error) {
                if(!error.isOK()) cancel(error,true);
            }
        });
    }

    private void connectSuccess(long stored_max_req) {
        // A value of zero or less, or one above the int range, means unlimited.
        maxRequestsPerConnection =
                stored_max_req > 0 && stored_max_req <= Integer.MAX_VALUE ?
                (int)stored_max_req : Integer.MAX_VALUE;
        connectionCount++;
        logger.info("Signed in to "+address+", max requests "+
                (maxRequestsPerConnection == Integer.MAX_VALUE ? "unlimited" : String.valueOf(maxRequestsPerConnection))+
                ", connection "+connectionCount);
        checkQueue();
    }

    /**
     * In the connecting state nothing happens. Queued requests wait for connectSuccess, or for
     * connectFail to fail them.
     */
    private void checkQueue() {
        if(!requestQueue.isEmpty()) {
            switch(connectState) {
                case connected:
                    if(sentRequests < maxRequestsPerConnection) sendRequests();
                    break;
                case notConnected:
                    new ConnectIO(1).start();
                    break;
            }
        }
    }

    /**
     * The work runs as a service callback, so numbering and queue changes happen inside the IO
     * service rather than on the caller's thread.
     */
    private <R> void addGet(final GetBase<R> get) {
        service.add_custom_callback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                get.setRefNum(++requestCounter);
                requestQueue.add(get);
                checkQueue();
            }
        });
    }

    public String getIdentifier() {
        return "tcp "+address;
    }

    public String getRequestStatus(boolean reset) {
        return "tcp:"+address+" "+(reset ? requestCount.getAndSet(0) : requestCount.get());
    }


    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
        GetSequenceNumber future = new GetSequenceNumber(descriptor, fromTime, toTime);
        addGet(future);
        return future.get();
    }

    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
        GetSequenceData future = new GetSequenceData(descriptor, intervals, max_count);
        addGet(future);
        return future.get();
    }

    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        GetLatestData future = new GetLatestData(descriptor);
        addGet(future);
        return future.get();
    }
}
