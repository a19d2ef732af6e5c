/*
 * Shared constants: the remote feature id and the WebSocket endpoint path suffix.
 */
package com.renritor.model.udbt;

/**
 * UDBT constants
 */
public class UdbtConstants {
    public static final String UDBT_FEATURE_ID = "udbt";
    public static final String UDBT_ENDPOINT_SUFFIX = "ws/udbt";

    private UdbtConstants() {
    }
}
