// Stand-in for the PacketEvents library: an immutable vector of three floats.
package com.github.retrooper.packetevents.util;

public final class Vector3f {
    public final float x;
    public final float y;
    public final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3f v && Float.compare(v.x, x) == 0 && Float.compare(v.y, y) == 0
                && Float.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }

    @Override
    public String toString() {
        return "Vector3f{" + x + ", " + y + ", " + z + "}";
    }
}
