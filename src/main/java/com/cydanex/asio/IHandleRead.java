package com.cydanex.asio;

/**
 * The buffer was filled, or the read failed.
 */
public interface IHandleRead {
    /**
     * On read_eof the buffer keeps the bytes read before the end.
     */
    void handle_read(IOError error);
}
