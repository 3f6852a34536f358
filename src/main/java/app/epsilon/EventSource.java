package app.epsilon;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * How identities and payloads are laid out in the event log, and how much a payload weighs
 * there.
 */
final class EventSource {
    /** The data of an event that the plug-in makes itself (session open and close). */
    static final byte[] INTERNAL = new byte[0];

    /** timestamp, type, version and data length come before the data. */
    private static final int PAYLOAD_HEADER = Long.BYTES + 1 + Integer.BYTES + Integer.BYTES;

    private EventSource() {
    }

    static void write(DataOutputStream out, Identity identity) throws IOException {
        out.writeInt(identity.id());
        out.writeInt(identity.level());
        out.writeLong(identity.uuid().getMostSignificantBits());
        out.writeLong(identity.uuid().getLeastSignificantBits());
        out.writeUTF(identity.name());
        out.writeByte(identity.mode().ordinal());
        out.writeInt(identity.scope().bits());
        out.writeInt(identity.flags().bits());
    }

    static void write(DataOutputStream out, PacketPayload payload) throws IOException {
        out.writeLong(payload.timestamp());
        out.writeByte(payload.source().ordinal());
        out.writeInt(payload.version());
        out.writeInt(payload.data().length);
        out.write(payload.data());
    }

    /** The bytes that write(out, payload) puts out. */
    static long weightOf(PacketPayload payload) {
        return PAYLOAD_HEADER + (long) payload.data().length;
    }
}
