package com.cydanex.protocol.session;

import com.cydanex.asio.IOError;

/**
 * Told when a keep-alive session fails.
 */
public interface IHandleKeepAliveError {

    /**
     * ReadTimeout and ReadError stop the reader's reading; WriteError comes from the keep-alive
     * writer.
     */
    enum KeepAliveError {
        /**
         * Nothing was read for the reader's timeout.
         */
        ReadTimeout,
        /**
         * A read failed; the end of the connection gives IOError.read_eof.
         */
        ReadError,
        /**
         * A keep-alive record could not be written.
         */
        WriteError
    }

    void handle_keep_alive_error(IOError error, KeepAliveError type);
}
