package org.jkiss.dbeaver.model.app;

/**
 * Host application stand-in: the workspace and the session it is signed in with.
 */
public interface DBPWorkspace {

    Object getWorkspaceSession();
}
