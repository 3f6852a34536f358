// Stand-in for the PacketEvents library: moves the world border's diameter from an old to a new
// value over a time in milliseconds.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayWorldBorderLerpSize extends PacketWrapper<WrapperPlayWorldBorderLerpSize> {
    private double oldDiameter;
    private double newDiameter;
    private long speed;

    public WrapperPlayWorldBorderLerpSize(double oldDiameter, double newDiameter, long speed) {
        super(PacketType.Play.Server.WORLD_BORDER_LERP_SIZE);
        this.oldDiameter = oldDiameter;
        this.newDiameter = newDiameter;
        this.speed = speed;
    }

    @Override
    public void read() {
        oldDiameter = readDouble();
        newDiameter = readDouble();
        speed = readVarLong();
    }

    @Override
    public void write() {
        writeDouble(oldDiameter);
        writeDouble(newDiameter);
        writeVarLong(speed);
    }

    public double getOldDiameter() {
        return oldDiameter;
    }

    public double getNewDiameter() {
        return newDiameter;
    }

    public long getSpeed() {
        return speed;
    }
}
