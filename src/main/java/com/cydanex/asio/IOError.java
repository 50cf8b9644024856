package com.cydanex.asio;

import java.io.IOException;

/**
 * The outcome of an IO operation; the shared instances are compared by identity.
 */
public final class IOError {

    public static final IOError ok = new IOError("OK");
    public static final IOError cancelled = new IOError("Cancelled");
    /**
     * The peer closed the connection.
     */
    public static final IOError read_eof = new IOError("End of file");

    private final String message;

    /**
     * An error built from a message is never ok or cancelled, even with the same text.
     */
    public IOError(String message){
        this.message = message;
    }

    public IOError(IOException ex){
        // Example: a ConnectException with message "Connection refused" gives "ConnectException:
        // Connection refused".
        this(ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }

    public boolean isOK(){
        return this==ok;
    }

    public boolean isCancelled(){
        return this==cancelled;
    }

    @Override
    public String toString(){
        return message;
    }
}
