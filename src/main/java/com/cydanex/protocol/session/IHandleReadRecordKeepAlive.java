package com.cydanex.protocol.session;

import com.cydanex.asio.record.IRecord;

/**
 * Gets every record read except keep-alive records, which the reader drops.
 */
public interface IHandleReadRecordKeepAlive {

    /**
     * @param record null when the factory does not know it; keep-alive records never come here
     */
    void handle_read_record_keep_alive(IRecord record);
}
