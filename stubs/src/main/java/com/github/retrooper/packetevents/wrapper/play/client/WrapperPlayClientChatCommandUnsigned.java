// Stand-in for the PacketEvents library: a command the client sends without a signature (the text
// after the slash).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientChatCommandUnsigned extends PacketWrapper<WrapperPlayClientChatCommandUnsigned> {
    private String command;

    public WrapperPlayClientChatCommandUnsigned(String command) {
        super(PacketType.Play.Client.CHAT_COMMAND_UNSIGNED);
        this.command = command;
    }

    @Override
    public void read() {
        command = readString();
    }

    @Override
    public void write() {
        writeString(command);
    }

    public String getCommand() {
        return command;
    }
}
