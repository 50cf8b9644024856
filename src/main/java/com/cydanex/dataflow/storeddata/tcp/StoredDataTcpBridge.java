/*
 * Server side that listens on a port and gives each accepted socket to an IncomingConnection,
 * along with the provider, executor and request limit. It stops accepting while connectionLimit
 * connections are open and resumes when one closes. After an accept error it drops the acceptor
 * and retries after a delay. stopAccepts, run on the service, ends accepting and retrying.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IHandleAccept;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.protocol.GallaToDefaults;
import com.cydanex.utils.Asio;

import java.util.concurrent.Executor;

public class StoredDataTcpBridge implements IHandleAccept, IHandleTimeout {

    protected static final Logger logger = Logger.getLogger(StoredDataTcpBridge.class);

    private final IOService service;
    private final int port;
    private final int connectionLimit;
    private final int requestLimit;
    private final IStoredDataProvider provider;
    private final Executor executor;

    private Acceptor acceptor = null;
    private Timer retryTimer = null;
    /**
     * Once set by stopAccepts, this flag is never cleared, so start_accept and retries do nothing
     * afterwards.
     */
    private boolean cancelAccepts = false;

    private int totalConnections = 0;
    private int connections = 0;

    private IncomingConnection.CloseListener connectionListener = new IncomingConnection.CloseListener() {
        public void closed() {
            connectionClosed();
        }
    };

    public StoredDataTcpBridge(IOService service, int port, int connectionLimit, int requestLimit,
                               IStoredDataProvider provider, Executor executor) {
        this.service = service;
        this.port = port;
        this.connectionLimit = connectionLimit;
        this.requestLimit = requestLimit;
        this.provider = provider;
        this.executor = executor;
    }

    public void start_accept() {
        if(!cancelAccepts) {
            logger.info("Listening on port "+port);
            // The acceptor is reused across accepts and is only recreated after an error or a stop
            // has set it to null.
            if(acceptor == null) acceptor = new Acceptor(service,port,-5);
            acceptor.accept(this);
        }
    }

    public void handle_accept(TCPSocket socket, IOError error) {
        if(error.isOK()) {
            totalConnections++;
            connections++;
            logger.info("["+totalConnections+"] New connection ("+connections+" connected)");
            new IncomingConnection(socket,totalConnections,requestLimit,provider,executor,connectionListener);
            // At the limit no new accept is started; connectionClosed restarts accepting.
            if(connections < connectionLimit) start_accept();
        } else if(acceptor != null) {
            logger.warn("Accept error | "+error);
            acceptor.cancel();
            acceptor = null;
            if(!cancelAccepts)
                retryTimer = Asio.waitFromNowOnce(service,GallaToDefaults.DefaultListenRetry,this);
        }
    }

    public void handle_timeout(IOError error) {
        // A non-OK error means the timer was cancelled by stopAccepts.
        retryTimer = null;
        if(error.isOK()) start_accept();
    }

    private void connectionClosed() {
        // The comparison happens before the decrement. For example, with a limit of 5 and 5 open,
        // one closing restarts accepting, and the count then drops to 4.
        if(connections == connectionLimit) start_accept();
        connections--;
    }

    public void stopAccepts() {
        service.add_custom_callback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                logger.info("Cancelling accepts");
                if(acceptor != null) { acceptor.cancel(); acceptor = null; }
                if(retryTimer != null) { retryTimer.cancel(); retryTimer = null; }
                cancelAccepts = true;
            }
        });
    }

}
