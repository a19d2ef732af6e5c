package org.jkiss.dbeaver.model.auth;

/**
 * Sign-in stand-in: the credentials of a signed-in user.
 */
public interface SMCredentials {

    String getSmAccessToken();
}
