// Stand-in for the PacketEvents library: a position sync through timed positions.
package com.github.retrooper.packetevents.protocol.vector.positionpath;

import com.github.retrooper.packetevents.util.Vector3d;

import java.util.List;

/** The steps are in order and there is at least one; the last one is the end position. */
public final class SteppedPositionPath implements PositionPath {
    private final List<Step> steps;

    public SteppedPositionPath(List<Step> steps) {
        if (steps.isEmpty()) throw new IllegalArgumentException("a stepped path needs a step");
        this.steps = List.copyOf(steps);
    }

    public List<Step> getSteps() {
        return steps;
    }

    @Override
    public Vector3d getEndPosition() {
        return steps.get(steps.size() - 1).position();
    }

    /** One step: a position and the tick, from the packet on, at which the entity stands there. */
    public record Step(Vector3d position, int tickOffset) {
    }
}
