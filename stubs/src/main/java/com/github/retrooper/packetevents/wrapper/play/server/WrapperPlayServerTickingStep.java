// Stand-in for the PacketEvents library: the number of ticks to step while the game is frozen.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerTickingStep extends PacketWrapper<WrapperPlayServerTickingStep> {
    private int tickSteps;

    public WrapperPlayServerTickingStep(int tickSteps) {
        super(PacketType.Play.Server.TICKING_STEP);
        this.tickSteps = tickSteps;
    }

    @Override
    public void read() {
        tickSteps = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(tickSteps);
    }

    public int getTickSteps() {
        return tickSteps;
    }
}
