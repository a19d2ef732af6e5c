package org.jkiss.dbeaver.model.app;

/**
 * Host application stand-in: the running platform.
 */
public interface DBPPlatform {

    DBPApplication getApplication();

    DBPWorkspace getWorkspace();
}
