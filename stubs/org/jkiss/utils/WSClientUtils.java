package org.jkiss.utils;

/**
 * Replacement of the host's web client utilities: the HTTP proxy from the JVM's standard
 * http.proxyHost and http.proxyPort settings.
 */
public class WSClientUtils {

    private WSClientUtils() {
    }

    public static ProxyInfo findProxyInfo() {
        return new ProxyInfo(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort", 80));
    }

    public static class ProxyInfo {
        private final String host;
        private final int port;

        ProxyInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public boolean exists() {
            return host != null && !host.isEmpty();
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
