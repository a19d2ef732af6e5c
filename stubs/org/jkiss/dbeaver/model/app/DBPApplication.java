package org.jkiss.dbeaver.model.app;

/**
 * Host application stand-in: the application kind.
 */
public interface DBPApplication {

    boolean isMultiuser();
}
