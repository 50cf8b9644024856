package com.cydanex.autolog;

/**
 * A null from getLogger makes LoggerProxy use a logger at Level.OFF.
 */
public interface ILoggerFactory {

    /**
     * @param name the logger name, usually a class name.
     * @return the logger, or null when the back-end cannot make one.
     */
    Logger getLogger(String name);

    String getBackendIdentifier();
}
