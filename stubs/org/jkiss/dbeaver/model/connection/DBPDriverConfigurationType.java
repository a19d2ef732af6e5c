package org.jkiss.dbeaver.model.connection;

/**
 * Host application stand-in: whether a connection is given by host and port or by URL.
 */
public enum DBPDriverConfigurationType {
    MANUAL,
    URL
}
