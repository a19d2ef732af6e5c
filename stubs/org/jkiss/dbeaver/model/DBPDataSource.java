package org.jkiss.dbeaver.model;

/**
 * Host application stand-in: a connected data source.
 */
public interface DBPDataSource {

    DBPDataSourceContainer getContainer();
}
