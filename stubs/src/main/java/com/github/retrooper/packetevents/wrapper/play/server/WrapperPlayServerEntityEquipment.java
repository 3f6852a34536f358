// Stand-in for the PacketEvents library: the items an entity wears or holds. Layout: the VarInt
// entity id, a VarInt count, then each entry: its slot, the item's key and the count.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerEntityEquipment extends PacketWrapper<WrapperPlayServerEntityEquipment> {
    private int entityId;
    private List<Equipment> equipment;

    public WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment) {
        super(PacketType.Play.Server.ENTITY_EQUIPMENT);
        this.entityId = entityId;
        this.equipment = equipment;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        equipment = readList(w -> new Equipment(w.readEnum(EquipmentSlot.values()), w.readIdentifier(), w.readVarInt()));
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeList(equipment, (w, entry) -> {
            w.writeEnum(entry.getSlot());
            w.writeIdentifier(entry.getItem());
            w.writeVarInt(entry.getCount());
        });
    }

    public int getEntityId() {
        return entityId;
    }

    public List<Equipment> getEquipment() {
        return equipment;
    }

    /** One slot's item, by its key (minecraft:air for none), and how many. */
    public static final class Equipment {
        private final EquipmentSlot slot;
        private final ResourceLocation item;
        private final int count;

        public Equipment(EquipmentSlot slot, ResourceLocation item, int count) {
            this.slot = slot;
            this.item = item;
            this.count = count;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public ResourceLocation getItem() {
            return item;
        }

        public int getCount() {
            return count;
        }
    }
}
