// Stand-in for the PacketEvents library: a dimension type named by its id in the dimension_type registry.
package com.github.retrooper.packetevents.protocol.world.dimension;

public final class DimensionTypeRef {
    private final int id;

    public DimensionTypeRef(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimensionTypeRef other && other.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "DimensionTypeRef[" + id + "]";
    }
}
