package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * Host application stand-in: the saved data source with its project, driver and the
 * connection configuration in use.
 */
public interface DBPDataSourceContainer {

    DBPProject getProject();

    String getId();

    DBPDriver getDriver();

    DBPConnectionConfiguration getActualConnectionConfiguration();
}
