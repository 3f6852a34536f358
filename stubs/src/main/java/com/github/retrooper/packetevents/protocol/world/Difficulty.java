// Stand-in for the PacketEvents library: the world's difficulty, in id order.
package com.github.retrooper.packetevents.protocol.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    private static final Difficulty[] VALUES = values();

    public int getId() {
        return ordinal();
    }

    public static Difficulty getById(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
}
