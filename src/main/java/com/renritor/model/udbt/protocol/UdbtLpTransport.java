/*
 * Relays local TCP connections to the remote tunnel service over plain HTTP requests. The
 * constructor binds an ephemeral loopback port and starts acceptLoop, which keeps one handshaken
 * Tunnel prepared ahead and gives it each accepted socket, so each local connection gets its own
 * tunnel id. Per Tunnel, two loops on the shared executor move data: one reads the socket and
 * POSTs the bytes, the other long-polls with GET and writes replies back; both wait until
 * setChannel publishes a Selector. waitReady blocks on the ready future, which the first startLoop
 * completes or a handshake error fails. close runs once and releases everything.
 */
package com.renritor.model.udbt.protocol;

import com.renritor.model.udbt.UdbtEndpoint;
import com.renritor.model.udbt.UdbtTransport;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.utils.WSClientUtils;
import org.jkiss.utils.rest.RpcConstants;

public class UdbtLpTransport implements UdbtTransport {

    private static final Log log = Log.getLog(UdbtLpTransport.class);

    /**
     * Each socket read moves at most 16 KiB, so one POST carries at most that many bytes.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Used as the request timeout of each long-poll GET; a poll taking longer throws, and the
     * catch in serverToClientLoop closes its tunnel.
     */
    private static final Duration POLL_INTERVAL = Duration.ofSeconds(200);
    /**
     * Request timeout for the handshake and for each data POST.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Pause before resending a POST, or before the next poll, after a 5xx status.
     */
    private static final long RETRY_DELAY_MS = 300;

    /**
     * Shared by acceptLoop, tunnel preparation and both loops of every tunnel; a cached pool adds
     * a thread per blocking task, and close stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Set once by close; acceptLoop and both tunnel loops check it to stop.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final SMCredentialsProvider credentialsProvider;

    private final HttpClient http;
    private final UdbtEndpoint endpoint;
    private final ServerSocketChannel server;
    private final int port;
    /**
     * Tunnels that carry a local connection, keyed by id; a tunnel removes itself on close, and
     * close empties the map.
     */
    private final Map<UUID, Tunnel> tunnels = new ConcurrentHashMap<>();
    /**
     * Completed by the first startLoop or failed by a handshake error; whichever comes first wins,
     * and later completions have no effect.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    public UdbtLpTransport(UdbtEndpoint endpoint, SMCredentialsProvider credentialsProvider) throws IOException {
        this.endpoint = endpoint;
        this.credentialsProvider = credentialsProvider;
        this.http = createHttpClient();
        this.server = ServerSocketChannel.open();
        // Port 0 lets the OS pick a free port, read back on the next line; binding to loopback
        // keeps the port off external interfaces.
        this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.port = ((InetSocketAddress) this.server.getLocalAddress()).getPort();

        // The constructor returns before any handshake; callers use waitReady to learn whether the
        // transport works.
        executor.submit(this::acceptLoop);
    }

    @Override
    public int getLocalPort() {
        return port;
    }

    @Override
    public void close() {
        // compareAndSet makes close run only once even when called repeatedly or concurrently.
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        log.debug("[UDBT/LP] Closing LP transport");
        try {
            // Closing the server socket makes a blocked accept throw, which ends acceptLoop.
            server.close();
        } catch (IOException e) {
            log.debug("[UDBT/LP] Error closing server channel", e);
        }
        for (Tunnel t : tunnels.values()) {
            t.closeQuietly();
        }
        tunnels.clear();
        // shutdownNow interrupts the executor's threads, ending loops blocked in interruptible
        // waits.
        executor.shutdownNow();
    }

    public void waitReady(Duration timeout) throws IOException {
        try {
            // Blocks the caller until the first tunnel's loops start or a handshake fails; each
            // failure outcome is reported as IOException.
            ready.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException("UDBT LP warm-up timeout", e);
        } catch (ExecutionException e) {
            throw new IOException("UDBT LP warm-up failed", e.getCause());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("UDBT LP warm-up interrupted", e);
        }
    }

    /**
     * Runs on the executor until close. The first tunnel's loops start before any connection,
     * which settles ready early. On the first pass through the loop the same future yields that
     * tunnel again, which is why isFirst skips a second startLoop. Each later connection takes the
     * tunnel prepared after the previous accept and starts its loops then.
     */
    private void acceptLoop() {
        try {
            // start preparing first tunnel
            CompletableFuture<Tunnel> prepared = prepareTunnelAsync();
            // join blocks until the handshake ends; a failed handshake yields a tunnel already
            // closed rather than throwing, since start catches the error.
            Tunnel first = prepared.join();
            // Starting the loops here completes ready, unless a failed handshake already failed
            // it.
            first.startLoop();
            boolean isFirst = true;

            while (!this.closed.get()) {
                // wait for new connection
                SocketChannel channel = server.accept();
                // Non-blocking mode is required to register the channel with a Selector in
                // setChannel.
                channel.configureBlocking(false);
                // get prepared tunnel
                Tunnel tunnel = prepared.join();
                if (tunnel.tunnelClosed.get()) {
                    // A tunnel closed while it waited (a failed handshake, or the first tunnel's
                    // 2-minute wait) can't carry this connection, so a new one is handshaken for it
                    tunnel = createTunnel();
                    isFirst = false;
                }
                log.debug("[UDBT/LP] Accepted local connection " + tunnel.tunnelId);
                if (!isFirst) {
                    tunnel.startLoop();
                }
                // Publishing the channel releases both loops waiting on the selector future.
                tunnel.setChannel(channel);
                // Only tunnels that carry a connection enter the map.
                this.tunnels.put(tunnel.tunnelId, tunnel);
                // Prepare next tunnel right away
                prepared = prepareTunnelAsync();
                isFirst = false;
            }

        } catch (ClosedChannelException e) {
            // Normal exit when close shuts the server socket.
            log.debug("[UDBT/LP] Server channel closed");
        } catch (Exception e) {
            // Errors after close are expected and are not logged.
            if (!closed.get()) {
                log.error("[UDBT/LP] Accept loop error", e);
            }
        }
    }

