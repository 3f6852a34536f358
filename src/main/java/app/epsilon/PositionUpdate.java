package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;

/**
 * In buildMovement the second component receives input.tickEnd(), not a ground flag.
 */
record PositionUpdate(
    WrapperPlayClientPlayerPositionAndRotation packet,
    boolean onGround
) {}
