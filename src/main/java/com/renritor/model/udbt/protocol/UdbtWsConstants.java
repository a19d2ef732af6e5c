/*
 * Shared values for the WebSocket relay: the idle timeout set on each UdbtWsClientListener, and
 * the header names that UdbtWsTransport sends when it opens a session.
 */
package com.renritor.model.udbt.protocol;

import java.time.Duration;

public class UdbtWsConstants {

    /**
     * Passed to setIdleTimeout in the UdbtWsClientListener constructor.
     */
    public static final Duration IDLE_TIMEOUT = Duration.ofMinutes(5);

    public static final String PROP_ID = "udbt-id";
    public static final String PROP_CHANNEL = "udbt-channel";

    /**
     * Carries the active user's access token in the headers built by getHeaders.
     */
    public static final String HEADER_AUTH = "SM-Auth-Token";

    public static final String HEADER_PROJECT_ID = "CB-Udbt-ProjectId";
    public static final String HEADER_DATASOURCE_ID = "CB-Udbt-DataSourceId";
    public static final String HEADER_SESSION_ID = "CB-Udbt-Id";
    public static final String HEADER_HANDSHAKE = "CB-Udbt-Handshake";

    /**
     * Previous headers, still supported.
     * Should be removed in the future.
     */
    @Deprecated(forRemoval = true)
    public static final String HEADER_PROJECT_ID_LEGACY = "X-Udbt-ProjectId";
    /**
     * getHeaders sends the project, data source and session id values under both the current names
     * and these legacy names.
     */
    @Deprecated(forRemoval = true)
    public static final String HEADER_DATASOURCE_ID_LEGACY = "X-Udbt-DataSourceId";
    @Deprecated(forRemoval = true)
    public static final String HEADER_SESSION_ID_LEGACY = "X-Udbt-Id";
    @Deprecated(forRemoval = true)
    public static final String HEADER_HANDSHAKE_LEGACY = "X-Udbt-Handshake";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private UdbtWsConstants() {

    }
}
