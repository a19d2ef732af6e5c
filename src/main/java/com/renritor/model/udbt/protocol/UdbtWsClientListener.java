/*
 * Relays raw bytes in both directions between one local TCP socket channel and one WebSocket
 * session. Binary messages from the session are copied into the inbound buffer under the lock, and
 * the selector is woken. A relay task started in onOpen runs a selector loop that sends each
 * socket read as one binary message and drains inbound into the socket. The lock is the only guard
 * on inbound, which both threads touch. The closed and error callbacks, a failed send, end of
 * stream and a relay IOException each end in closeUdbtSession, which closes the session and the
 * selector and so stops the loop.
 */
package com.renritor.model.udbt.protocol;

import java.io.IOException;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jkiss.dbeaver.Log;
import org.jkiss.utils.BaseWebSocketClient;

public final class UdbtWsClientListener extends BaseWebSocketClient.Listener {

    private static final Log log = Log.getLog(UdbtWsClientListener.class);

    private static final int BUFFER_CAPACITY = 16384;
    /**
     * Holds bytes from the WebSocket that wait to be written to the socket. It stays in write mode
     * between uses, so its position is the pending byte count, and it is touched only while
     * holding the lock.
     */
    private final ByteBuffer inbound = ByteBuffer.allocate(BUFFER_CAPACITY);
    /**
     * Reused for every socket read on the relay thread; each read is sent before the next clear.
     */
    private final ByteBuffer outbound = ByteBuffer.allocate(BUFFER_CAPACITY);
    private final Lock lock = new ReentrantLock();

    private final ExecutorService executor;
    private final Selector selector;
    private SocketChannel channel;
    private UUID id;

    private WebSocket session;

    public UdbtWsClientListener(
        ExecutorService executor,
        SocketChannel channel,
        UUID id
    ) throws IOException {
        this.executor = executor;
        this.channel = channel;
        this.id = id;
        // Owned by this listener; closing it in closeUdbtSession releases the relay thread from
        // select().
        this.selector = Selector.open();
        setIdleTimeout(UdbtWsConstants.IDLE_TIMEOUT);
        setMaxBinaryMessageSize(BUFFER_CAPACITY);
    }

    /**
     * Called with each incoming binary message; the lock keeps its puts into inbound from
     * interleaving with the relay loop's flip, write and compact of the same buffer.
     */
    protected void binary(ByteBuffer payload) {
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Received " + payload.remaining() + " bytes");
        }
        // Repeats until the whole message is copied or the session closes. When inbound has less
        // room than the payload, each pass copies what fits and wakes the relay thread to flush
        // it. For example, a 16384-byte payload with 10000 bytes already pending copies 6384 bytes
        // first, and the rest follows as space frees up.
        while (payload.hasRemaining() && isOpen()) {
            lock.lock();
            try {
                transfer(payload, inbound);
                // Wakes a blocked select() so the relay loop sees inbound.position() > 0 and
                // flushes it even when the socket has nothing to read.
                selector.wakeup();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onOpen(WebSocket session) {
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Connection opened: " + id);
        }
        // Set first, since isOpen is false while session is null and the relay loop runs only
        // while isOpen holds.
        this.session = session;
        super.onOpen(session);
        executor.submit(() -> {
            Thread.currentThread().setName(
                this.getClass().getSimpleName() + " " + Integer.toHexString(this.hashCode()) + " S->C"
            );
            try {
                process(channel);
            } catch (IOException e) {
                // A failed read or write ends the relay, so the session ends with it
                log.error("[UDBT] Relay failed: " + id, e);
                closeUdbtSession();
            } finally {
                // The local connection ends with its relay, so its client is not left waiting
                channel.close();
            }
            // Returning null makes the lambda a Callable, so the IOException that channel.close()
            // can throw in the finally block may escape into the task's future.
            return null;
        });
    }

    protected void error(Throwable thr) {
        log.error("[UDBT] WebSocket error", thr);
        closeUdbtSession();
    }

    @Override
    public boolean isOpen() {
        // Open only once a session has been attached in onOpen
        return session != null && super.isOpen();
    }

    public WebSocket getSession() {
       return session;
    }

    /**
     * closeUdbtSession is called even when the session is already closed, because it also closes
     * the selector that the relay loop waits on.
     */
    protected void closed(int statusCode, String reason) {
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Connection closed: " + id + ", status: " + statusCode + ", reason: " + reason);
        }
        closeUdbtSession();
    }

