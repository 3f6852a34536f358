// Stand-in for the PacketEvents library: a relative move given as timed steps.
package com.github.retrooper.packetevents.protocol.vector.vecdelta;

import java.util.List;

public record SteppedVecDelta(List<Step> steps) implements VecDelta {
    public SteppedVecDelta {
        steps = List.copyOf(steps);
    }

    /** One step: its offset and the ticks it takes. */
    public record Step(double dx, double dy, double dz, int ticks) {
    }
}
