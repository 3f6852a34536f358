// Stand-in for the PacketEvents library: an entity's pose, in the protocol's id order.
package com.github.retrooper.packetevents.protocol.entity.pose;

public enum EntityPose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    LONG_JUMPING,
    DYING;

    private static final EntityPose[] VALUES = values();

    public int getId() {
        return ordinal();
    }

    public static EntityPose getById(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
}
