// Stand-in for the PacketEvents library: the client's movement packet with a rotation.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;

public final class WrapperPlayClientPlayerRotation extends WrapperPlayClientPlayerFlying {
    public WrapperPlayClientPlayerRotation(float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Client.PLAYER_ROTATION, false, true, new Location(0, 0, 0, yaw, pitch), onGround);
    }
}
