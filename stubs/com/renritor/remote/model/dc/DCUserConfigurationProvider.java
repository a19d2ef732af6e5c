package com.renritor.remote.model.dc;

/**
 * Remote server stand-in: gives the user configuration the remote server sent.
 */
public interface DCUserConfigurationProvider {

    DCUserConfiguration getUserConfiguration();
}
