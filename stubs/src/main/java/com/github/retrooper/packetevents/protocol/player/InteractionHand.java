// Stand-in for the PacketEvents library: the hand a player uses, in id order.
package com.github.retrooper.packetevents.protocol.player;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
