/*
 * Opens a TCP port on the loopback address and tunnels each connection accepted there through its
 * own WebSocket session to endpoint.webUri(). The constructor binds an ephemeral port, then a
 * probe connects and closes one WebSocket session, with up to 30 seconds allowed for the result.
 * Only when the probe succeeds does it start the accept loop on the shared cached thread pool.
 * Each accepted socket gets a fresh session id, auth headers and a UdbtWsClientListener, which
 * starts its own relay task on the same executor when its session opens. close() shuts the
 * WebSocket client, the server socket and the executor.
 */
package com.renritor.model.udbt.protocol;

import com.renritor.model.udbt.UdbtEndpoint;
import com.renritor.model.udbt.UdbtTransport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.WebSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.utils.BaseWebSocketClient;

public final class UdbtWsTransport implements UdbtTransport {

    private static final Log log = Log.getLog(UdbtWsTransport.class);

    private static final long CONNECT_TIMEOUT_SEC = 30;

    private final UdbtEndpoint endpoint;

    private final ServerSocketChannel server;
    private final int port;
    /**
     * Shared by the probe, the accept loop and one relay task per open connection, so it grows
     * with the number of connections.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Completed exactly once by the probe task, normally on success or exceptionally with the
     * failure; awaitHandshake reads it.
     */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();
    private final BaseWebSocketClient webSocketClient;

    private final SMCredentialsProvider credentialsProvider;

    public UdbtWsTransport(
        UdbtEndpoint endpoint,
        SMCredentialsProvider credentialsProvider
    ) throws Exception {
        this.endpoint = endpoint;
        this.credentialsProvider = credentialsProvider;
        this.webSocketClient = new BaseWebSocketClient();

        this.server = ServerSocketChannel.open();
        // Port 0 lets the system pick a free port, and binding to loopback accepts connections
        // only from this machine.
        this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.port = ((InetSocketAddress) server.getLocalAddress()).getPort();

        try {
            // Check that a WebSocket handshake succeeds before accepting local connections
            probeWebSocket();
            awaitHandshake();
        } catch (Exception e) {
            // Releases the server socket and executor before rethrowing. Errors from close are
            // dropped so the caller sees the probe failure.
            try {
                this.close();
            } catch (Exception ignored) {
            }
            throw e;
        }

        // Returning a value makes this a Callable, so listen may throw its checked exceptions into
        // the task's future.
        executor.submit(() -> {
            Thread.currentThread().setName(
                this.getClass().getSimpleName() + " " + Integer.toHexString(this.hashCode()) + " C->S"
            );
            return listen();
        });
    }

    @Override
    public int getLocalPort() {
        return port;
    }

    @Override
    public void close() throws Exception {
        // Closing the server makes isRunning false, so the accept loop exits once its select
        // returns; shutdownNow interrupts the pool's running tasks.
        webSocketClient.close();
        server.close();
        executor.shutdownNow();
    }

    private boolean isRunning() {
        return server.isOpen();
    }

    /**
     * Any exception, including missing credentials, completes connected exceptionally, so
     * awaitHandshake rethrows it as the cause. A successful connect completes it normally.
     */
    private void probeWebSocket() {
        executor.submit(() -> {
            try {
                if (credentialsProvider.getActiveUserCredentials() == null) {
                    throw new DBException("User not authorized");
                }
                final Map<String, String> headers = getHeaders(
                    credentialsProvider.getActiveUserCredentials().getSmAccessToken(),
                    UUID.randomUUID()
                );
                WebSocket session = webSocketClient.connect(endpoint.webUri(), headers, new BaseWebSocketClient.Listener() {
                    // onOpen completion is not verified
                });
                // The close is requested without waiting on the future that sendClose returns.
                session.sendClose(WebSocket.NORMAL_CLOSURE, "");
                connected.complete(null);
            } catch (Exception e) {
                log.debug("[UDBT] WS probe failed for " + endpoint.webUri(), e);
                connected.completeExceptionally(e);
            }
        });
    }

    private void awaitHandshake() throws Exception {
        try {
            connected.get(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the probe's own exception becomes the cause.
            throw new Exception("Failed to establish WebSocket tunnel", e.getCause());
        } catch (TimeoutException e) {
            throw new Exception("WebSocket handshake timeout", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new Exception("WebSocket handshake interrupted", e);
        }
    }

    /**
     * serve runs on this thread, and connect returns the session directly. So each connection's
     * WebSocket handshake finishes before the next socket is accepted.
     */
    private Void listen() throws Exception {
        log.debug("[UDBT] UDBT started at " + server.getLocalAddress());
        try (Selector selector = Selector.open()) {
            server.configureBlocking(false);
            server.register(selector, SelectionKey.OP_ACCEPT);
            while (isRunning()) {
                selector.select();
                if (!isRunning()) {
                    break;
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    if (key.isAcceptable()) {
                        SocketChannel clientChannel = server.accept();
                        try {
                            // A failure for one connection is logged and closes that connection; it
                            // does not stop the accept loop.
                            serve(clientChannel);
                        } catch (Exception e) {
                            log.error("[UDBT] Failed to establish connection from " + clientChannel.getRemoteAddress(), e);
                            clientChannel.close();
                        }
                    }
                    // Removing the key from the selected set keeps the next pass from handling it
                    // again.
                    it.remove();
                }
            }
            log.trace("Exiting the loop due to connection closed");
            return null;
        }
    }

    /**
     * On success the channel passes to the listener, which closes it when its relay ends; on any
     * exception listen closes it instead.
     */
    private void serve(SocketChannel channel) throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Accepted connection from " + channel.getRemoteAddress());
        }
        // Credentials are checked, and the token read, at each accept, so every connection uses
        // the user who is active at that moment.
        if (credentialsProvider.getActiveUserCredentials() == null) {
            throw new DBException("User not authorized");
        }
        UUID sessionId = UUID.randomUUID();
        final Map<String, String> headers = getHeaders(
            credentialsProvider.getActiveUserCredentials().getSmAccessToken(),
            sessionId
        );
        try {
            UdbtWsClientListener listener = new UdbtWsClientListener(executor, channel, sessionId);
            WebSocket session = webSocketClient.connect(endpoint.webUri(), headers, listener);
            if (session == null) {
                throw new DBException("Failed to establish connection to the proxy server");
            }
        } catch (Exception e) {
            // Wraps any failure, including a null session, so listen logs one DBException per
            // failed connection.
            throw new DBException("Connection failed", e);
        }
        // The channel stays open, the listener relays it
    }

    /**
     * Map.of rejects null keys and values, so a null project id, data source id or token throws
     * NullPointerException. In the probe that fails the handshake; in serve it closes only that
     * connection.
     */
    private Map<String, String> getHeaders(String smAccessToken, UUID sessionId) {
        return Map.of(
            UdbtWsConstants.HEADER_PROJECT_ID, endpoint.projectId(),
            UdbtWsConstants.HEADER_PROJECT_ID_LEGACY, endpoint.projectId(),
            UdbtWsConstants.HEADER_DATASOURCE_ID, endpoint.dataSourceId(),
            UdbtWsConstants.HEADER_DATASOURCE_ID_LEGACY, endpoint.dataSourceId(),
            UdbtWsConstants.HEADER_AUTH, smAccessToken,
            UdbtWsConstants.HEADER_SESSION_ID, sessionId.toString(),
            UdbtWsConstants.HEADER_SESSION_ID_LEGACY, sessionId.toString()
        );
    }
}
