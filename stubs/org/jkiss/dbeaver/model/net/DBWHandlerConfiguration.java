package org.jkiss.dbeaver.model.net;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Host application stand-in: the settings of a network handler of a data source.
 */
public interface DBWHandlerConfiguration {

    DBPDataSourceContainer getDataSource();
}
