package com.cydanex.protocol.session;

import com.cydanex.asio.IOError;

public interface IHandleWriteKeepAlive {

    /**
     * The buffer was written, or the write failed.
     */
    void handle_write_keep_alive(IOError error);
}
