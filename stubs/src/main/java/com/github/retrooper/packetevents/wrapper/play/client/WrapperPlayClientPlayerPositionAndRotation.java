// Stand-in for the PacketEvents library: the client's movement packet with a position and a
// rotation.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;

public final class WrapperPlayClientPlayerPositionAndRotation extends WrapperPlayClientPlayerFlying {
    public WrapperPlayClientPlayerPositionAndRotation(Location location, boolean onGround) {
        super(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION, true, true, location, onGround);
    }
}
