/*
 * Drives one non-blocking TCP connection on an IOService. Connect, read and write each count as
 * pending work, post their start to the service thread and try the channel at once. When the
 * channel would block, update sets selector interest so ready resumes them later. Each operation
 * ends through a complete call that queues its handler, whether it succeeds, fails or is
 * cancelled. Writes are queued and sent strictly in order.
 */
package com.cydanex.asio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * A non-blocking TCP socket on an IOService. Writes are sent in order; a read fills its buffer
 * exactly, so nothing past it is taken from the connection.
 */
public class TCPSocket implements IOService.Selectable {

    private final IOService service;
    private int priority;
    private SocketChannel channel;
    /**
     * Set by cancel and cleared only by the next connect; while it is set, isOpen is false, so
     * reads and writes end with the cancelled error.
     */
    private boolean cancelled = false;
    private IHandleConnect connectHandler;
    private ByteBuffer readBuffer;
    private IHandleRead readHandler;
    /**
     * Pending writes, each a buffer and its handler, the first one being written.
     */
    private final LinkedList<Object[]> writes = new LinkedList<Object[]>();

    public TCPSocket(IOService service){
        this(service, 0);
    }

    public TCPSocket(IOService service, int priority){
        this.service = service;
        this.priority = priority;
    }

    /**
     * An accepted connection.
     */
    TCPSocket(IOService service, int priority, SocketChannel channel) throws IOException{
        this(service, priority);
        this.channel = channel;
        // An accepted channel starts in blocking mode; it must be non-blocking before update can
        // register it and before reads and writes can return 0 instead of waiting.
        channel.configureBlocking(false);
    }

    public IOService getIOService(){
        return service;
    }

    /**
     * Priorities are kept, handlers run in the order they became ready.
     */
    public void setDefaultPriority(int priority){
        this.priority = priority;
    }

    /**
     * Connects on a new channel, so a socket whose connect failed can connect again.
     */
    public void connect(final SocketAddress address, final IHandleConnect handler){
        service.begin();
        service.post(new Runnable(){
            @Override
            public void run(){
                // Clearing the flag lets a cancelled socket connect again; closeChannel then drops
                // the earlier channel.
                cancelled = false;
                connectHandler = handler;
                try{
                    closeChannel();
                    channel = SocketChannel.open();
                    channel.configureBlocking(false);
                    // connect returns true when the connection completes at once; otherwise update
                    // registers OP_CONNECT and ready finishes it later.
                    if(channel.connect(address)) connected(IOError.ok);
                    else update();
                } catch(IOException ex){
                    connected(new IOError(ex));
                } catch(RuntimeException ex){
                    // Address problems such as an unresolved host come as unchecked exceptions;
                    // reporting them through connected still balances the pending count.
                    connected(new IOError(ex.toString()));
                }
            }
        });
    }

    /**
     * Writes the remaining bytes of the buffer, without changing it, then calls the handler.
     */
    public void write(ByteBuffer buffer, final IHandleWrite handler){
        // The duplicate has its own position and limit, so sending leaves the caller's buffer
        // unchanged, but it shares the bytes, which are read only when sent.
        final ByteBuffer b = buffer.duplicate();
        service.begin();
        service.post(new Runnable(){
            @Override
            public void run(){
                writes.add(new Object[]{b, handler});
                // Only a write that finds the queue empty starts doWrite; later entries are sent
                // by doWrite's loop after the earlier ones.
                if(writes.size()==1) doWrite();
            }
        });
    }

    /**
     * Fills the remaining space of the buffer, then calls the handler; the end of the connection
     * gives {@link IOError#read_eof}.
     */
    public void read(final ByteBuffer buffer, final IHandleRead handler){
        service.begin();
        service.post(new Runnable(){
            @Override
            public void run(){
                readBuffer = buffer;
                readHandler = handler;
                doRead();
            }
        });
    }

    /**
     * Closes the socket; pending operations end with a cancelled error.
     */
    public void cancel(){
        if(cancelled) return;
        cancelled = true;
        // Closing the channel cancels its selector key, so ready stops being called; fail then
        // queues every pending handler with the cancelled error.
        closeChannel();
        fail(IOError.cancelled);
    }

    public boolean cancelled(){
        return cancelled;
    }

