package org.jkiss.dbeaver;

/**
 * Host application stand-in: the checked exception of the host's API.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
