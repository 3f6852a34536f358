// Stand-in for the PacketEvents library: a position with a rotation.
package com.github.retrooper.packetevents.protocol.world;

import com.github.retrooper.packetevents.util.Vector3d;

public final class Location {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public Vector3d getPosition() {
        return new Vector3d(x, y, z);
    }

    @Override
    public String toString() {
        return "Location{" + x + ", " + y + ", " + z + ", " + yaw + ", " + pitch + "}";
    }
}
