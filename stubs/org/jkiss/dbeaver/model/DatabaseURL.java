package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * Replacement of the host's JDBC URL utilities: only the host and port replacement.
 */
public class DatabaseURL {

    private DatabaseURL() {
    }

    /**
     * Replaces the host and port of the //host:port part, for example
     * jdbc:postgresql://db:5432/postgres becomes jdbc:postgresql://localhost:40000/postgres.
     */
    public static String replaceHostAndPort(DBPDriver driver, String url, String host, int port) {
        return url.replaceFirst("//[^/:?;]*(:\\d+)?", "//" + host + ":" + port);
    }
}
