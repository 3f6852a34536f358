// Stand-in for the PacketEvents library: a block action (a chest lid, a note, a piston) with its
// action id and data, and the block type it applies to.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerBlockAction extends PacketWrapper<WrapperPlayServerBlockAction> {
    private Vector3i blockPosition;
    private int actionId;
    private int actionData;
    private int blockTypeId;

    public WrapperPlayServerBlockAction(Vector3i blockPosition, int actionId, int actionData, int blockTypeId) {
        super(PacketType.Play.Server.BLOCK_ACTION);
        this.blockPosition = blockPosition;
        this.actionId = actionId;
        this.actionData = actionData;
        this.blockTypeId = blockTypeId;
    }

    @Override
    public void read() {
        blockPosition = readBlockPosition();
        actionId = readUnsignedByte();
        actionData = readUnsignedByte();
        blockTypeId = readVarInt();
    }

    @Override
    public void write() {
        writeBlockPosition(blockPosition);
        writeByte(actionId);
        writeByte(actionData);
        writeVarInt(blockTypeId);
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getActionId() {
        return actionId;
    }

    public int getActionData() {
        return actionData;
    }

    public int getBlockTypeId() {
        return blockTypeId;
    }
}
