package app.epsilon;

/**
 * What a recorded PacketPayload is: a packet of the configuration or play phase, in either direction,
 * or one of the two session events that PlayerTracker adds when a session opens and closes.
 */
public enum EventType {
    OPEN,
    CLOSE,
    CONFIGURATION_SERVERBOUND,
    CONFIGURATION_CLIENTBOUND,
    PLAY_SERVERBOUND,
    PLAY_CLIENTBOUND;

    /** Sent by the client. */
    public boolean isServerbound() {
        return this == CONFIGURATION_SERVERBOUND || this == PLAY_SERVERBOUND;
    }

    public boolean isConfiguration() {
        return this == CONFIGURATION_SERVERBOUND || this == CONFIGURATION_CLIENTBOUND;
    }

    /** A packet type; OPEN and CLOSE carry no packet. */
    public boolean isPacket() {
        return this != OPEN && this != CLOSE;
    }

    /** The session is over: nothing follows a CLOSE. */
    public boolean isComplete() {
        return this == CLOSE;
    }
}
