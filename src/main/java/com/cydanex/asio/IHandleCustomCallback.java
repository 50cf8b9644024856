package com.cydanex.asio;

/**
 * Runs on the service thread after IOService.add_custom_callback.
 */
public interface IHandleCustomCallback {
    /**
     * Runs from the ready queue, never inside add_custom_callback itself.
     */
    void handle_custom_callback();
}
