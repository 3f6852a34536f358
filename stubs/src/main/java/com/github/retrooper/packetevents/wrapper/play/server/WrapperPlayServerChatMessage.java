// Stand-in for the PacketEvents library: a player's chat message that the server passes on, with
// its header (message index, sender, the sender's index) and its signature, when it has one (here a
// byte array of any length). The message body is its text alone.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public final class WrapperPlayServerChatMessage extends PacketWrapper<WrapperPlayServerChatMessage> {
    private int globalIndex;
    private UUID sender;
    private int index;
    /** Empty for an unsigned message. */
    private byte[] signature;
    private String message;

    public WrapperPlayServerChatMessage(int globalIndex, UUID sender, int index, byte[] signature, String message) {
        super(PacketType.Play.Server.CHAT_MESSAGE);
        this.globalIndex = globalIndex;
        this.sender = sender;
        this.index = index;
        this.signature = signature;
        this.message = message;
    }

    @Override
    public void read() {
        globalIndex = readVarInt();
        sender = readUUID();
        index = readVarInt();
        signature = readBoolean() ? readByteArray() : new byte[0];
        message = readString();
    }

    @Override
    public void write() {
        writeVarInt(globalIndex);
        writeUUID(sender);
        writeVarInt(index);
        writeBoolean(signature.length > 0);
        if (signature.length > 0) {
            writeVarInt(signature.length);
            writeBytes(signature);
        }
        writeString(message);
    }
}
