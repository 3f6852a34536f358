// Stand-in for the PacketEvents library: the server's tick rate and whether the game is frozen.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerTickingState extends PacketWrapper<WrapperPlayServerTickingState> {
    private float tickRate;
    private boolean frozen;

    public WrapperPlayServerTickingState(float tickRate, boolean frozen) {
        super(PacketType.Play.Server.TICKING_STATE);
        this.tickRate = tickRate;
        this.frozen = frozen;
    }

    @Override
    public void read() {
        tickRate = readFloat();
        frozen = readBoolean();
    }

    @Override
    public void write() {
        writeFloat(tickRate);
        writeBoolean(frozen);
    }

    public float getTickRate() {
        return tickRate;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
