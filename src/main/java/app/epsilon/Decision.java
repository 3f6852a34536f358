package app.epsilon;

import java.util.List;

/**
 * A batch of payloads and the hash root they lead to. entries: the payloads taken in (registry
 * data, added pages); pending: those still to be read or removed.
 */
record Decision(NodeList anchor, List<PacketPayload> entries, List<PacketPayload> pending) {
}