    @Override
    public void ready(SelectionKey key){
        if(!key.isValid()) return;
        if(connectHandler!=null && key.isConnectable()){
            try{
                // finishConnect returns false while the handshake is still in progress, and the
                // key stays registered for OP_CONNECT.
                if(channel.finishConnect()) connected(IOError.ok);
            } catch(IOException ex){
                connected(new IOError(ex));
            }
            return;
        }
        if(readHandler!=null && key.isReadable()) doRead();
        // The key is checked again because doRead may have closed the channel through update, and
        // isWritable throws on a cancelled key.
        if(!writes.isEmpty() && key.isValid() && key.isWritable()) doWrite();
    }

    private void connected(final IOError error){
        final IHandleConnect h = connectHandler;
        connectHandler = null;
        if(!error.isOK()) closeChannel();
        else update();
        service.complete(new Runnable(){
            @Override
            public void run(){
                h.handle_connect(error);
            }
        });
    }

    private void doRead(){
        if(!isOpen()){
            readDone(IOError.cancelled);
            return;
        }
        try{
            int n = 0;
            // Reads until the buffer is full, no bytes are available (0) or the peer has closed
            // (-1). For example, a 10-byte buffer with 4 bytes arriving reads 4 and then 0, leaves
            // 6 remaining, and waits on OP_READ.
            while(readBuffer.hasRemaining() && (n = channel.read(readBuffer))>0){
                service.countRead(n);
            }
            // Fullness is tested first, so a filled buffer succeeds even at end of stream, and a
            // buffer with no room completes at once. On end of stream with room left, the bytes
            // read so far stay in the buffer.
            if(!readBuffer.hasRemaining()) readDone(IOError.ok);
            else if(n<0) readDone(IOError.read_eof);
            else update();
        } catch(IOException ex){
            readDone(new IOError(ex));
        }
    }

    private void readDone(final IOError error){
        final IHandleRead h = readHandler;
        readHandler = null;
        readBuffer = null;
        update();
        service.complete(new Runnable(){
            @Override
            public void run(){
                h.handle_read(error);
            }
        });
    }

    private void doWrite(){
        while(!writes.isEmpty()){
            ByteBuffer b = (ByteBuffer) writes.getFirst()[0];
            if(!isOpen()){
                writeDone(IOError.cancelled);
                continue;
            }
            try{
                int n;
                while(b.hasRemaining() && (n = channel.write(b))>0){
                    service.countWrite(n);
                }
                // A write of 0 bytes means the send buffer is full; update keeps OP_WRITE so ready
                // resumes this same buffer later.
                if(b.hasRemaining()){
                    update();
                    return;
                }
                writeDone(IOError.ok);
            } catch(IOException ex){
                writeDone(new IOError(ex));
            }
        }
        // With the queue empty, update drops OP_WRITE so the selector stops reporting a writable
        // socket.
        update();
    }

    private void writeDone(final IOError error){
        final IHandleWrite h = (IHandleWrite) writes.removeFirst()[1];
        service.complete(new Runnable(){
            @Override
            public void run(){
                h.handle_write(error);
            }
        });
    }

    private boolean isOpen(){
        return !cancelled && channel!=null && channel.isOpen();
    }

    /**
     * Sets the selector interest from the pending operations.
     */
    private void update(){
        if(!isOpen()) return;
        // For example, a pending read and one queued write give OP_READ | OP_WRITE; with nothing
        // pending, the key stays registered with no interest.
        int ops = (connectHandler!=null ? SelectionKey.OP_CONNECT : 0)
                | (readHandler!=null ? SelectionKey.OP_READ : 0)
                | (!writes.isEmpty() ? SelectionKey.OP_WRITE : 0);
        try{
            SelectionKey key = channel.keyFor(service.selector());
            if(key==null) channel.register(service.selector(), ops, this);
            else key.interestOps(ops);
        } catch(IOException ex){
            // Closing first makes the update calls made inside fail return at the isOpen check.
            closeChannel();
            fail(new IOError(ex));
        }
    }

    /**
     * Ends every pending operation with the error; runs on the service thread.
     */
    private void fail(IOError error){
        if(connectHandler!=null) connected(error);
        if(readHandler!=null) readDone(error);
        while(!writes.isEmpty()) writeDone(error);
    }

    private void closeChannel(){
        if(channel!=null){
            try{
                channel.close();
            } catch(IOException ex){
                // closing anyway
            }
        }
    }
}
