package com.cydanex.asio.record;

import com.cydanex.asio.IOError;

/**
 * Called once per read_record; record is null on every error.
 */
public interface IHandleReadRecord {
    /**
     * @param record null when the factory does not know it, or on an error
     */
    void handle_read_record(IRecord record, IOError error);
}
