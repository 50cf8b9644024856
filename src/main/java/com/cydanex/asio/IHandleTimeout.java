package com.cydanex.asio;

/**
 * A timer expired (OK) or was cancelled.
 */
public interface IHandleTimeout {
    /**
     * Cancelled waits also get a call, so test error.isCancelled().
     */
    void handle_timeout(IOError error);
}
