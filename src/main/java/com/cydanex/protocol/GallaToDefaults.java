package com.cydanex.protocol;

import com.cydanex.utils.Duration;

/**
 * Default times of the protocol's sessions.
 */
public class GallaToDefaults {

    private GallaToDefaults(){}

    /**
     * How often a peer asks to get something; LiveDataServerTCP takes no less than 2 s.
     */
    public static final Duration DefaultKeepAlive = new Duration(5, Duration.Unit.SECONDS);

    /**
     * Silence after which a reader gives up on its peer.
     */
    public static final Duration DefaultTimeout = new Duration(20, Duration.Unit.SECONDS);

    public static final Duration DefaultReconnect = new Duration(5, Duration.Unit.SECONDS);

    public static final Duration DefaultListenRetry = new Duration(5, Duration.Unit.SECONDS);
}
