package com.cydanex.asio;

/**
 * A connection was accepted, or the accept failed (socket null).
 */
public interface IHandleAccept {
    /**
     * Runs on the service thread; socket is null whenever error is not OK.
     */
    void handle_accept(TCPSocket socket, IOError error);
}
