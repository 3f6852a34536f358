// Stand-in for the PacketEvents library: the client interacts with an entity at a point on it,
// with a hand, and maybe whether it sneaks.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

public final class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    private int entityId;
    private InteractionHand hand;
    private Vector3d location;
    private Optional<Boolean> sneaking;

    public WrapperPlayClientInteractEntity(int entityId, InteractionHand hand, Vector3d location, boolean sneaking) {
        this(entityId, hand, location, Optional.of(sneaking));
    }

    /** An empty sneaking flag: the packet carries none. */
    public WrapperPlayClientInteractEntity(int entityId, InteractionHand hand, Vector3d location,
                                           Optional<Boolean> sneaking) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.hand = hand;
        this.location = location;
        this.sneaking = sneaking;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        hand = readEnum(InteractionHand.values());
        location = readVector3d();
        sneaking = readOptional(PacketWrapper::readBoolean);
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeEnum(hand);
        writeVector3d(location);
        writeOptional(sneaking, PacketWrapper::writeBoolean);
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vector3d getLocation() {
        return location;
    }

    public Optional<Boolean> isSneaking() {
        return sneaking;
    }
}
