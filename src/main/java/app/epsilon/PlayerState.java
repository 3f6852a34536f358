package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * What the client's protocol version supports, as the simulation asks it: whether attribute
 * modifiers change movement speeds, whether placements carry a sequence number, and whether an
 * attack resets the attack cooldown.
 */
public record PlayerState(ClientVersion version, boolean hasModifiers, boolean supportsSequence,
        boolean resetsCooldown) {
}
