package com.cydanex.utils;

import java.util.UUID;

/**
 * globalUUID is random, so it differs on each run of the process.
 */
public final class SystemUtils {

    private SystemUtils(){}

    /**
     * Identifies this process, made once when the class loads.
     */
    public static final UUID globalUUID = UUID.randomUUID();
}
