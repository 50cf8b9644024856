package com.cydanex.protocol;

/**
 * Received bytes that do not follow the protocol.
 */
public class ProtocolException extends RuntimeException {

    /**
     * Unchecked, so decoders throw it without declaring it; Asio.runIOService logs it like any
     * handler's RuntimeException.
     */
    public ProtocolException(String message){
        super(message);
    }
}
