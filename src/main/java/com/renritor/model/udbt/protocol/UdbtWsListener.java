/*
 * Relays a raw byte stream between a websocket session and a nonblocking socket channel. Binary
 * messages from the websocket peer are copied into the inbound buffer under a shared lock, and the
 * selector is woken. A task on the executor runs a selector loop: it reads the channel into
 * outbound and sends each read as one binary message, then drains inbound into the channel. The
 * channel and id come from the constructor or from the session's user properties at open, and
 * every stage stops once isOpen turns false. Closing the session also closes the selector, which
 * ends the loop and then the channel.
 */
package com.renritor.model.udbt.protocol;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.jkiss.dbeaver.Log;

public final class UdbtWsListener extends Endpoint {

    private static final Log log = Log.getLog(UdbtWsListener.class);

    /**
     * 16 KiB, that is 16384 bytes; sizes both buffers and, in onOpen, caps one incoming binary
     * message.
     */
    private static final int BUFFER_CAPACITY = 16 * 1024;
    /**
     * Holds websocket bytes waiting for the channel; it stays in fill mode, so its position counts
     * pending bytes, except while process holds the lock.
     */
    private final ByteBuffer inbound;
    /**
     * Touched only by the relay thread, which clears and refills it on each readable event.
     */
    private final ByteBuffer outbound;
    /**
     * Guards inbound between the container thread in onMessage and the relay thread.
     */
    private final Lock lock;

    private final ExecutorService executor;

    private final Selector selector;
    private SocketChannel  channel;

    private UUID    id;
    private Session session;

    private final Consumer<UdbtWsListener> afterOpenCallback;

    /**
     * Leaves channel and id unset; onOpen fills them from the session's user properties, then
     * hands this listener to the callback.
     */
    public UdbtWsListener(ExecutorService executor, Consumer<UdbtWsListener> afterOpenCallback) throws IOException {
        this.inbound = ByteBuffer.allocate(BUFFER_CAPACITY);
        this.outbound = ByteBuffer.allocate(BUFFER_CAPACITY);
        this.lock = new ReentrantLock();
        this.executor = executor;
        this.selector = Selector.open();
        this.afterOpenCallback = afterOpenCallback;
    }

    /**
     * init in onOpen still replaces this channel or id if the session's properties carry either.
     */
    public UdbtWsListener(ExecutorService executor, SocketChannel channel, UUID id) throws IOException {
        this.inbound = ByteBuffer.allocate(BUFFER_CAPACITY);
        this.outbound = ByteBuffer.allocate(BUFFER_CAPACITY);
        this.lock = new ReentrantLock();
        this.executor = executor;
        this.channel = channel;
        this.id = id;
        this.selector = Selector.open();
        this.afterOpenCallback = null;
    }


    /**
     * C->S
     */
    private class BinaryHandler implements MessageHandler.Whole<ByteBuffer> {

        @Override
        public void onMessage(ByteBuffer input) {
            if (log.isTraceEnabled()) {
                log.trace( "[UDBT] Received " + input.remaining() + " bytes");
            }
            // Input may exceed the free space in inbound, so each pass copies what fits; with
            // 10000 bytes arriving and 4000 free, 4000 are copied and 6000 wait for the relay
            // thread to free space or the session to close.
            while(input.hasRemaining() && isOpen()) {
                lock.lock();
                try {
                    transfer(input, inbound);
                    // Wakes a blocked select so the relay loop drains inbound without waiting for
                    // the channel to become readable.
                    selector.wakeup();
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Connection opened: " + id);
        }
        // init must run before the relay task is submitted, because process needs the channel.
        this.init(session);
        // isOpen reads this field, so the handler and the loop treat the relay as closed until it
        // is set.
        this.session = session;
        this.session.setMaxBinaryMessageBufferSize(BUFFER_CAPACITY);
        this.session.setMaxIdleTimeout(UdbtWsConstants.IDLE_TIMEOUT.toMillis());
        this.session.addMessageHandler(ByteBuffer.class, new BinaryHandler());
        // The callback runs on the opening thread before the relay task is queued.
        if (this.afterOpenCallback != null) {
            this.afterOpenCallback.accept(this);
        }

        this.executor.submit(() -> {
            // Names the thread after the class, this listener's hash code in hex and the direction
            // it drives.
            Thread.currentThread().setName(getClass().getSimpleName() +
                " " + Integer.toHexString(hashCode()) + " S->C");
            try {
                process(channel);
            } catch (IOException e) {
                // A failed read or write ends the relay, so the session ends with it
                log.error("[UDBT] Relay failed: " + id, e);
                closeUdbtSession();
            } finally {
                // The database connection ends with its relay
                channel.close();
            }
            return null;
        });
    }

    @Override
    public void onError(Session session, Throwable thr) {
        super.onError(session, thr);
    }

    private void init(Session session) {
        final Map<String, Object> properties = session.getUserProperties();
        // Either key may be absent; a present value must be a UUID or SocketChannel, or the cast
        // throws.
        if (properties.containsKey(UdbtWsConstants.PROP_ID)) {
            this.id = (UUID) properties.get(UdbtWsConstants.PROP_ID);
        }
        if (properties.containsKey(UdbtWsConstants.PROP_CHANNEL)) {
            this.channel = (SocketChannel) properties.get(UdbtWsConstants.PROP_CHANNEL);
        }
    }

    public boolean isOpen() {
        return session != null && session.isOpen();
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Connection closed: " + id + ", status: " + closeReason.getCloseCode() +
                ", reason: " + closeReason.getReasonPhrase());
        }
        closeUdbtSession();
    }

