// Stand-in for the PacketEvents library: attaches an entity to a holder (a leash).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerAttachEntity extends PacketWrapper<WrapperPlayServerAttachEntity> {
    private int attachedId;
    private int holdingId;
    private boolean leash;

    public WrapperPlayServerAttachEntity(int attachedId, int holdingId, boolean leash) {
        super(PacketType.Play.Server.ATTACH_ENTITY);
        this.attachedId = attachedId;
        this.holdingId = holdingId;
        this.leash = leash;
    }

    @Override
    public void read() {
        attachedId = readInt();
        holdingId = readInt();
        leash = readBoolean();
    }

    @Override
    public void write() {
        writeInt(attachedId);
        writeInt(holdingId);
        writeBoolean(leash);
    }

    public int getAttachedId() {
        return attachedId;
    }

    public int getHoldingId() {
        return holdingId;
    }

    public boolean isLeash() {
        return leash;
    }
}
