// Stand-in for the PacketEvents library: the client uses the item in a hand, with the sequence
// number the server acknowledges and the rotation at the time of use.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientUseItem extends PacketWrapper<WrapperPlayClientUseItem> {
    private InteractionHand hand;
    private int sequence;
    private float yaw;
    private float pitch;

    public WrapperPlayClientUseItem(InteractionHand hand) {
        this(hand, 0, 0, 0);
    }

    public WrapperPlayClientUseItem(InteractionHand hand, int sequence, float yaw, float pitch) {
        super(PacketType.Play.Client.USE_ITEM);
        this.hand = hand;
        this.sequence = sequence;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void read() {
        hand = readEnum(InteractionHand.values());
        sequence = readVarInt();
        yaw = readFloat();
        pitch = readFloat();
    }

    @Override
    public void write() {
        writeEnum(hand);
        writeVarInt(sequence);
        writeFloat(yaw);
        writeFloat(pitch);
    }

    public InteractionHand getHand() {
        return hand;
    }

    public int getSequence() {
        return sequence;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
