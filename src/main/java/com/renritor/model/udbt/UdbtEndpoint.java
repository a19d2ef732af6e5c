/*
 * Immutable target of one tunnel: the server URI plus project and data source ids.
 */
package com.renritor.model.udbt;

import java.net.URI;

public record UdbtEndpoint(
    URI webUri,
    String projectId,
    String dataSourceId
) {
}
