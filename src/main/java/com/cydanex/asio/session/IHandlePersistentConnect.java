package com.cydanex.asio.session;

import com.cydanex.asio.TCPSocket;

/**
 * Gets the socket once PersistentConnect has connected it.
 */
public interface IHandlePersistentConnect {
    /**
     * Gets a socket that is already connected; no error is passed.
     */
    void handle_persistent_connect(TCPSocket socket);
}
