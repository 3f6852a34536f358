/*
 * Immutable record grouping a PlayerState, the packetevents ServerVersion and a NodeList of
 * options.
 */
package app.epsilon;

import com.github.retrooper.packetevents.manager.server.ServerVersion;

record ApiContext(PlayerState config, ServerVersion serverVersion, NodeList options) {
}
