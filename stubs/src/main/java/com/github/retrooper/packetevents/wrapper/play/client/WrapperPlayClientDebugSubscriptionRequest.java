// Stand-in for the PacketEvents library: the debug features the client asks the server to send it
// (ids of the debug subscription registry).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayClientDebugSubscriptionRequest
        extends PacketWrapper<WrapperPlayClientDebugSubscriptionRequest> {
    private List<Integer> subscriptions;

    public WrapperPlayClientDebugSubscriptionRequest(List<Integer> subscriptions) {
        super(PacketType.Play.Client.DEBUG_SUBSCRIPTION_REQUEST);
        this.subscriptions = subscriptions;
    }

    @Override
    public void read() {
        subscriptions = readList(PacketWrapper::readVarInt);
    }

    @Override
    public void write() {
        writeList(subscriptions, PacketWrapper::writeVarInt);
    }
}
