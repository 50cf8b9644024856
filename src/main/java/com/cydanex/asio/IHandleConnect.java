package com.cydanex.asio;

/**
 * A connect ended.
 */
public interface IHandleConnect {
    /**
     * Runs on the service thread; on error the channel is already closed.
     */
    void handle_connect(IOError error);
}
