package org.jkiss.dbeaver.model.runtime;

/**
 * Host application stand-in: the progress monitor handed to long operations.
 */
public interface DBRProgressMonitor {
}
