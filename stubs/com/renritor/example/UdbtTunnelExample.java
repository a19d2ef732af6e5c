package com.renritor.example;

import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.udbt.UdbtConstants;
import com.renritor.model.udbt.UdbtTunnel;
import com.renritor.remote.model.dc.DCUserConfiguration;
import com.renritor.remote.model.dc.DCUserConfigurationProvider;
import com.renritor.remote.model.dc.MSServiceType;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Example of the host application's part: puts in a single-user platform signed in to the remote
 * server, then loads a PostgreSQL data source through the UDBT tunnel handler.
 * <p>
 * Usage: UdbtTunnelExample serverUrl token dataSourceId
 */
public class UdbtTunnelExample {

    public static final String PROJECT_ID = "General";

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: UdbtTunnelExample serverUrl token dataSourceId");
            System.exit(2);
        }
        putPlatform(false, remoteSession(args[1], () -> userConfiguration(args[0])));
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        DBPDataSourceContainer container = container(args[2], info);
        UdbtTunnel tunnel = new UdbtTunnel();
        try {
            tunnel.initializeHandler(null, () -> container, info);
        } catch (DBException e) {
            StringBuilder message = new StringBuilder("Tunnel failed: " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                message.append(": ").append(cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
            }
            System.err.println(message);
            System.exit(1);
        }
        System.out.println("Tunnel open: host " + info.getHostName() + ", port " + info.getHostPort() + ", URL " + info.getUrl());
        System.out.println("Press Enter to close the tunnel");
        System.in.read();
        tunnel.closeTunnel(null);
        System.exit(0);
    }

    public static void putPlatform(boolean multiuser, Object workspaceSession) {
        DBPApplication application = () -> multiuser;
        DBPWorkspace workspace = () -> workspaceSession;
        DBWorkbench.setPlatform(new DBPPlatform() {
            @Override
            public DBPApplication getApplication() {
                return application;
            }

            @Override
            public DBPWorkspace getWorkspace() {
                return workspace;
            }
        });
    }

    /**
     * A session signed in with token, whose session space is the user configuration provider.
     */
    public static SMSessionRemote remoteSession(String token, DCUserConfigurationProvider configurationProvider) {
        SMCredentialsProvider credentialsProvider = () -> () -> token;
        return new SMSessionRemote() {
            @Override
            public Object getSessionSpace() {
                return configurationProvider;
            }

            @Override
            public SMCredentialsProvider getRemoteCredentialsProvider() {
                return credentialsProvider;
            }
        };
    }

    /**
     * A user configuration that enables the tunnel and names serverUrl as the service endpoint.
     */
    public static DCUserConfiguration userConfiguration(String serverUrl) {
        return new DCUserConfiguration() {
            @Override
            public boolean isFeatureEnabled(String featureId) {
                return UdbtConstants.UDBT_FEATURE_ID.equals(featureId);
            }

            @Override
            public String getServiceEndpoint(MSServiceType serviceType) {
                return serviceType == MSServiceType.CLOUDBEAVER ? serverUrl : null;
            }
        };
    }

    /**
     * A PostgreSQL data source of the project PROJECT_ID, whose actual connection configuration
     * is actualConfiguration.
     */
    public static DBPDataSourceContainer container(String dataSourceId, DBPConnectionConfiguration actualConfiguration) {
        DBPProject project = () -> PROJECT_ID;
        DBPDriver driver = info -> info.getConfigurationType() == DBPDriverConfigurationType.URL ? info.getUrl() :
            "jdbc:postgresql://" + info.getHostName() + ":" + info.getHostPort() + "/postgres";
        return new DBPDataSourceContainer() {
            @Override
            public DBPProject getProject() {
                return project;
            }

            @Override
            public String getId() {
                return dataSourceId;
            }

            @Override
            public DBPDriver getDriver() {
                return driver;
            }

            @Override
            public DBPConnectionConfiguration getActualConnectionConfiguration() {
                return actualConfiguration;
            }
        };
    }
}
