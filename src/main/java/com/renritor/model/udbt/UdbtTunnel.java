/*
 * Routes a data source's database connection through a remote tunnel by swapping the configured
 * host and port for a loopback port. initializeHandler and invalidateHandler call connect, which
 * checks the remote session, the user configuration and the feature flag. It then opens a
 * WebSocket transport and, on any failure, falls back to a long-polling transport that must become
 * ready within 120 seconds. connect then rewrites the connection configuration in place to point
 * at localhost and the transport's local port. The single transport field is shared by connect and
 * disconnect; invalidation disconnects before reconnecting, and closeTunnel runs the close
 * listeners before releasing it.
 */
package com.renritor.model.udbt;

import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.udbt.protocol.UdbtLpTransport;
import com.renritor.model.udbt.protocol.UdbtWsTransport;
import com.renritor.remote.model.dc.DCUserConfiguration;
import com.renritor.remote.model.dc.DCUserConfigurationProvider;
import com.renritor.remote.model.dc.MSServiceType;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.DatabaseURL;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.net.DBWTunnel;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class UdbtTunnel implements DBWTunnel {
    private static final Log log = Log.getLog(UdbtTunnel.class);

    public static final String ID = "udbt";
    public static final String TUNNEL_LOCAL_HOST = "localhost";
    /**
     * Callbacks registered by addCloseListener; each runs once when closeTunnel is called, then
     * the list is emptied.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Set by connect; null before the first connect and after a successful disconnect. Its
     * getLocalPort supplies the port patched into the configuration.
     */
    private UdbtTransport transport;

    @Override
    public DBPConnectionConfiguration initializeHandler(
        DBRProgressMonitor monitor,
        DBWHandlerConfiguration configuration,
        DBPConnectionConfiguration info
    ) throws DBException {
        if (DBWorkbench.getPlatform().getApplication().isMultiuser()) {
            return info;
        }

        DBPDataSourceContainer dataSourceContainer = configuration.getDataSource();
        if (dataSourceContainer == null) {
            throw new DBException("Data source is not available");
        }
        // connect mutates info in place, so the same object returned carries the loopback host and
        // port.
        connect(dataSourceContainer, info);
        return info;
    }

    @Override
    public void invalidateHandler(DBRProgressMonitor monitor, DBPDataSource dataSource, DBCInvalidatePhase phase) throws DBException {
        if (DBWorkbench.getPlatform().getApplication().isMultiuser()) {
            return;
        }

        // Closing first frees the old transport's local port and threads; the reconnect uses the
        // container's actual configuration so that it is patched again.
        if (phase == DBCInvalidatePhase.BEFORE_INVALIDATE) {
            disconnect();
        }
        if (phase == DBCInvalidatePhase.INVALIDATE) {
            connect(dataSource.getContainer(), dataSource.getContainer().getActualConnectionConfiguration());
        }
    }

    @Override
    public void closeTunnel(DBRProgressMonitor monitor) throws DBException {
        // Listeners run before the transport is closed; clearing the list keeps a second
        // closeTunnel from running them again.
        listeners.forEach(Runnable::run);
        listeners.clear();
        disconnect();
    }

    @Override
    public void addCloseListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public boolean matchesParameters(String host, int port) {
        // Reports no match for any host and port.
        return false;
    }

    @Override
    public AuthCredentials getRequiredCredentials(DBWHandlerConfiguration configuration) {
        // No credentials are asked for here; the transports receive the remote session's
        // credentials provider instead.
        return AuthCredentials.NONE;
    }

    @Override
    public Object getImplementation() {
        return this;
    }

    private void connect(DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration info) throws DBException {
        // The workspace session must adapt to a remote session, which supplies both the user
        // configuration and the credentials handed to the transport.
        SMSessionRemote session = DBUtils.getAdapter(SMSessionRemote.class, DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession());
        if (session == null) {
            throw new DBException("Remote session is not available");
        }
        DCUserConfigurationProvider configurationProvider = DBUtils.getAdapter(DCUserConfigurationProvider.class, session.getSessionSpace());
        if (configurationProvider == null) {
            throw new DBException("Remote user configuration is not available. Not a remote workspace?");
        }
        DCUserConfiguration userConfiguration = configurationProvider.getUserConfiguration();

        if (!userConfiguration.isFeatureEnabled(UdbtConstants.UDBT_FEATURE_ID)) {
            throw new DBException("DBeaver Database Tunnel is not supported by the remote server");
        }
        UdbtEndpoint endpoint = new UdbtEndpoint(
            createEndpointUri(userConfiguration),
            dataSourceContainer.getProject().getId(),
            dataSourceContainer.getId()
        );
        // The WebSocket transport is tried first; its constructor throws when it cannot connect,
        // which triggers the long-polling fallback.
        try {
            this.transport = new UdbtWsTransport(
                endpoint,
                session.getRemoteCredentialsProvider()
            );
        } catch (Exception e) {
            log.warn("Failed to establish tunnel via Web Socket, fallback to Long Polling: " + e.getMessage());
            try {
                // Long polling uses a different URI, the plain service endpoint plus /api/udbt, so
                // the endpoint is rebuilt.
                endpoint = new UdbtEndpoint(
                    createLPEndpointUri(userConfiguration),
                    dataSourceContainer.getProject().getId(),
                    dataSourceContainer.getId()
                );

                UdbtLpTransport lpTransport = new UdbtLpTransport(
                    endpoint,
                    session.getRemoteCredentialsProvider()
                );
                try {
                    // The LP constructor only binds the port and starts background work; waitReady
                    // blocks until the first tunnel's handshake succeeds or fails, for up to 120
                    // seconds.
                    lpTransport.waitReady(Duration.ofSeconds(120));
                } catch (IOException ex) {
                    // Release the local port and background threads of the failed transport
                    lpTransport.close();
                    throw ex;
                }
                this.transport = lpTransport;
            } catch (IOException ex) {
                throw new DBException("Failed to establish tunnel", ex);
            }
        }

        // For URL-configured drivers the host and port inside the user's URL are replaced, e.g. a
        // URL naming host db1 and port 5432 is rewritten to name localhost and the transport's
        // port.
        if (info.getConfigurationType() == DBPDriverConfigurationType.URL) {
            // Patch JDBC URL
            info.setUrl(DatabaseURL.replaceHostAndPort(dataSourceContainer.getDriver(),
                CommonUtils.notEmpty(info.getUrl()),
                TUNNEL_LOCAL_HOST,
                this.transport.getLocalPort()));
        }
        // patch connection configuration
        info.setHostName(TUNNEL_LOCAL_HOST);
        info.setHostPort(String.valueOf(this.transport.getLocalPort()));
        // The URL is then rebuilt by the driver from the patched host and port, replacing whatever
        // value was set above.
        info.setUrl(dataSourceContainer.getDriver().getConnectionURL(info));
    }

    /**
     * Closing is a no-op without a transport; if close throws, the field keeps its reference and
     * the failure surfaces as DBException.
     */
    private void disconnect() throws DBException {
        if (transport != null) {
            try {
                transport.close();
                transport = null;
            } catch (Exception e) {
                throw new DBException("Failed to close WebSocket connection", e);
            }
        }
    }

    private static URI createEndpointUri(DCUserConfiguration config) throws DBException {
        String endpoint = config.getServiceEndpoint(MSServiceType.CLOUDBEAVER);
        if (endpoint == null) {
            throw new DBException(MSServiceType.CLOUDBEAVER + " service endpoint is not available");
        }
        return URI.create(endpoint.replaceFirst("^http?", "ws") + "/api/" + UdbtConstants.UDBT_ENDPOINT_SUFFIX);
    }

    /**
     * Unlike createEndpointUri, the scheme stays HTTP or HTTPS and the path is /api/udbt.
     */
    private static URI createLPEndpointUri(DCUserConfiguration config) throws DBException {
        String endpoint = config.getServiceEndpoint(MSServiceType.CLOUDBEAVER);
        if (endpoint == null) {
            throw new DBException(MSServiceType.CLOUDBEAVER + " service endpoint is not available");
        }
        return URI.create(endpoint + "/api/udbt");
    }

}
