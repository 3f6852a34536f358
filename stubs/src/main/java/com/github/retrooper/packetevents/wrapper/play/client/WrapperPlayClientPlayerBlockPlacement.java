// Stand-in for the PacketEvents library: the client uses an item on a block face, at a cursor
// point on it, with the sequence number the server acknowledges. The inside-block and
// world-border flags go out as optionals; the held item, which only old clients send, as an
// optional item key.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

public final class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    private InteractionHand hand;
    private Vector3i blockPosition;
    private int faceId;
    private Vector3f cursorPosition;
    private ResourceLocation item;
    private Optional<Boolean> insideBlock;
    private Optional<Boolean> worldBorderHit;
    private int sequence;

    /** item may be null: none sent. */
    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, BlockFace face,
                                                 Vector3f cursorPosition, ResourceLocation item, boolean insideBlock,
                                                 boolean worldBorderHit, int sequence) {
        this(hand, blockPosition, face, cursorPosition, item, Optional.of(insideBlock), Optional.of(worldBorderHit),
                sequence);
    }

    /** An empty flag: the packet carries none. */
    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, BlockFace face,
                                                 Vector3f cursorPosition, ResourceLocation item,
                                                 Optional<Boolean> insideBlock, Optional<Boolean> worldBorderHit,
                                                 int sequence) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.faceId = face.getFaceValue();
        this.cursorPosition = cursorPosition;
        this.item = item;
        this.insideBlock = insideBlock;
        this.worldBorderHit = worldBorderHit;
        this.sequence = sequence;
    }

    @Override
    public void read() {
        hand = readEnum(InteractionHand.values());
        blockPosition = readBlockPosition();
        faceId = readVarInt();
        cursorPosition = readVector3f();
        item = readOptional(PacketWrapper::readIdentifier).orElse(null);
        insideBlock = readOptional(PacketWrapper::readBoolean);
        worldBorderHit = readOptional(PacketWrapper::readBoolean);
        sequence = readVarInt();
    }

    @Override
    public void write() {
        writeEnum(hand);
        writeBlockPosition(blockPosition);
        writeVarInt(faceId);
        writeVector3f(cursorPosition);
        writeOptional(Optional.ofNullable(item), PacketWrapper::writeIdentifier);
        writeOptional(insideBlock, PacketWrapper::writeBoolean);
        writeOptional(worldBorderHit, PacketWrapper::writeBoolean);
        writeVarInt(sequence);
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getFaceId() {
        return faceId;
    }

    public Vector3f getCursorPosition() {
        return cursorPosition;
    }

    public ResourceLocation getItem() {
        return item;
    }

    public Optional<Boolean> getInsideBlock() {
        return insideBlock;
    }

    public Optional<Boolean> getWorldBorderHit() {
        return worldBorderHit;
    }

    public int getSequence() {
        return sequence;
    }
}
