// Stand-in for the PacketEvents library: an immutable vector of three doubles.
package com.github.retrooper.packetevents.util;

public final class Vector3d {
    private static final Vector3d ZERO = new Vector3d(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3d zero() {
        return ZERO;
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

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3d v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "Vector3d{" + x + ", " + y + ", " + z + "}";
    }
}
