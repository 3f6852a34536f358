// Stand-in for the PacketEvents library: a block face, in the protocol's id order.
package com.github.retrooper.packetevents.protocol.world;

public enum BlockFace {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    public int getFaceValue() {
        return ordinal();
    }
}
