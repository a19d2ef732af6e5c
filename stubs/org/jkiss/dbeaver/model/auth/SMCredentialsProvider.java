package org.jkiss.dbeaver.model.auth;

/**
 * Sign-in stand-in: gives the credentials of the signed-in user, or null when nobody is.
 */
public interface SMCredentialsProvider {

    SMCredentials getActiveUserCredentials();
}
