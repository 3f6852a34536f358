// Stand-in for the PacketEvents library: a chat message the client sends: its text, time and salt
// (the signature and the acknowledged messages that follow them are left out).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientChatMessage extends PacketWrapper<WrapperPlayClientChatMessage> {
    private String message;
    private long timestamp;
    private long salt;

    public WrapperPlayClientChatMessage(String message, long timestamp, long salt) {
        super(PacketType.Play.Client.CHAT_MESSAGE);
        this.message = message;
        this.timestamp = timestamp;
        this.salt = salt;
    }

    @Override
    public void read() {
        message = readString();
        timestamp = readLong();
        salt = readLong();
    }

    @Override
    public void write() {
        writeString(message);
        writeLong(timestamp);
        writeLong(salt);
    }
}
