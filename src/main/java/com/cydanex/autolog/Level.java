package com.cydanex.autolog;

/**
 * Logging levels in ascending order of importance; the names are those of log4j.
 */
public enum Level {
    ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF;

    /**
     * @return true when this level is at or above the other one.
     */
    public boolean isGreaterOrEqual(Level other){
        // Uses declaration order, so the constants must stay in order of importance.
        return compareTo(other)>=0;
    }
}
