// Stand-in for the PacketEvents library: the whole world border state, sent when the player joins
// a world.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerInitializeWorldBorder extends PacketWrapper<WrapperPlayServerInitializeWorldBorder> {
    private double x;
    private double z;
    private double oldDiameter;
    private double newDiameter;
    private long speed;
    private int portalTeleportBoundary;
    private int warningBlocks;
    private int warningTime;

    public WrapperPlayServerInitializeWorldBorder(double x, double z, double oldDiameter, double newDiameter,
                                                  long speed, int portalTeleportBoundary, int warningBlocks,
                                                  int warningTime) {
        super(PacketType.Play.Server.INITIALIZE_WORLD_BORDER);
        this.x = x;
        this.z = z;
        this.oldDiameter = oldDiameter;
        this.newDiameter = newDiameter;
        this.speed = speed;
        this.portalTeleportBoundary = portalTeleportBoundary;
        this.warningBlocks = warningBlocks;
        this.warningTime = warningTime;
    }

    @Override
    public void read() {
        x = readDouble();
        z = readDouble();
        oldDiameter = readDouble();
        newDiameter = readDouble();
        speed = readVarLong();
        portalTeleportBoundary = readVarInt();
        warningBlocks = readVarInt();
        warningTime = readVarInt();
    }

    @Override
    public void write() {
        writeDouble(x);
        writeDouble(z);
        writeDouble(oldDiameter);
        writeDouble(newDiameter);
        writeVarLong(speed);
        writeVarInt(portalTeleportBoundary);
        writeVarInt(warningBlocks);
        writeVarInt(warningTime);
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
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

    public int getPortalTeleportBoundary() {
        return portalTeleportBoundary;
    }

    public int getWarningBlocks() {
        return warningBlocks;
    }

    public int getWarningTime() {
        return warningTime;
    }
}
