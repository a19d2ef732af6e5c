package org.jkiss.dbeaver.model;

/**
 * Replacement of the host's object utilities: only the adapter lookup.
 */
public class DBUtils {

    private DBUtils() {
    }

    /**
     * The object itself when it is an instance of the class, else null.
     */
    public static <T> T getAdapter(Class<T> adapterType, Object object) {
        return adapterType.isInstance(object) ? adapterType.cast(object) : null;
    }
}
