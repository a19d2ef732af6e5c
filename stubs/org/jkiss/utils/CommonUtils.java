package org.jkiss.utils;

/**
 * Replacement of the host's common utilities: only notEmpty.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * The string, or an empty string for null.
     */
    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }
}
