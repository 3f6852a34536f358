// Stand-in for the PacketEvents library: spawns an entity. Layout: the VarInt entity id, the UUID
// as two longs (an absent UUID goes out as the nil UUID and reads back absent), the VarInt type
// id, then the position, yaw, pitch, head yaw, data and an optional velocity.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

public final class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private static final UUID NIL = new UUID(0, 0);
    private int entityId;
    private Optional<UUID> uuid;
    private EntityType entityType;
    private Vector3d position;
    private float yaw;
    private float pitch;
    private float headYaw;
    private int data;
    private Optional<Vector3d> velocity;

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector3d position,
                                        float yaw, float pitch, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        uuid = Optional.of(readUUID()).filter(id -> !id.equals(NIL));
        int typeId = readVarInt();
        entityType = EntityTypes.getById(clientVersion, typeId);
        if (entityType == null) throw new IllegalStateException("Unknown entity type id " + typeId);
        position = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
        headYaw = readFloat();
        data = readVarInt();
        velocity = readOptional(PacketWrapper::readVector3d);
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeUUID(uuid.orElse(NIL));
        writeVarInt(entityType.getId(clientVersion));
        writeVector3d(position);
        writeFloat(yaw);
        writeFloat(pitch);
        writeFloat(headYaw);
        writeVarInt(data);
        writeOptional(velocity, PacketWrapper::writeVector3d);
    }

    public int getEntityId() {
        return entityId;
    }

    public Optional<UUID> getUUID() {
        return uuid;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getHeadYaw() {
        return headYaw;
    }

    public int getData() {
        return data;
    }

    public Optional<Vector3d> getVelocity() {
        return velocity;
    }
}
