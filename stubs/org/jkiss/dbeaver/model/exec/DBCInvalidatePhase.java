package org.jkiss.dbeaver.model.exec;

/**
 * Host application stand-in: the phases of a data source reconnect.
 */
public enum DBCInvalidatePhase {
    BEFORE_INVALIDATE,
    INVALIDATE
}
