package com.cydanex.autolog;

/**
 * A logging back-end, asked for a factory by the Configurator.
 */
public interface IBackend {

    /**
     * @param maxLevel the level to log at.
     * @return the factory, or null when the back-end is not available.
     */
    ILoggerFactory get(Level maxLevel);
}
