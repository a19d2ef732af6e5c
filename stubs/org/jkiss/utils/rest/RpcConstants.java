package org.jkiss.utils.rest;

import com.google.gson.Gson;

/**
 * Replacement of the host's RPC constants: only the default Gson.
 */
public class RpcConstants {

    public static final Gson DEFAULT_GSON = new Gson();

    private RpcConstants() {
    }
}
