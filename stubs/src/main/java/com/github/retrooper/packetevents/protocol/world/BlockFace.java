// Stand-in for the PacketEvents library: a block face, in the protocol's id order.
package com.github.retrooper.packetevents.protocol.world;

public enum BlockFace {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private static final BlockFace[] VALUES = values();

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }

    public int getFaceValue() {
        return ordinal();
    }

    public static BlockFace getBlockFaceByValue(int value) {
        return value >= 0 && value < VALUES.length ? VALUES[value] : null;
    }
}
