// Stand-in for the PacketEvents library: where an entity's position sync takes it.
package com.github.retrooper.packetevents.protocol.vector.positionpath;

import com.github.retrooper.packetevents.util.Vector3d;

/** One position (SinglePositionPath) or a list of timed positions (SteppedPositionPath). */
public sealed interface PositionPath permits SinglePositionPath, SteppedPositionPath {

    /** The position the entity stands at once the path is done. */
    Vector3d getEndPosition();
}
