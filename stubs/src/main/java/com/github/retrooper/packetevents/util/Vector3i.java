// Stand-in for the PacketEvents library: an immutable vector of three ints, such as a block position.
package com.github.retrooper.packetevents.util;

public final class Vector3i {
    private static final Vector3i ZERO = new Vector3i(0, 0, 0);

    public final int x;
    public final int y;
    public final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3i zero() {
        return ZERO;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return x * 961 + y * 31 + z;
    }

    @Override
    public String toString() {
        return "Vector3i{" + x + ", " + y + ", " + z + "}";
    }
}
