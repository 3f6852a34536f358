// Stand-in for the PacketEvents library: a position sync to one position.
package com.github.retrooper.packetevents.protocol.vector.positionpath;

import com.github.retrooper.packetevents.util.Vector3d;

public record SinglePositionPath(Vector3d position) implements PositionPath {

    @Override
    public Vector3d getEndPosition() {
        return position;
    }
}
