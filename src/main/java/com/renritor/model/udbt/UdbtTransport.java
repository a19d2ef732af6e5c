package com.renritor.model.udbt;

/**
 * DBeaver Database Tunnel (UDBT) transport.
 * <p>
 * An implementation is responsible for establishing a connection to the remote
 * UDBT endpoint, performing all required handshakes and then making
 * a local {@link java.nio.channels.ServerSocketChannel} available on {@link #getLocalPort()}.
 * All traffic over that socket is relayed to the remote server through the
 * underlying transport. The {@link com.renritor.model.udbt.UdbtTunnel} only deals
 * with this abstraction and does not need to know anything about WebSockets or
 * HTTP long‑polling.
 * </p>
 * <b>Lifecycle notes:</b>
 * <ul>
 *   <li>Implementations are expected to spawn whatever background threads
 *       are required to fulfil the transport contract (I/O loops, poll tasks,
 *       etc.).</li>
 *   <li>The constructor throws on connection failure; the tunnel logic may
 *       then fall back to a different implementation.</li>
 *   <li>The {@link #close()} method must tear down all resources owned by
 *       the transport (channels, selectors, threads).</li>
 * </ul>
 */
public interface UdbtTransport extends AutoCloseable {

    /**
     * Port on the loopback interface that accepts connections from DBeaver
     * and forwards them through the transport to the remote DBMS.
     */
    int getLocalPort();

}
