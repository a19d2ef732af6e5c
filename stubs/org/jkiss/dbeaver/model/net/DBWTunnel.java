/*
 * Declares the tunnel handler contract with the host's method signatures; its AuthCredentials enum
 * has only NONE, where the host's also names other credential kinds.
 */
package org.jkiss.dbeaver.model.net;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Host application stand-in: the tunnel handler contract that the host loads a handler by.
 */
public interface DBWTunnel {

    enum AuthCredentials {
        NONE
    }

    DBPConnectionConfiguration initializeHandler(
        DBRProgressMonitor monitor,
        DBWHandlerConfiguration configuration,
        DBPConnectionConfiguration info
    ) throws DBException;

    void invalidateHandler(DBRProgressMonitor monitor, DBPDataSource dataSource, DBCInvalidatePhase phase) throws DBException;

    void closeTunnel(DBRProgressMonitor monitor) throws DBException;

    void addCloseListener(Runnable listener);

    boolean matchesParameters(String host, int port);

    AuthCredentials getRequiredCredentials(DBWHandlerConfiguration configuration);

    Object getImplementation();
}
