package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

final class ChatMessageWrapper extends PacketWrapper {
    boolean signed;

    ChatMessageWrapper() {
        super(PacketType.Play.Server.CHAT_MESSAGE);
    }

    @Override
    public void read() {
        readVarInt();
        readUUID();
        readVarInt();
        signed = readBoolean();
    }
}