    private void closeUdbtSession() {
        // The selector is closed even when the session already is, so a call from onClose still
        // stops the relay loop; closing an already closed selector has no effect.
        if (isOpen()) {
            try {
                session.close();
            } catch (IOException e) {
                log.error("[UDBT] Error closing websocket session: " + e.getMessage(), e);
            }
        }
        try {
            this.selector.wakeup();
            this.selector.close();
        } catch (IOException e) {
            log.error("[UDBT] Failed to close selector", e);
        }
    }

    /**
     * S->C
     */
    private void write(ByteBuffer src) {
        if (!isOpen()) {
            log.error("[UDBT] Connection not open");
        }

        if (log.isTraceEnabled()) {
            log.trace("[UDBT] Sent " + src.remaining() + " bytes");
        }

        // Copying detaches the sent bytes from outbound, which the next readable event clears and
        // refills.
        final byte[] data   = new byte[src.remaining()];
        src.get(data);
        try {
            session.getBasicRemote().sendBinary(ByteBuffer.wrap(data));
        } catch (IOException e) {
            log.error("[UDBT] Failed to send " + data.length
                + " bytes: " + e.getMessage(), e);
            // The stream has lost these bytes, so it ends here
            closeUdbtSession();

        }
    }

    /**
     * Pumps data between the socket channel and the websocket session until the session is closed.
     */
    private void process(SocketChannel channel) throws IOException {
        // A channel must be nonblocking before it can be registered with a selector.
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ);

        while (isOpen()) {

            // Blocks until the channel is ready or wakeup comes from onMessage or
            // closeUdbtSession.
            this.selector.select();

            // A close during select leaves the selector closed, so its keys must not be touched.
            if (!isOpen()) {
                break;
            }

            // message from S

            final Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                final SelectionKey selection = iterator.next();
                if (selection.isReadable()) {
                    outbound.clear();
                    int readBytes = channel.read(outbound);
                    // A negative count means the server closed its end; closing the session makes
                    // the outer loop exit.
                    if (readBytes < 0) {
                        log.trace("Invalid data received from the server, force close connection " + id);
                        closeUdbtSession();
                    }
                    if (readBytes > 0) {
                        outbound.flip();
                        write(outbound);
                    }
                }
                // The selector never clears its selected-key set, so each key is removed or it
                // would be reported again.
                iterator.remove();
            }

            // message to S

            if (inbound.position() > 0){
                lock.lock();
                try {
                    // With position 5000, flip sets limit 5000 and position 0; if the channel
                    // takes 3000, compact moves the other 2000 to the front and leaves position
                    // 2000.
                    inbound.flip();
                    int writtenBytes = channel.write(inbound);
                    if (writtenBytes < 0) {
                        log.trace("Invalid data sent to the server, force close connection " + id);
                        closeUdbtSession();
                    }
                    inbound.compact();
                    // Unwritten bytes wait for the channel to become writable, not for the next message
                    channel.register(selector, inbound.position() > 0 ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
                } finally {
                    lock.unlock();
                }
            }

        }
        log.debug("[UDBT] Exiting the loop due to connection closed");
    }

    public void ping() {
        if (!isOpen()) {
            return;
        }
        log.trace("[UDBT] Sending ping: " + id);

        log.trace("[UDBT] Sent ping");
        try {
            // The ping payload carries a text marker and the current time in milliseconds.
            session.getBasicRemote().sendPing(ByteBuffer.wrap((
                "PING UDBT " + System.currentTimeMillis()
            ).getBytes()));
        } catch (IOException e) {
            log.error("[UDBT] Error sending ping", e);
        }
    }

    /**
     * Copies as many bytes as both buffers allow and advances each position by that count.
     */
    private static void transfer(ByteBuffer src, ByteBuffer dst) {
        final int length = Math.min(src.remaining(), dst.remaining());
        if (length == 0) {
            return;
        }
        // The absolute bulk put leaves both positions unchanged, hence the two explicit advances
        // that follow.
        dst.put(dst.position(), src, src.position(), length);
        dst.position(dst.position() + length);
        src.position(src.position() + length);
    }

}
