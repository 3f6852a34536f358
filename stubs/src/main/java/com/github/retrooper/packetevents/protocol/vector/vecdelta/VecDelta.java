// Stand-in for the PacketEvents library: how a relative entity move gives its offset.
package com.github.retrooper.packetevents.protocol.vector.vecdelta;

/** One offset (SingleVecDelta) or a list of timed steps (SteppedVecDelta). */
public sealed interface VecDelta permits SingleVecDelta, SteppedVecDelta {
}
