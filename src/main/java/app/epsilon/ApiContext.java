package app.epsilon;

import com.github.retrooper.packetevents.manager.server.ServerVersion;

record ApiContext(AttributeOwner config, ServerVersion serverVersion, NodeList options) {
}
