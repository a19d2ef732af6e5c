package com.renritor.model.udbt;

import com.renritor.example.UdbtTunnelExample;
import com.renritor.remote.model.dc.DCUserConfiguration;
import com.renritor.remote.model.dc.MSServiceType;
import com.renritor.remote.server.UdbtRemoteServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.net.DBWTunnel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static com.renritor.example.UdbtTunnelExample.putPlatform;
import static com.renritor.example.UdbtTunnelExample.remoteSession;
import static com.renritor.example.UdbtTunnelExample.userConfiguration;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tunnel as the host loads it: the remote server replacement runs in-process and relays to a
 * TCP echo that stands for the database.
 */
class UdbtTunnelTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String TOKEN = "secret";
    private static final String DATA_SOURCE_ID = "db";

    private static ServerSocket database;

    private final UdbtTunnel tunnel = new UdbtTunnel();
    private UdbtRemoteServer server;

    @BeforeAll
    static void startDatabase() throws IOException {
        database = new ServerSocket(0, 50, LOOPBACK);
        Thread acceptor = new Thread(() -> {
            while (!database.isClosed()) {
                try {
                    Socket connection = database.accept();
                    new Thread(() -> {
                        try (connection) {
                            connection.getInputStream().transferTo(connection.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException ignored) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @AfterAll
    static void stopDatabase() throws IOException {
        database.close();
    }

    @AfterEach
    void stop() throws Exception {
        tunnel.closeTunnel(null);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void webSocketTunnelRewritesTheConnectionAndRelaysEachConnection() throws Exception {
        String serverUrl = startServer(true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger(UdbtTunnel.class.getName()).addHandler(handler);
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        try {
            signIn(TOKEN, userConfiguration(serverUrl));
            open(info);
        } finally {
            handler.flush();
            Logger.getLogger(UdbtTunnel.class.getName()).removeHandler(handler);
        }
        assertFalse(log.toString().contains("fallback"), log.toString());
        assertEquals(UdbtTunnel.TUNNEL_LOCAL_HOST, info.getHostName());
        int port = Integer.parseInt(info.getHostPort());
        assertEquals("jdbc:postgresql://localhost:" + port + "/postgres", info.getUrl());
        assertRelays(port);
    }

    @Test
    void longPollingFallbackRelaysAndReplacesHostAndPortInsideTheUrl() throws Exception {
        signIn(TOKEN, userConfiguration(startServer(false)));
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        info.setConfigurationType(DBPDriverConfigurationType.URL);
        info.setUrl("jdbc:postgresql://db.remote:5432/postgres?ssl=false");
        open(info);
        int port = Integer.parseInt(info.getHostPort());
        assertEquals("jdbc:postgresql://localhost:" + port + "/postgres?ssl=false", info.getUrl());
        assertRelays(port);
    }

    @Test
    void reconnectOpensANewTransportOnTheActualConfiguration() throws Exception {
        signIn(TOKEN, userConfiguration(startServer(true)));
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        DBPDataSourceContainer container = open(info);
        int oldPort = Integer.parseInt(info.getHostPort());

        tunnel.invalidateHandler(null, () -> container, DBCInvalidatePhase.BEFORE_INVALIDATE);
        assertRefused(oldPort);
        tunnel.invalidateHandler(null, () -> container, DBCInvalidatePhase.INVALIDATE);
        assertRelays(Integer.parseInt(container.getActualConnectionConfiguration().getHostPort()));
    }

    @Test
    void closeRunsEachListenerOnceAndReleasesThePort() throws Exception {
        signIn(TOKEN, userConfiguration(startServer(true)));
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        open(info);
        AtomicInteger runs = new AtomicInteger();
        tunnel.addCloseListener(runs::incrementAndGet);
        tunnel.addCloseListener(runs::incrementAndGet);

        tunnel.closeTunnel(null);
        tunnel.closeTunnel(null);
        assertEquals(2, runs.get());
        assertRefused(Integer.parseInt(info.getHostPort()));
    }

    @Test
    void webSocketConnectionThatCannotReachTheServerIsClosed() throws Exception {
        signIn(TOKEN, userConfiguration(startServer(true)));
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        open(info);
        server.stop();
        try (Socket client = new Socket(LOOPBACK, Integer.parseInt(info.getHostPort()))) {
            client.setSoTimeout(10_000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    void wrongTokenFailsBothTransportsWithTheHandshakeAnswer() throws Exception {
        signIn("wrong", userConfiguration(startServer(true)));
        DBException e = assertThrows(DBException.class, () -> open(new DBPConnectionConfiguration()));
        assertEquals("Failed to establish tunnel", e.getMessage());
        assertTrue(e.getCause().getCause().getMessage().contains("HTTP 401 body=Invalid token"), e.getCause().getCause().getMessage());
    }

    @Test
    void refusesWhatCannotBeTunnelled() throws Exception {
        DBPConnectionConfiguration info = new DBPConnectionConfiguration();
        info.setHostName("db.remote");
        putPlatform(true, null);
        assertSame(info, tunnel.initializeHandler(null, () -> null, info));
        assertEquals("db.remote", info.getHostName());
        assertNull(info.getHostPort());

        putPlatform(false, null);
        assertRefused("Data source is not available", () -> tunnel.initializeHandler(null, () -> null, info));
        assertRefused("Remote session is not available", () -> open(info));
        putPlatform(false, remoteSession(TOKEN, null));
        assertRefused("Remote user configuration is not available. Not a remote workspace?", () -> open(info));
        signIn(TOKEN, new DCUserConfiguration() {
            @Override
            public boolean isFeatureEnabled(String featureId) {
                return false;
            }

            @Override
            public String getServiceEndpoint(MSServiceType serviceType) {
                return "http://localhost:1";
            }
        });
        assertRefused(" is not supported by the remote server", () -> open(info));
        signIn(TOKEN, userConfiguration(null));
        assertRefused(" service endpoint is not available", () -> open(info));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
            closedPort = socket.getLocalPort();
        }
        signIn(TOKEN, userConfiguration("http://localhost:" + closedPort));
        assertRefused("Failed to establish tunnel", () -> open(info));
        assertEquals("db.remote", info.getHostName());
    }

    @Test
    void handlerAnswers() {
        assertFalse(tunnel.matchesParameters("localhost", 5432));
        assertEquals(DBWTunnel.AuthCredentials.NONE, tunnel.getRequiredCredentials(null));
        assertSame(tunnel, tunnel.getImplementation());
    }

    private String startServer(boolean webSocket) throws Exception {
        server = new UdbtRemoteServer(0, TOKEN, Map.of(DATA_SOURCE_ID, (InetSocketAddress) database.getLocalSocketAddress()), webSocket);
        server.start();
        return "http://localhost:" + server.getPort();
    }

    private static void signIn(String token, DCUserConfiguration userConfiguration) {
        putPlatform(false, remoteSession(token, () -> userConfiguration));
    }

    private DBPDataSourceContainer open(DBPConnectionConfiguration info) throws DBException {
        DBPDataSourceContainer container = UdbtTunnelExample.container(DATA_SOURCE_ID, info);
        assertSame(info, tunnel.initializeHandler(null, () -> container, info));
        return container;
    }

    /**
     * Two connections at once, one of them with a message larger than the 16 KiB relay buffers,
     * each get their own bytes back; a connection that ends its output is closed in turn.
     */
    private static void assertRelays(int port) throws IOException {
        byte[] small = "select 1".getBytes();
        byte[] large = new byte[40_000];
        new Random(1).nextBytes(large);
        try (Socket first = new Socket(LOOPBACK, port); Socket second = new Socket(LOOPBACK, port)) {
            first.setSoTimeout(10_000);
            second.setSoTimeout(10_000);
            second.getOutputStream().write(large);
            first.getOutputStream().write(small);
            assertArrayEquals(small, first.getInputStream().readNBytes(small.length));
            assertArrayEquals(large, second.getInputStream().readNBytes(large.length));
            first.shutdownOutput();
            assertEquals(-1, first.getInputStream().read());
        }
    }

    /**
     * The accept thread releases the port as it exits, a moment after the transport is closed.
     */
    private static void assertRefused(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket(LOOPBACK, port)) {
                assertTrue(attempt < 50, "port " + port + " still accepts");
                Thread.sleep(100);
            } catch (ConnectException refused) {
                return;
            }
        }
    }

    private static void assertRefused(String messageEnd, Executable call) {
        String message = assertThrows(DBException.class, call).getMessage();
        assertTrue(message.endsWith(messageEnd), message);
    }
}
