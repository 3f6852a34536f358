// Stand-in for the PacketEvents library: a relative move given as one offset.
package com.github.retrooper.packetevents.protocol.vector.vecdelta;

public record SingleVecDelta(double dx, double dy, double dz) implements VecDelta {
}
