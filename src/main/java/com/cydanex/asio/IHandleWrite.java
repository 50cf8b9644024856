package com.cydanex.asio;

/**
 * The whole buffer was written, or the write failed.
 */
public interface IHandleWrite {
    /**
     * The caller's buffer position is unchanged, because the write uses a duplicate.
     */
    void handle_write(IOError error);
}
