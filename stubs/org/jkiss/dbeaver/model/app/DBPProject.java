package org.jkiss.dbeaver.model.app;

/**
 * Host application stand-in: a project.
 */
public interface DBPProject {

    String getId();
}
