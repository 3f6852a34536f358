package app.epsilon;

/**
 * A box given by an origin corner and a single extent shared by all axes.
 */
record Box(int originX, int originY, int originZ, int extent) implements Selection {
    /** Whether other lies wholly inside this box. */
    boolean includes(Box other) {
        return originX <= other.originX && other.originX + other.extent <= originX + extent
                && originY <= other.originY && other.originY + other.extent <= originY + extent
                && originZ <= other.originZ && other.originZ + other.extent <= originZ + extent;
    }

    /** An int code of the corner and extent; equal boxes share it. */
    int code() {
        return ((originX * 31 + originY) * 31 + originZ) * 31 + extent;
    }
}