    /**
     * Can run several times from different threads and paths. The isOpen check skips closing a
     * session that is already closed, and Selector.close() has no effect on a selector that is
     * already closed.
     */
    private void closeUdbtSession() {
        if (isOpen()) {
            try {
                close(this.session);
            } catch (RuntimeException e) {
                log.error("[UDBT] Error closing websocket session: " + e.getMessage(), e);
            }
        }
        try {
            selector.wakeup();
            selector.close();
        } catch (IOException e) {
            log.error("[UDBT] Failed to close selector", e);
        }
    }

    /**
     * Called only from the relay loop with outbound flipped. The bytes are copied so the message
     * does not share outbound, which the next read clears and refills. join() waits for each send,
     * so messages leave in read order.
     */
    private void write(ByteBuffer src) {
        if (!isOpen()) {
            log.error("[UDBT] Connection not open");
        }
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Sent " + src.remaining() + " bytes");
        }
        byte[] data = new byte[src.remaining()];
        src.get(data);
        try {
            session.sendBinary(ByteBuffer.wrap(data), true).join();
            activity(session);
        } catch (RuntimeException e) {
            log.error("[UDBT] Failed to send " + data.length + " bytes: " + e.getMessage(), e);
            // The stream has lost these bytes, so it ends here
            closeUdbtSession();
        }
    }

    /**
     * Runs on the relay task until the session closes. Each pass blocks in select() until the
     * socket is readable, binary wakes it, or the selector is closed. It then forwards at most one
     * read of up to 16384 bytes and flushes what it can of inbound.
     */
    private void process(SocketChannel channel) throws IOException {
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ);
        while (isOpen()) {
            selector.select();
            if (!isOpen()) {
                break;
            }
            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                if (key.isReadable()) {
                    // read returns -1 at end of stream and 0 when nothing is available; only a
                    // positive count is sent.
                    outbound.clear();
                    int readBytes = channel.read(outbound);
                    if (readBytes < 0) {
                        // EOF or other problem
                        log.trace("Invalid data received from the server, force close connection " + id);
                        closeUdbtSession();
                    } if (readBytes > 0) {
                        outbound.flip();
                        write(outbound);
                    }
                }
                it.remove();
            }
            // A position above zero means inbound holds bytes not yet written to the socket.
            if (inbound.position() > 0) {
                lock.lock();
                try {
                    // With 10000 bytes pending, flip sets limit 10000 and position 0. If write
                    // takes 6000, compact moves the other 4000 to the start and leaves position
                    // 4000, so OP_WRITE stays registered.
                    inbound.flip();
                    int writtenBytes = channel.write(inbound); // For TCP may not write all, the remaining bytes stay in inbound
                    if (writtenBytes < 0) {
                        log.trace("Invalid data sent to the server, force close connection " + id);
                        closeUdbtSession();
                    }
                    inbound.compact(); // Keeps unwritten bytes, switching back to writing mode
                    // Unwritten bytes wait for the channel to become writable, not for the next message
                    channel.register(selector, inbound.position() > 0 ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
                } finally {
                    lock.unlock();
                }
            }
        }
        log.debug("[UDBT] Exiting the loop due to connection closed");
    }

    /**
     * Does nothing once the session is not open. A failed ping is only logged; unlike a failed
     * data send, it does not close the session.
     */
    public void ping() {
        if (!isOpen()) {
            // Can't send ping or pong
            return;
        }
        log.trace("[UDBT] Sending ping: " + id);
        log.trace("[UDBT] Sent ping");
        try {
            session.sendPing(ByteBuffer.wrap(("PING UDBT " + System.currentTimeMillis()).getBytes())).join();
            activity(session);
        } catch (RuntimeException e) {
            log.error("[UDBT] Error sending ping", e);
        }
    }

    // Copies as many bytes as fit from src into dst, advancing both positions
    private static void transfer(ByteBuffer src, ByteBuffer dst) {
        int length = Math.min(src.remaining(), dst.remaining());
        if (length == 0) {
            return;
        }
        // The absolute bulk put moves neither buffer's position, so both are advanced by hand. For
        // example, src with 20000 remaining and an empty dst of 16384 copies 16384, leaving 3616
        // in src.
        dst.put(dst.position(), src, src.position(), length);
        dst.position(dst.position() + length);
        src.position(src.position() + length);
    }
}
