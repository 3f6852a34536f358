// Stand-in for the PacketEvents library: the relative-teleport bit set.
package com.github.retrooper.packetevents.protocol.teleport;

/** A set of flags as a bit mask; each constant is one bit. */
public final class RelativeFlag {
    public static final RelativeFlag NONE = new RelativeFlag(0);
    public static final RelativeFlag X = new RelativeFlag(1);
    public static final RelativeFlag Y = new RelativeFlag(1 << 1);
    public static final RelativeFlag Z = new RelativeFlag(1 << 2);
    public static final RelativeFlag YAW = new RelativeFlag(1 << 3);
    public static final RelativeFlag PITCH = new RelativeFlag(1 << 4);
    public static final RelativeFlag DELTA_X = new RelativeFlag(1 << 5);
    public static final RelativeFlag DELTA_Y = new RelativeFlag(1 << 6);
    public static final RelativeFlag DELTA_Z = new RelativeFlag(1 << 7);

    private final int mask;

    public RelativeFlag(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    public RelativeFlag or(RelativeFlag other) {
        return new RelativeFlag(mask | other.mask);
    }

    /** Whether every bit of the flag is set here. */
    public boolean has(RelativeFlag flag) {
        return (mask & flag.mask) == flag.mask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelativeFlag other && other.mask == mask;
    }

    @Override
    public int hashCode() {
        return mask;
    }

    @Override
    public String toString() {
        return "RelativeFlag[" + Integer.toBinaryString(mask) + "]";
    }
}
