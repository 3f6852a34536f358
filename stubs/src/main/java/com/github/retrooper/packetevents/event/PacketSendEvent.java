// Stand-in for the PacketEvents library: a packet that the server sends to a client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public final class PacketSendEvent extends ProtocolPacketEvent {

    /** The buffer holds the packet id and then its body. */
    public PacketSendEvent(User user, Object player, Object byteBuf) {
        super(false, user, player, byteBuf);
    }
}
