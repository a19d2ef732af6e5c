package com.renritor.remote.model.dc;

/**
 * Remote server stand-in: the services a user configuration can name an endpoint for.
 */
public enum MSServiceType {
    CLOUDBEAVER
}
