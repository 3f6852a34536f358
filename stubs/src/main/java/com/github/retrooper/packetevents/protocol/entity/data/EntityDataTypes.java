// Stand-in for the PacketEvents library: the entity metadata value types, with their protocol ids.
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Optional;

/** The value types that the project reads or writes; metadata of other types cannot be read. */
public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE =
            new EntityDataType<>("byte", 0, PacketWrapper::readByte, PacketWrapper::writeByte);
    public static final EntityDataType<Integer> INT =
            new EntityDataType<>("int", 1, PacketWrapper::readVarInt, PacketWrapper::writeVarInt);
    public static final EntityDataType<Float> FLOAT =
            new EntityDataType<>("float", 3, PacketWrapper::readFloat, PacketWrapper::writeFloat);
    public static final EntityDataType<String> STRING =
            new EntityDataType<>("string", 4, PacketWrapper::readString, PacketWrapper::writeString);
    public static final EntityDataType<Boolean> BOOLEAN =
            new EntityDataType<>("boolean", 8, PacketWrapper::readBoolean, PacketWrapper::writeBoolean);
    public static final EntityDataType<Optional<Vector3i>> OPTIONAL_BLOCK_POSITION =
            new EntityDataType<>("optional_block_position", 11,
                    w -> w.readOptional(PacketWrapper::readBlockPosition),
                    (w, v) -> w.writeOptional(v, PacketWrapper::writeBlockPosition));
    public static final EntityDataType<EntityPose> ENTITY_POSE =
            new EntityDataType<>("entity_pose", 20, w -> EntityPose.getById(w.readVarInt()),
                    (w, v) -> w.writeVarInt(v.getId()));

    private static final List<EntityDataType<?>> TYPES =
            List.of(BYTE, INT, FLOAT, STRING, BOOLEAN, OPTIONAL_BLOCK_POSITION, ENTITY_POSE);

    private EntityDataTypes() {
    }

    /** The type of that protocol id, or null when the stand-in has none. */
    public static EntityDataType<?> getById(ClientVersion version, int id) {
        for (EntityDataType<?> type : TYPES)
            if (type.getId(version) == id) return type;
        return null;
    }
}
