// Stand-in for the PacketEvents library: a player action on a block face (digging, dropping items,
// releasing the used item), with the sequence number the server acknowledges.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    private DiggingAction action;
    private Vector3i blockPosition;
    private int blockFaceId;
    private int sequence;

    public WrapperPlayClientPlayerDigging(DiggingAction action, Vector3i blockPosition, BlockFace blockFace,
                                          int sequence) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
        this.blockPosition = blockPosition;
        this.blockFaceId = blockFace.getFaceValue();
        this.sequence = sequence;
    }

    @Override
    public void read() {
        action = readEnum(DiggingAction.values());
        blockPosition = readBlockPosition();
        blockFaceId = readByte();
        sequence = readVarInt();
    }

    @Override
    public void write() {
        writeEnum(action);
        writeBlockPosition(blockPosition);
        writeByte(blockFaceId);
        writeVarInt(sequence);
    }

    public DiggingAction getAction() {
        return action;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getBlockFaceId() {
        return blockFaceId;
    }

    public int getSequence() {
        return sequence;
    }
}
