// Stand-in for the PacketEvents library: the client's movement packet with a position.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;

public final class WrapperPlayClientPlayerPosition extends WrapperPlayClientPlayerFlying {
    public WrapperPlayClientPlayerPosition(Vector3d position, boolean onGround) {
        super(PacketType.Play.Client.PLAYER_POSITION, true, false,
                new Location(position.x, position.y, position.z, 0, 0), onGround);
    }
}
