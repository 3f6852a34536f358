// Stand-in for the PacketEvents library: the acceleration power of a projectile.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerProjectilePower extends PacketWrapper<WrapperPlayServerProjectilePower> {
    private int entityId;
    private double power;

    public WrapperPlayServerProjectilePower(int entityId, double power) {
        super(PacketType.Play.Server.PROJECTILE_POWER);
        this.entityId = entityId;
        this.power = power;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        power = readDouble();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeDouble(power);
    }

    public int getEntityId() {
        return entityId;
    }

    public double getPower() {
        return power;
    }
}
