package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Wraps a packet of the type given by the caller, whose body is read as one string into payload.
 */
final class StringPayloadWrapper extends PacketWrapper<StringPayloadWrapper> {
    String payload;

    StringPayloadWrapper(PacketTypeCommon type) {
        super(type);
    }

    @Override
    public void read() {
        this.payload = readString();
    }
}
