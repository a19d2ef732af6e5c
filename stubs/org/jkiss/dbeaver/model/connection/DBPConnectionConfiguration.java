/*
 * Keeps only the configuration type, host, port and URL; the type starts as MANUAL and the others
 * as null until set.
 */
package org.jkiss.dbeaver.model.connection;

/**
 * Host application stand-in: the connection settings of a data source.
 */
public class DBPConnectionConfiguration {

    private DBPDriverConfigurationType configurationType = DBPDriverConfigurationType.MANUAL;
    private String hostName;
    private String hostPort;
    private String url;

    public DBPDriverConfigurationType getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(DBPDriverConfigurationType configurationType) {
        this.configurationType = configurationType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
