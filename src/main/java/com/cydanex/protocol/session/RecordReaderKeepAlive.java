/*
 * Reads records one at a time from a socket, each finished read starting the next, while one timer
 * reports silence. The wrapped factory swaps keep-alive records for a private marker, so
 * handle_read_record rearms the timer and drops them; other records go on to the handler. A failed
 * read stops reading and cancels the timer; a timeout is reported but reading goes on. The reading
 * and cancelled flags stop deliveries after an error or cancel().
 */
package com.cydanex.protocol.session;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.protocol.GallaToProtocol;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

/**
 * Reads records from its construction on, drops keep-alive records and reports a silence longer
 * than its timeout. After cancel() nothing more is delivered.
 */
public class RecordReaderKeepAlive implements IHandleReadRecord, IHandleTimeout {

    /**
     * Stands for a keep-alive record between the factory and the reader.
     */
    private static final IRecord keepAlive = new IRecord(){
        @Override
        public IRecordHeader getHeader(){
            return new RecordInfo(GallaToProtocol.idKeepAlive, 0);
        }

        @Override
        public void toBuffer(ByteBuffer buffer){
        }
    };

    private final TCPSocket socket;
    private final IRecordFactory factory;
    private final IHandleReadRecordKeepAlive handler;
    private final IHandleKeepAliveError errorHandler;
    private final long timeout;
    private final Timer timer;
    /**
     * True while a wait is pending, so armTimer only moves the expiry instead of queueing a second
     * wait.
     */
    private boolean timerWaiting = false;
    private boolean reading = true;
    private boolean cancelled = false;

    public RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive handler,
            IHandleKeepAliveError errorHandler, long timeout){
        this(socket, factory, handler, errorHandler, timeout, 0);
    }

    /**
     * @param priority kept for the caller; handlers run in the order they became ready
     */
    public RecordReaderKeepAlive(TCPSocket socket, final IRecordFactory factory, IHandleReadRecordKeepAlive handler,
            IHandleKeepAliveError errorHandler, long timeout, int priority){
        this.socket = socket;
        this.handler = handler;
        this.errorHandler = errorHandler;
        this.timeout = timeout;
        // Wraps the caller's factory so a keep-alive record becomes the marker without decoding
        // its payload; the id is matched only on a RecordInfo header.
        this.factory = new IRecordFactory(){
            @Override
            public int getHeaderSize(){
                return factory.getHeaderSize();
            }

            @Override
            public IRecordHeader readHeader(ByteBuffer buffer){
                return factory.readHeader(buffer);
            }

            @Override
            public IRecord readRecord(IRecordHeader header, ByteBuffer payload){
                if((header instanceof RecordInfo) && ((RecordInfo) header).getID()==GallaToProtocol.idKeepAlive){
                    return keepAlive;
                }
                return factory.readRecord(header, payload);
            }
        };
        timer = new Timer(socket.getIOService());
        // Armed before the first read, so silence is timed from construction.
        armTimer();
        read();
    }

    private void read(){
        new RecordReader(socket, factory).read_record(this);
    }

    private void armTimer(){
        // With timeout 20000 at time T the expiry becomes T+20000; each record read pushes it out
        // again.
        timer.set_expire_time(TimeUtils.getUTCTime() + timeout);
        if(!timerWaiting){
            timerWaiting = true;
            timer.wait(this);
        }
    }

    @Override
    public void handle_read_record(IRecord record, IOError error){
        // Results that arrive after cancel() or after a read error are dropped.
        if(cancelled || !reading) return;
        if(!error.isOK()){
            reading = false;
            timer.cancel();
            errorHandler.handle_keep_alive_error(error, IHandleKeepAliveError.KeepAliveError.ReadError);
            return;
        }
        // Any record, keep-alive or not, counts as traffic and rearms the timer.
        armTimer();
        if(record!=keepAlive) handler.handle_read_record_keep_alive(record);
        // Checked again because the handler may have cancelled this reader.
        if(!cancelled && reading) read();
    }

    @Override
    public void handle_timeout(IOError error){
        // Cleared first so the next armTimer queues a new wait; after a timeout nothing rearms the
        // timer until another record arrives.
        timerWaiting = false;
        // A non-OK error, as from timer.cancel(), is not reported.
        if(error.isOK() && !cancelled && reading){
            errorHandler.handle_keep_alive_error(new IOError("Read timeout"), IHandleKeepAliveError.KeepAliveError.ReadTimeout);
        }
    }

    /**
     * Stops reading and closes the socket.
     */
    public void cancel(){
        if(cancelled) return;
        cancelled = true;
        timer.cancel();
        socket.cancel();
    }

    public boolean is_cancelled(){
        return cancelled;
    }

    public TCPSocket getSocket(){
        return socket;
    }
}
