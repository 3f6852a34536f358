// Stand-in for the PacketEvents library: the server's acknowledgement of the client's block changes.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerAcknowledgeBlockChanges extends PacketWrapper<WrapperPlayServerAcknowledgeBlockChanges> {
    private int sequence;

    public WrapperPlayServerAcknowledgeBlockChanges(int sequence) {
        super(PacketType.Play.Server.ACKNOWLEDGE_BLOCK_CHANGES);
        this.sequence = sequence;
    }

    @Override
    public void read() {
        sequence = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(sequence);
    }

    public int getSequence() {
        return sequence;
    }
}
