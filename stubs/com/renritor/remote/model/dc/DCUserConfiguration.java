package com.renritor.remote.model.dc;

/**
 * Remote server stand-in: the user configuration with its features and service endpoints.
 */
public interface DCUserConfiguration {

    boolean isFeatureEnabled(String featureId);

    /**
     * The service's base URL, or null when the remote server has none.
     */
    String getServiceEndpoint(MSServiceType serviceType);
}
