// Stand-in for the PacketEvents library: a packet that a client sent to the server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public final class PacketReceiveEvent extends ProtocolPacketEvent {

    /** The buffer holds the packet id and then its body. */
    public PacketReceiveEvent(User user, Object player, Object byteBuf) {
        super(true, user, player, byteBuf);
    }
}
