/*
 * Writes caller buffers to a socket and, with one self-rearming timer, sends a header-only
 * keep-alive record whenever no write started within the keep-alive interval. lastWrite is shared
 * between write() and the timer, so each caller write pushes the next check out. Errors of caller
 * writes go to their own handlers; only a failed keep-alive reaches the error handler.
 */
package com.cydanex.protocol.session;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.protocol.GallaToProtocol;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

/**
 * Writes buffers in order, each handler called once its buffer is written, and sends a keep-alive
 * record when nothing was written for the keep-alive interval.
 */
public class WriterKeepAlive implements IHandleTimeout {

    private final TCPSocket socket;
    private final IHandleKeepAliveError errorHandler;
    private final long keepAlive;
    private final Timer timer;
    /**
     * Time the last write was started, not when it finished.
     */
    private long lastWrite;
    private boolean cancelled = false;

    public WriterKeepAlive(TCPSocket socket, IHandleKeepAliveError errorHandler, long keepAlive){
        this.socket = socket;
        this.errorHandler = errorHandler;
        this.keepAlive = keepAlive;
        timer = new Timer(socket.getIOService());
        lastWrite = TimeUtils.getUTCTime();
        timer.set_expire_time(lastWrite + keepAlive);
        timer.wait(this);
    }

    public void write(ByteBuffer buffer, final IHandleWriteKeepAlive handler){
        lastWrite = TimeUtils.getUTCTime();
        socket.write(buffer, new IHandleWrite(){
            @Override
            public void handle_write(IOError error){
                handler.handle_write_keep_alive(error);
            }
        });
    }

    @Override
    public void handle_timeout(IOError error){
        if(!error.isOK() || cancelled) return;
        long now = TimeUtils.getUTCTime();
        // With keepAlive 5000 and a write at T+3000, the timer firing at T+5000 sees 2000 < 5000,
        // sends nothing and is moved to T+8000.
        if(now - lastWrite >= keepAlive){
            ByteBuffer buffer = ByteBuffer.allocate(RecordInfo.headerSize);
            new RecordInfo(GallaToProtocol.idKeepAlive, 0).toBuffer(buffer);
            buffer.flip();
            // Set before the write, so the rearm below counts from this keep-alive.
            lastWrite = now;
            socket.write(buffer, new IHandleWrite(){
                @Override
                public void handle_write(IOError error){
                    if(!error.isOK() && !cancelled){
                        errorHandler.handle_keep_alive_error(error, IHandleKeepAliveError.KeepAliveError.WriteError);
                    }
                }
            });
        }
        timer.set_expire_time(lastWrite + keepAlive);
        timer.wait(this);
    }

    /**
     * Stops the keep-alives; writes already queued still end with their handlers.
     */
    public void cancel(){
        cancelled = true;
        timer.cancel();
    }
}
