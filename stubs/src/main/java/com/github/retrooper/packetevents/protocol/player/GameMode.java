// Stand-in for the PacketEvents library: a player's game mode, in id order.
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    private static final GameMode[] VALUES = values();

    public int getId() {
        return ordinal();
    }

    /** The mode of that id, or null for an id out of range (the protocol's "no previous mode" is -1). */
    public static GameMode getById(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
}
