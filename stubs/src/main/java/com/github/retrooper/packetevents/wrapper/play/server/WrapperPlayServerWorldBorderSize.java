// Stand-in for the PacketEvents library: sets the world border's diameter at once.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerWorldBorderSize extends PacketWrapper<WrapperPlayServerWorldBorderSize> {
    private double diameter;

    public WrapperPlayServerWorldBorderSize(double diameter) {
        super(PacketType.Play.Server.WORLD_BORDER_SIZE);
        this.diameter = diameter;
    }

    @Override
    public void read() {
        diameter = readDouble();
    }

    @Override
    public void write() {
        writeDouble(diameter);
    }

    public double getDiameter() {
        return diameter;
    }
}
