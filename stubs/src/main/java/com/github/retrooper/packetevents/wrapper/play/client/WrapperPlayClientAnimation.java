// Stand-in for the PacketEvents library: the client swings an arm.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientAnimation extends PacketWrapper<WrapperPlayClientAnimation> {
    private InteractionHand hand;

    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(PacketType.Play.Client.ANIMATION);
        this.hand = hand;
    }

    @Override
    public void read() {
        hand = readEnum(InteractionHand.values());
    }

    @Override
    public void write() {
        writeEnum(hand);
    }

    public InteractionHand getHand() {
        return hand;
    }
}
