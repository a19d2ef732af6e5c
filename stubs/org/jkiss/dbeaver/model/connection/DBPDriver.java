package org.jkiss.dbeaver.model.connection;

/**
 * Host application stand-in: a database driver, which builds the connection URL.
 */
public interface DBPDriver {

    String getConnectionURL(DBPConnectionConfiguration connectionInfo);
}
