package com.cydanex.asio.session;

import com.cydanex.asio.IHandleConnect;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;

import java.net.SocketAddress;

/**
 * Helper class to connect a socket. 
 * Connection attempts continue to be made until a connection request succeeds.
 * If a connection fails a timer with the specified interval is started and another connection request is issued.
 */
public class PersistentConnect {

    /**
    * Constructor private as only a static method is provided.
    */
    private PersistentConnect(){}

    /**
     * Each failed connect arms a one-shot timer, and each timer expiry issues one new connect, so
     * at most one attempt or one wait is pending at a time for a given socket.
     */
    private static class ConnectLoop implements IHandleConnect,IHandleTimeout{
        private final TCPSocket socket;
        private final SocketAddress address;
        private final IHandlePersistentConnect handler;
        private final Duration interval;
        private ConnectLoop(TCPSocket socket,SocketAddress address,IHandlePersistentConnect handler, Duration interval){
            this.socket = socket;
            this.address = address;
            this.handler = handler;
            this.interval = interval;
        }
        @Override
        public void handle_connect(IOError error){
            if(error.isOK()){
                handler.handle_persistent_connect(socket);
            }else{
                // The same socket object is reused for the retry, so the handler always receives
                // the socket created in connect().
                Asio.waitFromNowOnce(socket.getIOService(), interval, this);
            }
        }
        @Override
        public void handle_timeout(IOError error){
            // A timer that ends with an error issues no further connect, so the loop stops there
            // and the handler is never notified.
            if(error.isOK()){
                socket.connect(address,this);
            }
        }
    }


    /**
    * Creates a socket and connects to the specified socket address, then notify the success through handle_persistent_connect,
    * Connection retries continue until success.
    *
    * @param service the IOService the socket will work with.
    * @param address the address to connect.
    * @param handler the handler to notify the connection.
    * @param interval the time delay before attempting reconnection when the connection fails.
    */
    public static void connect(IOService service, SocketAddress address,IHandlePersistentConnect handler, Duration interval){
        // One socket per call; retries never create another.
        TCPSocket socket = new TCPSocket(service);
        socket.connect(address, new ConnectLoop(socket,address,handler,interval));
    }
}
