/*
 * Listens on a TCP port through a non-blocking server channel and delivers one accepted
 * connection, or an error, per accept call. A bind failure is kept and reported by each later
 * accept rather than thrown. Each accept runs on the service thread and tries the channel at once.
 * When nothing is waiting, it registers for OP_ACCEPT so the selector's ready call retries, and
 * done then queues the handler and stops selection.
 */
package com.cydanex.asio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Accepts TCP connections on a port, one per accept call. A port that cannot be bound gives its
 * error to the accept handler.
 */
public class Acceptor implements IOService.Selectable {

    private final IOService service;
    private final int priority;
    private ServerSocketChannel channel;
    private IOError bindError;
    private IHandleAccept handler;
    private boolean cancelled = false;

    public Acceptor(IOService service, int port){
        this(service, port, 0);
    }

    /**
     * @param port the port, 0 for any free one
     * @param priority given to the accepted sockets
     */
    public Acceptor(IOService service, int port, int priority){
        this.service = service;
        this.priority = priority;
        try{
            channel = ServerSocketChannel.open();
            // This must be set before bind to take effect; it lets the port be bound again while
            // old connections on it linger.
            channel.socket().setReuseAddress(true);
            channel.bind(new InetSocketAddress(port));
            // Non-blocking mode is required for selector registration, and it makes accept return
            // null instead of waiting.
            channel.configureBlocking(false);
        } catch(IOException ex){
            bindError = new IOError(ex);
            close();
        }
    }

    /**
     * @return the bound port, or -1 when not bound
     */
    public int getPort(){
        return bindError==null ? channel.socket().getLocalPort() : -1;
    }

    public IOService getIOService(){
        return service;
    }

    public void accept(final IHandleAccept handler){
        // Counts the accept as pending work so IOService.run keeps going while it waits; the
        // complete call in done balances it.
        service.begin();
        service.post(new Runnable(){
            @Override
            public void run(){
                Acceptor.this.handler = handler;
                // Testing here also covers a cancel made after accept was called but before this
                // ran, when cancel found no handler set yet.
                if(cancelled) done(null, IOError.cancelled);
                else if(bindError!=null) done(null, bindError);
                else doAccept();
            }
        });
    }

    /**
     * Closes the port; a pending accept ends with a cancelled error.
     */
    public void cancel(){
        if(cancelled) return;
        cancelled = true;
        close();
        if(handler!=null) done(null, IOError.cancelled);
    }

    public boolean is_cancelled(){
        return cancelled;
    }

    @Override
    public void ready(SelectionKey key){
        // isValid comes first because isAcceptable throws on a cancelled key; the handler test
        // ignores selections when no accept is pending.
        if(handler!=null && key.isValid() && key.isAcceptable()) doAccept();
    }

    private void doAccept(){
        try{
            SocketChannel sc = channel.accept();
            if(sc!=null){
                done(new TCPSocket(service, priority, sc), IOError.ok);
                return;
            }
            SelectionKey key = channel.keyFor(service.selector());
            if(key==null) channel.register(service.selector(), SelectionKey.OP_ACCEPT, this);
            else key.interestOps(SelectionKey.OP_ACCEPT);
        } catch(IOException ex){
            done(null, new IOError(ex));
        }
    }

    private void done(final TCPSocket socket, final IOError error){
        final IHandleAccept h = handler;
        handler = null;
        SelectionKey key = channel==null ? null : channel.keyFor(service.selector());
        // Dropping interest to zero stops the level-triggered selector from waking for queued
        // connections while no accept is pending; a closed channel's key is invalid and skipped.
        if(key!=null && key.isValid()) key.interestOps(0);
        service.complete(new Runnable(){
            @Override
            public void run(){
                h.handle_accept(socket, error);
            }
        });
    }

    private void close(){
        try{
            if(channel!=null) channel.close();
        } catch(IOException ex){
            // closing anyway
        }
    }
}
