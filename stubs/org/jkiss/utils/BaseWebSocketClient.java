/*
 * Opens java.net.http WebSocket sessions with extra headers and records each one with its
 * listener, so close() can send a normal close to every session still open; ended sessions are
 * dropped on the next connect. The listener joins binary fragments up to maxBinaryMessageSize and
 * closes with MESSAGE_TOO_BIG beyond that. An idle timeout is only picked up in onOpen, so it must
 * be set before connecting, and all sessions poll it on one shared daemon thread.
 */
package org.jkiss.utils;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Replacement of the host's WebSocket client, on java.net.http's WebSocket: opens sessions with
 * extra headers and closes those it opened.
 */
public class BaseWebSocketClient {

    private static final int MESSAGE_TOO_BIG = 1009;

    private static final ScheduledExecutorService idleTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WebSocket idle timer");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpClient http = HttpClient.newHttpClient();
    private final Map<WebSocket, Listener> sessions = new ConcurrentHashMap<>();

    /**
     * Returns the session once the handshake has succeeded; a refused handshake or connection
     * throws.
     */
    public WebSocket connect(URI uri, Map<String, String> headers, Listener listener) throws Exception {
        WebSocket.Builder builder = http.newWebSocketBuilder();
        headers.forEach(builder::header);
        WebSocket session = builder.buildAsync(uri, listener).join();
        // Sessions that have ended are dropped, so their listeners and buffers are not kept
        sessions.values().removeIf(opened -> !opened.isOpen());
        sessions.put(session, listener);
        return session;
    }

    /**
     * Sends a normal close on every open session this client opened.
     */
    public void close() {
        sessions.forEach((session, listener) -> {
            if (listener.isOpen()) {
                listener.close(session);
            }
        });
        sessions.clear();
    }

    /**
     * Gathers the fragments of each binary message and hands the whole message to binary().
     */
    public static class Listener implements WebSocket.Listener {
        private final ByteArrayOutputStream message = new ByteArrayOutputStream();
        private volatile boolean open;
        private volatile long lastActivity;
        private Duration idleTimeout;
        private int maxBinaryMessageSize = Integer.MAX_VALUE;

        @Override
        public void onOpen(WebSocket session) {
            open = true;
            activity(session);
            if (idleTimeout != null) {
                checkIdle(session, idleTimeout.toNanos());
            }
            session.request(1);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket session, ByteBuffer data, boolean last) {
            activity(session);
            if (message.size() + data.remaining() > maxBinaryMessageSize) {
                message.reset();
                open = false;
                session.sendClose(MESSAGE_TOO_BIG, "Message too big");
            } else {
                byte[] part = new byte[data.remaining()];
                data.get(part);
                message.writeBytes(part);
                if (last) {
                    ByteBuffer payload = ByteBuffer.wrap(message.toByteArray());
                    message.reset();
                    binary(payload);
                }
            }
            session.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket session, ByteBuffer message) {
            activity(session);
            return WebSocket.Listener.super.onPing(session, message);
        }

        @Override
        public CompletionStage<?> onPong(WebSocket session, ByteBuffer message) {
            activity(session);
            return WebSocket.Listener.super.onPong(session, message);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket session, int statusCode, String reason) {
            open = false;
            closed(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket session, Throwable error) {
            open = false;
            error(error);
        }

        protected void binary(ByteBuffer payload) {
        }

        protected void error(Throwable thr) {
        }

        protected void closed(int statusCode, String reason) {
        }

        public boolean isOpen() {
            return open;
        }

        public void close(WebSocket session) {
            open = false;
            session.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }

        public void activity(WebSocket session) {
            lastActivity = System.nanoTime();
        }

        public void setIdleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
        }

        public void setMaxBinaryMessageSize(int maxBinaryMessageSize) {
            this.maxBinaryMessageSize = maxBinaryMessageSize;
        }

        private void checkIdle(WebSocket session, long timeoutNanos) {
            if (!open) {
                return;
            }
            // The next check waits exactly the time left since the last activity: with a 30 s
            // timeout and activity 10 s ago, it waits 20 s.
            long left = lastActivity + timeoutNanos - System.nanoTime();
            if (left <= 0) {
                close(session);
            } else {
                idleTimer.schedule(() -> checkIdle(session, timeoutNanos), left, TimeUnit.NANOSECONDS);
            }
        }
    }
}
