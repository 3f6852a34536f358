// Stand-in for the PacketEvents library: an entity's animation (an arm swing, waking up, a
// critical hit effect).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityAnimation extends PacketWrapper<WrapperPlayServerEntityAnimation> {
    private int entityId;
    private EntityAnimationType type;

    public WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type) {
        super(PacketType.Play.Server.ENTITY_ANIMATION);
        this.entityId = entityId;
        this.type = type;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        type = readEnum(EntityAnimationType.values());
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeEnum(type);
    }

    public int getEntityId() {
        return entityId;
    }

    public EntityAnimationType getType() {
        return type;
    }

    /** In the protocol's id order. */
    public enum EntityAnimationType {
        SWING_MAIN_ARM, HURT, WAKE_UP, SWING_OFF_HAND, CRITICAL_HIT, MAGIC_CRITICAL_HIT
    }
}
