// Stand-in for the PacketEvents library: a signed command the client sends: the text after the
// slash, its time and salt (the argument signatures and acknowledged messages are left out).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientChatCommand extends PacketWrapper<WrapperPlayClientChatCommand> {
    private String command;
    private long timestamp;
    private long salt;

    public WrapperPlayClientChatCommand(String command, long timestamp, long salt) {
        super(PacketType.Play.Client.CHAT_COMMAND);
        this.command = command;
        this.timestamp = timestamp;
        this.salt = salt;
    }

    @Override
    public void read() {
        command = readString();
        timestamp = readLong();
        salt = readLong();
    }

    @Override
    public void write() {
        writeString(command);
        writeLong(timestamp);
        writeLong(salt);
    }
}