    /**
     * Runs createTunnel, including its blocking handshake, on the executor so that the handshake
     * overlaps the wait in accept.
     */
    private CompletableFuture<Tunnel> prepareTunnelAsync() {
        return CompletableFuture.supplyAsync(
            this::createTunnel,
            executor
        );
    }

    private Tunnel createTunnel() {
        // A random UUID identifies the tunnel to the server on every request through the session
        // headers.
        UUID tunnelId = UUID.randomUUID();
        Tunnel tunnel = new Tunnel(tunnelId);
        // start performs the handshake synchronously, so the returned tunnel is either handshaken
        // or already closed.
        tunnel.start();
        return tunnel;
    }

    /**
     * All tunnels share one client, so cookies set by the server are kept across their requests;
     * the client is pinned to HTTP/1.1 with a 10-second connect timeout.
     */
    private HttpClient createHttpClient() {
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        HttpClient.Builder builder = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(cookieManager);

        // A proxy found by WSClientUtils is applied to every request of this client.
        WSClientUtils.ProxyInfo proxyInfo = WSClientUtils.findProxyInfo();
        if (proxyInfo.exists()) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort())));
        }
        return builder.build();
    }

    /**
     * Relay for one local connection, identified by tunnelId. It is handshaken before it has a
     * channel; setChannel later completes the selector future, which both loops wait on.
     */
    private final class Tunnel {
        private final UUID tunnelId;
        /**
         * Volatile because setChannel writes it on the accept thread while both loops read it on
         * others.
         */
        private volatile SocketChannel channel;
        /**
         * Completed by setChannel, or cancelled by closeQuietly when the tunnel closes first; the
         * loops wait on it for up to two minutes.
         */
        private final CompletableFuture<Selector> selector = new CompletableFuture<>();
        private final AtomicBoolean tunnelClosed = new AtomicBoolean(false);
        /**
         * Guards writes to the local socket.
         */
        private final Object clientWriteSync = new Object();

        Tunnel(UUID tunnelId) {
            this.tunnelId = tunnelId;
            log.debug("[UDBT/LP] Created tunnel " + tunnelId);
        }

        /**
         * Opens a selector with the channel registered for reads and completes the selector future
         * with it, releasing both loops.
         */
        void setChannel(SocketChannel channel) throws IOException {
            this.channel = channel;
            Selector selector = Selector.open();
            this.channel.register(selector, SelectionKey.OP_READ);
            if (!this.selector.complete(selector)) {
                // closeQuietly has already run, so nothing would relay this channel
                selector.close();
                channel.close();
            }
        }

        /**
         * Runs synchronously in createTunnel. A failure fails ready, which matters only while
         * ready is still pending, and closes the tunnel so that acceptLoop replaces it.
         */
        void start() {
            try {
                performHandshake();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ready.completeExceptionally(e);
                closeQuietly();
            } catch (Exception e) {
                log.error("[UDBT/LP] Starting tunnel " + tunnelId, e);
                ready.completeExceptionally(e);
                closeQuietly();
            }
        }

        /**
         * Both loops are submitted before ready completes; they idle until setChannel publishes
         * the selector.
         */
        void startLoop() {
            executor.submit(this::serverToClientLoop);
            executor.submit(this::clientToServerLoop);
            ready.complete(null);
        }

        /**
         * Common base of the handshake request: endpoint URI, HTTP_TIMEOUT and the tunnel id in
         * both session headers.
         */
        private HttpRequest.Builder baseRequest() {
            return HttpRequest.newBuilder(endpoint.webUri())
                .timeout(HTTP_TIMEOUT)
                .header(UdbtWsConstants.HEADER_SESSION_ID, tunnelId.toString())
                .header(UdbtWsConstants.HEADER_SESSION_ID_LEGACY, tunnelId.toString());
        }

        /**
         * Parks the calling thread; parkNanos can return early, e.g. on interrupt, without
         * throwing.
         */
        private void pause(long millis) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(millis));
        }

        /**
         * Reads the local socket and forwards each chunk with a blocking POST, so chunks reach the
         * server one at a time in read order. It ends when the socket reaches end of stream, a
         * read or send fails, or either closed flag is set.
         */
        private void clientToServerLoop() {
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            try {
                // Waits up to two minutes for setChannel; a timeout throws TimeoutException, and
                // the catch below closes the tunnel.
                Selector selector = this.selector.get(2, TimeUnit.MINUTES);
                while (!tunnelClosed.get() && !UdbtLpTransport.this.closed.get()) {
                    // The one-second timeout lets the loop recheck both closed flags even when no
                    // data arrives.
                    selector.select(1_000);
                    if (channel == null || !channel.isOpen()) {
                        return;
                    }
                    Set<SelectionKey> selected = selector.selectedKeys();
                    if (selected.isEmpty()) {
                        continue;
                    }
                    // The keys are copied and the set cleared, so each selected key is handled
                    // once per select.
                    SelectionKey[] selectionKeys = selected.toArray(new SelectionKey[0]);
                    selected.clear();
                    for (SelectionKey key : selectionKeys) {
                        if (key == null || !key.isValid() || !key.isReadable()) {
                            continue;
                        }
                        buffer.clear();
                        int read;
                        try {
                            read = channel.read(buffer);
                        } catch (IOException e) {
                            log.error("[UDBT/LP] Read failed for " + tunnelId, e);
                            closeQuietly();
                            return;
                        }
                        // A negative count means the local client closed its side, so the tunnel
                        // closes.
                        if (read < 0) {
                            closeQuietly();
                            return;
                        }
                        // A readable key can still yield no bytes; then nothing is sent.
                        if (read == 0) {
                            continue;
                        }
                        buffer.flip();
                        // The bytes are copied out because buffer is reused on the next read.
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);

                        try {
                            sendDataToServer(data);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            closeQuietly();
                            return;
                        } catch (Exception e) {
                            if (!tunnelClosed.get() && !UdbtLpTransport.this.closed.get()) {
                                log.error("[UDBT/LP] Error sending data to server for tunnel " + tunnelId, e);
                            }
                            closeQuietly();
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                closeQuietly();
            } catch (Exception e) {
                if (!tunnelClosed.get() && !UdbtLpTransport.this.closed.get()) {
                    log.error("[UDBT/LP] clientToServerLoop error for " + tunnelId, e);
                }
                closeQuietly();
            }
        }

        /**
         * Empty data sends nothing. A non-200 status is logged. After a 5xx status the same chunk is
         * sent again once RETRY_DELAY_MS has passed, so the stream loses no bytes; any other status
         * fails the send.
         */
        private void sendDataToServer(byte[] data) throws IOException, InterruptedException {
            if (data.length == 0) {
                return;
            }
            HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint.webUri())
                .timeout(HTTP_TIMEOUT)
                .header(UdbtWsConstants.HEADER_SESSION_ID, tunnelId.toString())
                .header(UdbtWsConstants.HEADER_SESSION_ID_LEGACY, tunnelId.toString())
                .POST(HttpRequest.BodyPublishers.ofByteArray(data));
            // The builder holds the body, so each pass builds an identical request carrying the
            // same chunk.
            while (true) {
                HttpResponse<Void> resp = http.send(builder.build(), HttpResponse.BodyHandlers.discarding());
                int code = resp.statusCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    return;
                }
                log.warn("[UDBT/LP] Send failed for " + tunnelId + ": HTTP " + code);
                if (code < 500) {
                    throw new IOException("UDBT LP send failed: HTTP " + code);
                }
                pause(RETRY_DELAY_MS);
            }
        }

        /**
         * Long-polls the server and writes each non-empty 200 body to the local socket. It ends
         * when the server answers 404 or 410, when a request throws (including a poll that
         * outlasts POLL_INTERVAL), or when a closed flag is set.
         */
        private void serverToClientLoop() {
            try {
                // The selector itself is unused here; the wait only delays polling until a channel
                // is set, and fails after two minutes.
                this.selector.get(2, TimeUnit.MINUTES);
                while (!tunnelClosed.get() && !UdbtLpTransport.this.closed.get()) {
                    HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint.webUri())
                        .timeout(POLL_INTERVAL)
                        .header(UdbtWsConstants.HEADER_SESSION_ID, tunnelId.toString())
                        .header(UdbtWsConstants.HEADER_SESSION_ID_LEGACY, tunnelId.toString())
                        .GET();
                    HttpResponse<byte[]> resp = http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                    // handleLpError returns false only for 404 and 410, after closing the tunnel;
                    // other statuses keep the loop going.
                    if (!handleLpError(resp, tunnelId)) {
                        return;
                    }
                    byte[] data = resp.body();
                    if (data.length == 0 || resp.statusCode() != HttpURLConnection.HTTP_OK) {
                        // nothing to forward: the body of an error answer is no stream data
                        continue;
                    }
                    ByteBuffer buf = ByteBuffer.wrap(data);
                    synchronized (this.clientWriteSync) {
                        // The channel is non-blocking, so write may take only part of the buffer,
                        // or none of it; the loop repeats until all bytes are written.
                        while (buf.hasRemaining()) {
                            int n = channel.write(buf);
                            if (n < 0) {
                                log.debug("[UDBT/LP] Client closed while writing " + tunnelId);
                                closeQuietly();
                                return;
                            }
                        }
                    }

                }
            } catch (InterruptedException e) {
                log.error("[UDBT/LP] Handshake interrupted for tunnel " + tunnelId +
                    ", thread=" + Thread.currentThread().getName(), e);
                Thread.currentThread().interrupt();
                closeQuietly();
            } catch (Exception e) {
                if (!tunnelClosed.get() && !UdbtLpTransport.this.closed.get()) {
                    log.error("[UDBT/LP] serverToClientLoop error for " + tunnelId, e);
                }
                closeQuietly();
            }
        }

        /**
         * Registers tunnelId with the server through a POST carrying the handshake flag, the
         * project and data source ids and the user's access token. Any status other than 200
         * throws, with the response body in the message.
         */
        private void performHandshake() throws Exception {
            // Without active credentials there is no token, so the handshake fails before any
            // request is sent.
            if (credentialsProvider.getActiveUserCredentials() == null) {
                throw new DBException("User not authorized");
            }
            String token = credentialsProvider.getActiveUserCredentials().getSmAccessToken();

            HttpRequest.Builder builder = baseRequest()
                .header(UdbtWsConstants.HEADER_HANDSHAKE, "1")
                .header(UdbtWsConstants.HEADER_HANDSHAKE_LEGACY, "1")
                .header(UdbtWsConstants.HEADER_PROJECT_ID, endpoint.projectId())
                .header(UdbtWsConstants.HEADER_PROJECT_ID_LEGACY, endpoint.projectId())
                .header(UdbtWsConstants.HEADER_DATASOURCE_ID, endpoint.dataSourceId())
                .header(UdbtWsConstants.HEADER_DATASOURCE_ID_LEGACY, endpoint.dataSourceId())
                .header(UdbtWsConstants.HEADER_AUTH, token)
                .POST(HttpRequest.BodyPublishers.noBody());

            HttpResponse<String> resp = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("UDBT LP handshake failed: HTTP " + code +
                    " body=" + resp.body());
            }
            log.debug("[UDBT/LP] Handshake OK for tunnel " + tunnelId);
        }

        /**
         * Runs once per tunnel. It closes the client channel, wakes any thread blocked in select,
         * closes the selector and removes the tunnel from the map. A tunnel closed before
         * setChannel has no selector yet: cancelling the future ends the loops' wait for it.
         */
        void closeQuietly() {
            if (!tunnelClosed.compareAndSet(false, true)) {
                return;
            }
            log.debug("[UDBT/LP] Closing tunnel " + tunnelId);
            try {
                // channel is null when the tunnel closes before setChannel; the resulting
                // exception is caught and logged.
                channel.close();
            } catch (Exception e) {
                log.debug("[UDBT/LP] Error closing clientChannel for " + tunnelId, e);
            }
            try {
                // cancel returns false once setChannel has completed the future, and then the
                // selector exists: wakeup releases a thread in select before close.
                if (!selector.cancel(false)) {
                    selector.get().wakeup();
                    selector.get().close();
                }
            } catch (Exception e) {
                log.debug("[UDBT/LP] Error closing selector for " + tunnelId, e);
            }
            tunnels.remove(tunnelId);
        }

        /**
         * Decides whether polling continues. 404 and 410 mean the server no longer knows the
         * tunnel, so it is closed and false is returned; 200 and 204 return true at once. Any
         * other status is logged, with the body parsed when the content type says JSON, and true
         * is returned, after a RETRY_DELAY_MS pause for 5xx. Example: 503 logs, pauses 300 ms and
         * returns true; the caller then skips the body since the status is not 200.
         */
        private boolean handleLpError(HttpResponse<byte[]> resp, UUID tunnelId) {
            int code = resp.statusCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                log.warn("[UDBT/LP] Server reports tunnel gone (" + code + ") for " + tunnelId);
                closeQuietly();
                return false;
            }
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return true;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                return true;
            }
            // errors
            final String contentType = resp.headers().firstValue("Content-Type").orElse("");
            // startsWith also accepts content types with parameters such as a charset.
            final boolean isJson = contentType.startsWith("application/json");
            if (isJson) {
                byte[] body = resp.body();
                if (body.length > 0) {
                    try {
                        String json = new String(body, StandardCharsets.UTF_8);
                        Map<?, ?> err = RpcConstants.DEFAULT_GSON.fromJson(json, Map.class);
                        log.warn("[UDBT/LP] Poll error " + code + " for " + tunnelId + ": " + err);
                    } catch (Exception ex) {
                        log.warn("[UDBT/LP] Poll error " + code + " for " + tunnelId + " (invalid JSON)", ex);
                    }
                }
            } else {
                log.warn("[UDBT/LP] Poll error " + code + " for " + tunnelId + " (non-JSON content)");
            }
            // Only 5xx statuses wait before the next poll; other 4xx statuses, apart from 404 and
            // 410, return at once.
            if (code >= 500) {
                pause(RETRY_DELAY_MS);
            }
            return true;
        }
    }

}
