package com.renritor.model.auth;

import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;

/**
 * Sign-in stand-in: a workspace session signed in to the remote server.
 */
public interface SMSessionRemote {

    Object getSessionSpace();

    SMCredentialsProvider getRemoteCredentialsProvider();
}
