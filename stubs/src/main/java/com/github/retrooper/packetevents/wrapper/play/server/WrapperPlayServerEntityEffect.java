// Stand-in for the PacketEvents library: gives an entity a mob effect. The flags byte comes last:
// bit 0 ambient, bit 1 visible particles, bit 2 shown icon, bit 3 blend.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityEffect extends PacketWrapper<WrapperPlayServerEntityEffect> {
    private int entityId;
    private PotionType potionType;
    private int effectAmplifier;
    private int effectDurationTicks;
    private byte flags;

    public WrapperPlayServerEntityEffect(int entityId, PotionType potionType, int effectAmplifier,
                                         int effectDurationTicks, byte flags) {
        super(PacketType.Play.Server.ENTITY_EFFECT);
        this.entityId = entityId;
        this.potionType = potionType;
        this.effectAmplifier = effectAmplifier;
        this.effectDurationTicks = effectDurationTicks;
        this.flags = flags;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        int id = readVarInt();
        potionType = PotionTypes.getById(id, clientVersion);
        if (potionType == null) throw new IllegalStateException("Unknown mob effect id " + id);
        effectAmplifier = readVarInt();
        effectDurationTicks = readVarInt();
        flags = readByte();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVarInt(potionType.getId(clientVersion));
        writeVarInt(effectAmplifier);
        writeVarInt(effectDurationTicks);
        writeByte(flags);
    }

    public int getEntityId() {
        return entityId;
    }

    public PotionType getPotionType() {
        return potionType;
    }

    public int getEffectAmplifier() {
        return effectAmplifier;
    }

    public int getEffectDurationTicks() {
        return effectDurationTicks;
    }

    public byte getFlags() {
        return flags;
    }

    public boolean isAmbient() {
        return (flags & 0x01) != 0;
    }

    public boolean isVisible() {
        return (flags & 0x02) != 0;
    }

    public boolean isShowIcon() {
        return (flags & 0x04) != 0;
    }
}
