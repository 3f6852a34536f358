// Stand-in for the PacketEvents library: receives the packet events of every user.
package com.github.retrooper.packetevents.event;

public interface PacketListener {

    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
