// Stand-in for the PacketEvents library: an entity's position, motion and rotation.
package com.github.retrooper.packetevents.protocol.entity;

import com.github.retrooper.packetevents.util.Vector3d;

public final class EntityPositionData {
    private final Vector3d position;
    private final Vector3d deltaMovement;
    private final float yaw;
    private final float pitch;

    public EntityPositionData(Vector3d position, Vector3d deltaMovement, float yaw, float pitch) {
        this.position = position;
        this.deltaMovement = deltaMovement;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3d getDeltaMovement() {
        return deltaMovement;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
