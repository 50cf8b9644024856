/*
 * Serves one signed-in TCP client of the live-data server. A keep-alive record reader decodes
 * incoming records through RecordFactoryServer, and subscription requests are checked against the
 * client's permissions and then forwarded to the parent. Every outgoing buffer goes through send,
 * which counts it in a per-client and a server-wide write queue until the keep-alive writer
 * reports completion. A one-shot timer runs while the client holds no subscriptions; when it
 * fires, a Shutdown record is queued and the connection closes on a later write completion. All
 * teardown funnels through cancel, which stops the reader, writer and timer and removes the client
 * from the parent.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.server.Subscriptions;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.UTCTime;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

public class ClientIO
    implements IHandleReadRecordKeepAlive,IHandleKeepAliveError,IHandleWriteKeepAlive,
               IHandleTimeout
{
    private final static Logger logger = Logger.getLogger(ClientIO.class);
    private final static IRecordFactory factory = new RecordFactoryServer();

    private final int serial_number;
    private final LiveDataServerTCP parent;
    private final RecordReaderKeepAlive reader;
    private final WriterKeepAlive writer;
    private final IClientPermissions permissions;
    /**
     * Null while the client holds at least one subscription; otherwise a running no-subscriptions
     * timer.
     */
    private Timer timer;
    /**
     * Changes only when a request succeeds, so it matches the subscriptions the parent holds for
     * this client.
     */
    private int subscription_count = 0;
    /**
     * Non-null once the idle shutdown has been queued; the next successful write completion then
     * disconnects with this text.
     */
    private String shutdown_after_write = null;
    /**
     * Buffers handed to the writer and not yet completed; the parent drops the client when this
     * reaches its write queue limit.
     */
    private int writeQueueSize = 0;

    /*
     * Constructor
     */
    public ClientIO(Duration client_keep_alive,
                    Duration my_timeout,
                    int serial_number,
                    IClientPermissions permissions,
                    LiveDataServerTCP parent,
                    TCPSocket socket)
    {
        this.serial_number = serial_number;
        this.permissions = permissions;
        this.parent = parent;
        // The read timeout is the server's timeout, while the writer's keep-alive interval is the
        // one the client asked for at sign-in.
        reader = new RecordReaderKeepAlive(socket,factory,
                                           this,this,
                                           my_timeout.inMillis());
        writer = new WriterKeepAlive(reader.getSocket(),this,
                                     client_keep_alive.inMillis());
        // The idle period starts at once, so a client that never subscribes is shut down after the
        // parent's no-subscriptions timeout.
        timer = Asio.waitFromNowOnce(socket.getIOService(),
                                     parent.noSubscriptionsTimeout,
                                     this);
    }

    /*
     * Logging
     */
    private void logInfo(Object mes) {
        logger.debug("(" + serial_number + ") " + mes);
    }

    /*
     * Disconnect this client
     */
    void cancel(Object mes) {
        // Makes cancel idempotent: keep-alive errors, write failures and the parent can all call
        // it, and this guard lets removeClient, and so the parent's connection count, run once per
        // client.
        if ( reader.is_cancelled() ) {
            return;
        }
        if ( mes != null ) {
            logInfo(mes);
        }
        reader.cancel();
        writer.cancel();
        // The timer is null while subscriptions exist.
        if ( timer != null ) {
            timer.cancel();
        }
        parent.removeClient(this);
        logInfo("Disconnected");
    }

    /*
     * Process a LiveDataRequest record
     */
    private void processLiveDataRequest(LiveDataRequest record) {
        logInfo("Received request: " + record);
        // Process request
        TypeDescriptor descriptor = record.getDescriptor();
        int handle = 0;
        String error_msg = null;
        String reject_reason = null;
        try {
            // Only subscribing is checked against permissions; unsubscribing is always passed to
            // the parent.
            if ( record.subscribe() ) {
                reject_reason = permissions.maySubscribeTo(descriptor,
                                                           serial_number);
                if ( reject_reason == null ) {
                    handle = parent.subscribe(descriptor,this);
                }
            } else {
                parent.unsubscribe(descriptor,this);
            }
        }

        catch ( Subscriptions.AlreadySet ex ) {
            error_msg = "Already subscribes";
        }

        catch ( Subscriptions.NotSet ex ) {
            error_msg = "Subscription non-existent";
        }

        // Send response
        if ( reject_reason != null ) {
            logInfo("Access denied");
            sendRecord(LiveDataRequestResponse.createDenied(record,
                                                            reject_reason));
        } else if ( error_msg != null ) {
            logInfo("(Un)subscription error, " + error_msg);
            sendRecord(LiveDataRequestResponse.createError(record,error_msg));
        } else {
            logInfo("Request ok");
            sendRecord(LiveDataRequestResponse.createOK(record));
            // The OK response is queued before the HandleAlias. Example: the first subscription
            // takes the count from 0 to 1 and stops the idle timer; unsubscribing it brings the
            // count back to 0 and restarts the timer.
            if ( record.subscribe() ) {
                sendRecord(new HandleAlias(handle,descriptor));
                if ( subscription_count == 0 ) {
                    timer.cancel();
                    timer = null;
                }
                ++subscription_count;
            } else {
                --subscription_count;
                if ( subscription_count == 0 ) {
                    timer = Asio.waitFromNowOnce(reader.getSocket().getIOService(),
                                                 parent.noSubscriptionsTimeout,
                                                 this);
                }
            }
        }
    }

    /*
     * IHandleReadRecordKeepAlive
     */
    @Override
    public void handle_read_record_keep_alive(IRecord record) {
        // RecordFactoryServer yields null for record IDs it does not map.
        if ( record == null ) {
            logInfo("Ignoring unknown record");
        } else if ( record instanceof LiveDataRequest ) {
            processLiveDataRequest((LiveDataRequest)record);
        } else if ( record instanceof UTCTime ) {
            // Answers a time request with the server's current UTC time.
            sendRecord(new UTCTime(TimeUtils.getUTCTime()));
        } else {
            logInfo("Ignoring unknown record " + record.getHeader() +
                    ", " + record);
        }
    }

    /*
     * IHandleKeepAliveError
     */
    @Override
    public void handle_keep_alive_error(IOError error, KeepAliveError type) {
        // A read timeout is logged as a plain message instead of the I/O error.
        cancel(type == KeepAliveError.ReadTimeout ?
               "Connection timeout" : error);
    }

    /*
     * IHandleWriteKeepAlive
     */
    @Override
    public void handle_write_keep_alive(IOError error) {
        // Balances the increments made in send for every completion, failed or not.
        --parent.queued_writes;
        --writeQueueSize;
        if ( ! error.isOK() ) {
            cancel(error);
        } else if ( shutdown_after_write != null ) {
            cancel(shutdown_after_write);
        }
    }

    /*
     * IHandleTimeout
     */
    @Override
    public void handle_timeout(IOError error) {
        // Only an OK expiry acts; any other outcome, such as cancellation when a subscription
        // arrives, is ignored.
        if ( error.isOK() ) {
            shutdown_after_write = "No subscriptions, shutting down";
            sendRecord(new Shutdown(1,"No subscriptions"));
        }
    }

    /*
     * Get the serial number
     */
    int serial_number() {
        return serial_number;
    }

    /*
     * Send a buffer to remote client
     */
    void send(ByteBuffer buffer) {
        // Both counters rise before the write is queued and fall again in handle_write_keep_alive.
        ++parent.queued_writes;
        ++writeQueueSize;
        writer.write(buffer,this);
    }

    int getWriteQueueSize() {
        return writeQueueSize;
    }

    /*
     * Send a record to remote client
     */
    private void sendRecord(IRecord record) {
        send(RecordWriter.allocate_and_encode(record));
    }

    /*
     * Compare methods
     */
    @Override
    public int hashCode() {
        // Identity is the serial number, taken from the parent's incrementing counter; the
        // parent's client set and subscription table rely on this equality.
        return serial_number;
    }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClientIO &&
                serial_number == ((ClientIO)obj).serial_number;
    }
}
