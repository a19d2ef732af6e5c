package com.renritor.remote.server;

import com.renritor.model.udbt.protocol.UdbtWsConstants;
import com.renritor.model.udbt.protocol.UdbtWsListener;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Replacement of the remote server, on Jetty, bound to the loopback address. /api/ws/udbt relays
 * each WebSocket session through the project's UdbtWsListener, /api/udbt answers the long-polling
 * transport. Every tunnel goes to the database address its data source id maps to.
 * <p>
 * Usage: UdbtRemoteServer port token dataSourceId=host:port... [--no-ws]
 */
public class UdbtRemoteServer {

    private static final int POLL_WAIT_MS = 10_000;
    private static final long PING_INTERVAL_SEC = 60;

    private final String token;
    private final Map<String, InetSocketAddress> dataSources;
    private final Map<String, LpTunnel> lpTunnels = new ConcurrentHashMap<>();
    private final Set<UdbtWsListener> wsListeners = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
    private final Server server;

    public UdbtRemoteServer(int port, String token, Map<String, InetSocketAddress> dataSources, boolean webSocket) {
        this.token = token;
        this.dataSources = dataSources;
        this.server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new LpServlet(), "/api/udbt");
        if (webSocket) {
            JakartaWebSocketServletContainerInitializer.configure(context, (servletContext, container) ->
                container.addEndpoint(ServerEndpointConfig.Builder.create(UdbtWsListener.class, "/api/ws/udbt")
                    .configurator(new WsConfigurator())
                    .build()));
        }
        server.setHandler(context);
    }

    public void start() throws Exception {
        server.start();
        pinger.scheduleAtFixedRate(this::pingRelays, PING_INTERVAL_SEC, PING_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    /**
     * Keep-alive: pings every open relay, so that an idle session outlives the idle timeout.
     */
    public void pingRelays() {
        wsListeners.removeIf(listener -> !listener.isOpen());
        wsListeners.forEach(UdbtWsListener::ping);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        pinger.shutdownNow();
        server.stop();
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: UdbtRemoteServer port token dataSourceId=host:port... [--no-ws]");
            System.exit(2);
        }
        Map<String, InetSocketAddress> dataSources = new HashMap<>();
        boolean webSocket = true;
        for (String arg : List.of(args).subList(2, args.length)) {
            if (arg.equals("--no-ws")) {
                webSocket = false;
                continue;
            }
            String[] pair = arg.split("=", 2);
            int colon = pair[1].lastIndexOf(':');
            dataSources.put(pair[0], new InetSocketAddress(pair[1].substring(0, colon), Integer.parseInt(pair[1].substring(colon + 1))));
        }
        UdbtRemoteServer remoteServer = new UdbtRemoteServer(Integer.parseInt(args[0]), args[1], dataSources, webSocket);
        remoteServer.start();
        System.out.println("UDBT remote server listening on http://localhost:" + remoteServer.getPort() +
            (webSocket ? "" : " (WebSocket endpoint left out)"));
    }

    /**
     * Checks the token and data source of a WebSocket upgrade, connects to that data source and
     * hands channel and id to the session. Throwing refuses the upgrade.
     */
    private class WsConfigurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            InetSocketAddress address = dataSources.get(header(request, UdbtWsConstants.HEADER_DATASOURCE_ID));
            if (!token.equals(header(request, UdbtWsConstants.HEADER_AUTH)) || address == null) {
                throw new IllegalArgumentException("Invalid token or unknown data source");
            }
            try {
                config.getUserProperties().put(UdbtWsConstants.PROP_CHANNEL, SocketChannel.open(address));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            config.getUserProperties().put(UdbtWsConstants.PROP_ID, UUID.fromString(header(request, UdbtWsConstants.HEADER_SESSION_ID)));
        }

        @Override
        public <T> T getEndpointInstance(Class<T> endpointClass) {
            try {
                return endpointClass.cast(new UdbtWsListener(executor, wsListeners::add));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private String header(HandshakeRequest request, String name) {
            List<String> values = request.getHeaders().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * One long-polling tunnel. The database connection opens with the first data or poll, so a
     * tunnel prepared ahead holds no idle database connection.
     */
    private class LpTunnel {
        private final InetSocketAddress address;
        private Socket socket;

        LpTunnel(InetSocketAddress address) {
            this.address = address;
        }

        synchronized Socket socket() throws IOException {
            if (socket == null) {
                socket = new Socket(address.getAddress(), address.getPort());
                socket.setSoTimeout(POLL_WAIT_MS);
            }
            return socket;
        }

        synchronized void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private class LpServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String tunnelId = request.getHeader(UdbtWsConstants.HEADER_SESSION_ID);
            if ("1".equals(request.getHeader(UdbtWsConstants.HEADER_HANDSHAKE))) {
                InetSocketAddress address = dataSources.get(request.getHeader(UdbtWsConstants.HEADER_DATASOURCE_ID));
                if (!token.equals(request.getHeader(UdbtWsConstants.HEADER_AUTH))) {
                    answer(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid token");
                } else if (address == null) {
                    answer(response, HttpServletResponse.SC_NOT_FOUND, "Unknown data source");
                } else {
                    lpTunnels.put(tunnelId, new LpTunnel(address));
                }
                return;
            }
            LpTunnel tunnel = lpTunnels.get(tunnelId);
            if (tunnel == null) {
                answer(response, HttpServletResponse.SC_NOT_FOUND, "Unknown tunnel");
                return;
            }
            tunnel.socket().getOutputStream().write(request.getInputStream().readAllBytes());
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String tunnelId = request.getHeader(UdbtWsConstants.HEADER_SESSION_ID);
            LpTunnel tunnel = lpTunnels.get(tunnelId);
            if (tunnel == null) {
                answer(response, HttpServletResponse.SC_NOT_FOUND, "Unknown tunnel");
                return;
            }
            byte[] buffer = new byte[16 * 1024];
            int read;
            try {
                read = tunnel.socket().getInputStream().read(buffer);
            } catch (SocketTimeoutException e) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            } catch (IOException e) {
                read = -1;
            }
            if (read < 0) {
                lpTunnels.remove(tunnelId);
                tunnel.close();
                answer(response, HttpServletResponse.SC_GONE, "Tunnel closed by the database");
                return;
            }
            response.getOutputStream().write(buffer, 0, read);
        }

        private void answer(HttpServletResponse response, int status, String message) throws IOException {
            response.setStatus(status);
            response.getWriter().write(message);
        }
    }
}
