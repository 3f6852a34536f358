// Stand-in for the PacketEvents library: the client tells that it starts or stops flying. The body
// is one byte of flags, of which only flying (2) is sent.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerAbilities extends PacketWrapper<WrapperPlayClientPlayerAbilities> {
    private boolean flying;

    public WrapperPlayClientPlayerAbilities(boolean flying) {
        super(PacketType.Play.Client.PLAYER_ABILITIES);
        this.flying = flying;
    }

    @Override
    public void read() {
        flying = (readUnsignedByte() & 2) != 0;
    }

    @Override
    public void write() {
        writeByte(flying ? 2 : 0);
    }

    public boolean isFlying() {
        return flying;
    }
}
